/*
 * Loads the sample textures and caches texture 3's pixels so the cache and the buffer pool hold
 * data, then checks that releaseTables with argument 1 leaves every listed table and cache null.
 */
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ReleaseTablesTest
{

	@Test
	void releaseFreesTheTablesAndCaches() throws IOException
	{
		TexturedRasterizerTest.load(true);
		TexturedRasterizer.getTexturePixels(3);
		TexturedRasterizer.releaseTables((byte)1);
		assertNull(TexturedRasterizer.reciprocal16);
		assertNull(TexturedRasterizer.sineTable);
		assertNull(TexturedRasterizer.textures);
		assertNull(TexturedRasterizer.palette);
		assertNull(TexturedRasterizer.texturePixels);
		assertNull(TexturedRasterizer.bufferPool);
		assertNull(TexturedRasterizer.texturePalettes);
	}
}

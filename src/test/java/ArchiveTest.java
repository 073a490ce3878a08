/*
 * Checks that the sample archive, packed whole or entry by entry, yields the same files and loaded
 * textures.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ArchiveTest
{

	@Test
	void readsTexturesFromBothKindsOfPacking() throws IOException
	{
		for(boolean packWhole : new boolean[] { true, false })
		{
			Archive archive = new Archive(TextureArchive.sample(packWhole));
			byte[] checker = archive.getFile("1.dat");
			assertEquals(2 + 4096, checker.length);
			// A .dat opens with a two-byte index offset, so byte 10 is texel 8, the first of the
			// second checker block: colour 1.
			assertEquals(1, checker[2 + 8]);
			assertNull(archive.getFile("2.dat"));
			TexturedRasterizer.loadTextures(3, archive);
			assertEquals(3, TexturedRasterizer.textureCount);
			assertEquals(64, TexturedRasterizer.textures[1].width);
		}
	}
}

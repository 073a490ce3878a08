/*
 * Exercises the static TexturedRasterizer on a 64x64 Rasterizer2D frame: viewport setup, texture
 * loading in both detail modes, palettes and shade levels, the two-buffer texel cache, and flat,
 * Gouraud and textured triangles under clipping, any vertex order and fog. All tests share the
 * rasterizer's static fields, so most begin with load, which sets the frame, the flags, clears the
 * caches, then loads textures, palettes and buffers in that order. Results are read back from
 * Rasterizer2D.pixels through pixel, and white gives the texel colour a white texture should
 * produce.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TexturedRasterizerTest
{

	/**
	 * Fill colour for frames where a test must see which pixels a draw left alone; blue differs
	 * from a fresh frame's black and from the textures' white.
	 */
	static final int BACKGROUND = 0x0000ff;

	// a 64x64 frame, the sample textures loaded, palettes at brightness 0.8 and a pool of two buffers
	static void load(boolean highDetail) throws IOException
	{
		Rasterizer2D.init(64, 64, new int[4096]);
		TexturedRasterizer.initScanlines(0);
		TexturedRasterizer.highDetail = highDetail;
		TexturedRasterizer.clipEnabled = false;
		TexturedRasterizer.affineEnabled = true;
		TexturedRasterizer.fog = 0;
		// Drops the buffer pool and the cached texel slots, as
		// anEmptyPoolTakesTheLeastRecentlyUsedBuffer checks, so what an earlier test left in the
		// shared fields does not carry over.
		TexturedRasterizer.clearCaches(false);
		TexturedRasterizer.loadTextures(3, new Archive(TextureArchive.sample(false)));
		TexturedRasterizer.generatePalettes(0, 0.8);
		TexturedRasterizer.allocateBuffers(0, 2);
	}

	// the texture's square seen flat at depth 512: screen corners (2, 2), (62, 2) and (2, 62)
	static void drawTextured(int shade, int textureId)
	{
		// Arguments are the screen ys, the screen xs, three shades, then the camera xs, ys and zs
		// and the texture id; the screen corners match centre + (x << 9) / z, which at z 512 gives
		// 32 - 30 = 2 and 32 + 30 = 62.
		TexturedRasterizer.drawTexturedTriangle(2, 2, 62, 2, 62, 2, shade, shade, shade, -30, 30, -30, -30, -30, 30, 512, 512, 512, textureId);
	}

	static int pixel(int x, int y)
	{
		return Rasterizer2D.pixels[x + y * 64];
	}

	static int white()
	{
		// Masked with 0xf8f8ff, the form in which the texel buffers hold colours.
		return TexturedRasterizer.texturePalettes[3][1] & 0xf8f8ff;
	}

	@Test
	void viewportComesFromTheDrawingAreaOrAGivenSize()
	{
		Rasterizer2D.init(64, 48, new int[64 * 48]);
		TexturedRasterizer.initScanlines(0);
		// A row's offset is y times the width, so row 47 of a 64 wide area starts at 3008; the
		// centre is half the area.
		assertEquals(64 * 47, TexturedRasterizer.scanlineOffsets[47]);
		assertEquals(32, TexturedRasterizer.centerX);
		assertEquals(24, TexturedRasterizer.centerY);
		// A given size replaces the drawing area's: 40 rows of width 100, so row 3 starts at 300.
		TexturedRasterizer.initScanlinesSized(100, 40, -1);
		assertEquals(40, TexturedRasterizer.scanlineOffsets.length);
		assertEquals(300, TexturedRasterizer.scanlineOffsets[3]);
		assertEquals(50, TexturedRasterizer.centerX);
		assertEquals(20, TexturedRasterizer.centerY);
	}

	@Test
	void loadsTexturesSkippingAMissingOneAndShrinksOrResizesThem() throws IOException
	{
		for(boolean highDetail : new boolean[] { true, false })
		{
			load(highDetail);
			assertEquals(3, TexturedRasterizer.textureCount);
			// Texture 2 was never added, so its slot stays null while the count still reaches 3.
			assertNull(TexturedRasterizer.textures[2]);
			// the 2x2 image at (7, 9) of a 128 library: at half its place in 64x64, or at its place in 128x128
			int size = highDetail ? 64 : 128;
			int at = highDetail ? 3 + 4 * 64 : 7 + 9 * 128;
			IndexedSprite texture = TexturedRasterizer.textures[0];
			assertEquals(size, texture.width);
			assertEquals(size, texture.height);
			// Stored column by column as 1, 3, 2, 4, the image comes back in rows: 1, 2 above 3,
			// 4.
			byte[] expected = new byte[size * size];
			expected[at] = 1;
			expected[at + 1] = 2;
			expected[at + size] = 3;
			expected[at + size + 1] = 4;
			assertTrue(Arrays.equals(expected, texture.pixels));
		}
	}

	@Test
	void palettesFollowTheBrightnessAndHandCachedBuffersBack() throws IOException
	{
		load(true);
		// Caching texture 3 first gives generatePalettes a buffer to take back: afterwards its
		// slot is null and both buffers are free.
		TexturedRasterizer.getTexturePixels(3);
		TexturedRasterizer.generatePalettes(0, 0.6);
		assertNull(TexturedRasterizer.texturePixels[3]);
		assertEquals(2, TexturedRasterizer.freeBufferCount);
		// mid grey 0x80 to the power 0.6 +- 0.015
		int grey = TexturedRasterizer.texturePalettes[0][1];
		for(int shift = 0; shift <= 16; shift += 8)
		{
			int channel = grey >> shift & 0xff;
			assertTrue(channel >= 167 && channel <= 170, Integer.toHexString(grey));
		}
		// TextureArchive.add writes colours from index 1, so colour 0 is never stored and stays 0.
		assertEquals(0, TexturedRasterizer.texturePalettes[0][0]);
		// a saturated red at mid lightness, and black kept off 0
		int red = TexturedRasterizer.palette[7 << 7 | 64];
		assertTrue((red >> 16) > 240 && (red >> 8 & 0xff) < 64 && (red & 0xff) < 64, Integer.toHexString(red));
		assertEquals(1, TexturedRasterizer.palette[0]);
	}

	@Test
	void texturePixelsHoldFourShadeLevelsAndTheTransparencyFlag() throws IOException
	{
		load(true);
		int[] plain = TexturedRasterizer.getTexturePixels(3);
		int rgb = white();
		// 16384 is four 64x64 shade levels, starting at 0, 4096, 8192 and 12288; each takes
		// another eighth off: rgb, rgb - rgb/8, rgb - rgb/4, rgb - 3rgb/8.
		assertEquals(16384, plain.length);
		assertEquals(rgb, plain[4095]);
		assertEquals(rgb - (rgb >>> 3) & 0xf8f8ff, plain[4096]);
		assertEquals(rgb - (rgb >>> 2) & 0xf8f8ff, plain[8192]);
		assertEquals(rgb - (rgb >>> 2) - (rgb >>> 3) & 0xf8f8ff, plain[12288]);
		// Texture 3 uses only index 1, so nothing in it is transparent; the checker's colour 0
		// blocks make texture 1 transparent.
		assertFalse(TexturedRasterizer.hasTransparent[3]);
		TexturedRasterizer.getTexturePixels(1);
		assertTrue(TexturedRasterizer.hasTransparent[1]);
		// palette indices past 127: textures 0 (64 wide) and 1 (128 wide) of 200 colours, every texel colour 199
		TextureArchive many = new TextureArchive();
		int[] colours = new int[200];
		colours[199] = 0xffffff;
		byte[] texels = new byte[16384];
		// (byte)199 is -57 as a signed byte, so these texels check that an index above 127 still
		// picks colour 199.
		Arrays.fill(texels, (byte)199);
		many.add(0, 64, 0, 0, 64, 64, 0, colours, Arrays.copyOf(texels, 4096));
		many.add(1, 128, 0, 0, 128, 128, 0, colours, texels);
		byte[] archive = many.build(false);
		// High detail shrinks the 128 wide texture to 64, low detail stretches the 64 wide one to
		// 128, so the two passes cover both resizes.
		for(boolean highDetail : new boolean[] { true, false })
		{
			load(highDetail);
			TexturedRasterizer.loadTextures(3, new Archive(archive));
			// Palettes are made again so texturePalettes hold the 200 new colours.
			TexturedRasterizer.generatePalettes(0, 0.8);
			for(int id = 0; id < 2; id++)
			{
				assertEquals(TexturedRasterizer.texturePalettes[id][199] & 0xf8f8ff, TexturedRasterizer.getTexturePixels(id)[0]);
			}
		}
	}

	@Test
	void lowDetailUpscalesA64WideTexture() throws IOException
	{
		load(false);
		// 65536 is four shade levels of 128x128: the checker doubles, its 8-texel blocks become 16
		// pixels, so (15, 15) and (16, 16) fall in colour 0 blocks, (16, 15) and (15, 16) in white
		// ones.
		int[] checker = TexturedRasterizer.getTexturePixels(1);
		assertEquals(65536, checker.length);
		assertEquals(0, checker[15 + 15 * 128]);
		assertEquals(white(), checker[16 + 15 * 128]);
		assertEquals(white(), checker[15 + 16 * 128]);
		assertEquals(0, checker[16 + 16 * 128]);
	}

	@Test
	void anEmptyPoolTakesTheLeastRecentlyUsedBuffer() throws IOException
	{
		load(true);
		int[] first = TexturedRasterizer.getTexturePixels(0);
		int[] second = TexturedRasterizer.getTexturePixels(1);
		// Textures 0 and 1 hold both buffers; touching 0 again leaves 1 used longest ago, so
		// texture 3 takes 1's buffer and 1's slot empties.
		TexturedRasterizer.getTexturePixels(0);
		assertSame(second, TexturedRasterizer.getTexturePixels(3));
		assertNull(TexturedRasterizer.texturePixels[1]);
		TexturedRasterizer.releaseTexture(1, 0);
		assertSame(first, TexturedRasterizer.getTexturePixels(1));
		// texture 3 is the least recently used, its id past textureCount
		assertSame(second, TexturedRasterizer.getTexturePixels(0));
		// clearCaches(false) drops the pool and the texel slots together.
		TexturedRasterizer.clearCaches(false);
		assertNull(TexturedRasterizer.bufferPool);
		assertNull(TexturedRasterizer.texturePixels[3]);
	}

	@Test
	void averageColourOfATexture() throws IOException
	{
		load(true);
		// palette 0 and white: 0x7f each channel, through gamma 1.4
		assertEquals(0x5f5f5f, TexturedRasterizer.averageColor(3, (byte)45));
	}

	@Test
	void gouraudTriangleInterpolatesPaletteColours() throws IOException
	{
		load(true);
		// Same hue and saturation, lightness 20 to 100, so the palette index rises 80 across the
		// 64 pixel row.
		int from = 7 << 7 | 20;
		int to = 7 << 7 | 100;
		// Per pixel, x 35 takes from + 80 * 35 / 64 = from + 43.
		TexturedRasterizer.affineEnabled = false;
		TexturedRasterizer.drawGouraudTriangle(0, 0, 64, 0, 64, 0, from, to, from);
		for(int x = 0; x < 64; x++)
		{
			assertEquals(TexturedRasterizer.palette[from + (to - from) * x / 64], pixel(x, 0));
		}
		// one colour for each four pixels
		TexturedRasterizer.affineEnabled = true;
		// x 35 falls in group 8 of 16, so it takes from + 80 * 8 / 16 = from + 40, like x 32.
		TexturedRasterizer.drawGouraudTriangle(0, 0, 64, 0, 64, 0, from, to, from);
		for(int x = 0; x < 64; x++)
		{
			assertEquals(TexturedRasterizer.palette[from + (to - from) * (x / 4) / 16], pixel(x, 0));
		}
	}

	@Test
	void flatTriangleFillsItsArea() throws IOException
	{
		load(true);
		// Vertices (0, 0), (64, 0) and (0, 64): only x + y < 64 is filled, so pixels on the
		// hypotenuse such as (32, 32) stay black.
		TexturedRasterizer.drawShadedTriangle(0, 0, 64, 0, 64, 0, 0xff0000);
		for(int y = 0; y < 64; y++)
		{
			for(int x = 0; x < 64; x++)
			{
				assertEquals(x + y < 64 ? 0xff0000 : 0, pixel(x, y));
			}
		}
	}

	@Test
	void texturedTriangleMapsAShadedTextureOfEitherSize() throws IOException
	{
		for(boolean highDetail : new boolean[] { true, false })
		{
			load(highDetail);
			// Shade 16 picks the second level, rgb - rgb/8, in both detail modes; (40, 40) lies
			// past the hypotenuse.
			drawTextured(16, 3);
			int rgb = white();
			assertEquals(rgb - (rgb >>> 3) & 0xf8f8ff, pixel(3, 3));
			assertEquals(rgb - (rgb >>> 3) & 0xf8f8ff, pixel(30, 30));
			assertEquals(0, pixel(40, 40));
		}
	}

	@Test
	void transparentTexelsLeaveWhatIsUnder() throws IOException
	{
		for(boolean highDetail : new boolean[] { true, false })
		{
			load(highDetail);
			Arrays.fill(Rasterizer2D.pixels, BACKGROUND);
			drawTextured(0, 1);
			// 8-texel checker blocks come out 7.5 pixels wide from x, y = 2
			assertEquals(BACKGROUND, pixel(5, 5));
			assertEquals(white(), pixel(13, 5));
			assertEquals(white(), pixel(5, 13));
			assertEquals(BACKGROUND, pixel(13, 13));
		}
	}

	@Test
	void everyTriangleKindIsClippedToTheArea() throws IOException
	{
		load(true);
		TexturedRasterizer.clipEnabled = true;
		// Vertices (40, -10), (120, -10) and (40, 90): the left edge is column 40 and the right
		// edge crosses x 64 at row 60, so late rows may stop short of column 63; the textured
		// camera points project to these corners, 32 + 8 = 40, 32 + 88 = 120.
		Runnable[] kinds = {
			() -> TexturedRasterizer.drawShadedTriangle(-10, -10, 90, 40, 120, 40, 0xff0000),
			() -> TexturedRasterizer.drawGouraudTriangle(-10, -10, 90, 40, 120, 40, 7 << 7 | 64, 7 << 7 | 64, 7 << 7 | 64),
			() -> TexturedRasterizer.drawTexturedTriangle(-10, -10, 90, 40, 120, 40, 0, 0, 0, 8, 88, 8, -42, -42, 58, 512, 512, 512, 3)
		};
		for(Runnable kind : kinds)
		{
			Arrays.fill(Rasterizer2D.pixels, 0);
			kind.run();
			for(int y = 0; y < 64; y++)
			{
				// a span past the right edge would wrap into the next row's start
				for(int x = 0; x < 40; x++)
				{
					assertEquals(0, pixel(x, y));
				}
				assertTrue(pixel(40, y) != 0);
				assertTrue(y > 58 || pixel(63, y) != 0);
			}
		}
		// a span cut at the left edge starts with the colour it has there
		int from = 7 << 7 | 20;
		// Vertices (-64, 0), (64, 0) and (-64, 64): row 0's colour climbs 80 over 128 pixels, so x
		// 0, halfway, is from + 40.
		TexturedRasterizer.drawGouraudTriangle(0, 0, 64, -64, 64, -64, from, from + 80, from);
		assertEquals(TexturedRasterizer.palette[from + 40], pixel(0, 0));
	}

	@Test
	void everyVertexOrderDrawsTheSameTriangle() throws IOException
	{
		load(true);
		int[][] orders = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
		int[] y = { 10, 30, 55 };
		int[] hsl = { 7 << 7 | 20, 7 << 7 | 60, 7 << 7 | 100 };
		// the triangle and its mirror image: the long edge on either side
		for(int[] x : new int[][] { { 5, 60, 20 }, { 59, 4, 44 } })
		{
			for(int kind = 0; kind < 3; kind++)
			{
				int[] first = null;
				for(int[] o : orders)
				{
					Arrays.fill(Rasterizer2D.pixels, 0);
					if(kind == 0)
					{
						TexturedRasterizer.drawShadedTriangle(y[o[0]], y[o[1]], y[o[2]], x[o[0]], x[o[1]], x[o[2]], 0xff0000);
					} else if(kind == 1)
					{
						TexturedRasterizer.drawGouraudTriangle(y[o[0]], y[o[1]], y[o[2]], x[o[0]], x[o[1]], x[o[2]], hsl[o[0]], hsl[o[1]], hsl[o[2]]);
					} else
					{
						// Shades follow their vertices while the camera points keep one order, so
						// the texture mapping must not depend on which screen vertex comes first.
						TexturedRasterizer.drawTexturedTriangle(y[o[0]], y[o[1]], y[o[2]], x[o[0]], x[o[1]], x[o[2]], o[0] * 40, o[1] * 40, o[2] * 40, -30, 30, -30, -30, -30, 30, 512, 512, 512, 1);
					}
					if(first == null)
					{
						first = Rasterizer2D.pixels.clone();
					}
					assertTrue(Arrays.equals(first, Rasterizer2D.pixels), "kind " + kind + ", order " + Arrays.toString(o));
				}
			}
		}
	}

	@Test
	void fogBlendsFlatAndGouraudTrianglesWithWhatIsUnder() throws IOException
	{
		load(true);
		Arrays.fill(Rasterizer2D.pixels, BACKGROUND);
		TexturedRasterizer.fog = 128;
		TexturedRasterizer.drawShadedTriangle(0, 0, 64, 0, 64, 0, 0xff0000);
		// Fog 128 halves both colours and adds them: red over blue gives 0x7f007f.
		assertEquals(0x7f007f, pixel(10, 10));
		Arrays.fill(Rasterizer2D.pixels, BACKGROUND);
		int hsl = 7 << 7 | 64;
		TexturedRasterizer.drawGouraudTriangle(0, 0, 64, 0, 64, 0, hsl, hsl, hsl);
		assertEquals((TexturedRasterizer.palette[hsl] >>> 1 & 0x7f7f7f) + 0x7f, pixel(10, 10));
		// (63, 63) lies outside the triangle and keeps the background.
		assertEquals(BACKGROUND, pixel(63, 63));
		// the lower right half over columns of black and background: each pixel blends with its own, the frame's last too
		int[] colours = { 0xff0000, TexturedRasterizer.palette[hsl], TexturedRasterizer.palette[hsl] };
		for(int kind = 0; kind < 3; kind++)
		{
			for(int i = 0; i < 4096; i++)
			{
				// Width 64 is even, so i & 1 is the column's parity: even columns black, odd ones
				// background.
				Rasterizer2D.pixels[i] = (i & 1) == 0 ? 0 : BACKGROUND;
			}
			// Kind 0 is flat, 1 Gouraud with affineEnabled on, 2 Gouraud with it off.
			TexturedRasterizer.affineEnabled = kind < 2;
			if(kind == 0)
			{
				TexturedRasterizer.drawShadedTriangle(0, 64, 64, 64, 0, 64, 0xff0000);
			} else
			{
				TexturedRasterizer.drawGouraudTriangle(0, 64, 64, 64, 0, 64, hsl, hsl, hsl);
			}
			int half = colours[kind] >>> 1 & 0x7f7f7f;
			for(int x = 32; x < 64; x++)
			{
				// An odd column adds the background's halved blue, 0x7f; x 63 is the frame's last
				// pixel, index 4095.
				assertEquals(half + (x & 1) * 0x7f, pixel(x, 63), "kind " + kind + ", x " + x);
			}
		}
	}

	@Test
	void aFailingCallIsReportedThenRethrown()
	{
		// System.err is swapped for a buffer to catch the report and restored in finally, so later
		// tests print to the real stream even when the assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setErr(new PrintStream(report, true));
		try
		{
			// Id 50 lies past the loaded textures, so the call fails with an array index error.
			assertThrows(RuntimeException.class, () -> TexturedRasterizer.averageColor(50, (byte)45));
		}
		finally
		{
			System.setErr(err);
		}
		// The report must hold the call's arguments 50 and 45 and the exception's class name.
		assertTrue(report.toString().contains("60448, 50, 45, java.lang.ArrayIndexOutOfBoundsException"), report.toString());
	}
}

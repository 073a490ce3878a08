/*
 * Draws the scene's triangles into Rasterizer2D.pixels in three ways: flat colour, Gouraud shading
 * looked up in a 65536-entry HSL palette, and perspective-correct texturing. generatePalettes
 * builds the palette and per-texture colour tables, and getTexturePixels expands a texture into
 * four brightness copies, caching it in a pooled buffer chosen by least-recent use. Each triangle
 * method sorts its vertices by y, clips to the top row and clipBottom, walks two 16.16 fixed-point
 * edges row by row and hands each row to a span method, which clips against 0 and clipRight when
 * clipEnabled is set and may blend with the frame using fog. Before drawing, callers need
 * initScanlines (row offsets and centre), allocateBuffers, loadTextures and generatePalettes. Many
 * loops and branches also read RuntimeFlags.controlFlag; the comments below describe the path
 * taken when it is clear.
 */
import sign.signlink;

public class TexturedRasterizer extends Rasterizer2D
{

	private static boolean toggle = true;
	private static int seed = -110;
	private static boolean alternate = true;
	/**
	 * Picks the texture layout: true means 64x64 texels with 4096-int levels, false means 128x128
	 * texels with 16384-int levels, in both getTexturePixels and drawPerspectiveSpan.
	 */
	public static boolean highDetail = true;
	/**
	 * When set, span methods clamp endX to Rasterizer2D.clipRight and startX to 0, adjusting the
	 * start colour or shade to match.
	 */
	static boolean clipEnabled;
	/**
	 * Set by drawTexturedTriangle from hasTransparent; true selects the span loops that write
	 * every texel, false the loops that skip zero texels.
	 */
	static boolean opaque;
	/**
	 * When true, Gouraud spans use one colour per block of four pixels; when false, the colour is
	 * stepped on every pixel.
	 */
	public static boolean affineEnabled = true;
	/**
	 * Weight given to the existing frame pixel out of 256 when blending; 0 takes the fast path
	 * that writes colours unblended.
	 */
	public static int fog;
	/**
	 * Screen centre found by the scanline setup methods; perspective spans measure x and y from
	 * it.
	 */
	public static int centerX;
	public static int centerY;
	/**
	 * reciprocal[i] is 32768 / i (for example reciprocal[10] = 3276), so a multiply and a right
	 * shift by 15 stand in for a division; index 0 stays 0.
	 */
	public static int[] reciprocal = new int[512];
	/**
	 * reciprocal16[i] is 65536 / i; index 0 stays 0.
	 */
	public static int[] reciprocal16 = new int[2048];
	/**
	 * 2048 entries cover one full turn, scaled by 65536 into 16.16 fixed point.
	 */
	public static int[] sineTable = new int[2048];
	public static int[] cosineTable = new int[2048];
	/**
	 * scanlineOffsets[y] is the index of the first pixel of row y in the frame array.
	 */
	public static int[] scanlineOffsets;
	/**
	 * Number of textures that loaded without an exception in the last loadTextures call.
	 */
	static int textureCount;
	/**
	 * Source sprites for up to 50 textures, indexed by texture id.
	 */
	public static IndexedSprite[] textures;
	/**
	 * True when a texture's expanded pixels contain a 0, which the span methods treat as
	 * transparent.
	 */
	static boolean hasTransparent[];
	/**
	 * Cache for averageColor; 0 means not yet computed, so a computed 0 is stored as 1.
	 */
	static int averageColors[];
	/**
	 * Count of usable buffers at the bottom of bufferPool; releaseTexture pushes onto it and
	 * getTexturePixels pops from it.
	 */
	static int freeBufferCount;
	/**
	 * Spare pixel buffers not owned by any texture; rows are sized by allocateBuffers.
	 */
	static int[][] bufferPool;
	/**
	 * Expanded pixels of each texture currently cached, or null; a buffer is owned either here or
	 * in bufferPool, never both.
	 */
	static int[][] texturePixels;
	/**
	 * Stamp from useCounter recording when getTexturePixels last served each texture; the smallest
	 * loaded stamp is evicted first.
	 */
	public static int[] lastUsed;
	public static int useCounter;
	/**
	 * HSL-to-RGB table: index = (hue * 8 + saturation) * 128 + lightness, with 64 hues, 8
	 * saturations and 128 lightness levels.
	 */
	public static int[] palette;
	/**
	 * Gamma-adjusted copy of each texture sprite's palette, built by generatePalettes and read
	 * when expanding pixels.
	 */
	static int[][] texturePalettes;
	static 
	{
		// Starts at 1 because index 0 would divide by zero.
		for(int i = 1; i < 512; i++)
		{
			reciprocal[i] = 32768 / i;
		}

		for(int i = 1; i < 2048; i++)
		{
			reciprocal16[i] = 65536 / i;
		}

		for(int i = 0; i < 2048; i++)
		{
			// The step 0.0030679615 is pi / 1024, so index 512 is a quarter turn: sineTable[512]
			// is 65536 and cosineTable[512] about 0.
			sineTable[i] = (int)(65536D * Math.sin(i * 0.0030679615D));
			cosineTable[i] = (int)(65536D * Math.cos(i * 0.0030679615D));
		}

		// All per-texture tables hold 50 slots, the same bound every loop over texture ids uses.
		textures = new IndexedSprite[50];
		hasTransparent = new boolean[50];
		averageColors = new int[50];
		texturePixels = new int[50][];
		lastUsed = new int[50];
		palette = new int[65536];
		texturePalettes = new int[50][];
	}

	/**
	 * Drops the lookup tables so they can be collected; with guard other than 1, only the first
	 * group is dropped and the buffer, texture and palette tables remain. Any RuntimeException is
	 * reported through signlink with the arguments and replaced by a new RuntimeException.
	 */
	public static final void releaseTables(byte guard)
	{
		try
		{
			reciprocal = null;
			reciprocal16 = null;
			sineTable = null;
			cosineTable = null;
			scanlineOffsets = null;
			textures = null;
			hasTransparent = null;
			averageColors = null;
			if(guard != 1)
			{
				return;
			}
			bufferPool = null;
			texturePixels = null;
			lastUsed = null;
			palette = null;
			texturePalettes = null;
		}
		catch(RuntimeException ex)
		{
			// Reports the arguments and the exception, then throws a new RuntimeException without
			// the original as cause.
			signlink.reporterror("37760, " + guard + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Sizes scanlineOffsets to the full Rasterizer2D frame and sets the centre; does nothing
	 * unless guard is 0. Must run before any triangle is drawn, and again whenever the frame size
	 * changes.
	 */
	public static final void initScanlines(int guard)
	{
		try
		{
			if(guard != 0)
			{
				return;
			}
			scanlineOffsets = new int[Rasterizer2D.height];
			int y = 0;
			// with the control flag set, the first pass runs before the bound is checked
			for(boolean skip = RuntimeFlags.controlFlag; skip || y < Rasterizer2D.height; skip = false)
			{
				// Row y starts width * y ints into the frame; with width 512, row 3 starts at
				// 1536.
				scanlineOffsets[y] = Rasterizer2D.width * y;
				y++;
			}
			// Integer halves, so an odd width of 765 gives centerX 382.
			centerX = Rasterizer2D.width / 2;
			centerY = Rasterizer2D.height / 2;
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("38421, " + guard + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Same as initScanlines but for a view of the given size; runs only when guard is negative.
	 */
	public static final void initScanlinesSized(int viewWidth, int viewHeight, int guard)
	{
		try
		{
			if(guard >= 0)
			{
				return;
			}
			scanlineOffsets = new int[viewHeight];
			int y = 0;
			for(boolean skip = RuntimeFlags.controlFlag; skip || y < viewHeight; skip = false)
			{
				scanlineOffsets[y] = viewWidth * y;
				y++;
			}
			centerX = viewWidth / 2;
			centerY = viewHeight / 2;
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("44521, " + viewWidth + ", " + viewHeight + ", " + guard + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Empties the texture cache: the pool is dropped and every cached texture pixel array is
	 * forgotten, so allocateBuffers must run again before getTexturePixels.
	 */
	public static final void clearCaches(boolean flip)
	{
		try
		{
			// Dropping the pool together with all texturePixels keeps the rule that no buffer is
			// owned twice.
			bufferPool = null;
			if(flip)
			{
				toggle = !toggle;
			}
			int i = 0;
			for(boolean skip = RuntimeFlags.controlFlag; skip || i < 50; skip = false)
			{
				texturePixels[i] = null;
				i++;
			}
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("20192, " + flip + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Creates the buffer pool of count rows, only if none exists; a later call with another count
	 * has no effect until clearCaches. The guard only flips the alternate field.
	 */
	public static final void allocateBuffers(int guard, int count)
	{
		boolean flag = RuntimeFlags.controlFlag;
		try
		{
			if(guard >= 0)
			{
				alternate = !alternate;
			}
			if(bufferPool == null)
			{
				freeBufferCount = count;
				if(highDetail)
				{
					// 16384 ints hold four 64x64 brightness levels; the 65536 below hold four
					// 128x128 levels, matching the layout getTexturePixels writes.
					bufferPool = new int[freeBufferCount][16384];
					if(flag)
					{
						bufferPool = new int[freeBufferCount][65536];
					}
				} else
				{
					bufferPool = new int[freeBufferCount][65536];
				}
				// Forgetting cached pixels here means every texture is rebuilt into one of the new
				// rows.
				int i = 0;
				for(boolean skip = flag; skip || i < 50; skip = false)
				{
					texturePixels[i] = null;
					i++;
				}
			}
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("97477, " + guard + ", " + count + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Reads texture sprites 0 to 49 from the archive and counts how many load; does nothing unless
	 * guard is 3.
	 */
	public static final void loadTextures(int guard, Archive archive)
	{
		boolean flag = RuntimeFlags.controlFlag;
		try
		{
			if(guard != 3)
			{
				return;
			}
			textureCount = 0;
			int id = 0;
			for(boolean skip = flag; skip || id < 50; skip = false)
			{
				try
				{
					// Each texture is the archive entry named by its id in decimal, so id 7 reads
					// entry "7".
					textures[id] = new IndexedSprite(archive, String.valueOf(id), 0);
					// In high detail, sprites whose libraryWidth is 128 are shrunk; all others are
					// resized.
					if(highDetail && textures[id].libraryWidth == 128)
					{
						textures[id].shrink(14439);
						if(flag)
						{
							textures[id].resize(0);
						}
					} else
					{
						textures[id].resize(0);
					}
					// Counted only when the constructor and the shrink or resize all succeed; if
					// the constructor throws, the slot keeps its earlier value.
					textureCount++;
				}
				// textures that fail to load are skipped
				catch(Exception exception) { }
				id++;
			}
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("65433, " + guard + ", " + archive + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the mean colour of a texture's palette after gamma 1.4, caching it in averageColors.
	 * On a cache miss with guard other than 45 it returns 4 without computing or caching.
	 */
	public static final int averageColor(int textureId, byte guard)
	{
		try
		{
			// A stored 0 means not yet computed, which is why the result is never allowed to be 0.
			if(averageColors[textureId] != 0)
			{
				return averageColors[textureId];
			}
			int red = 0;
			int green = 0;
			int blue = 0;
			int count = texturePalettes[textureId].length;
			// The palette is read before this check, so a texture with no palette fails here even
			// for the early return.
			if(guard != 45)
			{
				return 4;
			}
			int i = 0;
			for(boolean skip = RuntimeFlags.controlFlag; skip || i < count; skip = false)
			{
				red += texturePalettes[textureId][i] >> 16 & 0xff;
				green += texturePalettes[textureId][i] >> 8 & 0xff;
				blue += texturePalettes[textureId][i] & 0xff;
				i++;
			}
			// Each channel is averaged separately; palette entries 0x102030 and 0x302010 give
			// 0x202020. An empty palette makes count 0 and the division throws, which is reported
			// and rethrown.
			int rgb = (red / count << 16) + (green / count << 8) + blue / count;
			rgb = applyGamma(rgb, 1.4D);
			// Keeps 0 free as the not-computed mark of the cache.
			if(rgb == 0)
			{
				rgb = 1;
			}
			averageColors[textureId] = rgb;
			return rgb;
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("60448, " + textureId + ", " + guard + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Returns a texture's buffer to the free pool so it will be rebuilt on next use; a texture not
	 * cached is left alone. The pool must exist and have room.
	 */
	public static final void releaseTexture(int divisor, int textureId)
	{
		try
		{
			if(texturePixels[textureId] == null)
			{
				return;
			}
			// Pushes on top of the free stack; getTexturePixels pops from the same end.
			bufferPool[freeBufferCount++] = texturePixels[textureId];
			texturePixels[textureId] = null;
			divisor = 32 / divisor;
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("60308, " + divisor + ", " + textureId + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the expanded pixel buffer of a texture, building it on a cache miss. The buffer
	 * holds four copies at full, 7/8, 3/4 and 5/8 brightness, each masked with 0xf8f8ff, and
	 * hasTransparent records whether any texel is 0. Needs allocateBuffers and generatePalettes
	 * first, and either a free buffer or some cached texture to evict.
	 */
	public static final int[] getTexturePixels(int textureId)
	{
		boolean flag = RuntimeFlags.controlFlag;
		// Stamped on hits and misses alike, so a texture drawn every frame is never the oldest.
		lastUsed[textureId] = useCounter++;
		if(texturePixels[textureId] != null)
		{
			return texturePixels[textureId];
		}
		int buffer[];
		found:
		{
			// A free buffer is used first; only when none is left is a cached texture evicted.
			if(freeBufferCount > 0)
			{
				buffer = bufferPool[--freeBufferCount];
				bufferPool[freeBufferCount] = null;
				if(!flag)
				{
					break found;
				}
			}
			// no free buffer: take the one of the least recently used texture
			int oldest = 0;
			int lruIndex = -1;
			int index = 0;
			for(boolean skip = flag; skip || index < 50; skip = false)
			{
				// The first cached texture seen is taken unconditionally, then any with a smaller
				// stamp replaces it; with stamps 9, 4 and 6 the texture stamped 4 is evicted.
				if(texturePixels[index] != null && (lastUsed[index] < oldest || lruIndex == -1))
				{
					oldest = lastUsed[index];
					lruIndex = index;
				}
				index++;
			}
			// The evicted texture loses its buffer and is rebuilt the next time it is asked for.
			buffer = texturePixels[lruIndex];
			texturePixels[lruIndex] = null;
		}
		texturePixels[textureId] = buffer;
		IndexedSprite sprite = textures[textureId];
		int[] texturePalette = texturePalettes[textureId];
		// High detail: 64x64 texels, one palette lookup each, four levels at offsets 0, 4096, 8192
		// and 12288.
		if(highDetail)
		{
			hasTransparent[textureId] = false;
			int i = 0;
			for(boolean skip = flag; skip || i < 4096; skip = false)
			{
				// The mask clears the low 3 bits of red and green so that shifts by up to 3 in the
				// spans and the scaling below cannot carry bits into the next channel.
				int rgb = buffer[i] = texturePalette[sprite.pixels[i] & 0xff] & 0xf8f8ff;
				if(rgb == 0)
				{
					hasTransparent[textureId] = true;
				}
				// Worked example: 0x808080 shifted right by 3 is 0x101010, so level 1 is 0x707070,
				// red 128 becoming 112 or 7/8; levels 2 and 3 give 3/4 and 5/8.
				buffer[4096 + i] = rgb - (rgb >>> 3) & 0xf8f8ff;
				buffer[8192 + i] = rgb - (rgb >>> 2) & 0xf8f8ff;
				buffer[12288 + i] = rgb - (rgb >>> 2) - (rgb >>> 3) & 0xf8f8ff;
				i++;
			}
			if(!flag)
			{
				return buffer;
			}
		}
		filled:
		{
			// Low detail always fills 128x128: a 64-wide sprite is doubled in both directions,
			// anything else is copied texel for texel.
			if(sprite.width == 64)
			{
				// upscale a 64x64 texture into 128x128
				int y = 0;
				for(boolean skipY = flag; skipY || y < 128; skipY = false)
				{
					int x = 0;
					for(boolean skipX = flag; skipX || x < 128; skipX = false)
					{
						// Each source texel covers a 2x2 block; target (5, 3) reads source (2, 1),
						// index 2 + 64 = 66.
						buffer[x + (y << 7)] = texturePalette[sprite.pixels[(x >> 1) + (y >> 1 << 6)] & 0xff];
						x++;
					}
					y++;
				}
				if(!flag)
				{
					break filled;
				}
			}
			// Assumes the sprite holds 16384 pixels, a 128x128 image.
			int i = 0;
			for(boolean skip = flag; skip || i < 16384; skip = false)
			{
				buffer[i] = texturePalette[sprite.pixels[i] & 0xff];
				i++;
			}
		}
		hasTransparent[textureId] = false;
		int i = 0;
		for(boolean skip = flag; skip || i < 16384; skip = false)
		{
			// Masked after the lookup here because the copy loops above store raw palette colours.
			buffer[i] &= 0xf8f8ff;
			int rgb = buffer[i];
			if(rgb == 0)
			{
				hasTransparent[textureId] = true;
			}
			// Same brightness levels as the high detail branch, 16384 ints apart.
			buffer[16384 + i] = rgb - (rgb >>> 3) & 0xf8f8ff;
			buffer[32768 + i] = rgb - (rgb >>> 2) & 0xf8f8ff;
			buffer[49152 + i] = rgb - (rgb >>> 2) - (rgb >>> 3) & 0xf8f8ff;
			i++;
		}
		return buffer;
	}

	/**
	 * Rebuilds the HSL palette and every texture palette with the given gamma, then returns all
	 * cached textures to the pool so they are rebuilt with the new colours. The gamma is first
	 * jittered by up to 0.015 either way, so two calls with the same argument can differ slightly.
	 */
	public static final void generatePalettes(int guard, double gamma)
	{
		boolean flag = RuntimeFlags.controlFlag;
		try
		{
			// Math.random is in [0, 1), so the jitter lies in [-0.015, 0.015).
			gamma += Math.random() * 0.03D - 0.015D;
			int paletteIndex = 0;
			int hueSat = 0;
			// 512 hue/saturation pairs, each with 128 lightness levels
			for(boolean skipOuter = flag; skipOuter || hueSat < 512; skipOuter = false)
			{
				// 64 hue steps, each sampled at its middle: hueSat 8 to 15 gives hue 1/64 + 1/128.
				double hue = (hueSat / 8) / 64D + 0.0078125D;
				// 8 saturation steps, sampled at their middle: the lowest is 0.0625, so saturation
				// is never 0 here.
				double saturation = (hueSat & 7) / 8D + 0.0625D;
				int lightnessIndex = 0;
				for(boolean skip = flag; skip || lightnessIndex < 128; skip = false)
				{
					// Lightness runs from 0 to 127/128; index 64 gives 0.5.
					double lightness = lightnessIndex / 128D;
					double red = lightness;
					double green = lightness;
					double blue = lightness;
					blueDone:
					{
						if(saturation != 0.0D)
						{
							double q;
							// Standard HSL to RGB: q is the upper bound of the colour, p the
							// lower, and each channel's hue offset picks a value between them.
							if(lightness < 0.5D)
							{
								q = lightness * (1.0D + saturation);
								if(flag)
								{
									q = lightness + saturation - lightness * saturation;
								}
							} else
							{
								q = (lightness + saturation) - lightness * saturation;
							}
							// Worked example for hueSat 0 and lightness 0.5: hue 0.0078125,
							// saturation 0.0625, q = 0.53125 and p = 0.46875.
							double p = 2D * lightness - q;
							// Red, green and blue sample the hue at +1/3, 0 and -1/3 of a turn,
							// wrapped into 0 to 1.
							double redHue = hue + 1D / 3D;
							if(redHue > 1.0D)
							{
								redHue--;
							}
							double greenHue = hue;
							double blueHue = hue - 1D / 3D;
							if(blueHue < 0.0D)
							{
								blueHue++;
							}
							redDone:
							{
								// Rising, flat, falling and low parts of the HSL curve are tried
								// in order; the first that applies sets the channel.
								if(6D * redHue < 1.0D)
								{
									red = p + (q - p) * 6D * redHue;
									if(!flag)
									{
										break redDone;
									}
								}
								if(2D * redHue < 1.0D)
								{
									red = q;
									if(!flag)
									{
										break redDone;
									}
								}
								if(3D * redHue < 2D)
								{
									red = p + (q - p) * (2D / 3D - redHue) * 6D;
									if(flag)
									{
										red = p;
									}
								} else
								{
									red = p;
								}
							}
							greenDone:
							{
								if(6D * greenHue < 1.0D)
								{
									green = p + (q - p) * 6D * greenHue;
									if(!flag)
									{
										break greenDone;
									}
								}
								if(2D * greenHue < 1.0D)
								{
									green = q;
									if(!flag)
									{
										break greenDone;
									}
								}
								if(3D * greenHue < 2D)
								{
									green = p + (q - p) * (2D / 3D - greenHue) * 6D;
									if(flag)
									{
										green = p;
									}
								} else
								{
									green = p;
								}
							}
							if(6D * blueHue < 1.0D)
							{
								blue = p + (q - p) * 6D * blueHue;
								if(!flag)
								{
									break blueDone;
								}
							}
							if(2D * blueHue < 1.0D)
							{
								blue = q;
								if(!flag)
								{
									break blueDone;
								}
							}
							if(3D * blueHue < 2D)
							{
								blue = p + (q - p) * (2D / 3D - blueHue) * 6D;
								if(flag)
								{
									blue = p;
								}
							} else
							{
								blue = p;
							}
						}
					}
					// Multiplying by 256 and truncating maps 0 to 1 onto 0 to 255 for values below
					// 1; the example gives red 136, green 120 and blue 120 before gamma.
					int r = (int)(red * 256D);
					int g = (int)(green * 256D);
					int b = (int)(blue * 256D);
					int rgb = (r << 16) + (g << 8) + b;
					rgb = applyGamma(rgb, gamma);
					// Pure black becomes 1 so that a palette colour is never 0, which the texture
					// spans use for transparency.
					if(rgb == 0)
					{
						rgb = 1;
					}
					// Filled in index order, so the slot of an HSL value is hueSat * 128 +
					// lightness.
					palette[paletteIndex++] = rgb;
					lightnessIndex++;
				}
				hueSat++;
			}

			if(guard >= 0)
			{
				seed = -487;
			}
			int id = 0;
			for(boolean skip = flag; skip || id < 50; skip = false)
			{
				// Slots whose texture failed to load get no palette.
				if(textures[id] != null)
				{
					int colours[] = textures[id].palette;
					texturePalettes[id] = new int[colours.length];
					int i = 0;
					for(boolean skipInner = flag; skipInner || i < colours.length; skipInner = false)
					{
						texturePalettes[id][i] = applyGamma(colours[i], gamma);
						// After the mask a colour can still read as 0; every entry but index 0 is
						// bumped to 1, so only palette index 0 ends up transparent in
						// getTexturePixels.
						if((texturePalettes[id][i] & 0xf8f8ff) == 0 && i != 0)
						{
							texturePalettes[id][i] = 1;
						}
						i++;
					}
				}
				id++;
			}

			// Each cached texture's buffer goes back to the pool; the next getTexturePixels
			// rebuilds it from the new palette.
			int releaseId = 0;
			for(boolean skip = flag; skip || releaseId < 50; skip = false)
			{
				releaseTexture(518, releaseId);
				releaseId++;
			}
		}
		catch(RuntimeException ex)
		{
			signlink.reporterror("25187, " + guard + ", " + gamma + ", " + ex);
			throw new RuntimeException();
		}
	}

	/**
	 * Raises each 8-bit channel, as a fraction of 256, to the given power; a value above 1
	 * darkens.
	 */
	public static int applyGamma(int rgb, double gamma)
	{
		// Example with gamma 1.4: channel 128 becomes (0.5 ^ 1.4) * 256, about 97. Red is read
		// without a mask, so it assumes an rgb below 0x1000000.
		int r = (int)(Math.pow((rgb >> 16) / 256D, gamma) * 256D);
		int g = (int)(Math.pow((rgb >> 8 & 0xff) / 256D, gamma) * 256D);
		int b = (int)(Math.pow((rgb & 0xff) / 256D, gamma) * 256D);
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * Fills a Gouraud-shaded triangle, with the colour interpolated as an HSL palette index. The
	 * three cases below are picked by the topmost vertex; each draws an upper part down to the
	 * middle vertex and a lower part down to the last, one drawScanlineSpan per row. Needs
	 * scanlineOffsets to cover every row up to clipBottom.
	 */
	public static final void drawGouraudTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int hsl1, int hsl2, int hsl3)
	{
		boolean flag = RuntimeFlags.controlFlag;
		int dx12 = 0;
		int dc12 = 0;
		// Edge slopes are in 16.16 fixed point per row; colour slopes carry 15 fraction bits. A
		// flat edge keeps slope 0 rather than dividing by zero.
		if(y2 != y1)
		{
			dx12 = (x2 - x1 << 16) / (y2 - y1);
			// Worked example: x1 100, x2 50, y1 10, y2 20 gives dx12 = -5 << 16, five pixels left
			// per row.
			dc12 = (hsl2 - hsl1 << 15) / (y2 - y1);
		}
		int dx23 = 0;
		int dc23 = 0;
		if(y3 != y2)
		{
			dx23 = (x3 - x2 << 16) / (y3 - y2);
			dc23 = (hsl3 - hsl2 << 15) / (y3 - y2);
		}
		int dx31 = 0;
		int dc31 = 0;
		if(y3 != y1)
		{
			// Edge 3-1 is measured from vertex 3 toward vertex 1, so it has the same sign
			// convention as the other two whether the triangle is drawn top-down or not.
			dx31 = (x1 - x3 << 16) / (y1 - y3);
			dc31 = (hsl1 - hsl3 << 15) / (y1 - y3);
		}
		// y1 is the topmost vertex
		if(y1 <= y2 && y1 <= y3)
		{
			// A triangle whose top is at or below clipBottom draws nothing; lower vertices are
			// clamped so no row past clipBottom is drawn.
			if(y1 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			// Clamping only y, not x, shortens the edges walked; the slopes stay those of the full
			// triangle.
			if(y2 > Rasterizer2D.clipBottom)
			{
				y2 = Rasterizer2D.clipBottom;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			// Vertex 2 ends before vertex 3, so the upper part runs from y1 to y2 and the lower
			// part uses edge 2-3 in place of edge 1-2.
			if(y2 < y3)
			{
				int xa = x1 << 16;
				int xb = xa;
				int ca = hsl1 << 15;
				int cb = ca;
				// Clipped at the top: both edges and colours are advanced by -y1 rows. With y1 =
				// -4 and dx31 of 2.5 pixels, xa moves 10 pixels to where the edge crosses row 0.
				if(y1 < 0)
				{
					xa -= dx31 * y1;
					xb -= dx12 * y1;
					ca -= dc31 * y1;
					cb -= dc12 * y1;
					y1 = 0;
				}
				int xc = x2 << 16;
				int cc = hsl2 << 15;
				if(y2 < 0)
				{
					xc -= dx23 * y2;
					cc -= dc23 * y2;
					y2 = 0;
				}
				// Row counts of the two parts after clamping; a part with 0 rows is skipped by the
				// --count >= 0 test.
				int lower = y3 - y2;
				int upper = y2 - y1;
				// Row 0 is the first row drawn once y1 has been raised to 0, so the index is never
				// negative.
				int offset = scanlineOffsets[y1];
				// Chooses which edge is on the left. In the example above dx31 (2.5) is not less
				// than dx12 (-5), so edge 1-2 is left and the else loops run. With a flat top (y1
				// equal to y2) the slopes of the two lower edges decide instead.
				if(y1 != y2 && dx31 < dx12 || y1 == y2 && dx31 > dx23)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						// Spans go from left x to right x with matching colours; the shift by 7
						// turns the 15-fraction-bit colour into palette index times 256, as
						// drawScanlineSpan expects.
						drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
						xa += dx31;
						xb += dx12;
						ca += dc31;
						cb += dc12;
						offset += Rasterizer2D.width;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xc >> 16, ca >> 7, cc >> 7);
						xa += dx31;
						xc += dx23;
						ca += dc31;
						cc += dc23;
						offset += Rasterizer2D.width;
					}
					return;
				}
				// Mirror of the loops above with the edges swapped, so startX stays the left edge.
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
					xa += dx31;
					xb += dx12;
					ca += dc31;
					cb += dc12;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xa >> 16, cc >> 7, ca >> 7);
					xa += dx31;
					xc += dx23;
					ca += dc31;
					cc += dc23;
					offset += Rasterizer2D.width;
				}
				return;
			}
			// Vertex 3 ends first: the lower part switches from edge 3-1 to edge 2-3, walked from
			// vertex 3 upward in sign.
			int xa = x1 << 16;
			int xb = xa;
			int ca = hsl1 << 15;
			int cb = ca;
			if(y1 < 0)
			{
				xa -= dx31 * y1;
				xb -= dx12 * y1;
				ca -= dc31 * y1;
				cb -= dc12 * y1;
				y1 = 0;
			}
			int xc = x3 << 16;
			int cc = hsl3 << 15;
			if(y3 < 0)
			{
				xc -= dx23 * y3;
				cc -= dc23 * y3;
				y3 = 0;
			}
			int lower = y2 - y3;
			int upper = y3 - y1;
			int offset = scanlineOffsets[y1];
			// The flat-top tie break here compares dx23 with dx12, the two edges that meet at the
			// bottom.
			if(y1 != y3 && dx31 < dx12 || y1 == y3 && dx23 > dx12)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
					xa += dx31;
					xb += dx12;
					ca += dc31;
					cb += dc12;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xb >> 16, cc >> 7, cb >> 7);
					xc += dx23;
					xb += dx12;
					cc += dc23;
					cb += dc12;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
				xa += dx31;
				xb += dx12;
				ca += dc31;
				cb += dc12;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xc >> 16, cb >> 7, cc >> 7);
				xc += dx23;
				xb += dx12;
				cc += dc23;
				cb += dc12;
				offset += Rasterizer2D.width;
			}
			return;
		}
		// y2 is the topmost vertex
		if(y2 <= y3)
		{
			// Vertex 2 is the top: the same scheme with edges 1-2 and 2-3 starting at vertex 2 and
			// edge 3-1 taking over in the lower part.
			if(y2 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			if(y1 > Rasterizer2D.clipBottom)
			{
				y1 = Rasterizer2D.clipBottom;
			}
			if(y3 < y1)
			{
				int xa = x2 << 16;
				int xb = xa;
				int ca = hsl2 << 15;
				int cb = ca;
				if(y2 < 0)
				{
					xa -= dx12 * y2;
					xb -= dx23 * y2;
					ca -= dc12 * y2;
					cb -= dc23 * y2;
					y2 = 0;
				}
				int xc = x3 << 16;
				int cc = hsl3 << 15;
				if(y3 < 0)
				{
					xc -= dx31 * y3;
					cc -= dc31 * y3;
					y3 = 0;
				}
				int lower = y1 - y3;
				int upper = y3 - y2;
				int offset = scanlineOffsets[y2];
				// Left is edge 1-2 when its slope is smaller; with a flat top, the slope of edge
				// 1-2 against edge 3-1 decides.
				if(y2 != y3 && dx12 < dx23 || y2 == y3 && dx12 > dx31)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
						xa += dx12;
						xb += dx23;
						ca += dc12;
						cb += dc23;
						offset += Rasterizer2D.width;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xc >> 16, ca >> 7, cc >> 7);
						xa += dx12;
						xc += dx31;
						ca += dc12;
						cc += dc31;
						offset += Rasterizer2D.width;
					}
					return;
				}
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
					xa += dx12;
					xb += dx23;
					ca += dc12;
					cb += dc23;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xa >> 16, cc >> 7, ca >> 7);
					xa += dx12;
					xc += dx31;
					ca += dc12;
					cc += dc31;
					offset += Rasterizer2D.width;
				}
				return;
			}
			int xa = x2 << 16;
			int xb = xa;
			int ca = hsl2 << 15;
			int cb = ca;
			if(y2 < 0)
			{
				xa -= dx12 * y2;
				xb -= dx23 * y2;
				ca -= dc12 * y2;
				cb -= dc23 * y2;
				y2 = 0;
			}
			int xc = x1 << 16;
			int cc = hsl1 << 15;
			if(y1 < 0)
			{
				xc -= dx31 * y1;
				cc -= dc31 * y1;
				y1 = 0;
			}
			int lower = y3 - y1;
			int upper = y1 - y2;
			int offset = scanlineOffsets[y2];
			// Vertex 1 ends last here, so no flat-top tie break is needed: a flat top would have
			// been taken by the first case.
			if(dx12 < dx23)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
					xa += dx12;
					xb += dx23;
					ca += dc12;
					cb += dc23;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xb >> 16, cc >> 7, cb >> 7);
					xc += dx31;
					xb += dx23;
					cc += dc31;
					cb += dc23;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
				xa += dx12;
				xb += dx23;
				ca += dc12;
				cb += dc23;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xc >> 16, cb >> 7, cc >> 7);
				xc += dx31;
				xb += dx23;
				cc += dc31;
				cb += dc23;
				offset += Rasterizer2D.width;
			}
			return;
		}
		// y3 is the topmost vertex
		if(y3 >= Rasterizer2D.clipBottom)
		{
			return;
		}
		if(y1 > Rasterizer2D.clipBottom)
		{
			y1 = Rasterizer2D.clipBottom;
		}
		if(y2 > Rasterizer2D.clipBottom)
		{
			y2 = Rasterizer2D.clipBottom;
		}
		if(y1 < y2)
		{
			int xa = x3 << 16;
			int xb = xa;
			int ca = hsl3 << 15;
			int cb = ca;
			if(y3 < 0)
			{
				xa -= dx23 * y3;
				xb -= dx31 * y3;
				ca -= dc23 * y3;
				cb -= dc31 * y3;
				y3 = 0;
			}
			int xc = x1 << 16;
			int cc = hsl1 << 15;
			if(y1 < 0)
			{
				xc -= dx12 * y1;
				cc -= dc12 * y1;
				y1 = 0;
			}
			int lower = y2 - y1;
			int upper = y1 - y3;
			int offset = scanlineOffsets[y3];
			// Edge 2-3 is left when its slope is smaller; flat tops with vertex 3 were already
			// taken by an earlier case.
			if(dx23 < dx31)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
					xa += dx23;
					xb += dx31;
					ca += dc23;
					cb += dc31;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xc >> 16, ca >> 7, cc >> 7);
					xa += dx23;
					xc += dx12;
					ca += dc23;
					cc += dc12;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
				xa += dx23;
				xb += dx31;
				ca += dc23;
				cb += dc31;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xa >> 16, cc >> 7, ca >> 7);
				xa += dx23;
				xc += dx12;
				ca += dc23;
				cc += dc12;
				offset += Rasterizer2D.width;
			}
			return;
		}
		int xa = x3 << 16;
		int xb = xa;
		int ca = hsl3 << 15;
		int cb = ca;
		if(y3 < 0)
		{
			xa -= dx23 * y3;
			xb -= dx31 * y3;
			ca -= dc23 * y3;
			cb -= dc31 * y3;
			y3 = 0;
		}
		int xc = x2 << 16;
		int cc = hsl2 << 15;
		if(y2 < 0)
		{
			xc -= dx12 * y2;
			cc -= dc12 * y2;
			y2 = 0;
		}
		int lower = y1 - y2;
		int upper = y2 - y3;
		int offset = scanlineOffsets[y3];
		if(dx23 < dx31)
		{
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xa >> 16, xb >> 16, ca >> 7, cb >> 7);
				xa += dx23;
				xb += dx31;
				ca += dc23;
				cb += dc31;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xc >> 16, xb >> 16, cc >> 7, cb >> 7);
				xc += dx12;
				xb += dx31;
				cc += dc12;
				cb += dc31;
				offset += Rasterizer2D.width;
			}
			return;
		}
		for(boolean skip = flag; skip || --upper >= 0; skip = false)
		{
			drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xa >> 16, cb >> 7, ca >> 7);
			xa += dx23;
			xb += dx31;
			ca += dc23;
			cb += dc31;
			offset += Rasterizer2D.width;
		}
		for(boolean skip = flag; skip || --lower >= 0; skip = false)
		{
			drawScanlineSpan(Rasterizer2D.pixels, offset, 0, 0, xb >> 16, xc >> 16, cb >> 7, cc >> 7);
			xc += dx12;
			xb += dx31;
			cc += dc12;
			cb += dc31;
			offset += Rasterizer2D.width;
		}
	}

	/**
	 * Fills one row of a Gouraud triangle from startX up to but not including endX, reading
	 * colours from palette; the colours are palette indices times 256. The spare parameters are
	 * not read.
	 */
	public static final void drawScanlineSpan(int dest[], int offset, int spare1, int spare2, int startX, int endX, 
			int startColour, int endColour)
	{
		boolean flag = RuntimeFlags.controlFlag;
		// Block mode: one palette lookup per four pixels, stepping the colour per block.
		if(affineEnabled)
		{
			int blocks;
			int step;
			clipped:
			{
				if(clipEnabled)
				{
					int colourStep;
					// Spans of 3 pixels or fewer get a flat colour.
					if(endX - startX > 3)
					{
						colourStep = (endColour - startColour) / (endX - startX);
						if(flag)
						{
							colourStep = 0;
						}
					} else
					{
						colourStep = 0;
					}
					if(endX > Rasterizer2D.clipRight)
					{
						endX = Rasterizer2D.clipRight;
					}
					if(startX < 0)
					{
						// Shifts the start colour to the value at x = 0 so the visible part keeps
						// its gradient.
						startColour -= startX * colourStep;
						startX = 0;
					}
					if(startX >= endX)
					{
						return;
					}
					offset += startX;
					// Whole four-pixel blocks; the 0 to 3 pixels left over are filled after the
					// loop.
					blocks = endX - startX >> 2;
					step = colourStep << 2;
					if(!flag)
					{
						break clipped;
					}
				}
				if(startX >= endX)
				{
					return;
				}
				offset += startX;
				blocks = endX - startX >> 2;
				if(blocks > 0)
				{
					// Divides by the block count through reciprocal: colours 0x1000 to 0x1400 over
					// 40 pixels give 10 blocks and (1024 * 3276) >> 15 = 102 per block. Assumes
					// fewer than 512 blocks, since reciprocal has 512 entries.
					step = (endColour - startColour) * reciprocal[blocks] >> 15;
					if(flag)
					{
						step = 0;
					}
				} else
				{
					step = 0;
				}
			}
			if(fog == 0)
			{
				for(boolean skip = flag; skip || --blocks >= 0; skip = false)
				{
					// Shifting off the 8 fraction bits leaves the 16-bit HSL index.
					int rgb = palette[startColour >> 8];
					startColour += step;
					dest[offset++] = rgb;
					dest[offset++] = rgb;
					dest[offset++] = rgb;
					dest[offset++] = rgb;
				}
				// The leftover pixels all take the colour that follows the last block.
				int remaining = endX - startX & 3;
				if(remaining > 0)
				{
					int rgb = palette[startColour >> 8];
					do
					{
						dest[offset++] = rgb;
					} while (--remaining > 0);
					return;
				}
				return;
			}
			// the index on the left is taken before the right is read: offset - 1 is the pixel being blended
			int destWeight = fog;
			// Each channel becomes (src * (256 - fog) + dest * fog) / 256, two channels at a time:
			// red and blue share one multiply, green another.
			int srcWeight = 256 - fog;
			for(boolean skip = flag; skip || --blocks >= 0; skip = false)
			{
				int rgb = palette[startColour >> 8];
				startColour += step;
				// Example with fog 128: source 0xff0000 over frame 0x0000ff gives 0x7f0000 +
				// 0x00007f = 0x7f007f.
				int blended = ((rgb & 0xff00ff) * srcWeight >> 8 & 0xff00ff) + ((rgb & 0xff00) * srcWeight >> 8 & 0xff00);
				dest[offset++] = blended + ((dest[offset - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[offset - 1] & 0xff00) * destWeight >> 8 & 0xff00);
				dest[offset++] = blended + ((dest[offset - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[offset - 1] & 0xff00) * destWeight >> 8 & 0xff00);
				dest[offset++] = blended + ((dest[offset - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[offset - 1] & 0xff00) * destWeight >> 8 & 0xff00);
				dest[offset++] = blended + ((dest[offset - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[offset - 1] & 0xff00) * destWeight >> 8 & 0xff00);
			}
			int remaining = endX - startX & 3;
			if(remaining > 0)
			{
				int rgb = palette[startColour >> 8];
				int blended = ((rgb & 0xff00ff) * srcWeight >> 8 & 0xff00ff) + ((rgb & 0xff00) * srcWeight >> 8 & 0xff00);
				do
				{
					dest[offset++] = blended + ((dest[offset - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[offset - 1] & 0xff00) * destWeight >> 8 & 0xff00);
				} while (--remaining > 0);
			}
			return;
		}
		// Per-pixel mode: an empty or reversed span draws nothing; this check also keeps the
		// division below from seeing 0.
		if(startX >= endX)
		{
			return;
		}
		// Step per pixel from the full, unclipped width, so clipping does not change the gradient.
		int step = (endColour - startColour) / (endX - startX);
		if(clipEnabled)
		{
			if(endX > Rasterizer2D.clipRight)
			{
				endX = Rasterizer2D.clipRight;
			}
			if(startX < 0)
			{
				startColour -= startX * step;
				startX = 0;
			}
			if(startX >= endX)
			{
				return;
			}
		}
		int pos = offset + startX;
		int length = endX - startX;
		if(fog == 0)
		{
			do
			{
				dest[pos++] = palette[startColour >> 8];
				startColour += step;
			}
			while(--length > 0);
			return;
		}
		// the index on the left is taken before the right is read: pos - 1 is the pixel being blended
		int destWeight = fog;
		int srcWeight = 256 - fog;
		do
		{
			int rgb = palette[startColour >> 8];
			startColour += step;
			dest[pos++] = ((rgb & 0xff00ff) * srcWeight >> 8 & 0xff00ff) + ((rgb & 0xff00) * srcWeight >> 8 & 0xff00)
					+ ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
		}
		while(--length > 0);
	}

	/**
	 * Fills a single-colour triangle with the same vertex ordering, clipping and edge walking as
	 * drawGouraudTriangle, but without colour interpolation; each row is passed to drawFlatSpan.
	 */
	public static final void drawShadedTriangle(int y1, int y2, int y3, int x1, int x2, int x3, 
			int colour)
	{
		boolean flag = RuntimeFlags.controlFlag;
		int dx12 = 0;
		if(y2 != y1)
		{
			dx12 = (x2 - x1 << 16) / (y2 - y1);
		}
		int dx23 = 0;
		if(y3 != y2)
		{
			dx23 = (x3 - x2 << 16) / (y3 - y2);
		}
		int dx31 = 0;
		if(y3 != y1)
		{
			dx31 = (x1 - x3 << 16) / (y1 - y3);
		}
		// Vertex 1 is the top; the branch structure and left-edge tests match drawGouraudTriangle
		// case for case.
		if(y1 <= y2 && y1 <= y3)
		{
			if(y1 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			if(y2 > Rasterizer2D.clipBottom)
			{
				y2 = Rasterizer2D.clipBottom;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			if(y2 < y3)
			{
				int xa = x1 << 16;
				int xb = xa;
				if(y1 < 0)
				{
					xa -= dx31 * y1;
					xb -= dx12 * y1;
					y1 = 0;
				}
				int xc = x2 << 16;
				if(y2 < 0)
				{
					xc -= dx23 * y2;
					y2 = 0;
				}
				int lower = y3 - y2;
				int upper = y2 - y1;
				int offset = scanlineOffsets[y1];
				if(y1 != y2 && dx31 < dx12 || y1 == y2 && dx31 > dx23)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
						xa += dx31;
						xb += dx12;
						offset += Rasterizer2D.width;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xc >> 16);
						xa += dx31;
						xc += dx23;
						offset += Rasterizer2D.width;
					}
					return;
				}
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
					xa += dx31;
					xb += dx12;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xa >> 16);
					xa += dx31;
					xc += dx23;
					offset += Rasterizer2D.width;
				}
				return;
			}
			int xa = x1 << 16;
			int xb = xa;
			if(y1 < 0)
			{
				xa -= dx31 * y1;
				xb -= dx12 * y1;
				y1 = 0;
			}
			int xc = x3 << 16;
			if(y3 < 0)
			{
				xc -= dx23 * y3;
				y3 = 0;
			}
			int lower = y2 - y3;
			int upper = y3 - y1;
			int offset = scanlineOffsets[y1];
			if(y1 != y3 && dx31 < dx12 || y1 == y3 && dx23 > dx12)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
					xa += dx31;
					xb += dx12;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xb >> 16);
					xc += dx23;
					xb += dx12;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
				xa += dx31;
				xb += dx12;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xc >> 16);
				xc += dx23;
				xb += dx12;
				offset += Rasterizer2D.width;
			}
			return;
		}
		if(y2 <= y3)
		{
			if(y2 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			if(y1 > Rasterizer2D.clipBottom)
			{
				y1 = Rasterizer2D.clipBottom;
			}
			if(y3 < y1)
			{
				int xa = x2 << 16;
				int xb = xa;
				if(y2 < 0)
				{
					xa -= dx12 * y2;
					xb -= dx23 * y2;
					y2 = 0;
				}
				int xc = x3 << 16;
				if(y3 < 0)
				{
					xc -= dx31 * y3;
					y3 = 0;
				}
				int lower = y1 - y3;
				int upper = y3 - y2;
				int offset = scanlineOffsets[y2];
				if(y2 != y3 && dx12 < dx23 || y2 == y3 && dx12 > dx31)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
						xa += dx12;
						xb += dx23;
						offset += Rasterizer2D.width;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xc >> 16);
						xa += dx12;
						xc += dx31;
						offset += Rasterizer2D.width;
					}
					return;
				}
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
					xa += dx12;
					xb += dx23;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xa >> 16);
					xa += dx12;
					xc += dx31;
					offset += Rasterizer2D.width;
				}
				return;
			}
			int xa = x2 << 16;
			int xb = xa;
			if(y2 < 0)
			{
				xa -= dx12 * y2;
				xb -= dx23 * y2;
				y2 = 0;
			}
			int xc = x1 << 16;
			if(y1 < 0)
			{
				xc -= dx31 * y1;
				y1 = 0;
			}
			int lower = y3 - y1;
			int upper = y1 - y2;
			int offset = scanlineOffsets[y2];
			if(dx12 < dx23)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
					xa += dx12;
					xb += dx23;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xb >> 16);
					xc += dx31;
					xb += dx23;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
				xa += dx12;
				xb += dx23;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xc >> 16);
				xc += dx31;
				xb += dx23;
				offset += Rasterizer2D.width;
			}
			return;
		}
		if(y3 >= Rasterizer2D.clipBottom)
		{
			return;
		}
		if(y1 > Rasterizer2D.clipBottom)
		{
			y1 = Rasterizer2D.clipBottom;
		}
		if(y2 > Rasterizer2D.clipBottom)
		{
			y2 = Rasterizer2D.clipBottom;
		}
		if(y1 < y2)
		{
			int xa = x3 << 16;
			int xb = xa;
			if(y3 < 0)
			{
				xa -= dx23 * y3;
				xb -= dx31 * y3;
				y3 = 0;
			}
			int xc = x1 << 16;
			if(y1 < 0)
			{
				xc -= dx12 * y1;
				y1 = 0;
			}
			int lower = y2 - y1;
			int upper = y1 - y3;
			int offset = scanlineOffsets[y3];
			if(dx23 < dx31)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
					xa += dx23;
					xb += dx31;
					offset += Rasterizer2D.width;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xc >> 16);
					xa += dx23;
					xc += dx12;
					offset += Rasterizer2D.width;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
				xa += dx23;
				xb += dx31;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xa >> 16);
				xa += dx23;
				xc += dx12;
				offset += Rasterizer2D.width;
			}
			return;
		}
		int xa = x3 << 16;
		int xb = xa;
		if(y3 < 0)
		{
			xa -= dx23 * y3;
			xb -= dx31 * y3;
			y3 = 0;
		}
		int xc = x2 << 16;
		if(y2 < 0)
		{
			xc -= dx12 * y2;
			y2 = 0;
		}
		int lower = y1 - y2;
		int upper = y2 - y3;
		int offset = scanlineOffsets[y3];
		if(dx23 < dx31)
		{
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xa >> 16, xb >> 16);
				xa += dx23;
				xb += dx31;
				offset += Rasterizer2D.width;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xc >> 16, xb >> 16);
				xc += dx12;
				xb += dx31;
				offset += Rasterizer2D.width;
			}
			return;
		}
		for(boolean skip = flag; skip || --upper >= 0; skip = false)
		{
			drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xa >> 16);
			xa += dx23;
			xb += dx31;
			offset += Rasterizer2D.width;
		}
		for(boolean skip = flag; skip || --lower >= 0; skip = false)
		{
			drawFlatSpan(Rasterizer2D.pixels, offset, colour, 0, xb >> 16, xc >> 16);
			xc += dx12;
			xb += dx31;
			offset += Rasterizer2D.width;
		}
	}

	/**
	 * Fills pixels startX up to but not including endX of one row with a colour, optionally
	 * blended by fog; spare is not read.
	 */
	public static final void drawFlatSpan(int dest[], int offset, int colour, int spare, int startX, int endX)
	{
		boolean flag = RuntimeFlags.controlFlag;
		if(clipEnabled)
		{
			if(endX > Rasterizer2D.clipRight)
			{
				endX = Rasterizer2D.clipRight;
			}
			if(startX < 0)
			{
				startX = 0;
			}
		}
		// Also covers spans reduced to nothing by clipping.
		if(startX >= endX)
		{
			return;
		}
		int pos = offset + startX;
		int blocks = endX - startX >> 2;
		if(fog == 0)
		{
			for(boolean skip = flag; skip || --blocks >= 0; skip = false)
			{
				dest[pos++] = colour;
				dest[pos++] = colour;
				dest[pos++] = colour;
				dest[pos++] = colour;
			}
			int remaining = endX - startX & 3;
			for(boolean skip = flag; skip || --remaining >= 0; skip = false)
			{
				dest[pos++] = colour;
			}
			return;
		}
		// the index on the left is taken before the right is read: pos - 1 is the pixel being blended
		int destWeight = fog;
		int srcWeight = 256 - fog;
		// The source part is the same for every pixel, so it is scaled once; only the frame part
		// is computed per pixel.
		int blended = ((colour & 0xff00ff) * srcWeight >> 8 & 0xff00ff) + ((colour & 0xff00) * srcWeight >> 8 & 0xff00);
		for(boolean skip = flag; skip || --blocks >= 0; skip = false)
		{
			dest[pos++] = blended + ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
			dest[pos++] = blended + ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
			dest[pos++] = blended + ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
			dest[pos++] = blended + ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
		}
		int remaining = endX - startX & 3;
		for(boolean skip = flag; skip || --remaining >= 0; skip = false)
		{
			dest[pos++] = blended + ((dest[pos - 1] & 0xff00ff) * destWeight >> 8 & 0xff00ff) + ((dest[pos - 1] & 0xff00) * destWeight >> 8 & 0xff00);
		}
	}

	/**
	 * Fills a texture-mapped triangle with perspective-correct texture coordinates and per-vertex
	 * shading. The (tx, ty, tz) points define the texture plane, x and y are screen positions, and
	 * shade values pick brightness. Per row it passes u, v and w numerators to
	 * drawPerspectiveSpan, which divides to find texel positions.
	 */
	public static final void drawTexturedTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int shade1, int shade2,
			int shade3, int tx1, int tx2, int tx3, int ty1, int ty2, int ty3, int tz1, int tz2, int tz3, int textureId)
	{
		boolean flag = RuntimeFlags.controlFlag;
		// Fetching pixels first also stamps the texture as recently used and sets hasTransparent
		// for it.
		int[] texels = getTexturePixels(textureId);
		opaque = !hasTransparent[textureId];
		// m and n are the differences between the texture points, from point 2 to point 1 and from
		// point 1 to point 3.
		int mx = tx1 - tx2;
		int my = ty1 - ty2;
		int mz = tz1 - tz2;
		int nx = tx3 - tx1;
		int ny = ty3 - ty1;
		int nz = tz3 - tz1;
		// u, v and w are linear functions of screen position: each has a constant term plus a term
		// per pixel of y and a term per eight pixels of x, all built from cross products of point
		// 1, m and n.
		int uOrigin = nx * ty1 - ny * tx1 << 14;
		// The x terms are shifted 3 more than the y terms because spans advance them once per 8
		// pixels; drawPerspectiveSpan shifts them back by 3 for a single pixel.
		int uStepX = ny * tz1 - nz * ty1 << 8;
		int uStepY = nz * tx1 - nx * tz1 << 5;
		int vOrigin = mx * ty1 - my * tx1 << 14;
		int vStepX = my * tz1 - mz * ty1 << 8;
		int vStepY = mz * tx1 - mx * tz1 << 5;
		int wOrigin = my * nx - mx * ny << 14;
		int wStepX = mz * ny - my * nz << 8;
		int wStepY = mx * nz - mz * nx << 5;
		int dx12 = 0;
		int ds12 = 0;
		if(y2 != y1)
		{
			dx12 = (x2 - x1 << 16) / (y2 - y1);
			// Shade slopes are 16.16 fixed point per row, like the x slopes.
			ds12 = (shade2 - shade1 << 16) / (y2 - y1);
		}
		int dx23 = 0;
		int ds23 = 0;
		if(y3 != y2)
		{
			dx23 = (x3 - x2 << 16) / (y3 - y2);
			ds23 = (shade3 - shade2 << 16) / (y3 - y2);
		}
		int dx31 = 0;
		int ds31 = 0;
		if(y3 != y1)
		{
			dx31 = (x1 - x3 << 16) / (y1 - y3);
			ds31 = (shade1 - shade3 << 16) / (y1 - y3);
		}
		if(y1 <= y2 && y1 <= y3)
		{
			if(y1 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			if(y2 > Rasterizer2D.clipBottom)
			{
				y2 = Rasterizer2D.clipBottom;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			if(y2 < y3)
			{
				int xa = x1 << 16;
				int xb = xa;
				int sa = shade1 << 16;
				int sb = sa;
				if(y1 < 0)
				{
					xa -= dx31 * y1;
					xb -= dx12 * y1;
					sa -= ds31 * y1;
					sb -= ds12 * y1;
					y1 = 0;
				}
				int xc = x2 << 16;
				int sc = shade2 << 16;
				if(y2 < 0)
				{
					xc -= dx23 * y2;
					sc -= ds23 * y2;
					y2 = 0;
				}
				// Evaluates u, v and w at the first drawn row, measured from centerY, after any
				// top clipping.
				int dy = y1 - centerY;
				int u = uOrigin + uStepY * dy;
				int v = vOrigin + vStepY * dy;
				int w = wOrigin + wStepY * dy;
				int lower = y3 - y2;
				int upper = y2 - y1;
				int offset = scanlineOffsets[y1];
				if(y1 != y2 && dx31 < dx12 || y1 == y2 && dx31 > dx23)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						// Shades are passed as shade << 8 and the x start is given relative to the
						// row; the span measures x from centerX itself.
						drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
						xa += dx31;
						xb += dx12;
						sa += ds31;
						sb += ds12;
						offset += Rasterizer2D.width;
						// u, v and w advance by one row's y step alongside the edges.
						u += uStepY;
						v += vStepY;
						w += wStepY;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xc >> 16, sa >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
						xa += dx31;
						xc += dx23;
						sa += ds31;
						sc += ds23;
						offset += Rasterizer2D.width;
						u += uStepY;
						v += vStepY;
						w += wStepY;
					}
					return;
				}
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx31;
					xb += dx12;
					sa += ds31;
					sb += ds12;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xa >> 16, sc >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx31;
					xc += dx23;
					sa += ds31;
					sc += ds23;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				return;
			}
			int xa = x1 << 16;
			int xb = xa;
			int sa = shade1 << 16;
			int sb = sa;
			if(y1 < 0)
			{
				xa -= dx31 * y1;
				xb -= dx12 * y1;
				sa -= ds31 * y1;
				sb -= ds12 * y1;
				y1 = 0;
			}
			int xc = x3 << 16;
			int sc = shade3 << 16;
			if(y3 < 0)
			{
				xc -= dx23 * y3;
				sc -= ds23 * y3;
				y3 = 0;
			}
			int dy = y1 - centerY;
			int u = uOrigin + uStepY * dy;
			int v = vOrigin + vStepY * dy;
			int w = wOrigin + wStepY * dy;
			int lower = y2 - y3;
			int upper = y3 - y1;
			int offset = scanlineOffsets[y1];
			if(y1 != y3 && dx31 < dx12 || y1 == y3 && dx23 > dx12)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx31;
					xb += dx12;
					sa += ds31;
					sb += ds12;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xb >> 16, sc >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
					xc += dx23;
					xb += dx12;
					sc += ds23;
					sb += ds12;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
				xa += dx31;
				xb += dx12;
				sa += ds31;
				sb += ds12;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xc >> 16, sb >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
				xc += dx23;
				xb += dx12;
				sc += ds23;
				sb += ds12;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			return;
		}
		if(y2 <= y3)
		{
			if(y2 >= Rasterizer2D.clipBottom)
			{
				return;
			}
			if(y3 > Rasterizer2D.clipBottom)
			{
				y3 = Rasterizer2D.clipBottom;
			}
			if(y1 > Rasterizer2D.clipBottom)
			{
				y1 = Rasterizer2D.clipBottom;
			}
			if(y3 < y1)
			{
				int xa = x2 << 16;
				int xb = xa;
				int sa = shade2 << 16;
				int sb = sa;
				if(y2 < 0)
				{
					xa -= dx12 * y2;
					xb -= dx23 * y2;
					sa -= ds12 * y2;
					sb -= ds23 * y2;
					y2 = 0;
				}
				int xc = x3 << 16;
				int sc = shade3 << 16;
				if(y3 < 0)
				{
					xc -= dx31 * y3;
					sc -= ds31 * y3;
					y3 = 0;
				}
				int dy = y2 - centerY;
				int u = uOrigin + uStepY * dy;
				int v = vOrigin + vStepY * dy;
				int w = wOrigin + wStepY * dy;
				int lower = y1 - y3;
				int upper = y3 - y2;
				int offset = scanlineOffsets[y2];
				if(y2 != y3 && dx12 < dx23 || y2 == y3 && dx12 > dx31)
				{
					for(boolean skip = flag; skip || --upper >= 0; skip = false)
					{
						drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
						xa += dx12;
						xb += dx23;
						sa += ds12;
						sb += ds23;
						offset += Rasterizer2D.width;
						u += uStepY;
						v += vStepY;
						w += wStepY;
					}
					for(boolean skip = flag; skip || --lower >= 0; skip = false)
					{
						drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xc >> 16, sa >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
						xa += dx12;
						xc += dx31;
						sa += ds12;
						sc += ds31;
						offset += Rasterizer2D.width;
						u += uStepY;
						v += vStepY;
						w += wStepY;
					}
					return;
				}
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx12;
					xb += dx23;
					sa += ds12;
					sb += ds23;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xa >> 16, sc >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx12;
					xc += dx31;
					sa += ds12;
					sc += ds31;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				return;
			}
			int xa = x2 << 16;
			int xb = xa;
			int sa = shade2 << 16;
			int sb = sa;
			if(y2 < 0)
			{
				xa -= dx12 * y2;
				xb -= dx23 * y2;
				sa -= ds12 * y2;
				sb -= ds23 * y2;
				y2 = 0;
			}
			int xc = x1 << 16;
			int sc = shade1 << 16;
			if(y1 < 0)
			{
				xc -= dx31 * y1;
				sc -= ds31 * y1;
				y1 = 0;
			}
			int dy = y2 - centerY;
			int u = uOrigin + uStepY * dy;
			int v = vOrigin + vStepY * dy;
			int w = wOrigin + wStepY * dy;
			int lower = y3 - y1;
			int upper = y1 - y2;
			int offset = scanlineOffsets[y2];
			if(dx12 < dx23)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx12;
					xb += dx23;
					sa += ds12;
					sb += ds23;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xb >> 16, sc >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
					xc += dx31;
					xb += dx23;
					sc += ds31;
					sb += ds23;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
				xa += dx12;
				xb += dx23;
				sa += ds12;
				sb += ds23;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xc >> 16, sb >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
				xc += dx31;
				xb += dx23;
				sc += ds31;
				sb += ds23;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			return;
		}
		if(y3 >= Rasterizer2D.clipBottom)
		{
			return;
		}
		if(y1 > Rasterizer2D.clipBottom)
		{
			y1 = Rasterizer2D.clipBottom;
		}
		if(y2 > Rasterizer2D.clipBottom)
		{
			y2 = Rasterizer2D.clipBottom;
		}
		if(y1 < y2)
		{
			int xa = x3 << 16;
			int xb = xa;
			int sa = shade3 << 16;
			int sb = sa;
			if(y3 < 0)
			{
				xa -= dx23 * y3;
				xb -= dx31 * y3;
				sa -= ds23 * y3;
				sb -= ds31 * y3;
				y3 = 0;
			}
			int xc = x1 << 16;
			int sc = shade1 << 16;
			if(y1 < 0)
			{
				xc -= dx12 * y1;
				sc -= ds12 * y1;
				y1 = 0;
			}
			int dy = y3 - centerY;
			int u = uOrigin + uStepY * dy;
			int v = vOrigin + vStepY * dy;
			int w = wOrigin + wStepY * dy;
			int lower = y2 - y1;
			int upper = y1 - y3;
			int offset = scanlineOffsets[y3];
			if(dx23 < dx31)
			{
				for(boolean skip = flag; skip || --upper >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx23;
					xb += dx31;
					sa += ds23;
					sb += ds31;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				for(boolean skip = flag; skip || --lower >= 0; skip = false)
				{
					drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xc >> 16, sa >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
					xa += dx23;
					xc += dx12;
					sa += ds23;
					sc += ds12;
					offset += Rasterizer2D.width;
					u += uStepY;
					v += vStepY;
					w += wStepY;
				}
				return;
			}
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
				xa += dx23;
				xb += dx31;
				sa += ds23;
				sb += ds31;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xa >> 16, sc >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
				xa += dx23;
				xc += dx12;
				sa += ds23;
				sc += ds12;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			return;
		}
		int xa = x3 << 16;
		int xb = xa;
		int sa = shade3 << 16;
		int sb = sa;
		if(y3 < 0)
		{
			xa -= dx23 * y3;
			xb -= dx31 * y3;
			sa -= ds23 * y3;
			sb -= ds31 * y3;
			y3 = 0;
		}
		int xc = x2 << 16;
		int sc = shade2 << 16;
		if(y2 < 0)
		{
			xc -= dx12 * y2;
			sc -= ds12 * y2;
			y2 = 0;
		}
		int dy = y3 - centerY;
		int u = uOrigin + uStepY * dy;
		int v = vOrigin + vStepY * dy;
		int w = wOrigin + wStepY * dy;
		int lower = y1 - y2;
		int upper = y2 - y3;
		int offset = scanlineOffsets[y3];
		if(dx23 < dx31)
		{
			for(boolean skip = flag; skip || --upper >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xa >> 16, xb >> 16, sa >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
				xa += dx23;
				xb += dx31;
				sa += ds23;
				sb += ds31;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			for(boolean skip = flag; skip || --lower >= 0; skip = false)
			{
				drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xc >> 16, xb >> 16, sc >> 8, sb >> 8, u, v, w, uStepX, vStepX, wStepX);
				xc += dx12;
				xb += dx31;
				sc += ds12;
				sb += ds31;
				offset += Rasterizer2D.width;
				u += uStepY;
				v += vStepY;
				w += wStepY;
			}
			return;
		}
		for(boolean skip = flag; skip || --upper >= 0; skip = false)
		{
			drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xa >> 16, sb >> 8, sa >> 8, u, v, w, uStepX, vStepX, wStepX);
			xa += dx23;
			xb += dx31;
			sa += ds23;
			sb += ds31;
			offset += Rasterizer2D.width;
			u += uStepY;
			v += vStepY;
			w += wStepY;
		}
		for(boolean skip = flag; skip || --lower >= 0; skip = false)
		{
			drawPerspectiveSpan(Rasterizer2D.pixels, texels, 0, 0, offset, xb >> 16, xc >> 16, sb >> 8, sc >> 8, u, v, w, uStepX, vStepX, wStepX);
			xc += dx12;
			xb += dx31;
			sc += ds12;
			sb += ds31;
			offset += Rasterizer2D.width;
			u += uStepY;
			v += vStepY;
			w += wStepY;
		}
	}

	/**
	 * Fills one row of a textured triangle, dividing u and v by w once every 8 pixels and stepping
	 * linearly in between. Shade selects one of the four brightness copies and a further right
	 * shift of the texel. The textureU and textureV parameters are overwritten before use.
	 */
	public static final void drawPerspectiveSpan(int[] dest, int[] texels, int textureU, int textureV, int offset, int startX,
			int endX, int startShade, int endShade, int uOrigin, int vOrigin, int wOrigin,
			int uStep, int vStep, int wStep)
	{
		boolean flag = RuntimeFlags.controlFlag;
		if(startX >= endX)
		{
			return;
		}
		int blocks;
		int shadeStep;
		clipped:
		{
			if(clipEnabled)
			{
				// Per-pixel shade step from the unclipped width; shifted by 12 below it becomes
				// the step per 8 pixels in the << 9 scale.
				int step = (endShade - startShade) / (endX - startX);
				if(endX > Rasterizer2D.clipRight)
				{
					endX = Rasterizer2D.clipRight;
				}
				if(startX < 0)
				{
					startShade -= startX * step;
					startX = 0;
				}
				if(startX >= endX)
				{
					return;
				}
				// Whole 8-pixel blocks; the 0 to 7 remaining pixels reuse the last interpolation.
				blocks = endX - startX >> 3;
				shadeStep = step << 12;
				// Scales the shade from shade << 8 to shade << 17, so bits 21 and 22 hold shade
				// bits 4 and 5 and bits from 23 up hold shade >> 6.
				startShade <<= 9;
				if(!flag)
				{
					break clipped;
				}
			}
			if(endX - startX > 7)
			{
				blocks = endX - startX >> 3;
				// reciprocal gives (diff * 32768 / blocks) >> 6, that is (diff / blocks) << 9, the
				// step per block in the scale set below. Assumes fewer than 512 blocks.
				shadeStep = (endShade - startShade) * reciprocal[blocks] >> 6;
				if(flag)
				{
					blocks = 0;
					shadeStep = 0;
				}
			} else
			{
				blocks = 0;
				shadeStep = 0;
			}
			startShade <<= 9;
		}
		int pos = offset + startX;
		// In both layouts u carries 6 or 7 fraction bits per texel column and v keeps the row in
		// the bits a mask picks out, so a row index is a mask and a column index is a shift.
		if(highDetail)
		{
			// 64x64 textures
			int nextU = 0;
			int nextV = 0;
			int dx = startX - centerX;
			// x is measured from centerX and the per-pixel step is the per-block step shifted
			// right by 3.
			int uNum = uOrigin + (uStep >> 3) * dx;
			int vNum = vOrigin + (vStep >> 3) * dx;
			int wNum = wOrigin + (wStep >> 3) * dx;
			// w is reduced before dividing; a depth of 0 leaves the previous coordinates in place.
			int depth = wNum >> 12;
			clampStart:
			{
				if(depth != 0)
				{
					// u is clamped to 0 through 4032 (63 * 64), the last column; v is not clamped
					// and wraps through the 0xfc0 mask.
					textureU = uNum / depth;
					textureV = vNum / depth;
					if(textureU < 0)
					{
						textureU = 0;
						if(!flag)
						{
							break clampStart;
						}
					}
					if(textureU > 4032)
					{
						textureU = 4032;
					}
				}
			}
			uNum += uStep;
			vNum += vStep;
			wNum += wStep;
			depth = wNum >> 12;
			clampEnd:
			{
				if(depth != 0)
				{
					nextU = uNum / depth;
					nextV = vNum / depth;
					// The end of the first block is clamped to at least 7 and at most the last
					// column.
					if(nextU < 7)
					{
						nextU = 7;
						if(!flag)
						{
							break clampEnd;
						}
					}
					if(nextU > 4032)
					{
						nextU = 4032;
					}
				}
			}
			// Linear steps across the 8 pixels between the two divided points.
			int uDelta = nextU - textureU >> 3;
			int vDelta = nextV - textureV >> 3;
			// Shade bits 21 and 22, moved down 3, add 0, 1, 2 or 3 times 4096 once u is shifted by
			// 6, which selects a brightness level. Example: shade 100 has bits 4-5 equal to 2, so
			// the 3/4 level is read.
			int uPos = textureU + ((startShade & 0x600000) >> 3);
			// Shade 100 gives shift 1, so the 3/4 level is halved again to 3/8; the 0xf8f8ff mask
			// keeps shifts up to 3 inside each channel.
			int shift = startShade >> 23;
			if(opaque)
			{
				for(boolean skip = flag; skip || blocks-- > 0; skip = false)
				{
					int texU = uPos;
					int texV = textureV;
					// Index is row * 64 from v plus column from u; u also carries the level offset
					// chosen above.
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					texU += uDelta;
					texV += vDelta;
					dest[pos++] = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift;
					// Moves to the next 8-pixel segment: the old end becomes the new start and the
					// next division is made.
					int lastU = nextU;
					textureV = nextV;
					uNum += uStep;
					vNum += vStep;
					wNum += wStep;
					depth = wNum >> 12;
					clampNext:
					{
						if(depth != 0)
						{
							nextU = uNum / depth;
							nextV = vNum / depth;
							if(nextU < 7)
							{
								nextU = 7;
								if(!flag)
								{
									break clampNext;
								}
							}
							if(nextU > 4032)
							{
								nextU = 4032;
							}
						}
					}
					uDelta = nextU - lastU >> 3;
					vDelta = nextV - textureV >> 3;
					startShade += shadeStep;
					uPos = lastU + ((startShade & 0x600000) >> 3);
					shift = startShade >> 23;
				}
				// Remaining pixels continue the last segment's steps without another division.
				int remaining = endX - startX & 7;
				for(boolean skip = flag; skip || remaining-- > 0; skip = false)
				{
					dest[pos++] = texels[(textureV & 0xfc0) + (uPos >> 6)] >>> shift;
					uPos += uDelta;
					textureV += vDelta;
				}
				return;
			}
			// texels of colour 0 are transparent
			while(blocks-- > 0)
			{
				int texU = uPos;
				int texV = textureV;
				int texel;
				// A zero texel leaves the frame pixel unchanged; a zero produced by the shift is
				// skipped the same way.
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				texU += uDelta;
				texV += vDelta;
				if((texel = texels[(texV & 0xfc0) + (texU >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				int lastU = nextU;
				textureV = nextV;
				uNum += uStep;
				vNum += vStep;
				wNum += wStep;
				depth = wNum >> 12;
				clampNext:
				{
					if(depth != 0)
					{
						nextU = uNum / depth;
						nextV = vNum / depth;
						if(nextU < 7)
						{
							nextU = 7;
							if(!flag)
							{
								break clampNext;
							}
						}
						if(nextU > 4032)
						{
							nextU = 4032;
						}
					}
				}
				uDelta = nextU - lastU >> 3;
				vDelta = nextV - textureV >> 3;
				startShade += shadeStep;
				uPos = lastU + ((startShade & 0x600000) >> 3);
				shift = startShade >> 23;
			}
			int remaining = endX - startX & 7;
			for(boolean skip = flag; skip || remaining-- > 0; skip = false)
			{
				int texel;
				if((texel = texels[(textureV & 0xfc0) + (uPos >> 6)] >>> shift) != 0)
				{
					dest[pos] = texel;
				}
				pos++;
				uPos += uDelta;
				textureV += vDelta;
			}
			return;
		}
		// 128x128 textures
		int nextU = 0;
		int nextV = 0;
		int dx = startX - centerX;
		int uNum = uOrigin + (uStep >> 3) * dx;
		int vNum = vOrigin + (vStep >> 3) * dx;
		int wNum = wOrigin + (wStep >> 3) * dx;
		// Low detail: w is reduced by 14 bits, u is clamped to 16256 (127 * 128), rows use mask
		// 0x3f80 and columns a shift by 7.
		int depth = wNum >> 14;
		clampStart:
		{
			if(depth != 0)
			{
				textureU = uNum / depth;
				textureV = vNum / depth;
				if(textureU < 0)
				{
					textureU = 0;
					if(!flag)
					{
						break clampStart;
					}
				}
				if(textureU > 16256)
				{
					textureU = 16256;
				}
			}
		}
		uNum += uStep;
		vNum += vStep;
		wNum += wStep;
		depth = wNum >> 14;
		clampEnd:
		{
			if(depth != 0)
			{
				nextU = uNum / depth;
				nextV = vNum / depth;
				if(nextU < 7)
				{
					nextU = 7;
					if(!flag)
					{
						break clampEnd;
					}
				}
				if(nextU > 16256)
				{
					nextU = 16256;
				}
			}
		}
		int uDelta = nextU - textureU >> 3;
		int vDelta = nextV - textureV >> 3;
		// Bits 21 and 22 of the shade, shifted down 7 with u, add 0 to 3 times 16384, the level
		// spacing of the 128x128 layout.
		int uPos = textureU + (startShade & 0x600000);
		int shift = startShade >> 23;
		if(opaque)
		{
			for(boolean skip = flag; skip || blocks-- > 0; skip = false)
			{
				int texU = uPos;
				int texV = textureV;
				// Same unrolled 8-pixel block as the high detail path, with 128-texel rows.
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				texU += uDelta;
				texV += vDelta;
				dest[pos++] = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift;
				int lastU = nextU;
				textureV = nextV;
				uNum += uStep;
				vNum += vStep;
				wNum += wStep;
				depth = wNum >> 14;
				clampNext:
				{
					if(depth != 0)
					{
						nextU = uNum / depth;
						nextV = vNum / depth;
						if(nextU < 7)
						{
							nextU = 7;
							if(!flag)
							{
								break clampNext;
							}
						}
						if(nextU > 16256)
						{
							nextU = 16256;
						}
					}
				}
				uDelta = nextU - lastU >> 3;
				vDelta = nextV - textureV >> 3;
				startShade += shadeStep;
				uPos = lastU + (startShade & 0x600000);
				shift = startShade >> 23;
			}
			int remaining = endX - startX & 7;
			for(boolean skip = flag; skip || remaining-- > 0; skip = false)
			{
				dest[pos++] = texels[(textureV & 0x3f80) + (uPos >> 7)] >>> shift;
				uPos += uDelta;
				textureV += vDelta;
			}
			return;
		}
		// Same transparent loop as in high detail: zero texels are not written.
		while(blocks-- > 0)
		{
			int texU = uPos;
			int texV = textureV;
			int texel;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			texU += uDelta;
			texV += vDelta;
			if((texel = texels[(texV & 0x3f80) + (texU >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			int lastU = nextU;
			textureV = nextV;
			uNum += uStep;
			vNum += vStep;
			wNum += wStep;
			depth = wNum >> 14;
			clampNext:
			{
				if(depth != 0)
				{
					nextU = uNum / depth;
					nextV = vNum / depth;
					if(nextU < 7)
					{
						nextU = 7;
						if(!flag)
						{
							break clampNext;
						}
					}
					if(nextU > 16256)
					{
						nextU = 16256;
					}
				}
			}
			uDelta = nextU - lastU >> 3;
			vDelta = nextV - textureV >> 3;
			startShade += shadeStep;
			uPos = lastU + (startShade & 0x600000);
			shift = startShade >> 23;
		}
		// The remainder uses the last segment's steps, writing only non-zero texels.
		int remaining = endX - startX & 7;
		for(boolean skip = flag; skip || remaining-- > 0; skip = false)
		{
			int texel;
			if((texel = texels[(textureV & 0x3f80) + (uPos >> 7)] >>> shift) != 0)
			{
				dest[pos] = texel;
			}
			pos++;
			uPos += uDelta;
			textureV += vDelta;
		}
	}
}

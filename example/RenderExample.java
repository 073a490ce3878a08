import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

// Does the client's part: hands a frame to the rasterizer, loads the textures, draws each kind of triangle
// and writes the frame to a PNG. Arguments: the textures archive file and the PNG to write.
public class RenderExample
{

	/**
	 * Rasterizer2D.init has to run before initScanlines(0), which takes its size and centre from
	 * the drawing area. Textures load before their palettes are made.
	 */
	public static void main(String[] args) throws IOException
	{
		Archive archive = new Archive(Files.readAllBytes(Paths.get(args[0])));
		int width = 512;
		int height = 334;
		int[] frame = new int[width * height];
		Arrays.fill(frame, 0x203040);
		Rasterizer2D.init(width, height, frame);
		TexturedRasterizer.initScanlines(0);
		TexturedRasterizer.loadTextures(3, archive);
		// The brightness is an exponent on each channel: mid grey 0x80 at 0.6 comes out near 168.
		TexturedRasterizer.generatePalettes(0, 0.8);
		TexturedRasterizer.allocateBuffers(0, 20);
		TexturedRasterizer.clipEnabled = true;
		TexturedRasterizer.drawShadedTriangle(20, 40, 170, 20, 220, 70, 0xc03030);
		// HSL: hue << 10 | saturation << 7 | lightness
		TexturedRasterizer.drawGouraudTriangle(30, 150, 120, 250, 200, 380, 30 << 10 | 5 << 7 | 15, 30 << 10 | 5 << 7 | 65, 30 << 10 | 5 << 7 | 120);
		// Fog 128 blends half of the colour with what is under it. Setting it back to 0 keeps the
		// textured triangles opaque.
		TexturedRasterizer.fog = 128;
		TexturedRasterizer.drawShadedTriangle(90, 100, 200, 120, 330, 180, 0xf0f0f0);
		TexturedRasterizer.fog = 0;
		// camera space points: a square seen at an angle, each triangle reaching past an edge of the frame
		drawTextured(0, -250, 20, 500, -50, 20, 600, -250, 220, 500);
		drawTextured(3, 60, -60, 400, 300, -60, 400, 60, 180, 600);
		System.out.println("textures loaded: " + TexturedRasterizer.textureCount);
		System.out.println("average colour of texture 0: " + Integer.toHexString(TexturedRasterizer.averageColor(0, (byte)45)));
		// This frees the rasterizer's tables and caches. The frame array is still ours and is
		// written after.
		TexturedRasterizer.releaseTables((byte)1);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Frame pixels are packed 0xRRGGBB, as TYPE_INT_RGB reads them.
		image.setRGB(0, 0, width, height, frame, 0, width);
		ImageIO.write(image, "png", new File(args[1]));
	}

	// projects three camera space points onto the frame and maps the texture's square onto them
	private static void drawTextured(int textureId, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3)
	{
		int cx = TexturedRasterizer.centerX;
		int cy = TexturedRasterizer.centerY;
		// The focal length is 512 (shift by 9). For example x = -250 at z = 500 gives -256, which
		// is column 0 with centreX 256. Screen y values come before x values.
		TexturedRasterizer.drawTexturedTriangle(cy + (y1 << 9) / z1, cy + (y2 << 9) / z2, cy + (y3 << 9) / z3, cx + (x1 << 9) / z1, cx + (x2 << 9) / z2, cx + (x3 << 9) / z3,
				0, 16, 40, x1, x2, x3, y1, y2, y3, z1, z2, z3, textureId);
	}
}

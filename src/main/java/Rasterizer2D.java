/**
 * Holds one shared static drawing target; init replaces the buffer and its size and resets the
 * clip edges to the full width and height.
 */
public class Rasterizer2D
{

	public static int[] pixels;
	public static int width;
	public static int height;
	public static int clipRight;
	public static int clipBottom;

	public static void init(int width, int height, int[] pixels)
	{
		Rasterizer2D.pixels = pixels;
		Rasterizer2D.width = width;
		Rasterizer2D.height = height;
		clipRight = width;
		clipBottom = height;
	}
}

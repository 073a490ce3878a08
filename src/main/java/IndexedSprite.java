/*
 * Loads one indexed-colour sprite from an archive. Pixel bytes come from the named .dat entry,
 * whose first two bytes give where this sprite group's header begins in index.dat. That header
 * holds the library size and palette, then per-sprite offsets, sizes and layout. resize and shrink
 * redraw the pixels into a library-sized frame, after which the offsets are zero.
 */
import java.nio.ByteBuffer;

public class IndexedSprite
{

	public byte[] pixels;
	public int[] palette;
	public int width;
	public int height;
	public int xOffset;
	public int yOffset;
	public int libraryWidth;
	public int libraryHeight;

	public IndexedSprite(Archive archive, String name, int index)
	{
		ByteBuffer data = ByteBuffer.wrap(archive.getFile(name + ".dat"));
		ByteBuffer meta = ByteBuffer.wrap(archive.getFile("index.dat"));
		meta.position(data.getShort() & 0xffff);
		libraryWidth = meta.getShort() & 0xffff;
		libraryHeight = meta.getShort() & 0xffff;
		palette = new int[meta.get() & 0xff];
		// Palette slot 0 is left as 0.
		for(int i = 1; i < palette.length; i++)
		{
			palette[i] = Archive.readMedium(meta);
		}
		// Skips earlier sprites: each skipped header's width times height gives the pixel bytes to
		// pass over in data.
		for(int i = 0; i < index; i++)
		{
			meta.position(meta.position() + 2);
			data.position(data.position() + (meta.getShort() & 0xffff) * (meta.getShort() & 0xffff));
			meta.get();
		}
		xOffset = meta.get() & 0xff;
		yOffset = meta.get() & 0xff;
		width = meta.getShort() & 0xffff;
		height = meta.getShort() & 0xffff;
		int layout = meta.get();
		pixels = new byte[width * height];
		// Layout 1 stores pixels column by column, transposed here into row-major order.
		if(layout == 1)
		{
			for(int x = 0; x < width; x++)
			{
				for(int y = 0; y < height; y++)
				{
					pixels[x + y * width] = data.get();
				}
			}
			return;
		}
		data.get(pixels);
	}

	public void resize(int guard)
	{
		if(width == libraryWidth && height == libraryHeight)
		{
			return;
		}
		byte[] frame = new byte[libraryWidth * libraryHeight];
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				frame[x + xOffset + (y + yOffset) * libraryWidth] = pixels[x + y * width];
			}
		}
		setFrame(frame);
	}

	public void shrink(int guard)
	{
		libraryWidth /= 2;
		libraryHeight /= 2;
		byte[] frame = new byte[libraryWidth * libraryHeight];
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Integer halving maps pairs of columns and rows onto one cell, so x + xOffset = 5
				// lands in column 2, and later pixels overwrite earlier ones.
				frame[(x + xOffset) / 2 + (y + yOffset) / 2 * libraryWidth] = pixels[x + y * width];
			}
		}
		setFrame(frame);
	}

	private void setFrame(byte[] frame)
	{
		pixels = frame;
		width = libraryWidth;
		height = libraryHeight;
		xOffset = 0;
		yOffset = 0;
	}
}

/*
 * Reads an archive whose header holds two 24-bit sizes, an entry count and a table of name hashes
 * with unpacked and stored sizes. When the two header sizes differ, the whole body is
 * bzip2-decompressed once and entries are later copied out as is. Otherwise each entry is
 * decompressed when getFile finds its hash.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class Archive
{

	private byte[] data;
	private boolean packedWhole;
	private int[] nameHashes;
	private int[] unpackedSizes;
	private int[] storedSizes;
	private int[] offsets;

	public Archive(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int unpackedSize = readMedium(buffer);
		int storedSize = readMedium(buffer);
		if(unpackedSize != storedSize)
		{
			// the whole archive is one bzip2 stream, its entries plain
			data = unpack(data, 6, storedSize, unpackedSize);
			buffer = ByteBuffer.wrap(data);
			packedWhole = true;
		}
		this.data = data;
		int count = buffer.getShort() & 0xffff;
		nameHashes = new int[count];
		unpackedSizes = new int[count];
		storedSizes = new int[count];
		offsets = new int[count];
		// Entry data starts right after the table of 10-byte rows (4-byte hash, two 3-byte sizes),
		// and each entry follows the previous one by its stored size.
		int offset = buffer.position() + count * 10;
		for(int i = 0; i < count; i++)
		{
			nameHashes[i] = buffer.getInt();
			unpackedSizes[i] = readMedium(buffer);
			storedSizes[i] = readMedium(buffer);
			offsets[i] = offset;
			offset += storedSizes[i];
		}
	}

	public byte[] getFile(String name)
	{
		int hash = 0;
		name = name.toUpperCase(Locale.ROOT);
		for(int i = 0; i < name.length(); i++)
		{
			// Int overflow wraps silently; "AB" gives 0*61+65-32 = 33, then 33*61+66-32 = 2047.
			hash = hash * 61 + name.charAt(i) - 32;
		}
		// The first matching hash wins, and a name with no match returns null.
		for(int i = 0; i < nameHashes.length; i++)
		{
			if(nameHashes[i] == hash)
			{
				if(packedWhole)
				{
					return Arrays.copyOfRange(data, offsets[i], offsets[i] + unpackedSizes[i]);
				}
				return unpack(data, offsets[i], storedSizes[i], unpackedSizes[i]);
			}
		}
		return null;
	}

	static int readMedium(ByteBuffer buffer)
	{
		// Unsigned 24-bit big-endian value, so bytes 01 02 03 give 66051.
		return (buffer.get() & 0xff) << 16 | buffer.getShort() & 0xffff;
	}

	// the stream is stored without its "BZh1" header: put it back before reading
	private static byte[] unpack(byte[] source, int offset, int length, int size)
	{
		ByteArrayInputStream header = new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '1' });
		try(BZip2CompressorInputStream in = new BZip2CompressorInputStream(new SequenceInputStream(header, new ByteArrayInputStream(source, offset, length))))
		{
			// Stops after size bytes or at the end of the stream, whichever comes first.
			return in.readNBytes(size);
		}
		catch(IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}
}

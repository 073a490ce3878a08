import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

// Builds a textures archive in the format that Archive and IndexedSprite read.
class TextureArchive
{

	// the tests' textures: 0 a 2x2 image at (7, 9) of a 128 library, stored column by column; 1 a 64x64 checker
	// of 8-texel blocks, colour 0 and white; 2 missing; 3 a plain white 128x128
	static byte[] sample(boolean packWhole) throws IOException
	{
		byte[] checker = new byte[4096];
		for(int i = 0; i < 4096; i++)
		{
			// i % 64 / 8 is the block column and i / 512 the block row (8 rows of 64). Their
			// parity alternates the blocks, so i = 8 gives 1.
			checker[i] = (byte)(i % 64 / 8 + i / 512 & 1);
		}
		byte[] plain = new byte[16384];
		Arrays.fill(plain, (byte)1);
		int[] white = { 0, 0xffffff };
		TextureArchive archive = new TextureArchive();
		archive.add(0, 128, 7, 9, 2, 2, 1, new int[] { 0, 0x808080, 0x0000ff, 0x00ff00, 0xff0000 }, new byte[] { 1, 3, 2, 4 });
		archive.add(1, 64, 0, 0, 64, 64, 0, white, checker);
		archive.add(3, 128, 0, 0, 128, 128, 0, white, plain);
		return archive.build(packWhole);
	}

	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private final Map<String, byte[]> files = new LinkedHashMap<>();

	// texture id: a size x size library holding one image of width x height at (x, y); layout 0 = rows, 1 = columns
	void add(int id, int size, int x, int y, int width, int height, int layout, int[] palette, byte[] pixels) throws IOException
	{
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		// Each .dat starts with the offset of its metadata in index.dat.
		new DataOutputStream(dat).writeShort(index.size());
		dat.write(pixels);
		files.put(id + ".dat", dat.toByteArray());
		DataOutputStream meta = new DataOutputStream(index);
		meta.writeShort(size);
		meta.writeShort(size);
		// The count includes entry 0, but only entries 1 and up are stored.
		meta.writeByte(palette.length);
		for(int i = 1; i < palette.length; i++)
		{
			// Each colour is 24 bits: a byte, then the low 16 bits.
			meta.writeByte(palette[i] >> 16);
			meta.writeShort(palette[i]);
		}
		// Width and height are two bytes with the high byte 0, so each must be below 256.
		meta.write(new byte[] { (byte)x, (byte)y, 0, (byte)width, 0, (byte)height, (byte)layout });
	}

	// packWhole: the whole archive one bzip2 stream; else each entry packed on its own
	byte[] build(boolean packWhole) throws IOException
	{
		files.put("index.dat", index.toByteArray());
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeShort(files.size());
		for(Map.Entry<String, byte[]> file : files.entrySet())
		{
			int hash = 0;
			for(char c : file.getKey().toUpperCase().toCharArray())
			{
				// The hash is taken over the upper-case name, and int overflow wraps.
				hash = hash * 61 + c - 32;
			}
			byte[] stored = packWhole ? file.getValue() : pack(file.getValue());
			out.writeInt(hash);
			// This is the unpacked size, then the stored size. They are the same when packWhole is
			// set.
			writeMedium(out, file.getValue().length);
			writeMedium(out, stored.length);
			entries.write(stored);
		}
		// The entry table comes first, then all entry data in the same order.
		entries.writeTo(table);
		byte[] body = table.toByteArray();
		byte[] stored = packWhole ? pack(body) : body;
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		out = new DataOutputStream(archive);
		// With packWhole the second length is the bzip2 output's, so the two differ.
		writeMedium(out, body.length);
		writeMedium(out, stored.length);
		out.write(stored);
		return archive.toByteArray();
	}

	/**
	 * This writes three bytes big-endian, so values must be below 2^24.
	 */
	private static void writeMedium(DataOutputStream out, int value) throws IOException
	{
		out.writeByte(value >> 16);
		out.writeShort(value);
	}

	// bzip2 without its 4-byte "BZh1" header, as the client stores it
	private static byte[] pack(byte[] data) throws IOException
	{
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Block size 1 is what makes the header "BZh1".
		try(BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(packed, 1))
		{
			bzip.write(data);
		}
		byte[] bytes = packed.toByteArray();
		return Arrays.copyOfRange(bytes, 4, bytes.length);
	}
}

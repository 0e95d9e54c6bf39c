package module.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from packs: int32 little-endian count, count int32 little-endian offsets
 * counted from the end of the offset table, then the data. Entry i spans [off[i], off[i+1]); the
 * last entry runs to the end of the file. Index -1 reads the whole file as it is.
 */
public class ResourceLoader {

	/**
	 * The bytes of entry index of the pack at path, or the whole file for index -1.
	 */
	public static byte[] loadBytes(String path, int index) throws IOException {
		InputStream is = ResourceLoader.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException("resource not found: " + path);
		}
		DataInputStream in = new DataInputStream(is);
		try {
			// Index -1 reads the file as it is, with no header.
			if (index < 0) {
				return readAll(in);
			}
			int count = readLittleInt(in);
			if (index >= count) {
				throw new IOException(path + " has no entry " + index);
			}
			int start = 0;
			int end = -1;
			// All offsets are read even after the wanted one, so the stream ends at the end of the
			// table, where offsets are counted from.
			for (int i = 0; i < count; ++i) {
				int offset = readLittleInt(in);
				if (i == index) {
					start = offset;
				} else if (i == index + 1) {
					end = offset;
				}
			}
			skipFully(in, start);
			// The last entry has no following offset, so it runs to the end of the file.
			if (end < 0) {
				return readAll(in);
			}
			// With offsets {0, 120, 300}, entry 1 is 300 - 120 = 180 bytes.
			byte[] data = new byte[end - start];
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}

	public static DataInputStream openStream(String path, int index) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(loadBytes(path, index)));
	}

	public static DataInputStream loadData(String path, int index) throws IOException {
		return openStream(path, index);
	}

	/**
	 * An entry holding raw PNG bytes, or a plain PNG file for index -1.
	 */
	public static Image loadImage(String path, int index) throws IOException {
		byte[] data = loadBytes(path, index);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * A text entry: int16 lines per page, int16 unused, int16 first line y, int16 line spacing,
	 * then UTF text with lines separated by "\r\n". info gets [0] line count, [1] lines per page,
	 * [2] unused, [3] y, [4] spacing. On a read error the error is printed and "" returned.
	 */
	public static String loadString(String path, int index, int[] info) {
		try {
			DataInputStream in = openStream(path, index);
			info[1] = in.readShort();
			info[2] = in.readShort();
			info[3] = in.readShort();
			info[4] = in.readShort();
			String text = in.readUTF();
			in.close();
			int lines = 1;
			// Lines are one more than the '\r' count: "a\r\nb" gives 2, and empty text gives 1.
			for (int i = text.indexOf('\r'); i >= 0; i = text.indexOf('\r', i + 1)) {
				++lines;
			}
			info[0] = lines;
			return text;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * An entry (or the whole file for index -1) read as UTF-8 text.
	 */
	public static String loadText(String path, int index) throws IOException {
		return new String(loadBytes(path, index), "UTF-8");
	}

	private static int readLittleInt(DataInputStream in) throws IOException {
		int b0 = in.readUnsignedByte();
		int b1 = in.readUnsignedByte();
		int b2 = in.readUnsignedByte();
		int b3 = in.readUnsignedByte();
		// This reads little-endian: the bytes 01 02 00 00 give 0x0201, which is 513.
		return b0 | b1 << 8 | b2 << 16 | b3 << 24;
	}

	private static void skipFully(InputStream in, int n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			// skip may return 0 before the end. Reading one byte tells a real end apart from a
			// stall.
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new IOException("unexpected end of pack");
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
}

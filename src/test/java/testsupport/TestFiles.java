package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small generated resources onto the test class path, so code reading
 * Class.getResourceAsStream finds them.
 */
public final class TestFiles {
	private TestFiles() {
	}

	/** Writes data at the absolute resource path (e.g. "/enginetest/a.bin") and returns it. */
	public static String write(String path, byte[] data) throws IOException {
		File root;
		try {
			// Two parents up from testsupport/TestFiles.class is the class path root; works only
			// when classes are in a directory.
			root = new File(TestFiles.class.getResource("TestFiles.class").toURI())
					.getParentFile().getParentFile();
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		File file = new File(root, path.substring(1));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return path;
	}

	/** A pack: int32 LE count, count int32 LE offsets from the end of the table, the entries. */
	public static byte[] pack(byte[]... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeLittle(out, entries.length);
		// Entries of 3 and 5 bytes give count 2 and offsets 0 and 3; data starts after the 12-byte
		// table.
		int offset = 0;
		for (byte[] e : entries) {
			writeLittle(out, offset);
			offset += e.length;
		}
		for (byte[] e : entries) {
			out.write(e, 0, e.length);
		}
		return out.toByteArray();
	}

	private static void writeLittle(ByteArrayOutputStream out, int v) {
		// write(int) keeps the low 8 bits, so this emits the lowest byte first.
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}
}

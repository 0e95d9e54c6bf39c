package module.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import testsupport.TestFiles;

public class ResourceLoaderTest {

	@Test
	public void readsEachPackEntryAndTheLastToTheEnd() throws Exception {
		String path = TestFiles.write("/enginetest/pack.bin",
				TestFiles.pack(new byte[] { 1, 2 }, new byte[0], new byte[] { 7, 8, 9 }));
		assertArrayEquals(new byte[] { 1, 2 }, ResourceLoader.loadBytes(path, 0));
		assertArrayEquals(new byte[0], ResourceLoader.loadBytes(path, 1));
		assertEquals(7, ResourceLoader.openStream(path, 2).readByte());
		assertArrayEquals(new byte[] { 7, 8, 9 }, ResourceLoader.loadBytes(path, 2));
	}

	@Test
	public void indexMinusOneReadsTheWholePlainFile() throws Exception {
		byte[] plain = { 3, 0, 0, 0, 9 };
		String path = TestFiles.write("/enginetest/plain.bin", plain);
		assertArrayEquals(plain, ResourceLoader.loadBytes(path, -1));
	}

	@Test
	public void loadStringFillsLineInfo() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(5);
		out.writeShort(0);
		out.writeShort(40);
		out.writeShort(18);
		out.writeUTF("a\r\nb\r\nc");
		String path = TestFiles.write("/enginetest/string.bin",
				TestFiles.pack(new byte[] { 0 }, bytes.toByteArray()));
		int[] info = new int[5];
		assertEquals("a\r\nb\r\nc", ResourceLoader.loadString(path, 1, info));
		assertArrayEquals(new int[] { 3, 5, 0, 40, 18 }, info);
	}
}

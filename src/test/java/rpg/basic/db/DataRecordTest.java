package rpg.basic.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class DataRecordTest {

	/** Table 4 uses layout {3,1,2,1,1,4,1,4,4,0,0}: every layout code appears. */
	@Test
	public void readsEachLayoutCode() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("狼");
		out.writeShort(-12);
		out.writeInt(100000);
		out.writeShort(12);
		out.writeShort(3);
		out.writeByte(2); out.writeShort(300); out.writeShort(-1);
		out.writeShort(25);
		out.writeByte(0);
		out.writeByte(1); out.writeShort(10);
		out.writeByte(-7);
		out.writeByte(4);
		out.writeByte(99);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		DataRecord record = new DataRecord();
		assertSame(record, record.read(in, 4));
		assertEquals(99, in.readByte());
		assertEquals("狼", record.getString(0));
		assertEquals(-12, record.getInt(1));
		assertEquals(100000, record.getInt(2));
		assertArrayEquals(new int[] { 300, -1 }, record.getIntArray(5));
		assertArrayEquals(new int[0], record.getInts(7));
		assertArrayEquals(new int[] { 10 }, record.getIntArray(8));
		assertEquals(-7, record.getInt(9));
		assertEquals(4, record.getInt(10));
	}
}

/*
 * Decodes one record using the field types that DataManager's layout gives for the table, then
 * returns values by field index through casting getters.
 */
package rpg.basic.db;

import java.io.DataInputStream;
import java.io.IOException;

import rpg.extend.db.DataManager;

/**
 * One record of a data table: one value per field of the table's layout
 * (Integer for codes 0/1/2, String for 3, int[] for 4).
 */
public class DataRecord {

	private Object[] values;

	public DataRecord read(DataInputStream in, int table) throws IOException {
		int[] layout = DataManager.getLayout(table);
		values = new Object[layout.length];
		for (int i = 0; i < layout.length; i++) {
			// An unknown layout code reads no bytes and leaves that value null.
			switch (layout[i]) {
			case 0:
				values[i] = new Integer(in.readByte());
				break;
			case 1:
				values[i] = new Integer(in.readShort());
				break;
			case 2:
				values[i] = new Integer(in.readInt());
				break;
			case 3:
				values[i] = in.readUTF();
				break;
			case 4:
				// An int array is a signed byte count followed by that many int16 values.
				int[] array = new int[in.readByte()];
				for (int j = 0; j < array.length; j++) {
					array[j] = in.readShort();
				}
				values[i] = array;
				break;
			}
		}
		return this;
	}

	/**
	 * The getter must match the field's layout code, or the cast throws ClassCastException.
	 */
	public int getInt(int field) {
		return ((Integer) values[field]).intValue();
	}

	public String getString(int field) {
		return (String) values[field];
	}

	public int[] getIntArray(int field) {
		return (int[]) values[field];
	}

	public int[] getInts(int field) {
		return getIntArray(field);
	}
}

/*
 * Loads numbered data tables into a singleton that is built on first use. Each table is a
 * Hashtable that maps a record id to a DataRecord. load builds the instance only once and calls
 * loadTable for each index. loadTable reads a count byte, then for each record an id byte followed
 * by the fields that DataRecord.read parses for that table. Errors are printed, not thrown, so a
 * table whose stream fails to open leaves its slot null.
 */
package rpg.extend.db;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import module.utils.ResourceLoader;
import rpg.basic.db.DataRecord;

public class DataManager {

	/**
	 * 各数据表的字段布局, 由 getLayout 按表号选取
	 */
	public static final int[][] layouts = {

	{ 2, 1, 1, 1, 0 },

	{ 3, 1, 2, 1, 1, 4, 1, 4, 4, 0, 0 },

	{ 3, 0, 0, 0, 0, 3, 0, 0, 1, 1, 1, 4, 0, 4, 4, 4, 4 },

	{ 3, 3, 0, 0, 0, 1, 1, 0, 1, 1, 0 },

	{ 3, 3, 4, 4, 0, 0, 1, 1, 0, 0 },

	{ 3, 3, 0, 0, 0 },

	{ 3, 3, 0 },

	{ 4 }, };

	/**
	 * Tables 0 to 3 share layouts[0]; from 4 on the index drops by three, so table 4 uses
	 * layouts[1] and table 10 uses layouts[7].
	 */
	public static int[] getLayout(int tableId) {
		switch (tableId) {
		case 0:
		case 1:
		case 2:
		case 3:
			return layouts[0];
		}
		return layouts[tableId - 3];
	}

	private static DataManager instance;

	private Hashtable[] tables;

	public DataRecord getRecord(int table, int id) {
		return (DataRecord) tables[table].get(new Integer(id));
	}

	public int getCount(int table) {
		return tables[table].size();
	}

	public static DataManager getInstance() {
		if (instance == null) {
			// 默认加载 11 个表
			load(11);
		}
		return instance;
	}

	public static void load(int nTable) {
		// Later calls do nothing, so the table count from the first call stays in force.
		if(instance != null) return;
		instance = new DataManager();
		if (instance.tables == null) {
			instance.tables = new Hashtable[nTable];
		}
		try {
			for (int i = 0; i < nTable; i++) {
				instance.loadTable(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadTable(int table) {
		try {
			InputStream inputStream = ResourceLoader
					.openStream("/res/data.bin", table);
			DataInputStream input = new DataInputStream(inputStream);
			// Both the count and the ids are signed bytes, so a count above 127 reads as negative
			// and the loop reads no records.
			int count = input.readByte();
			Hashtable hashtable = new Hashtable();
			// 逐个读取记录
			for (int i = 0; i < count; i++) {
				try {
					DataRecord record = new DataRecord();
					// 记录ID
					byte id = input.readByte();
					// If an id repeats, the later record replaces the earlier one.
					hashtable.put(new Integer(id), record.read(input,
							table));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				inputStream.close();
			}
			tables[table] = hashtable;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

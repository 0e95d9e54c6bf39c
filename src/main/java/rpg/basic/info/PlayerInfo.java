package rpg.basic.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per map id, an InfoRecord of the actors and events already used up on that map. It is part of
 * the save record.
 */
public class PlayerInfo {

	/** Integer map id -> InfoRecord. */
	private Hashtable rows = new Hashtable();

	/**
	 * Returns the InfoRecord for the map, or null while that map has no row yet; callers cast the
	 * result.
	 */
	public Object get(int id) {
		return rows.get(new Integer(id));
	}

	/**
	 * row must be an InfoRecord: save casts every stored value and would throw ClassCastException
	 * on anything else.
	 */
	public void put(int id, Object row) {
		rows.put(new Integer(id), row);
	}

	/**
	 * Writes int rowCount, then per row: int id, int n, n x { int slot, int value }.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(rows.size());
		// Hashtable enumeration order is unspecified, so rows are written in no fixed order; load
		// rebuilds by id and does not depend on it.
		Enumeration ids = rows.keys();
		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			InfoRecord row = (InfoRecord) rows.get(id);
			out.writeInt(id.intValue());
			out.writeInt(row.values.size());
			// Slots are likewise written in no fixed order, and the count written just before
			// always matches what follows.
			Enumeration slots = row.values.keys();
			while (slots.hasMoreElements()) {
				Integer slot = (Integer) slots.nextElement();
				out.writeInt(slot.intValue());
				out.writeInt(((Integer) row.values.get(slot)).intValue());
			}
		}
	}

	/**
	 * Replaces everything with what save wrote; the same object is reused across loads.
	 */
	public void load(DataInputStream in) throws IOException {
		// Cleared first so maps from the previously loaded save cannot survive into this one.
		rows.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			int id = in.readInt();
			InfoRecord row = new InfoRecord();
			int n = in.readInt();
			for (int j = 0; j < n; j++) {
				int slot = in.readInt();
				row.put(slot, in.readInt());
			}
			put(id, row);
		}
	}
}

package rpg.basic.info;

import java.util.Hashtable;

/**
 * One row of PlayerInfo: the slots (actor or event ids) marked for one map, each with its value.
 */
public class InfoRecord {

	/** Integer slot -> Integer value. PlayerInfo reads it to save the row. */
	Hashtable values = new Hashtable();

	public void put(int slot, int value) {
		// A second put for the same slot replaces the earlier value, so a row holds at most one
		// value per slot.
		values.put(new Integer(slot), new Integer(value));
	}

	/**
	 * Returns the value put for slot, or null if the slot was never marked.
	 */
	public Object get(int slot) {
		return values.get(new Integer(slot));
	}
}

/*
 * Keeps one party member's rank, experience, HP, MP, gauge, equipment and skill list, reading rank
 * tables and tables 5, 6 and 7 through DataManager. Stats are cached and recomputed lazily by
 * updateStats, while refresh marks them stale and then refills HP and MP, which also rebuilds
 * skillIds. gainExp raises rank one step at a time and collects skill names into learnedText for
 * its message.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import rpg.basic.db.DataRecord;
import rpg.extend.db.DataManager;

/**
 * One party member. When statsValid is false, stats must be recomputed from the rank record plus
 * equipment.
 */
public class Hero
{
	private int heroIndex;

	private int baseValue;

	private String name;

	private String learnedText;

	private boolean statsValid;

	/**
	 * Slots 0 and 1 are max HP and MP; slots 0 to 3 come from rank record fields 1 to 4 and slot 4
	 * from field 0, with equipment bonuses added on top.
	 */
	public int[] stats = new int[5];

	private int hp;

	private int mp;

	private int gauge;

	public int rank;

	private int oldRank;

	private int exp;

	private int[] skillIds;

	/**
	 * Keys are skill ids and only key presence is checked, so values may be records or, after
	 * load, placeholder zeros.
	 */
	private Hashtable learnedSkills;

	/**
	 * Five equipment ids, where -1 marks an empty slot that replaceEquip does not return to the
	 * inventory.
	 */
	private int[] equipIds;

	public final int getBaseValue()
	{
		return this.baseValue;
	}

	public final String getName()
	{
		return this.name;
	}

	public final int[] getSkillIds()
	{
		return this.skillIds;
	}

	/**
	 * Scans skill table 5 from the last record down to index 1 and keeps each id isSkillAvailable
	 * accepts. A special id is swapped into position 0 when added: with tmp [9, 7], adding special
	 * 4 makes count 3, and swapping tmp[0] with tmp[2] gives [4, 7, 9].
	 */
	public void rebuildSkills() {
		DataManager db = DataManager.getInstance();
		int total = db.getCount(5);
		int[] tmp = new int[total];
		int count = 0;
		for (int i = total - 1; i > 0; i--) {
			DataRecord record = db.getRecord(5, i);
			int slot = record.getInt(1);
			int rankReq = record.getInt(2);
			boolean available = isSkillAvailable(rankReq, slot, i);
			if (available) {
				if (rankReq == getRank()) {
					this.learnedText += " " + record.getString(0);
				}
				tmp[count] = i;
				count++;
				if (BattleConfig.isSpecial(i)) {
					int temp = tmp[0];
					tmp[0] = tmp[count - 1];
					tmp[count - 1] = temp;
				}
			}
		}
		this.skillIds = new int[count];
		if (count != 0) {
        	System.arraycopy(tmp, 0, this.skillIds, 0, count);
        }
	}

	/**
	 * In autoMode every skill of this hero's slot passes regardless of rank; otherwise the rank
	 * must reach rankReq or the id must be in learnedSkills.
	 */
	private boolean isSkillAvailable(int rankReq, int slot, int index) {
		if (PlayerData.autoMode) {
			return this.heroIndex == slot;
		}
		boolean rankOk = rankReq <= getRank();
		boolean learned = this.learnedSkills.get(new Integer(index)) != null;
		return this.heroIndex == slot && (rankOk || learned);
	}

	public final void learnSkill(int id)
	{
		DataManager db = DataManager.getInstance();
		this.learnedSkills.put(new Integer(id), db.getRecord(5, id));
		rebuildSkills();
	}
	
	public final void forgetSkill(int id)
	{
		this.learnedSkills.remove(new Integer(id));
		rebuildSkills();
	}
	
	public final void clearLearned()
	{
		this.learnedSkills.clear();
		rebuildSkills();
	}

	public final void refresh()
	{
		markStatsDirty();
		restoreHpMp();
	}

	public final void restoreHpMp()
	{
		int[] s = getStats();
		rebuildSkills();
		this.hp = s[0];
		this.mp = s[1];
	}

	private final void markStatsDirty()
	{
		this.statsValid = false;
	}

	public final void updateStats()
	{
		if (this.statsValid)
			return;
		DataRecord base = DataManager.getInstance().getRecord(this.heroIndex, this.rank);
		this.statsValid = true;
		this.stats[0] = base.getInt(1);
		this.stats[1] = base.getInt(2);
		this.stats[2] = base.getInt(3);
		this.stats[3] = base.getInt(4);
		this.stats[4] = base.getInt(0);
		applyEquipStats();
	}

	public final int[] getStats()
	{
		updateStats();
		return this.stats;
	}

	public final int getHp()
	{
		return this.hp;
	}

	/**
	 * Clamps to the range 1 to stats[0] using the cached stats as they are, so HP set here never
	 * falls below 1.
	 */
	public final void setHp(int v)
	{
		this.hp = Math.max(v, 1);
		this.hp = Math.min(this.hp, this.stats[0]);
	}

	public final int getMp()
	{
		return this.mp;
	}

	public final void setMp(int v)
	{
		this.mp = Math.max(v, 0);
		this.mp = Math.min(this.mp, this.stats[1]);
	}

	public final int getGauge()
	{
		return this.gauge;
	}

	public final void setGauge(int v)
	{
		this.gauge = Math.max(v, 0);
	}

	public final int getRank()
	{
		return this.rank;
	}

	public final void setRank(int r)
	{
		if (r > 60) r = 60;
		this.rank = r;
		refresh();
	}

	public final void setLevel(int r)
	{
		setRank(r);
	}

	public final int getExp()
	{
		return this.exp;
	}

	public final int getExpToNext()
	{
		DataManager db = DataManager.getInstance();
		if (this.rank < 60)
			return db.getRecord(this.heroIndex, this.rank).getInt(0);
		return db.getRecord(this.heroIndex, 60).getInt(0);
	}

	/**
	 * Returns null at rank 60 or when no level is gained. Each pass spends the current rank's
	 * threshold: at rank 5 needing 100 and rank 6 needing 150, 80 plus 200 gives 280, then rank 6
	 * with 180, then rank 7 with 30. refresh after each step lets learnedText gather skills for
	 * every rank passed.
	 */
	public final String[][] gainExp(int amount)
	{
		this.oldRank = this.rank;
		this.learnedText = "";
		DataManager db = DataManager.getInstance();
		if (this.rank == 60)
			return null;
		this.exp += amount;
		if (this.exp >= db.getRecord(this.heroIndex, this.rank).getInt(0))
		{
			while (this.exp >= db.getRecord(this.heroIndex, this.rank).getInt(0) && this.rank < 60)
			{
				this.rank += 1;
				this.exp -= db.getRecord(this.heroIndex, this.rank - 1).getInt(0);
				refresh();
			}
			return buildLevelUpMessage();
		}
		return null;
	}

	/**
	 * Builds one row whose first cell joins name, old rank and new rank with fixed text; a second
	 * cell with skill names exists only when learnedText is non-empty.
	 */
	private final String[][] buildLevelUpMessage()
	{
		String[][] msg;
		if (this.learnedText != null && !this.learnedText.equals(""))
		{
			msg = new String[1][2];
			msg[0][1] = "\u5b66\u4f1a" + this.learnedText;
		}
		else
		{
			msg = new String[1][1];
		}
		msg[0][0] = getName() + this.oldRank + "\u7ea7\u5347\u81f3" + this.rank + "\u7ea7";
		return msg;
	}

	public final int[] getEquipIds()
	{
		return this.equipIds;
	}

	private final void applyEquipStats()
	{
		DataManager db = DataManager.getInstance();
		for (int i = 0; i < this.equipIds.length; i++)
		{
			DataRecord record = db.getRecord(7, this.equipIds[i]);
			if (record != null)
				addStats(record.getIntArray(2), record.getIntArray(3));
		}
	}

	public final void addStats(int[] indices, int[] values)
	{
		if (indices == null)
			return;
		for (int k = 0; k < indices.length; k++)
			this.stats[indices[k]] += values[k];
	}

	/**
	 * Takes the new item out of inventory and returns the previous one unless the slot was empty,
	 * then marks stats stale for the next getStats.
	 */
	public final void replaceEquip(int slot, int newId)
	{
		int prev = this.equipIds[slot];
		this.equipIds[slot] = newId;
		PlayerData store = PlayerData.getInstance();
		store.removeItem(newId);
		if (prev != -1)
			store.addItem(prev);
		markStatsDirty();
	}

	/**
	 * Fields 5, 6 and 7 are HP, MP and gauge gains in tenths: h = 3 on 200 max HP restores 60 and
	 * g = 5 adds 50 gauge, each capped at its maximum. Use is refused when it would only refill
	 * values already full.
	 */
	public final boolean applyItem(int id)
	{
		DataRecord record = DataManager.getInstance().getRecord(6, id);
		int[] ss = getStats();
		int h = record.getInt(5);
		int m = record.getInt(6);
		int g = record.getInt(7);
		if (this.hp == ss[0] && h > 0 && m <= 0 && g <= 0)
		{
			return false;
		}
		if (this.mp == ss[1] && m > 0 && g <= 0 && (h <= 0 || this.hp == ss[0]))
		{
			return false;
		}
		if (this.gauge == 100 && g > 0)
		{
			return false;
		}
		int ah = ss[0] * h / 10;
		int am = ss[1] * m / 10;
		int ag = 100 * g / 10;
		this.hp = Math.min(ss[0], this.hp + ah);
		this.mp = Math.min(ss[1], this.mp + am);
		this.gauge = Math.min(100, this.gauge + ag);
		PlayerData.getInstance().removeSkillLevel(id);
		return true;
	}

	public static final Hero createHero(int index)
	{
		Hero hero = new Hero();
		hero.init(index);
		return hero;
	}

	private final void init(int index)
	{
		this.heroIndex = index;
		this.baseValue = GameConstants.characterIds[index];
		this.name = GameConstants.characterNames[index];
		this.learnedSkills = new Hashtable(10);
		this.equipIds = new int[5];
		reset();
	}

	private Hero()
	{
	}

	public final void save(DataOutputStream out)
	{
		try
		{
			out.writeInt(this.rank);
			out.writeInt(this.hp);
			out.writeInt(this.mp);
			out.writeInt(this.gauge);
			out.writeInt(this.exp);
			out.writeByte(this.learnedSkills.size());
			Enumeration keys = this.learnedSkills.keys();
			while (keys.hasMoreElements())
			{
				Integer key = (Integer)keys.nextElement();
				out.writeByte(key.byteValue());
			}
			for (int i = 0; i < this.equipIds.length; i++)
				out.writeInt(this.equipIds[i]);
		}
		catch (Exception e)
		{
		}
	}

	public final void load(DataInputStream in) throws Exception
	{
		try
		{
			this.rank = in.readInt();
			this.hp = in.readInt();
			this.mp = in.readInt();
			this.gauge = in.readInt();
			this.exp = in.readInt();
			// clearLearned empties the table before the saved ids go in; stats are recomputed at
			// the end from the loaded rank and equipment.
			clearLearned();
			byte learnedCount = in.readByte();
			for(int j = 0; j < learnedCount; j++)
			{
				byte id = in.readByte();
				this.learnedSkills.put(new Integer(id), new Integer(0));
			}
			rebuildSkills();
			for (int i = 0; i < this.equipIds.length; i++)
				this.equipIds[i] = in.readInt();
			markStatsDirty();
			updateStats();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public void restoreHp()
	{
		this.hp = this.getStats()[0];
	}

	public void restoreMp()
	{
		this.mp = this.getStats()[1];
	}

	public final void resetStatus()
	{
		restoreHpMp();
	}

	public final void refreshStats()
	{
		refresh();
	}

	/**
	 * Refuses at full HP; when field 4 is 10, heals field 10 tenths of max HP through setHp's
	 * clamp.
	 */
	public boolean useHpItem(DataRecord item)
	{
		if (this.hp == this.stats[0])
			return false;
		
		if (item.getInt(4) == 10)
		{
			this.setHp(this.hp + this.stats[0] * item.getInt(10) / 10);
			this.markStatsDirty();
			this.updateStats();
			return true;
		}
		return false;
	}

	/**
	 * When field 4 is 10, field 8 is spent from MP and fails only if MP would go negative; other
	 * items return true unchanged.
	 */
	public boolean useMpItem(DataRecord item)
	{
		if (item.getInt(4) == 10)
		{
			int remaining = this.mp - item.getInt(8);
			if (remaining < 0)
			{
				return false;
			}
			this.setMp(remaining);
			this.markStatsDirty();
			this.updateStats();
		}
		return true;
	}

	/**
	 * Starting rank is GameController flags[6] plus one; equipment is emptied before refresh, so
	 * no bonus applies to the new stats.
	 */
	public final void reset()
	{
		this.rank = GameController.getInstance().flags[6] + 1;
		this.exp = 0;
		for (int i = 0; i < this.equipIds.length; i++)
			this.equipIds[i] = -1;
		clearLearned();
		refresh();
	}
}

/*
 * Keeps the party's saved state as a lazily created singleton: four Hero objects, item and skill
 * counts, collected and learned flags, gold, destinations, a 25-cell grid, command slots and a
 * stored map position. Count and flag arrays hold the data, and compact id lists are rebuilt from
 * them on read when their Valid flag is false; each mutator clears that flag. save writes a fixed
 * order that load reads back, each Hero writing its own block in the middle, and reset restores
 * new-game values.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import rpg.basic.actor.Actor;
import rpg.basic.info.PlayerInfo;
import rpg.basic.scene.MapScene;
import rpg.extend.db.DataManager;

/**
 * Singleton holding the party's saved state. Each "Valid" flag set to false means the matching
 * cached list must be rebuilt on its next read. A true flag means the cache still matches the
 * source array.
 */
public class PlayerData
{
	private static PlayerData instance;

	// 人物状态
	private Hero[] heroes;

	/**
	 * Count per item id, indexed directly by id and capped at 99. The length is the item table
	 * count plus one, so the highest id is a valid index.
	 */
	// 荷包
	private byte[] itemCounts;

	/**
	 * Id and count pairs for each item with a count above zero, in increasing id order, rebuilt by
	 * rebuildItemEntries.
	 */
	private byte[][] itemEntries;

	private boolean itemsValid;

	// 钱袋
	private int gold;

	public boolean[] collectedFlags;

	private byte[] collectedIds;

	private boolean collectedValid;

	public boolean[] learnedFlags;

	private byte[] learnedIds;

	private boolean learnedValid;

	private int[] commandSlots = new int[3];

	/**
	 * Character ids of members whose memberActive flag is set, rebuilt by refreshActiveFlags.
	 */
	private int[] activeIndices;

	/**
	 * Static switch read by Hero.isSkillAvailable; setCommand turns it on with value 3 and off
	 * with value 4.
	 */
	public static boolean autoMode;

	/**
	 * Four slots where 0 means empty; addDestination fills the first empty slot and drops the id
	 * when all four are taken.
	 */
	public int[] destinations = new int[4];

	/**
	 * Counts per skill id, capped at 99 by addSkillLevel; the array has 99 entries, so ids run 0
	 * to 98.
	 */
	private byte[] skillLevels;

	private byte[][] skillEntries;

	private boolean skillsValid;

	// 队伍
	private boolean[] memberActive;

	private int playCount;

	// 储存位置
	private int mapId;

	private int posX;

	private int posY;

	private int heroFrame;

	private int heroAnimIndex;

	/**
	 * Marks heroes currently in the party, while memberActive marks recruited ones; recruit and
	 * dismiss set both, and ensureLeader keeps one in the party while any hero is active.
	 */
	private boolean[] memberInParty;
	
	/**
	 * Twenty-five cells, each holding 0 to 4 when written through setGridCell.
	 */
	public int[] gridStates = new int[25];

	private Vector pending = new Vector();
	
	// 获得数据实例
	public static PlayerData getInstance()
	{
		// Creates the instance on first call; initState then builds the heroes, whose reset reads
		// GameController, and sizes the id arrays from DataManager table counts.
		if (instance == null)
		{
			instance = new PlayerData();
			instance.initState();
		}
		return instance;
	}

	private final void initState()
	{
		DataManager db = DataManager.getInstance();
		this.heroes = new Hero[4];
		for (int member = 0; member < this.heroes.length; member++)
			this.heroes[member] = Hero.createHero(member);
		this.memberActive = new boolean[this.heroes.length];
		this.memberInParty = new boolean[this.heroes.length];
		this.skillLevels = new byte[99];
		this.itemCounts = new byte[db.getCount(7) + 1];
		this.collectedFlags = new boolean[db.getCount(9) + 1];
		this.learnedFlags = new boolean[db.getCount(8) + 1];
	}

	private PlayerData()
	{
	}

	// 可去的地点
	public final int[] getDestinations()
	{
		return this.destinations;
	}

	public final void clearDestinations()
	{
		for (int i = 0; i < this.destinations.length; i++)
			this.destinations[i] = 0;
	}

	/**
	 * Returns the index-th nonzero slot counting from 0: with slots [0, 5, 0, 8], index 1 counts
	 * slot 1 as filled number 0 and returns 8 at slot 3; no match gives 0.
	 */
	public final int getDestinationAt(int index)
	{
		int filled = -1;
		for (int i = 0; i < this.destinations.length; i++)
		{
			if (this.destinations[i] != 0)
				filled++;
			if (index == filled)
				return this.destinations[i];
		}
		return 0;
	}

	public final void addDestination(int id)
	{
		for (int i = 0; i < this.destinations.length; i++)
			if (this.destinations[i] == 0)
			{
				this.destinations[i] = id;
				return;
			}
	}

	public final Hero getHero(int index)
	{
		return this.heroes[index];
	}

	public final int getHeroCount()
	{
		return this.heroes.length;
	}

	public final Hero[] getHeroes()
	{
		for (int i = 0; i < this.heroes.length; i++)
			this.heroes[i].updateStats();
		return this.heroes;
	}

	public final int getGold()
	{
		return this.gold;
	}

	public final void addGold(int amount)
	{
		// An amount that would push gold past 999999 is dropped entirely and a negative amount
		// adds nothing: with 999990 gold, adding 20 leaves 999990.
		if ((this.gold + amount) > 999999)
			return;
		this.gold += (amount < 0 ? 0 : amount);
	}

	public final void spendGold(int value)
	{
		this.gold -= value;
	}

	private final int countNonZero(byte[] arr)
	{
		int count = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] > 0)
				count++;
		}
		return count;
	}

	private final int countTrue(boolean[] arr)
	{
		int count = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i])
				count++;
		}
		return count;
	}

	// 物品逻辑
	public final void addItem(int id)
	{
		// Counts stop at 99; each real change clears itemsValid so the entry list is rebuilt on
		// the next read.
		if (this.itemCounts[id] >= 99)
			return;
		this.itemCounts[id]++;
		this.itemsValid = false;
	}

	public final void addItems(int id, int n)
	{
		for (int i = 0; i < n; i++)
			addItem(id);
	}

	public final void removeItems(int id, int n)
	{
		for (int i = 0; i < n; i++)
			removeItem(id);
	}

	public final void removeItem(int id)
	{
		if (this.itemCounts[id] <= 0)
			return;
		this.itemCounts[id]--;
		this.itemsValid = false;
	}

	public final int getItemCount(int id)
	{
		return this.itemCounts[id];
	}

	public final byte[][] getItemEntries()
	{
		rebuildItemEntries();
		return this.itemEntries;
	}

	public final int getItemKindCount()
	{
		rebuildItemEntries();
		return this.itemEntries.length;
	}

	/**
	 * Reuses the old array only when the number of kinds is unchanged, then refills it in id order
	 * with ids stored as bytes.
	 */
	private final void rebuildItemEntries()
	{
		if (this.itemsValid)
			return;
		this.itemsValid = true;
		int kinds = countNonZero(this.itemCounts);
		if (this.itemEntries == null || this.itemEntries.length != kinds)
		{
			this.itemEntries = new byte[kinds][2];
		}
		int k = 0;
		for (int id = 0; id < this.itemCounts.length; id++)
			if (this.itemCounts[id] > 0)
			{
				this.itemEntries[k][0] = (byte) id;
				this.itemEntries[k++][1] = this.itemCounts[id];
			}
	}

	// 收集逻辑
	public final void markCollected(int id)
	{
		this.collectedFlags[id] = true;
		this.collectedValid = false;
	}

	public final void unmarkCollected(int id)
	{
		this.collectedFlags[id] = false;
		this.collectedValid = false;
	}

	public final byte[] getCollectedIds()
	{
		rebuildCollectedIds();
		return this.collectedIds;
	}

	/**
	 * Same lazy pattern as rebuildItemEntries, listing each id whose flag is true.
	 */
	public final void rebuildCollectedIds()
	{
		if (this.collectedValid)
			return;
		this.collectedValid = true;
		int count = countTrue(this.collectedFlags);
		if (this.collectedIds == null || this.collectedIds.length != count)
		{
			this.collectedIds = new byte[count];
		}
		int j = 0;
		for (int id = 0; id < this.collectedFlags.length; id++)
		{
			if (this.collectedFlags[id])
				this.collectedIds[j++] = (byte) id;
		}
	}

	public final void addSkillLevel(int id)
	{
		// Same 0 to 99 counting as items, with skillsValid guarding the entry list.
		if (this.skillLevels[id] >= 99)
			return;
		this.skillLevels[id]++;
		this.skillsValid = false;
	}

	public final void addSkillLevels(int id, int n)
	{
		for (int i = 0; i < n; i++)
			addSkillLevel(id);
	}

	public final void removeSkillLevel(int id)
	{
		if (this.skillLevels[id] <= 0)
			return;
		this.skillLevels[id]--;
		this.skillsValid = false;
	}

	public final void removeSkillLevels(int id, int n)
	{
		for (int i = 0; i < n; i++)
			removeSkillLevel(id);
	}

	public final int getSkillLevel(int id)
	{
		return this.skillLevels[id];
	}

	public final byte[][] getSkillEntries()
	{
		rebuildSkillEntries();
		return this.skillEntries;
	}

	public final int getSkillKindCount()
	{
		rebuildSkillEntries();
		return this.skillEntries.length;
	}

	private final void rebuildSkillEntries()
	{
		if (this.skillsValid)
			return;
		this.skillsValid = true;
		int kinds = countNonZero(this.skillLevels);
		if (this.skillEntries == null || this.skillEntries.length != kinds)
		{
			this.skillEntries = new byte[kinds][2];
		}
		int j = 0;
		for (int id = 0; id < this.skillLevels.length; id++)
			if (this.skillLevels[id] > 0)
			{
				this.skillEntries[j][0] = (byte) id;
				this.skillEntries[j++][1] = this.skillLevels[id];
			}
	}

	// 词条逻辑
	public final void markLearned(int id)
	{
		this.learnedFlags[id] = true;
		this.learnedValid = false;
	}

	public final void unmarkLearned(int id)
	{
		this.learnedFlags[id] = false;
		this.learnedValid = false;
	}

	public final byte[] getLearnedIds()
	{
		rebuildLearnedIds();
		return this.learnedIds;
	}

	public final void rebuildLearnedIds()
	{
		if (this.learnedValid)
			return;
		this.learnedValid = true;
		int count = countTrue(this.learnedFlags);
		if (this.learnedIds == null || this.learnedIds.length != count)
		{
			this.learnedIds = new byte[count];
		}
		int j = 0;
		for (int id = 0; id < this.learnedFlags.length; id++)
		{
			if (this.learnedFlags[id])
				this.learnedIds[j++] = (byte) id;
		}
	}

	// 位置逻辑
	public final boolean hasLocation()
	{
		// reset sets both coordinates to -1, so a new game reports no location until setLocation
		// or load supplies one.
		return (this.posX != -1) && (this.posY != -1);
	}

	public final void setLocation(int mapId, int x, int y)
	{
		this.mapId = mapId;
		this.posX = x;
		this.posY = y;
	}

	public final int getMapId()
	{
		return this.mapId;
	}
	
	public int getPosX()
	{
		return this.posX;
	}
	
	public int getPosY()
	{
		return this.posY;
	}

	public final void recruit(int id)
	{
		// id is a hero's base value, not an array index, and must match a hero because
		// findHeroIndex returns -1 otherwise.
		int index = findHeroIndex(id);
		this.memberActive[index] = true;
		this.memberInParty[index] = true;
		refreshActiveFlags();
	}

	private final int findHeroIndex(int baseValue)
	{
		for (int i = 0; i < this.heroes.length; i++)
			if (this.heroes[i].getBaseValue() == baseValue)
				return i;
		return -1;
	}

	public final void dismiss(int id)
	{
		// Both flags are cleared, then ensureLeader pulls the first still-active hero into an
		// emptied party before the active list is rebuilt.
		int index = findHeroIndex(id);
		this.memberActive[index] = false;
		this.memberInParty[index] = false;
		ensureLeader();
		refreshActiveFlags();
	}

	private final void ensureLeader()
	{
		if (countPartyMembers() != 0)
			return;
		for (int i = 0; i < this.memberActive.length; i++)
			if (this.memberActive[i])
			{
				this.memberInParty[i] = true;
				return;
			}
	}

	public final int countPartyMembers()
	{
		int count = 0;
		for (int i = 0; i < this.memberInParty.length; i++)
			if (this.memberInParty[i])
				count++;
		return count;
	}

	// 队伍数据
	public final int getHeroId(int index)
	{
		return this.heroes[index].getBaseValue();
	}

	public final boolean[] getPartyMask()
	{
		return this.memberInParty;
	}

	public final boolean[] getActiveMask()
	{
		return this.memberActive;
	}

	// 事件数据逻辑
	public int[] getGrid()
	{
		return this.gridStates;
	}

	public void setGridCell(int index)
	{
		// Packs cell and value as cell * 5 + value: index 37 sets cell 7 to 2.
		this.gridStates[index / 5] = index % 5;
	}

	public boolean compareGridCell(final int index, int type)
	{
		// Uses the same packing; type 0 asks whether the cell is above the value, 1 equal, 2
		// below, other types give false. With cell 7 holding 3, index 37 and type 0 give true.
		switch(type)
		{
			case 0:
				return this.gridStates[index / 5] > index % 5;
			case 1:
				return this.gridStates[index / 5] == index % 5;
			case 2:
				return this.gridStates[index / 5] < index % 5;
			default:
				return false;
		}
	}

	public final void setCommand(int slot, int value)
	{
		// Only slot 0 is stored in commandSlots; other slots treat value as a packed grid index.
		// Value 3 turns autoMode on and sets hero 0 to rank 60; value 4 sets rank 1 before turning
		// autoMode off, so skills are rebuilt again under the normal rules.
		if (slot == 0)
		{
			if (value == 3)
			{
				PlayerData.autoMode = true;
				this.heroes[0].setRank(60);
			}
			else if (value == 4)
			{
				this.heroes[0].setRank(1);
				PlayerData.autoMode = false;
				this.heroes[0].rebuildSkills();
			}
			this.commandSlots[slot] = value;
		}
		else
			setGridCell(value);
	}

	public final int[] getCommandSlots()
	{
		return this.commandSlots;
	}

	// 数据存取
	public final void save(DataOutputStream out, int slot) throws Exception
	{
		// The header (party flags, focus id, two play-time bytes, hero 0's rank) is also passed to
		// the scene's setSlotInfo. Then come command slots, active flags, play count, gold, the
		// skill, item, collected and learned arrays, tile position, frame code, animation index,
		// the PlayerInfo block, each hero's block, destinations and grid, which load reads back in
		// that order.
		try
		{
			GameController game = GameController.getInstance();
			MapScene stage = game.getStage();
			PlayerInfo info = BattleConfig.info;
			for (int i = 0; i < this.memberInParty.length; i++)
				out.writeBoolean(this.memberInParty[i]);
			out.writeInt(stage.getFocusId());
			out.writeByte(game.getPlayTimeBytes()[0]);
			out.writeByte(game.getPlayTimeBytes()[1]);
			out.writeByte(getHero(0).getRank());
			GameController.getInstance().scene.setSlotInfo(slot, this.memberInParty,
									   stage.getFocusId(),
									   game.getPlayTimeBytes()[0],
									   game.getPlayTimeBytes()[1],
									   getHero(0).getRank());
			for (int i = 0; i < this.commandSlots.length; i++)
				out.writeInt(this.commandSlots[i]);
			for (int i = 0; i < this.memberActive.length; i++)
				out.writeBoolean(this.memberActive[i]);
			out.writeInt(this.playCount);
			out.writeInt(this.gold);
			for (int i = 0; i < this.skillLevels.length; i++)
				out.writeByte(this.skillLevels[i]);
			for (int i = 0; i < this.itemCounts.length; i++)
				out.writeByte(this.itemCounts[i]);
			for (int i = 0; i < this.collectedFlags.length; i++)
				out.writeBoolean(this.collectedFlags[i]);
			for (int i = 0; i < this.learnedFlags.length; i++)
				out.writeBoolean(this.learnedFlags[i]);
			Actor player = stage.getPlayer();
			out.writeInt(player.getTileX());
			out.writeInt(player.getTileY());
			out.writeInt(player.getFrameCode());
			out.writeInt(PlayerActor.animIndex);
			info.save(out);
			for (int i = 0; i < this.heroes.length; i++)
				this.heroes[i].save(out);
			for (int i = 0; i < this.destinations.length; i++)
				out.writeByte(this.destinations[i]);
			for (int i = 0; i < this.gridStates.length; i++)
				out.writeByte(this.gridStates[i]);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads fields in the order save writes them. Array lengths come from this instance, so the
	 * table counts must match the ones used when saving. A failure midway is thrown to the caller
	 * and leaves a partly loaded state.
	 */
	public final void load(DataInputStream in) throws Exception
	{
		try
		{
			Actor.paused = false;
			GameController game = GameController.getInstance();
			PlayerInfo info = BattleConfig.getInfo();
			for (int i = 0; i < this.memberInParty.length; i++)
				this.memberInParty[i] = in.readBoolean();
			// The saved focus id becomes mapId.
			this.mapId = in.readInt();
			int[] pt = new int[2];
			pt[0] = in.readByte();
			pt[1] = in.readByte();
			game.setPlayTime(pt);
			// Hero 0's rank byte is skipped; the rank returns from that hero's own block.
			in.readByte();
			for (int i = 0; i < this.commandSlots.length; i++)
				this.commandSlots[i] = in.readInt();
			for (int i = 0; i < this.memberActive.length; i++)
				this.memberActive[i] = in.readBoolean();
			this.playCount = in.readInt();
			this.gold = in.readInt();
			for (int i = 0; i < this.skillLevels.length; i++)
				this.skillLevels[i] = in.readByte();
			for (int i = 0; i < this.itemCounts.length; i++)
				this.itemCounts[i] = in.readByte();
			for (int i = 0; i < this.collectedFlags.length; i++)
				this.collectedFlags[i] = in.readBoolean();
			for (int i = 0; i < this.learnedFlags.length; i++)
				this.learnedFlags[i] = in.readBoolean();
			this.posX = in.readInt();
			this.posY = in.readInt();
			// Frame code and animation index are only stored in fields here, not applied to any
			// actor.
			this.heroFrame = in.readInt();
			this.heroAnimIndex = in.readInt();
			info.load(in);
			// The source arrays were overwritten directly rather than through the mutators, so
			// each cached list is marked stale here.
			this.skillsValid = false;
			this.itemsValid = false;
			this.collectedValid = this.learnedValid = false;
			for (int i = 0; i < this.heroes.length; i++)
				this.heroes[i].load(in);
			for (int i = 0; i < this.destinations.length; i++)
				this.destinations[i] = in.readByte();
			for (int i = 0; i < this.gridStates.length; i++)
				this.gridStates[i] = in.readByte();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public final void reset()
	{
		for (int i = 0; i < this.commandSlots.length; i++)
			this.commandSlots[i] = 0;
		for (int i = 0; i < this.gridStates.length; i++)
			this.gridStates[i] = 0;
		clearDestinations();
		for (int i = 0; i < this.memberActive.length; i++)
			this.memberActive[i] = false;
		for (int i = 0; i < this.memberInParty.length; i++)
			this.memberInParty[i] = false;
		this.playCount = 0;
		// Gold starts at GameController's getMaxMoney, and each hero reset at the end empties
		// equipment and learned skills.
		this.gold = GameController.getInstance().getMaxMoney();
		for (int i = 0; i < this.skillLevels.length; i++)
			this.skillLevels[i] = 0;
		for (int i = 0; i < this.itemCounts.length; i++)
			this.itemCounts[i] = 0;
		for (int i = 0; i < this.collectedFlags.length; i++)
			this.collectedFlags[i] = false;
		for (int i = 0; i < this.learnedFlags.length; i++)
			this.learnedFlags[i] = false;
		this.posX = this.posY = -1;
		this.skillsValid = this.itemsValid = this.collectedValid = this.learnedValid = false;
		this.mapId = 0;
		for (int i = 0; i < this.heroes.length; i++)
			this.heroes[i].reset();
	}

	public final void refreshActiveFlags()
	{
		// Counts active members first to size activeIndices, then fills it with character ids in
		// hero order; getHeroes also brings every hero's stats up to date.
		int count = 0;
		Hero[] heroes = getHeroes();
		for (int j = 0; j < heroes.length; j++)
			if (getActiveMask()[j])
				count++;
		this.activeIndices = new int[count];
		int k = 0;
		for (int j = 0; j < heroes.length; j++)
			if (getActiveMask()[j])
				this.activeIndices[k++] = GameConstants.characterIds[j];
	}

	public boolean hasMemberAboveOneHp()
	{
		// HP 1 is the floor setHp allows, so this asks whether any party member is above that
		// minimum.
		for (int i = 0; i < this.memberInParty.length; i++)
			if (this.memberInParty[i] && getHero(i).getHp() > 1)
				return true;
		return false;
	}
}

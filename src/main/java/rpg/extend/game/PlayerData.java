package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import rpg.basic.actor.Actor;
import rpg.basic.info.PlayerInfo;
import rpg.basic.scene.MapScene;
import rpg.extend.db.DataManager;

/**
 * Singleton holding the party's saved state. Each "Dirty" flag set to false means the matching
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
	private // 荷包
	
	byte[] itemCounts;

	/**
	 * Cached {id, count} pairs for every item with a nonzero count, in ascending id order. Rebuilt
	 * from itemCounts.
	 */
	private byte[][] itemEntries;

	private boolean itemsDirty;

	// 钱袋
	private int gold;

	public boolean[] collectedFlags;

	private byte[] collectedIds;

	private boolean collectedDirty;

	public boolean[] learnedFlags;

	private byte[] learnedIds;

	private boolean learnedDirty;

	/**
	 * Slot 0 holds the mode command set through setCommand. All three slots are saved and loaded
	 * as ints.
	 */
	private int[] commandSlots = new int[3];

	private int[] activeIndices;

	public static boolean autoMode;

	public int[] equipSlots = new int[4];

	private byte[] skillLevels;

	private byte[][] skillEntries;

	private boolean skillsDirty;

	// 队伍
	private boolean[] memberActive;

	private int playCount;

	// 储存位置
	private int mapId;

	private int posX;

	private int posY;

	private int auxA;

	private int auxB;

	private boolean[] memberInParty;
	
	/**
	 * Twenty-five cells, each holding a value from 0 to 4 written by setGridCell.
	 */
	public int[] gridStates = new int[25];

	private Vector pending = new Vector();
	
	// 获得数据实例
	public static PlayerData getInstance()
	{
		// The instance is created lazily and initState runs once. Every later call returns the
		// same arrays, so callers share and may mutate them.
		if (instance == null)
		{
			instance = new PlayerData();
			instance.initState();
		}
		return instance;
	}

	/**
	 * The item, collected and learned arrays are sized from table counts in DataManager. That data
	 * must be loaded before the first getInstance call.
	 */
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

	public // 获得角色装备
	 final int[] getEquipSlots()
	{
		return this.equipSlots;
	}

	public final void clearEquips()
	{
		for (int l = 0; l < this.equipSlots.length; l++)
			this.equipSlots[l] = 0;
	}

	/**
	 * Returns the index-th nonzero slot, counting only filled slots. For example, with slots {0,
	 * 7, 0, 9}, index 1 gives 9 and index 2 gives 0.
	 */
	public final int getEquipAt(int index)
	{
		int l = -1;
		for (int j = 0; j < this.equipSlots.length; j++)
		{
			if (this.equipSlots[j] != 0)
				l++;
			if (index == l)
				return this.equipSlots[j];
		}
		return 0;
	}

	/**
	 * Fills the first empty slot. When all four are taken, the id is silently dropped.
	 */
	public final void addEquip(int id)
	{
		for (int l = 0; l < this.equipSlots.length; l++)
			if (this.equipSlots[l] == 0)
			{
				this.equipSlots[l] = id;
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

	/**
	 * Refreshes each hero's stats before handing out the shared array.
	 */
	public final Hero[] getHeroes()
	{
		for (int l = 0; l < this.heroes.length; l++)
			this.heroes[l].updateStats();
		return this.heroes;
	}

	public final int getGold()
	{
		return this.gold;
	}

	public final void addGold(int amount)
	{
		// An addition that would push gold past 999999 is ignored entirely, not clamped. For
		// example, 999990 + 20 leaves gold at 999990.
		if ((this.gold + amount) > 999999)
			return;
		this.gold += (amount < 0 ? 0 : amount);
	}

	/**
	 * No lower bound here, so callers must check the balance first or gold can go negative.
	 */
	public final void spendGold(int value)
	{
		this.gold -= value;
	}

	private final int countNonZero(byte[] arr)
	{
		byte[] arr_test = arr;
		int i = arr_test.length;
		int count = 0;
		for (int len = 0; len < i; len++)
		{
			byte b = arr_test[len];
			if (b > 0)
				count++;
		}
		return count;
	}

	private final int countTrue(boolean[] arr)
	{
		boolean[] arr_test = arr;
		int i = arr_test.length;
		int count = 0;
		for (int len = 0; len < i; len++)
		{
			boolean test = arr_test[len];
			if (test)
				count++;
		}
		return count;
	}

	// 物品逻辑
	public final void addItem(int id)
	{
		// Counts stop at 99, which keeps them within a signed byte for saving.
		if (this.itemCounts[id] >= 99)
			return;
		this.itemCounts[id]++;
		this.itemsDirty = false;
	}

	public final void addItems(int id, int n)
	{
		for (int l = 0; l < n; l++)
			addItem(id);
	}

	public final void removeItems(int id, int n)
	{
		for (int l = 0; l < n; l++)
			removeItem(id);
	}

	public final void removeItem(int id)
	{
		if (this.itemCounts[id] <= 0)
			return;
		this.itemCounts[id]--;
		this.itemsDirty = false;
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
	 * Reuses the existing array when the number of kinds is unchanged. Ids are narrowed to byte,
	 * so ids above 127 would wrap to negative values.
	 */
	private final void rebuildItemEntries()
	{
		if (this.itemsDirty)
			return;
		this.itemsDirty = true;
		int l = countNonZero(this.itemCounts);
		if (this.itemEntries == null || this.itemEntries.length != l)
		{
			this.itemEntries = null;
			this.itemEntries = new byte[l][2];
		}
		byte[] arr = this.itemCounts;
		byte[][] arr_162 = this.itemEntries;
		int i = arr.length;
		int k = 0;
		for (int j = 0; j < i; j++)
			if (arr[j] > 0)
			{
				arr_162[k][0] = (byte) j;
				arr_162[k++][1] = arr[j];
			}
	}

	// 收集逻辑
	public final void markCollected(int id)
	{
		this.collectedFlags[id] = true;
		this.collectedDirty = false;
	}

	public final void unmarkCollected(int id)
	{
		this.collectedFlags[id] = false;
		this.collectedDirty = false;
	}

	public final byte[] getCollectedIds()
	{
		rebuildCollectedIds();
		return this.collectedIds;
	}

	/**
	 * Builds the ascending list of ids whose flag is set. The cache is replaced only when the
	 * count changes.
	 */
	public final void rebuildCollectedIds()
	{
		if (this.collectedDirty)
			return;
		this.collectedDirty = true;
		int l = countTrue(this.collectedFlags);
		if (this.collectedIds == null || this.collectedIds.length != l)
		{
			this.collectedIds = null;
			this.collectedIds = new byte[l];
		}
		boolean[] arr = this.collectedFlags;
		int i = arr.length;
		int j = 0;
		for (int k = 0; k < i; k++)
		{
			boolean test = arr[k];
			if (test)
				this.collectedIds[j++] = (byte) k;
		}
	}

	/**
	 * Skill levels use the same 0..99 range and the same lazy rebuild as item counts.
	 */
	public final void addSkillLevel(int id)
	{
		if (this.skillLevels[id] >= 99)
			return;
		this.skillLevels[id]++;
		this.skillsDirty = false;
	}

	public final void addSkillLevels(int id, int n)
	{
		for (int l = 0; l < n; l++)
			addSkillLevel(id);
	}

	public final void removeSkillLevel(int id)
	{
		if (this.skillLevels[id] <= 0)
			return;
		this.skillLevels[id]--;
		this.skillsDirty = false;
	}

	public final void removeSkillLevels(int id, int n)
	{
		for (int l = 0; l < n; l++)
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
		if (this.skillsDirty)
			return;
		this.skillsDirty = true;
		int len = countNonZero(this.skillLevels);
		if (this.skillEntries == null || this.skillEntries.length != len)
		{
			this.skillEntries = null;
			this.skillEntries = new byte[len][2];
		}
		byte[] src = this.skillLevels;
		byte[][] dst = this.skillEntries;
		int srcLen = src.length;
		int j = 0;
		for (int i = 0; i < srcLen; i++)
			if (src[i] > 0)
			{
				dst[j][0] = (byte) i;
				dst[j++][1] = src[i];
			}
	}

	// 词条逻辑
	public final void markLearned(int id)
	{
		this.learnedFlags[id] = true;
		this.learnedDirty = false;
	}

	public final void unmarkLearned(int id)
	{
		this.learnedFlags[id] = false;
		this.learnedDirty = false;
	}

	public final byte[] getLearnedIds()
	{
		rebuildLearnedIds();
		return this.learnedIds;
	}

	/**
	 * Works the same way as rebuildCollectedIds, but over learnedFlags.
	 */
	public final void rebuildLearnedIds()
	{
		if (this.learnedDirty)
			return;
		this.learnedDirty = true;
		int l = countTrue(this.learnedFlags);
		if (this.learnedIds == null || this.learnedIds.length != l)
		{
			this.learnedIds = null;
			this.learnedIds = new byte[l];
		}
		boolean[] arr = this.learnedFlags;
		int i = arr.length;
		int j = 0;
		for (int k = 0; k < i; k++)
		{
			boolean test = arr[k];
			if (test)
				this.learnedIds[j++] = (byte) k;
		}
	}

	// 位置逻辑
	public final boolean hasLocation()
	{
		// After reset, both coordinates are -1, which marks that no position has been stored yet.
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

	/**
	 * The id is a hero base value, not an array index. An unknown id gives -1, and the array
	 * access then throws.
	 */
	public final void recruit(int id)
	{
		int index = findHeroIndex(id);
		this.memberActive[index] = true;
		this.memberInParty[index] = true;
		refreshActiveFlags();
	}

	private final int findHeroIndex(int baseValue)
	{
		int i = this.heroes.length;
		for (int k = 0; k < i; k++)
			if (this.heroes[k].getBaseValue() == baseValue)
				return k;
		return -1;
	}

	/**
	 * After removing the member, ensureLeader puts the first still-active hero back into the party
	 * if the party would otherwise be empty.
	 */
	public final void dismiss(int id)
	{
		int index = findHeroIndex(id);
		this.memberActive[index] = false;
		this.memberInParty[index] = false;
		ensureLeader();
		refreshActiveFlags();
	}

	/**
	 * When the party is empty and no hero is active, the party stays empty.
	 */
	private final void ensureLeader()
	{
		if (countPartyMembers() != 0)
			return;
		int i = this.memberActive.length;
		for (int j = 0; j < i; j++)
			if (this.memberActive[j])
			{
				this.memberInParty[j] = true;
				return;
			}
	}

	public final int countPartyMembers()
	{
		int l = 0;
		int i = this.memberInParty.length;
		for (int j = 0; j < i; j++)
			if (this.memberInParty[j])
				l++;
		return l;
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

	/**
	 * Packs the cell number and value into one int as cell*5 + value. For example, 13 sets cell 2
	 * to 3.
	 */
	public void setGridCell(int index)
	{
		this.gridStates[index / 5] = index % 5;
	}

	/**
	 * Type 0 tests whether the stored value is greater than the encoded one, type 1 tests
	 * equality, and type 2 tests whether it is less. Any other type gives false.
	 */
	public boolean compareGridCell(final int index, int type)
	{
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

	/**
	 * For slot 0, value 3 turns autoMode on and sets hero 0 to rank 60. Value 4 drops hero 0 to
	 * rank 1, turns autoMode off, then rebuilds skills so they are recomputed under the normal
	 * rules. Any other slot number sends the value to setGridCell instead.
	 */
	public final void setCommand(int n, int val)
	{
		if (n == 0)
		{
			if (val == 3)
			{
				PlayerData.autoMode = true;
				// autoMode is set before setRank because setRank ends in rebuildSkills, which
				// reads the flag.
				this.heroes[0].setRank(60);
			}
			else if (val == 4)
			{
				this.heroes[0].setRank(1);
				PlayerData.autoMode = false;
				this.heroes[0].rebuildSkills();
			}
			this.commandSlots[n] = val;
		}
		else
			setGridCell(val);
	}

	public final int[] getCommandSlots()
	{
		return this.commandSlots;
	}

	// 数据存取
	public final void save(DataOutputStream out, int slot) throws Exception
	{
		try
		{
			GameController game = GameController.getInstance();
			MapScene stage = game.getStage();
			PlayerInfo info = BattleConfig.info;
			int i = this.memberInParty.length;
			for (int j = 0; j < i; j++)
				out.writeBoolean(this.memberInParty[j]);
			out.writeInt(stage.getFocusId());
			out.writeByte(game.getPlayTimeBytes()[0]);
			out.writeByte(game.getPlayTimeBytes()[1]);
			out.writeByte(getHero(0).getRank());
			// Also updates the slot summary shown on the scene, using the same values just
			// written.
			GameController.getInstance().scene.setSlotInfo(slot, this.memberInParty,
									   stage.getFocusId(),
									   game.getPlayTimeBytes()[0],
									   game.getPlayTimeBytes()[1],
									   getHero(0).getRank());
			int k = this.commandSlots.length;
			for (int l = 0; l < k; l++)
				out.writeInt(this.commandSlots[l]);
			int i1 = this.memberActive.length;
			for (int j1 = 0; j1 < i1; j1++)
				out.writeBoolean(this.memberActive[j1]);
			out.writeInt(this.playCount);
			out.writeInt(this.gold);
			int k1 = this.skillLevels.length;
			for (int l1 = 0; l1 < k1; l1++)
				out.writeByte(this.skillLevels[l1]);
			int i2 = this.itemCounts.length;
			for (int j2 = 0; j2 < i2; j2++)
				out.writeByte(this.itemCounts[j2]);
			int k2 = this.collectedFlags.length;
			for (int l2 = 0; l2 < k2; l2++)
				out.writeBoolean(this.collectedFlags[l2]);
			int i3 = this.learnedFlags.length;
			for (int j3 = 0; j3 < i3; j3++)
				out.writeBoolean(this.learnedFlags[j3]);
			Actor player = stage.getPlayer();
			out.writeInt(player.getTileX());
			out.writeInt(player.getTileY());
			out.writeInt(player.getFrameCode());
			out.writeInt(PlayerActor.animIndex);
			info.save(out);
			int k3 = this.heroes.length;
			for (int l3 = 0; l3 < k3; l3++)
				this.heroes[l3].save(out);
			for (int i4 = 0; i4 < this.equipSlots.length; i4++)
				out.writeByte(this.equipSlots[i4]);
			for (int i4 = 0; i4 < this.gridStates.length; i4++)
				out.writeByte(this.gridStates[i4]);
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
			int i = this.memberInParty.length;
			for (int j = 0; j < i; j++)
				this.memberInParty[j] = in.readBoolean();
			this.mapId = in.readInt();
			int[] pt = new int[2];
			pt[0] = in.readByte();
			pt[1] = in.readByte();
			game.setPlayTime(pt);
			// The hero 0 rank byte in the header is skipped. The hero's own record restores the
			// rank.
			in.readByte();
			int k = this.commandSlots.length;
			for (int l = 0; l < k; l++)
				this.commandSlots[l] = in.readInt();
			int i1 = this.memberActive.length;
			for (int j1 = 0; j1 < i1; j1++)
				this.memberActive[j1] = in.readBoolean();
			this.playCount = in.readInt();
			this.gold = in.readInt();
			int k1 = this.skillLevels.length;
			for (int l1 = 0; l1 < k1; l1++)
				this.skillLevels[l1] = in.readByte();
			int i2 = this.itemCounts.length;
			for (int j2 = 0; j2 < i2; j2++)
				this.itemCounts[j2] = in.readByte();
			int k2 = this.collectedFlags.length;
			for (int l2 = 0; l2 < k2; l2++)
				this.collectedFlags[l2] = in.readBoolean();
			int i3 = this.learnedFlags.length;
			for (int j3 = 0; j3 < i3; j3++)
				this.learnedFlags[j3] = in.readBoolean();
			this.posX = in.readInt();
			this.posY = in.readInt();
			this.auxA = in.readInt();
			this.auxB = in.readInt();
			info.load(in);
			// Clearing these flags forces the skill and item caches to rebuild from the loaded
			// arrays.
			this.skillsDirty = false;
			this.itemsDirty = false;
			this.collectedDirty = this.learnedDirty = false;
			int k3 = this.heroes.length;
			for (int l3 = 0; l3 < k3; l3++)
				this.heroes[l3].load(in);
			for (int i4 = 0; i4 < this.equipSlots.length; i4++)
				this.equipSlots[i4] = in.readByte();
			for (int i4 = 0; i4 < this.gridStates.length; i4++)
				this.gridStates[i4] = in.readByte();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Brings the game back to a new-game state. Gold starts at the controller's getMaxMoney value
	 * rather than zero.
	 */
	public final void reset()
	{
		int[] iArr = this.commandSlots;
		int i = iArr.length;
		for (int j = 0; j < i; j++)
			iArr[j] = 0;
		for (int j = 0; j < this.gridStates.length; j++)
			this.gridStates[j] = 0;
		clearEquips();
		boolean[] zArr = this.memberActive;
		int k = zArr.length;
		for (int l = 0; l < k; l++)
			zArr[l] = false;
		zArr = this.memberInParty;
		k = zArr.length;
		for (int l = 0; l < k; l++)
			zArr[l] = false;
		this.playCount = 0;
		this.gold = GameController.getInstance().getMaxMoney();
		byte[] bArr = this.skillLevels;
		int m = bArr.length;
		for (int n = 0; n < m; n++)
			bArr[n] = 0;
		bArr = this.itemCounts;
		m = bArr.length;
		for (int n = 0; n < m; n++)
			bArr[n] = 0;
		boolean[] zArr2 = this.collectedFlags;
		m = zArr2.length;
		for (int n = 0; n < m; n++)
			zArr2[n] = false;
		zArr2 = this.learnedFlags;
		m = zArr2.length;
		for (int n = 0; n < m; n++)
			zArr2[n] = false;
		// Marks the position as unset for hasLocation.
		this.posX = this.posY = -1;
		this.skillsDirty = this.itemsDirty = this.collectedDirty = this.learnedDirty = false;
		this.mapId = 0;
		Hero[] hArr = this.heroes;
		int o = hArr.length;
		for (int p = 0; p < o; p++)
			hArr[p].reset();
	}

	/**
	 * Stores the character ids of the active heroes, in hero order. getHeroes also refreshes every
	 * hero's stats as a side effect.
	 */
	public final void refreshActiveFlags()
	{
		int l = 0;
		Hero[] iArr = getHeroes();
		for (int j = 0; j < iArr.length; j++)
			if (getActiveMask()[j])
				l++;
		this.activeIndices = new int[l];
		int k = 0;
		for (int j = 0; j < iArr.length; j++)
			if (getActiveMask()[j])
				this.activeIndices[k++] = GameConstants.characterIds[j];
	}

	/**
	 * Returns true when any party member has more than 1 HP. setHp never lets HP fall below 1.
	 */
	public boolean hasLeveledMember()
	{
		for (int i = 0; i < this.memberInParty.length; i++)
			if (this.memberInParty[i] && getHero(i).getHp() > 1)
				return true;
		return false;
	}
}

package rpg.extend.game;

import rpg.basic.db.DataRecord;
import rpg.basic.info.InfoRecord;
import rpg.basic.info.PlayerInfo;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;

/**
 * 战斗用的固定数值表与查表方法（单例），另含行动顺序的随机打乱与一份静态的记录表。
 */
public class BattleConfig {
	private static BattleConfig instance;

	/** 默认准确率（%）。 */
	private static final int accuracyRates[] = { 95, 80, 90 };
	/** 默认暴击率（%）。 */
	private static final int criticalRates[] = { 5, 3, 5 };

	public static final BattleConfig getInstance() {
		if (instance == null) {
			instance = new BattleConfig();
		}
		return instance;
	}

	/** @return 默认准确率 */
	public final int getAccuracy(int type) {
		return accuracyRates[type];
	}

	/** @return 默认暴击率 */
	public final int getCriticalRate(int type) {
		return criticalRates[type];
	}

	/** 掷 [0,100) 的随机数，大于 accuracy 时返回 true。 */
	public final boolean rollMiss(int accuracy) {
		// rollMiss returns true on a miss-side roll: with accuracy 95 only rolls 96..99 give true,
		// so a true result means the roll exceeded the rate.
		return GameUtil.randomInt(100, true) > accuracy;
	}

	/** 掷 [0,100) 的随机数，小于 criticalRate 时返回 true。 */
	public final boolean rollCritical(int criticalRate) {
		// With criticalRate 5, rolls 0..4 give true, so five of the hundred values count.
		return GameUtil.randomInt(100, true) < criticalRate;
	}

	/** 按 1.5 倍折算：v*150/100（整数运算）。 */
	public final int scale150(int v) {
		// Integer arithmetic truncates: 7 becomes 10 (1050/100), and a value above about 14.3
		// million overflows int before the division.
		return v * 150 / 100;
	}

	/**
	 * 与 {@link #findRow} 查同一行，但把结果复制进内部缓冲并返回该缓冲；
	 * 下一次调用会覆盖其内容。
	 */
	public final int[] copyRow(int key, int unused) {
		// Copies exactly three ints, so every row returned by getBindings must hold at least three
		// entries.
		System.arraycopy(findRow(key, unused), 0, rowBuffer, 0, rowBuffer.length);
		// The same array is returned on every call; callers that keep a row must copy it before
		// calling again.
		return rowBuffer;
	}

	/** copyRow 的复用缓冲。 */
	private int[] rowBuffer = new int[3];

	/** 格子定位表：每行 {x, y, 键}。 */
	public static final int[][] positionTable = { { 218, 90, 0 }, { 234, 120, 2 }, { 277, 105, 3 },
			{ 264, 138, 4 }, { 300, 137, 5 }, { 256, 80, 1 } };

	/** 绑定表：每行 {x, y, 键}。 */
	public static final int[][] bindingTable = { { 90, 81, 1 }, { 68, 108, 0 }, { 36, 122, 2 } };

	public static final int[][] skillTable = { { 6, 15, 14, 13, 12 }, { 6, 12, 14, 13, 12 },
			{ 6, 9, 11, 10, 8 }, { 6, 9, 11, 10, 8 }, { 0, 0, 0, 0, 0 } };

	private static int[][] idTable = { { 1, 150 }, { 2, 151 }, { 3, 152 }, { 4, 153 }, { 5, 154 },
			{ 6, 155 }, { 7, 156 }, { 8, 157 }, { 9, 158 }, { 10, 159 } };

	/**
	 * 在绑定表中找列 [2] == key 的行，找不到返回首行；第二个参数不使用。
	 * 返回的是表中的行本身，调用方不应改写。
	 */
	public final int[] findRow(int key, int unused) {
		int[][] table = getBindings();
		for (int i = 0; i < table.length; i++) {
			if (key == table[i][2]) {
				return table[i];
			}
		}
		// An unknown key silently yields the first row, so callers cannot tell a miss from a match
		// on row 0.
		return table[0];
	}

	/** 在定位表中找列 [2] == key 的行，找不到返回首行。 */
	public int[] findPosition(int key) {
		int[][] table = getPositions();
		for (int i = 0; i < table.length; i++) {
			if (key == table[i][2]) {
				return table[i];
			}
		}
		return table[0];
	}

	/** 返回格子定位表，子类可覆盖。 */
	public int[][] getPositions() {
		return positionTable;
	}

	/** 返回绑定表，子类可覆盖。 */
	public int[][] getBindings() {
		return bindingTable;
	}

	/** 格位 1/3/5 返回 1，其余返回 0。 */
	public static final int isOddSlot(int slot) {
		switch (slot) {
		case 1:
		case 3:
		case 5:
			return 1;
		default:
			return 0;
		}
	}

	/** 0/1 → 0，2/3 → 1，其余 → 2。 */
	public static final int tierOf(int category) {
		switch (category) {
		case 0:
		case 1:
			return 0;
		case 2:
		case 3:
			return 1;
		default:
			return 2;
		}
	}

	/** 按 from 的奇偶与 from-to 的差判断 to 是否可达。 */
	public static final boolean isReachable(int from, int to) {
		// Parity uses Java remainder, so a negative odd from gives -1 and takes the even branch.
		if (from % 2 == 0) {
			// 偶数格：差为 -2、-1、2 时可达
			switch (from - to) {
			case -2:
			case -1:
			case 2:
				return true;
			}
		} else {
			// 奇数格：差为 -2、1、2 时可达
			switch (from - to) {
			case -2:
			case 1:
			case 2:
				return true;
			}
		}
		return false;
	}

	/** slots 中的非空数。 */
	private int count;

	/** 压紧后的战斗位（-1 为空）。 */
	private int[] slots = new int[6];

	/** shuffleOrder 的输出。 */
	private int[] order = new int[6];

	public final int getCount() {
		return count;
	}

	/** 从数据管理器读取类型 4 的记录。 */
	public final DataRecord loadRecord(int listId) {
		return DataManager.getInstance().getRecord(4, listId);
	}

	/**
	 * 把 0..positionCount-1 随机放进 order 的各格，其余格为 -1。
	 * 返回内部数组，下次调用会覆盖。
	 */
	public final int[] shuffleOrder(int positionCount) {
		for (int i = 0; i < order.length; i++) {
			order[i] = -1;
		}
		// Loops until every value is placed; if positionCount exceeds order.length no free slot
		// remains and this never ends.
		for (int value = 0; value < positionCount;) {
			for (int i = 0; i < order.length; i++) {
				// Each free slot is taken on a coin flip, so the outer loop may sweep several
				// times before all values are placed.
				if (order[i] == -1 && GameUtil.randomInt(2, true) < 1) {
					order[i] = value++;
					// Stops inside the sweep so no further slot is filled once the last value is
					// placed.
					if (value >= positionCount) {
						break;
					}
				}
			}
		}
		return order;
	}

	/** 返回 value 在 order 中的格位，找不到返回 0。 */
	public final int indexOfOrder(int value) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == value) {
				return i;
			}
		}
		// A missing value also returns 0, which cannot be told apart from a value found at slot 0.
		return 0;
	}

	public int getSlot(int index) {
		return this.slots[index];
	}

	/** 把 mon 中非 -1 的值压到 slots 起点，count = 非空数，然后打乱顺序。 */
	public final void compact(int mon[]) {
		// This local shadows the count field; the field is rebuilt from zero below.
		int count = mon.length;
		this.count = 0;
		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i] = -1;
		}
		for (int i = 0; i < count; i++) {
			if (mon[i] == -1) {
				continue;
			}
			// More than six non-empty entries overflow slots and throw
			// ArrayIndexOutOfBoundsException.
			this.slots[this.count++] = mon[i];
		}
		// The order is reshuffled on every build, so earlier indexOfOrder results no longer hold.
		shuffleOrder(this.count);
	}

	public static int backgroundOf(int mapId) {
		switch (mapId) {
		case 21:
		case 22:
		case 23:
		case 24:
		case 60:
			return 6;
		case 51:
		case 52:
			return 5;
		}
		return 4;
	}

	public static boolean isSpecial(int id) {
		switch (id) {
		case 7:
		case 12:
		case 16:
		case 21:
			return true;
		}
		return false;
	}

	public static boolean isPassive(int id) {
		switch (id) {
		case 6:
		case 7:
		case 9:
		case 12:
		case 15:
		case 16:
		case 20:
		case 21:
		case 22:
		case 25:
		case 27:
		case 28:
		case 30:
		case 31:
		case 32:
			return true;
		}
		return false;
	}

	/** 小于 5 原样返回，否则返回 4。 */
	public static final int clampLevel(int lv) {
		// Any value of 5 or more becomes 4; negatives pass through unchanged.
		return lv < 5 ? lv : 4;
	}

	/**
	 * 大于 3 返回 1；0 返回 8~10 随机；1 随机返回 7/9/11；2 返回 15；3 返回 14。
	 */
	public static final int rollAttackAnim(int typeId) {
		if (typeId > 3) {
			return 1;
		}
		switch (typeId) {
		case 0:
			// Gives 8, 9 or 10 with equal chance.
			return 8 + GameUtil.randomInt(3, true);
		case 1: {
			int pick = GameUtil.randomInt(3, true);
			if (pick == 0) {
				return 7;
			}
			if (pick == 1) {
				return 9;
			}
			return 11;
		}
		case 2:
			return 15;
		case 3:
			return 14;
		// Reached only for negative type ids.
		default:
			return 8;
		}
	}

	/** 按 typeId 与 anim 取对应值。 */
	public static final int hitFrameOf(int typeId, int anim) {
		if (typeId == 0) {
			return 3;
		} else if (typeId == 1) {
			switch (anim) {
			case 7:
				return 5;
			case 9:
				return 6;
			case 11:
				return 4;
			default:
				return 2;
			}
		} else if (typeId == 2) {
			return 4;
		}
		return 2;
	}

	/** 列出的编号返回 false，其余返回 true。 */
	public static boolean canUse(int listID) {
		switch (listID) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
		case 20:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 62:
		case 63:
			return false;
		default:
			return true;
		}
	}

	/** 在 levelTable 中查 listId 对应的值，找不到返回 -1。 */
	public final int getLevelValue(int listId) {
		int length = levelTable.length;
		for (int i = 0; i < length; i++) {
			if (levelTable[i][0] == listId) {
				return levelTable[i][1];
			}
		}
		return -1;
	}

	private BattleConfig() {
	}

	/** getLevelValue 查的表：每行 {编号, 值}。 */
	private static int[][] levelTable = { { 1, 0x3b }, { 2, 0x3c }, { 3, 0x3d }, { 4, 0x3e },
			{ 5, 0x3f }, { 6, 0x40 } };

	public static void initInfo() {
		info = new PlayerInfo();
	}

	/** 返回记录表，未创建时先创建。 */
	public static final PlayerInfo getInfo() {
		// Created lazily; markInfo does not do this and throws NullPointerException if called
		// before any getInfo or hasInfo.
		if (info == null) {
			initInfo();
		}
		return info;
	}

	public static PlayerInfo info;

	/** 丢弃记录表。 */
	public static final void clearInfo() {
		info = null;
	}

	/** 在 mapId 对应的记录里把 slot 标记为 1。 */
	public static final void markInfo(int mapId, int slot) {
		InfoRecord row = (InfoRecord) info.get(mapId);
		if (row == null) {
			row = new InfoRecord();
		}
		row.put(slot, 1);
		// Stored back so that a newly created row is kept.
		info.put(mapId, row);
	}

	/** mapId 对应的记录里是否有 slot。 */
	public static boolean hasInfo(int mapId, int slot) {
		if (info == null) {
			initInfo();
		}
		InfoRecord row = (InfoRecord) info.get(mapId);
		if (row != null && row.get(slot) != null) {
			return true;
		}
		return false;
	}

	public static final boolean isHeroType(int typeId) {
		return typeId < 4;
	}
}

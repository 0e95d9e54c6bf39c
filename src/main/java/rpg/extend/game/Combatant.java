/*
 * Runs one battle participant: its stats, a command snapshot in props, a grid of candidate target
 * rows, status timers and a ring of floating numbers. runStep first picks a target row through
 * dispatchMode, whose props[1] strategy fills slots from members, then starts the command through
 * dispatchLogic, which puts the unit in the attack state. Each frame, tick advances the hit
 * schedule and, once the frameCount countdown ends, dispatchCommand performs the next props[2]
 * step. Results reach targets when saveProps copies props into the shared static savedProps and
 * passes it to dispatchEvent on every unit of the chosen row. initFromData must run first, since
 * it sets the position key, pose, timers and the no-command marker.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.db.DataRecord;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.gameUtils.UiRenderer;

/**
 * Subclasses supply screen coordinates, how members is refilled (rebuildRows, prepareRows), the
 * normal action and flee moves, skill steps, death handling and reward data.
 */
public abstract class Combatant {

	/**
	 * Holds one of the STATE_ values; isAttacking, isDead and hasFled compare against it, and tick
	 * runs extra logic only in states 2 and 4. No constant uses 1 or 3.
	 */
	protected int state;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_ATTACK = 2;
	protected static final int STATE_DEFEND = 4;
	protected static final int STATE_DEAD = 5;
	protected static final int STATE_FLED = 6;

	/**
	 * initOffsets turns these three into the per-frame drift table of floating numbers.
	 */
	private static final int EFFECT_HEIGHT_SPEED = 3;
	private static final int EFFECT_X_STEP = 5;
	private static final int EFFECT_FRAME_COUNT = 8;

	public static final int[] frameIds = {
		33, 34, 35
	};

	/**
	 * Each row lists candidate targets packed from column 0; row is the one the current command
	 * hits, and rowCount is the number of rows whose column 0 is set. Every builder below starts
	 * with clearSlots.
	 */
	protected Combatant[][] slots = new Combatant[6][6];
	protected int rowCount;
	protected int row;

	/**
	 * Source units for the slot builders, which read only the first memberCount entries.
	 */
	protected Combatant[] members = new Combatant[9];
	protected int memberCount;

	/**
	 * Static, so one buffer serves every instance: each saveProps overwrites it, and every
	 * receiver in a row reads the same array.
	 */
	private static int[] savedProps = new int[22];
	/**
	 * Index meanings as the code uses them: [0] command kind (0 hit, 1 kind-5 record, 2 kind-6
	 * record, 3 set by startGuard, 4 flee, 5 no command), [1] targeting strategy, [2] current step
	 * of the command, [9] accuracy, [11] power as -attack, [12] kind-5 record id, [13] attack at
	 * load time, [16] kind-6 record id, [17] critical flag, [18] position key.
	 */
	protected int[] props = new int[22];

	protected int[] extraProps = new int[14];
	/**
	 * Countdown read by isFrameDone, which decrements first: a value of 4 reports done on the
	 * fourth call, and 0 on the very next call.
	 */
	protected int frameCount;

	/**
	 * While set, dispatchLogic and dispatchCommand ignore props[0]; dispatchInit step 0 applies
	 * tmpProps straight to linkedTarget instead of broadcasting, and step 4 clears the flag.
	 */
	public boolean linked;
	public Combatant linkedTarget;

	public int[] tmpProps = new int[22];

	public int castStep;

	private int[][] targetFlags = new int[1][3];

	protected Animation animation;
	public int typeId;

	/**
	 * setAnim resets frameIndex and loads frameLength; advanceFrame wraps the index back to 0 at
	 * frameLength. animFlags keeps the whole id passed in, animId only its low 16 bits.
	 */
	protected int frameIndex;
	protected short frameLength;
	protected int animFlags;
	protected int animId;
	protected int layer;

	public boolean visible = true;
	private boolean acted = false;

	private int stance = 3;
	private int hitWait = 0;
	/**
	 * Loaded on first draw by drawHitEffect; hitEffectFrame is its own frame counter, separate
	 * from frameIndex.
	 */
	private Animation hitEffect;
	private int hitEffectFrame;

	/**
	 * Cleared by startFlee and restored by finishRound and initFromData; canUseAction requires it.
	 */
	public boolean idle;

	private int dbId;

	private String name;
	protected int maxHp;
	protected int hp;
	protected int maxMp;
	protected int mp;
	protected int maxSp;
	protected int sp;

	public int shakeOffset;
	public int shakeTime;
	public int shakeAmp;

	protected int attack;
	protected int actionGauge;
	protected int defence;
	protected int accuracy;
	protected int criticalRate;
	/**
	 * Key from spawn[2]; the slot builders group and order units by it through BattleConfig.
	 */
	protected int position;

	/**
	 * Turn counters indexed by status: 0 guard (isGuarding), 1 blocks skills (canUseSkills), 2
	 * stun (isStunned), and 3, 5, 15 and 16 stat buffs from applyStatus. A value above 0 means
	 * active.
	 */
	protected int[] statusTimers;
	private int[] statusBuffer;

	/**
	 * Filled once by the static initializer: rows 0 and 1 are the x drift per frame for BattleUnit
	 * and for other units, row 2 the y offset.
	 */
	private static final int[][] offsets = new int[3][8];

	/**
	 * Six-slot ring of floating-number entries, each holding [0] a frame counter, [1] a draw kind
	 * and [3] an amount; effectHead is the next slot to write, so once all six are used the oldest
	 * entry is overwritten.
	 */
	protected int[][] effectQueue = new int[6][];
	protected int effectHead;

	protected BattleScene battle;

	/**
	 * Fixed point with 10 fraction bits, so pixel 40 is stored as 40960; advanceFrame adds velX
	 * and velY each frame, and resetPosition returns to the start values.
	 */
	protected int startX;
	protected int startY;
	protected int posX;
	protected int posY;
	protected int velX;
	protected int velY;

	/**
	 * Parallel arrays: for each i, when hitIndex equals hitFrames[i], tickHit spawns an effect
	 * with hitModes[i], hitAnims[i] and hitSequences[i]. loadDbEntry fills them from the record,
	 * and beginEntrance replaces them with single-entry arrays.
	 */
	public int[] hitModes;
	public int[] hitAnims;
	public int[] hitSequences;
	public int[] hitFrames;
	public int hitIndex;
	public boolean hitActive;

	protected void onEnter() {
		battle.queueTurn();
	}

	/**
	 * The table row is the clamped typeId and the column the pose asked for; callers here use 0
	 * for the idle pose, 2 for death, 3 for the low-hp pose and 4 for guard and move.
	 */
	public final int lookupFrame(int frameId) {
		return BattleConfig.skillTable[BattleConfig.clampLevel(typeId)][frameId];
	}

	/**
	 * props[0] 4 routes dispatchLogic to beginFleeMove and dispatchCommand to updateFlee;
	 * frameCount 4 delays that second call by four ticks.
	 */
	protected final void startFlee() {
		idle = false;
		props[0] = 4;
		frameCount = 4;
	}

	/**
	 * applyStatus index 0 changes no stat; it only starts a one-turn guard timer, or renews it if
	 * still running.
	 */
	protected final void startGuard() {
		state = STATE_DEFEND;
		props[0] = 3;
		applyStatus(0, 0, 0, 1);
	}

	/**
	 * Sets up a plain hit: strategy 3 picks one living target through doRowMove, and the critical
	 * flag is rolled here, once per command rather than per target.
	 */
	protected final void initProps() {
		props[0] = 0;
		props[1] = 3;
		props[9] = getAccuracy();
		props[11] = -attack;
		props[18] = position;
		props[17] = isCriticalHit(criticalRate) ? 1 : 0;
		props[4] = 0;
		props[5] = 0;
		props[6] = 0;
	}

	private final int getAccuracy() {
		return accuracy;
	}

	/**
	 * dbId is stored even when the record is missing, and then props keeps its previous command.
	 * Otherwise field 7 becomes the targeting strategy and [13] freezes attack, which
	 * dispatchSkillResult later scales by.
	 */
	protected final void loadDbEntry(int id, int extra) {
		DataManager data = DataManager.getInstance();
		dbId = id;
		DataRecord record = data.getRecord(5, id);
		if (record == null) {
			System.out.println();
			return;
		}
		props[0] = 1;
		props[1] = record.getInt(7);
		props[12] = id;
		props[13] = attack;

		name = record.getString(0);
		hitModes = record.getIntArray(15);
		hitAnims = record.getIntArray(13);
		hitSequences = record.getIntArray(14);
		hitFrames = record.getIntArray(16);
	}

	/**
	 * Field 2 of the kind-6 record becomes props[1], the targeting strategy read by
	 * dispatchSubMode.
	 */
	protected final void loadSkill(int skillId) {
		DataRecord record = DataManager.getInstance().getRecord(6, skillId);
		int cost = record.getInt(2);
		props[0] = 2;
		props[1] = cost;
		props[16] = skillId;
	}

	protected final void resetRow() {
		row = 0;
	}

	protected final void clearSlots() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				slots[i][j] = null;
			}
		}
	}

	/**
	 * Finds the first row whose leader has another key, or the first empty row, and appends to it.
	 * A side's units have distinct keys, so all of them share row 0 (the whole party, all enemies).
	 * More than six units in one row overflow the index.
	 */
	private final void insertSorted(Combatant unit) {
		Combatant[][] grid = slots;
		int key = unit.getPositionKey();
		int rowIndex = 0;
		while (grid[rowIndex][0] != null && grid[rowIndex][0].getPositionKey() == key) {
			rowIndex++;
		}
		int colIndex = 0;
		while (grid[rowIndex][colIndex] != null) {
			colIndex++;
		}
		grid[rowIndex][colIndex] = unit;
	}

	/**
	 * Gives the unit its own row in column 0; with more than six units the row index overflows.
	 */
	private final void appendRow(Combatant unit) {
		Combatant[][] grid = slots;
		int rowIndex = 0;
		while (grid[rowIndex][0] != null) {
			rowIndex++;
		}
		grid[rowIndex][0] = unit;
	}

	/**
	 * Adds only units whose key can reach the row leader's key. buildSlotsSorted also passes the
	 * leader itself, but no key reaches itself, so the leader is not added twice.
	 */
	private final void addToRow(Combatant unit, int rowIndex) {
		Combatant[][] grid = slots;
		int key = unit.getPositionKey();
		if (!BattleConfig.isReachable(grid[rowIndex][0].getPositionKey(), key)) {
			return;
		}
		int col = 0;
		while (grid[rowIndex][col] != null) {
			col++;
		}
		grid[rowIndex][col] = unit;
	}

	/**
	 * Insertion sort by descending position key over the first memberCount entries; null entries
	 * count as -1 and drift to the end. Keys 2, 5, 1 become 5, 2, 1, and equal keys keep their
	 * order because only strictly smaller keys move.
	 */
	protected final void sortByPosition(Combatant[] units) {
		for (int i = 1; i < memberCount; i++) {
			Combatant key = units[i];
			int j = i;
			while (j > 0 && getPositionOf(units[j - 1]) < getPositionOf(key)) {
				units[j] = units[j - 1];
				j--;
			}
			units[j] = key;
		}
	}

	public int getPositionOf(Combatant unit) {
		if (unit == null) {
			return -1;
		}
		return unit.getPositionKey();
	}

	/**
	 * One unit per row, so chooseRow later picks a single target.
	 */
	protected final void buildSlotsFlat() {
		clearSlots();
		for (int i = 0; i < memberCount; i++) {
			appendRow(members[i]);
		}
	}

	/**
	 * Row i starts with members[i] and then gains every member whose key reaches that leader, so
	 * there are memberCount rows. More than five reaching units would overflow a row.
	 */
	protected final void buildSlotsSorted() {
		clearSlots();
		for (int i = 0; i < memberCount; i++) {
			appendRow(members[i]);
		}
		for (int i = 0; i < memberCount; i++) {
			for (int j = 0; j < memberCount; j++) {
				addToRow(members[j], i);
			}
		}
	}

	/**
	 * Splits members into two buckets by BattleConfig.isOddSlot, at most three each, then copies
	 * the non-empty buckets into rows in bucket order, so an empty first bucket moves the second
	 * into row 0.
	 */
	protected final void buildSlotsByKind() {
		clearSlots();
		Combatant[][] buckets = new Combatant[2][3];
		for (int i = 0; i < memberCount; i++) {
			int key = members[i].getPositionKey();
			int kind = BattleConfig.isOddSlot(key);
			int col = 0;
			while (buckets[kind][col] != null) {
				col++;
			}
			buckets[kind][col] = members[i];
		}
		int slotRow = 0;
		for (int i = 0; i < 2; i++) {
			if (buckets[i][0] != null) {
				slots[slotRow][0] = buckets[i][0];
				slots[slotRow][1] = buckets[i][1];
				slots[slotRow][2] = buckets[i][2];
				slotRow++;
			}
		}
	}

	/**
	 * Same scheme as buildSlotsByKind with three tiers from BattleConfig.tierOf, at most two units
	 * each, giving up to three rows.
	 */
	protected final void buildSlotsByGroup() {
		clearSlots();
		Combatant[][] buckets = new Combatant[3][2];
		for (int i = 0; i < memberCount; i++) {
			int key = members[i].getPositionKey();
			int tier = BattleConfig.tierOf(key);
			int col = 0;
			while (buckets[tier][col] != null) {
				col++;
			}
			buckets[tier][col] = members[i];
		}
		int slotRow = 0;
		for (int i = 0; i < 3; i++) {
			if (buckets[i][0] != null) {
				slots[slotRow][0] = buckets[i][0];
				slots[slotRow][1] = buckets[i][1];
				slotRow++;
			}
		}
	}

	protected final void insertAll() {
		clearSlots();
		for (int i = 0; i < memberCount; i++) {
			insertSorted(members[i]);
		}
	}

	/**
	 * Rows are filled from row 0 with no gaps, so this count is also the range chooseRow draws
	 * from.
	 */
	protected final void countRows() {
		int count = 0;
		for (int i = 0; i < 6; i++) {
			if (slots[i][0] != null) {
				count++;
			}
		}
		rowCount = count;
	}

	/**
	 * Removes dead or fled units from the current row and reports whether any stay; it stops at
	 * the first empty column, so a unit after a gap is not checked. Callers keep the row when true
	 * and rebuild otherwise.
	 */
	protected final boolean pruneRowAlive() {
		boolean hasAlive = false;
		Combatant[] r = slots[row];
		for (int i = 0; i < 6; i++) {
			if (r[i] == null) {
				break;
			}
			if (r[i].isEnabled()) {
				hasAlive = true;
			} else {
				r[i] = null;
			}
		}
		return hasAlive;
	}

	/**
	 * Same as pruneRowAlive except it skips empty columns instead of stopping, so gaps left by
	 * earlier pruning do not hide later units. Returns true when at least one unit is still
	 * enabled.
	 */
	protected final boolean pruneRowDead() {
		boolean allDead = false;
		Combatant[] r = slots[row];
		for (int i = 0; i < 6; i++) {
			if (r[i] == null) {
				continue;
			}
			if (r[i].isEnabled()) {
				allDead = true;
			} else {
				r[i] = null;
			}
		}
		return allDead;
	}

	/**
	 * Like pruneRowAlive, but keeps units by isInteractive.
	 */
	protected final boolean pruneRowIdle() {
		boolean found = false;
		Combatant[] r = slots[row];
		for (int i = 0; i < 6; i++) {
			if (r[i] == null) {
				break;
			}
			if (r[i].isInteractive()) {
				found = true;
			} else {
				r[i] = null;
			}
		}
		return found;
	}

	/**
	 * Called each frame: the hit schedule always advances, then the attack state runs command
	 * steps and the defend state waits out its countdown; other states do nothing more.
	 */
	public final void tick() {
		tickHit();
		switch (state) {
			case STATE_ATTACK:
				tickCommand();
				break;
			case STATE_DEFEND:
				tickDefend();
				break;
		}
	}

	/**
	 * Order matters: targeting fills slots and row, which the action started by dispatchLogic may
	 * read, as snapToTarget does.
	 */
	public final void runStep() {
		dispatchMode();
		dispatchLogic();
	}

	public final boolean isFrameDone() {
		return --frameCount <= 0;
	}

	/**
	 * Only command kinds 3 and 4 move the unit; the subclass decides the spot.
	 */
	public final void refreshPosition() {
		switch (props[0]) {
			case 3:
				posX = getMoveX();
				posY = getMoveY();
				break;
			case 4:
				posX = getAttackX();
				posY = getAttackY();
				break;
		}
	}

	public void resetPosition() {
		posX = startX;
		posY = startY;
		velX = 0;
		velY = 0;
	}

	/**
	 * Only kinds 0 to 2 choose targets; guard, flee and the no-command marker keep the current
	 * slots.
	 */
	public final void dispatchMode() {
		switch (props[0]) {
			case 0:
				dispatchSubMode();
				break;
			case 1:
				dispatchSubMode();
				break;
			case 2:
				dispatchSubMode();
				break;
		}
	}

	/**
	 * Strategies 1, 3, 4, 5 and 6 first keep the current row if it still has a valid unit; 2 and 7
	 * always rebuild. Any other value leaves slots and row unchanged.
	 */
	public final void dispatchSubMode() {
		switch (props[1]) {
			case 1:
				doRowAlive();
				break;
			case 2:
				rebuildAndRoute();
				break;
			case 3:
				doRowMove();
				break;
			case 4:
			case 5:
				doRetreat();
				break;
			case 6:
				doAdvance();
				break;
			case 7:
				stepAndRoute();
				break;
		}
	}

	/**
	 * Groups members by key and draws a random row; differs from stepAndRoute only in which
	 * subclass hook refills members.
	 */
	public final void rebuildAndRoute() {
		rebuildRows();
		insertAll();
		countRows();
		chooseRow();
	}

	public final void stepAndRoute() {
		prepareRows();
		insertAll();
		countRows();
		chooseRow();
	}

	/**
	 * When the row has no enabled unit left, targeting falls back to row 0 of a rebuilt grid:
	 * strategy 5 groups by isOddSlot, strategy 4 by tier. No random draw follows, so row 0 is
	 * always the target.
	 */
	public final void doRetreat() {
		if (pruneRowDead()) {
			return;
		}
		resetRow();
		prepareRows();
		sortByPosition(members);
		if (props[1] == 5) {
			buildSlotsByKind();
		} else {
			buildSlotsByGroup();
		}
	}

	/**
	 * Row 0 is led by the highest key after sorting, plus every member that reaches it.
	 */
	public final void doAdvance() {
		if (pruneRowDead()) {
			return;
		}
		resetRow();
		prepareRows();
		sortByPosition(members);
		buildSlotsSorted();
	}

	/**
	 * Keeps the row while any interactive unit is left in it; otherwise each member gets its own
	 * row and one is drawn at random.
	 */
	public final void doRowAlive() {
		if (pruneRowIdle()) {
			return;
		}
		rebuildRows();
		buildSlotsFlat();
		countRows();
		chooseRow();
	}

	/**
	 * Same as doRowAlive but tests isEnabled and refills members through prepareRows.
	 */
	public final void doRowMove() {
		if (pruneRowAlive()) {
			return;
		}
		prepareRows();
		buildSlotsFlat();
		countRows();
		chooseRow();
	}

	public final void chooseRow() {
		row = GameUtil.randomInt(rowCount, true);
	}

	public void startMoveAnim() {
		playAnim(lookupFrame(4));
	}

	public abstract void updateNormal();

	/**
	 * A linked unit goes to its linked target, otherwise to the first unit of the chosen row.
	 * 163840 is screen x 160 in this fixed point. frameCount 0 makes the next tick continue at
	 * once, and props[2] 2 makes that step beginEntrance.
	 */
	public void snapToTarget() {
		Combatant target;
		if (linked) {
			target = linkedTarget;
		} else {
			target = slots[row][0];
		}
		frameCount = 0;
		if (typeId == 2) {
			posX = 163840;
			posY = target.getTargetY();
		} else {
			posX = target.getBodyWidth();
			posY = target.getTargetY();
		}
		props[2] = 2;
	}

	/**
	 * props[2] 4 makes the next dispatchInit step return to idle.
	 */
	public void startIdle() {
		props[2] = 4;
		frameCount = 0;
		playAnim(lookupFrame(0));
	}

	public void onIdle() {
	}

	/**
	 * One hit is scheduled at the animation's hit frame, and frameCount is the animation length,
	 * so step 0, which delivers the hit through saveProps, runs when the animation ends. Step
	 * order: 1 snapToTarget, 2 here, 0 broadcast and startIdle, 4 returnToIdle.
	 */
	protected void beginEntrance() {
		props[2] = 0;
		int anim = BattleConfig.rollAttackAnim(typeId);
		setHitData(new int[]{1}, new int[]{72}, new int[]{5}, new int[]{BattleConfig.hitFrameOf(typeId, anim)});
		startHit();
		frameCount = animation.getFrameLength(anim);
		playAnim(anim);
		visible = true;
	}

	/**
	 * Sets the attack state first, so tick starts counting frameCount for dispatchCommand. A
	 * passive record waits ten frames and then starts at step 3; any other kind-1 record starts
	 * the skill now.
	 */
	protected void dispatchLogic() {
		state = STATE_ATTACK;
		if (linked) {
			updateNormal();
		} else {
			switch (props[0]) {
				case 0:
					updateNormal();
					break;
				case 1:
					if (BattleConfig.isPassive(props[12])) {
						frameCount = 10;
						props[2] = 3;
					} else {
						startSkill();
					}
					break;
				case 2:
					onIdle();
					break;
				case 3:
					startMoveAnim();
					break;
				case 4:
					beginFleeMove();
					break;
			}
		}
	}

	public abstract void beginFleeMove();

	/**
	 * Runs only in the attack state once frameCount runs out. Idling is skipped if the command
	 * left the unit fled, attacking or dead.
	 */
	private final void tickCommand() {
		if (isFrameDone()) {
			dispatchCommand();
			if (!hasFled() && !isAttacking() && !isDead()) {
				onTurnStart();
				returnToIdle();
			}
		}
	}

	/**
	 * After the step, a unit that is no longer attacking, guarding or dead gets props[0] 5, which
	 * makes isReadyToAct false until a new command is set.
	 */
	private final void dispatchCommand() {
		if (linked) {
			dispatchInit();
		} else {
			switch (props[0]) {
				case 0:
					dispatchInit();
					break;
				case 1:
					updateCommandCase();
					break;
				case 2:
					saveProps();
					resetPosition();
					returnToIdle();
					break;
				case 4:
					updateFlee();
					break;
			}
			if (!isAttacking() && !isGuarding() && !isDead()) {
				props[0] = 5;
			}
		}
	}

	/**
	 * Steps of a kind-1 command: 3 starts the skill, which sets step 1 for onSkillTick; 2 calls
	 * onSkillEnd; 4 broadcasts the record and then either chains onSpecialHit, when sp is above
	 * 15, the record is special and an enemy is active, or returns to the start point and idles; 8
	 * spends one sp per pass and paints the overlay until sp or enemies run out.
	 */
	protected void updateCommandCase() {
		switch (props[2]) {
			case 0:
				playCastStep();
				break;
			case 1:
				onSkillTick();
				break;
			case 2:
				resetCounters();
				onSkillEnd();
				break;
			case 3:
				startSkill();
				break;
			case 4:
				saveProps();
				if (sp > 15 && BattleConfig.isSpecial(props[12]) && battle.anyEnemyActive()) {
					onSpecialHit();
					return;
				}
				resetPosition();
				returnToIdle();
				break;
			case 8:
				if (battle.anyEnemyActive() && consumeSp()) {
					Graphics g = GameController.getGraphics();
					paintOverlay(g);
				} else {
					returnToIdle();
					resetPosition();
				}
				break;
		}
	}

	/**
	 * Returns whether sp is still above 0 after taking one: from 3 it goes 2 (true), 1 (true), 0
	 * (false). At 0 it floors back to 0 and returns false.
	 */
	public boolean consumeSp() {
		sp--;
		if (sp > 0) {
			return true;
		}
		sp = 0;
		return false;
	}

	/**
	 * Plays effect 70 sequence 2 on itself and waits its length before step 1. mp is deducted only
	 * when it covers the record's field 8; special records also take 30 sp.
	 */
	public void startSkill() {
		acted = true;
		int skillId = props[12];
		if (BattleConfig.isPassive(skillId)) {
			battle.beginDarken();
		}
		spawnEffect(1, 70, 2, this, new Combatant[]{this});
		frameCount = Animation.load(70).getFrameLength(2);
		props[2] = 1;
		DataRecord rec = DataManager.getInstance().getRecord(5, skillId);
		if (mp >= rec.getInt(8)) {
			mp -= rec.getInt(8);
		}
		if (BattleConfig.isSpecial(skillId)) {
			sp -= 30;
		}
	}

	protected abstract void onSkillTick();

	protected abstract void onSkillEnd();

	protected abstract void playCastStep();

	/**
	 * Waits three frames, then step 4 broadcasts the result.
	 */
	protected void enterHold() {
		frameCount = 3;
		props[2] = 4;
	}

	public void onSpecialHit() {
	}

	public void onTurnStart() {
	}

	public void paintOverlay(Graphics g) {
	}

	/**
	 * Steps of a plain hit; linked units take this path for every command. Step 0 sets dbId to -1
	 * before broadcasting.
	 */
	private final void dispatchInit() {
		switch (props[2]) {
			case 0:
				if (linked) {
					linkedTarget.applyDamage(tmpProps);
					resetPosition();
				} else {
					dbId = -1;
					saveProps();
					resetPosition();
				}
				startIdle();
				break;
			case 1:
				snapToTarget();
				break;
			case 2:
				resetCounters();
				beginEntrance();
				break;
			case 4:
				if (linked) {
					linked = false;
				}
				returnToIdle();
				break;
		}
	}

	/**
	 * Zeroing velocity stops advanceFrame from moving the unit further.
	 */
	protected void resetCounters() {
		velX = 0;
		velY = 0;
	}

	public void spawnEffect(int mode, int animId, int sequence, Combatant attacker, Combatant[] targets) {
		SpriteEffect[] effects = battle.getEffects();
		// The top bit of sequence carries the mirrored orientation to the effect. The first
		// inactive slot is used, and the effect is silently dropped when all slots are busy.
		if (animation.flipMode > 3) {
			sequence |= 0x80000000;
		}
		for (int i = 0; i < effects.length; i++) {
			if (!effects[i].isActive()) {
				effects[i].start(mode, animId, sequence, attacker, targets);
				break;
			}
		}
	}

	/**
	 * Copies props first, so every receiver reads the same snapshot; each non-null unit in the
	 * chosen row gets dispatchEvent.
	 */
	public void saveProps() {
		System.arraycopy(props, 0, savedProps, 0, props.length);
		int slotLen = slots[row].length;
		for (int i = 0; i < slotLen; i++) {
			if (slots[row][i] != null) {
				slots[row][i].dispatchEvent(savedProps);
			}
		}
	}

	/**
	 * The subclass decides success; on success the fled state takes the unit out of isAlive, and
	 * on failure onFleeFailed puts it back.
	 */
	private final void updateFlee() {
		if (fleeSucceeds()) {
			setFled();
			onFled();
		} else {
			onFleeFailed();
		}
	}

	protected void clearCounters() {
		velX = 0;
		velY = 0;
	}

	public abstract boolean fleeSucceeds();

	private final void setFled() {
		state = STATE_FLED;
	}

	/**
	 * Pose order: guard pose while the guard timer runs, else the low-hp pose if the subclass asks
	 * for it, else the plain idle pose.
	 */
	protected void returnToIdle() {
		state = STATE_IDLE;
		if (isGuarding()) {
			playAnim(lookupFrame(4));
		} else if (showsLowHpPose()) {
			playAnim(lookupFrame(3));
		} else {
			playAnim(lookupFrame(0));
		}
	}

	protected abstract boolean showsLowHpPose();

	/**
	 * When the countdown ends, a linked unit chains its next step at once and queues an entry of
	 * kind 2; otherwise it returns to its start point and idles.
	 */
	private final void tickDefend() {
		if (isFrameDone()) {
			if (linked) {
				runStep();
				int[] order = new int[6];
				order[1] = 2;
				enqueueEffect(order);
			} else {
				returnToIdle();
				resetPosition();
			}
		}
	}

	/**
	 * Dead, fled or guarding units count as able, so a turn never blocks on them.
	 */
	public final boolean canAct() {
		if (!isAlive()) {
			return true;
		}
		if (isGuarding()) {
			return true;
		}
		return isIdleState();
	}

	private final boolean isIdleState() {
		return state == STATE_IDLE;
	}

	private final void clearTargets() {
		for (int i = 0; i < 1; i++) {
			targetFlags[i][0] = -1;
		}
	}

	/**
	 * args[0] is the sender's command kind: 0 hit, 1 kind-5 record, 2 kind-6 record. Other kinds
	 * are ignored.
	 */
	public final void dispatchEvent(int[] args) {
		switch (args[0]) {
			case 0:
				applyDamage(args);
				break;
			case 1:
				dispatchSkillResult(args);
				break;
			case 2:
				applySkill(args);
				break;
		}
	}

	/**
	 * delta is the hp delta just applied: zero or more returns to idle, and a negative delta either
	 * kills or calls onHurt depending on the hp left.
	 */
	private final void afterHpChange(int delta) {
		if (delta >= 0) {
			returnToIdle();
			return;
		}
		if (hp <= 0) {
			enterDeath();
		} else {
			onHurt();
		}
	}

	/**
	 * args is the attacker's props snapshot: [9] accuracy, [11] power, which initProps fills as
	 * -attack, and [17] the critical flag. A negative result is damage.
	 */
	private final void applyDamage(int[] args) {
		int attackerAccuracy = args[9];
		int damage = args[11] + GameUtil.randomInt(3, false);
		BattleConfig cfg = BattleConfig.getInstance();
		// A critical skips both the miss roll and defence, and scales the power through scale150
		// instead.
		if (args[17] == 0) {
			if (cfg.rollMiss(attackerAccuracy)) {
				onMiss();
				return;
			}
			// Math.min keeps the result at 0 or below, so a physical hit never heals. For example,
			// with -12 power plus a roll and defence 4, the result is -8 or lower.
			damage = Math.min(0, damage + defence);
		} else {
			damage = cfg.scale150(damage);
		}
		// A guarding target goes through applyGuardedDamage, so no critical number is shown for
		// it.
		if (isGuarding()) {
			applyGuardedDamage(false, damage);
			return;
		}
		// Only real damage gives sp, through gainSpOnDamage.
		if (damage < 0) {
			gainSpOnDamage();
		}
		if (args[17] == 1) {
			args[17] = 0;
			applyCriticalEffect(0, damage);
		} else {
			applyEffect(0, 0, damage);
		}
		addHp(damage);
		afterHpChange(damage);
	}

	/**
	 * The unit whose turn it is gets 10 sp and this unit 5, both capped at maxSp by addSp.
	 */
	public void gainSpOnDamage() {
		battle.units[battle.currentIndex].addSp(10);
		addSp(5);
	}

	public void applyGuardedDamage(boolean boost, int amount) {
		// Integer division rounds toward zero, so -7 halves to -3. A guarding target takes half
		// damage.
		int halved = amount / 2;
		if (halved < 0) {
			gainSpOnDamage();
		}
		addHp(halved);
		enterRecover();
		applyEffect(0, 0, halved);
		afterHpChange(halved);
	}

	/**
	 * A zero countdown makes tickDefend finish on the next tick.
	 */
	public void enterRecover() {
		state = STATE_DEFEND;
		frameCount = 0;
	}

	private final boolean isCriticalHit(int criticalRate) {
		return BattleConfig.getInstance().rollCritical(criticalRate);
	}

	/**
	 * Uses the same defend state as enterRecover and queues an entry of draw kind 0, which shows
	 * the pair icons instead of a number.
	 */
	public void onMiss() {
		state = STATE_DEFEND;
		frameCount = 0;
		int[] pair = new int[6];
		pair[1] = 0;
		enqueueEffect(pair);
	}

	/**
	 * Only shows the number over each living unit of the row; hp is not changed.
	 */
	public void applyToRow(int amount) {
		for (int i = 0; i < slots[row].length; i++) {
			if (slots[row][i] != null && slots[row][i].isAlive()) {
				slots[row][i].applyEffect(0, 0, amount);
			}
		}
	}

	/**
	 * param becomes the start frame, where a negative value delays drawing. Type 0 picks draw kind
	 * 5 for zero or less and 6 for gains, type 1 kind 7, type 2 kind 8; any other type leaves kind
	 * 0, the pair icons.
	 */
	public void applyEffect(int type, int param, int amount) {
		int[] effect = new int[5];
		effect[0] = param;
		effect[3] = amount;
		switch (type) {
			case 0:
				effect[1] = amount <= 0 ? 5 : 6;
				break;
			case 1:
				effect[1] = 7;
				break;
			case 2:
				effect[1] = 8;
				break;
		}
		enqueueEffect(effect);
	}

	/**
	 * param is ignored; the entry always starts at frame 0 with draw kind 4.
	 */
	public final void applyCriticalEffect(int param, int amount) {
		int[] effect = new int[5];
		effect[1] = 4;
		effect[0] = 0;
		effect[3] = amount;
		enqueueEffect(effect);
	}

	/**
	 * value is record field 10 times the sender's attack at load time over 10: field 15 with
	 * attack 20 gives 30, then -30 plus a roll for a damage kind. A revive record is skipped on
	 * living targets; on a dead one it revives first, and since type 9 is also a heal kind it then
	 * heals.
	 */
	private final void dispatchSkillResult(int[] args) {
		DataManager data = DataManager.getInstance();
		DataRecord rec = data.getRecord(5, args[12]);
		int type = rec.getInt(4);
		int value = rec.getInt(10) * args[13] / 10;
		if (isReviveKind(type)) {
			if (!isDead()) {
				return;
			}
			resetAndRecover();
		}
		if (isDead()) {
			return;
		}
		if (isCureKind(type)) {
			clearSilenceStun();
		}
		if (isBuffKind(type)) {
			applyStatus(type, rec.getInt(10), rec.getInt(10), rec.getInt(6));
		} else if (isAttackKind(type)) {
			setStatusFlag(type, 50, rec.getInt(10), rec.getInt(6));
		} else if (isHealKind(type)) {
			applyHpDelta(type, rec.getInt(10));
		} else if (isDamageKind(type)) {
			// A damage kind negates the value before adding it, so a positive value lowers
			// hp.
			value = -value + GameUtil.randomInt(3, false);
			addHp(value);
			afterHpChange(value);
		}
	}

	private final void resetAndRecover() {
		if (!isDead()) {
			return;
		}
		clearAllStatus();
		returnToIdle();
	}

	/**
	 * Same flow as dispatchSkillResult for kind-6 records, plus effect 71 on the target with
	 * frameCount set to its length. Heal kinds use fields 5, 6 and 7 as tenths of max hp, mp and
	 * sp; the damage kind subtracts field 5 as a flat amount.
	 */
	private final void applySkill(int[] args) {
		DataManager data = DataManager.getInstance();
		DataRecord rec = data.getRecord(6, args[16]);
		int type = rec.getInt(3);
		int value = rec.getInt(5);
		int hpAmount = rec.getInt(5);
		int mpAmount = rec.getInt(6);
		int spAmount = rec.getInt(7);

		if (isReviveKind(type)) {
			if (!isDead()) {
				return;
			}
			resetAndRecover();
		}
		if (isDead()) {
			return;
		}
		spawnEffect(1, 71, 0, this, new Combatant[]{this});
		frameCount = Animation.load(71).getFrameLength(0);
		if (isCureKind(type)) {
			clearSilenceStun();
		}
		if (isBuffKind(type)) {
			applyStatus(type, value, mpAmount, rec.getInt(4));
		} else if (isAttackKind(type)) {
			setStatusFlag(type, 100, value, rec.getInt(4));
		} else if (isHealKind(type)) {
			applyHpDelta(type, hpAmount);
			applyMpDelta(type, mpAmount);
			applySpDelta(type, spAmount);
			afterHpChange(hpAmount);
		} else if (isDamageKind(type)) {
			hpAmount = -hpAmount;
			applyEffect(0, 0, hpAmount);
			addHp(hpAmount);
			afterHpChange(hpAmount);
		}
	}

	public void setHitData(int[] modes, int[] anims, int[] sequences, int[] frames) {
		hitModes = modes;
		hitAnims = anims;
		hitSequences = sequences;
		hitFrames = frames;
	}

	/**
	 * Type 9 is both a revive kind and a heal kind, so a revive also heals.
	 */
	public boolean isReviveKind(int type) {
		switch (type) {
			case 9:
				return true;
			default:
				return false;
		}
	}

	public boolean isCureKind(int type) {
		return type == 12;
	}

	public boolean isDamageKind(int type) {
		switch (type) {
			case 11:
				return true;
			default:
				return false;
		}
	}

	public boolean isBuffKind(int type) {
		switch (type) {
			case 3:
				return true;
			case 5:
				return true;
			case 15:
				return true;
			case 16:
				return true;
			default:
				return false;
		}
	}

	public boolean isAttackKind(int type) {
		switch (type) {
			case 1:
				return true;
			case 2:
				return true;
			default:
				return false;
		}
	}

	public boolean isHealKind(int type) {
		switch (type) {
			case 9:
				return true;
			case 10:
				return true;
			default:
				return false;
		}
	}

	/**
	 * percent is in tenths of maxHp: maxHp 120 and 3 give 36, cut to the missing hp for heals, so
	 * at hp 100 only 20 is added. Type 11 subtracts without a cap and shows the amount as
	 * positive. Zero returns before any effect or pose change.
	 */
	public void applyHpDelta(int type, int percent) {
		if (percent == 0) {
			return;
		}
		int hpDelta = this.maxHp * percent / 10;
		switch (type) {
			case 9:
				if (hp + hpDelta > maxHp) {
					hpDelta = maxHp - hp;
				}
				addHp(hpDelta);
				applyEffect(0, 0, hpDelta);
				returnToIdle();
				break;
			case 10:
				if (hp + hpDelta > maxHp) {
					hpDelta = maxHp - hp;
				}
				addHp(hpDelta);
				applyEffect(0, 0, hpDelta);
				returnToIdle();
				break;
			case 11:
				addHp(-hpDelta);
				applyEffect(0, 0, hpDelta);
				break;
		}
	}

	/**
	 * Only type 10 restores mp, capped at maxMp, with a draw kind 7 number.
	 */
	public void applyMpDelta(int type, int percent) {
		if (percent == 0) {
			return;
		}
		int mpDelta = this.maxMp * percent / 10;
		switch (type) {
			case 10:
				if (mp + mpDelta > maxMp) {
					mpDelta = maxMp - mp;
				}
				addMp(mpDelta);
				applyEffect(1, 0, mpDelta);
				break;
		}
	}

	/**
	 * Only type 10 restores sp, capped at maxSp, with a draw kind 8 number.
	 */
	public void applySpDelta(int type, int percent) {
		if (percent == 0) {
			return;
		}
		int spDelta = this.maxSp * percent / 10;
		switch (type) {
			case 10:
				if (sp + spDelta > maxSp) {
					spDelta = maxSp - sp;
				}
				addSp(spDelta);
				applyEffect(2, 0, spDelta);
				break;
		}
	}

	/**
	 * Zeroes only timers 1 and 2, the skill block and the stun.
	 */
	private final void clearSilenceStun() {
		for (int i = 0; i < 17; i++) {
			switch (i) {
				case 1:
					statusTimers[i] = 0;
					break;
				case 2:
					statusTimers[i] = 0;
					break;
			}
		}
	}

	private final void tickStatus() {
		tickStatusInner();
	}

	private final void tickStatusInner() {
		decrementStatus();
	}

	/**
	 * Each call counts every running timer down by one; onStatusEnd fires once for each that
	 * reaches 0, and this class never restores a stat changed by applyStatus itself.
	 */
	private final void decrementStatus() {
		for (int i = 0; i < 17; i++) {
			if (statusTimers[i] > 0 && --statusTimers[i] == 0) {
				onStatusEnd(i);
			}
		}
	}

	protected abstract void onStatusEnd(int index);

	// ring buffer of floating effect entries
	protected final void enqueueEffect(int[] effect) {
		// After slot 5 the head wraps to 0, so a seventh entry replaces the first.
		effectQueue[effectHead] = effect;
		if (++effectHead >= 6) {
			effectHead = 0;
		}
	}

	private final void clearEffects() {
		for (int i = 0; i < 6; i++) {
			effectQueue[i] = null;
		}
		effectHead = 0;
	}

	/**
	 * drawEffectSlot sets finished entries to null, so this turns true once every shown number has
	 * run its course.
	 */
	public final boolean isEffectQueueEmpty() {
		int i = 0;
		while (i < 6 && effectQueue[i] == null) {
			i++;
		}
		if (i >= 6) {
			return true;
		}
		return false;
	}

	/**
	 * Walks all six slots from effectHead, which is the oldest slot once the ring has wrapped, so
	 * newer entries are drawn on top.
	 */
	private final void drawEffects(Graphics g) {
		int i = effectHead;
		do {
			drawEffectSlot(g, i);
			if (++i >= 6) {
				i = 0;
			}
		} while (i != effectHead);
	}

	private final void drawEffectSlot(Graphics g, int slot) {
		int[][] effects = effectQueue;
		if (effects[slot] == null) {
			return;
		}
		// A negative start frame counts up to 0 before drawing begins, which staggers entries
		// queued together.
		if (effects[slot][0] < 0) {
			effects[slot][0]++;
			return;
		}
		drawEffectFrame(g, effects[slot]);
		// An entry lives for EFFECT_FRAME_COUNT drawn frames. If hp is 0 when it ends, onDeath
		// fires once per finished entry.
		if (++effects[slot][0] >= EFFECT_FRAME_COUNT) {
			if (effects[slot] != null && hp <= 0) {
				onDeath();
			}
			effects[slot] = null;
		}
	}

	private final void drawEffectFrame(Graphics g, int[] effect) {
		int x = effectX(effect[0]);
		int y = effectY(effect[0]);
		// Rewrites the stored amount as its magnitude, so damage and gains both show without a
		// sign.
		if (effect[3] < 0) {
			effect[3] = -effect[3];
		}
		// Kinds 1, 2 and 3 have no case and draw nothing, but their entries still hold a slot for
		// the full lifetime.
		switch (effect[1]) {
			case 0:
				UiRenderer.drawPairIcons(g, x, y);
				break;
			case 4:
				UiRenderer.drawWideNumber(g, x, y, effect[3], 30);
				break;
			case 5:
				UiRenderer.drawWideNumber(g, x, y, effect[3], 0);
				break;
			case 6:
				UiRenderer.drawWideNumber(g, x, y, effect[3], 0);
				break;
			case 7:
				UiRenderer.drawWideNumber(g, x, y, effect[3], 20);
				break;
			case 8:
				GameUtil.drawOutlinedText(g, String.valueOf(effect[3]), x, y, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xFFFFFF);
				break;
		}
	}

	/**
	 * BattleUnit numbers drift left and all others right.
	 */
	private final int effectX(int frame) {
		if (this instanceof BattleUnit) {
			return getScreenX() + offsets[0][frame];
		}
		return getScreenX() + offsets[1][frame];
	}

	private final int effectY(int frame) {
		return getScreenY() + offsets[2][frame];
	}

	// positions are fixed-point with 10 fractional bits
	public final int getScreenX() {
		return posX >> 10;
	}

	public final int getScreenY() {
		return posY >> 10;
	}

	public final int getPosXRaw() {
		return posX;
	}

	public final int getPosYRaw() {
		return posY;
	}

	/**
	 * The only constructor here that allocates the 17 status timers.
	 */
	public Combatant(BattleScene scene) {
		this.battle = scene;
		statusTimers = new int[17];
		statusBuffer = new int[17];
	}

	protected abstract int getBodyWidth();

	protected abstract int getTargetY();

	protected abstract int getAttackX();

	protected abstract int getAttackY();

	protected abstract int getMoveY();

	protected abstract int getMoveX();

	protected abstract int getSkillX();

	protected abstract int getSkillY();

	protected abstract void rebuildRows();

	protected abstract void prepareRows();

	protected abstract void onFled();

	/**
	 * Returns to the start point, tells the battle the escape failed, queues a turn through
	 * onEnter and idles.
	 */
	public void onFleeFailed() {
		resetPosition();
		battle.onEscapeFailed();
		onEnter();
		returnToIdle();
	}

	public void paintBack(Graphics g, int arrowLayer) {
	}

	public void playAnim(int id) {
		setAnim(id);
	}

	public void onBattleStart() {
	}

	protected abstract void onDeath();

	protected abstract void onStartTurn();

	protected abstract void onStartFrame();

	protected abstract void paintExtra(Graphics g);

	protected abstract boolean isDrawn();

	protected abstract boolean isInteractive();

	protected abstract int getExpReward();

	protected abstract int getGoldReward();

	protected abstract int[] getDrops();

	protected abstract boolean sharesExp();

	protected abstract String[][] collectRewards(int exp);

	protected abstract void onSpecialEnd();

	public boolean isHitActive() {
		return hitActive;
	}

	public void startHit() {
		hitIndex = 0;
		hitActive = true;
	}

	public void resetHit() {
		hitIndex = 0;
		hitActive = false;
	}

	/**
	 * Called on every unit when a round ends. startFlee clears idle, and this is where it
	 * comes back, so the unit gets a command in the next command phase. A unit that fell before it
	 * acted drops its command, so it does not act on it when revived.
	 */
	public void finishRound() {
		idle = true;
		props[0] = 5;
		resetHit();
	}

	/**
	 * Counts one per tick from startHit; a frame listed twice spawns twice. Targets are the
	 * current row array itself. With hitFrames {3} the effect fires on the fourth tick, when
	 * hitIndex is 3.
	 */
	public void tickHit() {
		if (!isHitActive()) {
			return;
		}
		for (int i = 0; i < hitFrames.length; i++) {
			if (hitIndex == hitFrames[i]) {
				spawnEffect(hitModes[i], hitAnims[i], hitSequences[i], this, slots[row]);
			}
		}
		hitIndex++;
	}

	/**
	 * Zeroes hp and sp, shows the death pose and calls onDeath; drawEffectSlot may call onDeath
	 * again when a number ends while hp is 0.
	 */
	private final void enterDeath() {
		spawnEffect(1, 72, 1, this, new Combatant[]{this});
		state = STATE_DEAD;
		hp = 0;
		sp = 0;
		playAnim(lookupFrame(2));
		onDeath();
	}

	public abstract void onHurt();

	public final boolean isAttacking() {
		return state == STATE_ATTACK;
	}

	public final boolean isDelayed() {
		return props[2] == 8;
	}

	public final int getMaxHp() {
		return maxHp;
	}

	/**
	 * Clamps to 0..maxHp: hp 5 plus -8 gives 0, and healing never passes maxHp.
	 */
	protected void addHp(int hp) {
		this.hp += hp;
		this.hp = Math.max(0, this.hp);
		this.hp = Math.min(maxHp, this.hp);
	}

	public final int getHp() {
		return hp;
	}

	public final int getMp() {
		return mp;
	}

	public final int getMaxMp() {
		return maxMp;
	}

	protected void addMp(int mp) {
		this.mp += mp;
		this.mp = Math.max(0, this.mp);
		this.mp = Math.min(maxMp, this.mp);
	}

	public final int getSp() {
		return sp;
	}

	public final int getMaxSp() {
		return maxSp;
	}

	private void addSp(int sp) {
		this.sp += sp;
		this.sp = Math.max(0, this.sp);
		this.sp = Math.min(maxSp, this.sp);
	}

	public int getShake() {
		return shakeOffset;
	}

	public void setShake(int time, int amp) {
		this.shakeTime = time;
		this.shakeAmp = amp;
	}

	/**
	 * Each call while shakeTime is not negative counts it down and flips the sign by parity:
	 * setShake(3, 2) gives +2, -2, +2, -2 over four calls, then the offset returns to 0 and the
	 * amplitude clears.
	 */
	public void updateShake() {
		if (shakeTime >= 0) {
			shakeTime--;
			if ((shakeTime & 1) == 0) {
				shakeOffset = shakeAmp;
			} else {
				shakeOffset = -shakeAmp;
			}
		} else {
			shakeOffset = 0;
			shakeAmp = 0;
		}
	}

	public final void resetShake() {
		shakeTime = 0;
		shakeOffset = 0;
	}

	protected final int getPositionKey() {
		return position;
	}

	/**
	 * spawn holds pixel x, pixel y and the position key; x 40 becomes 40960. props[0] 5 keeps the
	 * unit out of isReadyToAct until a command is set.
	 */
	protected final void initFromData(int[] spawn) {
		startX = spawn[0] << 10;
		startY = spawn[1] << 10;
		posX = startX;
		posY = startY;
		position = spawn[2];
		state = STATE_IDLE;
		int idleAnim = lookupFrame(0);
		playAnim(idleAnim);
		clearStatusTimers();
		clearEffects();
		props[0] = 5;
		clearTargets();
		idle = true;
	}

	private final void clearAllStatus() {
		for (int i = 0; i < 17; i++) {
			statusTimers[i] = 0;
		}
	}

	private final void clearStatusTimers() {
		for (int i = 0; i < 17; i++) {
			statusTimers[i] = 0;
		}
	}

	/**
	 * A running timer is only renewed, so a stat is multiplied once per application. percent is in
	 * tenths added to 1: attack 20 with 5 becomes 30, and props[11] becomes -30. Index 0 starts
	 * only the timer.
	 */
	private final void applyStatus(int index, int percent, int percentMp, int duration) {
		int bonus;
		if (statusTimers[index] > 0) {
			statusTimers[index] = duration;
			return;
		}
		switch (index) {
			case 3:
				bonus = defence * (percent + 10) / 10;
				defence = bonus;
				break;
			case 5:
				bonus = attack * (percent + 10) / 10;
				attack = bonus;
				// props[11] mirrors -attack because broadcast snapshots read it as power.
				props[11] = -attack;
				break;
			case 15:
				bonus = maxHp * (percent + 10) / 10;
				maxHp = bonus;
				PartyPanel.getInstance().refreshStats();
				break;
			case 16:
				bonus = maxMp * (percentMp + 10) / 10;
				maxMp = bonus;
				PartyPanel.getInstance().refreshStats();
				break;
		}
		statusTimers[index] = duration;
	}

	/**
	 * Only indices 1 and 2 start a timer; other indices are ignored.
	 */
	private final void setStatusFlag(int index, int percent, int value, int duration) {
		switch (index) {
			case 1:
			case 2:
				statusTimers[index] = duration;
				break;
		}
	}

	public final void tickStatusAll() {
		tickStatus();
	}

	public final void advanceFrame() {
		posX += velX;
		posY += velY;
		frameIndex++;
		if (isFrameEnd()) {
			frameIndex = 0;
		}
	}

	public final boolean isFrameEnd() {
		return frameIndex >= frameLength;
	}

	public final void tickAnim() {
		advanceFrame();
	}

	/**
	 * The same shake is added to x and y. Dead units are drawn by paintAtPos without the status
	 * mark or layer; floating numbers are drawn in every case.
	 */
	public void paintAt(Graphics g, int shake) {
		int x = getScreenX() + shake;
		int y = getScreenY() + shake;
		if (isDead()) {
			paintAtPos(g, x, y);
		} else {
			drawAnim(g, x, y);
			paintLayer(g);
		}
		drawEffects(g);
	}

	protected void paintLayer(Graphics g) {
	}

	public void paintSprite(Graphics g, int arrowLayer) {
		int x = getScreenX();
		int y = getScreenY();
		if (animation.flipMode > 3) {
			UiRenderer.drawBlinkArrows(g, x, y, false, arrowLayer);
		} else {
			UiRenderer.drawBlinkArrows(g, x, y, true, arrowLayer);
		}
	}

	protected abstract void paintAtPos(Graphics g, int x, int y);

	private final void drawAnim(Graphics g, int x, int y) {
		if (animation == null) {
			return;
		}
		// A flipMode above 3 draws mirrored by setting the top bit of the flags. spawnEffect marks
		// the sequence the same way.
		if (animation.flipMode > 3) {
			animation.draw(g, x, y, animFlags | 0x80000000, frameIndex, layer);
		} else {
			animation.draw(g, x, y, animFlags, frameIndex, layer);
		}
		drawHitEffect(g, x, y);
	}

	/**
	 * Shows sequence 1 of animation 104 above the unit while it is stunned or blocked from skills,
	 * one frame per draw; the draw that reaches the end resets the counter without drawing.
	 */
	private final void drawHitEffect(Graphics g, int x, int y) {
		if (hitEffect == null) {
			hitEffect = Animation.load(104);
		}
		int index = -1;
		if (isStunned() || !canUseSkills()) {
			index = 1;
		}
		if (index < 0) {
			return;
		}
		if (hitEffectFrame < hitEffect.getFrameLength(index)) {
			hitEffect.draw(g, x, y - 35, 1, hitEffectFrame++, 0);
		} else {
			hitEffectFrame = 0;
		}
	}

	public final int getPosY() {
		return getPosYRaw();
	}

	public final void paintCore(Graphics g) {
		if (isAttacking()) {
		}
	}

	public final boolean isDead() {
		return state == STATE_DEAD;
	}

	public final boolean hasFled() {
		return state == STATE_FLED;
	}

	public final boolean isGuarding() {
		return statusTimers[0] > 0;
	}

	public final boolean isStunned() {
		return statusTimers[2] > 0;
	}

	public final boolean isAlive() {
		return !isDead() && !hasFled();
	}

	/**
	 * Needs a live, unstunned unit that still holds a command, props[0] not 5.
	 */
	public final boolean isReadyToAct() {
		return isAlive() && !isStunned() && isNotFinished();
	}

	public boolean canUseSkills() {
		return !isDead() && !isStunned() && statusTimers[1] <= 0;
	}

	protected final boolean isNotFinished() {
		return props[0] != 5;
	}

	public final boolean canUseAction() {
		return isAlive() && !isStunned() && idle;
	}

	public final boolean isActive() {
		return isAlive();
	}

	public final boolean isEnabled() {
		return isAlive();
	}

	/**
	 * The low 16 bits pick the sequence and the whole value is kept as draw flags: 0x10002 selects
	 * sequence 2 with flags 0x10002.
	 */
	protected final void setAnim(int index) {
		if (animation == null) {
			return;
		}
		animFlags = index;
		int realIndex = index & 0xffff;
		frameIndex = 0;
		frameLength = animation.getFrameLength(realIndex);
		animId = realIndex;
	}

	static {
		initOffsets();
	}

	/**
	 * h grows by 3 per frame from -17 to 4, so offsets[2] runs -17, -31, -42, -50, -55, -57, -56,
	 * -52: a rise that slows and dips back, while x moves 5 pixels per frame.
	 */
	private static final void initOffsets() {
		int total = 0;
		int x = 0;
		int h = -20;
		int dx1 = -EFFECT_X_STEP;
		int dx2 = EFFECT_X_STEP;
		for (int f = 0; f < EFFECT_FRAME_COUNT; f++) {
			h += EFFECT_HEIGHT_SPEED;
			total += h;
			offsets[0][f] = x + dx1 * f;
			offsets[1][f] = x + dx2 * f;
			offsets[2][f] = total;
		}
	}

	/**
	 * Leaves battle unset and statusTimers null; only the scene constructor allocates the timers.
	 */
	public Combatant() {
	}
}

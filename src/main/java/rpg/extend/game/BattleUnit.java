/*
 * Drives a player hero during battle: loadUnit copies the hero's saved stats into the combatant,
 * and a menu state machine then walks from the command ring through the skill or item list to
 * target selection. Each enterState call pushes the current menuState onto stateStack before
 * switching, and stepBack pops it, so cancelling retraces the same path and a popped -1 rewinds
 * the battle turn. ChoiceBox panels report picks back through onDialogResult, which routes them by
 * menuState. The static autoPlay flag, shared by all units, replays the last command and target
 * without key input. Hp, mp and sp are written back to the hero when rewards are collected.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import rpg.basic.db.DataRecord;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.gameUtils.ChoiceBox;
import rpg.extend.gameUtils.UiRenderer;

public class BattleUnit extends Combatant implements DialogListener {

	private static int counter;

	// 状态机
	private int menuState;
	/**
	 * Holds the menuState values left behind by enterState; onStartFrame clears it and then pushes
	 * -1, so after a fresh start the bottom entry is -1.
	 */
	private IntStack stateStack = new IntStack(4);

	/**
	 * Set as a side effect of findPartner; special skills use it for paired poses and positions.
	 */
	BattleUnit partner;
	ChoiceBox panel;

	public Hero unitStats;

	private boolean randomEncounter;

	/**
	 * Max hp as loaded; isLowHp measures against this, not the maxHp that status effects may
	 * change.
	 */
	private int loadedMaxHp;

	private int subState = 0;

	/**
	 * While delayed, cancel puts the unit back at its start position and idle; otherwise it
	 * retreats one menu level and also turns off the shared auto-play flag for every unit.
	 */
	public void onCancel() {
		clearPanel();
		if (isDelayed()) {
			resetPosition();
			returnToIdle();
		} else {
			stepBack();
			subState = 0;
			setAutoPlay(false);
		}
	}

	private final void clearPanel() {
		panel = null;
	}

	/**
	 * The panel reference is dropped before routing so that a panel opened by the handler is not
	 * cleared afterwards.
	 */
	public void onDialogResult(int index) {
		clearPanel();
		dispatchKey(index);
	}

	/**
	 * Routes a pick by the menu that showed it: 0 skill list, 2 command ring, 3 item list; other
	 * states ignore it.
	 */
	private final void dispatchKey(int key) {
		switch (menuState) {
		case 0:
			chooseSkill(key);
			break;
		case 2:
			handleCommand(key);
			break;
		case 3:
			chooseItem(key);
			break;
		}

		if (isDelayed()) {
			props[2] = 1;
		}
	}

	/**
	 * Command ring order is attack, skills, items, defend, flee; subMode records defend or flee so
	 * runQueue can repeat them during auto-play.
	 */
	private final void handleCommand(int option) {
		switch (option) {
		case 0:
			initProps();
			endTurn();
			break;
		case 1:
			trySkills();
			break;
		case 2:
			openItems();
			break;
		case 3:
			subMode = 3;
			defend();
			break;
		case 4:
			subMode = 4;

			flee();
			break;
		}
	}

	public final void defend() {
		startGuard();
		onEnter();
	}

	/**
	 * Sets battle.state to 1, which also ends isTargetPhase drawing, then advances with runStep.
	 */
	private final void flee() {
		startFlee();
		battle.state = 1;
		runStep();
	}

	protected void onEnter() {
		super.onEnter();
	}

	private final void openItems() {
		PlayerData.getInstance();
		enterState(3);

	}

	/**
	 * Without usable skills the command ring is entered again directly, with no push, so the stack
	 * is unchanged.
	 */
	private final void trySkills() {
		if (canUseSkills()) {
			enterState(0);
		} else {
			enterCommandRing();
		}
	}

	public void onSpecialHit() {
		props[2] = 8;
		panel = ChoiceBox.create(this);
		panel.showDialog();
	}

	/**
	 * index is a position in the hero's skill id list; the skill is loaded at the hero's rank
	 * before target selection.
	 */
	private final void chooseSkill(int index) {
		int skillId = unitStats.getSkillIds()[index];
		pendingSkill = skillId;
		loadDbEntry(skillId, unitStats.getRank());
		endTurn();
	}

	/**
	 * One unit of the item leaves the bag at once; stepping back to the item list, or
	 * returnUnusedItem, adds back the item held in props[16].
	 */
	private final void chooseItem(int index) {
		PlayerData data = PlayerData.getInstance();
		byte[][] entries = data.getSkillEntries();
		byte itemId = entries[index][0];
		pendingItem = itemId;

		loadSkill(itemId);
		data.removeSkillLevel(itemId);
		endTurn();
	}

	private int subMode = 0;

	private int pendingSkill = 0;

	private int pendingItem = 0;

	/**
	 * Builds the candidate target rows for the current targeting mode, counts them, then pushes
	 * into target selection, so cancel returns to whichever menu chose the action.
	 */
	private final void endTurn() {
		prepareTurn();
		countRows();
		enterState(4);
	}

	private final void prepareTurn() {
		// props[1] is the targeting mode: 1 and 2 collect active heroes, 3 to 7 ready enemies; 3
		// to 6 sort by position and then group rows differently, while 2 and 7 insert every
		// member.
		switch (props[1]) {
		case 1:
			rebuildRows();
			buildSlotsFlat();
			break;
		case 2:
			rebuildRows();
			insertAll();
			break;
		case 3:
			prepareRows();
			sortByPosition(members);
			buildSlotsFlat();
			break;
		case 4:
			prepareRows();
			sortByPosition(members);
			buildSlotsByGroup();
			break;
		case 5:
			prepareRows();
			sortByPosition(members);
			buildSlotsByKind();
			break;
		case 6:
			prepareRows();
			sortByPosition(members);
			buildSlotsSorted();
			break;
		case 7:
			prepareRows();
			insertAll();
			break;
		}
	}

	/**
	 * Row confirmed last time; auto-play reuses it as the target.
	 */
	private int savedIndex = 0;
	private static boolean autoPlay = false;

	public static void resetCounter() {
		counter = 0;
	}

	/**
	 * With auto-play on, the saved row is confirmed at once with no key read. Otherwise keys 1 and
	 * 4 move forward, 2 and 8 move back, and 16 confirms and remembers the row; the key is cleared
	 * after each read so one press acts once.
	 */
	private final void handleInput() {
		if (autoPlay) {
			row = savedIndex;
			onEnter();
			return;
		}

		if (GameController.isConfirmKey()) {
			stepBack();
		}

		switch (InputManager.getInstance().getKey()) {
		case 1:
		case 4:
			selectNext();

			break;
		case 2:
		case 8:
			selectPrevious();
			break;
		case 16:
			onEnter();
			savedIndex = row;
			break;
		}
		InputManager.getInstance().clearKey();
	}

	// steps back to the state that was pushed before the current one
	private final void stepBack() {
		// A popped -1 means no menu lies below, so guard is dropped and the battle rewinds the
		// turn; returning to state 3 first restores the item taken by chooseItem.
		switch (popState()) {
		case -1:
			if (isGuarding()) {
				resetFlags();
			}
			cancelInput();
			break;
		case 0:
			enterSkillList();
			break;
		case 2:
			enterCommandRing();
			break;
		case 3:
			returnUsedItem();
			enterItemList();
			break;
		case 4:
			enterTargetSelect();
			break;
		}
	}

	private final void returnUsedItem() {
		PlayerData.getInstance().addSkillLevel(props[16]);
	}

	private final void cancelInput() {
		battle.rewindTurn();
	}

	/**
	 * Wraps around: with rowCount 3, row 2 goes to 0.
	 */
	private final void selectNext() {
		row++;
		if (row > rowCount - 1) {
			row = 0;
		}

	}

	/**
	 * Wraps around: row 0 goes to rowCount - 1, so 2 when there are 3 rows.
	 */
	private final void selectPrevious() {
		row--;
		if (row < 0) {
			row = rowCount - 1;
		}
	}

	private final void openCommandRing() {
		panel = ChoiceBox.create(this);
		panel.showCommandMenu();
	}

	/**
	 * Every skill is listed; those the hero cannot pay for or pair are passed as disabled rather
	 * than left out.
	 */
	private final void openSkillList() {
		DataManager db = DataManager.getInstance();
		int[] skills = unitStats.getSkillIds();
		int count = skills.length;

		boolean[] enabled = new boolean[count];
		for (int i = 0; i < count; i++) {
			DataRecord record = db.getRecord(5, skills[i]);
			enabled[i] = canUseSkill(record, skills[i]);
		}

		panel = ChoiceBox.create(this);
		panel.showList(skills, null, enabled, 2);
	}

	/**
	 * Needs mp and sp at least fields 8 and 9 of the record, so mp 4 against a cost of 5 fails. A
	 * special skill also needs a partner from findPartner, which sets partner as it searches, and
	 * at least 30 sp.
	 */
	public boolean canUseSkill(DataRecord record, int skillId) {
		if (mp < record.getInt(8) || sp < record.getInt(9)) {
			return false;
		}

		if (BattleConfig.isSpecial(skillId)) {
			if (findPartner() == null) {
				return false;
			}

			if (sp < 30) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lists each item kind in the bag with its count, in the same entry order that chooseItem
	 * indexes into.
	 */
	private final void openItemList() {
		PlayerData data = PlayerData.getInstance();
		byte[][] entries = data.getSkillEntries();
		int count = data.getSkillKindCount();

		DataManager db = DataManager.getInstance();

		int[] ids = new int[count];
		int[] nums = new int[count];
		String[] names = new String[count];
		for (int i = 0; i < data.getSkillKindCount(); i++) {
			DataRecord record = db.getRecord(6, entries[i][0]);
			ids[i] = entries[i][0];
			names[i] = record.getString(1).trim();
			nums[i] = data.getSkillLevel(entries[i][0]);
		}

		panel = ChoiceBox.create(this);
		panel.showList(ids, nums, null, 3);
	}

	public void onTurnStart() {
		if (panel != null) {
			panel.close();
			panel = null;
		}
	}

	private final void pushState() {
		stateStack.push(menuState);
	}

	private final int popState() {
		return stateStack.pop();
	}

	private final void popAllStates() {
		stateStack.clear();
	}

	public void playAnim(int index) {
		if (animation.type == 0 && index == 6) {
			int ignored = 0;
		}
		setAnim(index);
	}

	/**
	 * -1 is the value stepBack treats as the bottom of the menu path.
	 */
	public final void clearState() {
		menuState = -1;
		resetFlags();
	}

	/**
	 * The panel is drawn only while menu state 0, 2 or 3 is active, not during target selection.
	 */
	protected void paintExtra(Graphics g) {
		switch (menuState) {
		case 2:
		case 0:
		case 3:
			paintOverlay(g);
			break;
		}
	}

	public void paintOverlay(Graphics g) {
		if (panel == null) {
			return;
		}

		panel.paint(g);
	}

	protected void paintAtPos(Graphics g, int anchorX, int footY) {
		animation.draw(g, anchorX, footY, animFlags, frameIndex, layer);
	}

	/**
	 * Pushes the state being left, not the new one, so stepBack lands on the previous menu;
	 * stepBack itself calls the enter methods directly and pushes nothing.
	 */
	private void enterState(int state) {
		pushState();

		switch (state) {
		case 0:
			enterSkillList();
			break;
		case 2:
			enterCommandRing();
			break;
		case 3:
			enterItemList();
			break;
		case 4:
			enterTargetSelect();
			break;
		}
	}

	private final void enterCommandRing() {
		menuState = 2;
		openCommandRing();
	}

	private final void enterItemList() {
		menuState = 3;
		openItemList();
	}

	private final void enterSkillList() {
		menuState = 0;
		openSkillList();
	}

	private final void enterTargetSelect() {
		menuState = 4;
		resetRow();
		GameUtil.flash(16777011, 60);
	}

	/**
	 * Target markers are drawn only when the battle is in state 0 and this hero is choosing a
	 * target.
	 */
	private boolean isTargetPhase() {
		return battle.state == 0 && menuState == 4;
	}

	public void paintBack(Graphics g, int arrowLayer) {
		if (!isTargetPhase()) {
			return;
		}
		g.setClip(0, 0, 320, 240);
		Combatant[] units = slots[row];
		// In modes 4 and 6, blinking arrows mark every table position linked to the first unit of
		// the selected row; otherwise each unit in the row paints its own marker.
		if (isSpecialMode()) {
			BattleConfig config = BattleConfig.getInstance();
			for (int j = 0; j < BattleConfig.positionTable.length; j++) {
				int p = BattleConfig.positionTable[j][2];

				if (sameGroup(units[0].getPositionKey(), p) || units[0].getPositionKey() == p)
					UiRenderer.drawBlinkArrows(g, config.findPosition(p)[0], config.findPosition(p)[1], false, arrowLayer);
			}
			return;
		}

		for (int j = 0; j < units.length; j++) {
			Combatant u = units[j];
			if (u != null) {
				u.paintSprite(g, arrowLayer);
			}
		}
	}

	/**
	 * Mode 6 links positions that BattleConfig reports reachable, mode 4 links positions of the
	 * same tier, and other modes link none.
	 */
	public boolean sameGroup(int key, int otherKey) {

		if (props[1] == 6) {
			return BattleConfig.isReachable(key, otherKey);
		}

		if (props[1] == 4) {
			return (BattleConfig.tierOf(key) == BattleConfig.tierOf(otherKey));
		}

		return false;
	}

	public boolean isSpecialMode() {
		if (props[1] == 6) {
			return true;
		}

		if (props[1] == 4) {
			return true;
		}

		return false;
	}

	protected boolean showsLowHpPose() {
		return isLowHp();
	}

	/**
	 * Any item still reserved goes back to the bag and the unit starts idle.
	 */
	public void onBattleStart() {
		returnUnusedItem();
		idle = true;
	}

	/**
	 * Only a guarding unit is changed: status timer 0 is zeroed and it goes back to idle.
	 */
	public void resetFlags() {
		if (isGuarding()) {
			statusTimers[0] = 0;
			returnToIdle();
		}
	}

	protected int[] getDrops() {
		return null;
	}

	protected int getGoldReward() {
		return 0;
	}

	protected boolean sharesExp() {
		return !isDead();
	}

	protected int getExpReward() {
		return 0;
	}

	protected boolean isDrawn() {
		return true;
	}

	protected void onSpecialEnd() {
		props[0] = 5;
	}

	/**
	 * Dead heroes still have their values synced but gain no experience, and the result is null.
	 */
	protected String[][] collectRewards(int exp) {
		returnUnusedItem();
		syncData();
		if (!isDead()) {
			return unitStats.gainExp(exp);
		}
		return null;
	}

	// an item reserved by a hero who never used it goes back to the bag
	public void finishRound() {
		returnUnusedItem();
		super.finishRound();
	}

	/**
	 * props[0] of 2 marks a reserved item that was not spent.
	 */
	public void returnUnusedItem() {
		if (props[0] == 2)
			returnUsedItem();
	}

	// 把当前数值写回角色数据
	private final void syncData() {
		unitStats.setHp(hp);
		unitStats.setMp(mp);
		unitStats.setGauge(sp);
	}

	protected void addHp(int amount) {
		super.addHp(amount);
	}

	/**
	 * Integer percent: with loadedMaxHp 250 the limit is 50, so hp 49 counts as low.
	 */
	protected boolean isLowHp() {
		return hp < loadedMaxHp * 20 / 100;
	}

	protected int getBodyWidth() {
		return posX + 51200;
	}

	protected int getTargetY() {
		return posY + 1;
	}

	protected int getAttackX() {
		return posX + 4096;
	}

	protected int getAttackY() {
		return posY + 4096;
	}

	protected int getSkillX() {
		return posX;
	}

	protected int getSkillY() {
		return posY - 27648;
	}

	protected int getMoveX() {
		return posX + 25600;
	}

	protected int getMoveY() {
		return posY + 10240;
	}

	/**
	 * Entries 0 to 3 of getStats become max hp, max mp, attack and defence; max sp is fixed at
	 * 100, while current hp, mp and sp carry over from the saved hero. slot picks the spawn row,
	 * and random decides whether fleeing can succeed.
	 */
	public void loadUnit(int heroIndex, int slot, boolean random) {

		unitStats = PlayerData.getInstance().getHero(heroIndex);
		int heroId = unitStats.getBaseValue();
		typeId = heroId;

		animation = Animation.load("/res/ani.bin", heroId, 1);

		int[] stats = unitStats.getStats();

		maxHp = stats[0];
		maxMp = stats[1];
		loadedMaxHp = maxHp;
		maxSp = 100;

		hp = unitStats.getHp();
		mp = unitStats.getMp();
		sp = unitStats.getGauge();

		attack = stats[2];
		defence = stats[3];
		accuracy = BattleConfig.getInstance().getAccuracy(0);
		criticalRate = BattleConfig.getInstance().getCriticalRate(0);

		int[] spawn = BattleConfig.getInstance().copyRow(slot, 0);
		randomEncounter = random;
		
		initFromData(spawn);

		clearCounters();
	}

	protected void onFled() {
		battle.onEscapeSuccess();
	}

	/**
	 * Random encounters succeed when the roll is below 7; other battles can never be fled.
	 */
	public boolean fleeSucceeds() {
		if (randomEncounter) {
			return (GameUtil.randomInt(10, true) < 7);
		} else {
			return false;
		}
	}

	public void beginFleeMove() {
		refreshPosition();
	}

	protected boolean isInteractive() {
		return true;
	}

	protected void onDeath() {
		battle.requestDefeatCheck();
	}

	/**
	 * Damage is field 10 times attack over ten, so 15 and attack 40 give 60. Each call plays the
	 * next frame and waits its duration; after the last frame the hold pose is set. From the
	 * second call on, each call deals damage divided by the frame count, so with 3 frames calls 2,
	 * 3 and 4 deal 20 each.
	 */
	protected void playCastStep() {
		DataRecord skill = DataManager.getInstance().getRecord(5, props[12]);
		int[] frames = skill.getIntArray(11);
		int damage = (skill.getInt(10) * attack) / 10;
		int kind = skill.getInt(4);

		if (castStep < frames.length) {
			playAnim(frames[castStep]);

			frameCount = animation.getDuration(frames[castStep++]);
		} else {
			castStep++;
			frameCount = 0;
			playAnim(BattleConfig.skillTable[BattleConfig.clampLevel(typeId)][0]);
			enterHold();
			BattleUnit mate = getPartner();
			if (BattleConfig.isSpecial(props[12]) && mate != null) {
				mate.playAnim(lookupFrame(0));
			}
		}

		if (castStep > 1) {
			// Skill 42 replaces the computed damage with 40000 plus a random part.
			if (props[12] == 42) {
				damage = 40000 + GameUtil.randomInt(1000, true);
			}
			if (isDamageKind(kind) && damage > 0) {
				applyToRow(-damage / frames.length);
			}
		}
	}

	/**
	 * A special skill moves this hero and its partner to fixed stage points; other skills step
	 * forward by a fixed offset.
	 */
	protected void onSkillTick() {
		props[2] = 2;
		BattleConfig.getInstance().getAccuracy(0);
		this.frameCount = 0;

		if (BattleConfig.isSpecial(props[12])) {
			posX = 163840;
			posY = 122880;
			if (partner != null) {
				partner.posX = 140288;
				partner.posY = 140288;
			}
		} else {
			posX += 16384;
		}
	}

	public BattleUnit getPartner() {
		return partner;
	}

	/**
	 * Type 0 pairs with the first other hero that can use skills; any other type pairs only with
	 * slot 0, and only when that unit is type 0 and can use skills.
	 */
	public BattleUnit findPartner() {
		if (typeId == 0) {
			for (int i = 1; i < battle.playerUnits.length; i++) {
				if (battle.playerUnits[i].unitStats != null && battle.playerUnits[i].canUseSkills()) {
					partner = battle.playerUnits[i];
					return partner;
				}
			}
		} else {
			if (battle.playerUnits[0].unitStats != null && battle.playerUnits[0].canUseSkills()
					&& battle.playerUnits[0].typeId == 0) {
				partner = battle.playerUnits[0];
				return partner;
			}
		}
		return null;
	}

	/**
	 * Type 2 takes pose 7 after a paired skill; every other type takes 8.
	 */
	public int getPartnerPose() {
		switch (typeId) {
		case 0:
			return 8;
		case 2:
			return 7;
		default:
			return 8;
		}
	}

	protected void onSkillEnd() {
		props[2] = 0;

		frameCount = 0;
		castStep = 0;
		startHit();
		if (BattleConfig.isSpecial(props[12]) && partner != null) {
			partner.playAnim(partner.getPartnerPose());
		}
	}

	/**
	 * Each new input phase discards the old menu path and leaves -1 beneath the command ring.
	 */
	protected void onStartFrame() {
		popAllStates();
		clearState();
		enterState(2);
	}

	/**
	 * Also returns the partner of a special skill, which onSkillTick moved.
	 */
	public void resetPosition() {
		posX = startX;
		posY = startY;
		velX = 0;
		velY = 0;
		Combatant mate = getPartner();
		if (BattleConfig.isSpecial(props[12]) && mate != null) {
			mate.posX = mate.startX;
			mate.posY = mate.startY;
			mate.velX = 0;
			mate.velY = 0;
		}
	}

	/**
	 * A guarding hero only pauses for 3 frames; otherwise it plays the hurt frame and is pushed
	 * back.
	 */
	public void onHurt() {
		if (isGuarding()) {
			frameCount = 3;
		} else {
			playAnim(lookupFrame(1));
			frameCount = 3;
			velX = 2048;
		}
		state = STATE_DEFEND;
	}

	/**
	 * Each cost is taken only when affordable; lacking the sp cost sends the unit back to idle,
	 * and a special skill takes a further 30 sp.
	 */
	public void startSkill() {
		int skillId = props[12];

		if (BattleConfig.isPassive(skillId)) {
			battle.beginDarken();
		}
		spawnEffect(1, 70, 2, this, new Combatant[] { this });

		frameCount = Animation.get(70).getDuration(2);
		props[2] = 1;

		DataRecord skill = DataManager.getInstance().getRecord(5, skillId);

		if (mp >= skill.getInt(8)) {
			mp -= skill.getInt(8);
		}

		if (sp >= skill.getInt(9)) {
			sp -= skill.getInt(9);
		} else {
			resetPosition();
			returnToIdle();
		}

		if (BattleConfig.isSpecial(skillId)) {
			sp -= 30;
		}

	}

	public void onMiss() {
		super.onMiss();
		frameCount = 5;
	}

	/**
	 * With props[17] at 1 the wait is the duration of animation 97; otherwise the unit hides and a
	 * hit effect spawns.
	 */
	public void updateNormal() {
		props[2] = 1;
		if (props[17] == 1) {
			frameCount = Animation.load("/res/ani.bin", 97, 2).getDuration(0);
			frameCount = Animation.get(97).getDuration(0);
		} else {
			frameCount = 3;
			visible = false;
			spawnHitEffect();
		}
	}

	public void snapToTarget() {
		super.snapToTarget();
		frameCount = 3;
		spawnHitEffect();
	}

	public void spawnHitEffect() {
		spawnEffect(1, 72, 2, this, new Combatant[] { this });
	}

	private boolean hasItem(int itemId) {
		return PlayerData.getInstance().getSkillLevel(itemId) > 0;
	}

	/**
	 * Replays a command during auto-play: subState 0 sends option 0 to the current menu, and 2
	 * repeats defend or flee from subMode.
	 */
	private void runQueue() {
		switch (subState) {
		case 0:
			dispatchKey(subState);
			break;
		case 1:
			if (canUseSkills()) {
				chooseSkill(pendingSkill);
				break;
			}
			dispatchKey(0);
			break;
		case 2:
			switch (subMode) {
			case 3:
				defend();
				return;

			case 4:
				flee();
				return;
			default:
				return;
			}
		case 3:
			if (hasItem(pendingItem)) {
				chooseItem(pendingItem);
				break;
			}
			dispatchKey(0);
			break;
		}
	}

	GameController container;

	public BattleUnit(BattleScene b) {
		super(b);
		container = b.getContext();
	}

	public final void release() {
		unitStats = null;
		animation = null;
	}

	protected final void rebuildRows() {
		memberCount = battle.collectActiveHeroes(members);
	}

	protected final void prepareRows() {
		memberCount = battle.collectReadyEnemies(members);
	}

	/**
	 * Restores a stat from the hero's base values when its status ends; the hp and mp maxima also
	 * refresh the party panel, and status 0 returns a living hero to idle.
	 */
	protected final void onStatusEnd(int status) {
		int[] stats = unitStats.getStats();
		switch (status) {
		case 3:
			defence = stats[3];
			return;
		case 5:
			attack = stats[2];
			return;
		case 15:
			maxHp = stats[0];
			addHp(0);
			PartyPanel.getInstance().refreshStats();
			return;
		case 16:
			maxMp = stats[1];
			addMp(0);
			PartyPanel.getInstance().refreshStats();
			return;
		case 0:
			if (isDead()) {
				return;
			}
			returnToIdle();
			return;
		default:
			return;
		}
	}

	/**
	 * Auto-play acts straight from the command ring, and target selection reads keys on each turn
	 * step.
	 */
	protected void onStartTurn() {
		switch (menuState) {
		case 2:
			if (isAutoPlay()) {
				runQueue();
				return;
			}
			break;
		case 4:
			handleInput();
			break;
		}
	}

	public static void setAutoPlay(boolean play) {
		autoPlay = play;
	}

	public static boolean isAutoPlay() {
		return autoPlay;
	}

}

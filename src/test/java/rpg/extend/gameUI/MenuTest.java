/*
 * Drives the game's in-game menu end to end through the headless Game helper. Each test starts a
 * new MIDlet and walks the hero with timed key holds. It talks to NPCs, then opens the menu tabs
 * with the soft keys to check status, equipment, skills, items, quests, shops and saving to and
 * loading from record stores. The static Game instance g is shared by every helper and replaced in
 * fresh(). Private screen state is read with Game.get by field name. GameCore.frame tells which
 * layer shows: 0 the map, 3 a shop, 4 the menu.
 */
package rpg.extend.gameUI;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import module.ekernel.input.InputManager;
import rpg.extend.game.GameCore;
import rpg.extend.game.Hero;
import rpg.extend.game.PlayerData;
import rpg.extend.game.RPGGameMidlet;
import rpg.extend.gameUtils.Alerts;
import rpg.extend.script.ScriptManager;
import testsupport.Game;

/** The in-game menu, its six tabs, shops and saving/loading, played with keys from the map. */
public class MenuTest {
	/**
	 * Reassigned by each fresh() call, so every helper below needs a test to have called fresh()
	 * or joined() first.
	 */
	static Game g;

	/** A new game in the village with the start text closed. */
	static PlayerData fresh() throws Exception {
		// Clears RPGGameMidlet's static gameEngine and the ScreenManager instance left by an
		// earlier test before Game.start creates a new MIDlet.
		Field f = RPGGameMidlet.class.getDeclaredField("gameEngine");
		f.setAccessible(true);
		f.set(null, null);
		f = ScreenManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		g = Game.start();
		g.newGame();
		// skipOpening also closes the village's first text, so the returned PlayerData belongs to
		// a game standing on the map.
		skipOpening();
		return PlayerData.getInstance();
	}

	static void skipOpening() {
		g.skipOpening();
		closeBoxes();
	}

	/** A new game after talking to 无名侠士: 杨欣凝 joins, 铁剑, 500 gold, the book, key items, quest 1. */
	static PlayerData joined() throws Exception {
		PlayerData d = fresh();
		// The NPC on tile (14,16) is faced from its left with RIGHT; the dialogue that follows
		// sets party slot 1, which the assertion checks.
		talk(14, 16, Game.RIGHT);
		closeBoxes();
		assertTrue(d.getPartyMask()[1]);
		return d;
	}

	static GameCore core() {
		return g.controller.getStage();
	}

	static int frame() {
		return core().frame;
	}

	/**
	 * screens is a static array indexed as the tests use it: 0 status, 1 equip, 2 skills, 3 items,
	 * 4 quests, 5 system, and 6 the shop screen that shop() returns.
	 */
	static Object screen(int i) throws Exception {
		Field f = ScreenManager.class.getDeclaredField("screens");
		f.setAccessible(true);
		return ((Object[]) f.get(null))[i];
	}

	static int state(Object o) {
		// ItemMenu keeps its focus level in a field named mode, the other screens in state, so the
		// field is chosen by type.
		return ((Integer) Game.get(o, o instanceof ItemMenu ? "mode" : "state")).intValue();
	}

	static void closeBoxes() {
		// Presses fire while a message box is up or a script runs, at most 30 times so a script
		// that keeps running cannot hang the test; 3 frames after each press let the box advance.
		for (int i = 0; i < 30 && (Game.get(core(), "messageBox") != null || ScriptManager.getInstance().isRunning()); i++) {
			g.press(Game.FIRE, 3);
		}
	}

	/**
	 * Unlike Game.press, keeps the key down for n frames so the hero keeps walking, then runs one
	 * frame after release.
	 */
	static void hold(int key, int n) {
		InputManager.getInstance().keyPressed(key);
		g.frames(n);
		InputManager.getInstance().keyReleased(key);
		g.frames(1);
	}

	/** Walks next to the NPC at tile (tx, ty), facing it with key dir, and presses fire. */
	static void talk(int tx, int ty, int dir) {
		// Aims at the tile centre (tile*16+8), standing 22 pixels off on the side opposite the
		// facing key; tile (14,16) with RIGHT gives x = 224+8-22 = 210, y = 256+8 = 264.
		int x = tx * 16 + 8 + (dir == Game.RIGHT ? -22 : dir == Game.LEFT ? 22 : 0);
		int y = ty * 16 + 8 + (dir == Game.DOWN ? -22 : dir == Game.UP ? 22 : 0);
		walkTo(x, y);
		// Holding the facing key turns the hero toward the NPC before fire talks to it.
		hold(dir, 5);
		g.press(Game.FIRE, 2);
	}

	/** Walks to map pixel (x, y), vertical first. */
	static void walkTo(int x, int y) {
		// Positions carry 10 fraction bits, so >>10 gives pixels; the horizontal distance is
		// measured again after the vertical walk.
		int dy = y - (core().getPlayer().posY >> 10);
		// Walks only when more than 3 pixels off, for (|d|+3)/7 frames, a rounding that treats a
		// frame as about 7 pixels; 46 pixels gives 49/7 = 7 frames.
		if (Math.abs(dy) > 3) hold(dy < 0 ? Game.UP : Game.DOWN, (Math.abs(dy) + 3) / 7);
		int dx = x - (core().getPlayer().posX >> 10);
		if (Math.abs(dx) > 3) hold(dx < 0 ? Game.LEFT : Game.RIGHT, (Math.abs(dx) + 3) / 7);
	}

	/** Talks to the shop NPC at tile (tx, 6) and runs its line until the shop (frame 3) shows. */
	static Object shop(int tx) throws Exception {
		talk(tx, 6, Game.UP);
		// Up to 10 fire presses run the NPC's lines until frame 3 shows; the assertion fails if it
		// never does.
		for (int i = 0; i < 10 && frame() != 3; i++) {
			g.press(Game.FIRE, 3);
		}
		assertEquals(3, frame());
		return screen(6);
	}

	/** Presses a key n times. */
	static void press(int key, int n) {
		for (int i = 0; i < n; i++) {
			g.press(key, 1);
		}
	}

	/** From the map, the system tab (left soft key), then RIGHT to tab i. */
	static Object tab(int i) throws Exception {
		// The left soft key opens the menu on the system tab (5) and RIGHT wraps from 5 to 0, so
		// at most 6 presses reach any tab.
		g.press(Game.SOFT_LEFT, 1);
		assertEquals("menu open", 4, frame());
		for (int n = 0; n < 6 && ScreenManager.currentIndex != i; n++) {
			g.press(Game.RIGHT, 1);
		}
		return screen(i);
	}

	@Test
	public void softKeysOpenQuestAndSystemTabsArrowsCycleSixTabsBackReturns() throws Exception {
		fresh();
		// The right soft key opens the quest tab with its list focused (state 1); pressing it
		// again moves focus to the tab bar (state 0).
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals("menu", 4, frame());
		assertEquals("quest tab", 4, ScreenManager.currentIndex);
		assertEquals("quest list has focus", 1, state(screen(4)));
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals("tab bar", 0, state(screen(4)));
		int[] seen = new int[7];
		for (int i = 0; i < 6; i++) {
			g.press(Game.RIGHT, 1);
			seen[i] = ScreenManager.currentIndex;
		}
		g.press(Game.LEFT, 1);
		seen[6] = ScreenManager.currentIndex;
		// From quest tab 4, six RIGHT presses wrap once through 5, 0, 1, 2, 3, 4, and LEFT steps
		// back to 3.
		assertArrayEquals(new int[] { 5, 0, 1, 2, 3, 4, 3 }, seen);
		assertEquals(4, frame());
		// With the tab bar focused the right soft key leaves the menu for the map.
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals("back to the map", 0, frame());
		g.press(Game.SOFT_LEFT, 1);
		assertEquals(4, frame());
		assertEquals("system tab", 5, ScreenManager.currentIndex);
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(0, frame());
		// The hero moving down proves the map takes input again after the menu closes.
		int y = core().getPlayer().posY;
		hold(Game.DOWN, 3);
		assertTrue("hero walks again", core().getPlayer().posY > y);
	}

	@Test
	public void statusShowsEachPartyMembersSheet() throws Exception {
		PlayerData d = joined();
		Object p = tab(0);
		// Fire opens hero 0's sheet; LEFT and RIGHT step through the joined members, wrapping from
		// the last back to the first.
		g.press(Game.FIRE, 1);
		assertEquals(d.getHero(0).getName(), Game.get(p, "name"));
		g.press(Game.RIGHT, 1);
		assertEquals(d.getHero(1).getName(), Game.get(p, "name"));
		assertEquals(d.getHero(1).getHp(), Game.get(p, "hp"));
		assertEquals(d.getHero(1).getStats()[0], Game.get(p, "maxHp"));
		g.press(Game.RIGHT, 1);
		assertEquals("wraps", d.getHero(0).getName(), Game.get(p, "name"));
		g.press(Game.LEFT, 1);
		assertEquals(d.getHero(1).getName(), Game.get(p, "name"));
	}

	@Test
	public void equipSwapsWithTheWornItemAndRefusesOneAboveRank() throws Exception {
		PlayerData d = joined();
		// Buys one of item 5 at the shop on tile (23,6): sixth row, fire, one UP for a count of 1,
		// fire with 20 frames to finish the trade, then two right soft keys to leave.
		shop(23);
		g.press(Game.FIRE, 1); // buy
		press(Game.DOWN, 5); // 钢剑, rank 4
		g.press(Game.FIRE, 1);
		g.press(Game.UP, 1);
		g.press(Game.FIRE, 20);
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(1, d.getItemCount(5));
		Hero hero = d.getHero(0);
		// Index 2 of getStats() is the value the stat deltas below call attack.
		int attack = hero.getStats()[2];

		Object e = tab(1);
		g.press(Game.FIRE, 1); // weapon slot
		assertEquals(1, state(e));
		g.press(Game.FIRE, 1); // the swords in the bag
		assertEquals(2, state(e));
		// The weapon slot offers item ids 0 and 5 from the bag; statDeltas gives the highlighted
		// item's change against what is worn.
		assertArrayEquals(new int[] { 0, 5 }, (int[]) Game.get(e, "equipIds"));
		assertArrayEquals("铁剑 brings attack +3", new int[] { 0, 0, 3, 0 }, (int[]) Game.get(e, "statDeltas"));
		g.press(Game.FIRE, 1);
		assertEquals(0, hero.getEquipIds()[0]);
		assertEquals(0, d.getItemCount(0));
		assertEquals(attack + 3, hero.getStats()[2]);

		// Equipping item 0 removed it from the bag; the next fire reopens the list, where item 5
		// compares at +3 against the worn item 0.
		g.press(Game.FIRE, 1);
		assertArrayEquals("钢剑 over 铁剑", new int[] { 0, 0, 3, 0 }, (int[]) Game.get(e, "statDeltas"));
		g.press(Game.FIRE, 1);
		// Item 5 needs rank 4, so fire shows the timed popup and leaves both the slot and the bag
		// unchanged.
		assertEquals("4级可用", Game.get(Game.get(e, "popup"), "timedMessage"));
		assertEquals("refused", 0, hero.getEquipIds()[0]);
		assertEquals(1, d.getItemCount(5));
		g.frames(20);

		// With rank raised directly the same press succeeds, and the worn item 0 returns to the
		// bag.
		hero.setRank(4); // as if levelled up
		g.press(Game.FIRE, 1);
		assertEquals(5, hero.getEquipIds()[0]);
		assertEquals("worn sword back in the bag", 1, d.getItemCount(0));
		assertEquals(0, d.getItemCount(5));
	}

	@Test
	public void healSkillCostsMpOnlyWhenItHeals() throws Exception {
		PlayerData d = fresh();
		Hero hero = d.getHero(0);
		// HP 1 gives the heal skill something to restore.
		hero.setHp(1);
		int mp = hero.getMp();
		Object s = tab(2);
		g.press(Game.FIRE, 1);
		PagedList list = (PagedList) Game.get(s, "panel");
		// Moves down at most 3 rows until the selected row's entry in getSkillIds() is 2, the heal
		// skill.
		for (int i = 0; i < 3 && hero.getSkillIds()[list.getSelectedIndex()] != 2; i++) {
			g.press(Game.DOWN, 1); // 回春术
		}
		g.press(Game.FIRE, 1);
		assertEquals("target", 2, state(s));
		g.press(Game.FIRE, 1);
		assertTrue(hero.getHp() > 1);
		// A heal that restores HP costs 5 MP.
		assertEquals(mp - 5, hero.getMp());
		hero.restoreHp();
		g.press(Game.FIRE, 1);
		assertEquals("nothing to heal", mp - 5, hero.getMp());
		// Drains MP by healing from HP 1, at most 9 times, until less than 5 remains; the next try
		// then leaves HP at 1 and MP unchanged.
		for (int i = 0; i < 9 && hero.getMp() >= 5; i++) {
			hero.setHp(1);
			g.press(Game.FIRE, 1);
		}
		hero.setHp(1);
		int left = hero.getMp();
		g.press(Game.FIRE, 1);
		assertEquals("too little MP", 1, hero.getHp());
		assertEquals(left, hero.getMp());
		// Backing out of the target step and firing again, with MP below the cost, yields state 10
		// instead of the target state 2.
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.FIRE, 1);
		assertEquals("no target choice", 10, state(s));
	}

	@Test
	public void itemsUseAConsumableTeachABookOnlyToAMemberAndShowKeyItems() throws Exception {
		PlayerData d = joined();
		// The chest on tile (6,20) adds 3 of item 0.
		talk(6, 20, Game.LEFT); // the chest: 金创药 x3
		closeBoxes();
		Hero yang = d.getHero(1);
		yang.setHp(1);
		yang.setMp(yang.getStats()[1]); // MP full: an item that also gives MP still heals
		// Patches the item record (table 6, row 0) through DataRecord.values in place; index 6 is
		// reset to 0 straight after the use so later reads see the data unchanged.
		Field f = rpg.basic.db.DataRecord.class.getDeclaredField("values");
		f.setAccessible(true);
		Object[] potion = (Object[]) f.get(rpg.extend.db.DataManager.getInstance().getRecord(6, 0));
		potion[6] = 3; // 金创药 given 3/10 of max MP too
		Object m = tab(3);
		PagedList list = (PagedList) Game.get(m, "menu");
		// The first fire enters the consumable row, the second picks its first item and asks for a
		// target; DOWN then picks party member 1.
		g.press(Game.FIRE, 1);
		g.press(Game.FIRE, 1);
		assertEquals("target", 2, state(m));
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		potion[6] = 0;
		assertTrue(yang.getHp() > 1);
		// In these tests getSkillLevel(0) follows the count of item 0: 3 from the chest less 1
		// used.
		assertEquals(2, d.getSkillLevel(0));
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(1, state(m));
		assertEquals("count shown", "x2", ((String[]) Game.get(list, "pageValues"))[0]);

		g.press(Game.RIGHT, 1); // skill books
		d.getPartyMask()[0] = false; // no book in the data belongs to a hero who can be away
		// With hero 0 out of the party the book finds no member to teach, shows a timed tip and
		// stays in learnedIds.
		g.press(Game.FIRE, 1);
		assertEquals("有缘之人还未出现！", Game.get(Game.get(m, "tipBox"), "timedMessage"));
		assertEquals(1, d.getLearnedIds().length);
		g.frames(20);
		d.getPartyMask()[0] = true;
		// Back in the party, the book teaches skill 6 to hero 0 and is used up.
		g.press(Game.FIRE, 1);
		assertTrue("剑谱残页 teaches 葵花剑法", Arrays.toString(d.getHero(0).getSkillIds()).contains("6"));
		assertEquals(0, d.getLearnedIds().length);
		assertTrue(((String) Game.get(Game.get(m, "tipBox"), "timedMessage")).startsWith("使用技能书获得技能"));
		g.frames(20);

		g.press(Game.RIGHT, 1); // key items
		// The third row lists the key items by name.
		assertArrayEquals(new String[] { "黑木令", "书信" }, (String[]) Game.get(list, "pageItems"));
	}

	@Test
	public void questsListTheMainQuestAndTheOpenedSideQuestsWithText() throws Exception {
		fresh();
		g.press(Game.SOFT_RIGHT, 1);
		QuestPanel q = (QuestPanel) screen(4);
		// questLabels[0] holds the quest list's labels; a new game shows one.
		assertEquals(1, q.questLabels[0].length);
		// Two right soft keys: first to the tab bar, then to the map.
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.SOFT_RIGHT, 1);
		talk(14, 16, Game.RIGHT);
		closeBoxes();
		g.press(Game.SOFT_RIGHT, 1);
		assertArrayEquals(new String[] { "买胭脂", "无名侠士" }, q.questLabels[0]);
		// Fire shows an alert of label, colon and text: the first quest's text comes from
		// getDescription(5), the second's from questData[1][1].
		g.press(Game.FIRE, 1);
		assertEquals("买胭脂:" + q.getDescription(5), Game.get(q, "alert"));
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		assertEquals("无名侠士:" + QuestPanel.questData[1][1], Game.get(q, "alert"));
		// Closing the alert returns focus to the quest list (state 1).
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(1, state(q));
	}

	/**
	 * Opens the named record store, creating it if absent, counts its records and closes it; slot
	 * 1 saves to JiangHuWai, slot 2 to JiangHuWai1.
	 */
	static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	static Object dialog() throws Exception {
		return Game.get(screen(5), "dialog");
	}

	/** On the system tab's list, moves to row i and picks it. */
	static void pick(int i) throws Exception {
		PagedList list = (PagedList) Game.get(screen(5), "menu");
		// Only presses DOWN, at most 6 times, then fires on whatever row is selected.
		for (int n = 0; n < 6 && list.getSelectedIndex() != i; n++) {
			g.press(Game.DOWN, 1);
		}
		g.press(Game.FIRE, 1);
	}

	@Test
	public void systemContinuesSavesToTwoSlotsAsksBeforeOverwritingAndLeaves() throws Exception {
		fresh();
		GameMenuScreen s = (GameMenuScreen) tab(5);
		// Fire moves focus from the tab bar into the system list; row 0 closes the menu onto the
		// map.
		g.press(Game.FIRE, 1);
		pick(0);
		assertEquals("continue", 0, frame());

		tab(5);
		g.press(Game.FIRE, 1);
		pick(1);
		// Row 1 opens the save page (state 2); the first fire writes slot 1 at once because it is
		// empty.
		assertEquals("save page", 2, state(s));
		g.press(Game.FIRE, 1);
		assertEquals(1, records("JiangHuWai"));
		assertEquals(0, records("JiangHuWai1"));
		// Firing on the used slot asks before overwriting; the right soft key cancels and writes
		// nothing.
		g.press(Game.FIRE, 1);
		assertEquals("是否覆盖存档?", Game.get(dialog(), "dialogTitle"));
		g.press(Game.SOFT_RIGHT, 1);
		assertNull(dialog());
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		assertNull("empty slot 2 saves at once", dialog());
		assertEquals(1, records("JiangHuWai1"));
		g.press(Game.SOFT_RIGHT, 1);

		// Row 2 opens a ChoiceBox in state 6, the volume gauge; row 3 opens a help page whose text
		// is held by the controller's scene.
		pick(2);
		assertEquals("volume gauge", 6, ((rpg.extend.gameUtils.ChoiceBox) dialog()).state);
		g.press(Game.SOFT_RIGHT, 1);
		assertNull(dialog());
		pick(3);
		assertEquals("help page", 2, state(s));
		assertTrue(((String) Game.get(g.controller.scene, "helpText")).length() > 0);
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(1, state(s));

		// Row 4 asks before leaving: DOWN then fire answers no and keeps state 1; fire alone
		// answers yes, giving controller state 0 and title screen 2.
		pick(4);
		assertEquals("是否返回主菜单", Game.get(dialog(), "dialogTitle"));
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		assertEquals("no: stays", 1, g.state());
		pick(4);
		g.press(Game.FIRE, 1);
		assertEquals("title menu", 0, g.state());
		assertEquals(2, g.menuScreen());

		g.press(Game.FIRE, 1); // new game: "load a save?" no
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		g.until("map", 400, () -> g.state() == 1);
		skipOpening();
		tab(5);
		g.press(Game.FIRE, 1);
		// Row 5 shows the title menu's exit confirmation (screen 17); the right soft key declines
		// and the menu frame stays.
		pick(5);
		assertEquals("exit confirm", 17, g.menuScreen());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals("no: back to the game", 1, g.state());
		assertEquals(4, frame());
	}

	@Test
	public void saveThenLoadFromTheTitleRestoresTheGame() throws Exception {
		PlayerData d = joined();
		talk(6, 20, Game.LEFT); // the chest: 金创药 x3, 100 gold
		closeBoxes();
		tab(3); // a look at the bag
		g.press(Game.SOFT_RIGHT, 1);
		// Changes the save must bring back: weapon slot 0 holds item 0 and member 1 has 7 HP.
		d.getHero(0).replaceEquip(0, 0);
		d.getHero(1).setHp(7);
		walkTo(612, 240);
		// Walking to pixel (612,240) changes map; the run waits for map 3 on the map frame before
		// stepping down.
		g.until("黑木崖", 400, () -> g.state() == 1 && core().getFocusId() == 3 && frame() == 0);
		hold(Game.DOWN, 4);
		int x = core().getPlayer().getTileX(), y = core().getPlayer().getTileY();
		// Play time 1:23 goes into the save card.
		g.controller.setPlayTime(new int[] { 1, 23 });

		tab(5);
		g.press(Game.FIRE, 1);
		pick(1);
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		assertEquals(1, records("JiangHuWai1"));
		// Saving slot 2 fills index 1 of the Alerts slot arrays with rank, place (map 3), hours
		// and minutes.
		assertEquals("card: rank", 1, Alerts.slotRank[1]);
		assertEquals("card: place", 3, Alerts.slotPlace[1]);
		assertEquals("card: hours", 1, Alerts.slotHours[1]);
		assertEquals("card: minutes", 23, Alerts.slotMinutes[1]);
		g.press(Game.SOFT_RIGHT, 1);
		pick(4);
		g.press(Game.FIRE, 1);

		g.press(Game.FIRE, 1); // new game: "load a save?" no
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		g.until("map", 400, () -> g.state() == 1);
		skipOpening();
		// A new game resets gold and the bag, so the values checked after loading can only come
		// from the save.
		assertEquals(0, d.getGold());
		ItemMenu items = (ItemMenu) tab(3);
		assertEquals("new game bag", "[0, 0, 0]", Arrays.toString(new int[] { items.rowTitles[0].length,
				items.rowTitles[1].length, items.rowTitles[2].length }));
		g.controller.showMenuScreen(2); // back to the title

		g.frames(2);
		g.press(Game.RIGHT, 1); // 读取
		g.press(Game.FIRE, 1);
		// Slot index 1 is the second slot; DOWN moves there only when the cursor is not already on
		// it.
		if (g.controller.scene.getSlotIndex() != 1) {
			g.press(Game.DOWN, 1);
		}
		g.press(Game.FIRE, 1);
		g.press(Game.FIRE, 1); // yes
		g.until("map", 400, () -> g.state() == 1);
		assertEquals(3, core().getFocusId());
		assertEquals(x, core().getPlayer().getTileX());
		assertEquals(y, core().getPlayer().getTileY());
		assertArrayEquals(new boolean[] { true, true, false, false }, d.getPartyMask());
		assertEquals(0, d.getHero(0).getEquipIds()[0]);
		assertEquals(7, d.getHero(1).getHp());
		// 600 gold is 500 from joining plus 100 from the chest.
		assertEquals(600, d.getGold());
		assertEquals(3, d.getSkillLevel(0));
		assertEquals(5, d.getCommandSlots()[0]);
		assertEquals(1, d.getGrid()[1]);
		assertArrayEquals(new byte[] { 1, 23 }, g.controller.getPlayTimeBytes());
		// rowTitles holds one array per bag row: item 0, the one book and the two key items give
		// 1, 1, 2.
		items = (ItemMenu) tab(3);
		assertEquals("loaded bag", "[1, 1, 2]", Arrays.toString(new int[] { items.rowTitles[0].length,
				items.rowTitles[1].length, items.rowTitles[2].length }));
	}

	/**
	 * The trade screen's timed message text, or null while no message box shows.
	 */
	static String message(Object trade) {
		Object box = Game.get(trade, "messageDialog");
		return box == null ? null : (String) Game.get(box, "timedMessage");
	}

	@Test
	public void shopFromAScriptBuysAndSellsWithinMoneyLimitAndStockThenTheScriptGoesOn() throws Exception {
		PlayerData d = joined();
		// Shop 20 sells consumables; the script that opened it stays running while it shows.
		Object t = shop(20); // 药铺: consumables
		assertTrue(ScriptManager.getInstance().isRunning());
		g.press(Game.FIRE, 1); // buy
		g.press(Game.FIRE, 1); // 金创药, 20 each
		press(Game.UP, 2);
		// Two at 20 each take gold from 500 to 460.
		g.press(Game.FIRE, 1);
		assertEquals(460, d.getGold());
		assertEquals(2, d.getSkillLevel(0));
		assertEquals("交易成功!", message(t));
		g.frames(20);

		g.press(Game.FIRE, 1);
		// With 460 gold, UP stops at 460/20 = 23 and shows the not-enough-money message.
		press(Game.UP, 30);
		assertEquals("money allows 23", 23, Game.get(t, "quantity"));
		assertEquals("钱不够了!", message(t));
		g.frames(20);
		d.addGold(5000);
		// With 5460 gold the cap is the carry limit: 99 less the 2 held gives 97; DOWN lowers it
		// by one.
		press(Game.UP, 80);
		assertEquals("99 held at most", 97, Game.get(t, "quantity"));
		assertNull(message(t));
		g.press(Game.DOWN, 1);
		assertEquals(96, Game.get(t, "quantity"));
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.SOFT_RIGHT, 1);

		// Selling: UP stops at the 2 held, and selling them gives 5460 + 2*10 = 5480, so each
		// sells back at 10.
		g.press(Game.DOWN, 1); // sell
		g.press(Game.FIRE, 1);
		g.press(Game.FIRE, 1);
		press(Game.UP, 5);
		assertEquals("stock allows 2", 2, Game.get(t, "quantity"));
		g.press(Game.FIRE, 1);
		assertEquals(5480, d.getGold());
		assertEquals(0, d.getSkillLevel(0));
		g.frames(20);
		g.press(Game.SOFT_RIGHT, 1);
		g.press(Game.SOFT_RIGHT, 1);
		// Leaving the shop returns to the map, and within 2 frames the script runs to its end.
		assertEquals("map", 0, frame());
		g.frames(2);
		assertFalse("script ran on to its end", ScriptManager.getInstance().isRunning());
	}
}

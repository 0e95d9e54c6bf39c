package rpg.extend.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import module.ekernel.input.InputManager;
import rpg.basic.actor.Actor;
import rpg.basic.scene.MapScene;
import rpg.extend.db.DataManager;
import rpg.extend.gameUI.PagedList;
import rpg.extend.gameUtils.ChoiceBox;
import rpg.extend.script.ScriptManager;
import testsupport.Game;

/**
 * Battles on the cliff (scene 3), driven frame by frame with keys. The tests share one game: the
 * first battle is the cliff's roaming monster, the script test talks to the 黑衣人, and while the
 * monster is away (it stays away after its fight) a battle starts from the cliff's encounter list
 * through GameCore.startMonsterBattle, as the monster starts it. The game-over test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Shared by every test; NAME_ASCENDING order makes each test start where the previous one left
	 * the game.
	 */
	static Game g;
	static PlayerData d;
	static BattleScene b;

	static void hold(int key, int n) {
		InputManager.getInstance().keyPressed(key);
		g.frames(n);
		// The release is followed by one frame so the game sees it before the next input.
		InputManager.getInstance().keyReleased(key);
		g.frames(1);
	}

	/** Each key pressed for one frame. */
	static void keys(int... ks) {
		for (int k : ks) g.press(k, 0);
	}

	/** Walks toward map pixel (x, y) in 7-px steps: across first if xFirst, else down first. */
	static void walkTo(int x, int y, boolean xFirst) {
		PlayerActor p = g.controller.getStage().getPlayer();
		// Pass 1 is the vertical leg, passes 0 and 2 horizontal: xFirst walks x, y, then x again;
		// otherwise y, then x.
		for (int pass = xFirst ? 0 : 1; pass < 3; pass++) {
			// Positions are fixed point with 10 fraction bits: posX 215040 is pixel 210.
			int v = pass == 1 ? y - (p.posY >> 10) : x - (p.posX >> 10);
			int k = pass == 1 ? (v < 0 ? Game.UP : Game.DOWN) : (v < 0 ? Game.LEFT : Game.RIGHT);
			// (|v|+3)/7 frames at 7 px each: v 24 gives 3 frames (21 px); 3 px or less is left as
			// it is.
			if (Math.abs(v) > 3) hold(k, (Math.abs(v) + 3) / 7);
		}
	}

	static Object mapBox() {
		return Game.get(g.controller.getStage(), "messageBox");
	}

	static void talk() {
		// FIRE at least once, then again while a box is open or a script runs, at most 20 times.
		for (int i = 0; i < 20 && (i == 0 || mapBox() != null || ScriptManager.getInstance().isRunning()); i++)
			g.press(Game.FIRE, 3);
	}

	/** A new game with the opening skipped and 杨欣凝 recruited from the 无名侠士, on the cliff. */
	static void toCliff() throws Exception {
		// Only the first caller builds the game; later tests reuse it as they find it.
		if (g == null) {
			g = Game.start();
			g.newGame();
			d = PlayerData.getInstance();
			g.skipOpening();
			talk();
			walkTo(210, 264, false);
			hold(Game.RIGHT, 5);
			talk();
			assertEquals(2, d.countPartyMembers());
			walkTo(612, 240, false);
			g.until("cliff", 60, () -> g.controller.getStage().getFocusId() == 3 && g.state() == 1);
		}
	}

	/** Heroes healed, then a battle up to hero 0's command ring. */
	static void fight() throws Exception {
		toCliff();
		// A battle left over from an earlier step is reused rather than a new one started.
		if (g.state() != 2) {
			d.getHero(0).restoreHpMp();
			d.getHero(1).restoreHpMp();
			Actor m = null;
			for (Object o : MapScene.actors.values()) if (o instanceof RoamingActor) m = (Actor) o;
			// Walks at the monster again and again, at most 60 times, until touching it starts the
			// battle.
			for (int i = 0; m != null && i < 60 && g.state() == 1; i++) {
				walkTo(m.posX >> 10, m.posY >> 10, false);
				g.frames(1);
			}
			// No roaming monster left, so the encounter list is used instead.
			if (m == null) g.controller.getStage().startMonsterBattle(new int[] { 0, 1 }, 2);
		}
		b = BattleScene.getInstance();
		awaitRing(0);
	}

	static BattleUnit hero(int i) {
		return b.playerUnits[i];
	}

	static int menuState(int i) {
		return ((Integer) Game.get(hero(i), "menuState")).intValue();
	}

	static boolean commanding(int i) {
		return g.state() == 2 && b.state == 0 && b.currentIndex == i && menuState(i) == 2 && hero(i).panel != null;
	}

	static void awaitRing(int i) {
		g.until("command ring of hero " + i, 800, () -> commanding(i));
	}

	/** Until hero 0's action is over (the wait before the next unit). */
	static void afterHero0() {
		g.until("hero 0's action", 300, () -> b.state == 11 && b.currentIndex == 0);
	}

	/**
	 * Ring entry n (0 attack, 1 skill, 2 item, 3 defend, 4 flee); LEFT turns the ring forward.
	 * First the enemies' flee and item actions (100, 101) get chance 0, so no battle here ends or
	 * heals by chance.
	 */
	static void ring(int n) {
		for (EnemyActor e : foes()) {
			int[] ids = (int[]) Game.get(e, "skillIds"), p = (int[]) Game.get(e, "skillChances");
			// Ids 100 and up (flee, item) get chance 0; lower ids keep theirs.
			for (int i = 0; i < ids.length; i++) p[i] = ids[i] < 100 ? p[i] : 0;
		}
		for (int i = 0; i < n; i++) keys(Game.LEFT);
		keys(Game.FIRE);
	}

	/** Moves the open list's cursor down to the index and picks it. */
	static void pick(int index) {
		Object list = Game.get(ChoiceBox.instance, "choiceList");
		// At most 40 DOWN presses; if the index is never reached, FIRE picks whatever is selected.
		for (int i = 0; i < 40 && ((PagedList) list).getSelectedIndex() != index; i++) keys(Game.DOWN);
		keys(Game.FIRE);
	}

	/** Picks a consumable in the bag list (which shows the bag in its own order). */
	static void pickItem(int id) {
		int i = 0;
		while (d.getSkillEntries()[i][0] != id) i++;
		pick(i);
	}

	/** Picks a skill in the commanding hero's list (ids in tools/make_res.py). */
	static void pickSkill(int id) {
		int i = 0;
		while (hero(b.currentIndex).unitStats.getSkillIds()[i] != id) i++;
		pick(i);
	}

	static List<EnemyActor> foes() {
		List<EnemyActor> list = new ArrayList<EnemyActor>();
		for (Combatant u : b.units) if (u instanceof EnemyActor && u.isAlive()) list.add((EnemyActor) u);
		return list;
	}

	/** The enemy's skill ids and chances (in tenths) replaced. */
	static void skills(EnemyActor e, int[] ids, int[] chances) throws Exception {
		Field f = EnemyActor.class.getDeclaredField("skillIds"), c = EnemyActor.class.getDeclaredField("skillChances");
		f.setAccessible(true);
		c.setAccessible(true);
		f.set(e, ids);
		c.set(e, chances);
	}

	/** Runs the action phase that follows the commands, or until stop holds. */
	static void playRound(BooleanSupplier stop) {
		// First until the actions begin (state leaves 0), then until the next command phase (state
		// 0 again).
		g.until("the actions", 200, () -> b.state != 0 || g.state() != 2 || stop.getAsBoolean());
		g.until("the round", 800, () -> b.state == 0 || g.state() != 2 || stop.getAsBoolean());
	}

	/** Both heroes guard, round after round, until done holds. */
	static void guardUntil(String what, int rounds, BooleanSupplier done) {
		for (int r = 0; r < rounds && g.state() == 2 && !done.getAsBoolean(); r++) {
			g.until("a command", 800, () -> commanding(0) || commanding(1) || g.state() != 2 || done.getAsBoolean());
			while (commanding(0) || commanding(1)) ring(3);
			playRound(done);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Enemies at 1 HP, heroes attack, popups closed until the map is back; the popups' lines. */
	static String win() {
		String text = "";
		for (int i = 0; i < 3000 && g.state() == 2; i++) {
			// Capped every frame, so any hit that lands kills.
			for (EnemyActor e : foes()) e.hp = Math.min(e.hp, 1);
			// && binds tighter than ||: whichever hero's turn it is attacks.
			if (b.currentIndex == 0 && commanding(0) || b.currentIndex == 1 && commanding(1)) {
				ring(0);
				keys(Game.FIRE);
			} else if (BattleScene.popup != null) {
				text += popupText();
				keys(Game.FIRE);
			} else {
				g.frames(1);
			}
		}
		assertEquals(1, g.state());
		return text;
	}

	/** The battle popup's lines, each followed by "|". */
	static String popupText() {
		Object p = BattleScene.popup;
		// State 1 shows one timed message; otherwise the option lines are collected.
		if (((Integer) Game.get(p, "state")).intValue() == 1) return Game.get(p, "timedMessage") + "|";
		String s = "";
		for (int i = 0; i < ((Integer) Game.get(p, "optionCount")).intValue(); i++) s += ((String[]) Game.get(p, "options"))[i] + "|";
		return s;
	}

	/** After a frame, the target arrows (sprite set 78, one colour) mark unit on and not unit off. */
	static boolean marks(Combatant on, Combatant off) {
		g.frames(1);
		return marked(on) && !marked(off);
	}

	/** An arrow above the unit's top right, or at its foot's left. */
	static boolean marked(Combatant u) {
		int x = u.getScreenX(), y = u.getScreenY();
		Image s = g.screen();
		return found(s, x + 18, y - 70, 18, 18) || found(s, x - 20, y, 12, 6);
	}

	static boolean found(Image img, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		// The width read is clamped at the screen's right edge, 320; the scan stride stays w.
		img.getRGB(px, 0, w, x, y, Math.min(w, 320 - x), h);
		// The arrow colour, with alpha ignored.
		for (int p : px) if ((p & 0xFFFFFF) == 0x38B080) return true;
		return false;
	}

	/** The enemy position keys where in holds, in BattleConfig.positionTable's order. */
	static String where(IntPredicate in) {
		String s = "";
		// p[2] is the position key, taken in table order so both sides of a compare line up.
		for (int[] p : BattleConfig.positionTable) s += in.test(p[2]) ? p[2] : "";
		return s;
	}

	/**
	 * The commanding hero picks the skill; each choice is every enemy of one column (mode 4), line
	 * (5) or cross (6), and its arrows (the lower ones, drawn alone) mark the whole column or cross,
	 * or the line's enemies.
	 */
	static void areas(int skill) {
		BattleUnit h = hero(b.currentIndex);
		ring(1);
		pickSkill(skill);
		for (int i = 0; i < h.rowCount; i++, keys(Game.LEFT)) {
			Combatant[] r = h.slots[h.row];
			int k = r[0].getPositionKey(), m = h.props[1];
			// Mode 4: same tier; 5: same odd/even slot; otherwise the key itself or any position
			// reachable from it.
			IntPredicate in = p -> m == 4 ? BattleConfig.tierOf(p) == BattleConfig.tierOf(k)
					: m == 5 ? BattleConfig.isOddSlot(p) == BattleConfig.isOddSlot(k) : p == k || BattleConfig.isReachable(k, p);
			IntPredicate foe = p -> foes().stream().anyMatch(e -> e.getPositionKey() == p);
			// The choice must hold exactly the living enemies inside the area.
			assertEquals(where(p -> in.test(p) && foe.test(p)),
					where(p -> Arrays.stream(r).anyMatch(u -> u != null && u.getPositionKey() == p)));
			Image img = Image.createImage(320, 240);
			h.paintBack(img.getGraphics(), 0);
			// Column and cross arrows mark every position in the area, even empty ones; line
			// arrows only the enemies.
			assertEquals(where(p -> in.test(p) && (m != 5 || foe.test(p))), where(p -> {
				int[] c = BattleConfig.getInstance().findPosition(p);
				return found(img, c[0] - 20, c[1] - 6, 12, 12);
			}));
		}
		// Two backs: out of the target choice, then out of the skill list.
		keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
	}

	@Test
	public void t1_commandRing() throws Exception {
		fight();
		BattleUnit h0 = hero(0);
		// Item: the consumable leaves the bag when chosen and comes back when the choice is backed out
		d.addSkillLevel(0);
		// One pill added first so the bag holds at least one.
		int pills = d.getSkillLevel(0);
		ring(2);
		pickItem(0);
		assertEquals(4, menuState(0));
		// The item leaves the bag as soon as it is chosen (menu state 4), before the turn runs.
		assertEquals(pills - 1, d.getSkillLevel(0));
		keys(Game.SOFT_RIGHT);
		assertEquals(3, menuState(0));
		assertEquals(pills, d.getSkillLevel(0));
		keys(Game.SOFT_RIGHT);
		assertEquals(2, menuState(0));
		// Skill: a silenced hero stays on the ring; 双剑合璧 (a 30-SP combo) is refused at 0 SP
		h0.statusTimers[1] = 1;
		ring(1);
		assertEquals(2, menuState(0));
		h0.statusTimers[1] = 0;
		h0.sp = 0;
		ring(1);
		pickSkill(7);
		// At 0 SP the combo is refused (state 0); skill 1 then moves on to target choice (4).
		assertEquals(0, menuState(0));
		pickSkill(1);
		assertEquals(4, menuState(0));
		keys(Game.FIRE);
		assertTrue(commanding(1));
		// the right soft key steps back from hero 1's ring to hero 0, who chooses 火球术 (5 MP) again
		keys(Game.SOFT_RIGHT);
		assertTrue(commanding(0));
		int mp = h0.mp;
		ring(1);
		pickSkill(1);
		keys(Game.FIRE);
		// Defend: hero 1 guards for this round
		ring(3);
		assertTrue(hero(1).isGuarding());
		playRound(() -> false);
		// MP falls by 5 only once, so the first choice was replaced when the hero chose again, not
		// added.
		assertEquals(mp - 5, h0.mp);
		assertFalse(hero(1).isGuarding());
		win();
	}

	@Test
	public void t2_targetModes() throws Exception {
		fight();
		BattleUnit h = hero(0);
		// Attack (one enemy): each living enemy is a choice, the cursor wraps, the arrows mark it
		int n = foes().size();
		ring(0);
		assertEquals(n, h.rowCount);
		assertTrue(marks(h.slots[0][0], h.slots[1][0]));
		keys(Game.LEFT);
		assertTrue(marks(h.slots[1][0], h.slots[0][0]));
		// n LEFTs in all bring the cursor round to 0.
		for (int i = 1; i < n; i++) keys(Game.LEFT);
		assertEquals(0, h.row);
		keys(Game.SOFT_RIGHT);
		// After backing out no arrows are drawn.
		assertFalse(marks(h.slots[0][0], h.slots[1][0]));
		// 大还丹 (the whole party): one choice holding both heroes
		d.addSkillLevel(3);
		ring(2);
		pickItem(3);
		assertEquals(1, h.rowCount);
		assertTrue(h.slots[0][0] == hero(0) && h.slots[0][1] == hero(1));
		keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
		// 回春术 (one ally): each hero is a choice
		ring(1);
		pickSkill(2);
		assertEquals(2, h.rowCount);
		keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
		// 双剑合璧 (all enemies; a combo, 30 SP): one choice holding every enemy
		h.sp = 30;
		ring(1);
		pickSkill(7);
		assertEquals(1, h.rowCount);
		// Exactly n enemies fill the row before the first null.
		assertEquals(n, Arrays.asList(h.slots[0]).indexOf(null));
		keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
		// 横扫千军 (a line), then hero 1's 封穴手 (a column) and 比翼双飞 (a cross; a combo, 30 SP)
		areas(9);
		ring(3);
		hero(1).sp = 30;
		areas(8);
		areas(12);
		ring(3);
		// a dead enemy is no longer a choice
		Combatant dead = null;
		// At most 5 rounds: a 1-HP target dies on the first hit that lands.
		for (int r = 0; r < 5 && dead == null; r++) {
			awaitRing(0);
			ring(0);
			Combatant t = h.slots[0][0];
			t.hp = 1;
			keys(Game.FIRE);
			ring(3);
			// an enemy aiming at a line (mode 5) is re-aimed at a living hero when it acts
			g.until("the actions", 100, () -> b.state == 1);
			EnemyActor e = foes().get(foes().size() - 1);
			// Line mode forced on the last enemy so its re-aim can be seen.
			e.props[1] = 5;
			e.dispatchSubMode();
			assertTrue(e.slots[e.row][0] instanceof BattleUnit && e.slots[e.row][0].isAlive());
			g.until("the round", 800, () -> b.state == 0);
			dead = t.isDead() ? t : null;
		}
		awaitRing(0);
		ring(0);
		assertEquals(n - 1, h.rowCount);
		for (int i = 0; i < h.rowCount; i++) assertNotSame(dead, h.slots[i][0]);
		keys(Game.SOFT_RIGHT);
		win();
	}

	@Test
	public void t3_enemyTurns() throws Exception {
		fight();
		// Heroes at 999 so the enemy rounds cannot end the battle.
		for (int i = 0; i < 2; i++) hero(i).maxHp = hero(i).hp = 999;
		// each enemy's list starts [attack, 10 in 10; 火球术, 3 in 10], taken in turn: first an attack
		ring(3);
		ring(3);
		g.until("the actions", 100, () -> b.state == 1);
		for (EnemyActor e : foes()) assertEquals(0, e.props[0]);
		// then, by its chances, now and then 火球术; the actions land on the heroes
		boolean[] cast = new boolean[1];
		guardUntil("火球术 cast", 30, () -> {
			for (EnemyActor e : foes()) cast[0] |= e.props[0] == 1;
			return cast[0];
		});
		playRound(() -> false);
		assertTrue(hero(0).hp + hero(1).hp < 2 * 999);
		// an enemy with no skills attacks, and so does one whose list, when it starts over, begins
		// with the unusable -1
		for (EnemyActor e : foes()) skills(e, new int[] { -1, 0 }, new int[] { 10, 10 });
		// The first enemy gets empty lists; the others start with -1.
		skills(foes().get(0), new int[0], new int[0]);
		for (int r = 0; r < 2; r++) {
			guardUntil("a round's commands", 1, () -> b.state == 1);
			for (EnemyActor e : foes()) assertEquals(0, e.props[0]);
			playRound(() -> false);
		}
		// an enemy that flees moves by its attack offset (10 px), not across the screen, then is gone
		g.until("a command", 800, () -> commanding(0));
		while (commanding(0) || commanding(1)) ring(3);
		EnemyActor e = foes().get(0);
		skills(e, new int[] { 100 }, new int[] { 10 });
		g.until("the flee", 300, () -> e.hasFled());
		// startX uses the same fixed point; 10 << 10 is 10 px.
		assertTrue(Math.abs(e.posX - e.startX) <= 10 << 10);
		win();
	}

	/** An attack of atk on def: normal (defence taken off) or critical (×1.5), halved if guarded. */
	static boolean isHit(int dmg, int atk, int def, boolean guard) {
		for (int r = -2; r <= 2; r++) {
			// r is the ±2 spread. Normal: min(0, -atk+r+def); critical: (-atk+r)×1.5 with defence
			// ignored; guarded: halved, truncating. atk 40, def 10, r 0: 30 or 15, critical 60 or
			// 30.
			int v = Math.min(0, -atk + r + def), c = (-atk + r) * 150 / 100;
			if (dmg == -(guard ? v / 2 : v) || dmg == -(guard ? c / 2 : c)) return true;
		}
		return false;
	}

	@Test
	public void t4_rules() throws Exception {
		fight();
		BattleUnit h0 = hero(0), h1 = hero(1);
		h0.maxHp = h0.hp = h1.maxHp = h1.hp = 999;
		for (EnemyActor e : foes()) {
			e.attack = 40;
			e.maxHp = e.hp = 999;
		}
		// hero 0 attacks (95% accuracy, 5% criticals), hero 1 guards (halved damage); any damage
		// gives the attacker 10 SP and the target 5
		int normal = 0, attacks = 0, guarded = 0, open = 0;
		// Up to 15 rounds, until there are 4 attacks and both an open and a guarded hit.
		for (int r = 0; r < 15 && (attacks < 4 || guarded == 0 || open == 0); r++, attacks++) {
			awaitRing(0);
			ring(0);
			Combatant t = h0.slots[0][0];
			int hp = t.hp;
			h0.sp = 0;
			keys(Game.FIRE);
			ring(3);
			afterHero0();
			int dmg = hp - t.hp;
			// A normal hit lies within ±2 of attack minus defence.
			normal += dmg > 0 && Math.abs(dmg - h0.attack + t.defence) <= 2 ? 1 : 0;
			assertTrue("damage " + dmg, dmg == 0 || isHit(dmg, h0.attack, t.defence, false));
			assertEquals(dmg > 0 ? 10 : 0, h0.sp);
			h0.sp = h1.sp = 0;
			int hits = open + guarded;
			for (int f = 0, hp0 = h0.hp, hp1 = h1.hp; f < 800 && b.state != 0; f++, hp0 = h0.hp, hp1 = h1.hp) {
				g.frames(1);
				// Only frames where an enemy (index 2 and up) is taking action 0, the attack.
				if (b.currentIndex < 2 || b.units[b.currentIndex].props[0] != 0) continue;
				open += hp0 > h0.hp ? 1 : 0;
				guarded += hp1 > h1.hp ? 1 : 0;
				// Each hit on a hero gives that hero 5 SP.
				assertEquals(5 * (open + guarded - hits), h0.sp + h1.sp);
				assertTrue(hp0 == h0.hp || isHit(hp0 - h0.hp, 40, h0.defence, false));
				assertTrue(hp1 == h1.hp || isHit(hp1 - h1.hp, 40, h1.defence, true));
			}
		}
		assertTrue(normal > 0 && guarded > 0 && open > 0);
		// a guard that ends goes back to the idle pose (not the pose for less than 1/5 HP)
		awaitRing(0);
		assertEquals(h1.lookupFrame(0), h1.animId);
		// 火球术 (damage kind): power 15 × attack / 10 ± 2, never missed, defence ignored
		ring(1);
		pickSkill(1);
		Combatant t = h0.slots[h0.row][0];
		int hp = t.hp;
		keys(Game.FIRE);
		ring(3);
		afterHero0();
		// Power 15: attack 20 gives 30, ±2.
		assertTrue("damage " + (hp - t.hp), Math.abs(hp - t.hp - 15 * h0.attack / 10) <= 2);
		// death: hero 1 at 1 HP falls; 还魂丹 (revive) brings him back with 3/10 of his HP
		h1.hp = 1;
		guardUntil("hero 1 dead", 12, () -> h1.isDead());
		assertEquals(0, h1.hp);
		d.addSkillLevel(2);
		awaitRing(0);
		ring(2);
		pickItem(2);
		// LEFT moves the target from hero 0 to hero 1.
		keys(Game.LEFT, Game.FIRE);
		afterHero0();
		assertTrue(h1.isAlive());
		// 999 × 3 / 10 = 299.
		assertEquals(999 * 3 / 10, h1.hp);
		// 回春术 (heal kind): 3/10 of the ally's max HP
		awaitRing(0);
		hp = h1.hp;
		ring(1);
		pickSkill(2);
		keys(Game.LEFT, Game.FIRE);
		ring(3);
		afterHero0();
		// Capped at max HP, 999.
		assertEquals(Math.min(999, hp + 999 * 3 / 10), h1.hp);
		// 金刚体 and 归元诀: the party's max HP and max MP ×1.5 for 2 rounds
		for (EnemyActor e : foes()) e.attack = 0;
		awaitRing(0);
		ring(1);
		pickSkill(14);
		keys(Game.FIRE);
		ring(1);
		pickSkill(15);
		keys(Game.FIRE);
		playRound(() -> false);
		// 999 × 15 / 10 = 1498.
		for (BattleUnit u : new BattleUnit[] { h0, h1 })
			assertTrue(u.maxHp == 999 * 15 / 10 && u.maxMp == u.unitStats.getStats()[1] * 15 / 10);
		// 清心诀 (cure) frees a silenced and stunned hero 0; then both buffs end, back to the stats
		awaitRing(0);
		h0.statusTimers[1] = h0.statusTimers[2] = 5;
		ring(3);
		ring(1);
		pickSkill(11);
		// The cure's default target is hero 0.
		assertSame(h0, h1.slots[h1.row][0]);
		keys(Game.FIRE);
		playRound(() -> false);
		assertTrue(h0.canUseSkills());
		for (BattleUnit u : new BattleUnit[] { h0, h1 })
			assertTrue(u.maxHp == u.unitStats.getStats()[0] && u.maxMp == u.unitStats.getStats()[1]);
		// 封穴手 silences one column of enemies
		awaitRing(0);
		ring(3);
		ring(1);
		pickSkill(8);
		// Taken before FIRE, while the slots still show the chosen column.
		List<Combatant> column = Arrays.asList(h1.slots[0]);
		keys(Game.FIRE);
		playRound(() -> false);
		for (EnemyActor e : foes()) assertEquals(column.contains(e), !e.canUseSkills());
		win();
	}

	@Test
	public void t5_victory() throws Exception {
		fight();
		Hero h = d.getHero(0), h1 = d.getHero(1);
		// One point short of the next rank, so this battle's share levels hero 0 up.
		h.gainExp(h.getExpToNext() - h.getExp() - 1);
		int rank = h.getRank(), rank1 = h1.getRank(), exp1 = h1.getExp(), need1 = h1.getExpToNext();
		int gold = d.getGold(), exp = 0, coins = 0, bag = 0;
		for (EnemyActor e : foes()) {
			// The expected total is twice field 1 of each enemy record; the coins are field 6.
			exp += 2 * e.enemyRecord.getInt(1);
			coins += e.enemyRecord.getInt(6);
		}
		// Starts at minus the bag counts; the counts after the battle minus one per drop line must
		// come back to 0.
		for (int i = 0; i < 4; i++) bag -= d.getSkillLevel(i);
		// the results popup, one popup per level-up, then the map
		String text = win();
		assertTrue(text, text.contains("战斗胜利|获得经验值" + exp + "|打败敌人获得" + coins + "文钱|"));
		assertEquals(gold + coins, d.getGold());
		// each drop (a consumable's name) went into the bag
		for (int i = 0; i < 4; i++) {
			bag += d.getSkillLevel(i);
			for (String line : text.split("\\|")) bag -= line.equals(DataManager.getInstance().getRecord(6, i).getString(0)) ? 1 : 0;
		}
		assertEquals(0, bag);
		// the experience is shared by the living heroes; a level-up refills HP
		assertTrue(text, text.contains(h.getName() + rank + "级升至" + (rank + 1) + "级"));
		assertEquals(h.getStats()[0], h.getHp());
		// Split between the living heroes.
		int share = exp / (hero(1).isDead() ? 1 : 2);
		// If hero 1 ranked up, the amount needed for it has left his exp.
		assertEquals(hero(1).isDead() ? exp1 : exp1 + share - (h1.getRank() > rank1 ? need1 : 0), h1.getExp());
	}

	@Test
	public void t6_scriptDefeatGoesOn() throws Exception {
		toCliff();
		while (g.state() == 2) win();
		// the 黑衣人 at tile (25,22) stops the party: a battle that cannot be fled and may be lost
		walkTo(408, 330, true);
		hold(Game.DOWN, 6);
		for (int i = 0; i < 10 && g.state() == 1; i++) g.press(Game.FIRE, 5);
		b = BattleScene.getInstance();
		// Three flees, each of which must fail in this battle.
		for (int i = 0; i < 3; i++) {
			g.until("a command", 800, () -> commanding(0) || commanding(1));
			ring(4);
			g.until("the flee", 100, () -> BattleScene.popup != null);
			assertTrue(popupText().contains("逃跑失败"));
		}
		for (EnemyActor e : foes()) e.attack = 40;
		// 1 HP against attack 40 makes the defeat certain.
		hero(0).hp = hero(1).hp = 1;
		guardUntil("the defeat", 20, () -> g.state() != 2);
		// the story goes on: the heroes stand at 1 HP and the 黑衣人's scene runs on
		assertEquals(1, g.state());
		assertEquals(1, d.getHero(0).getHp());
		assertEquals(1, d.getHero(1).getHp());
		g.until("the story", 100, () -> mapBox() != null);
		talk();
	}

	@Test
	public void t7_flee() throws Exception {
		// in a random encounter a flee succeeds about 7 times in 10; a failure costs the hero his turn
		boolean ok = false, failed = false;
		// Up to 30 battles to see one success and one failure.
		for (int i = 0; i < 30 && !(ok && failed); i++) {
			fight();
			ring(4);
			g.until("the flee", 100, () -> BattleScene.popup != null);
			if (popupText().contains("逃跑成功")) {
				ok = true;
				g.until("the map", 100, () -> g.state() == 1);
			} else {
				failed = true;
				assertTrue(popupText().contains("逃跑失败"));
				// The failed flee is left as hero 0's action, so the turn passes to hero 1.
				assertEquals(5, hero(0).props[0]);
				awaitRing(1);
				ring(3);
			}
		}
		assertTrue(ok && failed);
	}

	@Test
	public void t8_defeatIsGameOver() throws Exception {
		fight();
		for (EnemyActor e : foes()) e.attack = 40;
		hero(0).hp = hero(1).hp = 1;
		guardUntil("the defeat", 20, () -> g.state() != 2);
		// the game-over screen, then the slot list
		assertEquals(0, g.state());
		// 8 is the game-over screen, 31 the slot list that follows.
		assertEquals(8, g.menuScreen());
		g.until("the slot list", 400, () -> g.menuScreen() == 31);
	}
}

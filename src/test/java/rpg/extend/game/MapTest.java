/*
 * Drives a fresh game through the test helper Game with simulated keys, and checks the map scene
 * through its public fields and, by reflection, its private ones. Each test begins with newGame,
 * which clears the static engine and battle scene and resets the script singleton, so no state
 * carries over from earlier tests. The helpers build on each other: hold presses a key for some
 * frames, walkTo and talkTo are made of hold calls, and readAll pages dialogue until the script
 * ends. Positions carry 10 fractional bits, so posX >> 10 is the map pixel and one pixel is 1024
 * units.
 */
package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import module.ekernel.input.InputManager;
import rpg.basic.actor.Actor;
import rpg.extend.script.ScriptManager;
import testsupport.Game;

/** The map played with keys from a new game: walking, talking, scripts, map changes, battles. */
public class MapTest {
	/**
	 * Set anew by each newGame call; the stage and hero helpers read through it, so they need
	 * newGame first.
	 */
	private Game g;

	/** A new MIDlet and engine (the game keeps them in statics) on the map after a new game. */
	private GameCore newGame() throws Exception {
		// Both statics are cleared before Game.start; otherwise the new MIDlet would reuse the
		// engine or battle scene of the previous test.
		for (Class<?> c : new Class<?>[] { RPGGameMidlet.class, BattleScene.class }) {
			Field f = c.getDeclaredField(c == BattleScene.class ? "instance" : "gameEngine");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The script manager is a singleton, so a script left running by another test would
		// otherwise still count as running.
		ScriptManager.getInstance().reset();
		g = Game.start();
		g.newGame();
		return stage();
	}

	private GameCore stage() {
		return g.controller.getStage();
	}

	private PlayerActor hero() {
		return stage().getPlayer();
	}

	private static int code(Actor a) {
		// Reads the private frameCode field; the first test expects 5 while RIGHT has been held
		// five frames and 2 two frames after release.
		return ((Integer) Game.get(a, "frameCode")).intValue();
	}

	/** Holds a key for n frames, then one frame released: the hero walks n steps of 7 px. */
	private void hold(int key, int n) {
		InputManager.getInstance().keyPressed(key);
		g.frames(n);
		InputManager.getInstance().keyReleased(key);
		// The extra released frame is part of every hold, so callers read positions only after the
		// key is up.
		g.frames(1);
	}

	/** Walks toward map pixel (x, y), first up or down, then sideways. */
	private void walkTo(int x, int y) {
		// Steps round to the nearest 7 px: a 24 px gap gives (24 + 3) / 7 = 3 steps, 21 px. Gaps
		// of 3 px or less are left alone, so the hero ends within 3 px of the target unless
		// something blocks the way.
		int dy = y - (hero().posY >> 10);
		if (Math.abs(dy) > 3) {
			hold(dy < 0 ? Game.UP : Game.DOWN, (Math.abs(dy) + 3) / 7);
		}
		int dx = x - (hero().posX >> 10);
		if (Math.abs(dx) > 3) {
			hold(dx < 0 ? Game.LEFT : Game.RIGHT, (Math.abs(dx) + 3) / 7);
		}
	}

	/** Walks beside the actor from its left and presses fire. */
	private void talkTo(Actor a) {
		// Stops 24 px left of the actor, then four steps right (28 px) press against it, so the
		// hero is beside it and facing it before fire; the actor needs open ground on its left.
		walkTo((a.posX >> 10) - 24, a.posY >> 10);
		hold(Game.RIGHT, 4);
		g.press(Game.FIRE, 2);
		assertTrue("script started", ScriptManager.getInstance().isRunning());
	}

	private Object box() {
		return Game.get(stage(), "messageBox");
	}

	/** Pages through the boxes with fire until the script has ended. */
	private void readAll() {
		// Capped at 40 presses of three frames each, so a script that never ends fails the asserts
		// below instead of looping forever.
		for (int i = 0; i < 40 && (box() != null || ScriptManager.getInstance().isRunning()); i++) {
			g.press(Game.FIRE, 3);
		}
		assertNull(box());
		assertFalse(ScriptManager.getInstance().isRunning());
	}

	private void opening() {
		g.skipOpening();
		readAll();
	}

	private void waitFor(int scene) {
		// Passes only on the map (state 1) with the given scene in focus and the stage's frame
		// other than 1.
		g.until("scene " + scene, 400, () -> g.state() == 1 && stage().getFocusId() == scene && stage().frame != 1);
	}

	@Test
	public void heroWalksAndTheCameraFollows() throws Exception {
		// A new game starts at stage frame 13; after the wait the hero stands on tile (10, 10),
		// map pixel 168.
		assertEquals(13, newGame().frame);
		g.frames(260);
		waitFor(65);
		GameCore s = stage();
		readAll();
		assertEquals(10, hero().getTileX());
		assertEquals(10, hero().getTileY());
		InputManager.getInstance().keyPressed(Game.RIGHT);
		g.frames(5);
		assertEquals(5, code(hero()));
		InputManager.getInstance().keyReleased(Game.RIGHT);
		g.frames(2);
		assertEquals(2, code(hero()));
		// Five held frames move 5 * 7 = 35 px to 203, and the camera keeps the hero at the middle
		// of the 320 px screen: (203 - 160) << 10.
		assertEquals(168 + 5 * 7, hero().posX >> 10);
		assertEquals((168 + 35 - 160) << 10, s.cameraX);
		hold(Game.UP, 30);
		int top = hero().posY;
		assertEquals(1, hero().getTileY());
		assertEquals(1, code(hero()));
		// Tile row 1 is the top; three more steps up leave posY unchanged.
		hold(Game.UP, 3);
		assertEquals(top, hero().posY);
		Actor chief = s.getActor(3);
		// Starting 60 px to the left, ten steps would cover 70 px, but the chief stops the hero 16
		// px short of his position.
		walkTo((chief.posX >> 10) - 60, chief.posY >> 10);
		hold(Game.RIGHT, 10);
		assertEquals((chief.posX >> 10) - 16, hero().posX >> 10);
		hold(Game.DOWN, 60);
		hold(Game.RIGHT, 60);
		assertEquals(38, hero().getTileX());
		assertEquals(28, hero().getTileY());
		// In the bottom right corner the camera is clamped to the map size less one 320 by 240
		// screen.
		assertEquals(640 - 320, s.cameraX >> 10);
		assertEquals(480 - 240, s.cameraY >> 10);
		// Sections: the actors of the bottom right stay, the others go and come back on the left.
		assertNull(s.getActor(3));
		assertNull(s.getActor(9));
		assertTrue(s.getActor(11) != null);
		hold(Game.LEFT, 75);
		assertTrue(s.getActor(9) != null);
		assertNull(s.getActor(3));
		// On a slope (cell type 7) up walks up and to the left.
		int x = hero().posX, y = hero().posY;
		hold(Game.UP, 5);
		assertTrue(hero().posX < x && hero().posY < y);
	}

	@Test
	public void aLadderInTheHerosColumnLetsHimUpAndDown() throws Exception {
		newGame();
		opening();
		// The first layer's cells form a row-major byte grid 40 wide, so 8 * 40 + 10 is row 8,
		// column 10, two rows above the hero's tile; the test writes 12 there and expects the hero
		// to climb through it.
		Object grid = ((Object[]) Game.get(stage().map, "layers"))[0];
		((byte[]) Game.get(grid, "cells"))[8 * 40 + 10] = 12;
		assertEquals(168, hero().posY >> 10);
		hold(Game.UP, 6);
		// Six steps up move 42 px, from pixel 168 to 126, and six steps down bring him back.
		assertEquals(168 - 42, hero().posY >> 10);
		hold(Game.DOWN, 6);
		assertEquals(168, hero().posY >> 10);
	}

	@Test
	public void talkingRunsTheScriptAndGivesTheMapBackItsKeys() throws Exception {
		newGame();
		g.skipOpening();
		GameCore s = stage();
		assertEquals("任昊天", Game.get(box(), "speakerName"));
		assertEquals(1, PlayerData.getInstance().getCommandSlots()[0]);
		readAll();
		talkTo(s.getActor(3));
		Object b = box();
		assertEquals("村长", Game.get(b, "speakerName"));
		assertTrue(Game.get(b, "portrait") != null);
		// A text of more than two boxes' worth of the fallback font's glyphs: pages with any font.
		int pages = ((Integer) Game.get(b, "pageCount")).intValue();
		assertTrue("pages " + pages, pages > 1);
		// Each fire advances one page; this loop stops on the last page, index pages - 1, before
		// the reply box.
		g.until("last page", 60, () -> {
			g.press(Game.FIRE, 1);
			return ((Integer) Game.get(b, "pageIndex")).intValue() == pages - 1;
		});
		g.until("reply", 30, () -> {
			g.press(Game.FIRE, 1);
			return "任昊天".equals(Game.get(b, "speakerName"));
		});
		readAll();
		int x = hero().posX;
		hold(Game.LEFT, 3);
		// 21 px is three full steps, so the keys move the hero again once the script is over.
		assertEquals(x - (21 << 10), hero().posX);
	}

	@Test
	public void scriptsChangeTheWorld() throws Exception {
		newGame();
		opening();
		GameCore s = stage();
		PlayerData d = PlayerData.getInstance();
		talkTo(s.getActor(9));
		readAll();
		assertEquals(500, d.getGold());
		assertEquals(1, d.getItemCount(0));
		assertTrue(d.learnedFlags[0]);
		assertTrue(d.collectedFlags[0] && d.collectedFlags[1]);
		assertEquals(5, d.getCommandSlots()[0]);
		assertEquals(1, d.getGrid()[1]);
		assertTrue(d.getPartyMask()[1]);
		Actor chest = s.getActor(8);
		// The chest is approached from its right, 24 px to the side and 4 px lower, and LEFT
		// presses into it before fire.
		walkTo((chest.posX >> 10) + 24, (chest.posY >> 10) + 4);
		hold(Game.LEFT, 4);
		g.press(Game.FIRE, 2);
		readAll();
		assertEquals(600, d.getGold());
		assertEquals(3, d.getSkillLevel(0));
		// A second fire on the chest starts no script and leaves the skill level at 3, so the
		// chest pays out once.
		g.press(Game.FIRE, 5);
		assertFalse(ScriptManager.getInstance().isRunning());
		assertEquals(3, d.getSkillLevel(0));
		// With HP at 1 the healing shows: the script costs 20 gold (600 to 580) and refills HP to
		// stats[0].
		d.getHero(0).setHp(1);
		talkTo(s.getActor(7));
		readAll();
		assertEquals(580, d.getGold());
		assertEquals(d.getHero(0).getStats()[0], d.getHero(0).getHp());
		// On the cliff the 护法 takes the letter, the sword, the book and 100 gold; then the combo
		// (shake, flash, binding), he flees along a path and vanishes in smoke, the screen wipes.
		walkTo(610, 240);
		// Walking to x 610 leads into scene 3.
		waitFor(3);
		GameCore c = stage();
		Actor guard = c.getActor(5);
		talkTo(guard);
		g.until("shake, flash", 40, () -> {
			g.press(Game.FIRE, 1);
			return Math.abs(c.effectOffset) == 4 && c.flashEnabled;
		});
		// By the time of the shake the guard has taken item 0, both flags and 100 gold: 580 to
		// 480.
		assertEquals(0, d.getItemCount(0));
		assertFalse(d.learnedFlags[0] || d.collectedFlags[1]);
		assertEquals(480, d.getGold());
		// The stage frame reaches 21 during the binding and falls to 0 when it ends; these waits
		// rely on that order.
		g.until("binding", 20, () -> c.frame == 21);
		g.until("binding end", 60, () -> c.frame == 0);
		g.until("path", 200, () -> {
			// Boxes that appear while the guard walks are paged with fire; the wait ends when the
			// guard is hidden.
			if (box() != null) g.press(Game.FIRE, 1);
			return !guard.isVisible();
		});
		assertEquals(9, guard.getTileX());
		assertEquals(2, guard.getTileY());
		assertTrue(c.getActors().values().stream().anyMatch(a -> ((Actor) a).getType() == 97));
		g.until("wipe", 20, () -> ((Integer) Game.get(c, "wipeOffset")).intValue() == 10);
		readAll();
		// Back at the left edge the game returns to scene 65. Frame 0 means the opening does not
		// replay, and the chest, actor 8, still has frame code 1.
		walkTo(30, 240);
		waitFor(65);
		assertEquals("no opening", 0, stage().frame);
		assertEquals(1, code(stage().getActor(8)));
	}

	@Test
	public void exitsAndTheTravelListChangeTheMap() throws Exception {
		newGame();
		opening();
		GameCore s = stage();
		talkTo(s.getActor(11));
		readAll();
		// The travel script leaves the stage at frame 16 with scene 3 as the first destination;
		// fire then picks it, and state 0 is the loading screen.
		assertEquals(16, s.frame);
		assertEquals(3, PlayerData.getInstance().getDestinationAt(0));
		g.press(Game.FIRE, 2);
		g.until("loading screen", 10, () -> g.state() == 0);
		waitFor(3);
		assertEquals(16, hero().getTileX());
		assertEquals(16, hero().getTileY());
		// Leaving scene 3 at its left edge puts the hero on tile (34, 15) of scene 65.
		walkTo(30, 240);
		waitFor(65);
		assertEquals("no opening", 0, stage().frame);
		assertEquals(34, hero().getTileX());
		assertEquals(15, hero().getTileY());
	}

	@Test
	public void battlesStartFromTheMapAndTheMapComesBack() throws Exception {
		newGame();
		opening();
		walkTo(610, 240);
		waitFor(3);
		PlayerData d = PlayerData.getInstance();
		// 42 steps right, 294 px, bring the hero near actor 4 in scene 3.
		hold(Game.RIGHT, 42);
		talkTo(stage().getActor(4));
		// Fire is pressed until the game state turns 2, the battle.
		g.until("script battle", 200, () -> {
			g.press(Game.FIRE, 2);
			return g.state() == 2;
		});
		int gold = d.getGold();
		winBattle();
		assertEquals("任昊天", Game.get(box(), "speakerName"));
		assertTrue(d.getGold() > gold);
		readAll();
		// The beaten foe's actor is removed, leaving four actors.
		assertNull(stage().getActor(4));
		Actor monster = stage().getActor(3);
		assertEquals(4, stage().getActors().size());
		walkTo(monster.posX >> 10, (monster.posY >> 10) + 30);
		// The hero starts 30 px below the monster and steps up one step at a time until the
		// contact starts a battle.
		g.until("monster battle", 60, () -> {
			hold(Game.UP, 1);
			return g.state() == 2;
		});
		int x = hero().getTileX(), y = hero().getTileY();
		winBattle();
		g.frames(30);
		assertEquals(1, g.state());
		// After the win the map comes back with the hero on the same tile and the monster removed.
		assertEquals(x, hero().getTileX());
		assertEquals(y, hero().getTileY());
		assertNull(stage().getActor(3));
	}

	private void winBattle() {
		// Presses fire every four frames until the state is back to 1; a hero HP above 0 tells a
		// win from a loss.
		g.until("battle won", 300, () -> {
			g.press(Game.FIRE, 4);
			return g.state() == 1;
		});
		assertTrue(PlayerData.getInstance().getHero(0).getHp() > 0);
	}
}

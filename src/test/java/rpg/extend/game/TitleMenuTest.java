/*
 * Plays the MIDlet from the logo through the title menu and its entries, saving and loading,
 * pausing, quitting and losing a battle, using the Game helper with keys and reflection. fresh
 * resets the static engine and the script singleton, and wraps MicroEmulator in a proxy that
 * records platformRequest and notifyDestroyed into emulatorCalls instead of passing them on. Menu
 * screens and game states are checked by their numeric ids; 2 is the title menu and 31 the slot
 * list. track reads the sound player to tell which music is playing, or -1 for silence.
 */
package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

import module.sound.SoundPlayerBase;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.gameUtils.Alerts;
import rpg.extend.script.ScriptManager;
import testsupport.Game;
import testsupport.Midp;

/** Start, title menu, pause, game over and leaving the game, played with keys. */
public class TitleMenuTest {
	/** Calls the game made to MicroEmulator's platformRequest / notifyDestroyed. */
	static final List<String> emulatorCalls = new ArrayList<String>();

	/** A new MIDlet with a new engine (RPGGameMidlet keeps its engine in a static). */
	static Game fresh() throws Exception {
		// The static engine is cleared so that Game.start builds a new one.
		field(RPGGameMidlet.class, "gameEngine").set(null, null);
		ScriptManager.getInstance().reset(); // a script left running by the last test's map
		Midp.setUp();
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		// The proxy is installed only when the current emulator is not one already, so calls are
		// never recorded twice through nested proxies.
		if (!Proxy.isProxyClass(real.getClass())) {
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
					MicroEmulator.class.getClassLoader(), new Class<?>[] { MicroEmulator.class },
					(proxy, m, args) -> {
						// platformRequest returns false and notifyDestroyed returns null, neither
						// reaching the real emulator; every other method is forwarded unchanged.
						if (m.getName().equals("platformRequest")) {
							emulatorCalls.add("platformRequest " + args[0]);
							return Boolean.FALSE;
						}
						if (m.getName().equals("notifyDestroyed")) {
							emulatorCalls.add("notifyDestroyed");
							return null;
						}
						return m.invoke(real, args);
					}));
		}
		// plain text, so shows() can draw a label again over itself without changing a pixel
		((J2SEFontManager) DeviceFactory.getDevice().getFontManager()).setAntialiasing(false);
		// Cleared after setup, so each test sees only its own calls.
		emulatorCalls.clear();
		return Game.start();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The MIDI track now playing on MicroEmulator's players, -1 for silence. */
	static int track() throws Exception {
		// The player is a private static of GameUtil; while it is not playing the index is ignored
		// and -1 is returned.
		SoundPlayerBase sound = (SoundPlayerBase) field(GameUtil.class, "sound").get(null);
		return sound.isPlaying() ? ((Integer) Game.get(sound, "currentIndex")).intValue() : -1;
	}

	/** From the logo to the title menu, answering the sound prompt. */
	static void title(Game g, boolean soundOn) {
		// Without sound, the helper's toTitle does the whole way. With sound, the test waits for
		// the prompt screen 27 with its logo animation, lets 40 frames pass and answers with the
		// left soft key.
		if (!soundOn) {
			g.toTitle();
			return;
		}
		g.until("sound prompt", 100, () -> g.menuScreen() == 27 && Game.get(g.controller.scene, "logoAnimation") != null);
		g.frames(40);
		g.press(Game.SOFT_LEFT, 1);
	}

	/** Runs frames until the title menu shows; returns the menu screens passed. */
	static Set<Integer> toMenu(Game g) {
		Set<Integer> seen = new HashSet<Integer>();
		// At most 600 frames; the set of screens seen on the way lets the caller check that the
		// logo, loading and title animation ran.
		for (int i = 0; i < 600 && g.menuScreen() != 2; i++) {
			seen.add(g.menuScreen());
			g.frames(1);
		}
		assertEquals(2, g.menuScreen());
		return seen;
	}

	/** Moves the title cursor to an entry with RIGHT and chooses it with fire. */
	static void choose(Game g, int entry) {
		// Loops until the cursor equals entry, so the entry must be reachable by pressing RIGHT.
		while (cursor(g) != entry) {
			g.press(Game.RIGHT, 1);
		}
		g.press(Game.FIRE, 1);
	}

	static int cursor(Game g) {
		return ((Integer) Game.get(g.controller.scene, "cursor")).intValue();
	}

	static Object dialog(Game g) {
		return Game.get(g.controller.scene, "dialog");
	}

	static int gold() {
		return PlayerData.getInstance().getGold();
	}

	static void toMap(Game g) {
		g.until("map", 400, () -> g.state() == 1);
	}

	@Test
	public void startPlaysLogoLoadsAndOpensTitleThenNewGameOnMap0() throws Exception {
		Game g = fresh();
		title(g, true);
		assertTrue(GameUtil.isSoundOn());
		// Track 7 plays after the prompt, 6 on the title menu and 5 on the first map.
		assertEquals("jingle", 7, track());
		Set<Integer> seen = toMenu(g);
		assertTrue("logo end, loading, title animation: " + seen, seen.containsAll(Arrays.asList(0, 1, 14, 15)));
		assertEquals(16, Game.get(g.controller, "resourceStep"));
		assertEquals("menu music", 6, track());
		g.press(Game.FIRE, 1);
		assertEquals("map loading screen", 4, g.menuScreen());
		toMap(g);
		assertEquals(0, PlayerData.getInstance().getMapId());
		assertEquals("opening music", 5, track());
	}

	@Test
	public void soundOffKeepsLogoTitleAndMapSilent() throws Exception {
		Game g = fresh();
		g.toTitle();
		assertFalse(GameUtil.isSoundOn());
		assertEquals(-1, track());
		g.press(Game.FIRE, 0);
		toMap(g);
		g.frames(5);
		assertEquals(-1, track());
	}

	@Test
	public void startWithSaveAsksAndLoadLoadsTheSavedSlot() throws Exception {
		Game g = fresh();
		g.toTitle();
		Alerts.saveSlot(0); // no game yet, so the save fails
		assertFalse("a failed save leaves the slot empty", GameMenu.isSlotSaved(0));
		g.press(Game.FIRE, 0);
		toMap(g);
		g.skipOpening();
		PlayerData.getInstance().addGold(777);
		Alerts.saveSlot(0);
		g.controller.showMenuScreen(2); // back to the title, as the in-game menu does
		g.frames(2);
		g.press(Game.FIRE, 1);
		assertNotNull("load prompt", dialog(g));
		// With a saved slot, fire on the first entry opens a prompt; DOWN then fire answers no and
		// starts a new game with 0 gold.
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 0); // "no": a new game
		toMap(g);
		assertEquals(0, gold());

		g.controller.showMenuScreen(2);
		g.frames(2);
		// Entry 1 opens the slot list; the second slot is empty, so fire there opens no dialog and
		// the list stays.
		choose(g, 1);
		assertEquals("slot list", 31, g.menuScreen());
		g.press(Game.DOWN, 1);
		g.press(Game.FIRE, 1);
		assertNull("empty slot does nothing", dialog(g));
		assertEquals(31, g.menuScreen());
		g.press(Game.UP, 1);
		g.press(Game.FIRE, 1);
		assertNotNull(dialog(g));
		g.press(Game.FIRE, 0); // "yes"
		// Loading slot 0 restores the 777 gold and puts the player in scene 65 at frame 0, so
		// there is no opening.
		toMap(g);
		assertEquals(777, gold());
		assertEquals(65, g.controller.getStage().getFocusId());
		assertEquals("the village, no opening", 0, g.controller.getStage().frame);

		// The save is record 1 of this store; after its bytes are halved, the assert below expects
		// a new game with 0 gold rather than partial data.
		RecordStore rs = RecordStore.openRecordStore("JiangHuWai", false);
		byte[] save = rs.getRecord(1);
		rs.setRecord(1, save, 0, save.length / 2); // a save cut short
		rs.closeRecordStore();
		g.controller.showMenuScreen(2);
		g.frames(2);
		choose(g, 1);
		g.press(Game.FIRE, 1);
		g.press(Game.FIRE, 0); // "yes"
		toMap(g);
		assertEquals("a new game, not half of the save", 0, gold());
	}

	@Test
	public void moreGamesSoundHelpAndAboutEntries() throws Exception {
		Game g = fresh();
		g.toTitle();
		choose(g, 2);
		// Entry 2 opens screen 29; fire there makes a platformRequest, which the proxy records and
		// answers with false.
		assertEquals("more games prompt", 29, g.menuScreen());
		g.press(Game.FIRE, 1);
		assertEquals(Arrays.asList("platformRequest http://portal.example/gamecms/go/jpgd"), emulatorCalls);
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(2, g.menuScreen());

		choose(g, 3);
		assertNotNull("volume gauge", dialog(g));
		g.press(Game.RIGHT, 1);
		g.press(Game.RIGHT, 1);
		assertEquals(40, GameUtil.getVolume());
		// One LEFT lowers the volume from 40 to 20.
		g.press(Game.LEFT, 1);
		assertEquals(20, GameUtil.getVolume());
		g.press(Game.SOFT_RIGHT, 1);
		assertNull(dialog(g));

		choose(g, 4);
		assertEquals("help", 10, g.menuScreen());
		int[] info = (int[]) Game.get(g.controller.scene, "stringInfo");
		// The page count rounds the total in info[0] up by the page size in info[1]: 25 and 10
		// give (25 + 9) / 10 = 3.
		int pages = (info[0] + info[1] - 1) / info[1];
		assertTrue("help has pages", pages > 1);
		assertTrue(shows(g, "1/" + pages));
		// Two presses past the end check that paging stops at the last page, whose scrollOffset is
		// (pages - 1) * info[1].
		for (int i = 0; i < pages + 2; i++) {
			g.press(Game.RIGHT, 1);
		}
		assertEquals("last page", (pages - 1) * info[1], Game.get(g.controller.scene, "scrollOffset"));
		assertTrue(shows(g, pages + "/" + pages));
		g.press(Game.LEFT, 1);
		assertEquals((pages - 2) * info[1], Game.get(g.controller.scene, "scrollOffset"));
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(2, g.menuScreen());

		choose(g, 5);
		assertEquals("about", 11, g.menuScreen());
		assertFalse(((String) Game.get(g.controller.scene, "helpText")).isEmpty());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(2, g.menuScreen());
	}

	/** True when the help page's "page/count" label on screen is the given text. */
	static boolean shows(Game g, String label) {
		// Copies the frame, then draws the label in black with the screen's font at the bottom
		// centre of the 320 by 240 screen; the copy matches the frame pixel for pixel only when
		// that exact text is already there.
		int[] frame = new int[320 * 240];
		int[] again = new int[320 * 240];
		g.screen().getRGB(frame, 0, 320, 0, 0, 320, 240);
		Image copy = Image.createImage(320, 240);
		Graphics c = copy.getGraphics();
		c.drawRGB(frame, 0, 320, 0, 0, 320, 240, false);
		c.setFont(((Graphics) Game.get(g.host, "graphics")).getFont());
		c.setColor(0);
		c.drawString(label, 160, 224, Graphics.BOTTOM | Graphics.HCENTER);
		copy.getRGB(again, 0, 320, 0, 0, 320, 240);
		return Arrays.equals(frame, again);
	}

	@Test
	public void exitConfirmsThenQuitScreenEndsTheMidlet() throws Exception {
		Game g = fresh();
		title(g, true);
		toMenu(g);
		// LEFT once from where the cursor starts reaches the exit entry; fire opens the confirm
		// screen 17, and the right soft key goes back.
		g.press(Game.LEFT, 1);
		g.press(Game.FIRE, 1);
		assertEquals("exit confirm", 17, g.menuScreen());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(2, g.menuScreen());
		// The first fire opens the confirm again and the second accepts it, giving the quit screen
		// 28 with the music stopped; its right soft key ends the MIDlet through notifyDestroyed.
		g.press(Game.FIRE, 1);
		g.press(Game.FIRE, 1);
		assertEquals("quit screen", 28, g.menuScreen());
		assertEquals(-1, track());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(Arrays.asList("notifyDestroyed"), emulatorCalls);
		assertTrue((Boolean) Game.get(g.midlet, "destroyed"));
	}

	@Test
	public void pauseStopsMusicAndBackResumesTheRunningState() throws Exception {
		Game g = fresh();
		title(g, true);
		toMenu(g);
		// pauseApp through the bridge puts the game in state 5 and stops the music; the right soft
		// key restores state 0 on the title menu with track 6.
		MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
		g.frames(2);
		assertEquals(5, g.state());
		assertEquals(-1, track());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(0, g.state());
		assertEquals(2, g.menuScreen());
		assertEquals(6, track());

		g.press(Game.FIRE, 0);
		toMap(g);
		// hideNotify is not public on the host, so it is called by reflection; from the map it
		// pauses as well, and resuming returns to state 1 with the map's track 5.
		Method hide = g.host.getClass().getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		hide.invoke(g.host);
		g.frames(2);
		assertEquals(5, g.state());
		assertEquals(-1, track());
		g.press(Game.SOFT_RIGHT, 1);
		assertEquals(1, g.state());
		assertEquals(5, track());
	}

	@Test
	public void lostBattleShowsGameOverTextThenTheSlotList() throws Exception {
		Game g = fresh();
		g.newGame();
		g.skipOpening();
		int foe = DataManager.getInstance().getRecord(10, 65).getIntArray(0)[0];
		// Meets the village's monsters with the party at 1 HP (again after a won fight) until it loses.
		for (int i = 0; i < 3000 && g.menuScreen() != 8; i++) {
			// A battle starts only once the stage's frame is 0, and every hero is set to 1 HP
			// first.
			if (g.state() == 1 && ((Integer) Game.get(g.controller.getStage(), "frame")) == 0) {
				for (int h = 0; h < 4; h++) {
					PlayerData.getInstance().getHero(h).setHp(1);
				}
				// what a roaming monster does when it touches the hero
				g.controller.getStage().startMonsterBattle(new int[] { foe }, 2);
			}
			// In battle fire is pressed on each pass, elsewhere one frame runs, so the loop ends
			// on game over screen 8 or after 3000 passes.
			if (g.state() == 2) {
				g.press(Game.FIRE, 0);
			} else {
				g.frames(1);
			}
		}
		assertEquals("game over", 8, g.menuScreen());
		assertEquals(0, g.state());
		g.until("slot list", 200, () -> g.menuScreen() == 31);
		// By the time the slot list shows, its revealCount has gone past revealTotal.
		assertTrue((Integer) Game.get(g.controller.scene, "revealCount") > (Integer) Game.get(g.controller.scene, "revealTotal"));
	}
}

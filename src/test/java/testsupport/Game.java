package testsupport;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import module.ekernel.container.ContainerHost;
import module.ekernel.input.InputManager;
import rpg.extend.game.GameController;
import rpg.extend.game.RPGGameMidlet;

/**
 * RPGGameMidlet started headless on MicroEmulator, its frame loop stopped so a test drives it
 * frame by frame and presses keys (MIDP key codes) through the host's InputManager.
 */
public final class Game {
	/**
	 * Key codes as the MIDP host reports them for arrows, fire and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	public final RPGGameMidlet midlet;
	public final ContainerHost host;
	public final GameController controller;

	private Game(RPGGameMidlet midlet) throws InterruptedException {
		this.midlet = midlet;
		this.host = (ContainerHost) Midp.current(midlet);
		this.controller = GameController.getInstance();
	}

	/** A fresh MIDlet with empty RMS (each test class runs in its own JVM). */
	public static Game start() throws Exception {
		// RMS is cleared first, so saves from an earlier test in this JVM never show up.
		Midp.clearRecordStores();
		RPGGameMidlet midlet = Midp.create(RPGGameMidlet.class);
		Midp.start(midlet);
		Game game = new Game(midlet);
		// With the host's loop stopped, frames advance only through runFrame, so each test step is
		// deterministic.
		game.host.stop();
		return game;
	}

	/** Runs n frames; fails when the game fell into its error state. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			host.runFrame();
			// 30 is the controller's error state.
			if (state() == 30) {
				fail("game error: " + get(controller, "errorMessage"));
			}
		}
	}

	/** Presses a key for one frame, releases it, then runs the given frames. */
	public void press(int key, int framesAfter) {
		InputManager.getInstance().keyPressed(key);
		// The key stays down for exactly one frame.
		frames(1);
		InputManager.getInstance().keyReleased(key);
		frames(framesAfter);
	}

	/** The last frame, as the host shows it. */
	public Image screen() {
		Image image = Image.createImage(320, 240);
		host.paint(image.getGraphics());
		return image;
	}

	/** Runs frames until the condition holds; fails after max frames. */
	public void until(String what, int max, BooleanSupplier condition) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			frames(1);
		}
		// Checked once more after the last frame, so a condition met on that frame still passes.
		assertTrue("not reached: " + what, condition.getAsBoolean());
	}

	/** GameController's state: 0 menu, 1 map, 2 battle, 5 pause. */
	public int state() {
		return ((Integer) get(controller, "state")).intValue();
	}

	/** The title menu's screen (GameMenu.screenState). */
	public int menuScreen() {
		return ((Integer) get(controller.scene, "screenState")).intValue();
	}

	/** From the logo (sound off) to the title menu. */
	public void toTitle() {
		// Screen 27 is the sound prompt; the right soft key answers it with sound off.
		until("sound prompt", 100, () -> menuScreen() == 27 && get(controller.scene, "logoAnimation") != null);
		frames(40);
		press(SOFT_RIGHT, 0);
		until("title menu", 600, () -> menuScreen() == 2);
		frames(5);
	}

	/** From the title menu, a new game on the map. */
	public void newGame() {
		toTitle();
		press(FIRE, 0);
		until("map", 400, () -> state() == 1);
	}

	/** Skips the opening (right soft key) until the village (scene 65) shows its first text. */
	public void skipOpening() {
		press(SOFT_RIGHT, 0);
		until("village", 400, () -> state() == 1 && controller.getStage().getFocusId() == 65
				&& get(controller.getStage(), "messageBox") != null);
	}

	/** Reads a field, private or inherited, by name. */
	public static Object get(Object target, String name) {
		try {
			// Searches from the class up its superclasses, so a subclass field shadows one of the
			// same name above it.
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(target);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}
}

package module.ekernel.input;

/**
 * Key state shared by the host and the game. The host feeds MIDP key codes; the game reads the
 * latched current key as one engine bit (1 left, 2 right, 4 up, 8 down, 16 fire, 128 '*', 256
 * '#', 512/1024/4096/32768/131072 digits 0/1/3/7/9, 262144 left soft, 524288 right soft) and the
 * mask of keys held now.
 */
public class InputManager {
	/**
	 * This holds a KeyInput, so InputManager and KeyInput share one instance.
	 */
	private static KeyInput instance;

	/**
	 * These fields are volatile because key events and the frame loop run on different threads.
	 */
	private volatile int current;
	private volatile int held;
	// Keys pressed since the last frame ended; a tap released before any frame saw it stays
	// current until that frame is over.
	private volatile int fresh;

	InputManager() {
	}

	public static synchronized KeyInput getInstance() {
		if (instance == null) {
			instance = new KeyInput();
		}
		return instance;
	}

	/**
	 * The current key as one engine bit, 0 for none. Reading it changes nothing.
	 */
	public int getKeyCode() {
		return current;
	}

	public int getKey() {
		return getKeyCode();
	}

	/**
	 * Bit mask of the keys held now (a tap counts as held for the frame that follows it).
	 */
	public int getKeyState() {
		return held | fresh;
	}

	/**
	 * Drops the current key, also from the held mask until it is pressed anew, so one press acts
	 * once.
	 */
	public synchronized void clearKey() {
		// Clearing held as well stops getKeyState from reporting the key again until it is pressed
		// anew.
		held &= ~current;
		fresh &= ~current;
		current = 0;
	}

	public void clear() {
		clearKey();
	}

	/**
	 * Maps a MIDP key code (MicroEmulator: arrows -1..-4, select -5, soft keys -6/-7, digits,
	 * '*', '#') to its engine bit, 0 if the key has none.
	 */
	public static int toEngineKey(int keyCode) {
		switch (keyCode) {
		case -3:
		case '4':
			return 1;
		case -4:
		case '6':
			return 2;
		case -1:
		case '2':
			return 4;
		case -2:
		case '8':
			return 8;
		case -5:
		case '5':
			return 16;
		case '*':
			return 128;
		case '#':
			return 256;
		case '0':
			return 512;
		case '1':
			return 1024;
		case '3':
			return 4096;
		case '7':
			return 32768;
		case '9':
			return 131072;
		case -6:
			return 262144;
		case -7:
			return 524288;
		default:
			return 0;
		}
	}

	/**
	 * A press (or repeat) makes the key current and held.
	 */
	public synchronized void keyPressed(int keyCode) {
		int key = toEngineKey(keyCode);
		if (key != 0) {
			current = key;
			held |= key;
			fresh |= key;
		}
	}

	/**
	 * A release drops the key from the held mask, and drops the current key if it is this one,
	 * unless no frame has seen the press yet.
	 */
	public synchronized void keyReleased(int keyCode) {
		int key = toEngineKey(keyCode);
		if ((held & key) == 0) {
			// MicroEmulator releases a shifted key with its unshifted character ('*' as '8', '#'
			// as '3').
			key = key == 8 ? 128 : key == 4096 ? 256 : key;
		}
		held &= ~key;
		// A tap released before any frame saw it stays current; nextFrame drops it after one
		// frame.
		if (current == key && (fresh & key) == 0) {
			current = 0;
		}
	}

	/**
	 * Called by the host after each frame: taps that were released during it end now.
	 */
	public synchronized void nextFrame() {
		fresh = 0;
		// This drops a key that is current but no longer held, such as a tap released during this
		// frame.
		if ((held & current) == 0) {
			current = 0;
		}
	}
}

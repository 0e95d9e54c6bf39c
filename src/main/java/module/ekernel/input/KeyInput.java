package module.ekernel.input;

/**
 * The player's view of the key state: the same singleton as InputManager.
 */
public class KeyInput extends InputManager {
	/**
	 * The constructor is package-private; the game gets its only instance through getInstance.
	 */
	KeyInput() {
	}
}

package rpg.basic.info;

/**
 * Loaded in step 3 of GameController.loadResources. The game data lives in the DataManager
 * tables and the texts in IntroText, so there is nothing further to read.
 */
public class GameInfo {

	/**
	 * Does nothing: no resource is read and no state changes, so calling it at any point is
	 * harmless.
	 */
	public static void load() {
	}
}

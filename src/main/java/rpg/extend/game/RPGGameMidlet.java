/*
 * MIDlet container that creates one shared GameController on the first createRoot and hands it to
 * the host in attachEngine. Pausing suspends that engine, and exitGame destroys the app before
 * notifying the platform.
 */
package rpg.extend.game;

import javax.microedition.midlet.MIDletStateChangeException;
import module.ekernel.container.Container;
import module.ekernel.container.ContainerHost;

public class RPGGameMidlet extends Container {

	/**
	 * Because the engine is static, later createRoot calls reuse it.
	 */
	private static GameController gameEngine;

	protected Container createRoot() {
		if (gameEngine == null) {
			gameEngine = GameController.create(this);
		}
		return this;
	}

	protected void attachEngine(ContainerHost host) {
		host.attach(gameEngine);
	}

	/**
	 * Exits game.
	 */
	public void exitGame() {
		try {
			/*
			 * firstly, destroy the MIDlet then notify it destroyed
			 */
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException err) {
			err.printStackTrace();
		}
	}

	public void pauseApp() {
		gameEngine.suspend();
	}
}

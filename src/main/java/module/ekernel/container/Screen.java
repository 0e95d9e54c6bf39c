package module.ekernel.container;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputManager;

/**
 * What a ContainerHost drives: paint runs once per frame with the host's off-screen Graphics and
 * does all of the game's work.
 */
public interface Screen {
	void paint(Graphics g);

	/** Called when the host is hidden, unless an overlay of the screen's own is open. */
	void suspend();

	/**
	 * true keeps the host from calling suspend when it is hidden.
	 */
	boolean isOverlayOpen();

	/** Given the shared key state when the screen is attached. */
	void setKeyInput(InputManager input);
}

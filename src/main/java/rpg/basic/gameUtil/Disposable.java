package rpg.basic.gameUtil;

/**
 * Owner of a MessageBox. onExit is called when the box closes, so the owner can drop its
 * reference to it.
 */
public interface Disposable {
	/**
	 * Called by DialogBase.close, after the listener's onCancel.
	 */
	void onExit();
}

package rpg.basic.gameUtil;

/**
 * Base of the two singleton dialogs: a ChoiceBox reports to its DialogListener, a MessageBox to
 * its Disposable owner.
 */
public abstract class DialogBase {

	protected DialogListener listener;

	protected Disposable owner;

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public void setOwner(Disposable owner) {
		this.owner = owner;
	}

	/**
	 * Called when a mode opens, and by some modes on every frame while shown; nothing needs doing.
	 */
	public void activate() {
	}

	public void refreshList() {
		activate();
	}

	public void onSelect(int index) {
		// This requires a listener; it is called without a null check.
		listener.onDialogResult(index);
	}

	/**
	 * The listener hears the cancel before the owner is told to exit.
	 */
	public void close() {
		if (listener != null) {
			listener.onCancel();
		}
		if (owner != null) {
			owner.onExit();
		}
	}
}

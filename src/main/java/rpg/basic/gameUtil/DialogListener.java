package rpg.basic.gameUtil;

/**
 * Listener of a ChoiceBox. Each call ends the dialog, so the listener drops its reference to it.
 */
public interface DialogListener {
	/** An option was picked; index is the chosen option. */
	void onDialogResult(int index);

	/** The dialog was closed without a pick. */
	void onCancel();
}

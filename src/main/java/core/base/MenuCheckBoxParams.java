package core.base;

/** A check-box menu item and its state in a new window or popup. */
public class MenuCheckBoxParams extends MenuItemParams {
	/**
	 * Used only while the window or popup has no state for the spec.
	 */
	final boolean _state;

	public MenuCheckBoxParams(String text, int order, int mnemonic, boolean state) {
		super(text, order, mnemonic);
		_state = state;
	}
}

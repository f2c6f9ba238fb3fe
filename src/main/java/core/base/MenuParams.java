package core.base;

/** A menu (one that holds items): its text, its order among its siblings, its mnemonic key code (0: none). */
public class MenuParams extends MenuElementParams {
	/**
	 * Menus implied by a longer spec get order Integer.MAX_VALUE and mnemonic 0.
	 */
	public MenuParams(String text, int order, int mnemonic) {
		super(text, order, mnemonic);
	}
}

package core.base;

import javax.swing.KeyStroke;

/** A menu item: text, order among its siblings, mnemonic key code (0: none), accelerator (may be null). */
public class MenuItemParams extends MenuElementParams {
	/**
	 * Applied only to items, not to menus or separators.
	 */
	final KeyStroke _accelerator;

	/**
	 * No accelerator.
	 */
	public MenuItemParams(String text, int order, int mnemonic) {
		this(text, order, mnemonic, null);
	}

	public MenuItemParams(String text, int order, int mnemonic, KeyStroke accelerator) {
		super(text, order, mnemonic);
		_accelerator = accelerator;
	}
}

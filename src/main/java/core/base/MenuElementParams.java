package core.base;

/** What the menu specs of all kinds share: text, order among their siblings, mnemonic. */
abstract class MenuElementParams {
	final String _text;

	/**
	 * Lower comes first; equal orders keep the order added.
	 */
	final int _order;

	final int _mnemonic;

	MenuElementParams(String text, int order, int mnemonic) {
		_text = text;
		_order = order;
		_mnemonic = mnemonic;
	}
}

package core.base;

/** A separator line, placed by its order among its siblings. */
public class MenuSeparatorParams extends MenuElementParams {
	public MenuSeparatorParams(int order) {
		// No text or mnemonic; a separator is never added to a menu bar.
		super(null, order, 0);
	}
}

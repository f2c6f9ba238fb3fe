package core.base;

import javax.swing.JFrame;

/**
 * A window of the program. Core.createWnd makes the windows of the registered types: it gives
 * them their menu bar, built from the modules' specs for the type, and destroys them when closed.
 * Enable votes and check-box states of the menu items are kept per window.
 */
public class CoreWnd extends JFrame {
	/**
	 * createWnd sets it even when the window was made with its no-argument constructor.
	 */
	protected Core _core;

	/** The type name it was created as, null when made outside Core.createWnd. */
	protected String _wndType;

	/**
	 * Kept per window and across menu bar rebuilds.
	 */
	final MenuState _menuState = new MenuState();

	public CoreWnd() {
	}

	public CoreWnd(Core core) {
		_core = core;
	}

	/** The frame that dialogs opened for this window belong to. */
	public JFrame getDialogParentFrame() {
		return this;
	}

	/**
	 * True when the module never voted.
	 */
	public boolean getMenuItemEnableVote(Module module, String menuSpec) {
		return _menuState.getVote(module, menuSpec);
	}

	/** The item of menuSpec is enabled while every voter's vote is true. */
	public void setMenuItemEnableVote(Module module, String menuSpec, boolean vote) {
		_menuState.setVote(module, menuSpec, vote);
	}

	/**
	 * The module is not used: the state is per spec, and false until set.
	 */
	public boolean getMenuItemState(Module module, String menuSpec) {
		return _menuState.getState(menuSpec);
	}

	public void setMenuItemState(Module module, String menuSpec, boolean state) {
		_menuState.setState(menuSpec, state);
	}
}

package core.base;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * A popup menu of a popup type, made by Core.showPopup for a component of a window, with the
 * items the modules added for the type. Votes and states set while it opens are its own.
 */
public class CorePopup extends JPopupMenu {
	protected String _popupType;

	protected CoreWnd _wnd;

	protected Component _component;

	/**
	 * Starts from the registered voters and the specs' first states; changes affect only this
	 * popup.
	 */
	final MenuState _menuState = new MenuState();

	protected CorePopup(String popupType, CoreWnd wnd, Component component) {
		_popupType = popupType;
		_wnd = wnd;
		_component = component;
	}

	public CoreWnd getComponentsWindow() {
		return _wnd;
	}

	/** @return the popup type */
	public String getContainerType() {
		return _popupType;
	}

	/** @return the component the popup was opened on */
	public Component getPopupComponent() {
		return _component;
	}

	public void setMenuItemEnableVote(Module module, String menuSpec, boolean vote) {
		_menuState.setVote(module, menuSpec, vote);
	}

	/**
	 * The module is not used: the state is per spec, shared by all modules.
	 */
	public void setMenuItemState(Module module, String menuSpec, boolean state) {
		_menuState.setState(menuSpec, state);
	}
}

package core.event;

import core.base.CorePopup;

/** Sent to the handlers of a popup type just before a popup of that type shows; they vote on its items. */
public class PopupOpeningEvt extends ModuleEvt {
	/**
	 * The popup being opened; votes and states set on it show when it appears.
	 */
	public CorePopup _corePopup;
}

package core.event;

import core.base.CoreWnd;

/** Sent to the handlers of a window type after a window of that type was destroyed. */
public class WndClosedEvt extends ModuleEvt {
	/**
	 * Already disposed and no longer among Core's windows.
	 */
	public CoreWnd _coreWnd;
}

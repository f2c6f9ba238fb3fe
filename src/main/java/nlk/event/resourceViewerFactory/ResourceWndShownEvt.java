package nlk.event.resourceViewerFactory;

import core.base.CoreWnd;
import core.event.ModuleEvt;

/** The window showing the resource (a CMapWnd for a map), or the exception. */
public class ResourceWndShownEvt extends ModuleEvt {
	public CoreWnd resWnd;

	/**
	 * Non-null when the window could not be shown.
	 */
	public Exception _xcp;
}

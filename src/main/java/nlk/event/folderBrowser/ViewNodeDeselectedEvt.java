package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.event.ModuleEvt;

/** Posted by a folder browser when nothing is selected any more. */
public class ViewNodeDeselectedEvt extends ModuleEvt {
	/**
	 * The folder browser whose selection has become empty.
	 */
	public CoreWnd _folderBrowserWnd;
}

package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/** Posted by a folder browser when its selection changed and is not empty. */
public class ViewNodeSelectedEvt extends ModuleEvt {
	public CoreWnd _folderBrowserWnd;

	/** The info of the node selected last (a place's: its root folder's). */
	public ResourceInfo _resourceInfo;

	/**
	 * True unless the node selected last is a resource; a place counts as a folder.
	 */
	public boolean _isFolder;

	/** True for nodes of the local place. */
	public boolean _isLocal;
}

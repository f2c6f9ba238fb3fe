package nlk.folderBrowser;

import nlk.base.PlaceInfo;
import nlk.base.ServerInfo;

/** The place of a server; its children are those of the place's root folder. */
public class PlaceNode extends ViewNode {
	protected ServerInfo _serverInfo;

	protected PlaceInfo _placeInfo;

	/** @param placeInfo null while not known */
	public PlaceNode(ServerInfo serverInfo, PlaceInfo placeInfo) {
		// The server info is the user object; the place info is kept apart because it comes later.
		super(serverInfo, true);
		_serverInfo = serverInfo;
		_placeInfo = placeInfo;
	}

	public ServerInfo getServerInfo() {
		return _serverInfo;
	}

	public PlaceInfo getPlaceInfo() {
		return _placeInfo;
	}

	/**
	 * refresh sets this before rebuilding the children, so the reloaded label shows the root
	 * folder's name.
	 */
	public void setPlaceInfo(PlaceInfo placeInfo) {
		_placeInfo = placeInfo;
	}

	/** The name of the place's root folder, or else of its server. */
	public String toString() {
		return _placeInfo != null ? _placeInfo.getRootFolderInfo().getResourceName() : _serverInfo.getServerName();
	}
}

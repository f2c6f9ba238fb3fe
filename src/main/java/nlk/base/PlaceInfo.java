package nlk.base;

/** A place of a server: where its folders and resources are, starting at the root folder. */
public class PlaceInfo {
	protected ServerInfo _serverInfo;

	protected ResourceInfo _rootFolderInfo;

	/**
	 * Both references are kept as given; the getters return the same objects.
	 */
	public PlaceInfo(ServerInfo serverInfo, ResourceInfo rootFolderInfo) {
		_serverInfo = serverInfo;
		_rootFolderInfo = rootFolderInfo;
	}

	public ServerInfo getServerInfo() {
		return _serverInfo;
	}

	public ResourceInfo getRootFolderInfo() {
		return _rootFolderInfo;
	}
}

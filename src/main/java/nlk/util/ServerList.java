package nlk.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import nlk.base.ObjectId;
import nlk.base.ServerInfo;

/** The servers the program knows: the local one, which holds the place "My Maps". */
public class ServerList {
	/**
	 * The one shared list.
	 */
	protected static final ServerList _serverList = new ServerList();

	/** Its id is the same in every run, so that links to local resources stay valid. */
	protected final ServerInfo _localServerInfo = new ServerInfo(
			new ObjectId(UUID.nameUUIDFromBytes("local server".getBytes(StandardCharsets.UTF_8)).toString()), "Local");

	public static ServerList getServerList() {
		return _serverList;
	}

	/**
	 * Resource references with this server id are the ones setResourceLinkURLs looks up in the
	 * local place.
	 */
	public ObjectId getLocalServerId() {
		return _localServerInfo.getServerId();
	}

	public ServerInfo getLocalServerInfo() {
		return _localServerInfo;
	}
}

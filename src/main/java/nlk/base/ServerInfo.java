package nlk.base;

/** A server that holds a place: its id and the name shown for it. */
public class ServerInfo {
	protected ObjectId _serverId;

	protected String _serverName;

	/**
	 * Neither value is checked; either may be null.
	 */
	public ServerInfo(ObjectId serverId, String serverName) {
		_serverId = serverId;
		_serverName = serverName;
	}

	public ObjectId getServerId() {
		return _serverId;
	}

	public String getServerName() {
		return _serverName;
	}
}

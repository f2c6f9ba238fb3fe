/*
 * Carries a request for the place of one server: the asking module, the server, the user name and
 * password to use, and a progress dialog, which the folder browser passes as null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.CoreProgressDialog;

import nlk.base.ServerInfo;

/** Asks for the place of a server; answered with GetPlaceInfoRepEvt. */
public class GetPlaceInfoEvt extends ModuleEvt {
	public Module _module;

	public ServerInfo _serverInfo;

	public String _userName;

	public String _password;

	public CoreProgressDialog _progressDialog;

	public GetPlaceInfoEvt() {
	}

	/**
	 * Copies each argument into its field; the empty constructor leaves every field null for the
	 * caller to fill.
	 */
	public GetPlaceInfoEvt(Module module, ServerInfo serverInfo, String userName, String password,
			CoreProgressDialog progressDialog) {
		_module = module;
		_serverInfo = serverInfo;
		_userName = userName;
		_password = password;
		_progressDialog = progressDialog;
	}
}

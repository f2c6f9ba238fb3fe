/*
 * Carries a request for the info of one resource or folder, named by server, folder and resource
 * ids, with the module asking, the credentials to use and an optional progress dialog.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.CoreProgressDialog;

import nlk.base.ObjectId;

/** Asks for the info of a resource or folder; answered with GetResourceInfoRepEvt. */
public class GetResourceInfoEvt extends ModuleEvt {
	public Module _module;

	public ObjectId _serverId;

	public ObjectId _projectId;

	public ObjectId _resourceId;

	public String _userName;

	public String _password;

	public CoreProgressDialog _progressDialog;

	public GetResourceInfoEvt() {
	}

	/**
	 * Stores each argument unchanged in its field; the empty constructor leaves every field null,
	 * to be set one by one.
	 */
	public GetResourceInfoEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId,
			String userName, String password, CoreProgressDialog progressDialog) {
		_module = module;
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_userName = userName;
		_password = password;
		_progressDialog = progressDialog;
	}
}

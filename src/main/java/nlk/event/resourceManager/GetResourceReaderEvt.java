/*
 * Carries a request for a reader of one resource, named by server, folder and resource ids and
 * optionally by a full path, with the module asking, the credentials to use and an optional
 * progress dialog.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.CoreProgressDialog;

import nlk.base.ObjectId;

/** Asks for a reader of a resource; answered with GetResourceReaderRepEvt. */
public class GetResourceReaderEvt extends ModuleEvt {
	public Module _module;

	public ObjectId _serverId;

	/** The folder the resource is in. */
	public ObjectId _projectId;

	public ObjectId _resourceId;

	/**
	 * Null when the seven-argument constructor is used; the folder browser passes an empty string
	 * here instead.
	 */
	public String _fullResourcePath;

	public String _userName;

	public String _password;

	public CoreProgressDialog _progressDialog;

	public GetResourceReaderEvt() {
	}

	public GetResourceReaderEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId,
			String userName, String password, CoreProgressDialog progressDialog) {
		// Delegates to the full constructor with a null full path, so every field is set in one
		// place.
		this(module, serverId, projectId, resourceId, null, userName, password, progressDialog);
	}

	public GetResourceReaderEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId,
			String fullResourcePath, String userName, String password, CoreProgressDialog progressDialog) {
		_module = module;
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_fullResourcePath = fullResourcePath;
		_userName = userName;
		_password = password;
		_progressDialog = progressDialog;
	}
}

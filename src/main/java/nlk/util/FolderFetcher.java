package nlk.util;

import core.base.Core;
import core.base.Module;
import core.exception.InvalidModuleNameXcp;
import core.util.CoreProgressDialog;

import java.io.IOException;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.ItemNotFoundXcp;
import nlk.resourceManager.LocalResourceManagerMod;

/** Lists folders for a module, through the resource manager. */
public class FolderFetcher {
	protected Core _core;

	protected Module _module;

	public FolderFetcher(Core core, Module module) {
		_core = core;
		_module = module;
	}

	/**
	 * @return the ResourceInfos of the folder's sub-folders (MIME type x-nlk-project/x-folder),
	 *         then of its maps
	 */
	public Vector<ResourceInfo> getFolderTOC(ObjectId serverId, ObjectId folderId, String userName, String password,
			CoreProgressDialog progressDialog) throws InvalidModuleNameXcp, ItemNotFoundXcp, IOException {
		// The resource manager module is looked up under its class name on every call.
		LocalResourceManagerMod rm = (LocalResourceManagerMod) _core.getModule(LocalResourceManagerMod.class.getName());
		return rm.getFolderTOC(serverId, folderId);
	}
}

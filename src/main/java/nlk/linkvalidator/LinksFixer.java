package nlk.linkvalidator;

import core.base.Core;
import core.base.Module;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.FolderFetcher;

/**
 * Fixes the broken local links of local maps: when a resource of the link's name is in the map's
 * folder or below it, the link is pointed at it and the map queued for saving. The others are left
 * for fixing by hand.
 */
public class LinksFixer extends Thread {
	protected LinksWorkShop _wkShop;

	protected LinkValidatorMod _module;

	protected Core _core;

	public LinksFixer(LinksWorkShop wkShop, Module module, Core core) {
		super("Links fixer");
		_wkShop = wkShop;
		_module = (LinkValidatorMod) module;
		_core = core;
		wkShop.hire(this);
	}

	public void run() {
		try {
			// The loop ends on END or once cancelled. An interrupt from cancelAll during take()
			// ends the run through the catch instead.
			for (ResourceLinkBuilder b; (b = _wkShop._linksToFix.take()) != LinksWorkShop.END && !_wkShop._cancelled;) {
				ResourceInfo found = null;
				// The check and the folder walk both ask the resource manager, so they are done
				// under _rmLock.
				synchronized (_wkShop._rmLock) {
					if (_module.isLocalMap(b) && _module.isResourceInServer(b)) {
						ResourceInfo map = b.getMap().getResourceInfoRef();
						found = find(map.getCachedServerId(), map.getCachedProjectId(), b.getRlinkResourceName());
					}
				}
				if (found == null)
					_wkShop._nonFixed.add(b);
				else {
					b.relink(found);
					_wkShop._fixed.add(b);
					// A map with several fixed links is queued once per link; MapSaver saves it
					// only at its last turn.
					_wkShop._mapsToSave.add(b.getMap());
				}
			}
			// This tells MapSaver that no more maps will come. It is also sent when the loop
			// stopped on the cancelled flag.
			_wkShop._mapsToSave.add(LinksWorkShop.END_MAP);
		} catch (InterruptedException e) {
			// cancelled
		}
	}

	/** @return the first resource named name in the folder or below it, null when there is none */
	protected ResourceInfo find(ObjectId serverId, ObjectId folderId, String name) {
		try {
			for (ResourceInfo ri : new FolderFetcher(_core, _module).getFolderTOC(serverId, folderId, "guest", "guest", null)) {
				// A sub-folder (major type x-nlk-project) is searched through before the next
				// entry. The first match in walk order wins, even over a same-named resource later
				// at this level.
				ResourceInfo found = ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")
						? find(serverId, ri.getResourceId(), name) : ri.getResourceName().equals(name) ? ri : null;
				if (found != null)
					return found;
			}
		} catch (Exception e) {
			// An error ends only this folder's search with null, so the caller goes on with its
			// next entry.
			e.printStackTrace();
		}
		return null;
	}
}

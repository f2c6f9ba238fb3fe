/*
 * A thread that reads the maps of one run and sorts their resource links into the workshop's
 * queues. Folders are walked recursively through their table of contents, and each map is read
 * through the resource manager. Every link of every concept and linking phrase is recorded as
 * found, then queued as a URL or as a local link to check. END is added to both queues when the
 * thread finishes, so the workers reading them can stop.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.util.FolderFetcher;

/**
 * Reads the maps of the run (the one map given, or else the maps and folders the module took from
 * the folder browser, folders walked whole) and queues their resource links: links to local
 * resources to check, and URLs.
 */
public class LinksFinder extends Thread {
	protected LinksWorkShop _wkShop;

	protected LinkValidatorMod _module;

	protected Core _core;

	protected ResourceInfo _map;

	/**
	 * Resource ids already visited, so a folder or map reached twice is walked and queued only
	 * once.
	 */
	protected final Set<ObjectId> _seen = new HashSet<ObjectId>();

	public LinksFinder(LinksWorkShop wkShop, Module module, Core core, ResourceInfo map) {
		super("Links finder");
		_wkShop = wkShop;
		_module = (LinkValidatorMod) module;
		_core = core;
		_map = map;
		wkShop.hire(this);
	}

	public void run() {
		try {
			if (_map != null)
				find(_map);
			else
				for (Object ri : _module._selectedFB)
					find((ResourceInfo) ri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even after an exception, so LinkValidator's loop, which waits for END, still
		// ends.
		_wkShop._linksToCheck.add(LinksWorkShop.END);
		_wkShop._urlsToCheck.add(LinksWorkShop.END);
	}

	protected void find(ResourceInfo ri) throws Exception {
		// Returns at once after a cancel, and for any id already seen.
		if (_wkShop._cancelled || !_seen.add(ri.getResourceId()))
			return;
		// Dispatches on the major MIME type alone. Types other than the two handled here are
		// skipped.
		String type = ri.getResourceMIMETypeRef().getMajorType();
		if (type.equals("x-nlk-project")) {
			Vector<ResourceInfo> toc = new FolderFetcher(_core, _module).getFolderTOC(ri.getCachedServerId(), ri.getResourceId(), "guest", "guest", null);
			for (ResourceInfo child : toc)
				find(child);
		} else if (type.equals("x-cmap"))
			try {
				// A failure to read or walk one map is caught here, so one bad map does not end
				// the whole run.
				ConceptMap cm = read(ri);
				for (Enumeration nodes = cm.getConceptRefs(); nodes.hasMoreElements();)
					queueLinks((Node) nodes.nextElement());
				for (Enumeration nodes = cm.getLinkingPhraseRefs(); nodes.hasMoreElements();)
					queueLinks((Node) nodes.nextElement());
			} catch (Exception e) {
				e.printStackTrace(); // the other maps are still checked
			}
	}

	protected ConceptMap read(ResourceInfo ri) throws Exception {
		GetResourceReaderRepEvt rep;
		// Holds the lock shared with LinkValidator for the whole post-and-wait exchange.
		synchronized (_wkShop._rmLock) {
			EventSynchronizer es = new EventSynchronizer(_core, _module);
			es.addEventToPost(new GetResourceReaderEvt(_module, ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), "guest", "guest", null));
			es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			es.go(0L, 17);
			rep = (GetResourceReaderRepEvt) es.getReplyEvent();
		}
		if (rep._exception != null)
			throw rep._exception;
		return (ConceptMap) rep._resourceReader.readResource();
	}

	/**
	 * Every link is added to _found. One with no resource reference goes to the URL queue; one the
	 * module counts as local goes to the check queue; any other link is only recorded as found.
	 */
	protected void queueLinks(Node n) {
		for (Enumeration groups = n.getResourceGroupRefs(); groups.hasMoreElements();)
			for (Enumeration links = ((ResourceGroup) groups.nextElement()).getResourceLinkRefs(); links.hasMoreElements();) {
				ResourceLinkBuilder b = new ResourceLinkBuilder((ResourceLink) links.nextElement());
				_wkShop._found.add(b);
				if (b.getResourceLink().getResourceReferenceRef() == null)
					_wkShop._urlsToCheck.add(b);
				else if (_module.isLocalResource(b))
					_wkShop._linksToCheck.add(b);
			}
	}
}

package nlk.linkvalidator;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;

/** One resource link of a map: the link, the map it is in, where it points; it points it anew. */
public class ResourceLinkBuilder {
	protected ResourceLink _rl;

	public ResourceLinkBuilder(ResourceLink rl) {
		_rl = rl;
	}

	public ResourceLink getResourceLink() {
		return _rl;
	}

	public ConceptMap getMap() {
		// This assumes the link sits in a resource group of a node of a map. For END, whose link
		// is null, it throws.
		return _rl.getResourceGroupRef().getNodeRef().getConceptMapRef();
	}

	/** @return the server of the map the link is in */
	public ObjectId getCmapServerId() {
		return getMap().getResourceInfoRef().getCachedServerId();
	}

	public ObjectId getResRefServerId() {
		// A URL link has no reference, so these three return null for it.
		return _rl.getResourceReferenceRef() == null ? null : _rl.getResourceReferenceRef().getServerId();
	}

	public ObjectId getResRefProjectId() {
		return _rl.getResourceReferenceRef() == null ? null : _rl.getResourceReferenceRef().getProjectId();
	}

	public ObjectId getResRefResId() {
		return _rl.getResourceReferenceRef() == null ? null : _rl.getResourceReferenceRef().getResourceId();
	}

	/** @return the name of the linked resource as last seen */
	public String getRlinkResourceName() {
		return _rl.getResourceName();
	}

	/** Points the link at the resource ri. */
	public void relink(ResourceInfo ri) {
		// The reference takes the found resource's server and folder ids. Clearing the URL makes
		// toString show the name.
		_rl.setResourceReferenceRef(new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId()));
		_rl.setResourceName(ri.getResourceName());
		_rl.setMIMETypeRef(ri.getResourceMIMETypeRef());
		_rl.setResourceURL(null);
	}

	/** Points the link at the web address url. */
	public void relink(String url) {
		// With no reference the link counts as a URL link, both here and in toString.
		_rl.setResourceReferenceRef(null);
		_rl.setResourceName(url);
		// The MIME type becomes text/x-url, and the name is set to the URL itself.
		_rl.setMIMETypeRef(new MIMEType("text", "x-url"));
		_rl.setResourceURL(url);
	}

	/** "map: label -> target" */
	public String toString() {
		// A URL link shows its URL; a local link shows its resource name.
		return getMap().getResourceInfoRef().getResourceName() + ": " + _rl.getLabel() + " -> "
				+ (_rl.getResourceReferenceRef() == null ? _rl.getResourceURL() : _rl.getResourceName());
	}
}

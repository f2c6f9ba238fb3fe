/*
 * A leaf tree node that holds a ResourceInfo as its user object, reads it back by cast and is
 * labelled with the resource's name.
 */
package nlk.folderBrowser;

import nlk.base.ResourceInfo;

/** A resource, such as a map. */
public class ResourceNode extends ViewNode {
	public ResourceNode(ResourceInfo resourceInfo) {
		super(resourceInfo, false);
	}

	public ResourceInfo getResourceInfo() {
		return (ResourceInfo) getUserObject();
	}

	public String toString() {
		return getResourceInfo().getResourceName();
	}
}

package nlk.folderBrowser;

import nlk.base.ResourceInfo;

/** A folder; its children are its sub-folders and resources. */
public class FolderNode extends ViewNode {
	public FolderNode(ResourceInfo folderInfo) {
		// Allows children, so in FBTree it is drawn as a folder even when empty.
		super(folderInfo, true);
	}

	public ResourceInfo getResourceInfo() {
		return (ResourceInfo) getUserObject();
	}

	public String toString() {
		return getResourceInfo().getResourceName();
	}
}

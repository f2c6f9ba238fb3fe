package nlk.folderBrowser;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of a folder browser view: a place, a folder or a resource. */
public abstract class ViewNode extends DefaultMutableTreeNode {
	/**
	 * In FBTree, allowsChildren decides whether a node is drawn as a leaf.
	 */
	protected ViewNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}
}

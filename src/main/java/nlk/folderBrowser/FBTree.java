package nlk.folderBrowser;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/** The tree view of a folder browser: a PlaceNode with its FolderNodes and ResourceNodes. */
public class FBTree extends JTree {
	public FBTree(PlaceNode root) {
		// asksAllowsChildren: a node's allowsChildren, not its child count, decides whether it is
		// drawn as a leaf.
		super(new DefaultTreeModel(root, true));
		// Several separate nodes may be selected at once.
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	}
}

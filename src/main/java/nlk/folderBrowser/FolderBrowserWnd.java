/*
 * Builds a window that shows the local server's place as a tree, loaded by asking the resource
 * manager for the place and then walking each folder's table of contents depth first. Every change
 * of tree selection is turned into a selected or deselected event that names this window. A left
 * double-click on a map starts a thread that requests a reader, reads the map and asks for it to
 * be shown; a failure ends in an error message. Every request is posted as the local resource
 * manager module and waited on through an EventSynchronizer.
 */
package nlk.folderBrowser;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.PlaceInfo;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;

/**
 * The folder browser: the local place "My Maps" as an FBTree, which opens selected. Selecting posts
 * ViewNodeSelectedEvt (ViewNodeDeselectedEvt when nothing is left selected); double-clicking a
 * map reads it through the resource manager and posts ShowResourceInWnd_Res_ResInfoEvt; a right
 * click shows the popup "FolderBrowserWndPopup". It posts as the local resource manager module.
 */
public class FolderBrowserWnd extends CoreWnd {
	public static final String POPUP_TYPE = "FolderBrowserWndPopup";

	protected Module _module;

	protected PlaceNode _placeNode;

	protected FBTree _tree;

	private I18N _i18N = new I18N("nlk.folderBrowser.encodings.FolderBrowserWnd");

	public FolderBrowserWnd(Core core) throws Exception {
		super(core);
		// Looked up once and used as the sender of every event this window posts.
		_module = core.getModule(LocalResourceManagerMod.class.getName());
		setTitle(_i18N.getString("title"));
		// Starts with no place info, so the root shows the server's name until refresh sets the
		// info.
		_placeNode = new PlaceNode(ServerList.getServerList().getLocalServerInfo(), null);
		_tree = new FBTree(_placeNode);
		// Runs before the selection listener is attached, so this first load posts no selection
		// events.
		refresh();
		_tree.addTreeSelectionListener(e -> postSelection());
		_tree.setSelectionRow(0); // the place, so the modules have this window before the user picks anything
		_tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			public void mouseClicked(MouseEvent e) {
				// Only a double-click with the left button opens anything; all other clicks return
				// here.
				if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
					return;
				TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
				if (path != null && path.getLastPathComponent() instanceof ResourceNode) {
					ResourceInfo ri = ((ResourceNode) path.getLastPathComponent()).getResourceInfo();
					// Only resources of the map MIME type open. The read waits for a reply, so it
					// runs on its own thread and not on the Swing thread.
					if (ri.getResourceMIMETypeRef().equals(LocalResourceManagerMod.CMAP_MIME_TYPE))
						new Thread(() -> openMap(ri), "Open " + ri.getResourceName()).start();
				}
			}
		});
		getContentPane().add(new JScrollPane(_tree));
		setSize(400, 500);
	}

	/** @return the view showing: the FBTree */
	public JComponent getComponentShowing() {
		return _tree;
	}

	/** Reads the place's folders and maps anew (call on the Swing thread). */
	public void refresh() throws Exception {
		EventSynchronizer es = new EventSynchronizer(_core, _module);
		es.addEventToPost(new GetPlaceInfoEvt(_module, _placeNode.getServerInfo(), "guest", "guest", null));
		es.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
		// Posts the request and blocks until the matching reply arrives.
		es.go(0, 17);
		GetPlaceInfoRepEvt rep = (GetPlaceInfoRepEvt) es.getReplyEvent();
		// A failed reply is rethrown before anything is changed, so the tree keeps its old
		// contents.
		if (rep._xcp != null)
			throw rep._xcp;
		_placeNode.setPlaceInfo(rep._placeInfo);
		// Clearing first makes a refresh replace the tree rather than append a second copy.
		_placeNode.removeAllChildren();
		addChildren(_placeNode, rep._placeInfo.getRootFolderInfo(), new FolderFetcher(_core, _module));
		((DefaultTreeModel) _tree.getModel()).reload();
		// getRowCount is read again on each pass. Expanding row i inserts its children after it,
		// so the loop goes on to expand them too. With a place holding folder A, which holds
		// folder B, row 0 opens A at row 1, A opens B at row 2, and so every nested folder ends up
		// open.
		for (int i = 0; i < _tree.getRowCount(); i++)
			_tree.expandRow(i);
	}

	/**
	 * Adds entries in the order the table of contents lists them. A folder becomes a FolderNode,
	 * filled recursively before the next entry is added; any other entry becomes a leaf
	 * ResourceNode.
	 */
	protected void addChildren(DefaultMutableTreeNode node, ResourceInfo folderInfo, FolderFetcher fetcher) throws Exception {
		Vector<ResourceInfo> toc = fetcher.getFolderTOC(folderInfo.getCachedServerId(), folderInfo.getResourceId(), "guest",
				"guest", null);
		for (ResourceInfo ri : toc)
			if (ri.getResourceMIMETypeRef().equals(LocalResourceManagerMod.FOLDER_MIME_TYPE)) {
				FolderNode child = new FolderNode(ri);
				node.add(child);
				addChildren(child, ri, fetcher);
			} else
				node.add(new ResourceNode(ri));
	}

	protected void postSelection() {
		try {
			TreePath path = _tree.getSelectionPath();
			if (path == null) {
				ViewNodeDeselectedEvt evt = new ViewNodeDeselectedEvt();
				evt._folderBrowserWnd = this;
				_core.postModuleEvt(evt);
				return;
			}
			// With several rows selected, the lead path (the row selected last) is the one
			// reported.
			ViewNode node = (ViewNode) _tree.getSelectionModel().getLeadSelectionPath().getLastPathComponent();
			ViewNodeSelectedEvt evt = new ViewNodeSelectedEvt();
			evt._folderBrowserWnd = this;
			evt._isLocal = true;
			// The place and folders both count as folders. A PlaceNode whose place info is not yet
			// known leaves _resourceInfo null.
			evt._isFolder = !(node instanceof ResourceNode);
			if (node instanceof ResourceNode)
				evt._resourceInfo = ((ResourceNode) node).getResourceInfo();
			else if (node instanceof FolderNode)
				evt._resourceInfo = ((FolderNode) node).getResourceInfo();
			else if (((PlaceNode) node).getPlaceInfo() != null)
				evt._resourceInfo = ((PlaceNode) node).getPlaceInfo().getRootFolderInfo();
			_core.postModuleEvt(evt);
		} catch (Exception e) {
			// An exception is only printed, and then no event is posted for this change.
			e.printStackTrace();
		}
	}

	protected void showPopup(MouseEvent e) {
		// Popup triggers fire on press on some platforms and on release on others, which is why
		// both mouse handlers call this method.
		if (!e.isPopupTrigger())
			return;
		TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
		// Right-clicking a row that is not selected selects that row alone, so the popup acts on
		// it; right-clicking a selected row keeps the whole multi-selection.
		if (path != null && !_tree.isPathSelected(path))
			_tree.setSelectionPath(path);
		_core.showPopup(POPUP_TYPE, this, _tree, e.getX(), e.getY());
	}

	/**
	 * Reads the map through the resource manager and posts ShowResourceInWnd_Res_ResInfoEvt with
	 * it; a failure is shown in a message.
	 */
	public void openMap(ResourceInfo ri) {
		try {
			EventSynchronizer es = new EventSynchronizer(_core, _module);
			// Uses an empty full path, guest credentials and no progress dialog.
			es.addEventToPost(new GetResourceReaderEvt(_module, ri.getCachedServerId(), ri.getCachedProjectId(),
					ri.getResourceId(), "", "guest", "guest", null));
			es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			es.go(0, 17);
			GetResourceReaderRepEvt rep = (GetResourceReaderRepEvt) es.getReplyEvent();
			if (rep._exception != null)
				throw rep._exception;
			Resource res = rep._resourceReader.readResource();
			ShowResourceInWnd_Res_ResInfoEvt evt = new ShowResourceInWnd_Res_ResInfoEvt(_module);
			evt.resource = res;
			evt.resInfo = ((ConceptMap) res).getResourceInfoRef();
			_core.postModuleEvt(evt);
		} catch (Exception e) {
			// The error message shows the map's name and the exception's message.
			e.printStackTrace();
			CoreOptionPane.showMessage(this, _i18N.getString("openErrorTitle"),
					_i18N.getString("openErrorMsg", new Object[] { ri.getResourceName(), e.getMessage() }), CoreOptionPane.ERROR_MESSAGE);
		}
	}
}

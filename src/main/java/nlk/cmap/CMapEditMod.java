/*
 * Carries out map edits for the map windows. It installs a CMapEditListener on the component of
 * each map window that is shown, builds the Edit and Format window menus, and sets which of their
 * items are enabled from the current selection. It also answers module events that add, select,
 * relabel, group or expand entities. Work that touches a component goes through
 * SysUtils.runOnSwingThread. The big-node handlers and the menu handler then post a
 * CMapChangedEvt, or a CMapEntityLocationModifiedEvt after an align, and hndlEditMenuVotes turns
 * that event back into menu votes. initialize has to run before the other lifecycle calls, since
 * it sets _core and builds the preferences panel that CMapEditListener reads.
 */
package nlk.cmap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;
import core.util.SysUtils;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.PositionalEntity;
import nlk.base.ResourceInfo;
import nlk.base.DrawingContext;
import nlk.base.Node;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.util.CMapComponent;

/**
 * The map editing module: edits the maps of the map windows, and carries out the edits the
 * other modules ask for by their events. Its strings are shared with its preferences panel and
 * CMapPrintingMod.
 */
public class CMapEditMod implements Module
{
	/**
	 * Set by initialize; every registration and posting goes through it, so it is null until then.
	 */
	public Core _core;

	/**
	 * Menu texts are looked up in this bundle under the menu spec with '/' turned into '_'.
	 */
	public I18N _i18N = new I18N("nlk.cmap.encodings.CMapEditMod");

	/**
	 * Built on the Swing thread in initialize; CMapEditListener reads its _bDoNotAddLinkingPhrases
	 * flag when it links two concepts.
	 */
	public CMapEditPreferencesPanel _prefsPanel;

	/** Ends any text edit in progress, so the map prints as it is shown. */
	public boolean readyForPrinting(CMapComponent cmc)
	{
		// runOnSwingThread hands back the task's result (see initialize), so the text edit has
		// ended by the time true is returned.
		SysUtils.runOnSwingThread(() -> cmc.stopTextEditNode());
		return true;
	}

	public void hndlAddConcept(CMapAddConceptEvt evt) throws Exception
	{
		// The reply carries _ge on success or _xcp holding the failure, and it is posted either
		// way.
		CMapEntityAddedEvt rep = new CMapEntityAddedEvt();
		try {
			SysUtils.runOnSwingThread(() -> evt._cmapComp.addGraphicalEntity(evt._ge, null, false));
			rep._ge = evt._ge;
		}
		catch (Exception e) {
			rep._xcp = e;
		}
		_core.postModuleEvt(rep);
	}

	public void hndlDeselectAll(CMapDeselectAllEntitiesEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.unSelectAllGraphicalEntitys());
	}

	public void hndlStopTextEdit(CMapStopTextEditNodeEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.stopTextEditNode());
	}

	public void hndlSelectEntity(CMapSelectEntityEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.selectGraphicalEntity(evt._ge));
	}

	public void hndlSelectVectorOfEntities(CMapSelectVectorOfEntitiesEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.selectVectorOfEntities(evt._vEntities));
	}

	public void hndlModifyText(CMapModifyEntityTextEvt evt)
	{
		SysUtils.runOnSwingThread(() -> {
			// The label is set on the underlying node, not on the graphical entity, and then only
			// that entity is redrawn.
			evt._ge.getNodeRef().setLabel(evt._text);
			evt._cmapComp.redrawEntity(evt._ge);
			return null;
		});
	}

	public void hndlCenterViewPort(CMapCenterViewPortEvt evt)
	{
		SysUtils.runOnSwingThread(() -> {
			evt._cmapComp.centerInViewableArea(evt._x, evt._y);
			return null;
		});
	}

	public void hndlAddNodeToBigNode(CMapAddNodeToBigNodeEvt evt) throws Exception
	{
		// Wraps the single node in a one-element vector and reuses the vector handler, so both
		// events follow the same rules.
		Vector v = new Vector(1);
		v.add(evt._ge);
		CMapAddVectorOfNodesToBigNodeEvt add = new CMapAddVectorOfNodesToBigNodeEvt();
		add._cmapComp = evt._cmapComp;
		add._geBigNode = evt._geBigNode;
		add._vNodes = v;
		hndlAddNodesToBigNode(add);
	}

	/**
	 * Puts the nodes into the big node, but not the big node itself nor a node holding it; with a
	 * group type, as that group's members numbered from _groupOrderStartingPosition (at least 1),
	 * after which the members already there move up, and the group is laid out again.
	 */
	public void hndlAddNodesToBigNode(CMapAddVectorOfNodesToBigNodeEvt evt) throws Exception
	{
		SysUtils.runOnSwingThread(() -> {
			Node big = evt._geBigNode.getNodeRef();
			Vector<Node> nodes = new Vector<Node>();
			for (Object o : evt._vNodes) {
				// Walks up from the big node through its parent big nodes; reaching n means n is
				// the big node itself or one that holds it. For example, with A holding B, adding
				// A into B stops at A, so A is dropped rather than making a cycle.
				Node n = ((GraphicalNode) o).getNodeRef(), p = big;
				while (p != null && p != n)
					p = p.getParentBigNodeRef();
				if (p == null)
					nodes.add(n);
			}
			if (evt._groupType != null) {
				big.setGroupType(evt._groupType);
				// Positions start at 1 even if the event asks for 0 or less.
				int first = Math.max(1, evt._groupOrderStartingPosition);
				// Members at or after the first position move up by the number of new nodes, and
				// members with no order are left alone. With members 1,2,3 and two nodes inserted
				// at 2, the old 2 and 3 become 4 and 5, and the new nodes take 2 and 3.
				for (Object o : Collections.list(big.getNodeWithinBigNodeRefs())) {
					Node c = (Node) o;
					if (c.getGroupOrder() != null && c.getGroupOrder() >= first)
						c.setGroupOrder(c.getGroupOrder() + nodes.size());
				}
				for (int i = 0; i < nodes.size(); i++)
					nodes.get(i).setGroupOrder(first + i);
			}
			// Nodes join only after the renumbering, so the shift loop above never touches the new
			// nodes.
			for (Node n : nodes)
				big.addNodeToBigNode(n);
			// Layout is recomputed from the group node that getParentGroupNode returns for the big
			// node, then the whole map is redrawn.
			evt._cmapComp.recomputeGroupNodeLocations(evt._cmapComp.getParentGroupNode(evt._geBigNode));
			evt._cmapComp.redrawAll();
			return null;
		});
		// Posted after the Swing task has returned, so listeners such as the menu voting see the
		// finished change.
		postChanged(evt._cmapComp);
	}

	/** Takes the nodes out of their big nodes; a big node left empty stays where its label was. */
	public void hndlRemoveNodesFromBigNode(CMapRemoveVectorOfNodesFromBigNodeEvt evt) throws Exception
	{
		SysUtils.runOnSwingThread(() -> {
			DrawingContext dc = evt._cmapComp.getDrawingContext();
			for (Object o : evt._vNodes) {
				GraphicalNode gn = (GraphicalNode) o, parent = gn.getParentGraphicalNode();
				// A node with no parent graphical node is not inside a big node and is skipped.
				if (parent == null)
					continue;
				// The parent's bounds are read before removal, while they still span its members,
				// so placeAtTop can use where its frame was.
				Rectangle2D was = parent.getBounds2D(dc);
				parent.getNodeRef().removeNodeFromBigNode(gn.getNodeRef().getId());
				// A node taken out of its big node keeps no group position.
				gn.getNodeRef().setGroupOrder(null);
				// A parent that is still a big node is laid out again. One that no longer is loses
				// its group type and is moved to the top middle of its old bounds.
				if (parent.getNodeRef().isBigNode())
					evt._cmapComp.recomputeGroupNodeLocations(evt._cmapComp.getParentGroupNode(parent));
				else {
					parent.getNodeRef().setGroupType(null);
					placeAtTop(parent, was, dc);
				}
			}
			evt._cmapComp.redrawAll();
			return null;
		});
		postChanged(evt._cmapComp);
	}

	/** Expands or shrinks the big node; shrunk, it stands where its label was, its members hidden and deselected. */
	public void hndlExpandShrinkBigNode(CMapExpandShrinkBigNode evt) throws Exception
	{
		SysUtils.runOnSwingThread(() -> {
			DrawingContext dc = evt._cmapComp.getDrawingContext();
			// Read before the status changes, so when shrinking these are the bounds of the
			// expanded frame.
			Rectangle2D was = evt._ge.getBounds2D(dc);
			evt._ge.setExpandedStatus(evt._bExpand);
			if (!evt._bExpand) {
				placeAtTop(evt._ge, was, dc);
				// Members that are now hidden are deselected, so they do not stay selected while
				// out of view.
				evt._cmapComp.unSelectVectorOfEntities(evt._cmapComp.getAllDescendants(evt._ge));
			}
			evt._cmapComp.recomputeGroupNodeLocations(evt._cmapComp.getParentGroupNode(evt._ge));
			evt._cmapComp.redrawAll();
			return null;
		});
		postChanged(evt._cmapComp);
	}

	/** Puts the node's own box at the top middle of was (a frame's bounds show its label there). */
	protected static void placeAtTop(GraphicalNode gn, Rectangle2D was, DrawingContext dc)
	{
		// The x is the old box's centre. The y is the old top plus half the node's present height,
		// which lines the node's top edge up with the old top: with the old top at 100 and the
		// node 40 high, y becomes 120.
		gn.setX((int) was.getCenterX());
		gn.setY((int) (was.getY() + gn.getBounds2D(dc).height / 2));
	}

	/** Tells the modules the map changed (BigNodesMod votes its menus from it). */
	protected void postChanged(CMapComponent cmc) throws Exception
	{
		CMapChangedEvt evt = new CMapChangedEvt();
		evt._cmapComp = cmc;
		_core.postModuleEvt(evt);
	}

	public void initialize(Core core) throws Exception
	{
		_core = core;
		// The panel is built on the Swing thread, and the call returns it.
		_prefsPanel = SysUtils.runOnSwingThread(() -> new CMapEditPreferencesPanel(this));
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception
	{
		addEditMenus();
	}

	public void addEvtHandlers() throws Exception
	{
		// Each handler is named by its method; every registration in this class passes the same
		// 17.
		_core.registerForModuleEvt(this, new CMapAddConceptEvt(), this, "hndlAddConcept", 17);
		_core.registerForModuleEvt(this, new CMapDeselectAllEntitiesEvt(), this, "hndlDeselectAll", 17);
		_core.registerForModuleEvt(this, new CMapStopTextEditNodeEvt(), this, "hndlStopTextEdit", 17);
		_core.registerForModuleEvt(this, new CMapSelectEntityEvt(), this, "hndlSelectEntity", 17);
		_core.registerForModuleEvt(this, new CMapSelectVectorOfEntitiesEvt(), this, "hndlSelectVectorOfEntities", 17);
		_core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(), this, "hndlModifyText", 17);
		_core.registerForModuleEvt(this, new CMapCenterViewPortEvt(), this, "hndlCenterViewPort", 17);
		addEditEvtHandlers();
		_core.registerForModuleEvt(this, new CMapAddNodeToBigNodeEvt(), this, "hndlAddNodeToBigNode", 17);
		_core.registerForModuleEvt(this, new CMapAddVectorOfNodesToBigNodeEvt(), this, "hndlAddNodesToBigNode", 17);
		_core.registerForModuleEvt(this, new CMapRemoveVectorOfNodesFromBigNodeEvt(), this, "hndlRemoveNodesFromBigNode", 17);
		_core.registerForModuleEvt(this, new CMapExpandShrinkBigNode(), this, "hndlExpandShrinkBigNode", 17);
	}

	public void initCompleted()
	{
		try {
			// A failure to post is printed and does not stop start-up.
			_core.postModuleEvt(new AddProfilePanelEvt(this, _prefsPanel, _i18N.getString("EditPref_Panel_Title"), 10));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Edit Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module edits the maps of the map windows."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }

	// ---------------------------------------------------------------- the map windows' editing

	protected static final List<String> ALIGN = Arrays.asList("Left", "Center", "Right", "Top", "Middle", "Bottom");

	/** Window menu specs with their shortcut key (null: none), in menu order; "--" ones are separators. */
	protected static final String[][] MENU_ITEMS = { { "Edit/Cut", "X" }, { "Edit/Copy", "C" }, { "Edit/Paste", "V" },
			{ "Edit/Delete", null }, { "Edit/--1--" }, { "Edit/SelectAll", null }, { "Edit/SelectAll/All", "A" },
			{ "Edit/SelectAll/Concepts", null }, { "Edit/SelectAll/LinkingPhrases", null }, { "Edit/SelectAll/Connections", null },
			{ "Format/Align", null }, { "Format/Align/Left", null }, { "Format/Align/Center", null }, { "Format/Align/Right", null },
			{ "Format/Align/Top", null }, { "Format/Align/Middle", null }, { "Format/Align/Bottom", null },
			{ "Format/MergeConcepts", null }, { "Format/ReverseLinkDirection", null }, { "Format/--1--" }, { "Format/Lock", null },
			{ "Format/Unlock", null } };

	/** The items enabled by the selection; the others are always enabled. */
	protected static final List<String> VOTED = Arrays.asList("Edit/Cut", "Edit/Copy", "Edit/Delete", "Format/Align/Left",
			"Format/Align/Center", "Format/Align/Right", "Format/Align/Top", "Format/Align/Middle", "Format/Align/Bottom",
			"Format/MergeConcepts", "Format/ReverseLinkDirection", "Format/Lock", "Format/Unlock");

	/** The Edit and Format menus of the map windows; texts are the bundle's keys made of the spec ("Edit_SelectAll_All"). */
	protected void addEditMenus()
	{
		// Edit and Format are top-level menus of the map windows, placed at 2000 and 3000.
		_core.addWndMenu(this, "CMapWnd", "Edit", new MenuParams(_i18N.getString("Edit"), 2000, SysUtils.getKeyCode("E")));
		_core.addWndMenu(this, "CMapWnd", "Format", new MenuParams(_i18N.getString("Format"), 3000, SysUtils.getKeyCode("O")));
		// Each spec is placed at ten times its index. A spec holding "--" becomes a separator, and
		// a spec whose next entry lies under it (as "Edit/SelectAll" then "Edit/SelectAll/All")
		// becomes a submenu; the rest become items with their shortcut. The items of a submenu
		// must therefore directly follow the submenu's own spec.
		for (int i = 0; i < MENU_ITEMS.length; i++) {
			String spec = MENU_ITEMS[i][0];
			// Separator rows hold only one element, and index 1 is read only in the item branch.
			if (spec.contains("--"))
				_core.addWndMenuItem(this, "CMapWnd", spec, new MenuSeparatorParams(i * 10));
			else if (i + 1 < MENU_ITEMS.length && MENU_ITEMS[i + 1][0].startsWith(spec + "/"))
				_core.addWndMenu(this, "CMapWnd", spec, new MenuParams(_i18N.getString(spec.replace('/', '_')), i * 10, 0));
			else
				_core.addWndMenuItem(this, "CMapWnd", spec, new MenuItemParams(_i18N.getString(spec.replace('/', '_')), i * 10, 0,
						SysUtils.getKeyStroke(MENU_ITEMS[i][1])));
		}
	}

	protected void addEditEvtHandlers()
	{
		_core.registerForModuleEvt(this, new ResourceWndShownEvt(), this, "hndlMapWndShown", 17);
		// Each CMapChangedEvt revotes the menus of the window that holds its component.
		_core.registerForModuleEvt(this, new CMapChangedEvt(), this, "hndlEditMenuVotes", 17);
		// Every non-separator spec, submenus included, is routed to hndlEditMenuItem.
		for (String[] item : MENU_ITEMS)
			if (!item[0].contains("--"))
				_core.registerForWndMenuItemEvt(this, "CMapWnd", item[0], new MenuItemChosenEvt(), this, "hndlEditMenuItem", 17);
		// Only the VOTED items take part in enable voting; hndlEditMenuVotes sets their votes for
		// each window.
		for (String spec : VOTED)
			_core.registerForWndMenuItemEnableVoting(this, "CMapWnd", spec, false);
	}

	/** Installs the edit controller on the component of each new map window. */
	public void hndlMapWndShown(ResourceWndShownEvt evt)
	{
		// Other resource windows get no edit controller.
		if (!(evt.resWnd instanceof CMapWnd))
			return;
		// The component that is in focus when the window is shown gets the listener, which acts
		// both as its map listener and as its drop target.
		CMapComponent cmc = ((CMapWnd) evt.resWnd).getCMapComponentInFocus();
		SysUtils.runOnSwingThread(() -> {
			CMapEditListener l = new CMapEditListener(this, cmc);
			cmc.addCMapListener(l);
			cmc.setDropTarget(l);
			cmc.setEditMode(1);
			return null;
		});
	}

	/** Marks the map of the component modified. */
	public void mapModified(CMapComponent cmc)
	{
		// The flag is stored as a transient value of 1; a map without resource info is not marked.
		ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
		if (ri != null)
			ri.putTrans("MAP_MODIFIED", Integer.valueOf(1));
	}

	/** Removes the selected entities that are not edit locked (while a text is edited: its selected text). */
	public void delete(CMapComponent cmc)
	{
		if (cmc.isInTextEditMode())
			cmc.removeSelectedEntities();
		else {
			Vector v = CMapEditListener.unlocked(CMapEditListener.selection(cmc));
			// Entities are deselected before removal, so no removed entity stays in the selection;
			// locked entities and the map itself stay both selected and in place.
			cmc.unSelectVectorOfEntities(v);
			cmc.removeVectorOfEntities(v);
		}
		// The map is marked modified even when nothing was removed.
		mapModified(cmc);
	}

	/** Enables the voted items of the component's window by its selection. */
	public void hndlEditMenuVotes(CMapChangedEvt evt)
	{
		// An event with no component, or whose component sits in no core window, changes no votes.
		CoreWnd cw = evt._cmapComp == null ? null : evt._cmapComp.getContainingCoreWnd();
		if (cw == null)
			return;
		// Each selected entity adds one to n and one to every type count it matches. The lock
		// counts cover nodes only, so selecting only connections leaves Lock and Unlock disabled.
		int n = 0, positional = 0, concepts = 0, links = 0, locked = 0, unlocked = 0;
		for (Enumeration e = evt._cmapComp.getSelectedGraphicalEntitys(); e.hasMoreElements();) {
			Object ge = e.nextElement();
			n++;
			positional += ge instanceof PositionalEntity ? 1 : 0;
			concepts += ge instanceof GraphicalConcept ? 1 : 0;
			links += ge instanceof GraphicalConnection || ge instanceof GraphicalLinkingPhrase ? 1 : 0;
			if (ge instanceof GraphicalNode && ((GraphicalNode) ge).getNodeRef().getNodeLocked())
				locked++;
			else if (ge instanceof GraphicalNode)
				unlocked++;
		}
		// Align needs two positional entities, Merge two concepts, Reverse one connection or
		// linking phrase, Lock an unlocked node and Unlock a locked one; the others need any
		// selection. A lone locked concept, for example, enables Cut, Copy, Delete and Unlock
		// only.
		for (String spec : VOTED)
			cw.setMenuItemEnableVote(this, spec, spec.startsWith("Format/Align") ? positional > 1
					: spec.equals("Format/MergeConcepts") ? concepts > 1 : spec.equals("Format/ReverseLinkDirection") ? links > 0
					: spec.equals("Format/Lock") ? unlocked > 0 : spec.equals("Format/Unlock") ? locked > 0 : n > 0);
	}

	/** The Edit and Format items: each acts on the window's map component, on the Swing thread. */
	public void hndlEditMenuItem(MenuItemChosenEvt evt) throws Exception
	{
		// The menu container is taken to be a CMapWnd, the only window these items are added to.
		CMapComponent cmc = ((CMapWnd) evt.menuContainer).getCMapComponentInFocus();
		String spec = evt.menuSpec;
		// The boolean the task returns picks the event: CMapEntityLocationModifiedEvt after an
		// align, CMapChangedEvt otherwise.
		boolean bMoved = SysUtils.runOnSwingThread(() -> editMenuItem(cmc, spec));
		CMapChangedEvt changed = bMoved ? new CMapEntityLocationModifiedEvt() : new CMapChangedEvt();
		changed._cmapComp = cmc;
		_core.postModuleEvt(changed);
	}

	/** @return whether entities moved */
	protected boolean editMenuItem(CMapComponent cmc, String spec) throws Exception
	{
		// The selection is copied once, before the switch; paste and merge change it afterwards
		// without reading this copy again.
		Vector sel = CMapEditListener.selection(cmc);
		switch (spec) {
		case "Edit/Cut":
			cmc.copySelectedNodes();
			// delete skips locked entities, so after a cut those entities remain in the map.
			delete(cmc);
			return false;
		case "Edit/Copy":
			cmc.copySelectedNodes();
			return false;
		case "Edit/Paste":
			paste(cmc);
			// Paste, merge, reverse, lock and unlock break out so the map is marked at the end.
			// Cut and Delete mark it inside delete, and Copy and the select items do not mark it.
			break;
		case "Edit/Delete":
			delete(cmc);
			return false;
		case "Edit/SelectAll/All":
			cmc.selectAllGraphicalEntities(null);
			return false;
		case "Edit/SelectAll/Concepts":
			cmc.selectAllConcepts(null);
			return false;
		case "Edit/SelectAll/LinkingPhrases":
			cmc.selectAllLinkingPhrases(null);
			return false;
		case "Edit/SelectAll/Connections":
			cmc.selectAllConnections(null);
			return false;
		case "Format/MergeConcepts":
			// Only unlocked concepts are merged, into the first of them in selection order, which
			// is then selected alone.
			Vector concepts = new Vector();
			for (Object ge : CMapEditListener.unlocked(sel))
				if (ge instanceof GraphicalConcept)
					concepts.add(ge);
			// Fewer than two such concepts leaves the map untouched and unmarked.
			if (concepts.size() < 2)
				return false;
			cmc.mergeNodes((GraphicalNode) concepts.get(0), concepts);
			cmc.unSelectAllGraphicalEntitys();
			cmc.selectGraphicalEntity((GraphicalEntity) concepts.get(0));
			break;
		case "Format/ReverseLinkDirection":
			// Each selected connection or linking phrase is reversed on its own, and other
			// entities are passed over.
			for (Object ge : sel)
				if (ge instanceof GraphicalConnection)
					cmc.reverseConnectionDirection((GraphicalConnection) ge);
				else if (ge instanceof GraphicalLinkingPhrase)
					cmc.reverseConnectionDirection((GraphicalNode) ge);
			break;
		case "Format/Lock":
		case "Format/Unlock":
			// Lock and Unlock share one call, with the flag taken from the spec; the whole
			// selection is passed, not just its unlocked part.
			cmc.changeEntityEditLockTo(sel, spec.equals("Format/Lock"));
			cmc.repaint();
			break;
		default:
			// Any other spec is an align item: its last part indexes ALIGN, so "Format/Align/Top"
			// gives 3. Locked entities are left out, and a null result means nothing is moved.
			Hashtable h = cmc.alignEntities(CMapEditListener.unlocked(sel), ALIGN.indexOf(spec.substring(spec.lastIndexOf('/') + 1)), false, false, 0);
			if (h == null)
				return false;
			// Moves the entities to the positions in the two parallel vectors the align call
			// returns, then reports true so a location event is posted.
			cmc.moveGraphicalEntitiesTo((Vector) h.get("moved_entities"), (Vector) h.get("new_pos_info"));
			mapModified(cmc);
			return true;
		}
		// Reached by paste, merge, reverse, lock and unlock.
		mapModified(cmc);
		return false;
	}

	/**
	 * Pastes the clipboard's entities and selects them; without entities to paste and with no
	 * single node selected to take it, the clipboard's text becomes a concept in the middle of the view.
	 */
	protected void paste(CMapComponent cmc) throws Exception
	{
		Object pasted = cmc.pasteFromClipboard();
		// A Hashtable result means entities were pasted, and its "normal_entities" vector becomes
		// the whole selection.
		if (pasted instanceof Hashtable) {
			cmc.unSelectAllGraphicalEntitys();
			cmc.selectVectorOfEntities((Vector) ((Hashtable) pasted).get("normal_entities"));
			return;
		}
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		// Any other non-null result, a text edit in progress, or a clipboard without text ends
		// here; only a null result with text on the clipboard goes on.
		if (pasted != null || cmc.isInTextEditMode() || t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return;
		String text = (String) t.getTransferData(DataFlavor.stringFlavor);
		// The visible area is turned into map coordinates, so the new concept lands in the middle
		// of what is shown.
		Rectangle view = cmc.ComponentToMap(cmc.getViewableArea());
		// Blank text makes no concept; textConcept trims the text to make the label and selects
		// the new concept alone.
		if (!text.trim().isEmpty())
			CMapEditListener.textConcept(cmc, text, new Point((int) view.getCenterX(), (int) view.getCenterY()));
	}
}

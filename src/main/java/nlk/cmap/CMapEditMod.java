package nlk.cmap;

import core.base.Core;
import core.base.Module;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Vector;

import nlk.base.DrawingContext;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.util.CMapComponent;

/**
 * The map editing module: edits the maps of the map windows, and carries out the edits the
 * other modules ask for by their events. Its strings are shared with its preferences panel and
 * CMapPrintingMod.
 */
public class CMapEditMod implements Module
{
	public Core _core;

	public I18N _i18N = new I18N("nlk.cmap.encodings.CMapEditMod");

	public CMapEditPreferencesPanel _prefsPanel;

	/** Ends any text edit in progress, so the map prints as it is shown. */
	public boolean readyForPrinting(CMapComponent cmc)
	{
		SysUtils.runOnSwingThread(() -> cmc.stopTextEditNode());
		return true;
	}

	public void hndlAddConcept(CMapAddConceptEvt evt) throws Exception
	{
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
				Node n = ((GraphicalNode) o).getNodeRef(), p = big;
				while (p != null && p != n)
					p = p.getParentBigNodeRef();
				if (p == null)
					nodes.add(n);
			}
			if (evt._groupType != null) {
				big.setGroupType(evt._groupType);
				int first = Math.max(1, evt._groupOrderStartingPosition);
				for (Object o : Collections.list(big.getNodeWithinBigNodeRefs())) {
					Node c = (Node) o;
					if (c.getGroupOrder() != null && c.getGroupOrder() >= first)
						c.setGroupOrder(c.getGroupOrder() + nodes.size());
				}
				for (int i = 0; i < nodes.size(); i++)
					nodes.get(i).setGroupOrder(first + i);
			}
			for (Node n : nodes)
				big.addNodeToBigNode(n);
			evt._cmapComp.recomputeGroupNodeLocations(evt._cmapComp.getParentGroupNode(evt._geBigNode));
			evt._cmapComp.redrawAll();
			return null;
		});
		postChanged(evt._cmapComp);
	}

	/** Takes the nodes out of their big nodes; a big node left empty stays where its label was. */
	public void hndlRemoveNodesFromBigNode(CMapRemoveVectorOfNodesFromBigNodeEvt evt) throws Exception
	{
		SysUtils.runOnSwingThread(() -> {
			DrawingContext dc = evt._cmapComp.getDrawingContext();
			for (Object o : evt._vNodes) {
				GraphicalNode gn = (GraphicalNode) o, parent = gn.getParentGraphicalNode();
				if (parent == null)
					continue;
				Rectangle2D was = parent.getBounds2D(dc);
				parent.getNodeRef().removeNodeFromBigNode(gn.getNodeRef().getId());
				gn.getNodeRef().setGroupOrder(null);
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
			Rectangle2D was = evt._ge.getBounds2D(dc);
			evt._ge.setExpandedStatus(evt._bExpand);
			if (!evt._bExpand) {
				placeAtTop(evt._ge, was, dc);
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
		_prefsPanel = SysUtils.runOnSwingThread(() -> new CMapEditPreferencesPanel(this));
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception {}

	public void addEvtHandlers() throws Exception
	{
		_core.registerForModuleEvt(this, new CMapAddConceptEvt(), this, "hndlAddConcept", 17);
		_core.registerForModuleEvt(this, new CMapDeselectAllEntitiesEvt(), this, "hndlDeselectAll", 17);
		_core.registerForModuleEvt(this, new CMapStopTextEditNodeEvt(), this, "hndlStopTextEdit", 17);
		_core.registerForModuleEvt(this, new CMapSelectEntityEvt(), this, "hndlSelectEntity", 17);
		_core.registerForModuleEvt(this, new CMapSelectVectorOfEntitiesEvt(), this, "hndlSelectVectorOfEntities", 17);
		_core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(), this, "hndlModifyText", 17);
		_core.registerForModuleEvt(this, new CMapCenterViewPortEvt(), this, "hndlCenterViewPort", 17);
		_core.registerForModuleEvt(this, new CMapAddNodeToBigNodeEvt(), this, "hndlAddNodeToBigNode", 17);
		_core.registerForModuleEvt(this, new CMapAddVectorOfNodesToBigNodeEvt(), this, "hndlAddNodesToBigNode", 17);
		_core.registerForModuleEvt(this, new CMapRemoveVectorOfNodesFromBigNodeEvt(), this, "hndlRemoveNodesFromBigNode", 17);
		_core.registerForModuleEvt(this, new CMapExpandShrinkBigNode(), this, "hndlExpandShrinkBigNode", 17);
	}

	public void initCompleted() {}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Edit Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module edits the maps of the map windows."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}

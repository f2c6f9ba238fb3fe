/*
 * Answers a layout request by running the layout on the Swing thread and waiting for it. Only
 * top-level nodes (no parent graphical node) are placed. Their layer is the first layer reached by
 * a breadth-first walk from the roots, and each layer becomes a row.
 */
package nlk;

import core.base.Core;
import core.base.Module;
import core.util.SysUtils;

import edu.uwf.ds.graph.AutolayoutParameters;

import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nlk.base.Connection;
import nlk.base.ConceptMap;
import nlk.base.ExtPoint;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.util.CMapComponent;

/**
 * Answers AutolayoutReqEvt: lays the map's nodes out in layers, roots (nodes nothing links to) on
 * top and each node one layer below the node it is first reached from, _minSpacingX and
 * _minSpacingY apart, each layer centred; moves them through the component and redraws it.
 */
public class AutolayoutMod implements Module {
	protected Core _core;

	public void hndlAutolayoutReq(AutolayoutReqEvt evt) {
		// The caller blocks until the layout is done. A checked exception from layout reaches the
		// caller wrapped in a RuntimeException.
		SysUtils.runOnSwingThread(() -> {
			layout(evt._cmapComp, evt._params);
			return null;
		});
	}

	protected void layout(CMapComponent cmc, AutolayoutParameters p) throws Exception {
		ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
		List<Node> nodes = new ArrayList<Node>();
		for (Enumeration<?> e : List.of(cm.getConceptRefs(), cm.getLinkingPhraseRefs()))
			for (Object n : Collections.list(e))
				if (graphical(cmc, (Node) n).getParentGraphicalNode() == null)
					nodes.add((Node) n);
		Map<Node, Integer> layers = new LinkedHashMap<Node, Integer>();
		ArrayDeque<Node> queue = new ArrayDeque<Node>();
		for (Node n : nodes)
			if (!n.getIncomingConnectionRefs().hasMoreElements()) {
				layers.put(n, 0);
				queue.add(n);
			}
		// The walk runs size+1 times. After each drain of the queue, the next node with no layer
		// is seeded at layer 0. The last pass only drains what the final seed reached.
		for (int i = 0; i <= nodes.size(); i++) {
			while (!queue.isEmpty()) {
				Node from = queue.poll();
				for (Enumeration<?> e = from.getOutgoingConnectionRefs(); e.hasMoreElements();) {
					Node to = ((Connection) e.nextElement()).getSecondNodeRef();
					// putIfAbsent keeps a node's first layer, so its depth is the shortest. With
					// A→B, B→C and A→C, C gets layer 1, because A is taken from the queue before
					// B.
					if (nodes.contains(to) && layers.putIfAbsent(to, layers.get(from) + 1) == null)
						queue.add(to);
				}
			}
			// For a cycle B→C→B that no root reaches, B gets layer 0 and C gets layer 1.
			if (i < nodes.size() && layers.putIfAbsent(nodes.get(i), 0) == null)
				queue.add(nodes.get(i)); // a cycle no root reaches starts at the top
		}
		List<List<GraphicalNode>> rows = new ArrayList<List<GraphicalNode>>();
		// The LinkedHashMap keeps the order in which nodes got their layers, and each row lists
		// its nodes in that order.
		for (Map.Entry<Node, Integer> e : layers.entrySet()) {
			while (rows.size() <= e.getValue())
				rows.add(new ArrayList<GraphicalNode>());
			rows.get(e.getValue()).add(graphical(cmc, e.getKey()));
		}
		int[] widths = new int[rows.size()];
		int maxWidth = 0;
		for (int i = 0; i < rows.size(); i++) {
			for (GraphicalNode gn : rows.get(i))
				widths[i] += gn.getBounds(cmc.getDrawingContext()).width + p._minSpacingX;
			maxWidth = Math.max(maxWidth, widths[i]);
		}
		Vector<GraphicalNode> moved = new Vector<GraphicalNode>();
		Vector<ExtPoint> points = new Vector<ExtPoint>();
		int y = p._minSpacingY;
		for (int i = 0; i < rows.size(); i++) {
			// This centres the row: with maxWidth 200 and width 120, x = 10 + 40 = 50.
			int x = p._minSpacingX + (maxWidth - widths[i]) / 2, height = 0;
			for (GraphicalNode gn : rows.get(i))
				height = Math.max(height, gn.getBounds(cmc.getDrawingContext()).height);
			for (GraphicalNode gn : rows.get(i)) {
				Rectangle r = gn.getBounds(cmc.getDrawingContext());
				moved.add(gn);
				// Positions are centres, each node centred vertically in its row's tallest height.
				points.add(new ExtPoint(x + r.width / 2, y + height / 2));
				x += r.width + p._minSpacingX;
			}
			y += height + p._minSpacingY;
		}
		// moved and points are parallel: the entity at an index goes to the point at the same
		// index.
		cmc.moveGraphicalEntitiesTo(moved, points, false);
		cmc.redrawAll();
	}

	protected static GraphicalNode graphical(CMapComponent cmc, Node n) throws Exception {
		// The representation is looked up by the id of the component's graphical map.
		return (GraphicalNode) n.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId());
	}

	public void initialize(Core core) throws Exception {
		_core = core;
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
	}

	public void addMenus() throws Exception {
	}

	public void addEvtHandlers() throws Exception {
		_core.registerForModuleEvt(this, new AutolayoutReqEvt(null, null, null), this, "hndlAutolayoutReq", 17);
	}

	public void initCompleted() {
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}

	public String getName() {
		return "Autolayout Module";
	}

	public String getVersion() {
		return "1.0";
	}

	public String getDescription() {
		return "Lays out the nodes of maps that have no positions.";
	}

	public String getAuthorAddress() {
		return "";
	}
}

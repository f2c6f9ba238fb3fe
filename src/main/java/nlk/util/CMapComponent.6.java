package nlk.util;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.Node;
import nlk.base.PositionalEntity;
import nlk.base.StyleSheet;
import nlk.cmap.CMapViewerMod;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;

public class CMapComponent extends LayerComponent implements ChangeListener,
		ImageObserver {

	protected Rectangle _helpRedrawRect = null;

	protected GraphicalConceptMap _gcm;

	protected DrawingContext dc = new DrawingContext();

	protected JScrollPane _scrollpane = null;

	protected CMapViewerMod _viewerMod = null;

	/**
	 * Moves the selection by (deltaX, deltaY) in map coordinates and repaints the union of the old
	 * and new bounds. A null selection returns the three keys with empty vectors and no
	 * "is_transient_action" entry.
	 */
	public Hashtable moveGraphicalEntitiesBy(Vector vSelectElems, int deltaX,
			int deltaY) {
		Hashtable htRet = new Hashtable(2);

		Vector vGraphicalNodes = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());
		Vector vGraphicalEntities = new Vector(5);
		Vector vOldPtsCtrlPts = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());
		Vector vNewPtsCtrlPts = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());

		Vector vGraphicalConnections = new Vector(11);

		// The three vectors run in step: index i of "orig_pos_info" and "new_pos_info" belongs to
		// index i of "moved_entities". Nodes come first, then positional entities (appended at
		// 268), then connections (appended at 338). A node or entity gets an ExtPoint and a
		// connection gets a Vector of control points, so all appends must keep this order.
		htRet.put("moved_entities", vGraphicalNodes);
		htRet.put("orig_pos_info", vOldPtsCtrlPts);
		htRet.put("new_pos_info", vNewPtsCtrlPts);

		if (vSelectElems == null) {
			return htRet;
		}

		Rectangle rectMoveBounds = null;
		Rectangle bounds = null;
		for (int i = 0; i < vSelectElems.size(); i++) {
			GraphicalEntity g = (GraphicalEntity) vSelectElems.elementAt(i);
			if (g instanceof GraphicalNode) {
				GraphicalNode n = (GraphicalNode) g;
				Node node = n.getNodeRef();
				// A locked node is skipped completely: it is not moved, not recorded and not
				// repainted.
				if (node.getNodeLocked()) {
					continue;
				}
				// The enclosing big node's old area joins the repaint region so that the vacated
				// space is cleared.
				GraphicalNode top = GraphicalNode.getRootBigNode(n);
				if (top != null) {
					Rectangle.Float r = top.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				}
				GraphicalNode root = GraphicalNode.getRootGroupNode(n);
				if (root != null) {
					Vector vDescendant = getAllDescendants(root);
					vDescendant.add(root);
					moveChildEntitiesBy(vDescendant, deltaX, deltaY,
							vGraphicalNodes, vGraphicalConnections,
							vSelectElems, true, rectMoveBounds, n
									.getGraphicalContainerId());
					vGraphicalNodes.add(g);
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				} else if (!node.isBigNode()) {
					vGraphicalNodes.add(g);
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				} else {
					// An expanded big node is not moved itself; only its descendants are passed
					// on. A collapsed one moves as a unit.
					if (!n.isExpanded()) {
						vGraphicalNodes.add(g);
						Rectangle.Float r = g.getRepaintBounds(dc);
						if (r != null) {
							if (rectMoveBounds == null) {
								rectMoveBounds = new Rectangle();
								rectMoveBounds.setFrame(r);
							} else {
								Rectangle2D.union(rectMoveBounds, r,
										rectMoveBounds);
							}
						}
					}
					moveChildEntitiesBy(getAllDescendants(n), deltaX, deltaY,
							vGraphicalNodes, vGraphicalConnections,
							vSelectElems, n.isExpanded(), rectMoveBounds, n
									.getGraphicalContainerId());
				}
			}
			else if (g instanceof PositionalEntity) {
				boolean bIsTransient = false;
				if (_gcm.getConceptMapRef().containsGenericEntityRef(
						g.getEntityRef().getId())
						| _gcm.getConceptMapRef().containsTransientEntityRef(
								g.getEntityRef().getId())) {
					vGraphicalEntities.addElement(g);
					bIsTransient = true;
				}
				if (bIsTransient) {
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				}
			}

		}
		
		Rectangle rectRegionInit = null;
		// Old positions and the pre-move region are taken before any moveBy call, because the
		// clamp below depends on them.
		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalNode gn = (GraphicalNode) vGraphicalNodes.elementAt(i);
			vOldPtsCtrlPts.add(new ExtPoint(gn.getX(), gn.getY()));
			bounds = gn.getBounds(dc);
			if (rectRegionInit == null) {
				rectRegionInit = new Rectangle(bounds);
			} else {
				java.awt.geom.Rectangle2D.union(rectRegionInit, bounds,
						rectRegionInit);
			}
			Enumeration eN = gn.getNodeRef().getIncomingConnectionRefs();
			while (eN.hasMoreElements()) {
				// A connection that fails to resolve is printed and skipped, so the rest of the
				// move still goes ahead.
				try {
					GraphicalConnection gc = (GraphicalConnection) ((Connection) eN
							.nextElement())
							.getGraphicalRepRef(gn.getGraphicalContainerId());
					if (!vGraphicalConnections.contains(gc)) {
						vGraphicalConnections.add(gc);
					}
				} catch (Exception ex) {
					System.out
							.println("Stacktrace from :CMapComponent::MoveEntitiesBy");
					ex.printStackTrace();
				}
			}
			eN = gn.getNodeRef().getOutgoingConnectionRefs();
			while (eN.hasMoreElements()) {
				try {
					GraphicalConnection gc = (GraphicalConnection) ((Connection) eN
							.nextElement())
							.getGraphicalRepRef(gn.getGraphicalContainerId());
					if (!vGraphicalConnections.contains(gc)) {
						vGraphicalConnections.add(gc);
					}
				} catch (Exception ex) {
					System.out
							.println("Stacktrace from :GraphicalNode::computeGraphicalData");
					ex.printStackTrace();
				}
			}
		}

		Enumeration eConns = vGraphicalConnections.elements();
		while (eConns.hasMoreElements()) {
			GraphicalConnection gc = (GraphicalConnection) eConns
					.nextElement();
			
			GraphicalNode one = gc.getFirstGraphicalNodeRef();
			GraphicalNode two = gc.getSecondGraphicalNodeRef();
			bounds = gc.getBounds(dc);
			if (bounds != null) {
				if (rectRegionInit == null) {
					rectRegionInit = new Rectangle(bounds);
				} else {
					java.awt.geom.Rectangle2D.union(rectRegionInit,
							bounds, rectRegionInit);
				}
			}

		}
		for (int gei = 0; gei < vGraphicalEntities.size(); gei++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalEntities
					.elementAt(gei);
			bounds = ge.getBounds(dc);
			vOldPtsCtrlPts.add(new ExtPoint(((PositionalEntity) ge).getX(),
					((PositionalEntity) ge).getY()));
			if (rectRegionInit == null) {
				rectRegionInit = new Rectangle(bounds);
			} else {
				java.awt.geom.Rectangle2D.union(rectRegionInit,
						bounds, rectRegionInit);
			}
		}

		// keep the moved region from crossing the left or top canvas edge
		if (rectRegionInit != null) {
			// The delta is clamped before anything moves, so every entity shifts by the same
			// amount and the region stops at 0. Example: region x = 30 and deltaX = -50 gives
			// deltaX = -30, putting the region's left edge at 0.
			if (rectRegionInit.x + deltaX <= 0.0 && deltaX < 0) {
				deltaX = -rectRegionInit.x;
			}
			if (rectRegionInit.y + deltaY <= 0.0 && deltaY < 0) {
				deltaY = -rectRegionInit.y;
			}
			if (rectMoveBounds == null) {
				rectMoveBounds = new Rectangle();
				rectMoveBounds.setFrame(rectRegionInit);
			} else {
				Rectangle2D.union(rectMoveBounds, rectRegionInit, rectMoveBounds);
			}
		}

		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalNode gn = (GraphicalNode) vGraphicalNodes.elementAt(i);

			gn.moveBy(dc, deltaX, deltaY);
			vNewPtsCtrlPts.add(new ExtPoint(gn.getX(), gn.getY()));
			Rectangle.Float r = gn.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}
		}
		for (int gei = 0; gei < vGraphicalEntities.size(); gei++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalEntities
					.elementAt(gei);
			vGraphicalNodes.add(ge);
			ge.moveBy(dc, deltaX, deltaY);
			vNewPtsCtrlPts.add(new ExtPoint(((PositionalEntity) ge).getX(),
					((PositionalEntity) ge).getY()));
			Rectangle.Float r = ge.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}

		}

		Vector vNonParentNodes = (Vector) vGraphicalNodes.clone();
		Vector vClonedSel = new Vector(5);

		// check for moved parents
		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalNodes.elementAt(i);

			if (ge instanceof GraphicalNode) {
				GraphicalNode gn = (GraphicalNode) ge;
				Node parent = null;

				// A node inside a big node has its parent redrawn. vClonedSel ensures each parent
				// is redrawn only once.
				if ((parent = gn.getNodeRef().getParentBigNodeRef()) != null) {
					vNonParentNodes.remove(ge);
					if (!vClonedSel.contains(parent)) {
						vClonedSel.add(parent);

						try {
							redrawEntity((GraphicalNode) parent
									.getGraphicalRepRef(_gcm.getId()));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

			}

		}

		Enumeration eCons = vGraphicalConnections.elements();
		while (eCons.hasMoreElements()) {
			GraphicalConnection gc = (GraphicalConnection) eCons
					.nextElement();
			GraphicalNode first = gc.getFirstGraphicalNodeRef();
			GraphicalNode second = gc.getSecondGraphicalNodeRef();
			// A connection whose two ends both moved is shifted rigidly together with its control
			// points. If only one end moved, its geometry is recomputed instead. The contains
			// check on gc keeps a connection from being shifted twice.
			if (vGraphicalNodes.contains(first)
					&& vGraphicalNodes.contains(second)
					&& !vGraphicalNodes.contains(gc)) {
				// The control points are snapshotted before moveBy changes them, so the old
				// positions can still be recorded for the caller.
				Enumeration eCtrls = gc.getControlPointRefs();
				Vector vOldCtrls = new Vector();
				while (eCtrls.hasMoreElements()) {
					ExtPoint eP = (ExtPoint) eCtrls.nextElement();
					vOldCtrls.add(new ExtPoint(eP));
				}

				gc.moveBy(dc, deltaX, deltaY);

				eCtrls = gc.getControlPointRefs();
				Vector vNewCtrls = new Vector();
				while (eCtrls.hasMoreElements()) {
					ExtPoint eP = (ExtPoint) eCtrls.nextElement();
					vNewCtrls.add(new ExtPoint(eP));
				}

				vGraphicalNodes.add(gc);

				vOldPtsCtrlPts.add(vOldCtrls);
				vNewPtsCtrlPts.add(vNewCtrls);

			} else {
				gc.computeGraphicalData(dc);
			}
			Rectangle.Float r = gc.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else if (r != null) {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}

		}

		// The canvas is grown before the repaint, so moved entities past the old edge remain
		// reachable.
		resizeCanvasIfNeeded();

		if (_helpRedrawRect != null) {
			if (rectMoveBounds == null) {
				rectMoveBounds = new Rectangle();
				rectMoveBounds.setFrame(_helpRedrawRect);
			} else {
				Rectangle2D.union(rectMoveBounds, _helpRedrawRect, rectMoveBounds);
			}
		}

		if (rectMoveBounds != null) {
			repaint(MapToComponent(rectMoveBounds));
		} else {
			repaint();
		}

		// Evaluated over the complete moved list, which at this point also includes entities and
		// connections.
		htRet.put("is_transient_action",
				new Boolean(containsOnlyTransients(vGraphicalNodes)));

		return htRet;
	}

	/**
	 * Null or empty counts as transient. A resource group or link counts as transient when looking
	 * up its transient group does not throw. An entity whose check throws is skipped rather than
	 * counted as non-transient.
	 */
	public boolean containsOnlyTransients(Vector vMoved) {
		if (vMoved == null || vMoved.isEmpty()) {
			return true;
		}

		Enumeration e = vMoved.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity g;
			try {
				g = (GraphicalEntity) e.nextElement();

				if (g instanceof GraphicalResourceGroup) {
					try {
						((GraphicalResourceGroup) g).getGraphicalNodeRef()
								.getNodeRef()
								.getTransientResourceGroupRef(
										g.getEntityRef().getId());
						continue;
					} catch (Exception ex) {
					}
				} else if (g instanceof GraphicalResourceLink) {
					GraphicalResourceLink grl = (GraphicalResourceLink) g;
					try {
						GraphicalResourceGroup tgrg = grl
								.getGraphicalResourceGroupRef();
						tgrg
								.getGraphicalNodeRef()
								.getNodeRef()
								.getTransientResourceGroupRef(
										tgrg.getEntityRef().getId());
						continue;
					} catch (Exception ex) {
					}
				}
				if (_gcm.getConceptMapRef().containsTransientEntityRef(
						g.getEntityRef().getId())) {
					continue;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}

			return false;
		}
		return true;
	}

	Point ptTrans = new Point(0, 0);

	public Point getPtTrans() {
		return ptTrans;
	}


	private static final boolean bDoShrink = false;

	/**
	 * Does nothing when the size is locked or when both sides are already 500 or less. Example:
	 * bounds x=100, y=50, w=300, h=200 give a canvas of 440 x 290, a 20 px margin on each side of
	 * the extent.
	 */
	public void shrinkCanvasToFit() {
		if (_gcm.isCanvasSizeLocked()) {
			return;
		}

		if (_gcm.getCanvasWidth() <= 500 && _gcm.getCanvasHeight() <= 500) {
			return;
		}

		Rectangle2D rBounds = _gcm.getEditBounds2D(dc);
		Rectangle2D rBGB = _gcm.getBackgroundImageBounds2D(dc);
		Rectangle rMaxBounds = null;

		if (rBounds != null) {
			rMaxBounds = new Rectangle();
			rMaxBounds.setFrame(rBounds);

		}
		if (rBGB != null) {
			if (rMaxBounds == null) {
				rMaxBounds = new Rectangle();
				rMaxBounds.setFrame(rBGB);
			} else {
				Rectangle2D.union(rMaxBounds, rBGB, rMaxBounds);
			}
		}

		if (rMaxBounds == null) {
			return;
		}

		rMaxBounds.width += 20;
		rMaxBounds.height += 20;

		rMaxBounds.width += rMaxBounds.x + 20;
		rMaxBounds.height += rMaxBounds.y + 20;

		try {
			_gcm.setCanvasWidth(rMaxBounds.width);
			_gcm.setCanvasHeight(rMaxBounds.height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setPreferredSize(new Dimension(rMaxBounds.width, rMaxBounds.height));
		revalidate();
	}

	/**
	 * Grows only and never shrinks the canvas. Returns true when the component size was set again.
	 */
	public boolean resizeCanvasIfNeeded() {
		Rectangle2D.Double rectTmpRegionObjChangedBounds = new Rectangle2D.Double();
		rectTmpRegionObjChangedBounds.setFrame(_gcm.getEditBounds2D(dc));

		int iCanvasWidth = _gcm.getCanvasWidth();
		int iCanvasHeight = _gcm.getCanvasHeight();
		boolean bDidResize = false;

		Dimension dim = getSize();
		Point map = ComponentToMap(dim.width, dim.height);
		// map becomes the larger of the visible area (in map units) and the current canvas, so the
		// canvas is never smaller than what is on screen.
		if (map.x < iCanvasWidth) {
			map.x = iCanvasWidth;
			bDidResize = true;
		}
		if (map.y < iCanvasHeight) {
			map.y = iCanvasHeight;
			bDidResize = true;
		}

		// Unreachable, since the rectangle was created at 487; the edit-bounds extent decides the
		// size.
		if (rectTmpRegionObjChangedBounds == null) {
			rectTmpRegionObjChangedBounds = new Rectangle2D.Double(0, 0,
					iCanvasWidth, iCanvasHeight);
		}

		if (rectTmpRegionObjChangedBounds.x
				+ rectTmpRegionObjChangedBounds.width + 0 < map.x) {
			rectTmpRegionObjChangedBounds.width = map.x
					- rectTmpRegionObjChangedBounds.x;
		}
		if (rectTmpRegionObjChangedBounds.y
				+ rectTmpRegionObjChangedBounds.height < map.y) {
			rectTmpRegionObjChangedBounds.height = map.y
					- rectTmpRegionObjChangedBounds.y;
		}

		if (rectTmpRegionObjChangedBounds.x
				+ rectTmpRegionObjChangedBounds.width > iCanvasWidth) {

			try {
				iCanvasWidth = (int) (rectTmpRegionObjChangedBounds.x
						+ rectTmpRegionObjChangedBounds.width);
				// When the size is locked, the model keeps its size but the component is still
				// resized below.
				if (!_gcm.isCanvasSizeLocked()) {
					_gcm.setCanvasWidth(iCanvasWidth);
				}
				bDidResize = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (rectTmpRegionObjChangedBounds.y
				+ rectTmpRegionObjChangedBounds.height > iCanvasHeight) {

			try {
				iCanvasHeight = (int) (rectTmpRegionObjChangedBounds.y
						+ rectTmpRegionObjChangedBounds.height);
				if (!_gcm.isCanvasSizeLocked()) {
					_gcm.setCanvasHeight(iCanvasHeight);
				}
				bDidResize = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The preferred size is given in component coordinates. Revalidating the scroll pane makes
		// the scroll bars follow the new size.
		if (bDidResize) {
			Point p = MapToComponent(iCanvasWidth, iCanvasHeight);
			setPreferredSize(new Dimension(p.x, p.y));
			setSize(p.x, p.y);

			// we need to resize our scrollpane
			if (_scrollpane != null) {
				_scrollpane.revalidate();
			} else {
				revalidate();
			}
		}
		return bDidResize;

	}

	/**
	 * Returns (-9999, -9999) when nothing was done: a locked node, a handle lying on the node
	 * position, or no inner rectangle. Otherwise it returns the handle's old position.
	 */
	public Point moveGraphicalEntityCtrlPtTo(GraphicalEntity g, int what, int x, int y) {
		ExtPoint ret = new ExtPoint(-9999, -9999);

		if (g instanceof GraphicalNode) {
			GraphicalNode gn = (GraphicalNode) g;
			if (gn.getNodeRef().getNodeLocked()) {
				return ret;
			}
			Point ptOld = gn.getResizePoint(dc, what);
			Point ctrlOld = new Point(gn.getX(), gn.getY());

			if (ptOld.x == ctrlOld.x && ptOld.y == ctrlOld.y) {
				return ret;
			}

			Rectangle2D.Float rStart = ((GraphicalNode) g).getInnerRect();
			if (rStart == null) {
				return ret;
			}

			Rectangle2D.Float r = new Rectangle2D.Float((float) rStart.x,
					(float) rStart.y, rStart.width, rStart.height);

			// the node grows symmetrically around its center
			switch (what) {
				// Only handle 4 resizes. The delta is doubled because the node stays centred:
				// dragging the handle 10 px right adds 20 px to the width.
				case 4:
					r.height += (2 * (y - ptOld.y));
					r.width += 2 * (x - ptOld.x);
					break;
				default:
					break;
			}
			try {

				boolean bChanged = false;
				StyleSheet sheet = gn.getStyleSheet();
				CMapEntityStylesModifiedEvt evt = null;
				if (sheet == null) {
					sheet = new StyleSheet();
				}
				// New sizes are rounded to the nearest integer (+.5). A size of 0 or less is
				// ignored.
				if (r.width > 0 && rStart.width != r.width) {
					Float maxWidth = (Float) sheet.get((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.text.max.width" : 
								"nlk.base.graphicallinkingphrase.text.max.width"
					);
					
					// The maximum text width is updated only when the style already holds a
					// non-negative value. The matching event is marked _ignoreAction.
					if(maxWidth != null && maxWidth.intValue() > -1){
						sheet.put((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.text.max.width" : 
								"nlk.base.graphicallinkingphrase.text.max.width",
							Float.valueOf((int) (r.width + .5))
						);

						evt = new CMapEntityStylesModifiedEvt(_viewerMod);
						evt._ignoreAction = true;
						evt._cmapComp = this;
						evt._ge = g;
						evt._bModifyDefault = false;
						evt._styles = new StyleSheet();
						evt._styles.put((g instanceof GraphicalConcept) ?
								"nlk.base.graphicalconcept.text.max.width" : 
									"nlk.base.graphicallinkingphrase.text.max.width"
								, Float.valueOf((int) (r.width + .5)));
					}
					sheet.put((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.width" : 
								"nlk.base.graphicallinkingphrase.width",
						Integer.valueOf((int) (r.width + .5))
					);
					bChanged = true;
				}
				if (r.height > 0 && rStart.height != r.height) {
					sheet.put((g instanceof GraphicalConcept) ? 
							"nlk.base.graphicalconcept.height" : 
								"nlk.base.graphicallinkingphrase.height"
							,Integer.valueOf((int) (r.height + .5)));
					bChanged = true;
				}
				ret = new ExtPoint(ptOld);

				if (bChanged) {
					// A style sheet created at 603 is attached here, so a node without styles only
					// gets one when something actually changed.
					if (gn.getStyleSheet() == null) {
						gn.setStyleSheet(sheet);

					}

					redrawEntity(gn);
					resizeCanvasIfNeeded();

					if (_viewerMod != null && evt != null) {
						_viewerMod.postModuleEvent(evt);
					}
				}

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (g instanceof GraphicalConnection) {
			return moveGraphicalConnectionCtrlPtTo((GraphicalConnection)g, what, x, y);
		}
		return ret;
	}

	/**
	 * Control points are numbered from 1, and 0 selects none. A negative x or y leaves that
	 * coordinate as it is. The point is changed in place. An index beyond the count changes
	 * nothing, and the result is then (-9999, -9999).
	 */
	public Point moveGraphicalConnectionCtrlPtTo(GraphicalConnection gc,
			int nCtrlNum, int x, int y) {
		ExtPoint ret = null;
		ExtPoint ptOld = new ExtPoint(-9999, -9999);

		if (nCtrlNum != 0) {
			Enumeration eC = gc.getControlPointRefs();
			int i = 0;
			while (eC.hasMoreElements()) {
				i++;
				ret = (ExtPoint) eC.nextElement();
				if (i == nCtrlNum) {
					break;
				}
			}

			if (i == nCtrlNum) {
				ptOld.x = ret.x;
				ptOld.y = ret.y;

				if (x >= 0) {
					ret.x = x;
				}
				if (y >= 0) {
					ret.y = y;
				}
			}
		}

		// Redraw and resize run even when no point was changed.
		redrawEntity(gc);
		resizeCanvasIfNeeded();
		return ptOld;
	}
}

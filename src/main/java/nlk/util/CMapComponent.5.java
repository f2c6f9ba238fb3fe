package nlk.util;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.event.ChangeListener;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PositionalEntity;
import nlk.exception.ItemNotFoundXcp;

public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {
    protected GraphicalConceptMap _gcm;
    protected Vector _vSelectedGraphicalEntitys = new Vector(5);
    protected DrawingContext dc = new DrawingContext();
    protected Hashtable _htGraphicalEntitys = new Hashtable(11);

    /**
     * Moves each entity in entities to the matching item of newPos: an ExtPoint for positional
     * entities and resource groups, a Vector of ExtPoints for connections. Returns null if the two
     * vectors differ in length. Otherwise returns moved_entities, orig_pos_info and new_pos_info
     * as parallel vectors, plus is_transient_action on success. Both argument vectors are changed
     * in place, because descendants are appended to them.
     */
    public Hashtable moveGraphicalEntitiesTo(Vector entities, Vector newPos, boolean addToHistory) {
        Hashtable results = new Hashtable(2);
        Vector selectedEntities = new Vector(entities.size());
        Vector posOriginInfo = new Vector(entities.size());
        Vector posTargetInfo = new Vector(entities.size());
        results.put("moved_entities", selectedEntities);
        results.put("orig_pos_info", posOriginInfo);
        results.put("new_pos_info", posTargetInfo);
        boolean b = true;

        if (entities.size() != newPos.size()) {
            return null;
        }

        Object pos, objX, objY;
        GraphicalEntity entity;
        Rectangle sumBounds = null;
        objX = objY = entity = null;
        PositionalEntity posEntity;
        ExtPoint point1, point2, pointAdjust, pointX;
        GraphicalNode gnode = null;
        Vector conRefs = new Vector();
        Vector childNodes = new Vector();
        GraphicalEntity ent;
        GraphicalConnection gcon;
        // The size is read again on every pass, so descendants appended below are moved later in
        // this same loop.
        for (int j = 0; j < entities.size(); j++) {
            entity = (GraphicalEntity) entities.elementAt(j);
            pos = newPos.elementAt(j);
            if (entity instanceof PositionalEntity && pos instanceof ExtPoint) {
                posEntity = (PositionalEntity) entity;
                pointX = (ExtPoint) pos;
                // Cleared so that a positional entity that is not a node does not append the
                // previous node's children a second time.
                childNodes.removeAllElements();
                if (entity instanceof GraphicalNode) {
                    gnode = (GraphicalNode) entity;
                    // A locked node is skipped without being recorded, so its descendants are not
                    // moved either. It is still kept in gnode.
                    if (gnode.getNodeRef().getNodeLocked()) {
                        continue;// if fixed don't move node
                    }
                    // Collects the expanded descendants of the outermost group above this node, or
                    // of the node itself. Anything already in entities, including entries appended
                    // earlier, is removed so that nothing is moved twice.
                    childNodes = getAllDescendants(getParentGroupNode(gnode), true);

                    childNodes.removeAll(entities);
                    // process all connections
                    Enumeration conRefsEnum = gnode.getNodeRef()
                            .getIncomingConnectionRefs();
                    Connection tempConnRef;
                    while (conRefsEnum.hasMoreElements()) {
                        try {
                            tempConnRef = (Connection) conRefsEnum
                                    .nextElement();
                            gcon = (GraphicalConnection) tempConnRef
                                    .getGraphicalRepRef(gnode
                                            .getGraphicalContainerId());
                            // Connections that are being moved themselves are left out; the others
                            // only need a redraw once all moves are done.
                            if (!entities.contains(gcon) && !conRefs.contains(gcon)) {
                                conRefs.add(gcon);
                            }
                        } catch (Exception e) {
                            System.out
                                    .println("Stacktrace from :CMapComponent::MoveEntitiesBy");
                            e.printStackTrace();
                        }
                    }
                    conRefsEnum = gnode.getNodeRef()
                            .getOutgoingConnectionRefs();
                    while (conRefsEnum.hasMoreElements()) {
                        try {
                            tempConnRef = (Connection) conRefsEnum
                                    .nextElement();
                            gcon = (GraphicalConnection) tempConnRef
                                    .getGraphicalRepRef(gnode
                                            .getGraphicalContainerId());
                            if (!entities.contains(gcon) && !conRefs.contains(gcon)) {
                                conRefs.add(gcon);
                            }
                        } catch (Exception e) {
                            System.out
                                    .println("Stacktrace from :GraphicalNode::computeGraphicalData");
                            e.printStackTrace();
                        }
                    }
                }
                point1 = new ExtPoint(posEntity.getX(), posEntity.getY());
                entity.moveBy(dc, pointX.x - point1.x, pointX.y - point1.y);
                // The position is read back rather than taken from pointX, so children shift by
                // the delta that was actually applied. For example, a node moved from (10,20) to
                // (15,20) puts a child at (30,40) at (35,40).
                point2 = new ExtPoint(posEntity.getX(), posEntity.getY());
                selectedEntities.addElement(entity);
                posOriginInfo.add(point1);
                posTargetInfo.add(point2);
                pointAdjust = new ExtPoint(point2.x - point1.x, point2.y
                        - point1.y);
                Rectangle r = entity.getBounds(dc);
                // This check runs after the move has been recorded, so the rollback below also
                // undoes this entity. Its children have not been appended yet and need no undo.
                if (r != null && (r.x < 0 || r.y < 0)) {
                    b = false;
                    break;
                }

                for (int i = 0; i < childNodes.size(); i++) {
                    ent = (GraphicalEntity) childNodes.elementAt(i);
                    if (ent instanceof PositionalEntity) {
                        entities.add(ent);
                        newPos.add(new ExtPoint(((PositionalEntity) ent).getX() + pointAdjust.x, ((PositionalEntity) ent).getY() + pointAdjust.y));
                    }
                }

                Rectangle2D.Float tempBounds = entity.getRepaintBounds(dc);
                if (tempBounds != null) {
                    if (sumBounds == null) {
                        sumBounds = new Rectangle();
                        sumBounds.setFrame(tempBounds);
                    } else {
                        Rectangle2D.union(sumBounds, tempBounds, sumBounds);
                    }
                }
            }// if posentity
            if (entity instanceof GraphicalConnection
                    && pos instanceof java.util.Vector) {
                gcon = (GraphicalConnection) entity;
                // The old points are stored as copies. The recorded history therefore keeps its
                // values even if the live point objects change later.
                Vector cPointsOld = new Vector(2);
                for (Enumeration e = gcon.getControlPointRefs(); e.hasMoreElements();) {
                    ExtPoint cPoint = (ExtPoint) e.nextElement();
                    cPointsOld.add(new ExtPoint(cPoint));
                }

                Vector cPointNewRefs = (Vector) pos;
                Vector cPointNew = new Vector(cPointNewRefs.size());
                gcon.removeAllControlPoints();
                for (Enumeration e1 = cPointNewRefs.elements(); e1
                        .hasMoreElements(); ) {
                    try {
                        ExtPoint cPoint = (ExtPoint) e1.nextElement();
                        cPointNew.add(new ExtPoint(cPoint));
                        // The caller's point objects are attached by reference, and copies go into
                        // the history. A point that fails here is silently skipped.
                        gcon.addControlPointRef(cPoint);
                    } catch (Exception e3) {
                    }
                }
                selectedEntities.add(gcon);
                posOriginInfo.add(cPointsOld);
                posTargetInfo.add(cPointNew);
                conRefs.add(gcon);
            }

            else if (entity instanceof GraphicalResourceGroup
                    && pos instanceof ExtPoint) {
                GraphicalResourceGroup grcopy = (GraphicalResourceGroup) entity;
                ExtPoint diffPoint = (ExtPoint) pos;
                Rectangle oldBounds = grcopy.getBounds(dc);
                ExtPoint oldCoord = new ExtPoint(oldBounds.x, oldBounds.y);
                // For a resource group the ExtPoint is the new top-left corner. The width and
                // height are kept.
                Rectangle newBounds = new Rectangle(diffPoint.x, diffPoint.y,
                        oldBounds.width, oldBounds.height);
                grcopy.setBounds(dc, newBounds);
                selectedEntities.addElement(grcopy);
                posOriginInfo.add(oldCoord);
                posTargetInfo.add(new ExtPoint(diffPoint));
                Rectangle2D.Float tempBounds = grcopy.getRepaintBounds(dc);
                if (tempBounds != null) {
                    if (sumBounds == null) {
                        sumBounds = new Rectangle();
                        sumBounds.setFrame(tempBounds);
                    } else {
                        Rectangle2D.union(sumBounds, tempBounds, sumBounds);
                    }
                }
            }
        }// for entity
        // The rollback walks the recorded moves. Each positional entity is moved back by the
        // opposite delta, each connection gets its copied control points, and each resource group
        // gets its old corner.
        if (!b) {
            // an entity ended up at a negative position: undo all moves
            for (int i = 0; i < selectedEntities.size(); i++) {

                entity = (GraphicalEntity) selectedEntities.elementAt(i);
                objX = posOriginInfo.elementAt(i);
                objY = posTargetInfo.elementAt(i);
                if (entity instanceof PositionalEntity) {
                    point1 = (ExtPoint) objX;
                    point2 = (ExtPoint) objY;
                    entity.moveBy(dc, point1.x - point2.x, point1.y - point2.y);
                } else if (entity instanceof GraphicalConnection) {
                    Vector cpRefs = (Vector) objX;
                    gcon = (GraphicalConnection) entity;
                    gcon.removeAllControlPoints();
                    for (Enumeration e4 = cpRefs.elements(); e4
                            .hasMoreElements(); ) {
                        Object o = e4.nextElement();
                        try {
                            gcon.addControlPointRef((ExtPoint) o);
                        } catch (Exception e5) {
                        }
                    }

                } else if (entity instanceof GraphicalResourceGroup) {
                    GraphicalResourceGroup grcopy = (GraphicalResourceGroup) entity;
                    ExtPoint oldCoord = (ExtPoint) objX;
                    Rectangle oldBounds = grcopy.getBounds(dc);
                    Rectangle newBounds = new Rectangle(oldCoord.x, oldCoord.y,
                            oldBounds.width, oldBounds.height);
                    grcopy.setBounds(dc, newBounds);
                }
            }
            // After a rollback the result holds empty vectors and no is_transient_action key, and
            // nothing is redrawn.
            selectedEntities.removeAllElements();
            posOriginInfo.removeAllElements();
            posTargetInfo.removeAllElements();
        } else {

            // conRefs holds the connections touching moved nodes as well as the moved connections
            // themselves.
            for (Enumeration e2 = conRefs.elements(); e2.hasMoreElements(); ) {
                redrawEntity((GraphicalEntity) e2.nextElement());
            }
            resizeCanvasIfNeeded();
            // gnode is the last node the loop reached, which may be a locked one.
            if (gnode != null && addToHistory) {
                redrawEntity(gnode);
            }
            repaint();
            results.put("is_transient_action",
                    new Boolean(containsOnlyTransients(selectedEntities)));
        }
        return results;
    }

    public Hashtable moveAllGraphicalEntitysBy(int dx, int dy) {
        // The values are copied into a new Vector, so the callee does not work on the table
        // itself.
        Enumeration en = _htGraphicalEntitys.elements();
        Vector v = new Vector(_htGraphicalEntitys.size());
        while (en.hasMoreElements()) {
            v.add(en.nextElement());
        }
        return moveGraphicalEntitiesBy(v, dx, dy);
    }

    public Hashtable moveSelectedGraphicalEntitysBy(int dx, int dy) {
        // A clone is passed, so changes the callee makes to the vector do not reach the selection.
        return moveGraphicalEntitiesBy((Vector) _vSelectedGraphicalEntitys
                .clone(), dx, dy);
    }

    public Vector getAllDescendants(GraphicalNode gnode) {
        return getAllDescendants(gnode, false);
    }

    /**
     * Climbs while the parent big node has a non-null, non-zero group type, and returns the
     * outermost such node. If the parent has no graphical form in this container, the current node
     * is returned.
     */
    public GraphicalNode getParentGroupNode(GraphicalNode gnode) {
        Node n = gnode.getNodeRef();
        n = n.getParentBigNodeRef();
        if (n != null && n.getGroupType() != null && n.getGroupType().intValue() != 0) { // parent is a group node with a non-zero group type
            try {
                return getParentGroupNode((GraphicalNode) n
                        .getGraphicalRepRef(gnode.getGraphicalContainerId()));
            } catch (ItemNotFoundXcp xcp) {
                xcp.printStackTrace();
                return gnode;
            }
        }
        return gnode;
    }

    /**
     * @param expandedBigNodesOnly
     *            if true will only collect from big nodes that are expanded. If
     *            a big node is "folded" its descendants will not be included in list.
     * @return empty if not a big node, else collect all refs and return them
     */
    public Vector getAllDescendants(GraphicalNode gnode,
                                    boolean expandedBigNodesOnly) {
        Vector vAllChildren = new Vector(5);
        Node n = gnode.getNodeRef();
        // A node that is not a big node has no descendants, so the result is empty.
        if (n.isBigNode()) {
            // This is checked at every level. A folded inner group is still listed itself, but its
            // children are not.
            if (!gnode.isExpanded() && expandedBigNodesOnly) {
                return vAllChildren;
            }
            Enumeration conceptEnum = n.getNodeWithinBigNodeRefs();
            Node tempNode;
            while (conceptEnum.hasMoreElements()) {
                try {
                    tempNode = (Node) conceptEnum.nextElement();
                    GraphicalNode gn = (GraphicalNode) tempNode
                            .getGraphicalRepRef(_gcm.getId());
                    // The order is depth first: each child comes right before its own descendants.
                    vAllChildren.add(gn);
                    vAllChildren.addAll(getAllDescendants(gn,
                            expandedBigNodesOnly));
                } catch (Exception e) {
                    // A child that fails to resolve is skipped, and the remaining children are
                    // still collected.
                    e.printStackTrace();
                }
            }
        }
        return vAllChildren;
    }

    /**
     * Skips entities that are already in movedEntities or selectedEntities. With onlyUpdateBounds
     * set, it records each remaining entity as moved and unions its repaint bounds. Otherwise it
     * only collects the connections of child nodes into conRefs, without duplicates.
     */
    protected void moveChildEntitiesBy(Vector childEntitys, int dx, int dy,
                                       Vector movedEntities, Vector conRefs, Vector selectedEntities,
                                       boolean onlyUpdateBounds, Rectangle sumBounds,
                                       ObjectId graphicalConceptMapId) {

        Enumeration e = childEntitys.elements();
        GraphicalEntity ent;
        GraphicalConnection con;
        Connection tempConn;
        Enumeration en;

        while (e.hasMoreElements()) {
            try {
                ent = (GraphicalEntity) e.nextElement();
                if (movedEntities.contains(ent)
                        || selectedEntities.contains(ent)) {
                    continue;
                }
                // Only this branch adds to movedEntities. The connection branch leaves the entity
                // unrecorded.
                if (onlyUpdateBounds) {
                    movedEntities.addElement(ent);
                    Rectangle2D.Float tempBounds = ent.getRepaintBounds(dc);
                    if (tempBounds != null) {
                        if (sumBounds == null) {
                            sumBounds = new Rectangle();
                            sumBounds.setFrame(tempBounds);
                        } else {
                            Rectangle2D.union(sumBounds, tempBounds, sumBounds);
                        }
                    }
                } else {
                    if (ent instanceof GraphicalNode) {
                        // process all connections
                        en = ((GraphicalNode) ent).getNodeRef()
                                .getIncomingConnectionRefs();
                        while (en.hasMoreElements()) {
                            try {
                                tempConn = (Connection) en.nextElement();
                                con = (GraphicalConnection) tempConn
                                        .getGraphicalRepRef(graphicalConceptMapId);
                                if (!conRefs.contains(con)) {
                                    conRefs.add(con);
                                }
                            } catch (Exception e2) {
                                System.out
                                        .println("Stacktrace from :CMapComponent::MoveEntitiesBy");
                                e2.printStackTrace();
                            }
                        }
                        en = ((GraphicalNode) ent).getNodeRef()
                                .getOutgoingConnectionRefs();
                        while (en.hasMoreElements()) {
                            try {
                                tempConn = (Connection) en.nextElement();
                                con = (GraphicalConnection) tempConn
                                        .getGraphicalRepRef(graphicalConceptMapId);
                                if (!conRefs.contains(con)) {
                                    conRefs.add(con);
                                }
                            } catch (Exception e2) {
                                System.out
                                        .println("Stacktrace from :GraphicalNode::computeGraphicalData");
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                // A failure on one child is logged, and the loop continues with the next one.
                System.out
                        .println("Stacktrace from :GraphicalNode::moveGraphicalEntitiesBy");
                e1.printStackTrace();
            }
        }
    }

}// class

package nlk.util;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JWindow;
import javax.swing.event.ChangeListener;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.util.nodeTextHandlers.TextEditHandler;

public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {
  // static variable
  private static boolean _bAllowResizeNode = true;

  protected Rectangle _helpRedrawRect = null;

  protected boolean _bNeedRecomputeGraphicalData = true;

  public ScrollingPopupMenu _ResLinkPopup = null;
  public GraphicalResourceGroup _grgListVisible = null;
  public ComponentListener _ResLinkParentWndListener = null;

  protected GraphicalConceptMap _gcm;
  protected Vector _vSelectedGraphicalEntitys = new Vector(5);
  protected DrawingContext dc = new DrawingContext();
  protected TextEditHandler _txtEditHandler = null;
  protected Rectangle _rMiniBarBounds = null;
  protected GraphicalConnection _geNewConnection = null;
  protected Rectangle _rCheckBounds = null;
  protected Rectangle _rCancelBounds = null;
  GraphicalEntity _highlightge = null;
  int _highlightgeCtrlPt = -1;
  protected Hashtable _htGraphicalEntitys = new Hashtable(11);
  protected boolean _bEditInProgress = false;

  public void addGraphicalConnectionCtrlPtTo(GraphicalConnection ge, int index, int x, int y) {
    ExtPoint ctrlPtNewGuy = new ExtPoint(x, y);
    ExtPoint ctrlPtGuy = null;
    /**
     * 	Mercilessly strip the list and then add them all back again.  Talk about
     * 	ineffecient but easy-to-code.
     */

    Enumeration e = ge.getControlPointRefs();
    Vector oldies = new Vector(5);
    while (e.hasMoreElements()) {
      oldies.add(e.nextElement());
    }
    // All points are taken out and added back in order, because the new point may have to land in
    // the middle of the list. A point whose re-add throws is reported and dropped.
    ge.removeAllControlPoints();

    // add them back
    int i = 0;
    e = oldies.elements();
    // The loop stops before taking the element at position index, so index-1 old points go back
    // ahead of the new one. Index 1 puts the new point first, and index 3 makes it the third
    // point. With index 0, a negative index or one past the end, i never meets index, so the new
    // point goes last.
    for (; e.hasMoreElements() && ++i != index;) {
      ctrlPtGuy = (ExtPoint) e.nextElement();
      try {
        ge.addControlPointRef(ctrlPtGuy);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    try {
      ge.addControlPointRef(ctrlPtNewGuy);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    for (; e.hasMoreElements();) {
      ctrlPtGuy = (ExtPoint) e.nextElement();
      try {
        ge.addControlPointRef(ctrlPtGuy);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    redrawEntity(ge);
    resizeCanvasIfNeeded();
  }

  /**
   * remove control point from connection.
   * @param ge the Graphical Connection to remove the control point from
   * @param index the 1-based index of the control point to remove.  Index "0" removes nothing
   * @return Point returns the removed point's x,y coordinates if successful.  If nothing was removed then -9999,-9999 are returned
   */
  public Point removeGraphicalConnectionCtrlPtFrom(GraphicalConnection ge, int index) {
    // The result stays -9999,-9999 when index is 0, negative or past the end, or when the removal
    // throws.
    ExtPoint ctrlPtDeadGuy = new ExtPoint(-9999, -9999);
    ExtPoint ctrlPtGuy = null;
    if (index != 0) {
      Enumeration e = ge.getControlPointRefs();
      for (int i = 0; e.hasMoreElements();) {
        ctrlPtGuy = (ExtPoint) e.nextElement();
        if (++i == index) {
          try {
            ge.removeControlPoint(ctrlPtGuy);
            ctrlPtDeadGuy.setLocation(ctrlPtGuy);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          // Only the point at that 1-based position is removed, and the loop ends right after.
          break;
        }
      }
    }
    // The connection is redrawn even when nothing was removed.
    redrawEntity(ge);

    return ctrlPtDeadGuy;
  }

  public GraphicalEntity getRolloverFocus() {
    return dc.geRolloverFocus;
  }

  public void setRolloverFocus(GraphicalEntity geRolloverFocus) {
    if (geRolloverFocus == null)
      return;

    // The hashtable copy is stored, so the identity checks against dc.geRolloverFocus compare like
    // with like. Null, and entities not in this component, leave the focus unchanged, so null
    // cannot clear it.
    GraphicalEntity geCopy = (GraphicalEntity) _htGraphicalEntitys.get(geRolloverFocus.getId());
    if (geCopy == null)
      return;

    GraphicalEntity geOldGuy = dc.geRolloverFocus;
    if (geOldGuy == geCopy)
      return;
    dc.geRolloverFocus = geCopy;

    // only resource groups show the rollover focus, so only they are redrawn
    if (geOldGuy instanceof GraphicalResourceGroup) {
      redrawEntity(geOldGuy);
    }
    if (geCopy instanceof GraphicalResourceGroup) {
      redrawEntity(geCopy);
    }
  }

  /**
  * 	@param pScreen (Point ) the screen Point (un-transformed by Scroll Panes etc.)<BR>
  * 	@return (String): <BR>
  * 	"link.creation" when the point is in the link creation area, <BR>
  * 	"bg.change.cancel" when the mapped point is in the "cancel" area, <BR>
  * 	"bg.change.accept" when the mapped point is in the "apply" area, <BR>
  * 	otherwise null.
  * 
  */
  public String isPtInMiniBar(Point pScreen) {
    Point pExternalView = MapToComponent(pScreen);

    // The mini bar is tested against the unmapped screen point, while the cancel and accept areas
    // are tested against the mapped one. Where they overlap, link creation wins.
    if (_rMiniBarBounds != null && _rMiniBarBounds.contains(pScreen)) {
      return "link.creation";
    }
    if (_rCancelBounds != null && _rCancelBounds.contains(pExternalView)) {
      return "bg.change.cancel";
    }
    if (_rCheckBounds != null && _rCheckBounds.contains(pExternalView)) {
      return "bg.change.accept";
    }
    return null;
  }

  /**
   * 	Gets the next GraphicalEntity at a Point pPt.  You could pass in the entity
   * 	where you stopped last, if any, and this method will pick up there and
   * 	return the next.
   * 
   * 	@param pPt screen point
   * 	@param g the entity to continue after, or null to start from the top
   * 	@return the next GraphicalEntity we find at the given pt, or the map itself
   */
  public GraphicalEntity getNextEntityAt(Point pPt, GraphicalEntity g) {
    if (g == _gcm) {
      // nothing comes after the map itself
      return null;
    }

    // An entity from another map cannot be a resume point, so the search restarts from the top.
    if ((g != null) && !_htGraphicalEntitys.containsValue(g)) {
      //the graphical entity is not in this CMap
      g = null;
    }

    if (g == null) {
      // a press on the mini bar picks the first selected entity
      if (_rMiniBarBounds != null && _rMiniBarBounds.contains(pPt) && _vSelectedGraphicalEntitys.size() > 0) {
        return (GraphicalEntity) (GraphicalEntity) _vSelectedGraphicalEntitys.elementAt(0);
      }
    }
    // A control point hit implies exactly one selected entity (see getCtrlPointAt), so
    // elementAt(0) is in range here.
    if ((g == null) && getCtrlPointAt(pPt) >= 0) {
      GraphicalEntity geSelGuy = (GraphicalEntity) (GraphicalEntity) _vSelectedGraphicalEntitys.elementAt(0);
      if (geSelGuy instanceof GraphicalConnection || geSelGuy instanceof GraphicalNode)
        return geSelGuy;
    }
    // regardless, run through all entitys looking for a point in a "selectable area"
    long dfCollisionMapTime = System.currentTimeMillis();
    Object oArray[] = generatePickOrderVector(_gcm.getDrawOrderListOfGEs(dc)).toArray();
    GraphicalEntity goodies = null;
    GraphicalEntity geGuy = null;
    // Despite its name, bSkipping true means hits are being tested. While it is false, entities
    // are passed over until g itself is passed, so the first entity tested is the one after g in
    // pick order.
    boolean bSkipping = false;

    if (g == null) {
      bSkipping = true;
    }

    for (int ii = 0; ii < oArray.length; ii++) {
      geGuy = (GraphicalEntity) oArray[ii];
      // The connection still being drawn is never picked, so a press lands on what lies beneath
      // it.
      if (geGuy == _geNewConnection)
        continue;
      if (!bSkipping) {
        if (geGuy == g) {
          bSkipping = true;
        }
      } else if (geGuy.isPtInSelectableArea(dc, pPt.x, pPt.y)) {
        goodies = geGuy;
        break;
      }
    }
    // Falling back to the map also covers a g that is not in the pick order at all. Passing the
    // map back in returns null, which ends a cycle through stacked entities.
    if (goodies == null) {
      goodies = _gcm;
    }

    dfCollisionMapTime = System.currentTimeMillis();

    return goodies;
  }

  /**
   * 	Builds the pick order: the draw order reversed, visible entities only,
   * 	with the resource groups of each node placed ahead of the node.
   * 
   * 	@param vDrawOrder the draw order list of graphical entities
   * 	@return the entities in the order they are to be picked
   */
  public Vector generatePickOrderVector(Vector vDrawOrder) {
    Vector vPickOrder = new Vector(vDrawOrder.size() + 10);
    ObjectId gcmId = _gcm.getId();
    // Walking the draw order backwards makes the topmost entity the first picked. An invisible
    // node is skipped together with its resource groups. Groups are added without a visibility
    // check, persistent before transient, and always ahead of their node, so they win over it.
    for (int i = vDrawOrder.size() - 1; i >= 0; i--) {
      GraphicalEntity ge = (GraphicalEntity) vDrawOrder.elementAt(i);
      if (!ge.isVisible())
        continue;
      if (ge instanceof GraphicalNode) {
        Node nd = ((GraphicalNode) ge).getNodeRef();
        for (Enumeration eGroups = nd.getResourceGroupRefs(); eGroups.hasMoreElements();) {
          try {
            vPickOrder.addElement((GraphicalResourceGroup) ((ResourceGroup) eGroups.nextElement())
                .getGraphicalRepRef(gcmId));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        for (Enumeration eTransGroups = nd.getTransientResourceGroupRefs(); eTransGroups.hasMoreElements();) {
          try {
            vPickOrder.addElement((GraphicalResourceGroup) ((ResourceGroup) eTransGroups.nextElement())
                .getGraphicalRepRef(gcmId));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      vPickOrder.addElement(ge);
    }
    return vPickOrder;
  }

  /**
   * 	@param pPt screen point
   * 	@return the topmost GraphicalEntity at the given pt
   */
  public GraphicalEntity getEntityAt(Point pPt) {
    return getNextEntityAt(pPt, null);
  }

  /**
  * 	Same as <code>getEntityAt(Point)</code>; the second argument is not used.
  * 
  * 	@param pPt screen point
  * 	@param geDefaultToThisSelectedGuy (GraphicalEntity ) not used
  * 	@return (GraphicalEntity): the topmost GraphicalEntity at the given pt
  */
  public GraphicalEntity getEntityAt(Point pPt, GraphicalEntity geDefaultToThisSelectedGuy) {
    return getNextEntityAt(pPt, null);
  } // end getEntityAt(Point, GraphicalEntity)

  /**
   * 	Calculates whether a point is on a control point of the single selected entity.
   * 
   * 	@param pPt	point to check
   * @return index of this point, -1 means it' not a control pt.
   */
  public int getCtrlPointAt(Point pPt) {
    // No control points are offered while text is being edited, or unless exactly one entity is
    // selected.
    if (_txtEditHandler != null || _vSelectedGraphicalEntitys.size() != 1)
      return -1;

    GraphicalEntity geGuy = (GraphicalEntity) _vSelectedGraphicalEntitys.elementAt(0);
    if (geGuy instanceof GraphicalNode && (!_bAllowResizeNode || ((GraphicalNode) geGuy).getNodeRef().getNodeLocked()))
      // locked nodes, or nodes while resizing is off, offer no control points
      return -1;
    return geGuy.isPtSelectingCtrlPoint(dc, pPt.x, pPt.y);
  }

  /**
   * 	Returns the index of the closest connection point to the give point
   * 	the better to draw link formation from/to.
   * 
   * 	@param gn the graphical node
   * 	@param pThis (Point ) location to test, presumably something outside the gn
   * 			itself.
   * 	@param nFallbackIndex (int ) the index to return when no connection point is near enough
   * 	@return int the index of the closest connection point nearer than 10 pixels,
   * 	or nFallbackIndex if there is none
   */
  public int getClosestCtrlPoint(GraphicalNode gn, Point pThis, int nFallbackIndex) {
    int nCtrlPtIdx = 0;
    int nBestIdx = nFallbackIndex;
    // Starting at 10 means only points strictly nearer than 10 pixels qualify, and on a tie the
    // earlier index is kept. Distances 12, 7 and 4 give index 2, while distances 12 and 10 give
    // nFallbackIndex.
    double dMinDist = 10.0;
    double dDist;
    Point pCpt;

    Enumeration e = gn.getConnectionPoints(dc);
    if (e.hasMoreElements()) {
      // Indexes are 0-based and count every connection point in enumeration order, including those
      // too far away.
      for (nCtrlPtIdx = 0; e.hasMoreElements(); nCtrlPtIdx++) {
        pCpt = (Point) e.nextElement();
        dDist = pThis.distance(pCpt);
        if (dMinDist < 0 || dDist < dMinDist) {
          dMinDist = dDist;
          nBestIdx = nCtrlPtIdx;
        }
      }
    }

    return nBestIdx;
  } // end getClosestCtrlPoint(GraphicalNode, Point ,int )	

  public void orphanResourceGroup(GraphicalResourceGroup grg) {
    ResourceGroup rg = grg.getResourceGroupRef();
    Node nd = rg.getNodeRef();
    GraphicalNode gn = grg.getGraphicalNodeRef();

    // first, remove it from the node if it's there
    try {
      // Each step has its own try, so a group missing from one list still goes through the next
      // step.
      nd.removeResourceGroup(rg.getId());
    } catch (Exception e) {
    }
    // and from the node's transient list, marking it as transient
    try {
      nd.removeTransientResourceGroup(rg.getId());
      // The transient marker is set only if removal from the transient list did not throw.
      rg.putTrans("TRANSIENT_ENTITY", new Boolean(true));
    } catch (Exception ee) {
    }
    // and it should be added to the concept map
    try {
      _gcm.getConceptMapRef().addGenericEntityRef(rg);
    } catch (Exception eee) {
    }
    // and its graphical entity should also move
    removeGraphicalEntityFromHashtable(grg);
    addGraphicalEntityToHashtable(grg);

    _gcm.getDrawOrderListOfGEs(dc, true);
    redrawEntity(gn);
    redrawEntity(grg);
  }

  /**
   * 	Remembers which control point of an entity is highlighted.
   * 
   * 	@param ge (GraphicalEntity) 
   * 	@param ctrlpoint (int) 
   */
  public void setHighlightCtrlPoint(GraphicalEntity ge, int ctrlpoint) {
    _highlightge = ge;
    _highlightgeCtrlPt = ctrlpoint;
  }

  public int getHighlightCtrlPoint() {
    return _highlightgeCtrlPt;
  }

  /**
   * 	Marks the graphical data for recomputation and repaints everything.
   */
  public void redrawAll() {
    _bNeedRecomputeGraphicalData = true;
    repaint();
  }

  /**
   * 	@param vToRepaint (Vector ) a vector of GraphicalResourceLink's and/or GraphicalEntity's<BR>
   * 			well, there are ConceptMaps and GraphicalConcept Maps too. 
   * 
   */
  public void redrawVector(Vector vToRepaint) {
    if (vToRepaint == null || vToRepaint.isEmpty())
      return;
    // The copy is extended inside the loop and size() is reread on each pass. The nodes appended
    // for links and groups are therefore processed later, and the caller's vector is left as it
    // was.
    vToRepaint = (Vector) vToRepaint.clone();
    Rectangle r = null;
    Rectangle2D.Float repaintRect = null;
    int nBigNodeTestCount = 0;
    GraphicalEntity ge = null;
    GraphicalEntity graphicalEntityFromHashTable = null;
    Vector processedGEs = new Vector(vToRepaint.size());

    // processedGEs holds the hashtable copies and the connections already recomputed, so a node
    // reached through several links or groups is recomputed only once.
    for (int i = 0; i < vToRepaint.size(); i++) {

      // avoid double work.
      if (processedGEs.contains(vToRepaint.elementAt(i))) {
        continue;
      }

      Object target = vToRepaint.elementAt(i);
      if (target instanceof GraphicalEntity) {
        ge = (GraphicalEntity) target;
        // Entities not in this component's hashtable are ignored, and the hashtable copy is the
        // one recomputed.
        graphicalEntityFromHashTable = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());

        if (graphicalEntityFromHashTable == null) {
          continue;
        }

        GraphicalEntity repaintGroundZeroGE = graphicalEntityFromHashTable;

        // a node inside a big node is repainted from its root big node
        if (graphicalEntityFromHashTable instanceof GraphicalNode &&
            (((GraphicalNode) graphicalEntityFromHashTable).getNodeRef().getParentBigNodeRef()) != null) {
          repaintGroundZeroGE = GraphicalNode.getRootBigNode((GraphicalNode) graphicalEntityFromHashTable);
        }
        // resource links and groups are redrawn through their GraphicalNode
        else if (graphicalEntityFromHashTable instanceof GraphicalResourceLink) {
          // A link or group is not painted on its own here; its node is queued instead and
          // repaints it.
          vToRepaint.add(((GraphicalResourceLink) graphicalEntityFromHashTable).getGraphicalResourceGroupRef().getGraphicalNodeRef());
          continue;
        }
        else if (graphicalEntityFromHashTable instanceof GraphicalResourceGroup) {
          vToRepaint.add(((GraphicalResourceGroup) graphicalEntityFromHashTable).getGraphicalNodeRef());
          continue;
        }

        // Bounds are taken both before and after recomputing, so the union covers the old and the
        // new area. A node shrinking from 100 to 60 pixels wide still gets its old 40-pixel strip
        // repainted.
        repaintRect = repaintGroundZeroGE.getRepaintBounds(dc);

        if (repaintRect != null) {
          if (r == null) // get immutable rect to redraw
          {
            r = new Rectangle();
            r.setFrame(repaintRect);
          } else {
            Rectangle2D.union(r, repaintRect, r);
          }
        }

        graphicalEntityFromHashTable.computeGraphicalData(dc);
        processedGEs.add(graphicalEntityFromHashTable);

        if (graphicalEntityFromHashTable instanceof GraphicalNode) {
          // recompute the node's visible connections
          Enumeration e = ((GraphicalNode) graphicalEntityFromHashTable).getAllVisibleCons(_gcm.getId()).elements();
          GraphicalConnection geLinkGuy = null;

          while (e.hasMoreElements()) {
            try {
              geLinkGuy = (GraphicalConnection) e.nextElement();
              (geLinkGuy).computeGraphicalData(dc);
              processedGEs.add(geLinkGuy);

              repaintRect = geLinkGuy.getRepaintBounds(dc);
              if (repaintRect != null) {
                if (r == null) {
                  r = new Rectangle();
                  r.setFrame(repaintRect);
                } else {
                  Rectangle2D.union(r, repaintRect, r);
                }
              }
            } catch (Exception ex) {
              System.out.println("Stacktrace from :GraphicalNode::computeGraphicalData");
              ex.printStackTrace();
            }
          }
        }

        // the bounds may have changed after recomputing, so add them again
        repaintRect = repaintGroundZeroGE.getRepaintBounds(dc);
        if (repaintRect != null) {
          if (r == null) {
            r = new Rectangle();
            r.setFrame(repaintRect);
          } else {
            Rectangle2D.union(r, repaintRect, r);
          }
        }
      }
    }

    // Counting stops at two nodes, which is all the decision below needs.
    Enumeration e = _htGraphicalEntitys.elements();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      if (o instanceof GraphicalNode) {
        nBigNodeTestCount++;
        if (nBigNodeTestCount > 1)
          break;
      }
    }
    resizeCanvasIfNeeded();
    // With fewer than two nodes, or no bounds at all, the whole component is repainted.
    if (r == null || nBigNodeTestCount <= 1) {
      // with fewer than two nodes, just give the whole shebang a redraw
      repaint();
    } else {
      if (_helpRedrawRect != null)
        Rectangle2D.union(r, _helpRedrawRect, r);
      // The union is in map coordinates and is mapped to component coordinates for repaint.
      // _helpRedrawRect is added to every partial repaint.
      repaint(MapToComponent(r));
    }
    return;
  } // end redrawVector(Vector )

  /**
  * 	If the entity is in this component then redraw it
  * 	and its connections.  Otherwise, just let it be.
  * 
  * 	@param ge something to redraw
  */
  public void redrawEntity(GraphicalEntity ge) {
    if (ge == null)
      return;
    GraphicalEntity geGuyInHashTbl = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());
    if (geGuyInHashTbl == null)
      return;

    GraphicalEntity redrawMeNode = geGuyInHashTbl;

    // a node inside a big node without a group type (null or 0) is redrawn from the root big node
    if (geGuyInHashTbl instanceof GraphicalNode) {
      Node parentBigNode = ((GraphicalNode) geGuyInHashTbl).getNodeRef().getParentBigNodeRef();
      // Unlike redrawVector, a nested node whose parent big node has a nonzero group type is
      // redrawn by itself, not from the root big node.
      if (parentBigNode != null &&
          (parentBigNode.getGroupType() == null || parentBigNode.getGroupType().intValue() == 0)) {
        // This allows the whole big-node to be redrawn.
        redrawMeNode = GraphicalNode.getRootBigNode((GraphicalNode) geGuyInHashTbl);
      }
    }

    // Bounds are read before computeGraphicalData so the old area is repainted too.
    Rectangle2D.Float repaintRect = redrawMeNode.getRepaintBounds(dc);
    Rectangle r = null;
    if (repaintRect != null) {
      r = new Rectangle();
      r.setFrame(repaintRect);
    }

    geGuyInHashTbl.computeGraphicalData(dc);

    // A concept map gets a full repaint, so the connection and bounds work below is skipped.
    if (geGuyInHashTbl instanceof GraphicalConceptMap) {
      repaint();
      return;
    }

    if (geGuyInHashTbl instanceof GraphicalNode) {
      Enumeration ecceGuys = ((GraphicalNode) geGuyInHashTbl).getAllVisibleCons(_gcm.getId()).elements();
      GraphicalConnection cce = null;
      while (ecceGuys.hasMoreElements()) {
        try {
          cce = (GraphicalConnection) ecceGuys.nextElement();
          (cce).computeGraphicalData(dc);
          repaintRect = cce.getRepaintBounds(dc);
          if (repaintRect != null) {
            if (r == null) {
              r = new Rectangle();
              r.setFrame(repaintRect);
            } else {
              Rectangle2D.union(r, repaintRect, r);
            }
          }
        } catch (Exception ex) {
          System.out.println("Stacktrace from :GraphicalNode::computeGraphicalData");
          ex.printStackTrace();
        }
      }
    }

    // bOne stays true when no other node is in this component
    Enumeration e = _htGraphicalEntitys.elements();
    boolean bOne = true;
    while (e.hasMoreElements()) {
      GraphicalEntity geOther = (GraphicalEntity) e.nextElement();
      if (geOther instanceof GraphicalNode && geOther != geGuyInHashTbl) {
        bOne = false;
        break;
      }
    }
    // With no other node a full repaint follows anyway, so the new bounds are needed only in the
    // other case.
    if (!bOne) {
      repaintRect = redrawMeNode.getRepaintBounds(dc);
      if (repaintRect != null) {
        if (r == null) {
          r = new Rectangle();
          r.setFrame(repaintRect);
        } else {
          Rectangle2D.union(r, repaintRect, r);
        }
      }
    }
    resizeCanvasIfNeeded();
    if (r == null || bOne) {
      repaint();
    } else {
      if (_helpRedrawRect != null)
        Rectangle2D.union(r, _helpRedrawRect, r);
      repaint(MapToComponent(r));
    }
  }

  public void repaintEntity(GraphicalEntity ge) {
    if (ge == null)
      return;
    GraphicalEntity geGuyInHashTbl = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());
    if (geGuyInHashTbl == null)
      return;

    // Nothing is recomputed here; only the current bounds are repainted. An entity without bounds
    // is not repainted at all.
    Rectangle2D.Float repaintRect = geGuyInHashTbl.getRepaintBounds(dc);
    if (repaintRect == null)
      return;
    Rectangle r = new Rectangle();
    r.setFrame(repaintRect);

    // bOne stays true when no other node is in this component
    Enumeration e = _htGraphicalEntitys.elements();
    boolean bOne = true;
    while (e.hasMoreElements()) {
      GraphicalEntity geOther = (GraphicalEntity) e.nextElement();
      if (geOther instanceof GraphicalNode && geOther != geGuyInHashTbl) {
        bOne = false;
        break;
      }
    }
    if (r == null || bOne) {
      repaint();
    } else {
      if (_helpRedrawRect != null)
        Rectangle2D.union(r, _helpRedrawRect, r);
      repaint(MapToComponent(r));
    }
  }

  /**
   * 	Starts text editing of a node, unless that node is already being edited
   * 	or is locked.
   * 
   * 	@param gn the node to edit
   * 	@param spark the key event that started the edit, or null
   */
  public void startTextEditNode(GraphicalNode gn, KeyEvent spark) {
    if (gn == null)
      return;
    if (_txtEditHandler != null && _txtEditHandler._ge == gn)
      return;

    GraphicalNode gnRef = (GraphicalNode) _htGraphicalEntitys.get(gn.getId());
    if (gnRef == null) {
      return;
    }

    // Any current edit is ended before the lock check, so asking to edit a locked node still ends
    // the editing of another node.
    stopTextEditNode();

    if (gnRef.getNodeRef().getNodeLocked())
      return;

    /** 	Hold on to the previous state.  On stopping, if no real change has occured
     * 	then no big update will have to occur.
     */
    _oldText = gnRef.getNodeLabel();
    // Styles are kept as one concatenated string, or null when there are none. stopTextEditNode
    // reads null and an empty concatenation both as "", so the two compare equal.
    _oldTextStyles = null;
    for (Enumeration eStyles = gnRef.getLocalStyles(); eStyles.hasMoreElements();) {
      if (_oldTextStyles == null) {
        _oldTextStyles = new StringBuffer();
      }
      _oldTextStyles.append(eStyles.nextElement().toString());
    } // end for(.)

    // disable scollpane arrow keys
    setJScrollPaneArrowKeysEnabled(false);

    _txtEditHandler = new TextEditHandler(gnRef, this);
    // The key that started the edit is passed on so that keystroke is not lost.
    if (spark != null)
      _txtEditHandler.keyPressed(spark);
    _bEditInProgress = true;
    repaint(gnRef.getBounds(dc));
  }

  public class MyAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent evt) {
    }
  };

  protected MyAction _myAction = new MyAction();
  protected String _oldText = null;
  protected StringBuffer _oldTextStyles = null;

  /**
   * 	@return the text handler currently editing text
   */
  public TextEditHandler getTextEditHandler() {
    return _txtEditHandler;
  } // end getTextEditHandler()

  /**
  * 	@return true if in text edit mode
  */
  public boolean isInTextEditMode() {
    return _txtEditHandler != null;
  } // end isInTextEditMode()

  /**
   * 	Stops text editing; it is safe to call this several times.
   * 
   * 	@return the graphical node just updated (so that you can visually inform
   * 	the user of the fact) or null if no update to see here
   */
  public GraphicalNode stopTextEditNode() {
    GraphicalNode node = null;

    // With no handler the call does nothing and returns null, so repeat calls are harmless.
    if (_txtEditHandler != null) {
      node = _txtEditHandler._ge;

      _txtEditHandler.cleanup();
      _txtEditHandler = null;

      // enable scollpane arrow keys
      setJScrollPaneArrowKeysEnabled(true);

      // always repaint the full area since the node can shrink
      repaint();
      _bEditInProgress = false;

      // report the node only if its label or styles have actually changed
      StringBuffer sbTemp = null;
      for (Enumeration eStyles = node.getLocalStyles(); eStyles.hasMoreElements();) {
        if (sbTemp == null) {
          sbTemp = new StringBuffer();
        }
        sbTemp.append(eStyles.nextElement().toString());
      } // end for(.)
      String s1 = sbTemp == null ? "" : sbTemp.toString();
      String s2 = _oldTextStyles == null ? "" : _oldTextStyles.toString();

      // A missing snapshot counts as a change. On both paths the snapshot is cleared, so the next
      // edit starts fresh.
      if (_oldText == null ||
          !_oldText.equals(node.getNodeLabel()) ||
          !s1.equals(s2)) {
        _oldText = null;
        _oldTextStyles = null;
        return node;
      }
      _oldText = null;
      _oldTextStyles = null;

    }
    return null;

  } // end stopTextEditNode()

  /**
   * 	@return (JWindow ) the resource group links popup, or null if none is shown
   * 
   */
  public JWindow getResourceGroupLinksPopup() {
    return _ResLinkPopup;
  } // end getResourceGroupLinksPopup()

  /**
  * 	Hides the resource group links popup, if shown, and stops listening
  * 	to the dialog parent frame.
  * 
  */
  public void hideResourceGroupLinksPopup() {
    if (_ResLinkPopup == null) {
      return;
    }

    _ResLinkPopup.setVisible(false);
    // Nulling the popup first makes a second call return at the check above.
    _ResLinkPopup = null;

    requestFocusInWindow();

    // The listener is removed from the same frame before the field is cleared, and the visible
    // group reference is dropped as well.
    getContainingCoreWnd().getDialogParentFrame().removeComponentListener(_ResLinkParentWndListener);
    _ResLinkParentWndListener = null;
    _grgListVisible = null;
  } // end hideResourceGroupLinksPopup()

} // end class CMapComponent

package nlk.util;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.event.ChangeListener;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PositionalEntity;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Keeps named selections of the rendered entities; the select and unselect methods return a table
 * of selection name to Vector of entities whose membership changed, merged across multi-entity
 * calls.
 */
public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver
{
    protected GraphicalConceptMap _gcm; // concept map drawn in this component
    protected Hashtable _htGEsSelectedByName = new Hashtable(3); // selection name -> Vector of selected GraphicalEntitys
    protected DrawingContext dc = new DrawingContext();
    protected TextEditHandler _txtEditHandler = null; // if != null, _txtEditHandler._ge is the GraphicalEntity being edited

    /**
     * Keys are the getId() values; selectGraphicalEntity resolves a caller's entity to the
     * instance stored here before selecting it.
     */
    protected Hashtable _htGraphicalEntitys = new Hashtable(11); // id -> GraphicalEntity rendered in this component


    // Adds every element of the vectors in htFrom to the vector under the same key in htInto
    protected Hashtable mergeHashtablesOfVectors(Hashtable htFrom, Hashtable htInto)
    {
        // A null htInto gives back null and a null htFrom leaves htInto as it is, so callers can
        // merge a result without checking it first.
        if (htFrom == null || htInto == null)
            return htInto;
        else;

        Enumeration eKeys = htFrom.keys( );
        while (eKeys.hasMoreElements( ))
        {
            Object oKey = eKeys.nextElement( );
            Vector veFrom = (Vector)htFrom.get(oKey);
            Vector veInto = (Vector)htInto.get(oKey);
            if (veFrom == null)
                continue;
            else;
            if (veInto == null)
            {
                // The Vector from htFrom is stored itself, not copied, so later merges under this
                // key also add to htFrom's Vector.
                htInto.put(oKey, veFrom);
                continue;
            }
            else;
            Enumeration eFrom = veFrom.elements( );
            while (eFrom.hasMoreElements( ))
            {
                Object oCur = eFrom.nextElement( );
                // Duplicates are skipped by equals(), so an entity reported twice is listed once.
                if (!veInto.contains(oCur))
                    veInto.addElement(oCur);
                else;
            }
        }
        return htInto;
    }


    protected Vector getSelectionVectorByName(String strSelectionName)
    {
        // Null stands for the default selection here and in every overload that passes null.
        if (strSelectionName == null)
            strSelectionName = "__default.name__";
        else;
        Vector veSelection = null;
        try
        {
            veSelection = (Vector)_htGEsSelectedByName.get(strSelectionName);
        }
        catch (Exception e)
        {
        }
        if (veSelection == null)
        {
            // A lookup of an unknown name creates and stores an empty selection, so even
            // isGraphicalEntitySelected adds entries to _htGEsSelectedByName.
            veSelection = new Vector(3);
            _htGEsSelectedByName.put(strSelectionName, veSelection);
        }
        else;
        return veSelection;
    }


    public Hashtable selectVectorOfEntities(Vector veEntitys)
    {
        return selectVectorOfEntities(veEntitys, null);
    }


    public Hashtable selectVectorOfEntities(Vector veEntitys, String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(1);
        Enumeration eVec = veEntitys.elements( );
        while (eVec.hasMoreElements( ))
        {
            Object oCur = eVec.nextElement( );
            if (oCur instanceof GraphicalEntity)
                mergeHashtablesOfVectors(selectGraphicalEntity((GraphicalEntity)oCur, strSelectionName), htChanged);
            else;
        }
        return htChanged;
    }


    public Hashtable selectGraphicalEntity(GraphicalEntity ge)
    {
        return selectGraphicalEntity(ge, null);
    }


    public Hashtable selectGraphicalEntity(GraphicalEntity ge, String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(1);
        if (ge == null)
            return htChanged;
        else;
        // The stored instance is selected, not ge itself; an entity not rendered in this component
        // gives an empty result.
        GraphicalEntity geRendered = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId( ));
        if (geRendered == null)
            return htChanged;
        else;
        if (strSelectionName == null)
            strSelectionName = "__default.name__";
        else;

        Vector veSelection = getSelectionVectorByName(strSelectionName);
        if (!veSelection.contains(geRendered))
        {
            Vector veChanged = new Vector(1);
            veChanged.addElement(geRendered);
            // An entity belongs to at most one selection, so take it out of its previous one
            String strOldSelectionName = DrawingContext.findSelectionName(_htGEsSelectedByName, geRendered);
            if (strOldSelectionName != null)
            {
                ((Vector)_htGEsSelectedByName.get(strOldSelectionName)).remove(geRendered);
                // The old and the new selection name share the same one-element veChanged Vector.
                htChanged.put(strOldSelectionName, veChanged);
            }
            else;
            veSelection.addElement(geRendered);
            htChanged.put(strSelectionName, veChanged);
        }
        else;
        if (!htChanged.isEmpty( ))
            repaintEntity(geRendered);
        else;
        // Runs even when nothing changed; arrow keys stay enabled only for an empty selection or
        // one holding just the concept map.
        setJScrollPaneArrowKeysEnabled(veSelection.isEmpty( ) || veSelection.size( ) == 1
                && veSelection.firstElement( ) instanceof GraphicalConceptMap);
        return htChanged;
    }


    public Hashtable selectAllGraphicalEntities(String strSelectionName)
    {
        if (_txtEditHandler == null)
        {
            Vector veSelection = getSelectionVectorByName(strSelectionName);
            Hashtable htChanged = new Hashtable(3);
            Enumeration eEntitys = _htGraphicalEntitys.elements( );
            while (eEntitys.hasMoreElements( ))
            {
                GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
                // && binds before ||, so an entity is skipped if it is already selected, or if it
                // is neither transient nor a node, connection or concept map.
                if (!_gcm.getConceptMapRef( ).containsTransientEntityRef(geCur.getEntityRef( ).getId( ))
                        && !(geCur instanceof GraphicalNode) && !(geCur instanceof GraphicalConnection)
                        && !(geCur instanceof GraphicalConceptMap) || veSelection.contains(geCur))
                    continue;
                else;
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
            }
            return htChanged;
        }
        // While editing text, select all of the text instead
        _txtEditHandler.selectAll( );
        repaintEntity(_txtEditHandler._ge);
        // Callers get null here, not an empty table, while text is being edited.
        return null;
    }


    public Hashtable selectAllConcepts(String strSelectionName)
    {
        // The selection is cloned because unSelectGraphicalEntity removes from the live Vector
        // while it is being enumerated.
        Vector veOldSelection = (Vector)getSelectionVectorByName(strSelectionName).clone( );
        Hashtable htChanged = new Hashtable(3);
        Enumeration eOld = veOldSelection.elements( );
        while (eOld.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eOld.nextElement( );
            if (!(geCur instanceof GraphicalConcept))
                mergeHashtablesOfVectors(unSelectGraphicalEntity(geCur), htChanged);
            else;
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            // Concepts already in the old selection are left alone, so they do not appear in the
            // change table.
            if (geCur instanceof GraphicalConcept && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
            else;
        }
        return htChanged;
    }


    public Hashtable selectAllLinkingPhrases(String strSelectionName)
    {
        Vector veOldSelection = (Vector)getSelectionVectorByName(strSelectionName).clone( );
        Hashtable htChanged = new Hashtable(3);
        Enumeration eOld = veOldSelection.elements( );
        while (eOld.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eOld.nextElement( );
            if (!(geCur instanceof GraphicalLinkingPhrase))
                mergeHashtablesOfVectors(unSelectGraphicalEntity(geCur), htChanged);
            else;
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            if (geCur instanceof GraphicalLinkingPhrase && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
            else;
        }
        return htChanged;
    }


    public Hashtable selectAllConnections(String strSelectionName)
    {
        Vector veOldSelection = (Vector)getSelectionVectorByName(strSelectionName).clone( );
        Hashtable htChanged = new Hashtable(3);
        Enumeration eOld = veOldSelection.elements( );
        while (eOld.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eOld.nextElement( );
            if (!(geCur instanceof GraphicalConnection))
                mergeHashtablesOfVectors(unSelectGraphicalEntity(geCur), htChanged);
            else;
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            if (geCur instanceof GraphicalConnection && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
            else;
        }
        return htChanged;
    }


    public Hashtable unSelectGraphicalEntity(GraphicalEntity ge)
    {
        Hashtable htChanged = new Hashtable(1);
        // Unlike selectGraphicalEntity, ge is not mapped to its rendered instance by id; the
        // selection holding it is searched directly.
        String strSelectionName = DrawingContext.findSelectionName(_htGEsSelectedByName, ge);
        if (strSelectionName != null)
        {
            Vector veSelection = (Vector)_htGEsSelectedByName.get(strSelectionName);
            veSelection.removeElement(ge);
            Vector veChanged = new Vector(1);
            veChanged.addElement(ge);
            htChanged.put(strSelectionName, veChanged);
            setJScrollPaneArrowKeysEnabled(veSelection.isEmpty( )
                    || veSelection.size( ) == 1 && veSelection.firstElement( ) instanceof GraphicalConceptMap);
        }
        else;
        if (!htChanged.isEmpty( ))
            repaintEntity(ge);
        else;
        return htChanged;
    }


    public Hashtable unSelectAllGraphicalEntitys()
    {
        return unSelectAllGraphicalEntitys(null);
    }


    public Hashtable unSelectAllGraphicalEntitys(String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(_htGEsSelectedByName.size( ));
        Vector veSelection = getSelectionVectorByName(strSelectionName);
        // The clone keeps the old members for the result before the live Vector is cleared.
        Vector veOldSelection = (Vector)veSelection.clone( );
        veSelection.removeAllElements( );
        if (strSelectionName == null)
            strSelectionName = "__default.name__";
        else;
        htChanged.put(strSelectionName, veOldSelection);
        // The table always holds an entry, so this always repaints, even for an already empty
        // selection.
        if (!htChanged.isEmpty( ))
            repaint( );
        else;
        return htChanged;
    }


    public Hashtable unSelectVectorOfEntities(Vector veEntitys)
    {
        Hashtable htChanged = new Hashtable(1);
        Enumeration eVec = veEntitys.elements( );
        while (eVec.hasMoreElements( ))
        {
            Object oCur = eVec.nextElement( );
            if (oCur instanceof GraphicalEntity)
                mergeHashtablesOfVectors(unSelectGraphicalEntity((GraphicalEntity)oCur), htChanged);
            else;
        }
        return htChanged;
    }


    public boolean isGraphicalEntitySelected(GraphicalEntity ge)
    {
        return isGraphicalEntitySelected(ge, null);
    }


    public boolean isGraphicalEntitySelected(GraphicalEntity ge, String strSelectionName)
    {
        return getSelectionVectorByName(strSelectionName).contains(ge);
    }


    public Enumeration getSelectedGraphicalEntitys()
    {
        return getSelectedGraphicalEntitys(null);
    }


    public Enumeration getSelectedGraphicalEntitys(String strSelectionName)
    {
        return getSelectionVectorByName(strSelectionName).elements( );
    }


    // True if any enclosing big node of this node is locked
    protected boolean isParentHierarchyEditLocked(Node n)
    {
        // Walks up the parent big nodes until a locked one or a node without a parent is found.
        if (n == null)
            return false;
        else;
        Node ndParent = n.getParentBigNodeRef( );
        if (ndParent == null)
            return false;
        else;
        if (ndParent.getNodeLocked( ))
            return true;
        else;
        if (isParentHierarchyEditLocked(ndParent))
            return true;
        else;
        return false;
    }


    public Vector changeEntityEditLockTo(Vector veEntitys, boolean bLocked)
    {
        // Null or empty input gives null; otherwise the result is a Vector, empty when nothing
        // changed.
        if (veEntitys == null || veEntitys.isEmpty( ))
            return null;
        else;

        Vector veChangedGraphical = new Vector(veEntitys.size( ));
        Vector veChangedNodes = new Vector(veEntitys.size( ));
        Enumeration eVec = veEntitys.elements( );
        ObjectId containerId = null;
        while (eVec.hasMoreElements( ))
        {
            Object oCur = eVec.nextElement( );
            if (oCur instanceof GraphicalNode)
            {
                GraphicalNode gn = (GraphicalNode)oCur;
                Node n = gn.getNodeRef( );
                // Nodes inside a locked parent can only be locked, never unlocked
                if (n.getNodeLocked( ) != bLocked && (!isParentHierarchyEditLocked(n) || bLocked))
                {
                    // Each changed node overwrites containerId, so all graphical reps are looked
                    // up in the container of the last node changed.
                    containerId = gn.getGraphicalContainerId( );
                    veChangedNodes.addAll(gn.getNodeRef( ).setNodeLocked(bLocked));
                }
                else;
            }
            else;
        }
        Enumeration eChanged = veChangedNodes.elements( );
        while (eChanged.hasMoreElements( ))
        {
            try
            {
                // Nodes with no representation in that container are left out of the result.
                veChangedGraphical.add(((Node)eChanged.nextElement( )).getGraphicalRepRef(containerId));
            }
            catch (ItemNotFoundXcp xcp)
            {
            }
        }
        return veChangedGraphical;
    }


    public Rectangle2D.Float getUnionOfBounds2D(Vector veNodes)
    {
        if (veNodes == null || veNodes.isEmpty( ))
            return null;
        else;
        // The rectangle returned for the first node is the accumulator and is overwritten with the
        // union; every element must be a GraphicalNode.
        Rectangle2D.Float rectUnion = ((GraphicalNode)veNodes.firstElement( )).getBounds2D(dc);
        for (int i = 1; i < veNodes.size( ); i++)
            Rectangle2D.Float.union(rectUnion, ((GraphicalNode)veNodes.elementAt(i)).getBounds2D(dc), rectUnion);
        return rectUnion;
    }


    // alignStyle: 0 = left, 1 = center, 2 = right, 3 = top, 4 = middle, 5 = bottom
    public Hashtable alignEntities(Vector<GraphicalEntity> veGraphicalEntitys,
                                   int alignStyle,
                                   boolean theSortFlag,
                                   boolean spaceItemsDistFlag,
                                   int theSpaceBetweenDist)
    {
        // Fewer than two entities, or fewer than two PositionalEntitys after filtering, give null.
        if (veGraphicalEntitys == null || veGraphicalEntitys.size( ) < 2)
            return null;
        else;

        // Left/center/right alignment; when spacing, the entitys are stacked vertically
        boolean bHorz = alignStyle == 0 ||
            alignStyle == 1 ||
            alignStyle == 2;

        // First, lets weed out any non-PositionalEntity instances
        Vector veForAlignVec = new Vector(veGraphicalEntitys.size( ));
        int iLength = veGraphicalEntitys.size( );
        for (int i = 0; i < iLength; i++)
        {
            GraphicalEntity graphicalEntity = (GraphicalEntity)veGraphicalEntitys.elementAt(i);
            if (graphicalEntity instanceof PositionalEntity)
                veForAlignVec.add((PositionalEntity)graphicalEntity);
            else;
        }
        if (veForAlignVec.size( ) < 2)
            return null;
        else;
        // One position is kept for each entity except the reference one.
        Vector new_pos_info = new Vector(veForAlignVec.size( ) - 1);

        if (theSortFlag)// we are to sort by coords
            veForAlignVec = GeneralUtils.sortEntitysByCoords(veForAlignVec,
                bHorz,
                1,
                dc);
        else;

        // Grab a reference to the first item in the entity vector
        PositionalEntity peToAlignWith = (PositionalEntity)veForAlignVec.elementAt(0);
        // The reference entity is removed, so it is neither moved nor in the returned
        // "moved_entities".
        veForAlignVec.removeElementAt(0);
        Rectangle rectForPEToAlign = ((GraphicalEntity)peToAlignWith).getBounds(dc);

        // Also check to see if there is some space to maintain between entitys
        int iCurrentEntityCoord = 0;
        if (spaceItemsDistFlag)
        { // add spaces between objects according to alignment style
            if (theSpaceBetweenDist < 0)
            {
                // take the gap between the first two entitys
                Rectangle curBounds = ((GraphicalEntity)veForAlignVec.elementAt(0)).getBounds(dc);
                // With a negative distance the gap is measured, e.g. reference y 0, height 30 and
                // next entity y 50 give a gap of 20.
                if (bHorz)
                    theSpaceBetweenDist = curBounds.y - (rectForPEToAlign.y + rectForPEToAlign.height);
                else
                    theSpaceBetweenDist = curBounds.x - (rectForPEToAlign.x + rectForPEToAlign.width);

                // Touching or overlapping entities get a gap of 1.
                if (theSpaceBetweenDist <= 0)
                {
                    theSpaceBetweenDist = 1;
                }
                else;
            }
            else;
        }
        else // don't add spaces - means no length to add at beginning
        {
            theSpaceBetweenDist = 0;
        }

        Enumeration eVec = veForAlignVec.elements(); 
        // This is needed if We're going to be spacing these entities out..
        //   by default it is the right side of this bounding rect, or the bottom
        //   side when stacking vertically
        iCurrentEntityCoord = rectForPEToAlign.x + rectForPEToAlign.width + 
            theSpaceBetweenDist;
        // For left/center/right the horizontal start value above is replaced, since the entities
        // stack downward.
        if (bHorz)
            iCurrentEntityCoord = rectForPEToAlign.y + rectForPEToAlign.height + 
                theSpaceBetweenDist;
        else;

        PositionalEntity peCur = null;
        while (eVec.hasMoreElements( ))
        {
            peCur = (PositionalEntity)eVec.nextElement( );
            Rectangle r = ((GraphicalEntity)peCur).getBounds(dc);

            // Entities are not moved here; the new base points are only computed and returned.
            ExtPoint ep = new ExtPoint(peCur.getX(), peCur.getY());
            // offset of the base point from the bounds' corner
            Point p = new Point(ep.x - r.x, ep.y - r.y);
            // The Vector holds ep itself, so the changes made below show up in new_pos_info.
            new_pos_info.add(ep);

            switch (alignStyle)
            {
                case 0 :
                    ep.x = rectForPEToAlign.x + p.x;
                break;
                case 1 :
                    // Reference x 100 and width 80 with an entity width of 40 give ep.x = 100 + 20
                    // + p.x.
                    ep.x = rectForPEToAlign.x + (rectForPEToAlign.width - r.width) / 2 + p.x;
                break;
                case 2 :
                    ep.x = rectForPEToAlign.x + rectForPEToAlign.width - r.width + p.x;
                break;
                case 3 :
                    ep.y = rectForPEToAlign.y + p.y;
                break;
                case 4 :
                    ep.y = rectForPEToAlign.y + (rectForPEToAlign.height - r.height) / 2 + p.y;
                break;
                case 5 :
                    ep.y = rectForPEToAlign.y + rectForPEToAlign.height - r.height + p.y;
                break;
                // An unknown style leaves the position unchanged, though spacing still runs along
                // x.
                default :
                break;
            }

            // Spacing replaces the coordinate of the other axis: y for left/center/right, x for
            // top/middle/bottom.
            if (spaceItemsDistFlag)
            {
                if (bHorz) // we will stack the Entitys vertically with theSpaceBetweenDist spaces between them
                {
                    // Set space between entitys vertically
                    ep.y = iCurrentEntityCoord + p.y;
                    // The next entity starts after this one's current height plus the gap.
                    iCurrentEntityCoord += theSpaceBetweenDist + r.height;
                }
                else
                {
                    // Set space between entitys horizontally
                    ep.x = iCurrentEntityCoord + p.x;
                    iCurrentEntityCoord += theSpaceBetweenDist + r.width;
                }
            }
        }

        // The two Vectors run in parallel: the position at index i belongs to the entity at index
        // i.
        Hashtable hsIdOldNew = new Hashtable(2);
        hsIdOldNew.put("moved_entities", veForAlignVec);
        hsIdOldNew.put("new_pos_info", new_pos_info);
        return hsIdOldNew;
    }


    public Hashtable recomputeGroupNodeLocations(GraphicalNode gn)
    {
        return recomputeGroupNodeLocations(gn, true);
    }


    public Hashtable recomputeGroupNodeLocations(GraphicalNode gn, boolean doLayOffsets)
    {
        Node n = gn.getNodeRef();

        // If this node is not a parent, or not a group node, return
        // ..fast as possible !
        if (n.getNodeWithinBigNodeCount() <= 0)
            return null;
        // Only group types 1 and 2 are laid out; every other value ends in null below.
        if (n.getGroupType() == null || n.getGroupType().intValue() == 0)
            return null;

        Vector vecNodesToMove = new Vector(n.getNodeWithinBigNodeCount());
        String strPrefix = "nlk.base.graphicalconcept.";
        int iChildSpace = 5; // default space between the children
        int iParentSpace = 5; // default space between the parent and its children
        int iAlignment = 0; // read from the style sheet, currently unused
        int iLayout = 1; // read from the style sheet, currently unused

        // If this Node is a linking phrase use the linking phrase prefix
        if (gn instanceof GraphicalLinkingPhrase)
        {
            strPrefix = "nlk.base.graphicallinkingphrase.";
        }
        else;

        Object oTemp = null;
        // A style value that is not an Integer makes this cast throw.
        if ((Integer)(oTemp = (Integer)dc.get(strPrefix + "group.child_space",
                                              gn.getStyleSheet( ))) != null)
            iChildSpace = ((Integer)oTemp).intValue( );
        else;
        if ((Integer)(oTemp = (Integer)dc.get(strPrefix + "group.parent_space",
                                              gn.getStyleSheet( ))) != null)
            iParentSpace = ((Integer)oTemp).intValue( );
        else;
        if ((Integer)(oTemp = (Integer)dc.get(strPrefix + "group.alignment",
                                              gn.getStyleSheet( ))) != null)
            iAlignment = ((Integer)oTemp).intValue( );
        else;
        if ((Integer)(oTemp = (Integer)dc.get(strPrefix + "group.layout",
                                              gn.getStyleSheet( ))) != null)
            iLayout = ((Integer)oTemp).intValue( );
        else;

        oTemp = null;

        Enumeration childEnum = null;
        Node curNd = null;
        GraphicalNode curGn = null;

        // The parent goes first, so alignEntities uses it as the fixed reference.
        vecNodesToMove.add(gn);
        childEnum = n.getNodeWithinBigNodeRefs( );
        while (childEnum.hasMoreElements( ))
        {
            curNd = (Node)childEnum.nextElement( );
            try
            {
                curGn = (GraphicalNode)curNd.getGraphicalRepRef(gn.getGraphicalContainerId( ));
            }
            catch (ItemNotFoundXcp xcp)
            {
                // child has no representation in this container
                continue;
            }
            vecNodesToMove.add(curGn);
        }
        if (vecNodesToMove.isEmpty( ))
            return null;

        Hashtable hsToReturn = null;

        // Type 1 centers the children on the parent and stacks them below it, iChildSpace apart,
        // including the gap under the parent; the parent does not move.
        if (n.getGroupType( ).intValue( ) == 1)
            hsToReturn = 
                this.alignEntities(vecNodesToMove,
                                   1,
                                   false,
                                   true,
                                   iChildSpace);
        else if (n.getGroupType( ).intValue( ) == 2)
        {
            // Type 2 first lays the children out top-aligned in a row right of the parent, then
            // moves the whole row below it.
            hsToReturn = 
                this.alignEntities(vecNodesToMove,
                                   3,
                                   false,
                                   true,
                                   iChildSpace);
            if (hsToReturn == null)
                return null;
            else;
            // Now we have to center the parent over the new child union rect
            Vector entitys_new_locations = (Vector)hsToReturn.get("moved_entities"),
                new_pos_info = (Vector)hsToReturn.get("new_pos_info");
            int iLength = entitys_new_locations.size( );
            Rectangle2D.Float childUnionRect2DFloat = ((GraphicalNode)entitys_new_locations.firstElement( )).getBounds2D(dc);

            ExtPoint epNew = (ExtPoint)new_pos_info.firstElement( );
            // Each new position is treated as the centre of the node's bounds to rebuild that
            // node's rectangle at its new place.
            childUnionRect2DFloat.x = (float)(epNew.x - childUnionRect2DFloat.width / 2.0);
            childUnionRect2DFloat.y = (float)(epNew.y - childUnionRect2DFloat.height / 2.0);
            Rectangle rectTemp = new Rectangle(childUnionRect2DFloat.getBounds( ));
            for (int i = 1; i < iLength; i++)
            {
                // Get the bounds of the next item in the group at its new position
                childUnionRect2DFloat = ((GraphicalNode)entitys_new_locations.elementAt(i)).getBounds2D(dc);
                if (childUnionRect2DFloat != null)
                {
                    epNew = (ExtPoint)new_pos_info.elementAt(i);
                    childUnionRect2DFloat.x = (float)(epNew.x - childUnionRect2DFloat.width / 2.0);
                    childUnionRect2DFloat.y = (float)(epNew.y - childUnionRect2DFloat.height / 2.0);
                    Rectangle.union(rectTemp, childUnionRect2DFloat, rectTemp);
                }
                else;
            }
            // Calculate the x offset and y offset that place the children below the parent
            childUnionRect2DFloat = gn.getBounds2D(dc);
            ExtPoint epParentNewLocationOffset = new ExtPoint( );
            // Centres the children's union under the parent, e.g. parent x 100, width 40 and union
            // x 200, width 120 give an offset of 100 - 40 - 200 = -140, putting the union at
            // 60..180 around the parent's centre 120.
            epParentNewLocationOffset.x = 
                (int)(childUnionRect2DFloat.x - (rectTemp.width - childUnionRect2DFloat.width) / 2.0 
                - rectTemp.x + 0.5);
            // Puts the union's top iParentSpace below the parent's bottom; +0.5 rounds to the
            // nearest integer.
            epParentNewLocationOffset.y = 
                (int)(childUnionRect2DFloat.y + childUnionRect2DFloat.height + 
                iParentSpace - rectTemp.y + 0.5);

            // Now, We should make sure that the children are not going to be moved
            //   off of the shape by the offset that we are going to use..
            //   We will do this by finding the leftmost item's new x location and then
            //   check it against the offset..
            childUnionRect2DFloat = ((GraphicalNode)entitys_new_locations.firstElement( )).getBounds2D(dc);
            ExtPoint epLeftMostItem = (ExtPoint)new_pos_info.firstElement( );
            childUnionRect2DFloat.x = (float)(epLeftMostItem.x - childUnionRect2DFloat.width / 2.0);
            childUnionRect2DFloat.y = (float)(epLeftMostItem.y - childUnionRect2DFloat.height / 2.0);

          // The first child is leftmost because the row was built left to right.
          int iLeftMostItemPos = (int)(childUnionRect2DFloat.x + epParentNewLocationOffset.x - 0.5);
          if ( iLeftMostItemPos < 0)
          {
            // we need to move the parent..
            epParentNewLocationOffset.x -= iLeftMostItemPos;
            // The loop below adds the offset back, so the parent ends at (getX() -
            // iLeftMostItemPos, getY()), shifted right by the same amount that brings the leftmost
            // child to x 0.
            ExtPoint peParentNew = 
                new ExtPoint(gn.getX() - iLeftMostItemPos - epParentNewLocationOffset.x, 
                             gn.getY() - epParentNewLocationOffset.y);
            // Inserting into these Vectors also changes the ones held in hsToReturn, so the parent
            // is moved with its children.
            entitys_new_locations.insertElementAt(gn, 0);
            new_pos_info.insertElementAt(peParentNew, 0);
          }

          int iPosListLength = new_pos_info.size( );
          Object objTemp = null;
          // The offset is applied to every entry, the parent included when it was inserted.
          for (int j = 0; j < iPosListLength; j++)
          {
            objTemp = new_pos_info.elementAt(j);
            ((ExtPoint)objTemp).x += epParentNewLocationOffset.x;
            ((ExtPoint)objTemp).y += epParentNewLocationOffset.y;
          }
        }
        else
        {
            return null;
        }

        if (hsToReturn == null)
        {
          return null;
        }
        else;

        // Children that are group parents themselves have to be laid out as well
        Vector entitys_new_locations = (Vector)hsToReturn.get("moved_entities"),
            new_pos_info = (Vector)hsToReturn.get("new_pos_info");

        GraphicalNode geCur = null; // Current_Entity
        // size() is read on every pass, so entries appended during the loop are visited too.
        for (int iPos = 0; iPos < entitys_new_locations.size( ); iPos++)
        {
          geCur = (GraphicalNode)entitys_new_locations.elementAt(iPos);

          // skip the parent itself, or we would recurse forever
          if (geCur != gn && recomputeGroupNodeLocations(geCur, doLayOffsets) != null)
          {
            Vector veToAdd = (Vector)hsToReturn.get("moved_entities");
            Vector vePos = (Vector)hsToReturn.get("new_pos_info");
            if (veToAdd != null && !veToAdd.isEmpty( ))
            {
                for (int i = 0; i < veToAdd.size( ); i++)
                {
                    GraphicalNode gnToAdd = (GraphicalNode)veToAdd.elementAt(i);
                    if (!entitys_new_locations.contains(gnToAdd))
                    {
                        entitys_new_locations.add(gnToAdd);
                        new_pos_info.add(vePos.elementAt(i));
                    }
                    else;
                }
            }
            else;
          }
          else;
        }

        return moveGraphicalEntitiesTo(entitys_new_locations, 
                                       new_pos_info, 
                                       doLayOffsets);
    }


    /**
     * Same as the three-argument form with doLayOffsets set to true.
     */
    public Hashtable moveGraphicalEntitiesTo(Vector entityVec,
                                             Vector follow_node_pos_info)
    {
        return moveGraphicalEntitiesTo(entityVec, follow_node_pos_info, true);
    }
}

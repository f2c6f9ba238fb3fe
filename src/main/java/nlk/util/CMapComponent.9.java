package nlk.util;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.event.ChangeListener;
import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.StyleSheet;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/******************************************************************************
 * The CMapComponent class shows a concept map and handles its graphical
 * entities, like removing a GraphicalEntity from the screen, etc.
 *****************************************************************************/
public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {

    protected GraphicalConceptMap _gcm; // the current concept map
    protected Vector _vSelectedGraphicalEntitys = new Vector(5);
    protected DrawingContext dc = new DrawingContext(); // used for computed info
    protected TextEditHandler _txtEditHandler = null;
    protected GraphicalConnection _geNewConnection = null;
    /**
     * Registered graphical entities, keyed by entity id.
     */
    protected Hashtable _htGraphicalEntitys = new Hashtable(11);
    protected boolean _bEditInProgress = false;
    /**
     * Static, so shared by every component. These values set the connection point positions of
     * each new connection.
     */
    public static int _iFromPos = 0;
    public static int _iToPos = 0;
    
    public ScrollingPopupMenu _ResLinkPopup = null;
    /**
     * The resource group whose links popup is open. It is compared by identity when that group or
     * one of its links is removed.
     */
    public GraphicalResourceGroup _grgListVisible = null;
    
    /***** UTILITY CLASS *****/
    public class BigNodeNChild {
        /**
         * Records a child node together with the big node it was removed from. Instances are
         * collected under "bignode_n_child".
         */
        public GraphicalEntity child = null;
        public GraphicalEntity parent = null;
        public BigNodeNChild(GraphicalEntity parent, GraphicalEntity child) {
            this.child = child;
            this.parent = parent;
        }
    }

    /**
     * Used to Remove a GraphicalEntity from the Concept Map and the Physical Model
     */
    public Hashtable removeGraphicalEntity(GraphicalEntity ge, Hashtable htResData) {
        // Removes an entity and everything that depends on it, and records what was removed in
        // htResData. Recursive calls pass the same table, so one table collects the whole cascade.
        // Its keys are "normal_entities" and "transient_entities" (GraphicalEntity vectors) and
        // "bignode_n_child" (BigNodeNChild vectors). A null table is replaced with a new one, and
        // the table is always returned, even when nothing was removed.
        Vector vRemovedElements = null, vTransients = null, vBigNodeChild = null;
        if(htResData == null) {
            htResData = new Hashtable(3);
        } else {
            vRemovedElements = (Vector)htResData.get("normal_entities");
            vTransients = (Vector)htResData.get("transient_entities");
            vBigNodeChild = (Vector)htResData.get("bignode_n_child");
        }
        
        // Missing vectors are created and stored, so callers always find all three keys.
        if(vRemovedElements == null)
            htResData.put("normal_entities", vRemovedElements = new Vector<GraphicalEntity>(11));
        if(vTransients == null)
            htResData.put("transient_entities", vTransients = new Vector<GraphicalEntity>(2));
        if(vBigNodeChild == null)
            htResData.put("bignode_n_child", vBigNodeChild = new Vector<BigNodeNChild>(2));
        
        // The map itself is never removed.
        if (ge == null || ge instanceof GraphicalConceptMap) {
            return htResData;
        }

        // Entities not registered in this component are skipped. The entity is replaced by the
        // registered instance with the same id, and every later step uses that instance.
        ge = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId());
        if (ge == null) {
            return htResData;
        }
        
        // An open text edit on this entity is closed before the entity goes away.
        if (_txtEditHandler != null && ge == _txtEditHandler._ge) {
            stopTextEditNode();
        }
         
        // Edit-locked entities, or entities whose parent is locked, are left untouched and nothing
        // is recorded.
        if (isEntityOrParentEditLocked(ge)) {
            return htResData;
        }
        
        // first try to remove it as a transient entity
        try {
            // get a reference to its entity
            Entity genericEntity = ge.getEntityRef();
            
            // Get the GCM's ConceptMap remove its reference
            _gcm.getConceptMapRef().removeTransientEntity(genericEntity.getId());
            
            // general functions
            removeGraphicalEntityFromHashtable(ge);
            // The contains check keeps an entity from being listed twice when the cascade reaches
            // it again.
            if(!vTransients.contains(ge)) vTransients.addElement(ge);
            _gcm.getDrawOrderListOfGEs(dc, true);
            ge.clearComputedData(dc);
            repaint();
            
            return htResData;
        }
        // not a transient entity: remove it according to its kind
        catch (Exception ex) {
            // The transient removal threw, so this is handled as a regular entity. Any exception
            // in the transient path, not only "not transient", ends up here.
            if (ge instanceof GraphicalNode) {
                // get a reference to its logical node
                Node node = ((GraphicalNode)ge).getNodeRef();
                
                Node parentBigNode = null;
                try {
                    if ((parentBigNode = node.getParentBigNodeRef()) != null) {    
                        // remove it from it's parent
                        node.getParentBigNodeRef().removeNodeFromBigNode(node.getId());
                        
                        // remember the pair and redraw the parent
                        try {
                            GraphicalNode ggr = 
                                (GraphicalNode)parentBigNode.getGraphicalRepRef(_gcm.getId());
                            // The parent/child pair is recorded so the caller knows which big node
                            // the child was taken out of.
                            vBigNodeChild.add(new BigNodeNChild(ggr, ge));
                            
                            _gcm.getDrawOrderListOfGEs(dc, true);
                            redrawEntity(ggr);
                        } catch(Exception ite) {}
                    }
                    
                    // remove any nodes inside this node 
                    if(node.isBigNode()) {
                        // The children are copied first. Each recursive removal takes the child
                        // out of this big node, which changes the collection being enumerated.
                        Enumeration en = node.getNodeWithinBigNodeRefs();
                        Vector newV = new Vector<Node>(11);
                       
                        while(en.hasMoreElements()) {
                            newV.addElement(en.nextElement());
                        }
                        
                        Enumeration newEn = newV.elements();
                        while(newEn.hasMoreElements()) {
                            Node tmp_node = (Node)newEn.nextElement();
                            // A child with no graphical rep in this map arrives as null, and the
                            // recursive call returns at once.
                            removeGraphicalEntity(
                                (GraphicalNode)tmp_node.getGraphicalRepRef(_gcm.getId()), htResData);
                        }
                    }
                    
                    // if normal concept was found do this
                    if (ge instanceof GraphicalConcept) {
                        
                        GraphicalConcept gc = (GraphicalConcept)ge;
                        
                        // remove it from the selected list 
                        _vSelectedGraphicalEntitys.removeElement(gc);
                            
                        // get the GCM's ConceptMap remove it's reference
                        Concept concept = gc.getConceptRef();
                        _gcm.getConceptMapRef().removeConcept(concept.getId());   
                        
                        // add it to the removed elements list
                        if(!vRemovedElements.contains(gc))
                            vRemovedElements.addElement(gc);
                        
                        removeGraphicalEntityFromHashtable(gc);
                        
                    // this is a LinkingPhrase    
                    } else if(ge instanceof GraphicalLinkingPhrase) {
                        GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase)ge;
                        // remove it from the selected list  
                        _vSelectedGraphicalEntitys.removeElement(glp);
                            
                        // get the GCM's ConceptMap remove it's reference
                        LinkingPhrase lp = glp.getLinkingPhraseRef();
                        _gcm.getConceptMapRef().removeLinkingPhrase(lp.getId());   
                        
                        // add it to the removed elements list
                        if(!vRemovedElements.contains(glp))
                            vRemovedElements.addElement(glp);
                        
                        removeGraphicalEntityFromHashtable(glp);
                        
                    }
                }
                catch (ItemNotFoundXcp xcp) { // couldn't find logical rep
                    // When the logical node cannot be found, the connections are not removed and
                    // no repaint happens.
                    return htResData;
                }
                catch(Exception exx) {
                    exx.printStackTrace();
                    return htResData;
                }
                
                
                // now remove all of it's connections
                ObjectId gcmId = ge.getGraphicalContainerId();
                // Incoming and outgoing connections are copied into one vector before any are
                // removed. Removing a connection edits the node's own connection lists, which
                // would disturb the enumerations.
                Vector vAllCon = new Vector();
                
                // get both incoming nad outgoing connections and combine them into one vector
                Enumeration en1 = node.getIncomingConnectionRefs();
                while(en1.hasMoreElements()) {
                    vAllCon.addElement(en1.nextElement());
                }
                
                Enumeration en2 = node.getOutgoingConnectionRefs();
                while(en2.hasMoreElements()) {
                    vAllCon.addElement(en2.nextElement());
                }
                
                // remove them here
                en1 = vAllCon.elements();
                while(en1.hasMoreElements()) {
                    Connection connection = (Connection)en1.nextElement();
                    try {
                        // Each connection goes through the full connection path, so linking
                        // phrases left orphaned by it are removed too.
                        removeGraphicalEntity(
                            (GraphicalConnection)connection.getGraphicalRepRef(gcmId), htResData);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
                
            // if its a connection             
            } else if(ge instanceof GraphicalConnection) {
                
                // Removing the connection currently being drawn drops the handle to it, so
                // stopNewConnection will not touch it afterwards.
                if(ge == _geNewConnection) {
                    _geNewConnection = null;
                }
                GraphicalConnection gc = (GraphicalConnection)ge;
                Connection connection = null;
                Node firstNode = null, secondNode = null;
                
                GraphicalLinkingPhrase r_glp1 = null, r_glp2 = null;
                LinkingPhrase r_lp1 = null, r_lp2 = null;
                
                // Linking-phrase endpoints are captured before the connection is unhooked, so they
                // can be checked for orphaning afterwards.
                if(gc.getFirstGraphicalNodeRef() instanceof GraphicalLinkingPhrase) {
                    r_glp1 = (GraphicalLinkingPhrase)gc.getFirstGraphicalNodeRef();
                    r_lp1 = r_glp1.getLinkingPhraseRef();
                }
                
                if(gc.getSecondGraphicalNodeRef() instanceof GraphicalLinkingPhrase) {
                    r_glp2 = (GraphicalLinkingPhrase)gc.getSecondGraphicalNodeRef();
                    r_lp2 = r_glp2.getLinkingPhraseRef();
                }
                
                boolean fromInsideBigNode = false;
                
                // try to remove it from the selectedGraphical entities
                try {
                    _vSelectedGraphicalEntitys.removeElement(gc);
                    connection = gc.getConnectionRef();
                    firstNode = connection.getFirstNodeRef();
                    secondNode = connection.getSecondNodeRef();
                    
                    // group type 1: a big node containing the second node
                    fromInsideBigNode = (firstNode.getGroupType() != null && 
                                         firstNode.getGroupType().intValue() == 1 &&
                                         firstNode.containsNodeInBigNode(secondNode.getId()));
                                             
                    // The connection is outgoing on its first node and incoming on its second.
                    // Both sides must drop it to keep the nodes consistent.
                    firstNode.removeOutgoingConnection(connection.getId());
                    secondNode.removeIncomingConnection(connection.getId());
                    
                    // Get the GCM's ConceptMap remove its reference
                    _gcm.getConceptMapRef().removeConnection(connection.getId());
                    
                    // add it to the removed elements list
                    if(!vRemovedElements.contains(gc))
                        vRemovedElements.addElement(gc);
                        
                    // remove the connection from the hashtable
                    removeGraphicalEntityFromHashtable(gc);
                    
                } catch(Exception exx) { exx.printStackTrace(); }
                
                // check if there are any lps that should be removed
                // an lp without bidirectional connections that lost its incoming or outgoing side goes too
                if(r_lp1 != null) {
                    // A linking phrase is kept only if a remaining connection is bidirectional, or
                    // if it still has both an incoming and an outgoing connection. For example,
                    // with one incoming and no outgoing connection left, the phrase is removed as
                    // well.
                    boolean is_bidirectional = false;
                    boolean in_count = false, out_count = false;
                    Enumeration ienum = r_lp1.getIncomingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        in_count = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    ienum = r_lp1.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        out_count = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    if(!is_bidirectional) {
                        if(!(in_count && out_count)) {
                            removeGraphicalEntity(r_glp1, htResData);
                        }
                    }
                }
                if(r_lp2 != null) {
                    boolean is_bidirectional = false;
                    boolean in_count = false, out_count = false;
                    Enumeration ienum = r_lp2.getIncomingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        in_count = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    ienum = r_lp2.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        out_count = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    if(!is_bidirectional) {
                        if(!(in_count && out_count))
                            removeGraphicalEntity(r_glp2, htResData);
                    }
                }
                
                // When the removed connection ran from a group-type-1 big node to a node inside
                // it, every other connection from that big node to its contained nodes is removed
                // too.
                if(fromInsideBigNode && firstNode != null) {
                    Enumeration ienum = firstNode.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(firstNode.containsNodeInBigNode(temp_con.getSecondNodeRef().getId())) {
                            GraphicalConnection gcon = 
                                (GraphicalConnection)temp_con.getSelectedGraphicalRepRef();
                            // Connections with no selected graphical rep are skipped.
                            if(gcon != null)
                                removeGraphicalEntity(gcon, htResData);
                        }
                    }
                }
            }
            else if(ge instanceof GraphicalResourceGroup) {
                try {
                    // The links popup is hidden if it is showing this group.
                    if(_ResLinkPopup != null && _grgListVisible == ge) {
                        hideResourceGroupLinksPopup();
                    }
                    ResourceGroup rg = ((GraphicalResourceGroup)ge).getResourceGroupRef();
                    Node n = rg.getNodeRef();
                
                    removeGraphicalEntityFromHashtable(ge);
                    // The group is taken out of both the node's regular and transient lists. A
                    // failure on either list is ignored.
                    if(n != null) {
                        try {
                            n.removeResourceGroup(rg.getId());
                        } catch(Exception ethis) {}
                        try {
                            n.removeTransientResourceGroup(rg.getId());
                        } catch(Exception ethis) {}
                        
                        if(!vRemovedElements.contains(ge)) vRemovedElements.addElement(ge);
                        // redraw the node
                        GraphicalNode gn = (GraphicalNode)n.getGraphicalRepRef(_gcm.getId());
                        redrawEntity(gn);
                    } else {
                        // A group attached to no node is removed straight from the concept map.
                        _gcm.getConceptMapRef().removeGenericEntity(rg.getId());
                    }
                    
                    
                } catch(Exception e) {}
            }
            else if(ge instanceof GraphicalResourceLink) {
                
                try {
                    // Removing the last link of a group (count of 1 or less) removes the whole
                    // group instead, and that call's result is returned.
                    if(((GraphicalResourceLink)ge).getGraphicalResourceGroupRef() != null && 
                            ((GraphicalResourceLink)ge)
                                .getGraphicalResourceGroupRef().getResourceGroupRef()
                                    .getAllResourceLinksCount() <= 1) {
                        return removeGraphicalEntity(
                            ((GraphicalResourceLink)ge).getGraphicalResourceGroupRef(), htResData);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                try {
                    ResourceLink rl = ((GraphicalResourceLink)ge).getResourceLinkRef();
                    ResourceGroup rg = rl.getResourceGroupRef();
                
                    try {
                        rg.removeResourceLink(rl);
                    } catch(Exception e) {}
                    try {
                        rg.removeTransientResourceLink(rl);
                    } catch(Exception e) {}
                    
                    Node n = rg.getNodeRef();
                
                    // A group that has no regular links left but still has transient ones moves
                    // from the node's regular list to its transient list. This happens only if it
                    // is not already there.
                    if(rg.getResourceLinkCount() <= 0 && (rg.getTransientResourceLinkCount() > 0)
                        && n != null && !n.containsTransientResourceGroup(rg.getId())) {
                    
                        if(n.containsResourceGroup(rg.getId()))
                            n.removeResourceGroup(rg.getId());
                        
                        n.addTransientResourceGroupRef(rg);
                    }
                    // add it to the removed list
                    if(!vRemovedElements.contains(ge)) vRemovedElements.addElement(ge);
                    removeGraphicalEntityFromHashtable(ge);
                    
                    // An open popup for this group is shown again, so its list no longer includes
                    // the removed link.
                    if(_ResLinkPopup != null && _grgListVisible == ((GraphicalResourceLink)ge)
                            .getGraphicalResourceGroupRef()) {
                        showResourceGroupLinksPopup(_grgListVisible);
                    }
                    
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                    
            // something else that we don't know here    
            } else {
                try {
                    removeGraphicalEntityFromHashtable(ge);
                    
                    // Get the GCM's ConceptMap remove its reference
                    Entity ent = ge.getEntityRef();
                    _gcm.getConceptMapRef().removeGenericEntity(ent.getId());
                    
                    // add it to the removed elements list
                    if(!vRemovedElements.contains(ge))
                        vRemovedElements.addElement(ge);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            // clean the ge and repaint
            ge.clearComputedData(dc);
            _gcm.getDrawOrderListOfGEs(dc, true);
            repaint();
            return htResData;
        }
    } 
    
    /**
     * Which end of the connection being drawn follows the pointer. updateNewConnection accepts
     * only 0 or 1.
     */
    protected int _iConEnd = 1;
    /**
     * True when the connection being drawn was created here around placeholder concepts, so
     * stopNewConnection discards it. False when an existing connection is being reshaped, which is
     * kept.
     */
    protected boolean _bDeleteConOnStop = false;
    public void startNewConnection(GraphicalEntity ge, Point ptStart, int iConEnd) {
        // Starts drawing a connection from a node, or reshapes an existing connection. Null
        // arguments and other entity kinds are ignored.
        if (ge == null || ptStart == null) {
            return;
        }
        if (!(ge instanceof GraphicalNode) && !(ge instanceof GraphicalConnection)) {
            return;
        }

        // see if the gcm contains the graphical entity
        GraphicalEntity geFound = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId());
        // Only entities registered in this component can start a connection. The registered
        // instance is used from here on.
        if (geFound == null) {
            return;
        }

        // if a new connection already exists finish it
        if (_geNewConnection != null) {
            // Only one connection can be drawn at a time. A pending one is finished or discarded
            // first.
            stopNewConnection();
        }

        _iConEnd = iConEnd;

        // if its a graphical node then start new connection
        if (ge instanceof GraphicalNode) {
            Node nodeConceptRef = null;
            // Any GraphicalNode that is not a GraphicalConcept is cast to GraphicalLinkingPhrase
            // here.
            if(geFound instanceof GraphicalConcept) {
                nodeConceptRef = ((GraphicalConcept)geFound).getConceptRef();
            } else {
                // its a linking phrase
                nodeConceptRef = ((GraphicalLinkingPhrase)geFound).getLinkingPhraseRef();
            }
            
            // create a new concept to connect with
            Concept concept = new Concept();

            // A placeholder concept stands at the loose end. It is not added to the concept map or
            // to the hashtable here.
            GraphicalConcept newGcon = new GraphicalConcept(concept);
            _bDeleteConOnStop = true;
            try {
                Connection connection = null;
                // With iConEnd 1 the existing node is first and the placeholder second. Otherwise
                // they are reversed. The graphical node refs must follow the same order as the
                // Connection's nodes.
                if (_iConEnd == 1) {
                    connection = new Connection(nodeConceptRef, concept);
                    // these are order-an-entity-sensitive functions
                    _geNewConnection = new GraphicalConnection(connection);
                    _geNewConnection.setFirstGraphicalNodeRef((GraphicalNode)geFound);
                    _geNewConnection.setSecondGraphicalNodeRef(newGcon);
                } else {
                    connection = new Connection(concept, nodeConceptRef);
                    // these are order-an-entity-sensitive functions
                    _geNewConnection = new GraphicalConnection(connection);
                    _geNewConnection.setFirstGraphicalNodeRef(newGcon);
                    _geNewConnection.setSecondGraphicalNodeRef((GraphicalNode)geFound);
                }
                
                    _geNewConnection.setFirstNodeConnectionPointPos(_iFromPos);
                    _geNewConnection.setSecondNodeConnectionPointPos(_iToPos);
                    
                // now finish hooking stuff up
                StyleSheet style = new StyleSheet();
                style.put("nlk.base.graphicalconnection.direction", new Integer(1));
                _geNewConnection.setStyleSheet(style);
                // Registering the connection with the concept map and its graphical rep lets
                // stopNewConnection remove it by id and drop its reps.
                _gcm.getConceptMapRef().addConnectionRef(connection);
                connection.addGraphicalRepRef(_gcm, _geNewConnection);

                _geNewConnection.setMakingConnectionPoint(ptStart, _iConEnd);
                
                addGraphicalEntityToHashtable(_geNewConnection);
                
                redrawEntity(_geNewConnection);
                
                // set the new graphicalentity as being edited
                _bEditInProgress = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // A connection that fails partway is discarded. _bDeleteConOnStop is already true
                // at this point.
                stopNewConnection();
            }
        }
        // if its connection then call the set connection stuff on it
        else { // if its a graphical connection
            // An existing connection is reshaped in place, so stopping keeps it.
            _geNewConnection = (GraphicalConnection)ge;
            _geNewConnection.setMakingConnectionPoint(ptStart, _iConEnd);
            
            _bDeleteConOnStop = false;
            // set the new graphicalentity as being edited
            _bEditInProgress = true;
        }
    } // END startNewConnection

    // handles starting a new connection when there is no underlying graphical node to start from
    public void startNewConnection(Point ptFrom, Point ptTo, int iConEnd) {
        // Both ends are placeholder concepts, so the connection is always discarded on stop.
        if (ptFrom == null || ptTo == null) {
            return;
        }

        // if a new connection already exists finish it
        if (_geNewConnection != null) {
            stopNewConnection();
        }

        _iConEnd = iConEnd;
        _bDeleteConOnStop = true;

        // create a new concept to connect with
        Concept concept1 = new Concept();
        GraphicalConcept gcon1 = new GraphicalConcept(concept1);
        Concept concept2 = new Concept();
        GraphicalConcept gcon2 = new GraphicalConcept(concept2);
        try {
            Connection connection = new Connection(concept1, concept2);

            // these are order-an-entity-sensitive functions
            _geNewConnection = new GraphicalConnection(connection);
            _geNewConnection.setFirstGraphicalNodeRef(gcon1);
            _geNewConnection.setSecondGraphicalNodeRef(gcon2);
           
            // now finish hooking stuff up
            StyleSheet style = new StyleSheet();
            style.put("nlk.base.graphicalconnection.direction", new Integer(1));
            _geNewConnection.setStyleSheet(style);
            _gcm.getConceptMapRef().addConnectionRef(connection);
            connection.addGraphicalRepRef(_gcm, _geNewConnection);

            // ptTo goes to the end named by iConEnd and ptFrom to the other end. For example,
            // iConEnd 1 puts ptTo at end 1 and ptFrom at end 0.
            if (_iConEnd == 1) {
                _geNewConnection.setMakingConnectionPoint(ptTo, 1);
                _geNewConnection.setMakingConnectionPoint(ptFrom, 0);
            } else {
                _geNewConnection.setMakingConnectionPoint(ptTo, 0);
                _geNewConnection.setMakingConnectionPoint(ptFrom, 1);
            }

            addGraphicalEntityToHashtable(_geNewConnection);
            redrawEntity(_geNewConnection);
            _bEditInProgress = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            stopNewConnection();
        }
    } // END startNewConnection With coordinates

    // updates the endpoint of a new connection being made
    public void updateNewConnection(Point ptTo) {
        // Only ends 0 and 1 exist.
        if (_iConEnd < 0 || _iConEnd > 1) {
            return;
        }
        if (_geNewConnection == null) {
            return;
        }
        if (ptTo == null) {
            return;
        }

        // Moves the end chosen when the connection was started.
        _geNewConnection.setMakingConnectionPoint(ptTo, _iConEnd);

        redrawEntity(_geNewConnection);
    }

    // finishes or discards the previously started new connection
    public void stopNewConnection() {
        System.out.println("***>> Stoping New Connection called.");   
        // Nothing to do when no connection is being drawn.
        if (_geNewConnection == null) {
            return;
        }
        System.out.println("***>>      Okay there was one so handle it.");   
        
        // either delete the new connec or finish it depending on the flag
        if (_bDeleteConOnStop == true) {
            System.out.println("***>>          Removing the connection.");   
            try {
                Connection con = _geNewConnection.getConnectionRef();
                // The discarded connection leaves the concept map, its graphical reps and the
                // hashtable.
                _gcm.getConceptMapRef().removeConnection(con.getId());
                con.removeAllGraphicalReps();
                removeGraphicalEntityFromHashtable(_geNewConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            System.out.println("***>>          Redrawing the connection.");   
            // in case of a connection finish the unfinished connection
            _geNewConnection.unSetMakingConnectionPoint(_iConEnd);

            redrawEntity(_geNewConnection);
        }
        // The component is back to its no-edit state after either outcome.
        _geNewConnection = null;

        _bEditInProgress = false;
        repaint();
    }

    // method to get a handle to the new connection (if it is being made)
    public GraphicalConnection getNewConnectionInfo() {
        return _geNewConnection;
    }
    
} // end class CMapComponent

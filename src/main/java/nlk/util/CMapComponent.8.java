package nlk.util;

import edu.uwf.exception.GenericXcp;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.StyleSheet;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {
    
    protected GraphicalConceptMap _gcm;
	protected Vector _vSelectedGraphicalEntitys = new Vector(5);
    protected DrawingContext dc = new DrawingContext();
    protected TextEditHandler _txtEditHandler = null;
    protected CMapListener _cml = null;
    protected Hashtable _htGraphicalEntitys = new Hashtable(11);

    
    public void showResourceGroupLinksPopup(GraphicalResourceGroup grg){
    	//show the associated resource-group's resourceLink list
		if(grg == null)
			return;
		
		// Works from the instance registered in this map under the group's id; a group not in the
		// map shows nothing.
		GraphicalResourceGroup refGRG = (GraphicalResourceGroup)_htGraphicalEntitys.get(grg.getId());
		if(refGRG == null) return;

		// Hides any popup already showing before the popup fields below are replaced.
		hideResourceGroupLinksPopup(); //in case it was visible

		//Associate the resource-link list with the specific (graphical) resource-group
		_grgListVisible = refGRG;
		// Container id of the group's node, used to pick each link's representation within that
		// container.
		ObjectId nRef =_grgListVisible.getGraphicalNodeRef().getGraphicalContainerId();

		ResourceGroup resRef = _grgListVisible.getResourceGroupRef();
	
		_ResLinkPopup = new ScrollingPopupMenu(this.getContainingCoreWnd().getDialogParentFrame());
		
		_ResLinkPopup.setMaxHeight(500);
		

		//This listener is needed to hide the popup when the user scrolls the map.
		_ResLinkScrollPaneChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                ((JViewport)ce.getSource()).removeChangeListener(this);
            	hideResourceGroupLinksPopup();
            	setRolloverFocus(_gcm);
            }		
		};
		//Hide the popup when the parent window is hidden, moved or resized.
		_ResLinkParentWndListener = new ComponentAdapter() {
		    public void componentHidden(ComponentEvent e) {
				hideResourceGroupLinksPopup();
				setRolloverFocus(_gcm);
		    }
            public void componentMoved(ComponentEvent e) {
				hideResourceGroupLinksPopup();
				setRolloverFocus(_gcm);
		    }
		    public void componentResized(ComponentEvent e) {
				hideResourceGroupLinksPopup();
				setRolloverFocus(_gcm);
		    }
		};
		

		// Failures are swallowed so the popup still opens without a parent frame or scroll pane;
		// it is then just not hidden automatically.
		try{
			getContainingCoreWnd().getDialogParentFrame().addComponentListener(_ResLinkParentWndListener);
		}catch(Exception ex){ }

		try{
			getContainingScrollPane().getViewport().addChangeListener(_ResLinkScrollPaneChangeListener);
		}catch(Exception ex){ }
		
		_ResLinkPopup.setFocusable(false);
		
		int addCount = 0;
		
		Enumeration numberEnum = resRef.getAllResourceLinkRefs();
		while(numberEnum.hasMoreElements())
		{
			ResourceLink linkRef = (ResourceLink)numberEnum.nextElement();
			try {
				GraphicalResourceLink grl = (GraphicalResourceLink)linkRef.getGraphicalRepRef(nRef);
				
				//make sure we don't add in non-visible links...
				if(!grl.isVisible()) continue;
				CMapRLPopupMenuItem item = new CMapRLPopupMenuItem(grl, dc);
				if(_cml != null){
					item.addMouseListener(_cml);
					item.addMouseMotionListener(_cml);
				}
				_ResLinkPopup.add(item);
				addCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Placeholder so the popup never opens blank when every link was invisible or failed.
		if(addCount == 0){
			JMenuItem popupItem = new JMenuItem("Empty");
			_ResLinkPopup.add(popupItem);
		}
		
        Rectangle rcgrg = MapToComponent(_grgListVisible.getBounds(dc));
		// Places the popup 1 pixel below the group. Bounds at (40,100) with height 16 give
		// (40,117) before conversion to screen coordinates.
		Point loc = new Point(rcgrg.x, rcgrg.y + rcgrg.height + 1);
		//Convert popup location to screen coords.
		SwingUtilities.convertPointToScreen(loc, this);
		//Set Popup location
		_ResLinkPopup.setLocation(loc);
		
		//Display the popup
		_ResLinkPopup.setVisible(true);
	}
    
    public ScrollingPopupMenu _ResLinkPopup = null;
    public GraphicalResourceGroup _grgListVisible = null;
    public ComponentListener _ResLinkParentWndListener = null;
    public ChangeListener _ResLinkScrollPaneChangeListener = null;
	public ComponentListener _viewportResizeListener = null;


    /**
	 * Adds a vector of graphical entities to the cmap. Nodes and other entities are added first,
	 * then resource groups, resource links and finally connections.
	 * 
	 * @param vec: Vector of the GraphicalEntity's to be added into the cmap.
	 * @param nSelectedNode: base node to add the GEs to
	 * @param bTransient: add the entities as transient entities
	 * @param bRedraw: rebuild the draw order and redraw the added entities
	 * @return the entities that were added
	 * @throws GenericXcp 
	 */
	public Vector addVectorOfGraphicalEntities(Vector vec, GraphicalEntity  nSelectedNode, boolean bTransient, boolean bRedraw) throws GenericXcp
	{	
		System.out.println("***>>> AddVectorOfGraphicalEntities was called.");
		
		Vector vReturn = null;
		
		//lists for cmapchild types
		Vector vResourceLinkBounceList = new Vector(3);
		Vector vResourceGroupBounceList = new Vector(3);
		Vector vConnectionBounceList = new Vector(3);
		
		vReturn = new Vector(vec.size());

		//ADD ALL THE NODES
		Object oNextEntity = null;
		Enumeration enumeration = vec.elements();
		
		long ltime = System.currentTimeMillis();
		while(enumeration.hasMoreElements()){
			oNextEntity = enumeration.nextElement();
			if(oNextEntity instanceof GraphicalConnection){
				vConnectionBounceList.addElement(oNextEntity);
				continue;
			} else if(oNextEntity instanceof GraphicalResourceGroup){
				vResourceGroupBounceList.addElement(oNextEntity);
				continue;
			} else if(oNextEntity instanceof GraphicalResourceLink){
				vResourceLinkBounceList.addElement(oNextEntity);
				continue;
			} else {
				// Order matters. Nodes go first so that resource groups, resource links and
				// connections can reach their nodes. Groups go before links because adding a link
				// to a node searches that node's existing groups. Each add skips redrawing, so the
				// draw order is rebuilt once at the end.
				Vector vPart = addGraphicalEntity((GraphicalEntity)oNextEntity, nSelectedNode, bTransient, false);
				if(vPart != null) vReturn.addAll(vPart);					
			}
		}
		
		//ADD THE RESOURCEGROUPS
		enumeration = vResourceGroupBounceList.elements();
		while(enumeration.hasMoreElements()){
			Vector vPart = addGraphicalEntity((GraphicalEntity)enumeration.nextElement(), nSelectedNode, bTransient, false);
			if(vPart != null) vReturn.addAll(vPart);
		}
		
		//ADD THE RESOURCELINKS
		enumeration = vResourceLinkBounceList.elements();
		while(enumeration.hasMoreElements()){
			Vector vPart = addGraphicalEntity((GraphicalEntity)enumeration.nextElement(), nSelectedNode, bTransient, false);
			if(vPart != null) vReturn.addAll(vPart);
		}
		
		//ADD THE CONNECTIONS
		enumeration = vConnectionBounceList.elements();
		while(enumeration.hasMoreElements()){
			Vector vPart = addGraphicalEntity((GraphicalEntity)enumeration.nextElement(), nSelectedNode, bTransient, false);
			if(vPart != null) vReturn.addAll(vPart);
		}
		
		if(bRedraw)
		{
			_gcm.getDrawOrderListOfGEs(dc,true);
			redrawVector(vReturn);
		}
	
		ltime = System.currentTimeMillis();
		return vReturn;
	}
    
	/**
	 * Adds the given GraphicalEntity and redraws it.
	 * 
	 * @param ge
	 * @param nSelectedNode
	 * @param bTransient
	 * @return the entities that were added, or null if none
	 */
	public Vector addGraphicalEntity(GraphicalEntity ge, GraphicalEntity nSelectedNode, boolean bTransient) throws GenericXcp{
		return addGraphicalEntity(ge, nSelectedNode, bTransient, true);
	}
	
    /**
	 * Adds basically any type of graphical entity to the map.
	 * 
	 * @param entity the entity to add
	 * @param linkTo the entity (node or resource group) that resources are added to
	 * @param withRelationships add the entity as a transient entity
	 * @param redrawMap rebuild the draw order and redraw the added entity
	 * @return the entities that were added, or null if none
	 */
    public Vector addGraphicalEntity(GraphicalEntity entity, GraphicalEntity linkTo, boolean withRelationships, boolean redrawMap)
            throws GenericXcp{
    	Vector entitiesAdded = new Vector(2);
    	
    	//If pure transient, just add the new object to the transient lists and add the object to the cmap ht of entities.
    	if(withRelationships && !(entity instanceof GraphicalResourceGroup) && !(entity instanceof GraphicalResourceLink)){
    		try{
                Entity ent = entity.getEntityRef();

                // Duplicate registrations are ignored so adding an entity twice is harmless; the
                // same holds for the other DuplicateElementXcp catches below.
                try{ent.addGraphicalRepRef(_gcm, entity);}catch(DuplicateElementXcp dx){}   
                
                _gcm.getConceptMapRef().addTransientEntityRef(ent);
    			entitiesAdded.add(entity);
    		}catch(Exception ex){
                ex.printStackTrace();
            }
			// Runs even if registering the entity reference failed, so the entity is still in the
			// hashtable.
			addGraphicalEntityToHashtable(entity);//Add the new entity into the cmap's ht of entities.
			if(redrawMap){
				_gcm.getDrawOrderListOfGEs(dc, true);
				redrawEntity(entity);
			}
    	}else{
			
    		//------------------------------------------------------------------
			if(entity instanceof GraphicalNode){
				
				GraphicalNode gnNode = (GraphicalNode)entity;				
				gnNode.setGraphicalConceptMapRef(_gcm);
				Node nodeRef = gnNode.getNodeRef();
				
				//Add to node-ref graphical-rep-refs <gcmId, gn>
				try{nodeRef.addGraphicalRepRef(_gcm, gnNode);}catch(DuplicateElementXcp dx){}
				
				// A node whose reference is neither a Concept nor a LinkingPhrase is still hashed
				// but not counted as added.
				if(nodeRef instanceof Concept){
					_gcm.getConceptMapRef().addConceptRef((Concept)nodeRef);
					entitiesAdded.add(gnNode);
				}else if(nodeRef instanceof LinkingPhrase) {
					_gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase)nodeRef);
					entitiesAdded.add(gnNode);
				}

				addGraphicalEntityToHashtable(gnNode);
			
				if(redrawMap){
                    _gcm.getDrawOrderListOfGEs(dc, true);
					redrawEntity(gnNode);
				}
			//------------------------------------------------------------------
			}else if(entity instanceof GraphicalConnection){
				
				GraphicalConnection nodeGraphicalConnection = (GraphicalConnection)entity;
				nodeGraphicalConnection.setGraphicalConceptMapRef(_gcm);				
				Connection cn = nodeGraphicalConnection.getConnectionRef();
				
				//Add to node-ref connections
				Node n1 = cn.getFirstNodeRef();
				try{n1.addOutgoingConnectionRef(cn);}catch(DuplicateElementXcp dx){}
				catch(Exception ex){ex.printStackTrace();}
				
				Node n2 = cn.getSecondNodeRef();
				try{n2.addIncomingConnectionRef(cn);}catch(DuplicateElementXcp dx){}
				catch(Exception ex){ex.printStackTrace();}

				_gcm.getConceptMapRef().addConnectionRef(cn);
				entitiesAdded.add(nodeGraphicalConnection);
				
				try{cn.addGraphicalRepRef(_gcm, nodeGraphicalConnection);}catch(DuplicateElementXcp dx){}				

				addGraphicalEntityToHashtable(nodeGraphicalConnection); //add the connection to the hashtable

				if(redrawMap){
                    _gcm.getDrawOrderListOfGEs(dc, true);
					redrawEntity(nodeGraphicalConnection);
				}
				
				//When the last child of a big node (group type 1) gets connected, connect the
				//parent to every child of the big node that has no connection from it yet.
				if(n2.getParentBigNodeRef() == n1 && n1.getGroupType() != null
						&& n1.getGroupType().intValue() == 1
						&& n2.getGroupOrder().intValue() == n1.getNodeWithinBigNodeCount()){
					
					Enumeration enumer = n1.getNodeWithinBigNodeRefs();
					while(enumer.hasMoreElements()){
						Node n = (Node)enumer.nextElement();
						boolean bFound = false;
						Enumeration enumer2 = n.getIncomingConnectionRefs();								
						while(enumer2.hasMoreElements()){
							Connection cntest = (Connection)enumer2.nextElement();
							if(cntest.getFirstNodeRef() == n1){										
								bFound = true;
								break;
							}
						}
						
						if(!bFound){
							GraphicalNode gn = null;
							try{
								// Prefers the child's representation in the same container as the
								// triggering connection and falls back to its selected one; a
								// child with neither is skipped.
								gn = (GraphicalNode)n.getGraphicalRepRef(nodeGraphicalConnection.getGraphicalContainerId());
							}catch(Exception ex){}
					  
							if(gn == null) gn = (GraphicalNode)n.getSelectedGraphicalRepRef();
									
							if(gn != null){										
								Connection cnt = new Connection(n1, n);
								GraphicalConnection gct = new GraphicalConnection(cnt);
								gct.setStyleSheet((StyleSheet)nodeGraphicalConnection.getStyleSheet().copyForGUICutCopyPaste(null));
								gct.setFirstGraphicalNodeRef(nodeGraphicalConnection.getFirstGraphicalNodeRef());
								gct.setFirstNodeConnectionPointPos(nodeGraphicalConnection.getFirstNodeConnectionPointPos());
								gct.setSecondGraphicalNodeRef(gn);
								gct.setSecondNodeConnectionPointPos(nodeGraphicalConnection.getSecondNodeConnectionPointPos());
								
								// The generated connection copies the first node and both
								// connection-point positions from the triggering one, and goes
								// through this same method with the same flags.
								Vector vPart = addGraphicalEntity(gct, linkTo, withRelationships, redrawMap);										
								if(vPart != null) if(!vPart.isEmpty()) entitiesAdded.addAll(vPart);
							}
						}
					}
				}
			}
			//------------------------------------------------------------------
			else if(entity instanceof GraphicalResourceGroup){
				
				ResourceGroup rgrg = null;
				GraphicalNode gn = null;
				GraphicalResourceGroup gResGrp = (GraphicalResourceGroup)entity;
				rgrg = gResGrp.getResourceGroupRef();
				
				Node nNode = null;
				
				// A node passed in linkTo overrides the group's own node. Otherwise the group's
				// node and its representation in this map are used.
				if(linkTo != null && linkTo instanceof GraphicalNode){
					gn = (GraphicalNode)linkTo;
					nNode = gn.getNodeRef();								
				}else{
					nNode = rgrg.getNodeRef();
					if(nNode != null) gn = (GraphicalNode)nNode.getGraphicalRepRef(_gcm.getId());					
				}

				if(nNode != null){
					
					try{
						// Drops the group from the map's generic entities in case it was held
						// there as an orphan; a failure, such as the group not being there, is
						// ignored.
						_gcm.getConceptMapRef().removeGenericEntity(rgrg.getId());
					}catch(Exception ex){}
					
					rgrg.setNodeRef(nNode);
					
					gResGrp.setGraphicalNodeRef(gn);
					
					try{rgrg.addGraphicalRepRef(_gcm, gResGrp);}catch(DuplicateElementXcp dx){}
					
					try{
						if(withRelationships){
							nNode.addTransientResourceGroupRef(rgrg);
							System.out.println("***>>> Added Transient ResourceGroup: " + gResGrp.getIconName());
						}
						else{
							nNode.addResourceGroupRef(rgrg);
							System.out.println("***>>> Added NON Trans ResourceGroup: " + gResGrp.getIconName());
						}
				
					}catch(DuplicateElementXcp dx){}
					entitiesAdded.add(gResGrp);
					addGraphicalEntityToHashtable(gResGrp); //add the resource-group to the hashtable

					if(redrawMap){
                        _gcm.getDrawOrderListOfGEs(dc, true);
						redrawEntity(gn);
					}
				}else{ //orphan resourceGroups (ones that don't have an associated node)
					
						try{
							_gcm.getConceptMapRef().addGenericEntityRef(rgrg);
						}catch(Exception ex){}
						entitiesAdded.add(gResGrp);
						addGraphicalEntityToHashtable(gResGrp); //add the resource-group to the hashtable

						if(redrawMap){
                            _gcm.getDrawOrderListOfGEs(dc, true);
							redrawEntity(gResGrp);
						}
					}
				
			}
			//------------------------------------------------------------------
			else if(entity instanceof GraphicalResourceLink){
				//Logic:
				//if added to a node: find the node's resource-group matching the link's type, or create one.
				//if added to a resource-group: use that group.
				//else: use the link's own resource-group.
				
				GraphicalResourceLink gResLink = (GraphicalResourceLink)entity;				
				ResourceLink rl = gResLink.getResourceLinkRef();
				
				GraphicalResourceGroup grg = null;
				ResourceGroup resourceGroup = null;
				
				if(linkTo != null && ( linkTo instanceof GraphicalNode || linkTo instanceof GraphicalResourceGroup) ){
					
					if(linkTo instanceof GraphicalNode){
						//create a MIME Icon group name and try to find that resource-group in the node
						String sTemp = rl.getMIMETypeRef().toString();
						String sRGName = IconMapper.getAssociatedResourceGroupKey(sTemp);
						
						//Get the node
						GraphicalNode gn2 = (GraphicalNode)linkTo;
						Node n = gn2.getNodeRef();
						
						//enumerate the node's res-groups...
						Enumeration enumes = n.getAllResourceGroupRefs();
						
						//while there are more res-grps, check matching iconname
						while(enumes.hasMoreElements()){
							ResourceGroup resG = (ResourceGroup)enumes.nextElement();
							GraphicalResourceGroup grfound = (GraphicalResourceGroup)resG.getGraphicalRepRef(_gcm.getId());
							if(grfound.getIconName() != null && grfound.getIconName().equalsIgnoreCase(sRGName)){
								resourceGroup = resG;									
								grg = grfound;
								break;
							}
					
							// Resets both references after a mismatch so they are null if the loop
							// ends without a match.
							resourceGroup = null; grg = null;
						}
						
						//didn't find a res-grg? Then add one...
						if(resourceGroup == null){
							resourceGroup = new ResourceGroup();
							grg = new GraphicalResourceGroup(resourceGroup, gn2);
							grg.setIconName(sRGName);
							resourceGroup.addGraphicalRepRef(_gcm, grg);
						
							if(!withRelationships)
								n.addResourceGroupRef(resourceGroup);
							else
								n.addTransientResourceGroupRef(resourceGroup);
							
							entitiesAdded.add(grg);
							addGraphicalEntityToHashtable(grg); //add the resource-group to the hashtable
							
							if(redrawMap){
                                _gcm.getDrawOrderListOfGEs(dc, true);
								redrawEntity(gn2);
							}
						}
					}
					else if(linkTo instanceof GraphicalResourceGroup){
						grg = (GraphicalResourceGroup)linkTo;
						resourceGroup = grg.getResourceGroupRef();
					}
				
				}
				else{
					//populate the local refs
					resourceGroup = rl.getResourceGroupRef();
					grg = (GraphicalResourceGroup)resourceGroup.getGraphicalRepRef(_gcm.getId());
				}
				
				// Any failure in this block is printed and the link is neither returned nor put in
				// the hashtable. This branch does not rebuild the draw order; only a newly created
				// group redraws its node above.
				if(resourceGroup != null){
					try{
						Node nodeRef = resourceGroup.getNodeRef();
						
						//Move the resource-group from the node's transient list to the non-transient list
						if(!withRelationships && nodeRef != null && nodeRef.containsTransientResourceGroup(resourceGroup.getId())){
							nodeRef.removeTransientResourceGroup(resourceGroup.getId());
							nodeRef.addResourceGroupRef(resourceGroup);
							System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + grg.getIconName());
						}

						//Remove the link from the list of the other kind (transient / non-transient)
						try{
							if(!withRelationships && resourceGroup.containsTransientResourceLinkRef(rl.getId())){
								resourceGroup.removeTransientResourceLink(resourceGroup.getTransientResourceLinkRef(rl.getId()));										
							}
							
							if(withRelationships && resourceGroup.containsResourceLinkRef(rl.getId())){
								resourceGroup.removeResourceLink(resourceGroup.getResourceLinkRef(rl.getId()));										
							}
						}catch(ItemNotFoundXcp ex){
							ex.printStackTrace();
						}
                     
						// The contains checks make adding an already-present link a no-op.
						if(withRelationships && !resourceGroup.containsTransientResourceLinkRef(rl.getId())){
						   	
						   	resourceGroup.addTransientResourceLinkRef(rl);
							System.out.println("***>>> Added a Trans RL '" + rl.getResourceName() + "' to " + grg.getIconName());		               
												               
						}
	                    else if(!withRelationships && !resourceGroup.containsResourceLinkRef(rl.getId())){
	                    	
	                    	resourceGroup.addResourceLinkRef(rl);
							System.out.println("***>>> Added a NON-Trans RL '" + rl.getResourceName() + "' to " + grg.getIconName());
	                    }
	                    
						rl.setResourceGroupRef(resourceGroup);
						
						gResLink.setGraphicalResourceGroupRef(grg);
					
						try{rl.addGraphicalRepRef(_gcm, gResLink);}catch(DuplicateElementXcp dx){}
					
						entitiesAdded.add(gResLink);
						addGraphicalEntityToHashtable(gResLink);//add the resource-link to the hashtable
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			//------------------------------------------------------------------			
			else{
				//default adds
				try{
					Entity ent = entity.getEntityRef();
					_gcm.getConceptMapRef().addGenericEntityRef(ent);				
				}catch(Exception ex){
				}
				
				entitiesAdded.add(entity);
				addGraphicalEntityToHashtable(entity);//add the gen entity to the hashtable
				if(redrawMap){
                    _gcm.getDrawOrderListOfGEs(dc, true);
					redrawEntity(entity);
				}
			}
			//------------------------------------------------------------------
    	}
		// Returns null rather than an empty vector when nothing was added.
		return entitiesAdded.size() > 0 ? entitiesAdded : null;
    }

    public Hashtable removeSelectedEntities() {
    	// While text is being edited, the selected text is deleted instead of entities and null is
    	// returned.
    	if(_txtEditHandler != null){
            if(_txtEditHandler.removeSelectedText() != null){
            	redrawEntity(_txtEditHandler._ge);
			}
			return null;
        }else{
	    	// Works from a snapshot so the selection is already empty while the entities are
	    	// removed.
	    	Vector vSelectedEntities = (Vector)_vSelectedGraphicalEntitys.clone();
	    	//remove the items from the _vSelectedEntitys now
			_vSelectedGraphicalEntitys.clear();
	        return removeVectorOfEntities(vSelectedEntities);
        }
    }

    /**
     * Every removal collects its deleted children into one shared hashtable.
     */
    public Hashtable removeVectorOfEntities(Vector vec) {
        Hashtable htDeletedChildren = new Hashtable(3);
        Object oEntity;
        Enumeration vEnum = vec.elements();

        while (vEnum.hasMoreElements()) {
            oEntity = vEnum.nextElement();
            removeGraphicalEntity((GraphicalEntity) oEntity, htDeletedChildren);
        }

        return htDeletedChildren;
    }
    

    public Hashtable removeGraphicalEntity(GraphicalEntity entity) {
    	return removeGraphicalEntity(entity, null);
    }
    
    public class BigNodeNChild {    		
		public BigNodeNChild(GraphicalEntity  _parent, GraphicalEntity  _child) {
			this.child = _child;
			this.parent = _parent;
		}
		public GraphicalEntity  child = null;
		public GraphicalEntity  parent = null;
	}
	
	/**
	 * A node counts as locked if it or any big node above it is locked; null is never locked.
	 */
	public static boolean isNodeOrParentLocked(Node node) {
		
		if(node == null){
			return false;
		}
		
		if(node.getNodeLocked()) return true; 
    	Node parent = node.getParentBigNodeRef();
    	if(parent == null) return false;
    	return isNodeOrParentLocked(parent);
	}	
    
	/**
	 * Resource groups and links take the lock state of their owning node. Any other entity type,
	 * connections included, is never locked here.
	 */
	public static boolean isEntityOrParentEditLocked(GraphicalEntity  entity) {
		if(entity instanceof GraphicalNode){
			return isNodeOrParentLocked(((GraphicalNode)entity).getNodeRef());
		}
		else if(entity instanceof GraphicalResourceGroup){
			return isNodeOrParentLocked(((GraphicalResourceGroup)entity).getResourceGroupRef().getNodeRef());
		}
		
		else if(entity instanceof GraphicalResourceLink){
			return isNodeOrParentLocked(((GraphicalResourceLink)entity).getResourceLinkRef().getResourceGroupRef().getNodeRef());
		}
		return false;
	}	

}

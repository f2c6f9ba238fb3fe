package nlk.util;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.event.ChangeListener;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.util.nodeTextHandlers.TextEditHandler;

public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {
    protected GraphicalConceptMap _gcm;
    protected Vector _vSelectedGraphicalEntitys = new Vector(5);
    protected TextEditHandler _txtEditHandler = null;

    public void copySelectedNodes() { 
    	
    	// While text is being edited, copy acts on the text rather than on map entities.
    	if(_txtEditHandler != null) { 
    		// FIXME Would be nicer if the TextEditHandler handled all of its own copy/cutting.
    		_txtEditHandler.copySelection();
    		return;
    	}
    	
       	Vector vTransient = new Vector(_vSelectedGraphicalEntitys.size());
       	Vector vSelectedWithDescendants = new Vector(_vSelectedGraphicalEntitys.size());
       	Vector vConcepts = new Vector(3);
       	Vector vLinking = new Vector(3);
       	
       	// A selected node brings all its descendants along. The contains check keeps each entity
       	// in the list once.
       	for(Enumeration e = _vSelectedGraphicalEntitys.elements(); e.hasMoreElements(); ) { 
       		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
       		vSelectedWithDescendants.add(ge);
       		if(ge instanceof GraphicalNode) { 
       			for(Enumeration en = getAllDescendants((GraphicalNode)ge).elements(); en.hasMoreElements(); ) { 
       				GraphicalEntity gEn = (GraphicalEntity) en.nextElement();
       				if( ! vSelectedWithDescendants.contains(gEn)) { 
       					vSelectedWithDescendants.add(gEn);
       				}
       			}
       		}
       	}
       	
       
   		
       	for(Enumeration enumSelectedEntitys = vSelectedWithDescendants.elements(); enumSelectedEntitys.hasMoreElements(); ) {
        	GraphicalEntity  graphEntity = (GraphicalEntity)  enumSelectedEntitys.nextElement();
        	// check if entityRef is a transient
        	Entity entityRef = graphEntity.getEntityRef();
     		// Concepts are always copied. Other entities are copied here only if the map holds
     		// them as transients. Linking phrases otherwise depend on the path check below.
     		if(_gcm.getConceptMapRef().containsTransientEntityRef(entityRef.getId()) || graphEntity instanceof GraphicalConcept) { 
     			vTransient.add(graphEntity);
     		}
     		if(graphEntity instanceof GraphicalConcept) { 
     			vConcepts.add(graphEntity);
     		}
     		if(graphEntity instanceof GraphicalLinkingPhrase) { 
     			vLinking.add(graphEntity);
     		}
     	}
       	
       	// If only concepts and linking phrases are selected, only those that lead to another concept
       	// will be copied and pasted.
       	
       	// Basically we are looping over all the selected concepts, then we are looking for 
       	// connections outgoing from those concepts that end on other concepts.  If we find those
       	// connections we look for linking phrases on those paths that need to be selected and 
       	// if there is a legitimate path we add that path to the vTransient vector.
       	if( ! vConcepts.isEmpty() ) {       		 
       		for(Enumeration eG = vConcepts.elements(); eG.hasMoreElements();) {
       			GraphicalNode  concept = (GraphicalNode) eG.nextElement();	       		
	       		for(Enumeration eGC = concept.getNodeRef().getOutgoingConnectionRefs(); eGC.hasMoreElements();) { 
	   				try { 
	   					GraphicalConnection gC = (GraphicalConnection) ((Connection)eGC.nextElement()).getGraphicalRepRef(_gcm.getId());
	   					checkNodeTrail(gC, vLinking, vTransient, null);
	   				}
	   				catch(Exception ex) { 
	   					ex.printStackTrace();
	   				}
	   			}       				
       		}
       	} else if(vTransient.isEmpty() && vLinking.size() == 1) { 
       		vTransient.addAll(vLinking);
       	}
      
       	
       		
       	
		// Finally place the entity and refs on the clipboard
		copyVectorOfGraphicalEntitys(vTransient);
    }   

    /**
     * Returns true when gC leads, through selected linking phrases only, to an entity already in
     * transientCopy. On success every connection and linking phrase on that path is added to
     * transientCopy. trail holds the current path as pairs (node, then connection) and is shared
     * with the recursive calls.
     */
    protected boolean checkNodeTrail(GraphicalConnection gC, Vector vLinking, Vector transientCopy, Vector trail) { 
    	// if this gC is already in the transientCopy Vector, then assume its already been checked
    	if(transientCopy.contains(gC)) { 
    		return true;
    	}
		// Here we have to check if connection really does end with a connection
		// other than to a concept.	     			
		GraphicalNode p = gC.getSecondGraphicalNodeRef();
		if(p == null) { 
			return false;
		}
		
		// The target is already being copied, for example a selected concept, so this connection
		// closes a valid path.
		if(transientCopy.contains(p)) {
			transientCopy.add(gC);
			return true;
		}
		
		
		if(p instanceof GraphicalConcept) { 
			return false;
		}
		
		if(! vLinking.contains(p)) { 
			return false;
		}
		
		
		
		// A node already on the trail means a cycle. The closing connection stays on the trail, so
		// it is copied if an enclosing path succeeds.
		if(trail == null) {
			trail = new Vector();
		}
		else if(trail.contains(p)) { 
			trail.add(gC);
			return false;
		}
		
		trail.add(p);
		trail.add(gC);
		
		boolean good = false;
		
		// Every outgoing branch is explored even after one succeeds, so all valid paths from p are
		// kept.
		for(Enumeration e2 = p.getNodeRef().getOutgoingConnectionRefs(); e2.hasMoreElements();) { 
			try { 
				gC = (GraphicalConnection) ((Connection)e2.nextElement()).getGraphicalRepRef(_gcm.getId());
				if(checkNodeTrail(gC, vLinking, transientCopy, trail)) { 
					good = true;
				}
			}
			catch(Exception ex) { }
		}

		// unwind the trail back to p, keeping its entries if a path was found
		for(int i = trail.size()-1; i >= 0; i--) { 
			Object o = trail.elementAt(i);
			trail.removeElementAt(i);
			if(good && !transientCopy.contains(o)) { 
				transientCopy.add(o);
			}
			if(o == p) { 
				break;
			}
		}
		
		return good;
   	
    }

    /**
     * One hsh is shared by the whole batch and passed to every copyForGUICutCopyPaste call. A
     * failure on one entity is printed and the rest are still copied.
     */
    public void copyVectorOfGraphicalEntitys(Vector vector) {
        Hashtable hsh = new Hashtable(11);
        Hashtable res = new Hashtable(3);
        for (Enumeration enumSelectedEntitys = vector.elements(); enumSelectedEntitys.hasMoreElements();) {
        try { 
            GraphicalEntity  graphEntity = (GraphicalEntity)  enumSelectedEntitys.nextElement();
            copyGraphicalEntity(graphEntity, hsh, res);
        }
        catch(Exception e) { 
           e.printStackTrace();
        }
        }
        
        placeHashtableOnClipBoard(res);
    }

    public void copyGraphicalEntity(GraphicalEntity gE) {
        Hashtable hsh = new Hashtable(11);
        Hashtable res = new Hashtable(3);
        copyGraphicalEntity(gE, hsh, res);
        placeHashtableOnClipBoard(res);
    }
    
    /**
     * Sorts the copy into the "normal_entities" or "transient_entities" list, creating either list
     * on first use. A null hsh or clipboardEntitys makes this do nothing.
     */
    protected void copyGraphicalEntity(GraphicalEntity gE, Hashtable hsh, Hashtable clipboardEntitys) { 
    	if(hsh == null || clipboardEntitys == null) return;
    	System.out.println("***>>>  Copying :"+ gE.getClass().getName() + gE.hashCode());
        Vector vFinal = (Vector)clipboardEntitys.get("normal_entities");
        if(vFinal == null) { 
            vFinal = new Vector(3);
            clipboardEntitys.put("normal_entities", vFinal);
        }
        Vector vFinalTransient = (Vector)clipboardEntitys.get("transient_entities");
        if(vFinalTransient == null) { 
            vFinalTransient = new Vector(3);
            clipboardEntitys.put("transient_entities", vFinalTransient);
        }        
        
        Vector vChoose = vFinal;
    	Entity e = gE.getEntityRef();
		// check if entityRef is a transient
		if(_gcm.getConceptMapRef().containsTransientEntityRef(e.getId())) { 
			vChoose = vFinalTransient;
		}
		
		try { 
			// A resource group or link also counts as transient when its owner holds it as a
			// transient ref. A failure in these lookups leaves the earlier choice in place.
			if(e instanceof ResourceGroup) { 
			    ResourceGroup resG = (ResourceGroup) e;
			    Node node = resG.getNodeRef();
			    if(node != null && node.getTransientResourceGroupRef(resG.getId()) == resG) { 
			        vChoose = vFinalTransient;
			        System.out.println("***>>>   This is a Transient ResourceGroup.");
			    }
			}
			else if(e instanceof ResourceLink){ 
			    ResourceLink resL = (ResourceLink) e;
			    ResourceGroup rG = resL.getResourceGroupRef();
			    if(rG != null && rG.getTransientResourceLinkRef(resL.getId()) == resL) { 
			        vChoose = vFinalTransient;
			    }   
			}
		}
		catch(Exception ex) { }
		
		
		try{
		    Object objEntity = e.copyForGUICutCopyPaste(hsh);
		    // A null copy is skipped, and an equal copy is not added twice.
		    if(objEntity != null && ( ! vChoose.contains(objEntity))) { 
		        vChoose.add(objEntity);
		    }
		}
		catch(Exception ex) { 
		    ex.printStackTrace();
		}
    }
    
    protected void placeHashtableOnClipBoard(Hashtable clipboardEntitys) { 
        // Empty only when nothing was copied. copyGraphicalEntity always adds both keys.
        if(clipboardEntitys.isEmpty()) return;
        CMapCutCopyPaste cmapCC;
        Vector vFinal = (Vector)clipboardEntitys.get("normal_entities");
        if(vFinal == null) { 
            vFinal = new Vector(3);
            clipboardEntitys.put("normal_entities", vFinal);
        }
        Vector vFinalTransient = (Vector)clipboardEntitys.get("transient_entities");
        if(vFinalTransient == null) { 
            vFinalTransient = new Vector(3);
            clipboardEntitys.put("transient_entities", vFinalTransient);
        } 
        
        System.out.println("***>>> Placing "+ vFinal.size() + " Normal Entities on the Clipboard.");
        System.out.println("***>>> Placing "+ vFinalTransient.size() + " Transient Entities on the Clipboard.");
       
        Entity e = null;
        Entity eT = null;
        // A single entity gets its own clipboard form. Every other mix, including both lists
        // empty, is placed as the whole hashtable.
        if(vFinalTransient.isEmpty() && vFinal.size() == 1) { 
            e = (Entity) vFinal.elementAt(0);
        }
        else if(vFinal.isEmpty() && vFinalTransient.size() == 1) { 
            eT = (Entity) vFinalTransient.elementAt(0);
        }
        
		if(e != null ) {
			try {        
				System.out.println("***>>> Placing One Node on the Clipboard.");        
				cmapCC = new CMapCutCopyPaste(e);
				// Both the internal clipboard and the system clipboard are set, the latter with
				// the string form.
				CMapCutCopyPaste.clipBoard.setContents(cmapCC, null);
				StringSelection  ss = cmapCC._stringSelection;
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		   }
		   catch(Exception e2) {
				 System.out.println("CMapComponent::placeHashtableOnClipBoard()");
				 e2.printStackTrace();
		   }
	   }
	   else if(eT != null) { 
		    try { 
		        System.out.println("***>>> Placing One Transient on the Clipboard.");
		        cmapCC = new CMapCutCopyPaste(eT, true);
		        CMapCutCopyPaste.clipBoard.setContents(cmapCC, null);
			   StringSelection  ss = cmapCC._stringSelection;
			   Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
			}
			catch(Exception e2) {
				System.out.println("CMapComponent::placeHashtableOnClipBoard()");
				e2.printStackTrace();      
		     }   
		}
		else {
			 try {        
				System.out.println("***>>> Placing Multiple Entitys on the Clipboard.");  
				cmapCC = new CMapCutCopyPaste(clipboardEntitys);
				CMapCutCopyPaste.clipBoard.setContents(cmapCC, null);
				StringSelection  ss = cmapCC._stringSelection;
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
			}
			catch(Exception e2) {
				System.out.println("CMapComponent::copySelectedNodes()");
				e2.printStackTrace();      
		   }
		}
    }
    
    /**
     * An image on the system clipboard is always pastable.
     */
    public boolean isItemOnClipboardPastable() {
        
        
        Transferable  transferable  = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        if(transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) { 
            return true;
        }
        
        
        boolean bStringFlavorSupported = false;
        if(transferable != null && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) { 
            bStringFlavorSupported = true;
        }
        
        
        // FIXME Would be better if we could ask the text edit handler if it supports pasting.
        // In case we are editing text, allow pasting of strings (plain text paste), so short-circuit the rest of this.
        if(_txtEditHandler != null) { 
        	return bStringFlavorSupported;
        }
        
       
        // Assumes the internal clipboard holds only CMapCutCopyPaste contents or null.
        CMapCutCopyPaste cmapCutCopyPaste = (CMapCutCopyPaste) CMapCutCopyPaste.clipBoard.getContents(this);
        		
        // Resource groups and links can be pasted only onto a single selected node.
        if(_vSelectedGraphicalEntitys.size() == 1  && _vSelectedGraphicalEntitys.elementAt(0) instanceof GraphicalNode) {
            if(bStringFlavorSupported) {
                return true;
            }
            else if(cmapCutCopyPaste != null) {
                if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.ResourceGroupFlavor))  { 
                
                    return true;
                }
                else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.ResourceLinkFlavor)) {
                    return true;
                }
                else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.TransResourceGroupFlavor))  { 
                	return true;
                }
                else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.TransResourceLinkFlavor)) { 
                	return true;
                }
            }
        }
        if(cmapCutCopyPaste != null) { 
        	if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.ResourceGroupFlavor))  { 
        	    return false;
        	}
        	else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.ResourceLinkFlavor)) {
        	    return false;
        	}
        	else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.TransResourceGroupFlavor))  { 
        	    return false;
        	}
        	else if(cmapCutCopyPaste.isDataFlavorSupported(CMapCutCopyPaste.TransResourceLinkFlavor)) { 
        	    return false;
        	}
        }
        
        // If the system clipboard string no longer matches the internal selection's string form,
        // the internal contents count as stale and are not pastable. Without a string on the
        // system clipboard they are still accepted.
        if(transferable != null && cmapCutCopyPaste != null) {
            
            String str = null; 
            try { 
                str = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            }
            catch(Exception ex) { }
            
            if(str != null) { 
                if(cmapCutCopyPaste._selectionStringFormat != null && cmapCutCopyPaste._selectionStringFormat.equalsIgnoreCase(str)) { 
                    return true;
                }
                else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}

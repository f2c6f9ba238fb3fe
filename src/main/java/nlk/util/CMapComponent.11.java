package nlk.util;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.event.ChangeListener;
import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.exception.DuplicateElementXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Canvas for one graphical concept map. It keeps the current selection and, while a node's text is
 * being edited, the active edit handler; both decide where a paste goes.
 */
public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {
  protected GraphicalConceptMap _gcm;
  /**
   * The paste code reads this selection: node-targeted pastes and system-text pastes act only when
   * it holds exactly one GraphicalNode.
   */
  protected Vector _vSelectedGraphicalEntitys = new Vector(5);
  protected DrawingContext dc = new DrawingContext();
  /**
   * Non-null only while node text is being edited; pasteFromClipboard then hands the whole paste
   * to it.
   */
  protected TextEditHandler _txtEditHandler = null;

  /**
   * Pastes in this order: into an active text edit; from the internal clipboard if it is still
   * current; else the system text becomes the label of the single selected node. Returns a
   * Hashtable with "normal_entities" and "transient_entities" vectors of new graphical reps, or
   * the relabelled node, or null if nothing was pasted.
   */
  public Object pasteFromClipboard() {

    System.out.println("**CMAP::pasteFromClipboard>> Start");

    // A running text edit takes the paste; neither clipboard is looked at and null is returned.
    if(this._txtEditHandler != null) {
      // There some pasting to do
      this._txtEditHandler.paste();
      redrawEntity(this._txtEditHandler._ge);
      return null;
    }

    //--------------------------------------------------------------------------------------------
    //   Getting the current System Clipboard Contents
    //--------------------------------------------------------------------------------------------
    Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable sc = c.getContents(this);
    String scbt = null;
    if( sc != null) {
      if(sc.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        try {
          // Any failure to read the text counts the same as no text on the system clipboard.
          scbt = (String)sc.getTransferData(DataFlavor.stringFlavor);
        }
        catch (Exception ex) {
          scbt = null;
        }
      }
    }

    //--------------------------------------------------------------------------------------------
    //   Getting the current CopyPaste Clipboard Contents
    //--------------------------------------------------------------------------------------------
    CMapCutCopyPaste t = (CMapCutCopyPaste)CMapCutCopyPaste.clipBoard.getContents(this);

    // One table is passed to every copy made in this paste, so all copies share a single
    // old-to-new id mapping.
    Hashtable IdTable = new Hashtable(11);//This is to keep a reference to old ObjectId's against the newly generated ones


    if(t != null) {
      System.out.println("**CMAP::pasteFromClipboard>> scbt = [" + scbt + "]");
      System.out.println("**CMAP::pasteFromClipboard>> t.ss = [" + t._selectionStringFormat + "]");
      System.out.println("**CMAP::pasteFromClipboard>> scbt " + ((scbt != null && scbt.equalsIgnoreCase(t._selectionStringFormat) == true) ? "==" : "!=") + " t.ss");

      // The internal clipboard counts as current only if the system clipboard has no text, or its
      // text equals the selection's string form (case ignored). Other text means another program
      // copied later, so the internal content is dropped below.
      if((scbt == null) || (scbt.equalsIgnoreCase(t._selectionStringFormat) == true)) {
      //--------------------------------------------------------------------------------------------
      //   Something is there on the clipboard
      //--------------------------------------------------------------------------------------------
        System.out.println("**CMAP::pasteFromClipboard>>  Something on CopyPaste Clipboard");


      //--------------------------------------------------------------------------------------------
      //   This Object will be returned to the caller at the end of this method
      //--------------------------------------------------------------------------------------------
        Hashtable retValue = new Hashtable(2);
        Vector normal_entities = new Vector(10);
        Vector transient_entities = new Vector(10);
        retValue.put("normal_entities", normal_entities);
        retValue.put("transient_entities", transient_entities);

        try {
          // An empty flavor array makes this throw; the generic catch below takes it and the
          // method falls through to the system-text branch.
          System.out.println("**CMAP::pasteFromClipboard>>  DataFlavors = " + t.getTransferDataFlavors()[0].getHumanPresentableName());

          // paste copied entities to an empty area
          if(t.isDataFlavorSupported(CMapCutCopyPaste.EntityHashtableFlavor)) {
            Hashtable vv = (Hashtable)t.getTransferData(CMapCutCopyPaste.EntityHashtableFlavor);

            Vector normal = null;
            Vector transiant = null;

            if(vv != null) {
              normal = (Vector)vv.get("normal_entities");
              transiant = (Vector)vv.get("transient_entities");
            }

            if(normal != null && !normal.isEmpty()) {
              for(int i = 0; i < normal.size(); i++) {
                Entity n = (Entity)normal.elementAt(i);
                n = (Entity)n.copyForGUICutCopyPaste(IdTable);

                // The container id is read from the copy's current rep before replaceGraphicalRep
                // rebinds the copy to this map.
                ObjectId ggr = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

                // A duplicate is ignored here; the entity is still added to the map and returned.
                try {
                  n.replaceGraphicalRep(ggr, _gcm);
                }
                catch(DuplicateElementXcp de) {

                }


                // Each kind goes into its own collection of the concept map; any other entity goes
                // into the generic one. All of them are reported as normal entities.
                if    (n instanceof Concept) {
                  _gcm.getConceptMapRef().addConceptRef((Concept)n);
                  normal_entities.addElement(n.getSelectedGraphicalRepRef());
                }
                else if(n instanceof LinkingPhrase) {
                  _gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase)n);
                  normal_entities.addElement(n.getSelectedGraphicalRepRef());
                }
                else if(n instanceof Connection) {
                  _gcm.getConceptMapRef().addConnectionRef((Connection)n);
                  normal_entities.addElement(n.getSelectedGraphicalRepRef());
                }
                else {
                  _gcm.getConceptMapRef().addGenericEntityRef(n);
                  normal_entities.add(n.getSelectedGraphicalRepRef());
                }//else
              }//for - normal entities
            }//if - normal entities

            // Transient entities are kept apart: they go into the map's transient collection and
            // the transient_entities result.
            if(transiant != null && !transiant.isEmpty()) {
              for(int i = 0; i < transiant.size(); i++) {
                Entity n = (Entity)transiant.elementAt(i);
                n = (Entity)n.copyForGUICutCopyPaste(IdTable);

                ObjectId ggr = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

                try {
                  n.replaceGraphicalRep(ggr, _gcm);
                }
                catch(DuplicateElementXcp de) {

                }

                _gcm.getConceptMapRef().addTransientEntityRef(n);
                transient_entities.addElement(n.getSelectedGraphicalRepRef());
              }//for - transient entities
            }//if - transient entities

          }//if - EntityHashTable
          else if(t.isDataFlavorSupported(CMapCutCopyPaste.NodeVectorFlavor)) {

            // A lone node vector is handled like the normal part of the bundle above.
            Vector vv = (Vector)t.getTransferData(CMapCutCopyPaste.NodeVectorFlavor);
            for(int i = 0; i < vv.size(); i++) {
              Entity n = (Entity)vv.elementAt(i);
              n = (Entity)n.copyForGUICutCopyPaste(IdTable);

              ObjectId ggr = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(ggr, _gcm);
              }
              catch(DuplicateElementXcp de) {

              }


              if    (n instanceof Concept) {
                _gcm.getConceptMapRef().addConceptRef((Concept)n);
                normal_entities.addElement(n.getSelectedGraphicalRepRef());
              }
              else if(n instanceof LinkingPhrase) {
                _gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase)n);
                normal_entities.addElement(n.getSelectedGraphicalRepRef());
              }
              else if(n instanceof Connection) {
                _gcm.getConceptMapRef().addConnectionRef((Connection)n);
                normal_entities.addElement(n.getSelectedGraphicalRepRef());
              }
              else {
                _gcm.getConceptMapRef().addGenericEntityRef(n);
                normal_entities.add(n.getSelectedGraphicalRepRef());
              }//else
            }//for
          }//if - NodeVector
          else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransientEntityVector)) {
            // Same as the transient part of the bundle, for a vector with no normal entities.
            Vector tt = (Vector)t.getTransferData(CMapCutCopyPaste.TransientEntityVector);
            for(int i = 0; i < tt.size(); i++) {
              Entity n = (Entity)tt.elementAt(i);
              n = (Entity)n.copyForGUICutCopyPaste(IdTable);

              ObjectId ggr = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(ggr, _gcm);
              }
              catch(DuplicateElementXcp de) {

              }

              _gcm.getConceptMapRef().addTransientEntityRef(n);
              transient_entities.addElement(n.getSelectedGraphicalRepRef());
            }
          }//if - TransientEntityVector
          else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransientEntity)) {
            // A single transient entity, handled like one element of the vector above.
            Entity n = (Entity)t.getTransferData(CMapCutCopyPaste.TransientEntity);
            n = (Entity)n.copyForGUICutCopyPaste(IdTable);

            ObjectId ggr = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

            try {
              n.replaceGraphicalRep(ggr, _gcm);
            }
            catch(DuplicateElementXcp de) {

            }

            _gcm.getConceptMapRef().addTransientEntityRef(n);
            transient_entities.addElement(n.getSelectedGraphicalRepRef());
          }//if - TransientEntity
          else {
            //--------------------------------------------------------------------------------------------
            //   There might be something else and we need to figure out what to do with it
            //--------------------------------------------------------------------------------------------

            GraphicalNode tNode = null;
            GraphicalResourceGroup tResGrpGR = null;

            // A copied concept needs no target and is added to the map as a new node.
            if(t.isDataFlavorSupported(CMapCutCopyPaste.ConceptFlavor)) {
              System.out.println("**CMAP::pasteFromClipboard>>  Using CMapCutCopyPaste.ConceptFlavor");
              Node n = (Node) t.getTransferData(CMapCutCopyPaste.ConceptFlavor);
              n = (Node) n.copyForGUICutCopyPaste(IdTable);

              if(n == null) {
                System.out.println(">>> Error:: copied node is null!!");
              }
              tNode = (GraphicalNode)n.getSelectedGraphicalRepRef();

              if(tNode == null) {
                System.out.println(">>> Error:: No GraphicalRepRef!!");
              }

              ObjectId ggr = tNode.getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(ggr, _gcm);
              }
              catch(DuplicateElementXcp de) {

              }


              _gcm.getConceptMapRef().addConceptRef((Concept)n);
              normal_entities.addElement(tNode);
            }//if - ConceptFlavor
            else if(this._vSelectedGraphicalEntitys.size() == 1 && this._vSelectedGraphicalEntitys.elementAt(0) instanceof GraphicalNode) {
              GraphicalNode zNode = (GraphicalNode)this._vSelectedGraphicalEntitys.elementAt(0);
              Node refNode = zNode.getNodeRef();
              if(refNode.getNodeLocked() != true) {
                // A linking phrase is pasted only when the selected node is itself a linking
                // phrase. Because this is an else-if chain, other flavors are not tried when this
                // one is supported.
                if(t.isDataFlavorSupported(CMapCutCopyPaste.LinkingPhraseFlavor)) {
                  if(zNode instanceof GraphicalLinkingPhrase) {
                    Node n = (Node) t.getTransferData(CMapCutCopyPaste.LinkingPhraseFlavor);
                    n = (Node) n.copyForGUICutCopyPaste(IdTable);

                    tNode = (GraphicalNode)n.getSelectedGraphicalRepRef();

                    ObjectId ggr = tNode.getGraphicalContainerId();

                    try {
                      n.replaceGraphicalRep(ggr, _gcm);
                    }
                    catch(DuplicateElementXcp de) {

                    }

                    _gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase)n);
                    normal_entities.addElement(tNode);
                  }//if - it's being pasted into a Linking Phrase
                }//if - Linking Phrase
                else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransResourceGroupFlavor)) {
                  System.out.println("**CMAP::pasteFromClipboard>>  Using CMapCutCopyPaste.TransResourceGroupFlavor");
                  ResourceGroup n = (ResourceGroup) t.getTransferData(CMapCutCopyPaste.TransResourceGroupFlavor);
                  n = (ResourceGroup) n.copyForGUICutCopyPaste(IdTable);

                  tResGrpGR = (GraphicalResourceGroup)n.getSelectedGraphicalRepRef();

                  ObjectId ggr = tResGrpGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(ggr, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }


                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      // A transient group matches an existing group of the node by icon name only.
                      // Its links merge into that group, and the normal ones take on the group's
                      // transient state.
                      if(tgr.getIconName().equalsIgnoreCase(tResGrpGR.getIconName()) == true) {
                        // merge the copied links into the node's matching group
                        boolean bIsTransient = refNode.containsTransientResourceGroup(tgr.getId());
                        Enumeration copiedResLinks = n.getResourceLinkRefs();
                        while(copiedResLinks.hasMoreElements() == true) {
                          ResourceLink copiedLink = (ResourceLink)copiedResLinks.nextElement();
                          GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                          copiedLink.setResourceGroupRef((ResourceGroup)rg);
                          copiedLinkGR.setGraphicalResourceGroupRef((tgr));
                          rg.addResourceLinkRef(copiedLink);
                          if(bIsTransient == true) {
                            transient_entities.addElement(copiedLinkGR);
                          }
                          else {
                            normal_entities.addElement(copiedLinkGR);
                          }
                        }

                        // The copied group's transient links stay transient whatever the target
                        // group's state.
                        Enumeration tCopiedResLinks = n.getTransientResourceLinkRefs();
                        while(tCopiedResLinks.hasMoreElements() == true) {

                          ResourceLink copiedLink = (ResourceLink)tCopiedResLinks.nextElement();
                          GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                          copiedLink.setResourceGroupRef((ResourceGroup)rg);
                          copiedLinkGR.setGraphicalResourceGroupRef((tgr));
                          rg.addTransientResourceLinkRef(copiedLink);

                          transient_entities.addElement(copiedLinkGR);
                        }

                        bFound = true;
                        break;
                      }
                    }
                    // No group with that icon exists: the copied group itself is attached to the
                    // node as a transient group, with all its links rebound to it.
                    if(bFound == false) {
                      n.setNodeRef(refNode);
                      tResGrpGR.setGraphicalNodeRef(zNode);
                      Enumeration copiedResLinks = n.getAllResourceLinkRefs();
                      while(copiedResLinks.hasMoreElements() == true) {
                        ResourceLink copiedLink = (ResourceLink)copiedResLinks.nextElement();
                        GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                        copiedLink.setResourceGroupRef((ResourceGroup)n);
                        copiedLinkGR.setGraphicalResourceGroupRef((tResGrpGR));
                      }
                      refNode.addTransientResourceGroupRef(n);

                      transient_entities.addElement(tResGrpGR);
                    }
                  }
                  catch(Exception e) {
                    e.printStackTrace();
                  }
                }//if - TransResourceGroup
                else if(t.isDataFlavorSupported(CMapCutCopyPaste.ResourceGroupFlavor)) {
                  System.out.println("**CMAP::pasteFromClipboard>>  Using CMapCutCopyPaste.ResourceGroupFlavor");
                  ResourceGroup n = (ResourceGroup) t.getTransferData(CMapCutCopyPaste.ResourceGroupFlavor);
                  n = (ResourceGroup) n.copyForGUICutCopyPaste(IdTable);

                  tResGrpGR = (GraphicalResourceGroup)n.getSelectedGraphicalRepRef();

                  ObjectId ggr = tResGrpGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(ggr, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }


                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      // a group matches by icon name or by MIME type
                      if( ((tgr.getIconName() != null &&
                            tResGrpGR.getIconName() != null &&
                            tgr.getIconName().equalsIgnoreCase(tResGrpGR.getIconName()) == true)
                       ) ||
                           ((tgr.getMIMETypeRef() != null &&
                             tResGrpGR.getMIMETypeRef() != null &&
                             tgr.getMIMETypeRef().toString().equalsIgnoreCase(tResGrpGR.getMIMETypeRef().toString()) == true)
                       )
                      ) {
                        Enumeration copiedResLinks = n.getResourceLinkRefs();
                        while(copiedResLinks.hasMoreElements() == true) {
                          ResourceLink copiedLink = (ResourceLink)copiedResLinks.nextElement();
                          GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                          copiedLink.setResourceGroupRef((ResourceGroup)rg);
                          copiedLinkGR.setGraphicalResourceGroupRef((tgr));
                          rg.addResourceLinkRef(copiedLink);
                          normal_entities.addElement(copiedLinkGR);
                        }

                        // Pasting normal links into a transient group promotes that group to a
                        // normal one, so its contents stay consistent.
                        if (refNode.containsTransientResourceGroup(rg.getId()) == true) {
                          refNode.removeTransientResourceGroup(rg.getId());
                          refNode.addResourceGroupRef(rg);
                          System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + tgr.getIconName());
                        }

                        bFound = true;
                        break;
                      }
                    }
                    // No match: the copied group is attached to the node as a normal group.
                    if(bFound == false) {
                      n.setNodeRef(refNode);
                      tResGrpGR.setGraphicalNodeRef(zNode);
                      refNode.addResourceGroupRef(n);
                      normal_entities.addElement(tResGrpGR);
                    }
                  }
                  catch(Exception e) {
                    e.printStackTrace();
                  }
                }//else if ResourceGroupFlavor
                else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransResourceLinkFlavor)) {
                  ResourceLink n = (ResourceLink) t.getTransferData(CMapCutCopyPaste.ResourceLinkFlavor);
                  n = (ResourceLink) n.copyForGUICutCopyPaste(IdTable);

                  GraphicalResourceLink resLinkGR = (GraphicalResourceLink)n.getSelectedGraphicalRepRef();

                  ObjectId ggr = resLinkGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(ggr, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }
                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    // The group key comes from the link's MIME type. A null key skips the search,
                    // so a new group is always created.
                    String sResGroupType = IconMapper.getAssociatedResourceGroupKey(resLinkGR.getMIMETypeRef().toString());
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true && sResGroupType != null) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      if(tgr.getIconName() != null &&
                         tgr.getIconName().equalsIgnoreCase(sResGroupType) == true) {
                        n.setResourceGroupRef((ResourceGroup)rg);
                        resLinkGR.setGraphicalResourceGroupRef((tgr));
                        rg.addTransientResourceLinkRef(n);
                        transient_entities.addElement(resLinkGR);

                        bFound = true;
                        break;
                      }
                    }
                    // A new transient group is built for the link, registered with this map and
                    // given the link's MIME type and the icon key derived from it.
                    if(bFound == false) {
                      ResourceGroup tResGroup = new ResourceGroup();
                      tResGroup.setNodeRef(refNode);

                      GraphicalResourceGroup tResGroupGR = new GraphicalResourceGroup(tResGroup, zNode);
                      tResGroupGR.setGraphicalNodeRef(zNode);

                      tResGroup.addGraphicalRepRef(_gcm, tResGroupGR);

                      // The new group gets its own MIMEType object built from the link's type.
                      tResGroupGR.setMIMETypeRef(new MIMEType(resLinkGR.getMIMETypeRef()));
                      tResGroupGR.setIconName(IconMapper.getAssociatedResourceGroupKey(tResGroupGR.getMIMETypeRef().toString()));

                      n.setResourceGroupRef((ResourceGroup)tResGroup);
                      resLinkGR.setGraphicalResourceGroupRef((tResGroupGR));
                      tResGroup.addTransientResourceLinkRef(n);

                      refNode.addTransientResourceGroupRef(tResGroup);

                      transient_entities.addElement(tResGroupGR);
                    }
                  }
                  catch(DuplicateElementXcp de) {
                    de.printStackTrace();
                  }
                }//if - TransLink
                else if(t.isDataFlavorSupported(CMapCutCopyPaste.ResourceLinkFlavor)) {
                  ResourceLink n = (ResourceLink) t.getTransferData(CMapCutCopyPaste.ResourceLinkFlavor);
                  n = (ResourceLink) n.copyForGUICutCopyPaste(IdTable);

                  GraphicalResourceLink resLinkGR = (GraphicalResourceLink)n.getSelectedGraphicalRepRef();

                  ObjectId ggr = resLinkGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(ggr, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }


                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    // Same lookup as for transient links, but the link is added as a normal link.
                    String sResGroupType = IconMapper.getAssociatedResourceGroupKey(resLinkGR.getMIMETypeRef().toString());
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true && sResGroupType != null) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      if(tgr.getIconName() != null &&
                         tgr.getIconName().equalsIgnoreCase(sResGroupType) == true) {
                        n.setResourceGroupRef((ResourceGroup)rg);
                        resLinkGR.setGraphicalResourceGroupRef((tgr));
                        rg.addResourceLinkRef(n);
                        normal_entities.addElement(resLinkGR);

                        // Same promotion as for pasted groups: a normal link turns a transient
                        // group into a normal one.
                        if (refNode.containsTransientResourceGroup(rg.getId()) == true) {
                          refNode.removeTransientResourceGroup(rg.getId());
                          refNode.addResourceGroupRef(rg);
                          System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + tgr.getIconName());
                        }

                        bFound = true;
                        break;
                      }
                    }
                    // No group of that kind: a new normal group is built for the link and attached
                    // to the node.
                    if(bFound == false) {
                      ResourceGroup tResGroup = new ResourceGroup();
                      tResGroup.setNodeRef(refNode);

                      GraphicalResourceGroup tResGroupGR = new GraphicalResourceGroup(tResGroup, zNode);
                      tResGroupGR.setGraphicalNodeRef(zNode);

                      tResGroup.addGraphicalRepRef(_gcm, tResGroupGR);

                      tResGroupGR.setMIMETypeRef(new MIMEType(resLinkGR.getMIMETypeRef()));
                      tResGroupGR.setIconName(IconMapper.getAssociatedResourceGroupKey(tResGroupGR.getMIMETypeRef().toString()));

                      n.setResourceGroupRef((ResourceGroup)tResGroup);
                      resLinkGR.setGraphicalResourceGroupRef((tResGroupGR));
                      tResGroup.addResourceLinkRef(n);

                      refNode.addResourceGroupRef(tResGroup);

                      normal_entities.addElement(tResGroupGR);
                    }
                  }
                  catch(DuplicateElementXcp de) {
                    de.printStackTrace();
                  }
                }//if - Link
              }//if - isLocked
            }//if - Paste into a Concept
          }//else - something else on the clip-board

          // Normal entities come first, then transient ones; moving and redrawing use this order.
          Vector AllEntities = new Vector(transient_entities.size() + normal_entities.size());
          AllEntities.addAll(normal_entities);
          AllEntities.addAll(transient_entities);

          // If nothing was pasted, no result is returned here and control falls through to the
          // system-text branch.
          if(!AllEntities.isEmpty()) {
            //Propagating the new entities into the HashTable of live entities
            Enumeration iter = AllEntities.elements();
            while(iter.hasMoreElements() == true) {
              GraphicalEntity ge = (GraphicalEntity)iter.nextElement();
              // Entities are registered as live before they are moved and redrawn.
              addGraphicalEntityToHashtable(ge);
            }

            int nMoveByX = 0;
            int nMoveByY = 0;
            Rectangle rectNormal = getBoundsOfNodes(normal_entities);
            Rectangle rectTransient = getBoundsOfEntitys(transient_entities);

            if( rectNormal != null || rectTransient != null) {
              if(rectNormal == null) {
                rectNormal = rectTransient;
              }
              else if( rectTransient != null) {
                rectNormal.createUnion(rectTransient);
              }

              Rectangle rcViewableAreaRectangle = getViewableArea();

              // Moves the pasted bounds to the centre of the view. Example: view x=100, width=800;
              // bounds x=50, width=200 gives (800-200)/2 - (50-100) = 350, so the bounds start at
              // 400 = 100 + 300. Odd differences lose half a pixel to integer division; bounds
              // wider than the view get a negative first term and are still centred.
              nMoveByX = ( (rcViewableAreaRectangle.width - rectNormal.width) / 2) - (rectNormal.x - rcViewableAreaRectangle.x);
              nMoveByY = ( (rcViewableAreaRectangle.height - rectNormal.height) / 2) - (rectNormal.y - rcViewableAreaRectangle.y);


              //It moves both the non-transient and transient doodads
              moveGraphicalEntitiesBy(AllEntities, nMoveByX, nMoveByY);
            }

            //Rebuilding the drawing order list
            long startTime=System.currentTimeMillis();
            // The draw order is rebuilt so the newly added entities take part in painting.
            _gcm.getDrawOrderListOfGEs(dc,true);
            long stopTime=System.currentTimeMillis();

            //Rendering the pasted entities
            redrawVector(AllEntities);
            // A result is returned only when at least one entity was pasted.
            return retValue;
          }//if - AllEntities
        }
        catch(UnsupportedFlavorException ufe) {
        }
        catch (Exception ex) {
          System.out.println("CMapComponent::pasteFromClipboard()");
          ex.printStackTrace();
        }
      }
      else {
        // The internal selection is discarded because the system clipboard holds newer text; the
        // paste continues with that text.
        System.out.println("**CMAP::pasteFromClipboard>>  Newer info is on the clipboard, ignore internal Clipboard.");
        // Calls the selection's ownership-lost callback; no clipboard or contents are passed.
        t.lostOwnership(null, null);
      }
    }

    //--------------------------------------------------------------------------------------------
    //   Nothing usable in CopyPaste Clipboard, trying to use the System Clipboard
    //--------------------------------------------------------------------------------------------
    System.out.println("**CMAP::pasteFromClipboard>>  Nothing usable CopyPaste Clipboard");

    // An empty string is treated as nothing to paste.
    if((scbt != null) && (scbt.length() > 0)) {
      System.out.println("**CMAP::pasteFromClipboard>>  Something on System Clipboard");

      //--------------------------------------------------------------------------------------------
      //   Something is there on the clipboard
      //--------------------------------------------------------------------------------------------
      System.out.println("Trying to paste the following text: ");
      System.out.println("============================================================");
      System.out.println(scbt);
      System.out.println("============================================================");

      // The system text replaces the label of the one selected node. With no selection or several
      // selected items, nothing is pasted.
      if(this._vSelectedGraphicalEntitys.size() == 1) {
        if(this._vSelectedGraphicalEntitys.elementAt(0) instanceof GraphicalNode) {
          GraphicalNode zNode = (GraphicalNode)this._vSelectedGraphicalEntitys.elementAt(0);
          zNode.getNodeRef().setLabel(scbt);
          redrawEntity(zNode);
          return zNode;
        }
      }
    }//if - System.Clip.Length > 0
    System.out.println("**CMAP::pasteFromClipboard>>  Nothing usable on System Clipboard");
    // Reached when neither clipboard yielded anything usable.
    return null;
  }//pasteFromClipboard

}//end of CMapComponent class

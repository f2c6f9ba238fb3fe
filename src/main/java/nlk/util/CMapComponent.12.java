package nlk.util;
import core.util.graphics.CoreGraphicsUtils;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeListener;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;

/**
 * Graphical Representation of an NLK Concept Map.
 */
public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver
{

	protected boolean bDragSelectionOn = false;
	protected Point ptDragReference = null;
	protected Point ptDragCurrent = null;
	/**
	 * Entities inside the selection area at the last update of a lasso or drag. Each update
	 * compares against it to find which entities entered or left.
	 */
	protected Vector vCurrentEntitys = new Vector(11);

	// well-formed '_gcm' Instance Variable of this CMapComponent
	protected GraphicalConceptMap _gcm;

	// CMapUpdateListener notified of changes to the component,
	// like lasso or drag selection.
	transient CMapUpdateListener myCMapUpdateListener = null;

	/**
	 * Concrete DrawingContext for this Component.
	 */
	protected DrawingContext dc = new DrawingContext();

	// Non-transient ref to this CMapComponent
	protected CMapComponent _thisCMC = this;

	/**
	 * True only between a start and a stop of a lasso or drag selection.
	 */
	protected boolean _bEditInProgress = false;

	public Rectangle getBoundsOfNodes(Vector vNodes)
	{
		Rectangle rcBounds = null;
		// Returns null, not an empty rectangle, when the vector is null or empty or holds no
		// GraphicalNode. Other element types are skipped.
		if (vNodes == null) return rcBounds;

		for (int j = 0; j < vNodes.size(); j++)
		{
			Object o = (Object)vNodes.elementAt(j);
			if (o instanceof GraphicalNode)
			{
				GraphicalNode gnKid = (GraphicalNode)o;
				if (rcBounds == null)
					rcBounds = gnKid.getBounds(dc);
				else
					rcBounds = CoreGraphicsUtils.getBoundingRect(rcBounds, gnKid.getBounds(dc));
			}
		}
		return rcBounds;
	}

	public Rectangle getBoundsOfEntitys(Vector vEntitys)
	{
		Rectangle rcBounds = null;
		// Returns null when the vector is null or empty or holds no GraphicalEntity. Callers must
		// check for null before using the result.
		if (vEntitys == null) return rcBounds;

		for (int j = 0; j < vEntitys.size(); j++)
		{
			Object o = (Object)vEntitys.elementAt(j);
			if (o instanceof GraphicalEntity)
			{
				GraphicalEntity geCurrent = (GraphicalEntity)o;
				if (rcBounds == null)
					rcBounds = geCurrent.getBounds(dc);
				else
					rcBounds = CoreGraphicsUtils.getBoundingRect(rcBounds, geCurrent.getBounds(dc));
			}
		}
		return rcBounds;
	}

	/** Return viewable area (or cmap bounds if encompassing JScrollviewport isn't found) */
	public Rectangle getViewableArea()
	{
		// Falls back to the component's own bounds when there is no containing scroll pane or it
		// has no viewport.
		Rectangle rcViewable = getBounds();

		JScrollPane cntObject = getContainingScrollPane();
		if (cntObject != null)
		{
			JViewport jv = cntObject.getViewport();
			if (jv != null)
			{
				rcViewable = jv.getViewRect();
			}
		}

		return rcViewable;
	}

	/*
	 * Removes 'gcConnection' and redraws 'gcNewConnection' in its place
	 */
	public Hashtable replaceConnection(GraphicalConnection gcConnection, GraphicalConnection gcNewConnection)
	{
		// The undo info comes only from removing the old connection. The new connection is just
		// redrawn here.
		Hashtable hUndoInfo = removeGraphicalEntity(gcConnection);
		redrawEntity(gcNewConnection);

		return hUndoInfo;
	}

	/*
		* Removes 'gnNodeToBeReplaced' and replaces it with 'gnNewNode'
		* Implied:  position of 'gnNewNode' is taken from 'gnNodeToBeReplaced'
		*/
	public Hashtable replaceNode(GraphicalNode gnNodeToBeReplaced, GraphicalNode gnNewNode)
	{
		Node ndToBeReplaced = gnNodeToBeReplaced.getNodeRef();
		Node ndNewNode = gnNewNode.getNodeRef();

		try
		{
			// A failure while copying the position is ignored, so the new node keeps whatever
			// position it already had.
			gnNewNode.setX(gnNodeToBeReplaced.getX());
			gnNewNode.setY(gnNodeToBeReplaced.getY());
		}
		catch (Exception exc)
		{
		}

		Enumeration enumIncoming = ndToBeReplaced.getIncomingConnectionRefs();
		while (enumIncoming.hasMoreElements())
		{
			Connection connCurrent = (Connection)enumIncoming.nextElement();
			GraphicalConnection gcCurrent = null;
			try
			{
				// The graphical rep is looked up in the old node's container. A connection with no
				// rep there is not moved to the new node.
				gcCurrent = (GraphicalConnection)connCurrent.getGraphicalRepRef(gnNodeToBeReplaced.getGraphicalContainerId());
			}
			catch (Exception exc)
			{
			}

			if (connCurrent != null && gcCurrent != null)
			{
				try
				{
					// For incoming connections only the second (target) end is re-pointed. The
					// model and graphical ends are both updated so they stay consistent.
					ndNewNode.addIncomingConnectionRef(connCurrent);
					connCurrent.setSecondNodeRef(ndNewNode);
					gcCurrent.setSecondGraphicalNodeRef(gnNewNode);
				}
				catch (Exception exc)
				{
				}
			}
		}
		// This clears every incoming ref, including those that were not moved above. It runs
		// before the old node is removed, so the removal no longer sees the re-pointed
		// connections.
		ndToBeReplaced.removeAllIncomingConnections();

		Enumeration enumOutgoing = ndToBeReplaced.getOutgoingConnectionRefs();
		while (enumOutgoing.hasMoreElements())
		{
			Connection connCurrent = (Connection)enumOutgoing.nextElement();

			GraphicalConnection gcCurrent = null;
			try
			{
				gcCurrent = (GraphicalConnection)connCurrent.getGraphicalRepRef(gnNodeToBeReplaced.getGraphicalContainerId());
			}
			catch (Exception exc)
			{
			}

			if (connCurrent != null && gcCurrent != null)
			{
				try
				{
					ndNewNode.addOutgoingConnectionRef(connCurrent);
					// For outgoing connections only the first (source) end is re-pointed.
					connCurrent.setFirstNodeRef(ndNewNode);
					gcCurrent.setFirstGraphicalNodeRef(gnNewNode);
				}
				catch (Exception exc)
				{
				}
			}
		}
		ndToBeReplaced.removeAllOutgoingConnections();

		// The new node joins the same big node as the node it replaces.
		if (gnNodeToBeReplaced.getNodeRef().getParentBigNodeRef() != null)
		{
			try
			{
				gnNodeToBeReplaced.getNodeRef().getParentBigNodeRef().addNodeToBigNode(gnNewNode.getNodeRef());
			}
			catch (Exception e)
			{
			}
		}

		// Removal happens only after all connections are re-pointed. Otherwise the old node would
		// still reference them when it is removed.
		Hashtable hInfo = removeGraphicalEntity(gnNodeToBeReplaced);
		redrawEntity(gnNewNode);

		return hInfo;
	}

	/**********************************
	// LASSO AND DRAG SELECTION
	***********************************/

	Polygon pSelectionBounds = null;

	public static final String LINK_CREATION = "link.creation";
	/**
	 * Signals that new background image initialization has been canceled.
	 */
	public static final String BG_CHANGE_CANCEL = "bg.change.cancel";
	public static final String BG_CHANGE_ACCEPT = "bg.change.accept";
	/**
	 * Signals that background image initialization dialog should be
	 * displayed.
	 */
	public static final String SHOW_INITIAL_BACKGROUND_HELP = "show.initial.background.help";


	public void startLassoSelection(int x, int y)
	{
		pSelectionBounds = new Polygon();
		pSelectionBounds.addPoint(x, y);
		// Lasso and drag share this flag and vCurrentEntitys, so only one selection mode can be
		// active at a time.
		bDragSelectionOn = true;
		_bEditInProgress = true;
	}

	public void stopLassoSelection()
	{
		bDragSelectionOn = false;
		pSelectionBounds = null;
		repaint();
		// Cleared so the next selection starts with no previous set. Without this, its first
		// update would toggle entities left over from this one.
		vCurrentEntitys.removeAllElements();
		_bEditInProgress = false;
	}

	public Hashtable updateLassoSelection(int x, int y)
	{
		Hashtable hTemp = new Hashtable(3);
		// Returns an empty table, never null, when no selection is active. This also guards
		// against the null polygon after a stop.
		if (!bDragSelectionOn) return hTemp;

		// Get rect of affected entities
		pSelectionBounds.addPoint(x, y);
		Rectangle rLasso = new Rectangle(pSelectionBounds.getBounds());

		// entities that entered or left the lasso since the last update
		Vector vNewEntitys = vCurrentEntitys;
		// The polygon is tested directly, so a non-rectangular lasso only picks up entities inside
		// its shape.
		vCurrentEntitys = getSelectableEntitiesIn(pSelectionBounds);
		GraphicalEntity geCurrent;
		for (int i = 0; i < vCurrentEntitys.size(); i++)
		{
			geCurrent = (GraphicalEntity)vCurrentEntitys.elementAt(i);
			// This builds the symmetric difference of the old and new sets. For example, old {A,B}
			// and new {B,C} leave {A,C}: A left and C entered, and both get toggled.
			if (vNewEntitys.contains(geCurrent))
				vNewEntitys.removeElement(geCurrent);
			else
				vNewEntitys.addElement(geCurrent);
		}

		if (!vNewEntitys.isEmpty())
		{
			// toggle selection of the affected entities
			for (int i = 0; i < vNewEntitys.size(); i++)
			{
				GraphicalEntity geCurrent2 = (GraphicalEntity)vNewEntitys.elementAt(i);

				Rectangle.Float rcRepaint = geCurrent2.getRepaintBounds(dc);
				// An entity with no repaint bounds is neither toggled nor added to the repaint
				// area.
				if (rcRepaint != null)
				{
					Rectangle2D.union(rLasso, rcRepaint, rLasso); // for selection rect
					Hashtable hInfoTemp = null;
					// Selection is toggled, not set. An entity that was already selected before
					// the lasso reached it becomes unselected on entry.
					if (isGraphicalEntitySelected(geCurrent2))
					{
						hInfoTemp = unSelectGraphicalEntity(geCurrent2);
					}
					else
					{
						hInfoTemp = selectGraphicalEntity(geCurrent2);
					}
					mergeHashtablesOfVectors(hInfoTemp, hTemp);
				}
			}

			if (hTemp != null && !hTemp.isEmpty())
			{
				// The listener is called only when at least one entity changed selection state.
				if (myCMapUpdateListener != null)
					myCMapUpdateListener.selectionChanged(_thisCMC, hTemp);
			}

		} // if entities affected
		// get selection rect
		rLasso.x -= 40;
		rLasso.y -= 40;
		rLasso.width += 80;
		rLasso.height += 80;
		repaint(MapToComponent(rLasso));

		return hTemp;
	}

	public void startDragSelection(int x, int y)
	{
		bDragSelectionOn = true;
		ptDragReference = new Point(x, y);
		// This is a separate Point because ptDragCurrent is mutated on every update, and the
		// reference corner must not move with it.
		ptDragCurrent = new Point(ptDragReference);
		_bEditInProgress = true;
	}

	public void stopDragSelection(int x, int y)
	{
		bDragSelectionOn = false;
		repaint();
		vCurrentEntitys.removeAllElements();
		ptDragReference = null;
		ptDragCurrent = null;
		_bEditInProgress = false;
	}

	public Hashtable updateDragSelection(int x, int y)
	{
		Hashtable hTemp = new Hashtable(3);
		if (!bDragSelectionOn) return hTemp;

		ptDragCurrent.x = x;
		ptDragCurrent.y = y;

		// The rectangle is built from the two corners, so dragging in any direction gives a
		// non-negative size.
		Rectangle rcSelectionBounds = CoreGraphicsUtils.getRectangleDefinedBy(ptDragReference, ptDragCurrent);

		Rectangle rcUpdateArea = new Rectangle(rcSelectionBounds);

		// entities that entered or left the selection rect since the last update
		Vector vNewEntitys = vCurrentEntitys;
		vCurrentEntitys = getSelectableEntitiesIn(rcSelectionBounds);
		GraphicalEntity geCurrent;
		for (int i = 0; i < vCurrentEntitys.size(); i++)
		{
			geCurrent = (GraphicalEntity)vCurrentEntitys.elementAt(i);
			// Same symmetric-difference step as the lasso: only entities that crossed the
			// rectangle edge since the last update are toggled.
			if (vNewEntitys.contains(geCurrent))
				vNewEntitys.removeElement(geCurrent);
			else
				vNewEntitys.addElement(geCurrent);
		}

		if (!vNewEntitys.isEmpty())
		{
			// toggle selection of the affected entities
			for (int i = 0; i < vNewEntitys.size(); i++)
			{
				GraphicalEntity geCurrent2 = (GraphicalEntity)vNewEntitys.elementAt(i);

				Rectangle.Float rcRepaint = geCurrent2.getRepaintBounds(dc);
				if (rcRepaint != null)
				{
					Rectangle2D.union(rcUpdateArea, rcRepaint, rcUpdateArea); // for selection rect
					Hashtable hInfoTemp = null;
					if (isGraphicalEntitySelected(geCurrent2))
					{
						hInfoTemp = unSelectGraphicalEntity(geCurrent2);
					}
					else
					{
						hInfoTemp = selectGraphicalEntity(geCurrent2);
					}
					mergeHashtablesOfVectors(hInfoTemp, hTemp);
				}
			}

			if (hTemp != null && !hTemp.isEmpty())
			{
				if (myCMapUpdateListener != null)
					myCMapUpdateListener.selectionChanged(_thisCMC, hTemp);
			}

		} // if entities affected
		// get selection rect
		rcUpdateArea.x -= 40;
		rcUpdateArea.y -= 40;
		rcUpdateArea.width += 80;
		rcUpdateArea.height += 80;
		repaint(MapToComponent(rcUpdateArea));

		return hTemp;
	}

	/**************************
	// NODE MERGING
	***************************/

	/** True if 'ndFrom' has an outgoing connection to 'ndTo' */
	public boolean connectionExistsFrom(Node ndFrom, Node ndTo)
	{
		boolean bResult = false;
		Connection connTemp = null;
		for (Enumeration e = ndFrom.getOutgoingConnectionRefs(); e.hasMoreElements(); )
		{
			connTemp = (Connection)e.nextElement();
			// Uses reference identity and looks only at ndFrom's outgoing list, so a connection
			// from ndTo back to ndFrom is not counted.
			if (connTemp.getSecondNodeRef() == ndTo)
			{
				bResult = true;
				break;
			}
		}
		return bResult;
	}


	/****************************
	 * Merges vNodesToMerge into gnBaseNodeUnderWhichAllOtherNodesMerged.
	 *
	 * Returns the added entities, the children of merged big nodes and
	 * the info on removed entities.
	 ****************************/
	public Hashtable mergeNodes(GraphicalNode gnBaseNodeUnderWhichAllOtherNodesMerged, Vector vNodesToMerge)
	{
		// Returns null, not an empty table, for null arguments.
		if (gnBaseNodeUnderWhichAllOtherNodesMerged == null || vNodesToMerge == null)
			return null;

		Node ndToRemain = gnBaseNodeUnderWhichAllOtherNodesMerged.getNodeRef();

		// To avoid duplicate transient links, need to check new links added to 'ndToRemain'
		// (If two parent nodes had reference to same resource, same weblink could be
		//  displayed for both merged nodes)
		Hashtable hAddedWebLinkIconsToBaseNode = new Hashtable(5);
		ResourceGroup rg;
		Enumeration enumParentRGs = ndToRemain.getAllResourceGroupRefs();

		GraphicalResourceGroup grgCurrent;

		while (enumParentRGs.hasMoreElements())
		{
			rg = (ResourceGroup)enumParentRGs.nextElement();
			try
			{
				grgCurrent = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
				// Keyed by icon name, so a merged node's resource group with the same icon name is
				// folded into the existing group rather than added again. Groups whose rep lookup
				// throws are skipped.
				hAddedWebLinkIconsToBaseNode.put(grgCurrent.getIconName(), grgCurrent);
			}
			catch (Exception exc)
			{
			}
		}

		Vector vNewWebLinkIcons = new Vector(vNodesToMerge.size() * 2);
		Vector vNewTransientWebLinkIcons = new Vector(11);

		Hashtable hBigNodeToBigNodesKids = new Hashtable(2);

		Hashtable hInfoToReturn = new Hashtable(11);
		// Callers read the result through these three keys. Renaming them changes the returned
		// contract.
		hInfoToReturn.put("added_normal_entities_key", vNewWebLinkIcons);
		hInfoToReturn.put("added_transient_entities_key", vNewTransientWebLinkIcons);
		hInfoToReturn.put("bignode_n_kids", hBigNodeToBigNodesKids);

		GraphicalNode gnCurrent = null;
		ResourceGroup rgCurrent = null;
		Node ndCurrent = null;
		// Repeat for each child in 'vNodesToMerge'
		Enumeration e = vNodesToMerge.elements();
		while (e.hasMoreElements())
		{
			gnCurrent = (GraphicalNode)e.nextElement();
			ndCurrent = gnCurrent.getNodeRef();

			//######### Base node isn't merged into itself
			if (ndCurrent == ndToRemain)
				continue;

			//############# RECREATE OUTGOING CONNECTIONS
			Enumeration enumOutgoing = ndCurrent.getOutgoingConnectionRefs();
			while (enumOutgoing.hasMoreElements())
			{

				Connection connCurrent = (Connection)enumOutgoing.nextElement();

				// CHECK FOR EXISTANCE OF DUPLICATE CONNECTION:
				// Can't have new connection pointing to existing node
				if (ndToRemain == connCurrent.getSecondNodeRef() ||
					connectionExistsFrom(ndToRemain, connCurrent.getSecondNodeRef()))
					continue;

				try
				{
					GraphicalConnection gcCurrent = (GraphicalConnection)connCurrent.getSelectedGraphicalRepRef();
					// A copy is attached to the base node. The original stays with ndCurrent,
					// which is removed at the end of this iteration.
					GraphicalConnection gcNew = (GraphicalConnection)gcCurrent.copyForGUICutCopyPaste(null);

					Connection connNewApplied = gcNew.getConnectionRef();
					connNewApplied.setFirstNodeRef(ndToRemain);
					connNewApplied.setSecondNodeRef(connCurrent.getSecondNodeRef());
					gcNew.setFirstGraphicalNodeRef(gnBaseNodeUnderWhichAllOtherNodesMerged);
					gcNew.setSecondGraphicalNodeRef(gcCurrent.getSecondGraphicalNodeRef());

					ndToRemain.addOutgoingConnectionRef(connNewApplied);
					// Both endpoints record the new connection so it is reachable from either
					// node.
					connNewApplied.getSecondNodeRef().addIncomingConnectionRef(connNewApplied);

					_gcm.getConceptMapRef().addConnectionRef(connNewApplied);

					try
					{
						// A rep that is already registered is ignored.
						connNewApplied.addGraphicalRepRef(_gcm, gcNew);
					}
					catch (DuplicateElementXcp duplicateElInGlobalIntList)
					{
					}

					vNewWebLinkIcons.add(gcNew);
					addGraphicalEntityToHashtable(gcNew);

				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}

			//############# RECREATE INCOMING CONNECTIONS
			Enumeration enumIncoming = ndCurrent.getIncomingConnectionRefs();
			while (enumIncoming.hasMoreElements())
			{
				Connection connCurrent = (Connection)enumIncoming.nextElement();

				// CHECK FOR EXISTANCE OF DUPLICATE CONNECTION:
				// Can't have new connection pointing from a node already connected to the base node
				if (ndToRemain == connCurrent.getFirstNodeRef() ||
					connectionExistsFrom(connCurrent.getFirstNodeRef(), ndToRemain))
					continue;

				try
				{
					GraphicalConnection gcCurrent = (GraphicalConnection)connCurrent.getSelectedGraphicalRepRef();
					GraphicalConnection gcNew = (GraphicalConnection)gcCurrent.copyForGUICutCopyPaste(null);

					Connection connNewApplied = gcNew.getConnectionRef();
					connNewApplied.setFirstNodeRef(connCurrent.getFirstNodeRef());
					connNewApplied.setSecondNodeRef(ndToRemain);
					gcNew.setFirstGraphicalNodeRef(gcCurrent.getFirstGraphicalNodeRef());
					gcNew.setSecondGraphicalNodeRef(gnBaseNodeUnderWhichAllOtherNodesMerged);

					connNewApplied.getFirstNodeRef().addOutgoingConnectionRef(connNewApplied);
					ndToRemain.addIncomingConnectionRef(connNewApplied);

					_gcm.getConceptMapRef().addConnectionRef(connNewApplied);
					try
					{
						connNewApplied.addGraphicalRepRef(_gcm, gcNew);
					}
					catch (DuplicateElementXcp duplicateElInGlobalIntList)
					{
					}

					vNewWebLinkIcons.add(gcNew);
					addGraphicalEntityToHashtable(gcNew);

				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}

			//############ RECREATE PARENT INTERNAL LINKS
			Enumeration enumResGroups = ndCurrent.getAllResourceGroupRefs();

			while (enumResGroups.hasMoreElements())
			{
				rgCurrent = (ResourceGroup)enumResGroups.nextElement();

				GraphicalResourceGroup gri = null;
				try
				{
					GraphicalResourceGroup grgCurrent2 = (GraphicalResourceGroup)rgCurrent.getSelectedGraphicalRepRef();

					// check if icon exists in 'hAddedWebLinkIconsToBaseNode'
					gri = (GraphicalResourceGroup)hAddedWebLinkIconsToBaseNode.get(grgCurrent2.getIconName());

					if (gri != null)
					{
						// add any unique internal links to current icon
						Enumeration enumLinks = gri.getResourceGroupRef().getAllResourceLinkRefs();
						// Names are collected once, before any links are copied. Duplicates are
						// judged by the toString of the resource reference.
						Vector vResourceRefNames = new Vector(5);
						while (enumLinks.hasMoreElements())
							vResourceRefNames.add(((ResourceLink)enumLinks.nextElement()).getResourceReferenceRef().toString());

						enumLinks = rgCurrent.getResourceLinkRefs();
						ResourceLink rlTemp = null;
						while (enumLinks.hasMoreElements())
						{
							rlTemp = (ResourceLink)enumLinks.nextElement();
							if (!vResourceRefNames.contains(rlTemp.getResourceReferenceRef().toString()))
							{
								try
								{
									GraphicalResourceLink grlNew = (GraphicalResourceLink)((GraphicalResourceLink)rlTemp.getSelectedGraphicalRepRef()).copyForGUICutCopyPaste(null);
									ResourceLink rlNew = grlNew.getResourceLinkRef();
									grlNew.setGraphicalResourceGroupRef(gri);
									rlNew.setResourceGroupRef(gri.getResourceGroupRef());
									gri.getResourceGroupRef().addResourceLinkRef(rlNew);
									vNewWebLinkIcons.add(grlNew);
									addGraphicalEntityToHashtable(grlNew);
								}
								catch (Exception excignore)
								{
								}
							}
						}

						enumLinks = rgCurrent.getTransientResourceLinkRefs();
						rlTemp = null;
						while (enumLinks.hasMoreElements())
						{
							rlTemp = (ResourceLink)enumLinks.nextElement();
							if (!vResourceRefNames.contains(rlTemp.getResourceReferenceRef().toString()))
							{
								try
								{
									GraphicalResourceLink grlNew = (GraphicalResourceLink)((GraphicalResourceLink)rlTemp.getSelectedGraphicalRepRef()).copyForGUICutCopyPaste(null);
									ResourceLink rlNew = grlNew.getResourceLinkRef();
									grlNew.setGraphicalResourceGroupRef(gri);
									rlNew.setResourceGroupRef(gri.getResourceGroupRef());
									gri.getResourceGroupRef().addTransientResourceLinkRef(rlNew);
									vNewTransientWebLinkIcons.add(grlNew);
									addGraphicalEntityToHashtable(grlNew);
								}
								catch (Exception excignore)
								{
								}
							}
						}

						// When the matched group now has links and ndCurrent holds it as
						// transient, the group is switched to a regular group on ndCurrent.
						if (gri.getResourceGroupRef().getResourceLinkCount() > 0 && ndCurrent.containsTransientResourceGroup(gri.getResourceGroupRef().getId()))
						{
							try
							{
								ndCurrent.removeTransientResourceGroup(gri.getResourceGroupRef().getId());
								ndCurrent.addResourceGroupRef(gri.getResourceGroupRef());
							}
							catch (Exception exc)
							{
							}
						}
					}
					else // GraphicalResourceGroup 'gri' is new
					{
						//#### ADD ICON TO BASE NODE
						GraphicalResourceGroup grgNew = (GraphicalResourceGroup)grgCurrent2.copyForGUICutCopyPaste(null);
						ResourceGroup rgRefNew = grgNew.getResourceGroupRef();
						rgRefNew.setNodeRef(ndToRemain);
						grgNew.setGraphicalNodeRef(gnBaseNodeUnderWhichAllOtherNodesMerged);

						// add GraphicalResourceGroup to _gcm
						try
						{
							rgRefNew.addGraphicalRepRef(_gcm, grgNew);
						}
						catch (DuplicateElementXcp duplicateElInGlobalIntList)
						{
						}

						// The copied group keeps the transient or regular status of its source
						// group.
						if (ndCurrent.containsTransientResourceGroup(rgCurrent.getId()))
						{
							ndToRemain.addTransientResourceGroupRef(rgRefNew);
							vNewTransientWebLinkIcons.add(grgNew);

						}
						else
						{
							ndToRemain.addResourceGroupRef(rgRefNew);
							vNewWebLinkIcons.add(grgNew);
						}

						// Registered so that later merged nodes with the same icon name merge into
						// this group instead of creating another.
						hAddedWebLinkIconsToBaseNode.put(grgNew.getIconName(), grgNew);
						addGraphicalEntityToHashtable(grgNew);

					}
				}
				catch (Exception exc)
				{
				}
			}

			//########## END RECREATING INTERNAL LINKS

			if (ndCurrent.isBigNode())
			{
				//#### CHILDREN OF THE CURRENT BIG NODE THAT AREN'T MERGED THEMSELVES
				// MOVE INTO THE BASE NODE; THE OTHERS ARE REMOVED FROM THE BIG NODE
				Enumeration enumBNKids = ndCurrent.getNodeWithinBigNodeRefs();

				Vector vBigNodesKidsToCheck = new Vector(5); // all children of the big node
				Vector vBigNodesKidsThatOverlap = new Vector(5); // children not in 'vNodesToMerge'

				while (enumBNKids.hasMoreElements())
				{
					Node ndCurrentBNChild = (Node)enumBNKids.nextElement();
					try
					{
						GraphicalNode gnBNChild = (GraphicalNode)ndCurrentBNChild.getSelectedGraphicalRepRef();
						vBigNodesKidsToCheck.add(gnBNChild);

						// Children that are not themselves being merged move into the base node.
						// Children that are being merged are only detached from this big node.
						if (!vNodesToMerge.contains(gnBNChild))
							vBigNodesKidsThatOverlap.add(gnBNChild);
					}
					catch (Exception drc)
					{
						drc.printStackTrace();
					}
				}

				if (!vBigNodesKidsToCheck.isEmpty())
				{
					// Every child of each merged big node is recorded under "bignode_n_kids",
					// whether it moved or was detached.
					hBigNodeToBigNodesKids.put(gnCurrent, vBigNodesKidsToCheck);

					Enumeration enumCheckNodeNewParentsRemove = vBigNodesKidsToCheck.elements();
					while (enumCheckNodeNewParentsRemove.hasMoreElements())
					{
						GraphicalNode gnChildOfBigRemoveNode = (GraphicalNode)enumCheckNodeNewParentsRemove.nextElement();

						if (vBigNodesKidsThatOverlap.contains(gnChildOfBigRemoveNode))
						{
							// ADD NODE TO MERGED NODE
							try
							{
								ndToRemain.addNodeToBigNode(gnChildOfBigRemoveNode.getNodeRef());
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}
						}
						else
						// REMOVE NODE FROM BIG NODE
							try
							{
								ndCurrent.removeNodeFromBigNode(gnChildOfBigRemoveNode.getNodeRef().getId());
							}
							catch (ItemNotFoundXcp nfe)
							{
								nfe.printStackTrace();
							}
					}
				}

			}

			// REMOVE NODE
			removeGraphicalEntity(gnCurrent, hInfoToReturn);

		} // end loop through nodes to merge

		// All merged nodes removed
		redrawAll();

		return hInfoToReturn;
	}
}

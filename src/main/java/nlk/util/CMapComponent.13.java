package nlk.util;

import core.base.CoreView;
import core.base.CoreWnd;
import core.util.I18N;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyListener;
import java.awt.im.InputMethodRequests;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeListener;
import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.cmap.CMapEditPreferencesPanel;
import nlk.cmap.CMapViewerMod;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

import us.ihmc.ds.spatialIndex.Simple2DRTree;


public class CMapComponent extends LayerComponent implements ChangeListener, java.awt.image.ImageObserver {
    
/**
 * Reverses every connection attached to the node, both outgoing and incoming. It throws
 * ItemNotFoundXcp when the node has none. On InvalidParameterXcp it rethrows only after undoing
 * the reversals already done.
 */
public void reverseConnectionDirection(GraphicalNode gnInvert) throws InvalidParameterXcp, ItemNotFoundXcp {

		Node nInvert = gnInvert.getNodeRef();
		Vector vecRReversedConnections = new Vector(3);
		Enumeration eConnections = null;
		// Both connection lists are copied first because each reversal moves the connection
		// between the node's incoming and outgoing lists while they would still be enumerated.
		Vector vecRConnectionsToReverse = new Vector(11);
		try {
			eConnections = nInvert.getOutgoingConnectionRefs();
			while ( eConnections.hasMoreElements() ) {
				vecRConnectionsToReverse.add(eConnections.nextElement());
			}
			eConnections = nInvert.getIncomingConnectionRefs();
			while ( eConnections.hasMoreElements() ) {
				vecRConnectionsToReverse.add(eConnections.nextElement());
			}
			GraphicalConnection gContoRev;
			eConnections = vecRConnectionsToReverse.elements();
			while ( eConnections.hasMoreElements() ) {
				gContoRev = (GraphicalConnection) ((Connection) eConnections.nextElement()).getGraphicalRepRef(_gcm.getId());
				reverseConnectionDirection(gContoRev);
				vecRReversedConnections.addElement(gContoRev);
			}
		} catch ( InvalidParameterXcp ipx ) {
			// undo the connections already reversed
			for (int i = 0; i < vecRReversedConnections.size(); i++) {
				// Reversal is its own inverse, so reversing again undoes it. Failures here are
				// ignored so the original exception still reaches the caller.
				try {
					reverseConnectionDirection((GraphicalConnection) vecRReversedConnections.elementAt(i));
				} catch (Exception e) {}
			}
			throw ipx;
		}
		// Reached only without an exception, so empty means the node had no connections.
		if ( vecRReversedConnections.isEmpty() ) {
			throw new ItemNotFoundXcp("no Connections to reverse.");
		}
	}

	/**
	 * Swaps the two ends of one connection, along with their graphical nodes and control point
	 * order, and moves it from the old first node's outgoing list to its incoming list (and the
	 * reverse for the other node). Any failure surfaces as InvalidParameterXcp("gcon"), and the
	 * entity is redrawn only on success.
	 */
	public void reverseConnectionDirection(GraphicalConnection c) throws InvalidParameterXcp {

		try {
			Connection cOrig = c.getConnectionRef();
			// placeholder node so the two ends can be swapped
			Concept cBogus = new Concept();
			Node nNewIncominging = cOrig.getFirstNodeRef();
			Node nNewOutgoing = cOrig.getSecondNodeRef();
			GraphicalNode gnFirst = c.getFirstGraphicalNodeRef();
			GraphicalNode gnSecond = c.getSecondGraphicalNodeRef();
			int iFirst = c.getFirstNodeConnectionPointPos();
			int iSecond = c.getSecondNodeConnectionPointPos();
                        // Pre-swapping here cancels the swap at the setters below. With explicit
                        // placement allowed, the positions travel with their nodes (first 2,
                        // second 5 becomes first 5, second 2). Otherwise each end keeps its slot's
                        // old value (first stays 2, second stays 5).
                        if(!CMapEditPreferencesPanel._bAllowExplicitConnectionEndPointPlacement) {
                            int iTmp = iFirst;
                            iFirst = iSecond;
                            iSecond = iTmp;
                        }
			Enumeration eCPs = c.getControlPointRefs();
			Vector vecRCPs = new Vector(3);
			while ( eCPs.hasMoreElements() ) {
				vecRCPs.add(eCPs.nextElement());
			}
			try {
				// The first end is parked on the placeholder before the second end takes the old
				// first node, so the connection never has the same node at both ends mid-swap.
				cOrig.setFirstNodeRef(cBogus);
				cOrig.setSecondNodeRef(nNewIncominging);
				cOrig.setFirstNodeRef(nNewOutgoing);
				c.setFirstGraphicalNodeRef(gnSecond);
				c.setSecondGraphicalNodeRef(gnFirst);
				c.setFirstNodeConnectionPointPos(iSecond);
				c.setSecondNodeConnectionPointPos(iFirst);
				c.removeAllControlPoints();
				ExtPoint epTmp;
				// Control points are re-added back to front so the path runs from the new first
				// node, e.g. A,B,C becomes C,B,A.
				for (int i = vecRCPs.size() - 1; i >= 0; i--) {
					epTmp = (ExtPoint)vecRCPs.elementAt(i);
					c.addControlPointRef(epTmp);
				}
				nNewIncominging.removeOutgoingConnection(cOrig.getId());
				nNewIncominging.addIncomingConnectionRef(cOrig);
				nNewOutgoing.removeIncomingConnection(cOrig.getId());
				nNewOutgoing.addOutgoingConnectionRef(cOrig);
			} catch ( Exception e ) {
                            e.printStackTrace();
				try {
					cOrig.setFirstNodeRef(cBogus);
					cOrig.setSecondNodeRef(nNewOutgoing);
					cOrig.setFirstNodeRef(nNewIncominging);
					c.setFirstGraphicalNodeRef(gnFirst);
					c.setSecondGraphicalNodeRef(gnSecond);
					c.setFirstNodeConnectionPointPos(iFirst);
					c.setSecondNodeConnectionPointPos(iSecond);
					c.removeAllControlPoints();
					ExtPoint epTmp;
					for(int i = 0; i < vecRCPs.size(); i++) {
						epTmp = (ExtPoint)vecRCPs.elementAt(i);
						c.addControlPointRef(epTmp);
					}
				} catch (Exception ex) {}
				throw new InvalidParameterXcp("gcon");
			}
		} catch (Exception e) {
			throw new InvalidParameterXcp("gcon");
		}
		redrawEntity(c);
	}
        
	/**
	 * Scrolls so the map point sits mid-viewport, clamped to the component's edges. With a
	 * component width of 1000 and a view width of 400, x=900 gives min(700, 600)=600, and x=100
	 * gives -100, raised to 0.
	 */
	public void centerInViewableArea(int x, int y) {

		// Computed outside the try so the error message can report it.
		Point ptCenter = MapToComponent(x, y);
		try {
			Rectangle rViewport = getBounds();
			JScrollPane jspContainer = getContainingScrollPane();
			JViewport jvThis = jspContainer.getViewport();
			Rectangle rVisibleViewArea = jvThis.getViewRect();
			int xPos, yPos;
			xPos = Math.min(ptCenter.x - (rVisibleViewArea.width / 2),
                                rViewport.width - rVisibleViewArea.width);
			yPos = Math.min(ptCenter.y - (rVisibleViewArea.height / 2),
                                rViewport.height - rVisibleViewArea.height);
			jvThis.setViewPosition(new Point(Math.max(0, xPos), Math.max(0, yPos)));
			jspContainer.invalidate();
			jspContainer.repaint();
			jspContainer.setVisible(false);
			jspContainer.setVisible(true);
			requestFocus();
		} catch ( Exception e ) {
			System.out.println("Exception trying to center ("+ ptCenter.x +"," + ptCenter.y +
                                ") in viewable area:");
			e.printStackTrace();
		}
	}
        
	/**
	 * Like the two-argument form but first applies scale d, and it does not request focus. The
	 * size is divided by the old factor before _dScaleFactor is replaced, e.g. width 800 at 1.0
	 * becomes 1200 at 1.5. An equal factor leaves the size untouched.
	 */
	public void centerInViewableArea(int x, int y, double d) {

		if ( _dScaleFactor != d ) {
			Dimension dSize = getSize();
			dSize.width = (int) (((double) dSize.width / _dScaleFactor) * d);
			dSize.height = (int) (((double) dSize.height / _dScaleFactor) * d);
			_dScaleFactor = d;
			setSize(dSize);
		}

		Point ptCenter = MapToComponent(x, y);
		try {
			Rectangle rViewport = getBounds();
			JScrollPane jspContainer = getContainingScrollPane();
			JViewport jvThis = jspContainer.getViewport();
			Rectangle rVisibleViewArea = jvThis.getViewRect();
			int xPos, yPos;
			xPos = Math.min(ptCenter.x - (rVisibleViewArea.width / 2),
                                rViewport.width - rVisibleViewArea.width);
			yPos = Math.min(ptCenter.y - (rVisibleViewArea.height / 2),
                                rViewport.height - rVisibleViewArea.height);
			jvThis.setViewPosition(new Point(Math.max(0, xPos), Math.max(0, yPos)));
			jspContainer.invalidate();
			jspContainer.repaint();
			jspContainer.setVisible(false);
			jspContainer.setVisible(true);
		} catch ( Exception e ) {
			System.out.println("Exception trying to center ("+ ptCenter.x +"," + ptCenter.y +
                                ") in viewable area:");
			e.printStackTrace();
		}
	}

	protected boolean bShowInitialBackgroundHelp = true;
        
	public void setShowInitialBackgroundHelp(boolean b) {
		bShowInitialBackgroundHelp = b;
	}
	
	protected static String createConceptHelpLine1 = "";
	protected static String createConceptHelpLine2 = "()";
	protected static String createConceptHelpLine3 = "";
	protected static String createLinkHelpLine1 = "(Select the above Concept and)";
	protected static String createLinkHelpLine2 = "(Type to change its text or)";
	protected static String createLinkHelpLine3 = "(click & drag the arrow above it to make a link)";

	public boolean bRepositioningBackground = false;
	protected boolean bDragSelectionOn = false;
	protected Point ptDragReference = null;
	protected Point ptDragCurrent = null;

	protected Vector vCurrentEntitys = new Vector(11);

	protected GraphicalConceptMap _gcm;
	protected Vector _vSelectedGraphicalEntitys = new Vector(5);


	protected Hashtable _htGEsSelectedByName = new Hashtable(3);





	public DrawingContext getDrawingContext() {
		return dc;
	}

	/**
	 * Static, so it applies to every CMapComponent and is forwarded to GraphicalNode.
	 */
	public static void setAntiAlias(boolean b) {
		bAntialias = b;
		GraphicalNode.setAntiAlias(bAntialias);
	}

	public static boolean isAntiAlias() {
		return bAntialias;
	}
        
	public Enumeration getAllGraphicalEntitys() {
		return _htGraphicalEntitys.elements();
	}

	protected static boolean bAntialias = true;

	protected int _editMode = 0;
	protected Vector _editModeModuleList = null;
	protected CMapEventAuthenticator _editModeCmapEventAuthenticator = null;





	public void setEditMode(int i) {
		_editMode = i;
	}

	public int getEditMode() {
		return _editMode;
	}

	public void setEditModeModuleList(Vector v) {
		_editModeModuleList = v;
	}

	public Vector getEditModeModuleList() {
		return _editModeModuleList;
	}

	public void setEditModeCMapEventAuthenticator(CMapEventAuthenticator cea) {
		_editModeCmapEventAuthenticator = cea;
	}

	public CMapEventAuthenticator getEditModeCMapEventAuthenticator() {
		return _editModeCmapEventAuthenticator;
	}




	protected GraphicalEntity _geLastFocusOfMouse = null;

	public GraphicalEntity getLastFocusOfMouseEvent() {
		return _geLastFocusOfMouse;
	}

	protected void setLastFocusOfMouseEvent(GraphicalEntity ge) {
		_geLastFocusOfMouse = ge;
	}

	public boolean isEditInProgress() {
		return _bEditInProgress;
	}

	/**
	 * Each call replaces the listener and builds a new DropTarget on this component.
	 */
	public void setDropTarget(CMapListener cml) {
		_dropListener = cml;
		_dropTarget = new DropTarget(this, _dropListener);
	}
        
	transient CMapUpdateListener myCMapUpdateListener = null;


	protected DrawingContext dc = new DrawingContext();

	protected boolean _bConsumeTabs = true;

	transient java.awt.event.KeyListener myKeyListener = null;

	protected TextEditHandler _txtEditHandler = null;

	protected boolean _bEnableMiniBar = true;

	protected static javax.swing.ImageIcon minibar = null;

	protected java.awt.Rectangle _rMiniBarBounds = null;

	protected GraphicalConnection _geNewConnection = null;

	protected CMapListener _cml = null;

	static protected javax.swing.ImageIcon _check = null;

	protected java.awt.Rectangle _rCheckBounds = null;

	static protected javax.swing.ImageIcon _cancel = null;

	protected java.awt.Rectangle _rCancelBounds = null;

	protected boolean _bAnimate = true;

	protected DropTarget _dropTarget = null;

	protected CMapListener _dropListener = null;

	protected boolean _bHaveFocus = false;

	protected static boolean _bDrawNodeCtrlPts = true;

	public static void setDrawNodeCtrlPts(boolean b) {
		_bDrawNodeCtrlPts = b;
	}
        
	protected Simple2DRTree _entitySearchTree = null;

	GraphicalEntity _highlightge = null;
	int _highlightgeCtrlPt = -1;

	
	protected Hashtable _htGraphicalEntitys = new Hashtable(11);
	
	protected CoreWnd _coreWnd = null;
	
	protected CoreView _coreView = null;

	protected javax.swing.JScrollPane _scrollpane = null;

	protected CMapComponent _thisCMC = this;

	protected CMapViewerMod _viewerMod = null;

	private java.awt.im.InputMethodRequests inputMethodRequestsHandler;




	public void setViewerModule(CMapViewerMod cmvm) {
		_viewerMod  = cmvm;
	}

	protected static I18N _i18N = null;
	protected double _dScaleFactor = 1.0;

	protected double _dTransX = 0.0;

	protected double _dTransY = 0.0;

	protected boolean _bEditInProgress = false;
	
	public static int _iFromPos = 0;
	
	public static int _iToPos = 0;

}

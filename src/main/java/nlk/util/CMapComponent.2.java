package nlk.util;

import core.base.CoreView;
import core.base.CoreWnd;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.im.InputMethodRequests;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalResourceGroup;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Swing canvas for one concept map. Entities live in _htGraphicalEntitys in map coordinates and
 * are drawn through dc, scaled by _dScaleFactor and shifted by _dTransX/_dTransY. The component
 * also tracks the enclosing scroll pane's viewport.
 */
public class CMapComponent extends LayerComponent implements ChangeListener, ImageObserver {

	private FocusListener _focusListener = null;
	private MouseListener _mouseListener = null;
	public GraphicalResourceGroup _grgListVisible = null;

	public ComponentListener _ResLinkParentWndListener = null;
	public ChangeListener _ResLinkScrollPaneChangeListener = null;
	public ComponentListener _viewportResizeListener = null;

	protected Vector vCurrentEntitys = new Vector(11);

	protected GraphicalConceptMap _gcm;

	protected Vector _vSelectedGraphicalEntitys = new Vector(5); 
	protected Hashtable _htGEsSelectedByName = new Hashtable(3);

	protected GraphicalEntity _geLastFocusOfMouse = null;

	transient CMapUpdateListener myCMapUpdateListener = null;
	protected DrawingContext dc = new DrawingContext();

	protected boolean _bConsumeTabs = true;

	transient KeyListener myKeyListener = null;

	protected TextEditHandler _txtEditHandler = null;

	protected GraphicalConnection _geNewConnection = null;
	protected CMapListener _cml = null;

	protected DropTarget _dropTarget = null;
	protected CMapListener _dropListener = null;

	GraphicalEntity _highlightge = null;

	protected Hashtable _htGraphicalEntitys = new Hashtable(11);

	protected CoreWnd _coreWnd = null;
	protected CoreView _coreView = null;
	protected JScrollPane _scrollpane = null;

	protected CMapComponent _thisCMC = this;

	private InputMethodRequests inputMethodRequestsHandler;

	protected double _dScaleFactor = 1.0;
	protected double _dTransX = 0.0;
	protected double _dTransY = 0.0;

	/**
	 * Entities are resolved in two passes over vGEs. Non-connections go first, then connections,
	 * and null entries are skipped in both.
	 */
	public void ConvertIDsToRefs(Vector vGEs) throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

		Hashtable htGraphicalEntitysIdObject = generateIdObjectHashtable(_gcm,null,false);

		Enumeration e2 = vGEs.elements();
		while (e2.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e2.nextElement();
			// Every entity and its referenced entity are registered before any resolving, so
			// references between entries of vGEs resolve whatever their order.
			htGraphicalEntitysIdObject.put(geCur.getIdNonTransient().toString(),geCur);
			htGraphicalEntitysIdObject.put(geCur.getEntityRefNonTransient().getIdNonTransient().toString(),geCur.getEntityRefNonTransient());
		}

		Enumeration e = vGEs.elements();

		Vector vBadGEs = new Vector(11);

		while (e.hasMoreElements()) {
			Object oCur = (Object) e.nextElement();

			if (oCur==null) continue;
			if (oCur instanceof GraphicalConnection) continue;

			GraphicalEntity geCur = (GraphicalEntity) oCur;

			geCur.ConvertIDsToRefs(htGraphicalEntitysIdObject,vBadGEs);

			//register the entity's own ids so that later entries can be resolved to it
			generateIdObjectHashtable(geCur,htGraphicalEntitysIdObject,true);
		}

		//connections are resolved last, once the nodes they join are known
		Enumeration eConns = vGEs.elements();
		while (eConns.hasMoreElements()) {
			Object oCur = (Object) eConns.nextElement();

			if (oCur==null) continue;
			if (oCur instanceof GraphicalConnection==false) continue;

			GraphicalEntity geCur = (GraphicalEntity) oCur;

			geCur.ConvertIDsToRefs(htGraphicalEntitysIdObject,vBadGEs);

			geCur.updateTransients();
		}
	}

	private final int BOUNDING_SELECTION_SIZE = 1;

	/**
	 * Returns the visible entities lying wholly inside polygon. A visible GraphicalConceptMap is
	 * always included.
	 */
	public Vector getSelectableEntitiesIn(Polygon polygon) {
		Vector vFound = new Vector(11);
		Object oCur = null;
		Object oShape = null;
		Object oBounds = null;
		System.currentTimeMillis();
		Enumeration e = _htGraphicalEntitys.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e.nextElement();
			if (!geCur.isVisible()) continue;
			if (geCur instanceof GraphicalConceptMap) {
				vFound.addElement(geCur);
				continue;
			}
			// The bounds test is a cheap filter run before the exact area tests below.
			Rectangle bounds = geCur.getShape(dc).getBounds();
			//give flat bounds a minimal extent so containment can be tested
			if (bounds.height == 0) {
				// An entity whose bounds are empty in both directions is never selected.
				if (bounds.width == 0) continue;
				// For example, bounds (10,20,30,0) become (10,20,30,1), so a horizontal line can
				// still be contained.
				bounds.height = BOUNDING_SELECTION_SIZE;
			} else if (bounds.width == 0) {
				bounds.width = BOUNDING_SELECTION_SIZE;
			}
			if (!polygon.contains(bounds)) continue;

			if (geCur instanceof GraphicalConnection) {
				int iAllInside = 1;
				double[] coords = new double[6];
				int iUnused = 0;
				Point ptLast = new Point(0, 0);
				Shape shape = ((GraphicalConnection) geCur).getShape(dc);
				// A connection whose shape is not a GeneralPath is never added.
				if (shape instanceof GeneralPath) {
					PathIterator pathIterator = ((GeneralPath) shape).getPathIterator(new AffineTransform());
					while (!pathIterator.isDone()) {
						int segType = pathIterator.currentSegment(coords);
						// SEG_CLOSE ends the walk, and connections that passed every segment so
						// far are kept.
						if (segType == PathIterator.SEG_CLOSE) {
							System.out.println("SEG_CLOSE");
							break;
						}
						if (segType == PathIterator.SEG_CUBICTO) {
							System.out.println("SEG_CUBICTO");
						} else if (segType == PathIterator.SEG_LINETO) {
							//thin band around the line segment, which must lie fully inside the polygon
							Polygon polyBand = new Polygon();
							int yOffA = 0;
							int yOffB = 0;
							int xOffA = 0;
							int xOffB = 0;
							// The band is offset 1 pixel to each side of the segment. From (0,0)
							// to (10,0) only x changes, so the corners are
							// (0,-1),(0,1),(10,1),(10,-1). A diagonal segment gets both x and y
							// offsets.
							if (ptLast.x != coords[0]) {
								if (ptLast.x < coords[0]) {
									yOffA = -1;
									yOffB = 1;
								} else {
									yOffA = 1;
									yOffB = -1;
								}
							}
							if (ptLast.y != coords[1]) {
								if (ptLast.y < coords[1]) {
									xOffA = 1;
									xOffB = -1;
								} else {
									xOffA = -1;
									xOffB = 1;
								}
							}
							polyBand.addPoint(ptLast.x + xOffA, ptLast.y + yOffA);
							polyBand.addPoint(ptLast.x + xOffB, ptLast.y + yOffB);
							polyBand.addPoint((int) coords[0] + xOffB, (int) coords[1] + yOffB);
							polyBand.addPoint((int) coords[0] + xOffA, (int) coords[1] + yOffA);
							Area areaPoly = new Area(polygon);
							Area areaBand = new Area(polyBand);
							// Whatever remains of the band after removing the polygon lies outside
							// it. One such segment rejects the whole connection.
							areaBand.subtract(areaPoly);
							if (!areaBand.isEmpty()) {
								iAllInside = 0;
								break;
							}
							// The next segment starts where this one ended.
							ptLast.x = (int) coords[0];
							ptLast.y = (int) coords[1];
						} else if (segType == PathIterator.SEG_MOVETO) {
							ptLast.x = (int) coords[0];
							ptLast.y = (int) coords[1];
						} else if (segType == PathIterator.SEG_QUADTO) {
							System.out.println("SEG_QUADTO");
						}
						pathIterator.next();
					}
					if (iAllInside != 0) {
						vFound.addElement(geCur);
					}
				}
				continue;
			}

			// A node counts as inside only when no part of its shape is left after removing the
			// polygon.
			Shape shape = geCur.getShape(dc);
			Area areaPoly = new Area(polygon);
			Area areaShape = new Area(shape);
			areaShape.subtract(areaPoly);
			if (areaShape.isEmpty()) {
				vFound.addElement(geCur);
			}
		}
		System.currentTimeMillis();
		return vFound;
	}

	/**
	 * Unlike the polygon variant, this selects any visible entity that merely overlaps rect.
	 * Connections use their own intersects test instead of their bounds.
	 */
	public Vector getSelectableEntitiesIn(Rectangle rect) {
		Vector vFound = new Vector(11);
		Object oCur = null;
		Object oShape = null;
		System.currentTimeMillis();
		Enumeration e = _htGraphicalEntitys.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e.nextElement();
			Rectangle bounds = geCur.getBounds(dc);
			if (!geCur.isVisible()) continue;
			if (!(geCur instanceof GraphicalConnection)) {
				// computeIntersection writes the overlap into bounds and sets it to zero width
				// when the rectangles do not meet.
				SwingUtilities.computeIntersection(rect.x, rect.y, rect.width, rect.height, bounds);
				if (bounds.width != 0) {
					vFound.addElement(geCur);
				}
				continue;
			}
			if (((GraphicalConnection) geCur).intersects(dc, rect)) {
				vFound.addElement(geCur);
			}
		}
		System.currentTimeMillis();
		return vFound;
	}

	public void setContainingCoreWnd(CoreWnd wnd) {
		_coreWnd = wnd;
	}

	public CoreWnd getContainingCoreWnd() {
		return _coreWnd;
	}

	public void setContainingCoreView(CoreView view) {
		_coreView = view;
	}

	public CoreView getContainingCoreView() {
		return _coreView;
	}

	/**
	 * Only one scroll pane is watched. This component stops listening to the old viewport's
	 * changes first, and passing null just detaches.
	 */
	public void setContainingScrollPane(JScrollPane pane) {
		if (_scrollpane!=null) {
			_scrollpane.getViewport().removeChangeListener(this);
		}
		_scrollpane = pane;
		if (_scrollpane==null) return;

		//grow the component so it always covers the visible area of the viewport
		_scrollpane.getViewport().addComponentListener(_viewportResizeListener = new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				Rectangle viewRect = ((JViewport) evt.getComponent()).getViewRect();
				Dimension size = CMapComponent.this.getSize();
				int iGrow = 0;
				if (viewRect.x + viewRect.width > size.width) {
					size.width = viewRect.x + viewRect.width;
					iGrow = 1;
				}
				if (viewRect.y + viewRect.height > size.height) {
					size.height = viewRect.y + viewRect.height;
					iGrow = 1;
				}
				if (iGrow != 0) {
					CMapComponent.this.setSize(size);
				}
			}
		});
		_scrollpane.getViewport().addChangeListener(this);
	}

	/**
	 * Copies the visible area into the map and grows the component to cover it.
	 */
	public void stateChanged(ChangeEvent evt) {
		Rectangle viewRect = ((JViewport) evt.getSource()).getViewRect();
		// An empty view rect, as seen before layout, is ignored so the stored viewport values are
		// not overwritten with zeros.
		if (viewRect.width > 0 && viewRect.height > 0) {
			try {
				_gcm.setViewportXPos(viewRect.x);
				_gcm.setViewportYPos(viewRect.y);
				_gcm.setViewportWidth(viewRect.width);
				_gcm.setViewportHeight(viewRect.height);
				Dimension size = getSize();
				int iGrow = 0;
				if (viewRect.x + viewRect.width > size.width) {
					size.width = viewRect.x + viewRect.width;
					iGrow = 1;
				}
				if (viewRect.y + viewRect.height > size.height) {
					size.height = viewRect.y + viewRect.height;
					iGrow = 1;
				}
				if (iGrow != 0) {
					setSize(size);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public JScrollPane getContainingScrollPane() {
		return _scrollpane;
	}

	/**
	 * With false, the listed navigation keys are bound in this component's input map to the action
	 * name "Ignore". With true, those bindings are removed again.
	 */
	public void setJScrollPaneArrowKeysEnabled(boolean bEnabled) {
		if (bEnabled) {
			InputMap inputMap = getInputMap();
			// Each removal has its own try, so one failure does not stop the remaining keys.
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_MASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_MASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_MASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!bEnabled) {
			InputMap inputMap = getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_MASK), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_MASK), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_MASK), "Ignore");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK), "Ignore");
		}
	}

	public GraphicalConceptMap getGraphicalConceptMapRef() {
		return _gcm;
	}

	/**
	 * Returning true makes Swing hand Tab keys to this component rather than using them to move
	 * focus.
	 */
	public boolean isManagingFocus() {
		return true;
	}

	public Component getNextFocusableComponent() {
			return this;
	}

	public void setConsumeTabs(boolean bConsumeTab) {
		_bConsumeTabs = bConsumeTab;
	}

	/**
	 * At most one CMapListener is attached. A new one first detaches the previous one from mouse,
	 * motion and key events, and null only detaches.
	 */
	public void addCMapListener(CMapListener cml) {
		if (_cml!=null) {
			removeMouseListener(_cml);
			removeMouseMotionListener(_cml);
			removeMyKeyListener(_cml);
			_cml = null;
		}
		if (cml != null) {
			_cml = cml;
			addMouseListener(_cml);
			addMouseMotionListener(_cml);
			addMyKeyListener(_cml);
		}
	}


	/**
	 * Tears the component down for good. Afterwards dc and _gcm are null, so nothing else may be
	 * called on it. _dropTarget is expected to be set.
	 */
	public void clearOutEveryThing() {
		if (_coreWnd!=null) {
			if (_coreWnd.getDialogParentFrame()!=null) {
				_coreWnd.getDialogParentFrame().removeComponentListener(_ResLinkParentWndListener);
			}
		}

		removeFocusListener(_focusListener);
		removeMouseListener(_mouseListener);

		getActionMap().clear();

		_dropTarget.removeDropTargetListener(_dropListener);_dropTarget=null;_dropListener=null;setDropTarget((DropTarget) null); 

		vCurrentEntitys.removeAllElements();

		// Detaches the current CMapListener, including from the key listener chain.
		addCMapListener(null);

		_vSelectedGraphicalEntitys.removeAllElements();
		_htGEsSelectedByName.clear();
		_txtEditHandler=null;
		_geNewConnection=null;
		_highlightge=null;
		_htGraphicalEntitys.clear();

		// Listeners are removed from the viewport while _scrollpane is still set, since it is
		// cleared below.
		if (_scrollpane!=null) {
			_scrollpane.getViewport().removeComponentListener(_viewportResizeListener);
			_scrollpane.getViewport().removeChangeListener(_ResLinkScrollPaneChangeListener);
			_scrollpane.getViewport().removeChangeListener(this);
			Component [] components = _scrollpane.getViewport().getComponents();
			for (int i = 0;i < components.length;i++) {
				_scrollpane.getViewport().remove(components[i]);
			}
			if (_coreView!=null) {
				_coreView.getViewContainer().remove(_scrollpane);
			}
		}

		if (_gcm!=null) {
			// The underlying concept map data is cleared before the computed graphical data and
			// the graphical map itself.
			_gcm.getConceptMapRef().removeAllData();
			_gcm.clearComputedData(dc);
			_gcm.removeAllData();
			_gcm = null;
		}

		dc.geRolloverFocus = null;
		dc.graphics = null;
		dc.styleSheet = null;
		dc.imgObserver = null;
		if (dc.htSelected!=null) {
			dc.htSelected.clear();
			dc.htSelected=null;
		}
		dc = null;

		_scrollpane = null;
		_coreView = null;
		_coreWnd = null;
		_thisCMC = null;

		_geLastFocusOfMouse = null;
		_ResLinkParentWndListener = null;
		_grgListVisible = null;


		inputMethodRequestsHandler=null;

		myCMapUpdateListener = null;
		myKeyListener = null;

		if (getParent()!=null) {
			getParent().remove(this); 
		}
	}


	/**
	 * Only one update listener is held. A new one replaces the old one.
	 */
	public synchronized void addCMapUpdateListener(CMapUpdateListener cml) {
		myCMapUpdateListener = cml;
	};

	/**
	 * The argument is ignored, and whichever listener is set is dropped.
	 */
	public synchronized void removeCMapUpdateListener(CMapUpdateListener cml) {
		myCMapUpdateListener = null;
	};


	/**
	 * Key listeners are chained through AWTEventMulticaster, so several can receive events.
	 * Removing one that is not in the chain leaves it as it was.
	 */
	public synchronized void addMyKeyListener(KeyListener kl) {
		myKeyListener = (KeyListener) AWTEventMulticaster.add(myKeyListener,kl);
	}
	public synchronized void removeMyKeyListener(KeyListener kl) {
		myKeyListener = (KeyListener) AWTEventMulticaster.remove(myKeyListener, kl);
	}

	/**
	 * The event goes to the normal key listeners first, before it may be consumed below.
	 */
	protected void processKeyEvent(KeyEvent e) {

		super.processKeyEvent(e);

		KeyEvent eNew = e;

		//navigation keys while editing, and tabs always, are consumed and passed on as a copy
		if ( (_txtEditHandler!=null && (e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN || e.getKeyCode()==KeyEvent.VK_LEFT || e.getKeyCode()==KeyEvent.VK_RIGHT || e.getKeyCode()==KeyEvent.VK_PAGE_UP || e.getKeyCode()==KeyEvent.VK_PAGE_DOWN)) ||
			e.getKeyCode()==KeyEvent.VK_TAB ||
			e.getKeyChar()=='\t' ) 
		{
			// The original is consumed so Swing takes no further action on it. An unconsumed copy
			// goes to myKeyListener so listeners that check isConsumed still handle it. Navigation
			// keys are taken this way only during text editing, tabs always.
			eNew = new KeyEvent(e.getComponent(),e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
			e.consume();
		}

		if (myKeyListener==null) return;

		switch(eNew.getID()) {
		case KeyEvent.KEY_PRESSED:
			myKeyListener.keyPressed(eNew); break;
		case KeyEvent.KEY_RELEASED:
			myKeyListener.keyReleased(eNew); break;
		case KeyEvent.KEY_TYPED:
			myKeyListener.keyTyped(eNew); break;
		default: break;
		}
	}

	protected void processInputMethodEvent(InputMethodEvent e) {
		super.processInputMethodEvent(e);
		// while text is being edited, input method events go to the text edit handler

			if (_txtEditHandler!=null) {
				_txtEditHandler.processInputMethodEvent(e);
			}
	
	}

	/**
	 * The handler is created on first request and reused after that.
	 */
	public InputMethodRequests getInputMethodRequests() {
		if (inputMethodRequestsHandler == null) {
			inputMethodRequestsHandler = new InputMethodRequestsHandler();
		}
		return inputMethodRequestsHandler;
	}

	/**
	 * Reports no committed text and an insert position of 0. Location and selection queries return
	 * null.
	 */
	class InputMethodRequestsHandler implements InputMethodRequests, Serializable {
		
		public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
			return (new AttributedString("")).getIterator();
		}


		public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
		AttributedCharacterIterator.Attribute[] attributes) {
			return (new AttributedString("")).getIterator();
		}


		public int getCommittedTextLength() {
			return 0;
		}


		public int getInsertPositionOffset() {
			return 0;
		}


		public TextHitInfo getLocationOffset(int x, int y) {
			return null;
		}


		public Rectangle getTextLocation(TextHitInfo offset) {
			return null;
		}


		public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
			return null;
		}

	};

	/**
	 * The canvas size is scaled, with a floor of 500 in each direction. For example, a 400x800
	 * canvas at scale 1.5 gives 600x1200, and a 200x200 canvas at scale 1.0 gives 500x500.
	 */
	public Dimension getPreferredSize() {

		if (_gcm==null) return new Dimension(500,500);

		Dimension d = new Dimension((int) (_gcm.getCanvasWidth() * _dScaleFactor), (int) (_gcm.getCanvasHeight() * _dScaleFactor));
		if (d.width<500) d.width = 500;
		if (d.height<500) d.height = 500;
		return d;
	}

	protected Rectangle _helpRedrawRect = null;

	public Rectangle MapToComponent(Rectangle rect) {
		return MapToComponent(rect.x,rect.y,rect.width,rect.height);
	}

	/**
	 * Map to component is x*scale+trans, truncated to int. With scale 2 and transX 10, x=5 becomes
	 * 20.
	 */
	public Rectangle MapToComponent(int x, int y, int width, int height) {
		return new Rectangle((int) ((x * _dScaleFactor) + _dTransX),  (int) ((y * _dScaleFactor) + _dTransY), (int) (width * _dScaleFactor), (int) (height * _dScaleFactor));
	}

	public Point MapToComponent(Point p) {
		return MapToComponent(p.x,p.y);
	}

	public Point MapToComponent(int x, int y) {
		return new Point((int) ((x * _dScaleFactor) + _dTransX),  (int) ((y * _dScaleFactor) + _dTransY));
	}

	public Rectangle ComponentToMap(Rectangle rect) {
		return ComponentToMap(rect.x,rect.y,rect.width,rect.height);
	}

	/**
	 * This is the inverse of MapToComponent, so _dScaleFactor must be non-zero. Truncation can
	 * lose a pixel on the round trip: at scale 1.5, x=3 maps to 4, and 4 maps back to 2.
	 */
	public Rectangle ComponentToMap(int x, int y, int width, int height) {
		return new Rectangle((int) ((x - _dTransX) / _dScaleFactor),  (int) ((y - _dTransY) / _dScaleFactor), (int) (width / _dScaleFactor), (int) (height / _dScaleFactor));
	}

	public Point ComponentToMap(Point p) {
		return ComponentToMap(p.x,p.y);
	}

	public Point ComponentToMap(int x, int y) {
		return new Point((int) ((x - _dTransX) / _dScaleFactor),  (int) ((y - _dTransY) / _dScaleFactor));
	}

	protected boolean _bNeedRecomputeGraphicalData = true;
	public static final String MOVED_ENTITIES = "moved_entities";
	public static final String ORIG_POS_INFO = "orig_pos_info";
	public static final String NEW_POS_INFO = "new_pos_info";
	public static final String TRANS_X = "trans_x";
	public static final String TRANS_Y = "trans_y";
}

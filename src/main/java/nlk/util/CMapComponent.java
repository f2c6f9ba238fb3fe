/*
 * Renders one graphical concept map in a Swing component and edits it in place. Nearly every
 * operation goes through three pieces of shared state: _gcm, the graphical map;
 * _htGraphicalEntitys, which maps each ObjectId to the instance of an entity that this component
 * draws; and dc, the drawing context that paintComponent refreshes before anything is drawn.
 * Selection, move, add, remove and paste methods first look an entity up in that table, then
 * change the model, then call redrawEntity, redrawVector or repaint with rectangles converted by
 * MapToComponent. setGraphicalConceptMap has to run before painting or editing, because it fills
 * the table and sizes the canvas. Most editing calls return Hashtables under the public key
 * constants, holding vectors of what changed, so callers can record or undo the change.
 */
package nlk.util;
import core.base.CoreView;
import core.base.CoreWnd;
import core.util.I18N;
import core.util.graphics.CoreGraphicsUtils;
import edu.uwf.exception.GenericXcp;
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.base.BaseStorableObject;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PositionalEntity;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.StorableObject;
import nlk.base.StyleSheet;
import nlk.cmap.CMapEditPreferencesPanel;
import nlk.cmap.CMapViewerMod;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

import us.ihmc.ds.spatialIndex.Simple2DRTree;

/**
 * Graphical Representation of an NLK Concept Map.
 * <p>
 * The CMapComponent class shows a concept map and handles its graphical
 * entities, like removing a GraphicalEntity from the screen, etc.
 * <p>
 * Swing canvas for one concept map. Entities live in _htGraphicalEntitys in map coordinates and
 * are drawn through dc, scaled by _dScaleFactor and shifted by _dTransX/_dTransY. The component
 * also tracks the enclosing scroll pane's viewport.
 * <p>
 * It keeps the current selection and, while a node's text is being edited, the active edit
 * handler; both decide where a paste goes. Named selections of the rendered entities are kept as
 * well; the select and unselect methods return a table
 * of selection name to Vector of entities whose membership changed, merged across multi-entity
 * calls.
 */
public class CMapComponent extends LayerComponent
                           implements ChangeListener, ImageObserver
{
    /* ========================================================================
                //Special recomputation flag
    */
    protected boolean _bNeedRecomputeGraphicalData = true;

    /* ========================================================================
               //Special Input listeners to handle input events
    */
    protected MyAction _myAction = new MyAction();

    /* ========================================================================
              //Help instructions
    */
    protected static String createConceptHelpLine1 = "";
    /**
     * Default help strings. initI18N overwrites any of them whose key it finds, once per class
     * load. The concept lines are drawn centred on an empty map.
     */
    protected static String createConceptHelpLine2 = "()";
    protected static String createConceptHelpLine3 = "";
    protected static String createLinkHelpLine1 = "(Select the above Concept and)";
    protected static String createLinkHelpLine2 = "(Type to change its text or)";
    protected static String createLinkHelpLine3 = "(click & drag the arrow above it to make a link)";

    /* ========================================================================
                      //Stuff for drag-selecting multiple GEs
    */
    //Boolean for drag-selection mode
    protected boolean bDragSelectionOn = false;
    //Hold the first point of the drag
    protected Point ptDragReference = null;
    //Hold the current point of the drag
    protected Point ptDragCurrent = null;

    /**
     * Loaded once, by the first constructor call, and shared by all instances. If it stays null,
     * paintComponent draws no mini bar, so _rMiniBarBounds stays null and clicks never hit it.
     */
    protected static ImageIcon minibar = null;
    /**
     * Recomputed on every paint from the bounds of the single selected node, in the same map space
     * as the entity bounds. It is null whenever no mini bar was drawn. isPtInMiniBar and
     * getNextEntityAt read it.
     */
    protected java.awt.Rectangle _rMiniBarBounds = null;
    /**
     * The connection being dragged out by startNewConnection. It is painted last, so it lies over
     * everything else; getNextEntityAt skips it; stopNewConnection sets it back to null.
     */
    protected GraphicalConnection _geNewConnection = null;
    /**
     * The accept and cancel icons shown while the background image is being repositioned.
     * paintComponent dereferences both in that mode, so they must have loaded by then.
     */
    protected static ImageIcon _check = null;
    protected static ImageIcon _cancel = null;

    /**
     * Changed only by permanent focus events. A temporary focus loss, for example to a popup,
     * leaves it true.
     */
    protected boolean _bHaveFocus = false;
    protected JScrollPane _scrollpane = null;

    /**
     * Shared by all instances. A non-null value means the help strings have already been
     * localised.
     */
    protected static I18N    _i18N = null;
    /**
     * Component pixels per map unit. A map x of 100 at a factor of 1.5 with _dTransX 0 lands at
     * component x 150.
     */
    protected double _dScaleFactor = 1.0;

    /**
     * Kept so that clearOutEveryThing can take back exactly the listeners that the constructor
     * added.
     */
    private FocusListener _focusListener = null;
    private MouseListener _mouseListener = null;
    /**
     * A 20 by 20 tile that paintComponent repeats through a TexturePaint to hatch the part of the
     * component outside a locked canvas.
     */
    private static BufferedImage _badAreaImg = null;
    /**
     * Static, so it applies to every instance. It controls whether resize knobs are drawn and
     * whether getCtrlPointAt reports node control points.
     */
    private static boolean       _bAllowResizeNode = true;


    /**
     * Keys of the result Hashtables. The ADDED_ keys and BIGNODE_N_KIDS_KEY are filled by
     * mergeNodes. The normal and transient keys are used by removal, copy and paste.
     * BIGNODE_N_CHILD_KEY collects BigNodeNChild pairs during removal. IS_TRANSIENT_ACTION is
     * added by the move methods.
     */
    public final static String ADDED_NORMAL_ENTITIY_KEY = "added_normal_entities_key";
    public final static String ADDED_TRANSIENT_ENTITIY_KEY ="added_transient_entities_key";
    public final static String NORMAL_ENTITIY_KEY = "normal_entities";
    public final static String TRANSIENT_ENTITIY_KEY = "transient_entities";
    public final static String BIGNODE_N_CHILD_KEY = "bignode_n_child";
    public final static String BIGNODE_N_KIDS_KEY  = "bignode_n_kids";
    public final static String IS_TRANSIENT_ACTION = "is_transient_action";

    /**
     * A static setter, so the change is seen by every CMapComponent at its next paint or
     * control-point query.
     */
    public static void setAllowResizingNodes(boolean bAllowResizeNode)
    {
        _bAllowResizeNode = bAllowResizeNode;
    }

    /**
     * Builds the hatch tile only once; later calls return at once because the image is static. The
     * first colour draws a diamond through the midpoints of the four edges, and the lighter second
     * colour draws both corner-to-corner diagonals. When the tile repeats, these join into a
     * lattice.
     */
    public static void generatePatternImages()
    {   if (_badAreaImg != null) return;
        // Tile edge length in pixels. Every coordinate below is derived from it; for example,
        // size/2 = 10 is the midpoint used by the diamond.
        int size = 20;
        _badAreaImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics g = _badAreaImg.getGraphics();
        g.setColor(new Color(220, 220, 220));
        // The four segments join the edge midpoints (10,0), (0,10), (10,20) and (20,10), forming a
        // diamond that meets the neighbouring tiles.
        g.drawLine(size/2, 0   , 0     , size/2);
        g.drawLine(0     , size/2  , size/2, size);
        g.drawLine(size/2, size, size  , size/2);
        g.drawLine(size/2, 0   , size, size/2);

        g.setColor(new Color(240, 240, 240));
        // The two diagonals run from (0,0) to (20,20) and from (20,0) to (0,20).
        g.drawLine(0     , 0, size, size);
        g.drawLine(size, 0, 0, size);

        // Releases the Graphics created for the image. The image keeps the pixels already drawn.
        g.dispose();
    }
    /* ========================================================================
                         Constructor
    */
    public CMapComponent(GraphicalConceptMap gcm)
    {
        // Runs before any paint, so that paintComponent can rely on _badAreaImg for a locked
        // canvas.
        generatePatternImages();

        // The anonymous adapter is stored in _focusListener so that clearOutEveryThing can remove
        // the same object later.
        addFocusListener(_focusListener = new FocusAdapter()
        {
            public void focusGained(FocusEvent evt)
            {
                // Temporary focus changes, such as those caused by menus or popups, are ignored,
                // so _bHaveFocus reflects only permanent gains and losses.
                if (!evt.isTemporary())
                {
                    _bHaveFocus = true;
                }
            }
            public void focusLost(FocusEvent evt)
            {
                if (!evt.isTemporary())
                {
                    _bHaveFocus = false;
                }
            }
        });

        // Runs before setGraphicalConceptMap and before any paint, so the first painting already
        // uses the localised help lines.
        initI18N();

        // With no layout manager, the component's size comes only from setSize, setPreferredSize
        // and getPreferredSize.
        setLayout(null);
        setEnabled(true);
        setFocusable(true);

        // Images drawn through dc report their loading progress to imageUpdate, and
        // areAllImagesRasterized checks that this component is the registered observer.
        dc.imgObserver = this;
        // Registers the no-op MyAction under "Ignore". setJScrollPaneArrowKeysEnabled(false) binds
        // navigation keys to that name.
        getActionMap().put("Ignore", _myAction);

        // Swing double buffering is switched off for this component, so painting goes directly to
        // the Graphics that Swing passes in.
        setDoubleBuffered(false);

        // Fills the entity table, sizes the component and starts the resource-link thread.
        // _scrollpane is still null here, so the canvas size alone sets the size.
        setGraphicalConceptMap(gcm);

        // Enabling these masks makes processKeyEvent and processInputMethodEvent receive events
        // even when no matching listener is registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK |
                     AWTEvent.INPUT_METHOD_EVENT_MASK);

        //A mouse press on the component requests the focus shortly afterwards
        int iClickPressedTimeout = 200;
        // Each press starts a new thread that sleeps about 200 ms and then asks for focus, so
        // focus moves shortly after the press rather than during it.
        Runnable rClickPressedFocusRequester = new Runnable()
        {
            public void run ()
            {
                // An interrupted sleep is ignored and focus is still requested.
                try { Thread.sleep(iClickPressedTimeout); }
                catch (Exception e) {}
                requestFocus ();
            }
        };

        // Stored in _mouseListener so that clearOutEveryThing can remove it. Only presses trigger
        // the delayed focus request.
        MouseListener ma = _mouseListener =  new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                (new Thread(rClickPressedFocusRequester, "CMapComponent-MousePressedFocus")).start();
            }
            public void mouseReleased (MouseEvent e) {}
        };

        addMouseListener (ma);

        //Load the images for the Mini Bar
        if (minibar == null)
        {
            // The resource is looked up relative to this class's package. Any exception, such as
            // the one a missing resource causes, leaves the icon null.
            try { minibar = new ImageIcon (this.getClass().getResource("images/minibar/link.gif")); }
            catch (Exception e) { minibar = null; }
        }
        // Same pattern for the accept and cancel icons. All three are static, so only the first
        // instance to find them null loads them.
        if (_check == null)
        {
            try { _check = new ImageIcon (this.getClass().getResource("images/minibar/check.gif")); }
            catch (Exception e) { _check = null; }
        }
        if (_cancel == null)
        {
            try { _cancel = new ImageIcon (this.getClass().getResource("images/minibar/x.gif")); }
            catch (Exception e) { _cancel = null; }
        }
    }

    /**
     * Reports the permanent-focus flag kept by the focus listener, not the live focus owner.
     */
    public boolean stillHaveFocus()
    {  return _bHaveFocus;
    }

    /**
     * When a full frame or the whole image has arrived, the image is dropped from
     * dc.vUnfinishedImages, a repaint is queued, and false is returned to stop further callbacks.
     * Any partial update returns true, so the callbacks continue.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {  if ((infoflags & ImageObserver.FRAMEBITS) != 0 ||
            (infoflags & ImageObserver.ALLBITS)   != 0)
        {  dc.vUnfinishedImages.remove(img);
           repaint();
           return false;
        }
        return true;
    }

    /**
     * False if another observer has been registered in dc or if any image is still listed as
     * unfinished. Otherwise true, so it can serve as a "ready to snapshot" test.
     */
    public boolean areAllImagesRasterized()
    {  if(dc.imgObserver != this || !dc.vUnfinishedImages.isEmpty()) return false;
      
       return true;
    }

    /**
     * The static _i18N doubles as a once-only flag. Each key that is missing leaves a null value,
     * and the default string stays in place.
     */
    public void initI18N()
    {
       if (_i18N == null)
       {
           // The resource name that I18N resolves for this class's messages.
           _i18N = new I18N("nlk.util.encodings.CMapComponent");
           String str = null;

           str = _i18N.getString("createConceptHelpLine1");
           if (str != null) createConceptHelpLine1 = str;
           str = _i18N.getString("createConceptHelpLine2");
           if (str != null) createConceptHelpLine2 = str;
           str = _i18N.getString("createConceptHelpLine3");
           if (str != null) createConceptHelpLine3 = str;
           str = _i18N.getString("createLinkHelpLine1");
           if (str != null) createLinkHelpLine1 = str;
           str = _i18N.getString("createLinkHelpLine2");
           if (str != null) createLinkHelpLine2 = str;
           str = _i18N.getString("createLinkHelpLine3");
           if (str != null) createLinkHelpLine3 = str;
       }
    }

    /**
     * A Runnable that holds one ConceptMap and passes it to SimpleCMapComp.setResourceLinkURLs.
     * setGraphicalConceptMap runs it on a daemon thread so that loading a map does not wait for
     * it.
     */
    public class ResourceLinkChecker implements Runnable
    {
        protected ConceptMap _cm = null;
        
        public ResourceLinkChecker(ConceptMap cm)
        {   _cm = cm;
        }
        
        public void run()
        {  SimpleCMapComp.setResourceLinkURLs(_cm);
        }
    }
    
    /* ========================================================================
              //Shared methods for use in both viewer and editor components
    */
    public void setGraphicalConceptMap(GraphicalConceptMap gcm)
    {   if(gcm == null) return;
        // When a map is being replaced, every piece of state tied to the old one is reset first:
        // named and default selections, lasso and drag state, the pending new connection, text
        // editing, the link popup, the mini bar, and the old map's computed drawing data.
        if (_gcm != null)
        {   _htGEsSelectedByName.clear();
            _vSelectedGraphicalEntitys.removeAllElements();
            bDragSelectionOn = false;
            vCurrentEntitys.removeAllElements();
            ptDragReference = null;
            ptDragCurrent = null;
            _geNewConnection = null;

            // Editing is stopped while _gcm still points to the old map, so the handler cleans up
            // against the map it was editing.
            stopTextEditNode();
            hideResourceGroupLinksPopup();
            _rMiniBarBounds = null;
            // Discards the old map's cached geometry through this dc before the reference is
            // dropped.
            _gcm.clearComputedData(dc);
            _gcm = null;
        }

        _gcm = gcm;
        
        // Image loading is started here. Later draws then go through dc's observer, imageUpdate.
        _gcm.prepareImages();
        //Flag the graphical data for re-computation
        _bNeedRecomputeGraphicalData = true;
        // The default selection name is bound to the _vSelectedGraphicalEntitys object itself.
        // From here on, the default named selection and that field are one vector, and callers
        // that clear it in place keep the two in step.
        _htGEsSelectedByName.put("__default.name__", _vSelectedGraphicalEntitys);
        // Must follow the assignment of _gcm, because the table is built from _gcm and its concept
        // map.
        initializeGraphicalEntitysHashtable();

        //Make this CMapComponent the appropriate size
        Dimension dim = new Dimension (_gcm.getCanvasWidth(),
                                       _gcm.getCanvasHeight());
        // The component is never smaller than the scroll pane. A 400x300 canvas inside an 800x600
        // pane becomes 800x600.
        if (_scrollpane != null)
        {
            Dimension scrollPaneSize = _scrollpane.getSize();
            if (dim.width < scrollPaneSize.width)
                dim.width = scrollPaneSize.width;
            if (dim.height < scrollPaneSize.height)
                dim.height = scrollPaneSize.height ;
        }


        // Separate Dimension copies are passed, so the preferred size and the size never share an
        // object. setSize is the override below, which also grows the canvas.
        setPreferredSize(new Dimension(dim));
        setSize         (new Dimension(dim));
        if (_scrollpane != null)
            _scrollpane.revalidate();
        else
            revalidate();

        // A daemon thread is started for each map load, so a slow check does not keep the JVM
        // alive at exit.
        ResourceLinkChecker rlc = new ResourceLinkChecker(gcm.getConceptMapRef());
        Thread rlcThread = new Thread(rlc);
        rlcThread.setDaemon(true);
        rlcThread.start();
    }

    /**
     * Rescales the current size from the old factor to the new one. For example, 1000x800 at 1.0
     * going to 0.5 becomes 500x400, and the setSize override turns that back into 1000x800 canvas
     * units, so the canvas does not grow. The recompute flag is cleared rather than set, so the
     * next paint uses the graphical data already computed.
     */
    public void setScaleFactor(double dScaleFactor)
    {
        if (_dScaleFactor != dScaleFactor)
        {
            Dimension dim = getSize();
            // The old factor is divided out before _dScaleFactor is reassigned. Reversing the
            // order would scale by new/new, which is 1.
            dim.width  = (int)((dim.width  / _dScaleFactor) * dScaleFactor);
            dim.height = (int)((dim.height / _dScaleFactor) * dScaleFactor);

            _dScaleFactor = dScaleFactor;
            setSize(dim);
            _bNeedRecomputeGraphicalData = false;
            invalidate();
            repaint();
        }
    }
    public double getScaleFactor()
    {   return _dScaleFactor;
    }

    /**
     * Routes through the int version, so both overloads get the canvas-growth logic.
     */
    public void setSize(Dimension dim)
    {  setSize(dim.width, dim.height);
    }

    /**
     * Converts the request to map units and grows the canvas (never shrinks it) unless its size is
     * locked, then sizes the component to the larger of the scaled canvas and the request. Example
     * at scale 2.0: a request of 1000x600 is 500x300 units; a 400x400 canvas becomes 500x400,
     * which scales to 1000x800, and that is the final size.
     */
    public void setSize(int width, int height)
    {   int canvasWidth  = (int)(width  / _dScaleFactor);
        int canvasHeight = (int)(height / _dScaleFactor);
        // Any exception, for example from _gcm still being null, is printed, and super.setSize is
        // skipped, so the size stays as it was.
        try
        {
            //Grow the canvas to the requested size unless its size is locked
            if (!_gcm.isCanvasSizeLocked())
            {
                if (canvasWidth > 0 && canvasWidth > _gcm.getCanvasWidth())
                {
                    _gcm.setCanvasWidth(canvasWidth);
                }
                if (canvasHeight > 0 && canvasHeight > _gcm.getCanvasHeight())
                {
                    _gcm.setCanvasHeight(canvasHeight);
                }
            }
            // Converted back to component pixels, truncating. A 333-unit canvas at 1.5 gives 499
            // pixels.
            int scaledWidth  = (int)(_gcm.getCanvasWidth()  * _dScaleFactor);
            int scaledHeight = (int)(_gcm.getCanvasHeight() * _dScaleFactor);


            //Never become smaller than the requested size
            if (scaledWidth < width) scaledWidth = width;
            if (scaledHeight < height) scaledHeight = height;

            super.setSize(scaledWidth, scaledHeight);
            // Revalidating the scroll pane rather than just this component lets the scrollbars
            // pick up the new size.
            if (_scrollpane != null)
                _scrollpane.revalidate();
            else
                revalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the id-to-entity table from the map's model. Order: the map itself, concepts,
     * linking phrases, connections, generic entities, then transient entities. Resource groups and
     * links come in through the recursion in addGraphicalEntityToHashtable.
     */
    public void initializeGraphicalEntitysHashtable()
    {
        // Cleared before the null check, so calling this without a map leaves an empty table.
        _htGraphicalEntitys.clear();
        if (_gcm == null) return;

        // The map is entered under its own id so that selection, lookup and rollover code can
        // treat it like any other entity.
        _htGraphicalEntitys.put(_gcm.getId(), _gcm);
        ConceptMap cm = _gcm.getConceptMapRef();

        //Collect all the Nodes together into one Collection, both
        //Concepts, and LinkingPhrases.
        Vector vNodes = new Vector(11);

        //Add all the Concepts
        Enumeration enumeration = cm.getConceptRefs();
        // Concepts and linking phrases are collected into one vector so a single loop can add
        // their graphical forms.
        while (enumeration.hasMoreElements())
        {
            vNodes.addElement(enumeration.nextElement());
        }
        //Add all of the LinkingPhrases
        enumeration = cm.getLinkingPhraseRefs();
        while (enumeration.hasMoreElements())
        {
            vNodes.addElement(enumeration.nextElement());
        }

        //Now go through the Nodes and add their graphical representations
        Node node;
        // getGraphicalRepRef asks for the node's representation in this map. A node that has none
        // throws; the exception is printed and only that node is skipped.
        for (int i=0; i<vNodes.size(); i++)
        {
            node = (Node) vNodes.elementAt(i);
            try
            {
                addGraphicalEntityToHashtable(node.getGraphicalRepRef(_gcm.getId()));
            }
            catch (Exception e)
            {
                System.out.println("Exception from " +
                                   "CMapComponent::initializeGraphicalEntitiysHashtable()");
                e.printStackTrace();
            }
        }

        //Now add all the Connections
        enumeration = cm.getConnectionRefs();
        // Connections are added after all nodes. The table itself has no ordering, so this only
        // fixes the order of the printed failures.
        Connection connection;
        while (enumeration.hasMoreElements())
        {
            connection = (Connection) enumeration.nextElement();
            try
            {
                addGraphicalEntityToHashtable(connection.getGraphicalRepRef(_gcm.getId()));
            }
            catch (Exception e)
            {
                System.out.println("Exception from " +
                                   "CMapComponent::initializeGraphicalEntitiysHashtable()");
               e.printStackTrace();
            }
        }

        //Now add all the GenericEntitys
        enumeration = cm.getGenericEntityRefs();
        // Generic and transient entities are handled the same way. Each failure skips just one
        // entity.
        Entity entity;
        while (enumeration.hasMoreElements())
        {
            entity = (Entity) enumeration.nextElement();
            try
            {
                addGraphicalEntityToHashtable(entity.getGraphicalRepRef(_gcm.getId()));
            }
            catch (Exception e)
            {
                System.out.println("Exception from " +
                                   "CMapComponent::initializeGraphicalEntitiysHashtable()");
               e.printStackTrace();
            }
        }

        //Now, last of all, add all the transient GenericEntitys
        enumeration = cm.getTransientEntityRefs();
        // Transient entities are entered into the same table as normal ones, so lookups do not
        // distinguish them.
        while (enumeration.hasMoreElements())
        {
            entity = (Entity) enumeration.nextElement();
            try
            {
                addGraphicalEntityToHashtable(entity.getGraphicalRepRef(_gcm.getId()));
            }
            catch (Exception e)
            {
                System.out.println("Exception from " +
                                   "CMapComponent::initializeGraphicalEntitiysHashtable()");
               e.printStackTrace();
            }
        }

    }

    /**
     * Null entities are ignored, and an entity with a null id is reported on the console and
     * skipped. An existing entry with the same id is replaced. Nodes pull in their regular and
     * transient resource groups, and groups pull in their regular and transient links, so adding a
     * node registers its whole resource tree.
     */
    protected void addGraphicalEntityToHashtable(GraphicalEntity ge)
    {
        if (ge == null) return;

        ObjectId geId = ge.getId();
        if (geId == null)
        {
            System.out.println("***>>>");
            System.out.println ("***>>> Hey this objects Id is null: " +
                                ge.getClass().getName()+ " : " + ge.hashCode());
            System.out.println("***>>>");
            return;
        }

        // Keyed by ObjectId. getGraphicalEntity also tries a "ge:"-prefixed form of the id when
        // this key misses.
        _htGraphicalEntitys.put(geId, ge);

        // Only nodes and resource groups have children to follow. Other kinds stop after their own
        // entry.
        if (ge instanceof GraphicalNode)
        {
            Node node = ((GraphicalNode)ge).getNodeRef();
            ResourceGroup rg;

            Enumeration enumeration = node.getResourceGroupRefs();
            while (enumeration.hasMoreElements())
            {
                rg = (ResourceGroup) enumeration.nextElement();
                try
                {
                    addGraphicalEntityToHashtable(rg.getGraphicalRepRef(_gcm.getId()));
                 }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::addGraphicalEntityToHashtable()");
                   e.printStackTrace();
                }
            }
            enumeration = node.getTransientResourceGroupRefs();
            while (enumeration.hasMoreElements())
            {
                rg = (ResourceGroup) enumeration.nextElement();
                try
                {
                    addGraphicalEntityToHashtable(rg.getGraphicalRepRef(_gcm.getId()));
                }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::addGraphicalEntityToHashtable()");
                   e.printStackTrace();
                }
            }
        }
        else if (ge instanceof GraphicalResourceGroup)
        {
            // Links are looked up in _gcm by id, so _gcm must already be set when a group is
            // added.
            ResourceGroup rg = ((GraphicalResourceGroup)ge).getResourceGroupRef();
            ResourceLink rl;

            Enumeration enumeration = rg.getResourceLinkRefs();
            while(enumeration.hasMoreElements())
            {
                rl = (ResourceLink) enumeration.nextElement();
                try
                {
                    addGraphicalEntityToHashtable(rl.getGraphicalRepRef(_gcm.getId()));
                 }
                 catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::addGraphicalEntityToHashtable()");
                   e.printStackTrace();
                }
            }
            enumeration = rg.getTransientResourceLinkRefs();
            while(enumeration.hasMoreElements())
            {
                rl = (ResourceLink) enumeration.nextElement();
                try
                {
                    addGraphicalEntityToHashtable(rl.getGraphicalRepRef(_gcm.getId()));
                 }
                 catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::addGraphicalEntityToHashtable()");
                   e.printStackTrace();
                }
            }

        }
    }

    /**
     * Mirrors addGraphicalEntityToHashtable: removes the entity by id and then, recursively, its
     * groups and their links. Children whose representation cannot be found are printed and
     * skipped.
     */
    protected void removeGraphicalEntityFromHashtable(GraphicalEntity ge)
    {
        if (ge == null) return;
        _htGraphicalEntitys.remove(ge.getId());
        if (ge instanceof GraphicalNode)
        {
            Node node = ((GraphicalNode)ge).getNodeRef();
            ResourceGroup rg;

            Enumeration enumeration = node.getResourceGroupRefs();
            while (enumeration.hasMoreElements())
            {
                rg = (ResourceGroup) enumeration.nextElement();
                try
                {
                    removeGraphicalEntityFromHashtable(rg.getGraphicalRepRef(_gcm.getId()));
                }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::removeGraphicalEntityFromHashtable()");
                   e.printStackTrace();
                }
            }
            enumeration = node.getTransientResourceGroupRefs();
            while (enumeration.hasMoreElements())
            {
                rg = (ResourceGroup) enumeration.nextElement();
                try
                {
                    removeGraphicalEntityFromHashtable(rg.getGraphicalRepRef(_gcm.getId()));
                }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::removeGraphicalEntityFromHashtable()");
                   e.printStackTrace();
                }
            }
        }
        else if (ge instanceof GraphicalResourceGroup)
        {
            ResourceGroup rg = ((GraphicalResourceGroup)ge).getResourceGroupRef();
            ResourceLink rl;

            Enumeration enumeration = rg.getResourceLinkRefs();
            while(enumeration.hasMoreElements())
            {
                rl = (ResourceLink) enumeration.nextElement();
                try
                {
                    removeGraphicalEntityFromHashtable(rl.getGraphicalRepRef(_gcm.getId()));
                }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::removeGraphicalEntityFromHashtable()");
                    e.printStackTrace();
                }
            }
            enumeration = rg.getTransientResourceLinkRefs();
            while(enumeration.hasMoreElements())
            {
                rl = (ResourceLink) enumeration.nextElement();
                try
                {
                    removeGraphicalEntityFromHashtable(rl.getGraphicalRepRef(_gcm.getId()));
                }
                catch (Exception e)
                {
                    System.out.println("Exception from " +
                                       "CMapComponent::removeGraphicalEntityFromHashtable()");
                   e.printStackTrace();
                }
            }
        }

    }

    /**
     * Looks up the id as given, then the same id text prefixed with "ge:". Returns null if both
     * miss. A null geId throws on the second lookup, because toString is called on it.
     */
    public GraphicalEntity getGraphicalEntity(ObjectId geId)
    {
        GraphicalEntity ge = (GraphicalEntity) _htGraphicalEntitys.get(geId);
        if(ge == null)
        {   ge = (GraphicalEntity) _htGraphicalEntitys.get(new ObjectId("ge:" + geId.toString()));
                
        }
        return ge;
    }
    /**
     * The enumeration runs over the live table values, so it reflects later additions and removals
     * while in use.
     */
    public Enumeration getGraphicalEntities()
    {
        return _htGraphicalEntitys.elements();
    }

    /* ========================================================================
              //Utility method to pass in a Vector of GEs, and get back
              //a similar Vector, with duplicate copies of all the GEs
              //in it, with all their references converted to IDs
    */
    public Vector CloneAndConvertToIDs(Vector vGEsToClone)
    {
        // Entities are cloned one by one. A failed clone is printed and left out, so the result
        // can be shorter than the input.
        Enumeration enumOverGEs = vGEsToClone.elements();
        GraphicalEntity geOriginal;
        GraphicalEntity geClone;

        //Hashtable for keeping track of all the new clones, and also
        //for keeping track of all the old originals, and which
        //clone references them
        Hashtable htClonesOfOriginals = new Hashtable(11);
        // The same htClonesOfOriginals table is passed to every clone call, so each clone can find
        // the clones already made for the originals it refers to.
        Vector vClonedGEs = new Vector(11);

        while (enumOverGEs.hasMoreElements())
        {
            geOriginal = (GraphicalEntity) enumOverGEs.nextElement();
            try
            {
                geClone = geOriginal.CloneConvertRefsToIDsAndAddToHT(htClonesOfOriginals);
                vClonedGEs.add(geClone);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return vClonedGEs;
    }

    /**
     * Walks the object graph depth first and maps each id string to its object. Before each
     * visited object is keyed, it is asked to refresh either its transient data or its hashtable,
     * depending on transient_objects. The refresh runs each time an object is reached, even when
     * it is already in the table.
     */
    public Hashtable generateIdObjectHashtable(StorableObject so, Hashtable ht, boolean transient_objects)
    {  
        if(transient_objects)
        {  try
           {
              so.updateTransients();
           }
           catch(Exception ex)
           { ex.printStackTrace();
           }
        }
        else so.updateHashtable();
        
        // A null table means the caller starts a new walk. The same table is then passed down the
        // recursion.
        if(ht == null ) ht = new Hashtable(11);
        
        String id = so.getId().toString();
        // An id already present stops the descent, which ends cycles and avoids walking shared
        // objects twice.
        if (ht.containsKey( id)) return ht;
        ht.put(id, so);
        
        Enumeration   enumeration = so.getValues();
        Object        value       = null;
                
        while(enumeration.hasMoreElements())
        {  value = enumeration.nextElement();
               
           if(value instanceof StorableObject)
           {   generateIdObjectHashtable((StorableObject)value, ht, transient_objects);
           }
        }
        
        // BaseStorableObject also has transient values, which are walked the same way, so objects
        // reached only through them are still registered.
        if(so instanceof BaseStorableObject)
        {  enumeration = ((BaseStorableObject)so).getTransValues();
           while(enumeration.hasMoreElements())
           {  value = enumeration.nextElement();
               
              if(value instanceof StorableObject)
              {   generateIdObjectHashtable((StorableObject)value, ht, transient_objects );
              }
           }
        }
        
        return ht;
    }

    /**
     * Recursion depth for displayObjectHashtable's indentation. Each call raises it on entry and
     * lowers it on every exit, so it returns to -1 after a top-level call.
     */
    public int iLevel = -1;
    /**
     * A debug dump of the same graph that generateIdObjectHashtable walks. It prints each object
     * once and marks repeats as "Already there."
     */
    public void displayObjectHashtable(StorableObject so, Hashtable ht)
    {  
        ++iLevel;
        System.out.print(">>" + iLevel);
        for(int i = 0; i<iLevel; ++i) System.out.print("    ");
        System.out.print("    DispObjHT (" + so + ") - " + so.getId());

        if(ht == null ) ht = new Hashtable(11);

        // The early return lowers iLevel itself, because it skips the decrement at the end.
        if   (ht.containsKey( so.getId().toString())) { System.out.println("  -  Already there."); --iLevel; return; }
        else
        {
            ht.put(        so.getId().toString() , so );
            System.out.println("  -  Added");
        }
            
        Enumeration   enumeration  = so.getValues();
        Enumeration   keys         = so.getKeys();
        Object        value        = null;
        Object        key          = null;
        
        while(enumeration.hasMoreElements())
        {  value = enumeration.nextElement();
           // Keys are advanced in step with values, on the assumption that both enumerations list
           // entries in the same order.
           key   = keys.nextElement();  
              
           System.out.print(">>" + iLevel);
           for(int i = 0; i<iLevel; ++i) System.out.print("    ");
           System.out.println("      " + key + " : " + value);

           if(value instanceof StorableObject)
           {   displayObjectHashtable((StorableObject)value , ht );
           }
        }
        --iLevel;
    }

	/**
	 * Set while the resource link popup is shown, to hide it when the parent frame moves, resizes
	 * or hides. Cleared by hideResourceGroupLinksPopup.
	 */
	public ComponentListener _ResLinkParentWndListener = null;
	/**
	 * The viewport listener that closes the popup on scrolling. It removes itself the first time
	 * it fires.
	 */
	public ChangeListener _ResLinkScrollPaneChangeListener = null;
	/**
	 * Keeps the component covering the viewport. It is replaced whenever the scroll pane changes.
	 */
	public ComponentListener _viewportResizeListener = null;

	protected GraphicalEntity _geLastFocusOfMouse = null;

	protected boolean _bConsumeTabs = true;

	/**
	 * The head of an AWTEventMulticaster chain. processKeyEvent sends key events to it directly.
	 * Being transient, it is dropped by serialization.
	 */
	transient KeyListener myKeyListener = null;

	/**
	 * At most one CMapListener is attached at a time, as mouse, motion and key listener.
	 * addCMapListener replaces it.
	 */
	protected CMapListener _cml = null;

	/**
	 * Created by setDropTarget(CMapListener). clearOutEveryThing dereferences it, so that setter
	 * must have run before teardown.
	 */
	protected DropTarget _dropTarget = null;
	protected CMapListener _dropListener = null;

	/**
	 * The entity whose control point is highlighted, paired with _highlightgeCtrlPt.
	 */
	GraphicalEntity _highlightge = null;

	protected CoreWnd _coreWnd = null;
	protected CoreView _coreView = null;

	/**
	 * Created on first request by getInputMethodRequests.
	 */
	private InputMethodRequests inputMethodRequestsHandler;

	/**
	 * Offsets in component pixels, applied after scaling. With scale 2 and _dTransX 10, map x 5
	 * draws at 20.
	 */
	protected double _dTransX = 0.0;
	protected double _dTransY = 0.0;

	/**
	 * Turns id references in freshly pasted or cloned entities back into object references. A
	 * table of the whole live map is built first. The incoming entities and their model entities
	 * are added to it. Non-connection entities are then resolved and registered, and connections
	 * are resolved last, so their end nodes are already in the table.
	 */
	public void ConvertIDsToRefs(Vector vGEs) throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

		// The non-transient walk of the whole map provides every existing object a reference could
		// point to.
		Hashtable htGraphicalEntitysIdObject = generateIdObjectHashtable(_gcm,null,false);

		Enumeration e2 = vGEs.elements();
		while (e2.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e2.nextElement();
			if (geCur == null) continue;
			// Non-transient ids are used as keys, matching the id strings that the conversion
			// looks up.
			htGraphicalEntitysIdObject.put(geCur.getIdNonTransient().toString(),geCur);
			// The entity's model object is registered too, so references to the model resolve to
			// the incoming copy.
			htGraphicalEntitysIdObject.put(geCur.getEntityRefNonTransient().getIdNonTransient().toString(),geCur.getEntityRefNonTransient());
		}

		Enumeration e = vGEs.elements();

		Vector vBadGEs = new Vector(11);

		while (e.hasMoreElements()) {
			Object oCur = e.nextElement();

			if (oCur==null) continue;
			// Connections are deferred to the second pass.
			if (oCur instanceof GraphicalConnection) continue;

			GraphicalEntity geCur = (GraphicalEntity) oCur;

			// vBadGEs is local to this call and shared by every conversion in it.
			geCur.ConvertIDsToRefs(htGraphicalEntitysIdObject,vBadGEs);

			//register the entity's own ids so that later entries can be resolved to it
			generateIdObjectHashtable(geCur,htGraphicalEntitysIdObject,true);
		}

		//connections are resolved last, once the nodes they join are known
		Enumeration eConns = vGEs.elements();
		while (eConns.hasMoreElements()) {
			Object oCur = eConns.nextElement();

			if (oCur==null) continue;
			if (oCur instanceof GraphicalConnection==false) continue;

			GraphicalEntity geCur = (GraphicalEntity) oCur;

			geCur.ConvertIDsToRefs(htGraphicalEntitysIdObject,vBadGEs);

			// After its references are resolved, each connection refreshes its transient data.
			geCur.updateTransients();
		}
	}

	/**
	 * One map unit of thickness, given to bounds that are flat in one direction, so that
	 * Polygon.contains(Rectangle) can succeed for horizontal or vertical lines.
	 */
	private final int BOUNDING_SELECTION_SIZE = 1;

	/**
	 * Lasso hit test in map coordinates. The map itself is returned whenever it is visible. Other
	 * visible entities must have bounds inside the polygon and then a shape that leaves nothing
	 * when the polygon is subtracted from it. Connections are instead tested segment by segment.
	 */
	public Vector getSelectableEntitiesIn(Polygon polygon) {
		Vector vFound = new Vector(11);
		Enumeration e = _htGraphicalEntitys.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e.nextElement();
			if (!geCur.isVisible()) continue;
			if (geCur instanceof GraphicalConceptMap) {
				vFound.addElement(geCur);
				continue;
			}
			Rectangle bounds = geCur.getShape(dc).getBounds();
			//give flat bounds a minimal extent so containment can be tested
			if (bounds.height == 0) {
				// Zero width and zero height together means a point, which is skipped rather than
				// given an area.
				if (bounds.width == 0) continue;
				bounds.height = BOUNDING_SELECTION_SIZE;
			} else if (bounds.width == 0) {
				bounds.width = BOUNDING_SELECTION_SIZE;
			}
			if (!polygon.contains(bounds)) continue;

			// Connections are tested per straight segment, because their bounding shape can stick
			// out of a lasso that still contains the drawn line.
			if (geCur instanceof GraphicalConnection) {
				int iAllInside = 1;
				double[] coords = new double[6];
				Point ptLast = new Point(0, 0);
				Shape shape = geCur.getShape(dc);
				// Only GeneralPath shapes are walked. Any other shape type falls through to the
				// continue and is not added.
				if (shape instanceof GeneralPath) {
					PathIterator pathIterator = ((GeneralPath) shape).getPathIterator(new AffineTransform());
					while (!pathIterator.isDone()) {
						int segType = pathIterator.currentSegment(coords);
						// A closing segment ends the walk. Segments already checked decide the
						// result.
						if (segType == PathIterator.SEG_CLOSE) {
							System.out.println("SEG_CLOSE");
							break;
						}
						// Curved segments are only logged. ptLast is not advanced for them, so the
						// next straight segment starts from the last straight endpoint.
						if (segType == PathIterator.SEG_CUBICTO) {
							System.out.println("SEG_CUBICTO");
						} else if (segType == PathIterator.SEG_LINETO) {
							//thin band around the line segment, which must lie fully inside the polygon
							Polygon polyBand = new Polygon();
							// The offsets widen the segment by one unit on each side, across its
							// direction. For (0,0) to (10,0) moving right, yOffA is -1 and yOffB
							// is 1, giving the band (0,-1), (0,1), (10,1), (10,-1).
							int yOffA = 0;
							int yOffB = 0;
							int xOffA = 0;
							int xOffB = 0;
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
							// Subtracting the polygon from the band leaves exactly the parts of
							// the band outside the lasso. Anything left rejects the connection.
							Area areaPoly = new Area(polygon);
							Area areaBand = new Area(polyBand);
							areaBand.subtract(areaPoly);
							if (!areaBand.isEmpty()) {
								iAllInside = 0;
								break;
							}
							// The end of this segment becomes the start of the next.
							ptLast.x = (int) coords[0];
							ptLast.y = (int) coords[1];
						} else if (segType == PathIterator.SEG_MOVETO) {
							// A move starts a new subpath, so nothing is tested. Only the start
							// point is recorded.
							ptLast.x = (int) coords[0];
							ptLast.y = (int) coords[1];
						} else if (segType == PathIterator.SEG_QUADTO) {
							System.out.println("SEG_QUADTO");
						}
						pathIterator.next();
					}
					// Reached when every straight segment passed, or when there were none.
					if (iAllInside != 0) {
						vFound.addElement(geCur);
					}
				}
				continue;
			}

			// Non-connection entities must lie fully inside. Partial overlap is rejected.
			Shape shape = geCur.getShape(dc);
			Area areaPoly = new Area(polygon);
			Area areaShape = new Area(shape);
			areaShape.subtract(areaPoly);
			if (areaShape.isEmpty()) {
				vFound.addElement(geCur);
			}
		}
		return vFound;
	}

	/**
	 * Drag-rectangle hit test. Unlike the lasso, overlap is enough here. The map itself is tested
	 * like any other entity and is added when it overlaps.
	 */
	public Vector getSelectableEntitiesIn(Rectangle rect) {
		Vector vFound = new Vector(11);
		Enumeration e = _htGraphicalEntitys.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity geCur = (GraphicalEntity) e.nextElement();
			Rectangle bounds = geCur.getBounds(dc);
			if (!geCur.isVisible()) continue;
			if (!(geCur instanceof GraphicalConnection)) {
				// computeIntersection overwrites bounds with the overlap. A non-zero width of that
				// result adds the entity.
				SwingUtilities.computeIntersection(rect.x, rect.y, rect.width, rect.height, bounds);
				if (bounds.width != 0) {
					vFound.addElement(geCur);
				}
				continue;
			}
			// Connections use their own intersects test against the rectangle instead of their
			// bounds.
			if (((GraphicalConnection) geCur).intersects(dc, rect)) {
				vFound.addElement(geCur);
			}
		}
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
	 * Detaches from the previous viewport, then attaches a resize listener and this component as
	 * the change listener. A null pane only detaches.
	 */
	public void setContainingScrollPane(JScrollPane pane) {
		if (_scrollpane!=null) {
			_scrollpane.getViewport().removeChangeListener(this);
			_scrollpane.getViewport().removeComponentListener(_viewportResizeListener);
		}
		_scrollpane = pane;
		if (_scrollpane==null) return;

		//grow the component so it always covers the visible area of the viewport
		_scrollpane.getViewport().addComponentListener(_viewportResizeListener = new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				// Grows the component to the viewport's far edges. A view rect at x 200 that is
				// 600 wide needs width 800, so a 700-wide component grows to 800.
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
					// Goes through the setSize override, so the canvas grows with the component.
					CMapComponent.this.setSize(size);
				}
			}
		});
		// Scroll and size changes of the viewport arrive in stateChanged.
		_scrollpane.getViewport().addChangeListener(this);
	}

	/**
	 * Copies the visible rectangle into the map's viewport fields and grows the component like the
	 * resize listener does. Empty view rects, as seen before layout, are ignored.
	 */
	public void stateChanged(ChangeEvent evt) {
		Rectangle viewRect = ((JViewport) evt.getSource()).getViewRect();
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
	 * true removes this component's own bindings for the ten navigation keys, so ancestors such as
	 * the scroll pane can handle them. false binds them to the enabled no-op "Ignore" action, so
	 * Swing treats them as handled here and the scroll pane does not scroll.
	 */
	public void setJScrollPaneArrowKeysEnabled(boolean bEnabled) {
		if (bEnabled) {
			InputMap inputMap = getInputMap();
			// Each removal has its own try, so a failure on one key does not leave the rest bound.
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
			// Only the WHEN_FOCUSED map is changed. Bindings of other components stay as they are.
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
	 * Answers the legacy Swing focus-management query with true. getNextFocusableComponent names
	 * this component itself. Both old hooks favour keeping focus on the map.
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
	 * Removes the previous listener from all three chains before adding the new one. null only
	 * removes.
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
	 * Final teardown. Listeners, actions, drop target, selections, viewport links, the scroll pane
	 * in the view, model data and dc are released in turn, and then the component is taken out of
	 * its parent. After this call dc and _gcm are null, and methods that read them cannot be used.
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

		// Dereferences _dropTarget, so setDropTarget(CMapListener) must have been called earlier.
		_dropTarget.removeDropTargetListener(_dropListener);_dropTarget=null;_dropListener=null;setDropTarget((DropTarget) null); 

		vCurrentEntitys.removeAllElements();

		addCMapListener(null);

		_vSelectedGraphicalEntitys.removeAllElements();
		_htGEsSelectedByName.clear();
		_txtEditHandler=null;
		_geNewConnection=null;
		_highlightge=null;
		_htGraphicalEntitys.clear();

		if (_scrollpane!=null) {
			_scrollpane.getViewport().removeComponentListener(_viewportResizeListener);
			// Also removes the popup's scroll listener, in case a popup was still shown.
			_scrollpane.getViewport().removeChangeListener(_ResLinkScrollPaneChangeListener);
			_scrollpane.getViewport().removeChangeListener(this);
			// Removes every child of the viewport, including this component.
			Component [] components = _scrollpane.getViewport().getComponents();
			for (int i = 0;i < components.length;i++) {
				_scrollpane.getViewport().remove(components[i]);
			}
			if (_coreView!=null) {
				_coreView.getViewContainer().remove(_scrollpane);
			}
		}

		if (_gcm!=null) {
			// Clears the model of the concept map and of the graphical map, not only this view of
			// them.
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
		// dc is dropped last among the drawing fields, after its references have been cleared.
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

		// A final detach from whatever container still holds the component.
		if (getParent()!=null) {
			getParent().remove(this); 
		}
	}


	/**
	 * Holds a single listener. A new one replaces the old. removeCMapUpdateListener clears the
	 * slot whatever argument is passed.
	 */
	public synchronized void addCMapUpdateListener(CMapUpdateListener cml) {
		myCMapUpdateListener = cml;
	};

	public synchronized void removeCMapUpdateListener(CMapUpdateListener cml) {
		myCMapUpdateListener = null;
	};


	/**
	 * The multicaster allows several key listeners. add and remove return the new head of the
	 * chain.
	 */
	public synchronized void addMyKeyListener(KeyListener kl) {
		myKeyListener = AWTEventMulticaster.add(myKeyListener,kl);
	}
	public synchronized void removeMyKeyListener(KeyListener kl) {
		myKeyListener = AWTEventMulticaster.remove(myKeyListener, kl);
	}

	/**
	 * Normal key processing, including key bindings, runs first. Tabs always, and navigation keys
	 * while text is being edited, are then marked consumed and passed on as a fresh copy, so
	 * myKeyListener sees an unconsumed event. Other keys are passed on unchanged.
	 */
	protected void processKeyEvent(KeyEvent e) {

		super.processKeyEvent(e);

		KeyEvent eNew = e;

		//navigation keys while editing, and tabs always, are consumed and passed on as a copy
		if ( (_txtEditHandler!=null && (e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN || e.getKeyCode()==KeyEvent.VK_LEFT || e.getKeyCode()==KeyEvent.VK_RIGHT || e.getKeyCode()==KeyEvent.VK_PAGE_UP || e.getKeyCode()==KeyEvent.VK_PAGE_DOWN)) ||
			e.getKeyCode()==KeyEvent.VK_TAB ||
			e.getKeyChar()=='\t' ) 
		{
			// The copy takes the component, id, time, old-style modifiers, code and char of the
			// original. Other fields of the event are not carried over.
			eNew = new KeyEvent(e.getComponent(),e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
			e.consume();
		}

		// Without a chain nothing more happens, but the consume above still applies.
		if (myKeyListener==null) return;

		// Dispatched by event id, because the chain is called directly rather than through AWT.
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

	/**
	 * After the default handling, composition events go to the text edit handler only while a node
	 * is being edited.
	 */
	protected void processInputMethodEvent(InputMethodEvent e) {
		super.processInputMethodEvent(e);
		// while text is being edited, input method events go to the text edit handler

			if (_txtEditHandler!=null) {
				_txtEditHandler.processInputMethodEvent(e);
			}
	
	}

	/**
	 * One handler per component, created on first request.
	 */
	public InputMethodRequests getInputMethodRequests() {
		if (inputMethodRequestsHandler == null) {
			inputMethodRequestsHandler = new InputMethodRequestsHandler();
		}
		return inputMethodRequestsHandler;
	}

	/**
	 * Minimal input method answers: no committed or selected text, length and insert offset 0, and
	 * null for both location queries.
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
	 * The scaled canvas size, at least 500 pixels each way, or 500x500 before a map is set. A
	 * canvas of 800x300 at 0.5 gives 400x150, which is raised to 500x500.
	 */
	public Dimension getPreferredSize() {

		if (_gcm==null) return new Dimension(500,500);

		Dimension d = new Dimension((int) (_gcm.getCanvasWidth() * _dScaleFactor), (int) (_gcm.getCanvasHeight() * _dScaleFactor));
		if (d.width<500) d.width = 500;
		if (d.height<500) d.height = 500;
		return d;
	}

	/**
	 * The map-space area covered by the link help beside a lone concept. Redraw methods add it to
	 * their repaint area so that stale help text is erased. It is null when no such help is shown.
	 */
	protected Rectangle _helpRedrawRect = null;

	public Rectangle MapToComponent(Rectangle rect) {
		return MapToComponent(rect.x,rect.y,rect.width,rect.height);
	}

	/**
	 * component = map * scale + translation, truncated. At scale 1.5 and translation (10,0),
	 * rectangle (100,20,40,10) maps to (160,30,60,15).
	 */
	public Rectangle MapToComponent(int x, int y, int width, int height) {
		return new Rectangle((int) ((x * _dScaleFactor) + _dTransX),  (int) ((y * _dScaleFactor) + _dTransY), (int) (width * _dScaleFactor), (int) (height * _dScaleFactor));
	}

	public Point MapToComponent(Point p) {
		return MapToComponent(p.x,p.y);
	}

	/**
	 * The same formula for a single point. (100,20) at scale 1.5 and translation (10,0) gives
	 * (160,30).
	 */
	public Point MapToComponent(int x, int y) {
		return new Point((int) ((x * _dScaleFactor) + _dTransX),  (int) ((y * _dScaleFactor) + _dTransY));
	}

	public Rectangle ComponentToMap(Rectangle rect) {
		return ComponentToMap(rect.x,rect.y,rect.width,rect.height);
	}

	/**
	 * The inverse of MapToComponent: (component - translation) / scale, truncated. (160,30,60,15)
	 * at scale 1.5 and translation (10,0) gives back (100,20,40,10). Because of truncation, a
	 * round trip can be off by one unit.
	 */
	public Rectangle ComponentToMap(int x, int y, int width, int height) {
		return new Rectangle((int) ((x - _dTransX) / _dScaleFactor),  (int) ((y - _dTransY) / _dScaleFactor), (int) (width / _dScaleFactor), (int) (height / _dScaleFactor));
	}

	public Point ComponentToMap(Point p) {
		return ComponentToMap(p.x,p.y);
	}

	/**
	 * Point inverse. (161,31) at scale 1.5 and translation (10,0) gives (100,20) after truncation.
	 */
	public Point ComponentToMap(int x, int y) {
		return new Point((int) ((x - _dTransX) / _dScaleFactor),  (int) ((y - _dTransY) / _dScaleFactor));
	}

	/**
	 * Keys of the move and align results. MOVED_ENTITIES, ORIG_POS_INFO and NEW_POS_INFO are read
	 * as parallel vectors.
	 */
	public static final String MOVED_ENTITIES = "moved_entities";
	public static final String ORIG_POS_INFO = "orig_pos_info";
	public static final String NEW_POS_INFO = "new_pos_info";
	public static final String TRANS_X = "trans_x";
	public static final String TRANS_Y = "trans_y";

	/**
	 * Lasso polygon in map coordinates. paintComponent draws it while the map transform is active.
	 */
	Polygon pSelectionBounds = null;

	protected boolean bShowInitialBackgroundHelp = true;

	/**
	 * When set, paintComponent draws the background image outline, its resize knobs, and the
	 * accept and cancel buttons.
	 */
	public boolean bRepositioningBackground = false;

	protected static boolean bAntialias = true;

	protected boolean _bEnableMiniBar = true;

	/**
	 * Accept and cancel button areas in component pixels, since they are stored after the map
	 * transform is undone. Both are null unless the background is being repositioned.
	 */
	protected Rectangle _rCheckBounds = null;
	protected Rectangle _rCancelBounds = null;

	protected static boolean _bDrawNodeCtrlPts = true;

	/**
	 * Layers from bottom to top: background fill, map pass 1, the hatch outside a locked canvas,
	 * map pass 2, help text, the mini bar or control points, the new connection, the selection
	 * band, the background handles, and then, in component pixels, the accept and cancel buttons
	 * and the translucent header and footer.
	 */
	protected void paintComponent(Graphics g)
	{
		Dimension d = null;
		// dc is refreshed on every paint. Entities read the style sheet, Graphics, selection
		// table, scale and translation from it, so this must come before any drawEntity.
		dc.styleSheet = _gcm.getStyleSheet();
		dc.graphics = (Graphics2D)g;
		dc.htSelected = _htGEsSelectedByName;
		dc.dScaleFactor = _dScaleFactor;
		dc.dTransX = _dTransX;
		dc.dTransY = _dTransY;

		// The hints follow the static bAntialias flag, which setAntiAlias changes for all
		// instances.
		if (bAntialias) {
			dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
														 RenderingHints.VALUE_ANTIALIAS_ON);
			dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
														 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		else {
			dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
														 RenderingHints.VALUE_ANTIALIAS_OFF);
			dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
														 RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}

		// The map background colour from the style sheet. A transparent colour is painted white,
		// so the component never shows through.
		ExtColor ecBackground = (ExtColor)(dc.get("nlk.base.graphicalconceptmap.background.color",
																							_gcm.getStyleSheet()));
		d = getSize();

		if(ecBackground.isTransparent()){
			g.setColor(Color.white);
		}
		else{
			g.setColor(ecBackground);
		}
		// Filled in component pixels before the map transform is applied, covering the whole
		// component.
		g.fillRect(0, 0, d.width, d.height);

		// Translating and then scaling makes device = map * scale + translation, matching
		// MapToComponent.
		dc.graphics.translate(_dTransX, _dTransY);
		dc.graphics.scale(_dScaleFactor, _dScaleFactor);

		// The visible area in component pixels is the whole component without a scroll pane, or
		// the viewport's view rect with one. It is then converted to map units so entities can
		// test against it.
		if(_scrollpane == null){
			getBounds(dc.rViewArea);
		}
		else{
			dc.rViewArea.setFrame(_scrollpane.getViewport().getViewRect());
		}

		// convert the view area to map coordinates
		dc.rViewArea.setFrame(ComponentToMap(dc.rViewArea));

		// The flag is cleared before computing, so one paint does the full recompute. The canvas
		// is then grown to fit the new geometry.
		if(_bNeedRecomputeGraphicalData){
			_bNeedRecomputeGraphicalData = false;

			_gcm.computeGraphicalData(dc);

			resizeCanvasIfNeeded();
		}

		// The map is drawn in two passes, 1 and 2, with the hatch painted between them, so
		// whatever pass 2 draws appears over the hatch. iDrawMode goes back to 0 after each pass.
		_gcm.iDrawMode = 1;
		_gcm.drawEntity(dc);
		_gcm.iDrawMode = 0;

		// For a locked canvas, the hatch covers the L-shaped region outside the scaled canvas, in
		// component pixels. At scale 1 a 400x300 canvas in a 600x500 component gives the outline
		// (400,0), (600,0), (600,500), (0,500), (0,300), (400,300).
		if(_gcm.isCanvasSizeLocked() && _badAreaImg != null){
			// The transform is undone first, so the hatch tile keeps its 20-pixel size at any
			// zoom.
			dc.graphics.scale(1d/_dScaleFactor, 1d/_dScaleFactor);
			dc.graphics.translate(-_dTransX, -_dTransY);

			int w = (int)(_gcm.getCanvasWidth()*_dScaleFactor);
			if(w > d.width){
				w = d.width;
			}
			int h = (int)(_gcm.getCanvasHeight()*_dScaleFactor);
			if(h > d.height){
				h = d.height;
			}
			java.awt.Polygon p = new java.awt.Polygon();
			p.addPoint(w, 0);
			p.addPoint(d.width, 0);
			p.addPoint(d.width, d.height);
			p.addPoint(0, d.height);
			p.addPoint(0, h);
			p.addPoint(w, h);
			// The texture is anchored at the component origin, so the pattern does not move with
			// the canvas edge.
			java.awt.TexturePaint tp = new TexturePaint(_badAreaImg, new Rectangle(0, 0, _badAreaImg.getWidth(), _badAreaImg.getHeight()));
			dc.graphics.setPaint(tp);


			dc.graphics.fill(p);

			// The map transform is restored for the second pass.
			dc.graphics.translate(_dTransX, _dTransY);
			dc.graphics.scale(_dScaleFactor, _dScaleFactor);
		}

		_gcm.iDrawMode = 2;
		_gcm.drawEntity(dc);
		_gcm.iDrawMode = 0;

		Enumeration e = _gcm.getConceptMapRef().getConceptRefs();
		// Help appears only on an empty map or a map with exactly one concept.
		if(bShowInitialBackgroundHelp){
			// With a scroll pane the help is centred in the visible area, converted to map units,
			// instead of in the whole canvas.
			Rectangle rCanvasBounds = new Rectangle(0, 0, _gcm.getCanvasWidth(), _gcm.getCanvasHeight());
			if(getContainingScrollPane() != null){
				rCanvasBounds = ComponentToMap(getContainingScrollPane().getViewport().getViewRect());
			}
			Font f = new Font("SanSerif", Font.PLAIN, 10);
			dc.graphics.setFont(f);
			dc.graphics.setColor(Color.gray);
			FontMetrics fm = dc.graphics.getFontMetrics();

			// mode is 1, so the empty-map branch draws three centred lines, and a lone concept
			// gets its text to its right.
			int mode=1;

			if(e == null || !e.hasMoreElements()){
				_helpRedrawRect = null;
				Rectangle2D rLine1 = fm.getStringBounds(createConceptHelpLine1, g);
				Rectangle2D rLine2 = fm.getStringBounds(createConceptHelpLine2, g);
				Rectangle2D rLine3 = fm.getStringBounds(createConceptHelpLine3, g);

				switch(mode){
					case 0:
					case 1:
						int x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine1.getWidth())/2d);
						int y = (int)(rCanvasBounds.y + (rCanvasBounds.height - 3*rLine1.getHeight())/2d) + fm.getAscent();
						dc.graphics.drawString(createConceptHelpLine1, x, y);

						x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine2.getWidth())/2d);
						y = y + fm.getHeight();
						dc.graphics.drawString(createConceptHelpLine2, x, y);

						x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine3.getWidth())/2d);
						y = y + fm.getHeight();
						dc.graphics.drawString(createConceptHelpLine3, x, y);
						break;
				}
			}
			else{
				// The help is shown only if the first concept is a Concept and there is no second
				// one.
				Entity ent = (Entity)e.nextElement();
				if(ent instanceof Concept && !e.hasMoreElements()){

					Concept c = (Concept)ent;
					// The concept's selected representation is used, which is assumed to be a
					// GraphicalConcept.
					GraphicalConcept gc = (GraphicalConcept)c.getSelectedGraphicalRepRef();
					Rectangle r = gc.getBounds(dc);
					Rectangle2D rLine1 = fm.getStringBounds(createLinkHelpLine1, g);
					Rectangle2D rLine2 = fm.getStringBounds(createLinkHelpLine2, g);
					Rectangle2D rLine3 = fm.getStringBounds(createLinkHelpLine3, g);

					//saved to "undraw" this help if clicked on
					if(_helpRedrawRect == null){
						_helpRedrawRect = new Rectangle();
					}

					switch(mode){
						case 0:
							int x = r.x;
							int y = r.y + r.height + 5;

							x = (int)(r.x + (r.width - rLine1.getWidth())/2d);
							_helpRedrawRect.x = x;
							_helpRedrawRect.y = y;
							_helpRedrawRect.width = (int)(rLine1.getWidth() > rLine2.getWidth() ?
																					 (rLine1.getWidth() > rLine3.getWidth() ? rLine1.getWidth() : rLine3.getWidth())
																					 : (rLine2.getWidth() > rLine3.getWidth() ? rLine2.getWidth() : rLine3.getWidth()));

							y = y + fm.getHeight();
							dc.graphics.drawString(createLinkHelpLine1, x, y);

							x = (int)(r.x + (r.width - rLine2.getWidth())/2d);
							y = y + fm.getHeight();
							if(x < _helpRedrawRect.x){
								_helpRedrawRect.x = x;
							}
							dc.graphics.drawString(createLinkHelpLine2, x, y);

							x = (int)(r.x + (r.width - rLine3.getWidth())/2d);
							y = y + fm.getHeight();
							if(x < _helpRedrawRect.x){
								_helpRedrawRect.x = x;
							}
							dc.graphics.drawString(createLinkHelpLine3, x, y);

							_helpRedrawRect.height = 4*fm.getHeight();

							_helpRedrawRect.x = _helpRedrawRect.x - 5;
							_helpRedrawRect.width = _helpRedrawRect.width + 10;
							break;
						case 1:
							if(_vSelectedGraphicalEntitys.isEmpty()){
								x = r.x + r.width + 5;
								y = (int)(r.y + (r.height - rLine1.getHeight())/2d);

								_helpRedrawRect.x = x;
								_helpRedrawRect.y = y;
								_helpRedrawRect.width = (int)rLine1.getWidth();
								_helpRedrawRect.height = (int)rLine1.getHeight();
							// The rectangle's y is the top of the text; adding the maximum ascent
							// gives the baseline.
							y = y + fm.getMaxAscent();
								dc.graphics.drawString(createLinkHelpLine1, x, y);
							}
							else{
								x = r.x + r.width + 5;
								y = (int)(r.y + (r.height - (rLine2.getHeight() + rLine3.getHeight()))/2d);

								_helpRedrawRect.x = x;
								_helpRedrawRect.y = y;
								_helpRedrawRect.width = (int)(rLine2.getWidth() > rLine3.getWidth() ? rLine2.getWidth() : rLine3.getWidth());
								_helpRedrawRect.height = (int)(rLine2.getHeight() + rLine3.getHeight());
								y = y + fm.getMaxAscent();
								dc.graphics.drawString(createLinkHelpLine2, x, y);

								// The second line is placed one line height below the first,
								// measured from the first baseline.
								y = (int)(y + rLine2.getHeight());
								dc.graphics.drawString(createLinkHelpLine3, x, y);
							}
							break;
					}
				}
				else{
					// With more than one concept there is no help, so the help rectangle is
					// cleared.
					_helpRedrawRect = null;
				}
			}
		}

		// Reset on every paint, so clicks test only a bar that was actually drawn in the latest
		// frame.
		_rMiniBarBounds = null;
		// The mini bar and knobs need exactly one selected entity and no text edit in progress.
		if(_vSelectedGraphicalEntitys.size() == 1 && _txtEditHandler == null){
			GraphicalEntity ge = (GraphicalEntity)_vSelectedGraphicalEntitys.elementAt(0);
			if(ge.isVisible()){
				if(ge instanceof GraphicalNode){
					if(_bEnableMiniBar && minibar != null){
						if(_geNewConnection == null){
							Rectangle r = ge.getBounds(dc);
							// Centred over the node, 6 units above it. Node bounds x 100, width
							// 80, with a 20x16 icon give x = 100 + 40 - 10 = 130 and y = top - 22.
							_rMiniBarBounds = new Rectangle(0,0,minibar.getIconWidth(), minibar.getIconHeight());
							_rMiniBarBounds.x = r.x + r.width/2 - _rMiniBarBounds.width/2;
							_rMiniBarBounds.y = r.y - _rMiniBarBounds.height - 6;
							g.drawImage(minibar.getImage(), _rMiniBarBounds.x, _rMiniBarBounds.y, dc.imgObserver);
							g.setColor(Color.black);
							g.drawRect(_rMiniBarBounds.x-1, _rMiniBarBounds.y-1, _rMiniBarBounds.width+1, _rMiniBarBounds.height+1);
							// Knobs are drawn only when resizing is allowed, the node is not
							// expanded, and the node is not locked.
							if(_bAllowResizeNode && !((GraphicalNode)ge).isExpanded() && 
								 !((GraphicalNode)ge).getNodeRef().getNodeLocked()){
								((GraphicalNode)ge).drawResizeNobs(dc);
							}
						}
						else if(_bDrawNodeCtrlPts){
							// While a new connection is being dragged, the selected node shows its
							// control points instead of the bar, if drawing them is enabled.
							ge.drawCtrlPoints(dc);
						}
					}
				}
				// A single selected connection always shows its control points.
				if(ge instanceof GraphicalConnection){
					ge.drawCtrlPoints(dc);
				}
			}
		}

		// Drawn after everything else so the connection being made is on top.
		if(_geNewConnection != null){
			_geNewConnection.drawEntity(dc);
		}

		// The rubber band is drawn in XOR in map space, between the fixed corner and the current
		// corner.
		if(bDragSelectionOn && ptDragCurrent != null && ptDragReference != null){
			g.setColor(Color.black);
			g.setXORMode(Color.white);
			Rectangle drawRect = core.util.graphics.CoreGraphicsUtils.getRectangleDefinedBy(ptDragReference, ptDragCurrent);
			core.util.graphics.CoreGraphicsUtils.drawRect(g, drawRect.x, drawRect.y, drawRect.width, drawRect.height, 1.0, 3);
		}
		else if(bDragSelectionOn && pSelectionBounds != null){	

			g.setColor(Color.black);
			g.setXORMode(Color.white);

			// The lasso path is drawn open. The gray line then closes it from the last point back
			// to the first.
			core.util.graphics.CoreGraphicsUtils.drawPolyline(g, pSelectionBounds.xpoints, pSelectionBounds.ypoints, pSelectionBounds.npoints, 1.0, 3);	

			g.setColor(Color.gray);

			core.util.graphics.CoreGraphicsUtils.drawLine(g, pSelectionBounds.xpoints[0], pSelectionBounds.ypoints[0],
				pSelectionBounds.xpoints[pSelectionBounds.npoints-1], pSelectionBounds.ypoints[pSelectionBounds.npoints-1], 1.0, 3);
			
			g.setPaintMode();
		}

		Rectangle2D.Double rBackground = _gcm.getBackgroundImageBounds2D(dc);
		// Knob size in map units. Below scale 1 it grows, so knobs keep about 6 device pixels; at
		// 0.5 they are 12 units.
		int nobSize = 6;
		if(_dScaleFactor < 1.0){
			nobSize = (int)(nobSize/_dScaleFactor);
		}
		Rectangle r = null;

		// Handles appear only while repositioning a background that has an area. Corners always
		// get knobs, placed outside the bounds, and edge midpoints get knobs only when that side
		// is longer than a knob.
		if(bRepositioningBackground && rBackground != null && rBackground.width > 0 && rBackground.height > 0){

			Stroke stroke = dc.graphics.getStroke();
			Color oldcolor = dc.graphics.getColor();
			dc.graphics.setStroke(core.util.graphics.CoreGraphicsUtils.getStroke(1.0, 3));
			dc.graphics.setColor(Color.black);
			dc.graphics.setXORMode(Color.white);
			dc.graphics.draw(rBackground);
			dc.graphics.setColor(oldcolor);
			dc.graphics.setStroke(stroke);
			dc.graphics.setPaintMode();

			r = new java.awt.Rectangle(0,0,nobSize,nobSize);

			r.x = (int)(rBackground.x - nobSize);
			r.y = (int)(rBackground.y - nobSize);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x - nobSize);
			r.y = (int)(rBackground.y + rBackground.height);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x + rBackground.width);
			r.y = (int)(rBackground.y - nobSize);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x + rBackground.width);
			r.y = (int)(rBackground.y + rBackground.height);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			if(rBackground.width > nobSize){
				// The -3 centres a knob on the midpoint using half the default 6-unit size.
				r.x = (int)(rBackground.x + rBackground.width/2d - 3);
				r.y = (int)(rBackground.y - nobSize);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);

				r.y = (int)(rBackground.y + rBackground.height);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);
			}

			if(rBackground.height > nobSize){
				r.x = (int)(rBackground.x - nobSize);
				r.y = (int)(rBackground.y + rBackground.height/2d - 3);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);

				r.x = (int)(rBackground.x + rBackground.width);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);
			}
		}
		else{
			// Outside repositioning, the buttons are cleared so isPtInMiniBar cannot report them.
			_rCheckBounds = null;
			_rCancelBounds = null;	
		}
		// The transform is undone in reverse order. Everything after this is drawn in component
		// pixels.
		dc.graphics.scale(1d/_dScaleFactor, 1d/_dScaleFactor);
		dc.graphics.translate(-_dTransX, -_dTransY);

		// Header, footer and buttons are placed relative to the visible rectangle when a scroll
		// pane exists.
		Rectangle rWindowBounds = getBounds();
		if(_scrollpane != null){
			rWindowBounds = _scrollpane.getViewport().getViewRect();
		}

		if(_scrollpane != null && bRepositioningBackground && rBackground != null && rBackground.width > 0 && rBackground.height > 0){
			Rectangle rEditControlBounds = rWindowBounds;
			{
				if(_rCancelBounds == null){
					_rCancelBounds = new Rectangle();
				}
				// nobSize is reused here as the combined width of both icons. With two 16-pixel
				// icons at view x 0, cancel goes to x 20 and accept to x 4, both 4 pixels below
				// the top.
				nobSize = _cancel.getIconWidth() + _check.getIconWidth();

				_rCancelBounds.width = _cancel.getIconWidth();
				_rCancelBounds.height = _cancel.getIconHeight();

				_rCancelBounds.x = rEditControlBounds.x + 4 + nobSize - _rCancelBounds.width;
				_rCancelBounds.y = rEditControlBounds.y + 4;
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(_rCancelBounds);
				dc.graphics.drawImage(_cancel.getImage(), _rCancelBounds.x, _rCancelBounds.y, dc.imgObserver);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(_rCancelBounds);

				if(_rCheckBounds == null){
					_rCheckBounds = new Rectangle();
				}

				_rCheckBounds.width = _check.getIconWidth();
				_rCheckBounds.height = _check.getIconHeight();

				_rCheckBounds.x = _rCancelBounds.x - _rCheckBounds.width;
				_rCheckBounds.y = _rCancelBounds.y;
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(_rCheckBounds);
				dc.graphics.drawImage(_check.getImage(), _rCheckBounds.x, _rCheckBounds.y, dc.imgObserver);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(_rCheckBounds);

			}
		}

		String sHeader = _gcm.getConceptMapRef().getHeaderText();
		String sFooter = _gcm.getConceptMapRef().getFooterText();

		Font f = GraphicalConceptMap._defaultHeaderFont;
		// Header and footer are drawn at half opacity, white box and text alike, and the previous
		// composite is restored at the end.
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		Composite oldComposite = dc.graphics.getComposite();

		dc.graphics.setFont(f);
		FontRenderContext frc = dc.graphics.getFontRenderContext();
		dc.graphics.setComposite(composite);
		TextLayout layout = null;
		Rectangle2D.Double bounds = new Rectangle2D.Double();

		Shape outline = null;

		// Blank or whitespace-only text draws nothing.
		if(sHeader != null && sHeader.trim().length() > 0){
			layout = new TextLayout(sHeader, f, frc);
			// Width comes from the logical highlight, height from the glyph outline padded by half
			// a unit each way, so the white box fits the ink snugly.
			bounds.setFrame(layout.getLogicalHighlightShape(0, sHeader.length()).getBounds2D());
			outline = layout.getOutline(null);
			Rectangle2D bnds = outline.getBounds2D();
			bounds.y = bnds.getY()-0.5;
			bounds.height = bnds.getHeight()+1;
			bounds.width = bounds.width + .5;

			// The baseline is placed one box height plus 5 below the top of the view.
			double y = rWindowBounds.getY() + bounds.height + 5;

			// Shifts so that the box centre lines up with the view centre.
			double x = rWindowBounds.getCenterX() - bounds.getCenterX();

			dc.graphics.translate(x,y);

			dc.graphics.setColor(Color.white);
			dc.graphics.fill(bounds);
			dc.graphics.setColor(Color.black);
			layout.draw(dc.graphics, 0.0f, 0.0f);
			dc.graphics.translate(-x,-y);
		}

		if(sFooter != null && sFooter.trim().length() > 0){
			layout = new TextLayout(sFooter, f, frc);
			bounds.setFrame(layout.getLogicalHighlightShape(0, sFooter.length()).getBounds2D());
			outline = layout.getOutline(null);
			Rectangle2D bnds = outline.getBounds2D();
			bounds.y = bnds.getY()-0.5;
			bounds.height = bnds.getHeight()+1;
			bounds.width = bounds.width + .5;
			
			double x = rWindowBounds.getCenterX() - bounds.getCenterX();

			// The footer baseline sits above the view bottom by descent, leading and 5 pixels.
			double y = rWindowBounds.getY() + rWindowBounds.getHeight() - layout.getDescent() - layout.getLeading() - 5;

			dc.graphics.translate(x,y);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(bounds);
			dc.graphics.setColor(Color.black);
			layout.draw(dc.graphics, 0.0f, 0.0f);
			dc.graphics.translate(-x,-y);
		}
		dc.graphics.setComposite(oldComposite);
	}

    /**
     * The default name maps to _vSelectedGraphicalEntitys itself, and dc.htSelected points at this
     * table during paint, so drawing reflects every named selection.
     */
    protected Hashtable _htGEsSelectedByName = new Hashtable(3); // selection name -> Vector of selected GraphicalEntitys

    /**
     * Holds the map itself, nodes, connections, generic and transient entities, and the groups and
     * links under nodes. Each is the instance this component draws.
     */
    protected Hashtable _htGraphicalEntitys = new Hashtable(11); // id -> GraphicalEntity rendered in this component


    // Adds every element of the vectors in htFrom to the vector under the same key in htInto
    protected Hashtable mergeHashtablesOfVectors(Hashtable htFrom, Hashtable htInto)
    {
        // A null argument returns htInto unchanged. Under a key missing from htInto, the source
        // vector itself is inserted, not a copy, so later merges add into it. Existing vectors
        // gain only elements they lack. Merging {a:[x]} into {a:[y]} gives {a:[y,x]}.
        if (htFrom == null || htInto == null)
            return htInto;

        Enumeration eKeys = htFrom.keys( );
        while (eKeys.hasMoreElements( ))
        {
            Object oKey = eKeys.nextElement( );
            Vector veFrom = (Vector)htFrom.get(oKey);
            Vector veInto = (Vector)htInto.get(oKey);
            if (veFrom == null)
                continue;
            if (veInto == null)
            {
                htInto.put(oKey, veFrom);
                continue;
            }
            Enumeration eFrom = veFrom.elements( );
            while (eFrom.hasMoreElements( ))
            {
                Object oCur = eFrom.nextElement( );
                if (!veInto.contains(oCur))
                    veInto.addElement(oCur);
            }
        }
        return htInto;
    }


    /**
     * A null name means the default selection. An unknown name gets a new empty vector, stored at
     * once, so even read-only queries create the entry.
     */
    protected Vector getSelectionVectorByName(String strSelectionName)
    {
        if (strSelectionName == null)
            strSelectionName = "__default.name__";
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
            veSelection = new Vector(3);
            _htGEsSelectedByName.put(strSelectionName, veSelection);
        }
        return veSelection;
    }


    public Hashtable selectVectorOfEntities(Vector veEntitys)
    {
        return selectVectorOfEntities(veEntitys, null);
    }


    /**
     * Non-entities in the input are skipped. Each change is merged, so one entity moving between
     * selections is reported under both names.
     */
    public Hashtable selectVectorOfEntities(Vector veEntitys, String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(1);
        Enumeration eVec = veEntitys.elements( );
        while (eVec.hasMoreElements( ))
        {
            Object oCur = eVec.nextElement( );
            if (oCur instanceof GraphicalEntity)
                mergeHashtablesOfVectors(selectGraphicalEntity((GraphicalEntity)oCur, strSelectionName), htChanged);
        }
        return htChanged;
    }


    public Hashtable selectGraphicalEntity(GraphicalEntity ge)
    {
        return selectGraphicalEntity(ge, null);
    }


    /**
     * Works on the table's instance for the same id, so a different object with that id selects
     * the drawn one. Unknown entities and entities already in the target return an empty table
     * with no repaint. An entity in another selection moves from there to the target.
     */
    public Hashtable selectGraphicalEntity(GraphicalEntity ge, String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(1);
        if (ge == null)
            return htChanged;
        GraphicalEntity geRendered = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId( ));
        if (geRendered == null)
            return htChanged;
        if (strSelectionName == null)
            strSelectionName = "__default.name__";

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
                // The old selection name gets its own copy, so later merges under the new name do not add to it.
                htChanged.put(strOldSelectionName, veChanged.clone());
            }
            // The entity is added after being removed from its old selection, so it is never in
            // two selections at once.
            veSelection.addElement(geRendered);
            htChanged.put(strSelectionName, veChanged);
        }
        // Repaints only the entity's area, and only when something changed.
        if (!htChanged.isEmpty( ))
            repaintEntity(geRendered);
        // The arrow keys scroll only while the target selection is empty or holds just the map
        // itself. Selecting a concept binds them to "Ignore".
        setJScrollPaneArrowKeysEnabled(veSelection.isEmpty( ) || veSelection.size( ) == 1
                && veSelection.firstElement( ) instanceof GraphicalConceptMap);
        return htChanged;
    }


    /**
     * While text is being edited, the node's text is selected instead and null is returned.
     * Otherwise every transient entity, node, connection and the map itself is selected, unless
     * already in the named selection.
     */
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
                // Skips an entity when it is not transient and is none of node, connection or map,
                // or when it is already selected.
                if (!_gcm.getConceptMapRef( ).containsTransientEntityRef(geCur.getEntityRef( ).getId( ))
                        && !(geCur instanceof GraphicalNode) && !(geCur instanceof GraphicalConnection)
                        && !(geCur instanceof GraphicalConceptMap) || veSelection.contains(geCur))
                    continue;
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
            }
            return htChanged;
        }
        // While editing text, select all of the text instead
        _txtEditHandler.selectAll( );
        repaintEntity(_txtEditHandler._ge);
        return null;
    }


    /**
     * Snapshot first, so that unselecting does not change the vector being walked. Non-concepts
     * are removed from their selection, then concepts not in the snapshot are selected. The result
     * merges both kinds of change.
     */
    public Hashtable selectAllConcepts(String strSelectionName)
    {
        Vector veOldSelection = (Vector)getSelectionVectorByName(strSelectionName).clone( );
        Hashtable htChanged = new Hashtable(3);
        Enumeration eOld = veOldSelection.elements( );
        while (eOld.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eOld.nextElement( );
            if (!(geCur instanceof GraphicalConcept))
                mergeHashtablesOfVectors(unSelectGraphicalEntity(geCur), htChanged);
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            if (geCur instanceof GraphicalConcept && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
        }
        return htChanged;
    }


    /**
     * Same pattern as selectAllConcepts, keeping and adding linking phrases only.
     */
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
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            if (geCur instanceof GraphicalLinkingPhrase && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
        }
        return htChanged;
    }


    /**
     * Same pattern again, for connections.
     */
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
        }
        Enumeration eEntitys = _htGraphicalEntitys.elements( );
        while (eEntitys.hasMoreElements( ))
        {
            GraphicalEntity geCur = (GraphicalEntity)eEntitys.nextElement( );
            if (geCur instanceof GraphicalConnection && !veOldSelection.contains(geCur))
                mergeHashtablesOfVectors(selectGraphicalEntity(geCur, strSelectionName), htChanged);
        }
        return htChanged;
    }


    /**
     * Matches the given object by identity, without a table lookup. An entity in no selection
     * gives an empty table and no repaint. After removal the arrow-key state is recomputed from
     * the selection it left.
     */
    public Hashtable unSelectGraphicalEntity(GraphicalEntity ge)
    {
        Hashtable htChanged = new Hashtable(1);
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
        if (!htChanged.isEmpty( ))
            repaintEntity(ge);
        return htChanged;
    }


    public Hashtable unSelectAllGraphicalEntitys()
    {
        return unSelectAllGraphicalEntitys(null);
    }


    /**
     * Empties the named vector in place, so _vSelectedGraphicalEntitys stays the default vector.
     * The old contents are returned under the name even when empty, and the whole component
     * repaints.
     */
    public Hashtable unSelectAllGraphicalEntitys(String strSelectionName)
    {
        Hashtable htChanged = new Hashtable(_htGEsSelectedByName.size( ));
        Vector veSelection = getSelectionVectorByName(strSelectionName);
        Vector veOldSelection = (Vector)veSelection.clone( );
        veSelection.removeAllElements( );
        if (strSelectionName == null)
            strSelectionName = "__default.name__";
        htChanged.put(strSelectionName, veOldSelection);
        if (!htChanged.isEmpty( ))
            repaint( );
        return htChanged;
    }


    /**
     * Each element is removed from whichever selection holds it, and the results are merged by
     * selection name.
     */
    public Hashtable unSelectVectorOfEntities(Vector veEntitys)
    {
        Hashtable htChanged = new Hashtable(1);
        Enumeration eVec = veEntitys.elements( );
        while (eVec.hasMoreElements( ))
        {
            Object oCur = eVec.nextElement( );
            if (oCur instanceof GraphicalEntity)
                mergeHashtablesOfVectors(unSelectGraphicalEntity((GraphicalEntity)oCur), htChanged);
        }
        return htChanged;
    }


    public boolean isGraphicalEntitySelected(GraphicalEntity ge)
    {
        return isGraphicalEntitySelected(ge, null);
    }


    /**
     * Looking up an unknown name creates an empty selection for it, which then answers false.
     */
    public boolean isGraphicalEntitySelected(GraphicalEntity ge, String strSelectionName)
    {
        return getSelectionVectorByName(strSelectionName).contains(ge);
    }


    public Enumeration getSelectedGraphicalEntitys()
    {
        return getSelectedGraphicalEntitys(null);
    }


    /**
     * Enumerates the live vector. Selection changes during the enumeration show up in it.
     */
    public Enumeration getSelectedGraphicalEntitys(String strSelectionName)
    {
        return getSelectionVectorByName(strSelectionName).elements( );
    }


    // True if any enclosing big node of this node is locked
    protected boolean isParentHierarchyEditLocked(Node n)
    {
        // Climbs through parent big nodes. For A locked containing B containing C,
        // isParentHierarchyEditLocked(C) checks B (unlocked), then A (locked), and returns true. A
        // node without a parent gives false.
        if (n == null)
            return false;
        Node ndParent = n.getParentBigNodeRef( );
        if (ndParent == null)
            return false;
        if (ndParent.getNodeLocked( ))
            return true;
        if (isParentHierarchyEditLocked(ndParent))
            return true;
        return false;
    }


    /**
     * Only GraphicalNodes are considered. Each whose lock differs from bLocked changes, except
     * that unlocking is refused under a locked ancestor. Returns the graphical forms of every node
     * that setNodeLocked reports, or null for empty input.
     */
    public Vector changeEntityEditLockTo(Vector veEntitys, boolean bLocked)
    {
        if (veEntitys == null || veEntitys.isEmpty( ))
            return null;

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
                    // The container of the last changed node is used to look up all reported
                    // nodes, so every input is expected to come from the same map.
                    containerId = gn.getGraphicalContainerId( );
                    veChangedNodes.addAll(gn.getNodeRef( ).setNodeLocked(bLocked));
                }
            }
        }
        Enumeration eChanged = veChangedNodes.elements( );
        while (eChanged.hasMoreElements( ))
        {
            try
            {
                // A reported node with no representation in that container is skipped.
                veChangedGraphical.add(((Node)eChanged.nextElement( )).getGraphicalRepRef(containerId));
            }
            catch (ItemNotFoundXcp xcp)
            {
            }
        }
        return veChangedGraphical;
    }


    /**
     * Returns null for empty input. The first node's rectangle is used as the accumulator, and
     * every element must be a GraphicalNode.
     */
    public Rectangle2D.Float getUnionOfBounds2D(Vector veNodes)
    {
        if (veNodes == null || veNodes.isEmpty( ))
            return null;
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
        // Computes target positions but applies none of them. The first positional entity, after
        // the optional sort, is the fixed reference. The others are returned under MOVED_ENTITIES
        // with parallel ExtPoints under NEW_POS_INFO, for moveGraphicalEntitiesTo. Fewer than two
        // positional entities give null.
        if (veGraphicalEntitys == null || veGraphicalEntitys.size( ) < 2)
            return null;

        // Left/center/right alignment; when spacing, the entitys are stacked vertically
        boolean bHorz = alignStyle == 0 ||
            alignStyle == 1 ||
            alignStyle == 2;

        // First, lets weed out any non-PositionalEntity instances
        Vector veForAlignVec = new Vector(veGraphicalEntitys.size( ));
        // Entities that are not positional cannot be placed by coordinates, so they are dropped
        // before the reference is picked.
        int iLength = veGraphicalEntitys.size( );
        for (int i = 0; i < iLength; i++)
        {
            GraphicalEntity graphicalEntity = veGraphicalEntitys.elementAt(i);
            if (graphicalEntity instanceof PositionalEntity)
                veForAlignVec.add(graphicalEntity);
        }
        if (veForAlignVec.size( ) < 2)
            return null;
        Vector new_pos_info = new Vector(veForAlignVec.size( ) - 1);

        // Sorting along the stacking axis makes the reference the first entity in that direction.
        if (theSortFlag)// we are to sort by coords
            veForAlignVec = GeneralUtils.sortEntitysByCoords(veForAlignVec,
                bHorz,
                1,
                dc);

        // Grab a reference to the first item in the entity vector
        PositionalEntity peToAlignWith = (PositionalEntity)veForAlignVec.elementAt(0);
        // The reference leaves the list, so it never moves and is not reported.
        veForAlignVec.removeElementAt(0);
        Rectangle rectForPEToAlign = ((GraphicalEntity)peToAlignWith).getBounds(dc);

        // Also check to see if there is some space to maintain between entitys
        int iCurrentEntityCoord = 0;
        if (spaceItemsDistFlag)
        { // add spaces between objects according to alignment style
            // A negative gap means the current gap between the reference and the next entity is
            // used. For a reference bottom at 140 and a next top at 160, the gap is 20. Overlap or
            // touching gives 1.
            if (theSpaceBetweenDist < 0)
            {
                // take the gap between the first two entitys
                Rectangle curBounds = ((GraphicalEntity)veForAlignVec.elementAt(0)).getBounds(dc);
                if (bHorz)
                    theSpaceBetweenDist = curBounds.y - (rectForPEToAlign.y + rectForPEToAlign.height);
                else
                    theSpaceBetweenDist = curBounds.x - (rectForPEToAlign.x + rectForPEToAlign.width);

                if (theSpaceBetweenDist <= 0)
                {
                    theSpaceBetweenDist = 1;
                }
            }
        }
        else // don't add spaces - means no length to add at beginning
        {
            // Without spacing the gap is 0, and iCurrentEntityCoord is not applied below.
            theSpaceBetweenDist = 0;
        }

        Enumeration eVec = veForAlignVec.elements(); 
        // This is needed if We're going to be spacing these entities out..
        //   by default it is the right side of this bounding rect, or the bottom
        //   side when stacking vertically
        iCurrentEntityCoord = rectForPEToAlign.x + rectForPEToAlign.width + 
            theSpaceBetweenDist;
        if (bHorz)
            iCurrentEntityCoord = rectForPEToAlign.y + rectForPEToAlign.height + 
                theSpaceBetweenDist;

        PositionalEntity peCur = null;
        while (eVec.hasMoreElements( ))
        {
            peCur = (PositionalEntity)eVec.nextElement( );
            Rectangle r = ((GraphicalEntity)peCur).getBounds(dc);

            // ep is stored in new_pos_info before it is changed. The same object is then updated
            // in place, so the stored point ends up as the target.
            ExtPoint ep = new ExtPoint(peCur.getX(), peCur.getY());
            // offset of the base point from the bounds' corner
            Point p = new Point(ep.x - r.x, ep.y - r.y);
            new_pos_info.add(ep);

            // Bounds are aligned, then the position offset p is added back. For the centre style,
            // a reference at x 100 and 200 wide with an entity 80 wide gives left = 100 + 60 =
            // 160; a position 40 right of its bounds' left gives x 200.
            switch (alignStyle)
            {
                case 0 :
                    ep.x = rectForPEToAlign.x + p.x;
                break;
                case 1 :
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
                default :
                break;
            }

            // Stacking overrides the other axis. With a reference bottom at 140 and gap 10, the
            // first entity's top goes to 150; if it is 30 tall, the next top goes to 190.
            if (spaceItemsDistFlag)
            {
                if (bHorz) // we will stack the Entitys vertically with theSpaceBetweenDist spaces between them
                {
                    // Set space between entitys vertically
                    ep.y = iCurrentEntityCoord + p.y;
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

        Hashtable hsIdOldNew = new Hashtable(2);
        hsIdOldNew.put(MOVED_ENTITIES, veForAlignVec);
        hsIdOldNew.put(NEW_POS_INFO, new_pos_info);
        return hsIdOldNew;
    }


    /**
     * Lays the group out and records the moves for history.
     */
    public Hashtable recomputeGroupNodeLocations(GraphicalNode gn)
    {
        return recomputeGroupNodeLocations(gn, true);
    }


    /**
     * Lays out a group node and its children. Group type 1 stacks the children centred under the
     * parent. Type 2 places them in a row, then shifts the row so it is centred beneath the
     * parent. Children that are groups themselves are laid out recursively, and the whole set is
     * applied through moveGraphicalEntitiesTo. Other types, and nodes without children, give null.
     */
    public Hashtable recomputeGroupNodeLocations(GraphicalNode gn, boolean doLayOffsets)
    {
        Node n = gn.getNodeRef();

        // If this node is not a parent, or not a group node, return
        // ..fast as possible !
        if (n.getNodeWithinBigNodeCount() <= 0)
            return null;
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

        Object oTemp = null;
        // Spacing values come from the node's style sheet under the concept or linking-phrase
        // prefix. A missing key keeps the default of 5.
        if ((oTemp = (Integer)dc.get(strPrefix + "group.child_space",
                                              gn.getStyleSheet( ))) != null)
            iChildSpace = ((Integer)oTemp).intValue( );
        if ((oTemp = (Integer)dc.get(strPrefix + "group.parent_space",
                                              gn.getStyleSheet( ))) != null)
            iParentSpace = ((Integer)oTemp).intValue( );
        if ((oTemp = (Integer)dc.get(strPrefix + "group.alignment",
                                              gn.getStyleSheet( ))) != null)
            iAlignment = ((Integer)oTemp).intValue( );
        if ((oTemp = (Integer)dc.get(strPrefix + "group.layout",
                                              gn.getStyleSheet( ))) != null)
            iLayout = ((Integer)oTemp).intValue( );

        oTemp = null;

        Enumeration childEnum = null;
        Node curNd = null;
        GraphicalNode curGn = null;

        // The parent goes first, so alignEntities uses it as the reference and it is not moved by
        // the stacking.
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

        // Type 1 uses centre alignment with spacing, which stacks the children vertically below
        // the parent, iChildSpace apart.
        if (n.getGroupType( ).intValue( ) == 1)
            hsToReturn = 
                this.alignEntities(vecNodesToMove,
                                   1,
                                   false,
                                   true,
                                   iChildSpace);
        else if (n.getGroupType( ).intValue( ) == 2)
        {
            // Type 2 uses top alignment with spacing, which places the children in a row to the
            // right of the parent, iChildSpace apart. The block below moves that row under the
            // parent.
            hsToReturn = 
                this.alignEntities(vecNodesToMove,
                                   3,
                                   false,
                                   true,
                                   iChildSpace);
            if (hsToReturn == null)
                return null;
            // Now we have to center the parent over the new child union rect
            Vector vMovedEntities = (Vector)hsToReturn.get(MOVED_ENTITIES),
                new_pos_info = (Vector)hsToReturn.get(NEW_POS_INFO);
            int iLength = vMovedEntities.size( );
            // New positions are treated as centres. A node 60 wide placed at x 200 spans 170 to
            // 230 in the union.
            Rectangle2D.Float childUnionRect2DFloat = ((GraphicalNode)vMovedEntities.firstElement( )).getBounds2D(dc);

            ExtPoint epNew = (ExtPoint)new_pos_info.firstElement( );
            childUnionRect2DFloat.x = (float)(epNew.x - childUnionRect2DFloat.width / 2.0);
            childUnionRect2DFloat.y = (float)(epNew.y - childUnionRect2DFloat.height / 2.0);
            // The union starts at the first child's new rectangle and grows with each later child.
            Rectangle rectTemp = new Rectangle(childUnionRect2DFloat.getBounds( ));
            for (int i = 1; i < iLength; i++)
            {
                // Get the bounds of the next item in the group at its new position
                childUnionRect2DFloat = ((GraphicalNode)vMovedEntities.elementAt(i)).getBounds2D(dc);
                if (childUnionRect2DFloat != null)
                {
                    epNew = (ExtPoint)new_pos_info.elementAt(i);
                    childUnionRect2DFloat.x = (float)(epNew.x - childUnionRect2DFloat.width / 2.0);
                    childUnionRect2DFloat.y = (float)(epNew.y - childUnionRect2DFloat.height / 2.0);
                    Rectangle.union(rectTemp, childUnionRect2DFloat, rectTemp);
                }
            }
            // Calculate the x offset and y offset that place the children below the parent
            childUnionRect2DFloat = gn.getBounds2D(dc);
            ExtPoint epParentNewLocationOffset = new ExtPoint( );
            // Centres the row under the parent. Parent x 400, width 80, and row x 100, width 200
            // give 400 - 60 - 100 + 0.5, truncated to 240. The row then spans 340 to 540, sharing
            // the parent's centre at 440.
            epParentNewLocationOffset.x = 
                (int)(childUnionRect2DFloat.x - (rectTemp.width - childUnionRect2DFloat.width) / 2.0 
                - rectTemp.x + 0.5);
            // Puts the row top iParentSpace below the parent. Parent y 50, height 30, space 5 and
            // row top 40 give an offset of 45, so the row top moves to 85.
            epParentNewLocationOffset.y = 
                (int)(childUnionRect2DFloat.y + childUnionRect2DFloat.height + 
                iParentSpace - rectTemp.y + 0.5);

            // Now, We should make sure that the children are not going to be moved
            //   off of the shape by the offset that we are going to use..
            //   We will do this by finding the leftmost item's new x location and then
            //   check it against the offset..
            childUnionRect2DFloat = ((GraphicalNode)vMovedEntities.firstElement( )).getBounds2D(dc);
            ExtPoint epLeftMostItem = (ExtPoint)new_pos_info.firstElement( );
            childUnionRect2DFloat.x = (float)(epLeftMostItem.x - childUnionRect2DFloat.width / 2.0);
            childUnionRect2DFloat.y = (float)(epLeftMostItem.y - childUnionRect2DFloat.height / 2.0);

          // The left edge of the leftmost child after the offset, rounded down by half a unit.
          int iLeftMostItemPos = (int)(childUnionRect2DFloat.x + epParentNewLocationOffset.x - 0.5);
          // A negative edge pushes the offset right by that amount and adds the parent at the
          // front of the list. The loop below adds the offset back, so the parent ends at
          // gn.getX() - iLeftMostItemPos, shifted right by the same amount with y unchanged. An
          // edge of -30 moves everything 30 to the right.
          if ( iLeftMostItemPos < 0)
          {
            // we need to move the parent..
            epParentNewLocationOffset.x -= iLeftMostItemPos;
            ExtPoint peParentNew = 
                new ExtPoint(gn.getX() - iLeftMostItemPos - epParentNewLocationOffset.x, 
                             gn.getY() - epParentNewLocationOffset.y);
            vMovedEntities.insertElementAt(gn, 0);
            new_pos_info.insertElementAt(peParentNew, 0);
          }

          // Applies the centring offset to every recorded position, including the parent's when it
          // was inserted.
          int iPosListLength = new_pos_info.size( );
          Object objTemp = null;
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

        // Children that are group parents themselves have to be laid out as well
        Vector vMovedEntities = (Vector)hsToReturn.get(MOVED_ENTITIES),
            new_pos_info = (Vector)hsToReturn.get(NEW_POS_INFO);

        GraphicalNode geCur = null; // Current_Entity
        Hashtable hsNested = null;
        // The loop reads the size on each pass. Members appended from nested groups are visited
        // too, so groups at any depth get laid out.
        for (int iPos = 0; iPos < vMovedEntities.size( ); iPos++)
        {
          geCur = (GraphicalNode)vMovedEntities.elementAt(iPos);

          // skip the parent itself, or we would recurse forever
          if (geCur != gn && (hsNested = recomputeGroupNodeLocations(geCur, doLayOffsets)) != null)
          {
            // A nested result is merged only for members not already listed, which keeps each
            // entity at one position.
            Vector veToAdd = (Vector)hsNested.get(MOVED_ENTITIES);
            Vector vePos = (Vector)hsNested.get(NEW_POS_INFO);
            // The nested group was laid out where geCur stands now, so its members are shifted by
            // the distance geCur still moves here.
            ExtPoint epCur = (ExtPoint)new_pos_info.elementAt(iPos);
            // The outer move of geCur, as a delta. If geCur goes from x 100 to 130, a nested
            // member computed at x 110 is recorded at 140.
            int iDx = epCur.x - geCur.getX(), iDy = epCur.y - geCur.getY();
            if (veToAdd != null && !veToAdd.isEmpty( ))
            {
                for (int i = 0; i < veToAdd.size( ); i++)
                {
                    GraphicalNode gnToAdd = (GraphicalNode)veToAdd.elementAt(i);
                    if (!vMovedEntities.contains(gnToAdd))
                    {
                        vMovedEntities.add(gnToAdd);
                        new_pos_info.add(new ExtPoint(((ExtPoint)vePos.elementAt(i)).x + iDx, ((ExtPoint)vePos.elementAt(i)).y + iDy));
                    }
                }
            }
          }
        }

        // Applies all collected positions. doLayOffsets becomes the addToHistory flag.
        return moveGraphicalEntitiesTo(vMovedEntities, 
                                       new_pos_info, 
                                       doLayOffsets);
    }


    public Hashtable moveGraphicalEntitiesTo(Vector entityVec,
                                             Vector follow_node_pos_info)
    {
        return moveGraphicalEntitiesTo(entityVec, follow_node_pos_info, true);
    }

    /**
     * Moves entities to absolute targets given in a parallel vector: positional entities to an
     * ExtPoint, connections to a vector of control points, resource groups to a new top-left
     * corner. Locked nodes stay. Group members not listed are appended to both input vectors and
     * moved by the same delta. If any moved entity's bounds reach negative coordinates, every move
     * is undone and the result vectors come back empty. A size mismatch returns null.
     */
    public Hashtable moveGraphicalEntitiesTo(Vector entities, Vector newPos, boolean addToHistory) {
        Hashtable results = new Hashtable(2);
        Vector selectedEntities = new Vector(entities.size());
        Vector posOriginInfo = new Vector(entities.size());
        Vector posTargetInfo = new Vector(entities.size());
        results.put(MOVED_ENTITIES, selectedEntities);
        results.put(ORIG_POS_INFO, posOriginInfo);
        results.put(NEW_POS_INFO, posTargetInfo);
        boolean bInsideCanvas = true;

        if (entities.size() != newPos.size()) {
            return null;
        }

        Object pos, objX, objY;
        GraphicalEntity entity;
        Rectangle sumBounds = null;
        objX = objY = entity = null;
        PositionalEntity posEntity;
        ExtPoint point1, point2, pointAdjust, ptNew;
        GraphicalNode gnode = null;
        Vector conRefs = new Vector();
        Vector childNodes = new Vector();
        GraphicalEntity ent;
        GraphicalConnection gcon;
        for (int j = 0; j < entities.size(); j++) {
            entity = (GraphicalEntity) entities.elementAt(j);
            pos = newPos.elementAt(j);
            if (entity instanceof PositionalEntity && pos instanceof ExtPoint) {
                posEntity = (PositionalEntity) entity;
                ptNew = (ExtPoint) pos;
                // Reset for each entity, so children are only added for the node being processed.
                childNodes.removeAllElements();
                if (entity instanceof GraphicalNode) {
                    gnode = (GraphicalNode) entity;
                    if (gnode.getNodeRef().getNodeLocked()) {
                        continue;// if fixed don't move node
                    }
                    // Takes every expanded descendant of the outermost group node containing this
                    // node, minus those already in the list. The node itself is removed from the
                    // result because it is in entities.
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
                entity.moveBy(dc, ptNew.x - point1.x, ptNew.y - point1.y);
                // The position is read back rather than taken from ptNew, so children shift by
                // the delta that was actually applied. For example, a node moved from (10,20) to
                // (15,20) puts a child at (30,40) at (35,40).
                point2 = new ExtPoint(posEntity.getX(), posEntity.getY());
                selectedEntities.addElement(entity);
                posOriginInfo.add(point1);
                posTargetInfo.add(point2);
                // The delta that was actually applied, read back after moveBy.
                pointAdjust = new ExtPoint(point2.x - point1.x, point2.y
                        - point1.y);
                Rectangle r = entity.getBounds(dc);
                // Stops at the first entity that leaves the canvas. Only entities already recorded
                // are undone below.
                if (r != null && (r.x < 0 || r.y < 0)) {
                    bInsideCanvas = false;
                    break;
                }

                // Appending to the caller's vectors makes this same loop move the children later,
                // with their targets shifted by the applied delta. Both vectors grow together, so
                // they stay the same length.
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
            // A separate if rather than an else: a connection paired with a vector of points gets
            // its control points replaced.
            if (entity instanceof GraphicalConnection
                    && pos instanceof java.util.Vector) {
                gcon = (GraphicalConnection) entity;
                Vector cPointsOld = new Vector(2);
                for (Enumeration e = gcon.getControlPointRefs(); e.hasMoreElements();) {
                    ExtPoint cPoint = (ExtPoint) e.nextElement();
                    cPointsOld.add(new ExtPoint(cPoint));
                }

                Vector cPointNewRefs = (Vector) pos;
                Vector cPointNew = new Vector(cPointNewRefs.size());
                // The given ExtPoint objects themselves become the control points. cPointNew holds
                // copies for the result, so the recorded target does not change with later edits.
                gcon.removeAllControlPoints();
                for (Enumeration e1 = cPointNewRefs.elements(); e1
                        .hasMoreElements(); ) {
                    try {
                        ExtPoint cPoint = (ExtPoint) e1.nextElement();
                        cPointNew.add(new ExtPoint(cPoint));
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
                GraphicalResourceGroup grg = (GraphicalResourceGroup) entity;
                ExtPoint diffPoint = (ExtPoint) pos;
                Rectangle oldBounds = grg.getBounds(dc);
                ExtPoint oldCoord = new ExtPoint(oldBounds.x, oldBounds.y);
                Rectangle newBounds = new Rectangle(diffPoint.x, diffPoint.y,
                        oldBounds.width, oldBounds.height);
                grg.setBounds(dc, newBounds);
                selectedEntities.addElement(grg);
                posOriginInfo.add(oldCoord);
                posTargetInfo.add(new ExtPoint(diffPoint));
                Rectangle2D.Float tempBounds = grg.getRepaintBounds(dc);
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
        // The undo runs in recording order. Positional entities move back by their delta,
        // connections get copies of their old points, and groups get their old corner.
        // IS_TRANSIENT_ACTION is not set in this case.
        if (!bInsideCanvas) {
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
                    GraphicalResourceGroup grg = (GraphicalResourceGroup) entity;
                    ExtPoint oldCoord = (ExtPoint) objX;
                    Rectangle oldBounds = grg.getBounds(dc);
                    Rectangle newBounds = new Rectangle(oldCoord.x, oldCoord.y,
                            oldBounds.width, oldBounds.height);
                    grg.setBounds(dc, newBounds);
                }
            }
            selectedEntities.removeAllElements();
            posOriginInfo.removeAllElements();
            posTargetInfo.removeAllElements();
        } else {

            // Connections touching moved nodes are recomputed so they follow their ends.
            for (Enumeration e2 = conRefs.elements(); e2.hasMoreElements(); ) {
                redrawEntity((GraphicalEntity) e2.nextElement());
            }
            resizeCanvasIfNeeded();
            // gnode holds the last node processed in the loop. It is redrawn only when the move is
            // recorded for history.
            if (gnode != null && addToHistory) {
                redrawEntity(gnode);
            }
            repaint();
            results.put(IS_TRANSIENT_ACTION,
                    new Boolean(containsOnlyTransients(selectedEntities)));
        }
        return results;
    }

    /**
     * Copies every table entry, the map included, and hands them to moveGraphicalEntitiesBy, which
     * moves only nodes and positional entities.
     */
    public Hashtable moveAllGraphicalEntitysBy(int dx, int dy) {
        Enumeration en = _htGraphicalEntitys.elements();
        Vector v = new Vector(_htGraphicalEntitys.size());
        while (en.hasMoreElements()) {
            v.add(en.nextElement());
        }
        return moveGraphicalEntitiesBy(v, dx, dy);
    }

    /**
     * A clone, so changes to the selection during the move do not disturb the loop.
     */
    public Hashtable moveSelectedGraphicalEntitysBy(int dx, int dy) {
        return moveGraphicalEntitiesBy((Vector) _vSelectedGraphicalEntitys
                .clone(), dx, dy);
    }

    public Vector getAllDescendants(GraphicalNode gnode) {
        return getAllDescendants(gnode, false);
    }

    /**
     * Climbs while the parent big node has a non-zero group type and returns the highest such
     * node. For C inside B (type 0) inside A (type 1), the result is C. If B is type 1 too, the
     * result is A.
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
        // Depth first, each child followed by its own descendants, so for A containing B
        // containing C the list is [B, C]. Lookups use _gcm's id, and failures are printed and
        // skipped. A node that is not a big node gives an empty list.
        Vector vAllChildren = new Vector(5);
        Node n = gnode.getNodeRef();
        if (n.isBigNode()) {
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
                    vAllChildren.add(gn);
                    vAllChildren.addAll(getAllDescendants(gn,
                            expandedBigNodesOnly));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return vAllChildren;
    }

    /**
     * Does not move anything. With onlyUpdateBounds it appends each child not yet listed or
     * selected to movedEntities, for the caller to move, and widens sumBounds. Otherwise it only
     * collects the nodes' connections into conRefs.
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
                // Entities already queued or explicitly selected are skipped, so the caller
                // handles them exactly once.
                if (movedEntities.contains(ent)
                        || selectedEntities.contains(ent)) {
                    continue;
                }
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
                System.out
                        .println("Stacktrace from :GraphicalNode::moveGraphicalEntitiesBy");
                e1.printStackTrace();
            }
        }
    }

	/**
	 * Receives the style events posted by moveGraphicalEntityCtrlPtTo. May be null.
	 */
	protected CMapViewerMod _viewerMod = null;

	/**
	 * Moves a selection by a delta. Nodes are gathered together with their group or big-node
	 * members. Generic and transient positional entities are added. The delta is clamped so the
	 * moved region stays at or right of, and at or below, the canvas origin. Then nodes and
	 * entities move. Connections with both ends moved are shifted bodily; the rest are recomputed.
	 * Only the affected region is repainted.
	 */
	public Hashtable moveGraphicalEntitiesBy(Vector vSelectElems, int deltaX,
			int deltaY) {
		Hashtable htRet = new Hashtable(2);

		Vector vGraphicalNodes = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());
		Vector vGraphicalEntities = new Vector(5);
		Vector vOldPtsCtrlPts = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());
		Vector vNewPtsCtrlPts = new Vector(vSelectElems == null ? 0
				: vSelectElems.size());

		Vector vGraphicalConnections = new Vector(11);

		// The three vectors run in step: index i of "orig_pos_info" and "new_pos_info" belongs to
		// index i of "moved_entities". Nodes come first, then positional entities, then
		// connections. A node or entity gets an ExtPoint and a
		// connection gets a Vector of control points, so all appends must keep this order.
		htRet.put(MOVED_ENTITIES, vGraphicalNodes);
		htRet.put(ORIG_POS_INFO, vOldPtsCtrlPts);
		htRet.put(NEW_POS_INFO, vNewPtsCtrlPts);

		if (vSelectElems == null) {
			return htRet;
		}

		Rectangle rectMoveBounds = null;
		Rectangle bounds = null;
		for (int i = 0; i < vSelectElems.size(); i++) {
			GraphicalEntity g = (GraphicalEntity) vSelectElems.elementAt(i);
			// Locked nodes are skipped entirely, along with their group members.
			if (g instanceof GraphicalNode) {
				GraphicalNode n = (GraphicalNode) g;
				Node node = n.getNodeRef();
				if (node.getNodeLocked()) {
					continue;
				}
				// The outermost big node's area joins the repaint region, so the whole enclosing
				// node is redrawn.
				GraphicalNode top = GraphicalNode.getRootBigNode(n);
				if (top != null) {
					Rectangle.Float r = top.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				}
				// A node in a group moves its whole group: the root, plus every descendant not
				// selected, is queued. The selected node itself is queued after them.
				GraphicalNode root = GraphicalNode.getRootGroupNode(n);
				if (root != null) {
					Vector vDescendant = getAllDescendants(root);
					vDescendant.add(root);
					moveChildEntitiesBy(vDescendant, deltaX, deltaY,
							vGraphicalNodes, vGraphicalConnections,
							vSelectElems, true, rectMoveBounds, n
									.getGraphicalContainerId());
					vGraphicalNodes.add(g);
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				} else if (!node.isBigNode()) {
					vGraphicalNodes.add(g);
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				} else {
					if (!n.isExpanded()) {
						vGraphicalNodes.add(g);
						Rectangle.Float r = g.getRepaintBounds(dc);
						if (r != null) {
							if (rectMoveBounds == null) {
								rectMoveBounds = new Rectangle();
								rectMoveBounds.setFrame(r);
							} else {
								Rectangle2D.union(rectMoveBounds, r,
										rectMoveBounds);
							}
						}
					}
					moveChildEntitiesBy(getAllDescendants(n), deltaX, deltaY,
							vGraphicalNodes, vGraphicalConnections,
							vSelectElems, n.isExpanded(), rectMoveBounds, n
									.getGraphicalContainerId());
				}
			}
			else if (g instanceof PositionalEntity) {
				// Generic and transient entities are accepted. The single | evaluates both
				// lookups. bIsTransient is true for either kind.
				boolean bIsTransient = false;
				if (_gcm.getConceptMapRef().containsGenericEntityRef(
						g.getEntityRef().getId())
						| _gcm.getConceptMapRef().containsTransientEntityRef(
								g.getEntityRef().getId())) {
					vGraphicalEntities.addElement(g);
					bIsTransient = true;
				}
				if (bIsTransient) {
					Rectangle.Float r = g.getRepaintBounds(dc);
					if (r != null) {
						if (rectMoveBounds == null) {
							rectMoveBounds = new Rectangle();
							rectMoveBounds.setFrame(r);
						} else {
							Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
						}
					}
				}
			}

		}
		
		Rectangle rectRegionInit = null;
		// Old positions are recorded in the same order the nodes will move. The union of their
		// bounds feeds the clamp below.
		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalNode gn = (GraphicalNode) vGraphicalNodes.elementAt(i);
			vOldPtsCtrlPts.add(new ExtPoint(gn.getX(), gn.getY()));
			bounds = gn.getBounds(dc);
			if (rectRegionInit == null) {
				rectRegionInit = new Rectangle(bounds);
			} else {
				java.awt.geom.Rectangle2D.union(rectRegionInit, bounds,
						rectRegionInit);
			}
			Enumeration eN = gn.getNodeRef().getIncomingConnectionRefs();
			while (eN.hasMoreElements()) {
				try {
					GraphicalConnection gc = (GraphicalConnection) ((Connection) eN
							.nextElement())
							.getGraphicalRepRef(gn.getGraphicalContainerId());
					if (!vGraphicalConnections.contains(gc)) {
						vGraphicalConnections.add(gc);
					}
				} catch (Exception ex) {
					System.out
							.println("Stacktrace from :CMapComponent::MoveEntitiesBy");
					ex.printStackTrace();
				}
			}
			eN = gn.getNodeRef().getOutgoingConnectionRefs();
			while (eN.hasMoreElements()) {
				try {
					GraphicalConnection gc = (GraphicalConnection) ((Connection) eN
							.nextElement())
							.getGraphicalRepRef(gn.getGraphicalContainerId());
					if (!vGraphicalConnections.contains(gc)) {
						vGraphicalConnections.add(gc);
					}
				} catch (Exception ex) {
					System.out
							.println("Stacktrace from :GraphicalNode::computeGraphicalData");
					ex.printStackTrace();
				}
			}
		}

		// Connection bounds join the region, so the clamp keeps the lines on the canvas too.
		Enumeration eConns = vGraphicalConnections.elements();
		while (eConns.hasMoreElements()) {
			GraphicalConnection gc = (GraphicalConnection) eConns
					.nextElement();
			
			bounds = gc.getBounds(dc);
			if (bounds != null) {
				if (rectRegionInit == null) {
					rectRegionInit = new Rectangle(bounds);
				} else {
					java.awt.geom.Rectangle2D.union(rectRegionInit,
							bounds, rectRegionInit);
				}
			}

		}
		// Entities come after nodes in the old-position vector, matching the order of moves and
		// new positions below.
		for (int gei = 0; gei < vGraphicalEntities.size(); gei++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalEntities
					.elementAt(gei);
			bounds = ge.getBounds(dc);
			vOldPtsCtrlPts.add(new ExtPoint(((PositionalEntity) ge).getX(),
					((PositionalEntity) ge).getY()));
			if (rectRegionInit == null) {
				rectRegionInit = new Rectangle(bounds);
			} else {
				java.awt.geom.Rectangle2D.union(rectRegionInit,
						bounds, rectRegionInit);
			}
		}

		// keep the moved region from crossing the left or top canvas edge
		if (rectRegionInit != null) {
			// Only negative deltas are clamped. A region at x 30 moved by -50 has its delta
			// changed to -30, landing at 0. A region already at 0 gets delta 0.
			if (rectRegionInit.x + deltaX <= 0.0 && deltaX < 0) {
				deltaX = -rectRegionInit.x;
			}
			if (rectRegionInit.y + deltaY <= 0.0 && deltaY < 0) {
				deltaY = -rectRegionInit.y;
			}
			if (rectMoveBounds == null) {
				rectMoveBounds = new Rectangle();
				rectMoveBounds.setFrame(rectRegionInit);
			} else {
				Rectangle2D.union(rectMoveBounds, rectRegionInit, rectMoveBounds);
			}
		}

		// Each node moves and its new position is recorded. The index lines up with its old
		// position.
		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalNode gn = (GraphicalNode) vGraphicalNodes.elementAt(i);

			gn.moveBy(dc, deltaX, deltaY);
			vNewPtsCtrlPts.add(new ExtPoint(gn.getX(), gn.getY()));
			Rectangle.Float r = gn.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}
		}
		for (int gei = 0; gei < vGraphicalEntities.size(); gei++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalEntities
					.elementAt(gei);
			// Entities are appended after nodes to MOVED_ENTITIES, keeping the three vectors
			// aligned.
			vGraphicalNodes.add(ge);
			ge.moveBy(dc, deltaX, deltaY);
			vNewPtsCtrlPts.add(new ExtPoint(((PositionalEntity) ge).getX(),
					((PositionalEntity) ge).getY()));
			Rectangle.Float r = ge.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}

		}

		Vector vNonParentNodes = (Vector) vGraphicalNodes.clone();
		Vector vClonedSel = new Vector(5);

		// check for moved parents
		for (int i = 0; i < vGraphicalNodes.size(); i++) {
			GraphicalEntity ge = (GraphicalEntity) vGraphicalNodes.elementAt(i);

			if (ge instanceof GraphicalNode) {
				GraphicalNode gn = (GraphicalNode) ge;
				Node parent = null;

				if ((parent = gn.getNodeRef().getParentBigNodeRef()) != null) {
					vNonParentNodes.remove(ge);
					if (!vClonedSel.contains(parent)) {
						vClonedSel.add(parent);

						try {
							redrawEntity((GraphicalNode) parent
									.getGraphicalRepRef(_gcm.getId()));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

			}

		}

		// A connection whose ends both moved is shifted as a whole and recorded, old and new
		// control points, after the entities. A connection with one fixed end is only recomputed,
		// which reshapes it.
		Enumeration eCons = vGraphicalConnections.elements();
		while (eCons.hasMoreElements()) {
			GraphicalConnection gc = (GraphicalConnection) eCons
					.nextElement();
			GraphicalNode first = gc.getFirstGraphicalNodeRef();
			GraphicalNode second = gc.getSecondGraphicalNodeRef();
			if (vGraphicalNodes.contains(first)
					&& vGraphicalNodes.contains(second)
					&& !vGraphicalNodes.contains(gc)) {
				Enumeration eCtrls = gc.getControlPointRefs();
				Vector vOldCtrls = new Vector();
				while (eCtrls.hasMoreElements()) {
					ExtPoint eP = (ExtPoint) eCtrls.nextElement();
					vOldCtrls.add(new ExtPoint(eP));
				}

				gc.moveBy(dc, deltaX, deltaY);

				eCtrls = gc.getControlPointRefs();
				Vector vNewCtrls = new Vector();
				while (eCtrls.hasMoreElements()) {
					ExtPoint eP = (ExtPoint) eCtrls.nextElement();
					vNewCtrls.add(new ExtPoint(eP));
				}

				vGraphicalNodes.add(gc);

				vOldPtsCtrlPts.add(vOldCtrls);
				vNewPtsCtrlPts.add(vNewCtrls);

			} else {
				gc.computeGraphicalData(dc);
			}
			Rectangle.Float r = gc.getRepaintBounds(dc);
			if (r != null) {
				if (rectMoveBounds == null) {
					rectMoveBounds = new Rectangle();
					rectMoveBounds.setFrame(r);
				} else if (r != null) {
					Rectangle2D.union(rectMoveBounds, r, rectMoveBounds);
				}
			}

		}

		resizeCanvasIfNeeded();

		// The lone-concept help area is added so stale help text is erased.
		if (_helpRedrawRect != null) {
			if (rectMoveBounds == null) {
				rectMoveBounds = new Rectangle();
				rectMoveBounds.setFrame(_helpRedrawRect);
			} else {
				Rectangle2D.union(rectMoveBounds, _helpRedrawRect, rectMoveBounds);
			}
		}

		// The accumulated region is in map units, so it is converted before the partial repaint.
		if (rectMoveBounds != null) {
			repaint(MapToComponent(rectMoveBounds));
		} else {
			repaint();
		}

		htRet.put(IS_TRANSIENT_ACTION,
				new Boolean(containsOnlyTransients(vGraphicalNodes)));

		return htRet;
	}

	/**
	 * True for null or empty input, or when every element is transient. A group counts as
	 * transient if its node's transient lookup returns without throwing, and a link if its group's
	 * does. Anything else needs the map to list it as transient. An element that throws while
	 * being checked is skipped.
	 */
	public boolean containsOnlyTransients(Vector vMoved) {
		if (vMoved == null || vMoved.isEmpty()) {
			return true;
		}

		Enumeration e = vMoved.elements();
		while (e.hasMoreElements()) {
			GraphicalEntity g;
			try {
				g = (GraphicalEntity) e.nextElement();

				if (g instanceof GraphicalResourceGroup) {
					try {
						((GraphicalResourceGroup) g).getGraphicalNodeRef()
								.getNodeRef()
								.getTransientResourceGroupRef(
										g.getEntityRef().getId());
						continue;
					} catch (Exception ex) {
					}
				} else if (g instanceof GraphicalResourceLink) {
					GraphicalResourceLink grl = (GraphicalResourceLink) g;
					try {
						GraphicalResourceGroup tgrg = grl
								.getGraphicalResourceGroupRef();
						tgrg
								.getGraphicalNodeRef()
								.getNodeRef()
								.getTransientResourceGroupRef(
										tgrg.getEntityRef().getId());
						continue;
					} catch (Exception ex) {
					}
				}
				if (_gcm.getConceptMapRef().containsTransientEntityRef(
						g.getEntityRef().getId())) {
					continue;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}

			return false;
		}
		return true;
	}

	Point ptTrans = new Point(0, 0);

	public Point getPtTrans() {
		return ptTrans;
	}


	private static final boolean bDoShrink = false;

	/**
	 * Shrinks the canvas to the content plus margins, unless it is locked or already within
	 * 500x500. The extent is the union of the edit bounds and the background image, then x + width
	 * + 40 and y + height + 40. Bounds at x 50, width 300 give a canvas 390 wide. Only the
	 * preferred size is updated.
	 */
	public void shrinkCanvasToFit() {
		if (_gcm.isCanvasSizeLocked()) {
			return;
		}

		if (_gcm.getCanvasWidth() <= 500 && _gcm.getCanvasHeight() <= 500) {
			return;
		}

		Rectangle2D rBounds = _gcm.getEditBounds2D(dc);
		Rectangle2D rBGB = _gcm.getBackgroundImageBounds2D(dc);
		Rectangle rMaxBounds = null;

		if (rBounds != null) {
			rMaxBounds = new Rectangle();
			rMaxBounds.setFrame(rBounds);

		}
		if (rBGB != null) {
			if (rMaxBounds == null) {
				rMaxBounds = new Rectangle();
				rMaxBounds.setFrame(rBGB);
			} else {
				Rectangle2D.union(rMaxBounds, rBGB, rMaxBounds);
			}
		}

		if (rMaxBounds == null) {
			return;
		}

		rMaxBounds.width += 20;
		rMaxBounds.height += 20;

		rMaxBounds.width += rMaxBounds.x + 20;
		rMaxBounds.height += rMaxBounds.y + 20;

		try {
			_gcm.setCanvasWidth(rMaxBounds.width);
			_gcm.setCanvasHeight(rMaxBounds.height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setPreferredSize(new Dimension(rMaxBounds.width, rMaxBounds.height));
		revalidate();
	}

	/**
	 * Grows the canvas to cover both the edit bounds and the component's current size in map
	 * units. A canvas larger than the component also sets the flag, so the component is resized to
	 * the canvas. Example at scale 1: component 600x400, canvas 800x500 and edit bounds
	 * (10,10,900,300) give canvas width 910, height 500, and the component becomes 910x500.
	 */
	public boolean resizeCanvasIfNeeded() {
		Rectangle2D.Double rectTmpRegionObjChangedBounds = new Rectangle2D.Double();
		rectTmpRegionObjChangedBounds.setFrame(_gcm.getEditBounds2D(dc));

		int iCanvasWidth = _gcm.getCanvasWidth();
		int iCanvasHeight = _gcm.getCanvasHeight();
		boolean bDidResize = false;

		Dimension dim = getSize();
		// The component's current far corner in map units. If it lies inside the canvas it is
		// raised to the canvas size.
		Point map = ComponentToMap(dim.width, dim.height);
		if (map.x < iCanvasWidth) {
			map.x = iCanvasWidth;
			bDidResize = true;
		}
		if (map.y < iCanvasHeight) {
			map.y = iCanvasHeight;
			bDidResize = true;
		}

		// Unreachable, since the rectangle was created above; the edit-bounds extent decides the
		// size.
		if (rectTmpRegionObjChangedBounds == null) {
			rectTmpRegionObjChangedBounds = new Rectangle2D.Double(0, 0,
					iCanvasWidth, iCanvasHeight);
		}

		// The edit rectangle is stretched to reach the raised corner, so the tests below compare
		// against whichever is larger.
		if (rectTmpRegionObjChangedBounds.x
				+ rectTmpRegionObjChangedBounds.width + 0 < map.x) {
			rectTmpRegionObjChangedBounds.width = map.x
					- rectTmpRegionObjChangedBounds.x;
		}
		if (rectTmpRegionObjChangedBounds.y
				+ rectTmpRegionObjChangedBounds.height < map.y) {
			rectTmpRegionObjChangedBounds.height = map.y
					- rectTmpRegionObjChangedBounds.y;
		}

		if (rectTmpRegionObjChangedBounds.x
				+ rectTmpRegionObjChangedBounds.width > iCanvasWidth) {

			try {
				iCanvasWidth = (int) (rectTmpRegionObjChangedBounds.x
						+ rectTmpRegionObjChangedBounds.width);
				// A locked canvas keeps its size, but the flag is still set, so the component is
				// resized to the computed extent.
				if (!_gcm.isCanvasSizeLocked()) {
					_gcm.setCanvasWidth(iCanvasWidth);
				}
				bDidResize = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (rectTmpRegionObjChangedBounds.y
				+ rectTmpRegionObjChangedBounds.height > iCanvasHeight) {

			try {
				iCanvasHeight = (int) (rectTmpRegionObjChangedBounds.y
						+ rectTmpRegionObjChangedBounds.height);
				if (!_gcm.isCanvasSizeLocked()) {
					_gcm.setCanvasHeight(iCanvasHeight);
				}
				bDidResize = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (bDidResize) {
			// The new size includes the translation, because MapToComponent adds it.
			Point p = MapToComponent(iCanvasWidth, iCanvasHeight);
			setPreferredSize(new Dimension(p.x, p.y));
			setSize(p.x, p.y);

			// we need to resize our scrollpane
			if (_scrollpane != null) {
				_scrollpane.revalidate();
			} else {
				revalidate();
			}
		}
		return bDidResize;

	}

	/**
	 * Resizes a node from the control point what. Only point 4 changes the size, growing
	 * symmetrically, so dragging it 10 units right widens a 100-wide node to 120. Sizes are
	 * written to the node's style sheet. Returns the old resize point, or (-9999,-9999) for a
	 * locked node, a point lying on the node's position, or a node without an inner rectangle.
	 * Connections are handed to moveGraphicalConnectionCtrlPtTo.
	 */
	public Point moveGraphicalEntityCtrlPtTo(GraphicalEntity g, int what, int x, int y) {
		ExtPoint ret = new ExtPoint(-9999, -9999);

		if (g instanceof GraphicalNode) {
			GraphicalNode gn = (GraphicalNode) g;
			if (gn.getNodeRef().getNodeLocked()) {
				return ret;
			}
			Point ptOld = gn.getResizePoint(dc, what);
			Point ctrlOld = new Point(gn.getX(), gn.getY());

			// A resize point equal to the node position is treated as no handle.
			if (ptOld.x == ctrlOld.x && ptOld.y == ctrlOld.y) {
				return ret;
			}

			Rectangle2D.Float rStart = ((GraphicalNode) g).getInnerRect();
			if (rStart == null) {
				return ret;
			}

			Rectangle2D.Float r = new Rectangle2D.Float(rStart.x,
					rStart.y, rStart.width, rStart.height);

			// the node grows symmetrically around its center
			switch (what) {
				case 4:
					r.height += (2 * (y - ptOld.y));
					r.width += 2 * (x - ptOld.x);
					break;
				default:
					break;
			}
			try {

				boolean bChanged = false;
				StyleSheet sheet = gn.getStyleSheet();
				CMapEntityStylesModifiedEvt evt = null;
				// A new sheet is attached below only if something changed, so a node keeps having
				// no sheet when nothing does.
				if (sheet == null) {
					sheet = new StyleSheet();
				}
				if (r.width > 0 && rStart.width != r.width) {
					Float maxWidth = (Float) sheet.get((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.text.max.width" : 
								"nlk.base.graphicallinkingphrase.text.max.width"
					);
					
					// Only a configured maximum text width, present and non-negative, is updated
					// along with the width. An event carrying just that style is built for the
					// viewer module.
					if(maxWidth != null && maxWidth.intValue() > -1){
						sheet.put((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.text.max.width" : 
								"nlk.base.graphicallinkingphrase.text.max.width",
							Float.valueOf((int) (r.width + .5))
						);

						evt = new CMapEntityStylesModifiedEvt(_viewerMod);
						evt._ignoreAction = true;
						evt._cmapComp = this;
						evt._ge = g;
						evt._bModifyDefault = false;
						evt._styles = new StyleSheet();
						evt._styles.put((g instanceof GraphicalConcept) ?
								"nlk.base.graphicalconcept.text.max.width" : 
									"nlk.base.graphicallinkingphrase.text.max.width"
								, Float.valueOf((int) (r.width + .5)));
					}
					// Width is stored rounded to the nearest whole unit. 119.6 becomes 120.
					sheet.put((g instanceof GraphicalConcept) ?
							"nlk.base.graphicalconcept.width" : 
								"nlk.base.graphicallinkingphrase.width",
						Integer.valueOf((int) (r.width + .5))
					);
					bChanged = true;
				}
				if (r.height > 0 && rStart.height != r.height) {
					sheet.put((g instanceof GraphicalConcept) ? 
							"nlk.base.graphicalconcept.height" : 
								"nlk.base.graphicallinkingphrase.height"
							,Integer.valueOf((int) (r.height + .5)));
					bChanged = true;
				}
				// The old point is returned even when neither size changed.
				ret = new ExtPoint(ptOld);

				if (bChanged) {
					// A style sheet created above is attached here, so a node without styles only
					// gets one when something actually changed.
					if (gn.getStyleSheet() == null) {
						gn.setStyleSheet(sheet);

					}

					redrawEntity(gn);
					resizeCanvasIfNeeded();

					if (_viewerMod != null && evt != null) {
						_viewerMod.postModuleEvent(evt);
					}
				}

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (g instanceof GraphicalConnection) {
			return moveGraphicalConnectionCtrlPtTo((GraphicalConnection)g, what, x, y);
		}
		return ret;
	}

	/**
	 * nCtrlNum is 1-based, and 0 changes nothing. A negative x or y leaves that coordinate. A
	 * number above the count changes nothing and returns (-9999,-9999). For points A, B, C, number
	 * 2 moves B and returns its old spot. The connection is redrawn in every case.
	 */
	public Point moveGraphicalConnectionCtrlPtTo(GraphicalConnection gc,
			int nCtrlNum, int x, int y) {
		ExtPoint ptCtrl = null;
		ExtPoint ptOld = new ExtPoint(-9999, -9999);

		if (nCtrlNum != 0) {
			Enumeration eC = gc.getControlPointRefs();
			int i = 0;
			while (eC.hasMoreElements()) {
				i++;
				ptCtrl = (ExtPoint) eC.nextElement();
				if (i == nCtrlNum) {
					break;
				}
			}

			if (i == nCtrlNum) {
				ptOld.x = ptCtrl.x;
				ptOld.y = ptCtrl.y;

				if (x >= 0) {
					ptCtrl.x = x;
				}
				if (y >= 0) {
					ptCtrl.y = y;
				}
			}
		}

		redrawEntity(gc);
		resizeCanvasIfNeeded();
		return ptOld;
	}

  /**
   * The popup listing a resource group's links. Non-null exactly while it is shown.
   */
  public ScrollingPopupMenu _ResLinkPopup = null;

  int _highlightgeCtrlPt = -1;

  /**
   * index is 1-based. For A, B, C: index 2 gives A, new, B, C; index 1 puts the new point first;
   * index 0 or any value past count + 1 appends it at the end.
   */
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
    ge.removeAllControlPoints();

    // add them back
    int i = 0;
    e = oldies.elements();
    // hasMoreElements is tested before ++i, so the loop stops when the counter reaches index,
    // without consuming the element at that index.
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
    ExtPoint ctrlPtDeadGuy = new ExtPoint(-9999, -9999);
    ExtPoint ctrlPtGuy = null;
    // A number above the count removes nothing. The connection is still redrawn, but the canvas is
    // not resized.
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
          break;
        }
      }
    }
    redrawEntity(ge);

    return ctrlPtDeadGuy;
  }

  public GraphicalEntity getRolloverFocus() {
    return dc.geRolloverFocus;
  }

  /**
   * Uses the table's instance. Null and unknown entities are ignored, so a null argument cannot
   * clear the focus; the popup listeners pass _gcm for that.
   */
  public void setRolloverFocus(GraphicalEntity geRolloverFocus) {
    if (geRolloverFocus == null)
      return;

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
    // The mini bar is tested with the point as given. The buttons are tested against the point run
    // through MapToComponent, because paintComponent stores them after the map transform is
    // undone. At scale 2 with no translation, (10,10) is tested as (20,20).
    Point pExternalView = MapToComponent(pScreen);

    if (_rMiniBarBounds != null && _rMiniBarBounds.contains(pScreen)) {
      return LINK_CREATION;
    }
    if (_rCancelBounds != null && _rCancelBounds.contains(pExternalView)) {
      return BG_CHANGE_CANCEL;
    }
    if (_rCheckBounds != null && _rCheckBounds.contains(pExternalView)) {
      return BG_CHANGE_ACCEPT;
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
    // Returning null after the map ends a cycle through stacked entities.
    if (g == _gcm) {
      // nothing comes after the map itself
      return null;
    }

    // An entity from another map, or one no longer in this table, restarts the search from the
    // top.
    if ((g != null) && !_htGraphicalEntitys.containsValue(g)) {
      //the graphical entity is not in this CMap
      g = null;
    }

    if (g == null) {
      // a press on the mini bar picks the first selected entity
      if (_rMiniBarBounds != null && _rMiniBarBounds.contains(pPt) && _vSelectedGraphicalEntitys.size() > 0) {
        return (GraphicalEntity) _vSelectedGraphicalEntitys.elementAt(0);
      }
    }
    // A press on a control point of the single selected node or connection returns that entity
    // ahead of anything drawn above it.
    if ((g == null) && getCtrlPointAt(pPt) >= 0) {
      GraphicalEntity geSelGuy = (GraphicalEntity) _vSelectedGraphicalEntitys.elementAt(0);
      if (geSelGuy instanceof GraphicalConnection || geSelGuy instanceof GraphicalNode)
        return geSelGuy;
    }
    // regardless, run through all entitys looking for a point in a "selectable area"
    Object oArray[] = generatePickOrderVector(_gcm.getDrawOrderListOfGEs(dc)).toArray();
    GraphicalEntity goodies = null;
    GraphicalEntity geGuy = null;
    boolean bSkipping = false;

    // bSkipping true means entities are being tested. With a previous entity it starts false, and
    // testing begins only after that entity has been passed.
    if (g == null) {
      bSkipping = true;
    }

    for (int ii = 0; ii < oArray.length; ii++) {
      geGuy = (GraphicalEntity) oArray[ii];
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
    if (goodies == null) {
      // If nothing selectable was hit after the start point, the map is the answer.
      goodies = _gcm;
    }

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
    // Reverses the draw order so the topmost entity is tested first, drops invisible ones, and
    // puts each node's groups, regular then transient, just before the node. Draw order [map, A,
    // B], with group G on B, becomes [G, B, A, map] when all are visible.
    Vector vPickOrder = new Vector(vDrawOrder.size() + 10);
    ObjectId gcmId = _gcm.getId();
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
    // No control points while text is edited or unless exactly one entity is selected.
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
    // Only points closer than 10 units qualify, and each later, closer point replaces the best.
    // Distances 12, 7, 4 give index 2. If none is within 10, nFallbackIndex is returned.
    int nCtrlPtIdx = 0;
    int nBestIdx = nFallbackIndex;
    double dMinDist = 10.0;
    double dDist;
    Point pCpt;

    Enumeration e = gn.getConnectionPoints(dc);
    if (e.hasMoreElements()) {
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

  /**
   * Detaches a resource group from its node and makes it a generic map entity. Each step ignores
   * its own failure. The table entries are refreshed and the draw order rebuilt, so the group is
   * then drawn on its own.
   */
  public void orphanResourceGroup(GraphicalResourceGroup grg) {
    ResourceGroup rg = grg.getResourceGroupRef();
    Node nd = rg.getNodeRef();
    GraphicalNode gn = grg.getGraphicalNodeRef();

    // first, remove it from the node if it's there
    try {
      nd.removeResourceGroup(rg.getId());
    } catch (Exception e) {
    }
    // and from the node's transient list, marking it as transient
    try {
      nd.removeTransientResourceGroup(rg.getId());
      // The transient mark is set only if the removal from the transient list succeeded.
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

    // The second argument rebuilds the draw order list rather than returning a cached one.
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
    // The next paint recomputes every entity's geometry and redraws the whole component.
    _bNeedRecomputeGraphicalData = true;
    repaint();
  }

  /**
   * 	@param vToRepaint (Vector ) a vector of GraphicalResourceLink's and/or GraphicalEntity's<BR>
   * 			well, there are ConceptMaps and GraphicalConcept Maps too. 
   * 
   */
  public void redrawVector(Vector vToRepaint) {
    // Works on a clone, so nodes appended here for links and groups do not reach the caller's
    // vector. Each entity is recomputed once, together with a node's visible connections. The
    // repaint covers old and new bounds. Entities inside a big node use the outermost big node's
    // bounds.
    if (vToRepaint == null || vToRepaint.isEmpty())
      return;
    vToRepaint = (Vector) vToRepaint.clone();
    Rectangle r = null;
    Rectangle2D.Float repaintRect = null;
    int nBigNodeTestCount = 0;
    GraphicalEntity ge = null;
    GraphicalEntity graphicalEntityFromHashTable = null;
    Vector processedGEs = new Vector(vToRepaint.size());

    for (int i = 0; i < vToRepaint.size(); i++) {

      // avoid double work.
      if (processedGEs.contains(vToRepaint.elementAt(i))) {
        continue;
      }

      Object target = vToRepaint.elementAt(i);
      if (target instanceof GraphicalEntity) {
        ge = (GraphicalEntity) target;
        // The table's instance is used. Entities not in this component are skipped.
        graphicalEntityFromHashTable = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());

        if (graphicalEntityFromHashTable == null) {
          continue;
        }

        GraphicalEntity repaintGroundZeroGE = graphicalEntityFromHashTable;

        // a node inside a big node is repainted from its root big node
        if (graphicalEntityFromHashTable instanceof GraphicalNode &&
            (((GraphicalNode) graphicalEntityFromHashTable).getNodeRef().getParentBigNodeRef()) != null) {
          // A node inside a big node is repainted over the outermost big node's area.
          repaintGroundZeroGE = GraphicalNode.getRootBigNode((GraphicalNode) graphicalEntityFromHashTable);
        }
        // resource links and groups are redrawn through their GraphicalNode
        else if (graphicalEntityFromHashTable instanceof GraphicalResourceLink) {
          // A link is replaced by its group's node, appended so the loop reaches it later.
          vToRepaint.add(((GraphicalResourceLink) graphicalEntityFromHashTable).getGraphicalResourceGroupRef().getGraphicalNodeRef());
          continue;
        }
        else if (graphicalEntityFromHashTable instanceof GraphicalResourceGroup) {
          vToRepaint.add(((GraphicalResourceGroup) graphicalEntityFromHashTable).getGraphicalNodeRef());
          continue;
        }

        // Bounds are taken before the recompute, so the old drawing is erased.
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
              geLinkGuy.computeGraphicalData(dc);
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

    // Counts nodes only until a second one is found.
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
    // With fewer than two nodes, the whole component is repainted.
    if (r == null || nBigNodeTestCount <= 1) {
      // with fewer than two nodes, just give the whole shebang a redraw
      repaint();
    } else {
      if (_helpRedrawRect != null)
        Rectangle2D.union(r, _helpRedrawRect, r);
      // The lone-concept help area is included, then the region is converted to component pixels.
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
    // The bounds are taken before the recompute from the node itself, or from the outermost big
    // node when the parent big node has no group type. The entity and a node's visible connections
    // are then recomputed. The map itself, or a map with no other node, gets a full repaint.
    if (ge == null)
      return;
    GraphicalEntity geGuyInHashTbl = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());
    if (geGuyInHashTbl == null)
      return;

    GraphicalEntity redrawMeNode = geGuyInHashTbl;

    // a node inside a big node without a group type (null or 0) is redrawn from the root big node
    if (geGuyInHashTbl instanceof GraphicalNode) {
      Node parentBigNode = ((GraphicalNode) geGuyInHashTbl).getNodeRef().getParentBigNodeRef();
      if (parentBigNode != null &&
          (parentBigNode.getGroupType() == null || parentBigNode.getGroupType().intValue() == 0)) {
        // This allows the whole big-node to be redrawn.
        redrawMeNode = GraphicalNode.getRootBigNode((GraphicalNode) geGuyInHashTbl);
      }
    }

    Rectangle2D.Float repaintRect = redrawMeNode.getRepaintBounds(dc);
    Rectangle r = null;
    if (repaintRect != null) {
      r = new Rectangle();
      r.setFrame(repaintRect);
    }

    // Recomputes only the entity itself. Its children are not recomputed here.
    geGuyInHashTbl.computeGraphicalData(dc);

    if (geGuyInHashTbl instanceof GraphicalConceptMap) {
      repaint();
      return;
    }

    if (geGuyInHashTbl instanceof GraphicalNode) {
      Enumeration eCons = ((GraphicalNode) geGuyInHashTbl).getAllVisibleCons(_gcm.getId()).elements();
      GraphicalConnection gcon = null;
      while (eCons.hasMoreElements()) {
        try {
          gcon = (GraphicalConnection) eCons.nextElement();
          gcon.computeGraphicalData(dc);
          repaintRect = gcon.getRepaintBounds(dc);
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
    // The bounds after the recompute are added only when other nodes exist, since a lone node gets
    // a full repaint anyway.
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

  /**
   * Repaints the entity's current area without recomputing anything. An unknown entity, or one
   * with no repaint bounds, does nothing.
   */
  public void repaintEntity(GraphicalEntity ge) {
    if (ge == null)
      return;
    GraphicalEntity geGuyInHashTbl = (GraphicalEntity) _htGraphicalEntitys.get(ge.getId());
    if (geGuyInHashTbl == null)
      return;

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
    // r is never null at this point, so bOne alone picks between a full and a partial repaint.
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
    // Editing the same node again does nothing. An unknown node does nothing.
    if (gn == null)
      return;
    if (_txtEditHandler != null && _txtEditHandler._ge == gn)
      return;

    GraphicalNode gnRef = (GraphicalNode) _htGraphicalEntitys.get(gn.getId());
    if (gnRef == null) {
      return;
    }

    // Any other edit is stopped first, even when the new node then turns out to be locked and no
    // edit starts.
    stopTextEditNode();

    if (gnRef.getNodeRef().getNodeLocked())
      return;

    /** 	Hold on to the previous state.  On stopping, if no real change has occured
     * 	then no big update will have to occur.
     */
    _oldText = gnRef.getNodeLabel();
    _oldTextStyles = null;
    for (Enumeration eStyles = gnRef.getLocalStyles(); eStyles.hasMoreElements();) {
      if (_oldTextStyles == null) {
        _oldTextStyles = new StringBuffer();
      }
      _oldTextStyles.append(eStyles.nextElement().toString());
    } // end for(.)

    // disable scollpane arrow keys
    setJScrollPaneArrowKeysEnabled(false);

    // The handler takes over key and input method events from here on. The key that started the
    // edit, if any, is replayed to it.
    _txtEditHandler = new TextEditHandler(gnRef, this);
    if (spark != null)
      _txtEditHandler.keyPressed(spark);
    _bEditInProgress = true;
    repaint(gnRef.getBounds(dc));
  }

  /**
   * The action behind "Ignore". Its empty body is the point: keys bound to it do nothing.
   */
  public class MyAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent evt) {
    }
  };

  /**
   * The state saved by startTextEditNode. Both are cleared by stopTextEditNode.
   */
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
    // Returns the node when its label or its local-style string differs from the saved state, or
    // when no label was saved. Otherwise returns null. Saved state is cleared either way, and the
    // whole component is repainted.
    GraphicalNode node = null;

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
    // Hides and forgets the popup, returns focus to the map, and detaches the frame listener. It
    // needs a containing CoreWnd, because it is dereferenced.
    if (_ResLinkPopup == null) {
      return;
    }

    _ResLinkPopup.setVisible(false);
    _ResLinkPopup = null;

    requestFocusInWindow();

    getContainingCoreWnd().getDialogParentFrame().removeComponentListener(_ResLinkParentWndListener);
    _ResLinkParentWndListener = null;
    _grgListVisible = null;
  } // end hideResourceGroupLinksPopup()

    /**
     * Shows the visible links of a resource group in a scrolling popup just below the group. An
     * empty group gets one "Empty" item. The popup closes on the first scroll or when the parent
     * frame moves, resizes or hides.
     */
    public void showResourceGroupLinksPopup(GraphicalResourceGroup grg){
    	//show the associated resource-group's resourceLink list
		if(grg == null)
			return;
		
		// The table's instance is used. Unknown groups show nothing.
		GraphicalResourceGroup refGRG = (GraphicalResourceGroup)_htGraphicalEntitys.get(grg.getId());
		if(refGRG == null) return;

		hideResourceGroupLinksPopup(); //in case it was visible

		//Associate the resource-link list with the specific (graphical) resource-group
		_grgListVisible = refGRG;
		// Link representations are looked up in the container of the group's node.
		ObjectId containerId =_grgListVisible.getGraphicalNodeRef().getGraphicalContainerId();

		ResourceGroup resRef = _grgListVisible.getResourceGroupRef();
	
		_ResLinkPopup = new ScrollingPopupMenu(this.getContainingCoreWnd().getDialogParentFrame());
		
		// Caps the popup at 500 pixels, so long lists scroll.
		_ResLinkPopup.setMaxHeight(500);
		

		//This listener is needed to hide the popup when the user scrolls the map.
		_ResLinkScrollPaneChangeListener = new ChangeListener() {
            // Removes itself first, so one scroll closes the popup exactly once.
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
		

		// Failures attaching listeners, such as when there is no scroll pane, are ignored and the
		// popup still shows.
		try{
			getContainingCoreWnd().getDialogParentFrame().addComponentListener(_ResLinkParentWndListener);
		}catch(Exception ex){ }

		try{
			getContainingScrollPane().getViewport().addChangeListener(_ResLinkScrollPaneChangeListener);
		}catch(Exception ex){ }
		
		// Not focusable, so keyboard focus stays on the map.
		_ResLinkPopup.setFocusable(false);
		
		int addCount = 0;
		
		Enumeration eLinks = resRef.getAllResourceLinkRefs();
		while(eLinks.hasMoreElements())
		{
			ResourceLink linkRef = (ResourceLink)eLinks.nextElement();
			try {
				GraphicalResourceLink grl = (GraphicalResourceLink)linkRef.getGraphicalRepRef(containerId);
				
				//make sure we don't add in non-visible links...
				if(!grl.isVisible()) continue;
				// Items get the map's CMapListener, so clicks on links reach the same handler as
				// clicks on the map.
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
		
		if(addCount == 0){
			JMenuItem popupItem = new JMenuItem("Empty");
			_ResLinkPopup.add(popupItem);
		}
		
        // The group bounds are converted to component pixels, then to screen coordinates, 1 pixel
        // below the group.
        Rectangle rGroup = MapToComponent(_grgListVisible.getBounds(dc));
		Point loc = new Point(rGroup.x, rGroup.y + rGroup.height + 1);
		//Convert popup location to screen coords.
		SwingUtilities.convertPointToScreen(loc, this);
		//Set Popup location
		_ResLinkPopup.setLocation(loc);
		
		//Display the popup
		_ResLinkPopup.setVisible(true);
	}
    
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
		// Adds in dependency order: nodes and other entities first, then groups, links and
		// connections, so each kind finds its owner already added. Redraw is deferred to one
		// draw-order rebuild and a single redrawVector at the end.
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
				// Anything not bounced to a later list, such as nodes and generic entities, is
				// added in the first pass.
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
		
		// Without bRedraw, the caller rebuilds the draw order and repaints.
		if(bRedraw)
		{
			_gcm.getDrawOrderListOfGEs(dc,true);
			redrawVector(vReturn);
		}
	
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
	 * @param bTransient add the entity as a transient entity
	 * @param redrawMap rebuild the draw order and redraw the added entity
	 * @return the entities that were added, or null if none
	 */
    public Vector addGraphicalEntity(GraphicalEntity entity, GraphicalEntity linkTo, boolean bTransient, boolean redrawMap)
            throws GenericXcp{
    	// The vector collects everything added, including connections created automatically for
    	// group nodes.
    	Vector entitiesAdded = new Vector(2);
    	
    	//If pure transient, just add the new object to the transient lists and add the object to the cmap ht of entities.
    	if(bTransient && !(entity instanceof GraphicalResourceGroup) && !(entity instanceof GraphicalResourceLink)){
    		try{
                Entity ent = entity.getEntityRef();

                try{ent.addGraphicalRepRef(_gcm, entity);}catch(DuplicateElementXcp dx){}   
                
                _gcm.getConceptMapRef().addTransientEntityRef(ent);
    			entitiesAdded.add(entity);
    		}catch(Exception ex){
                ex.printStackTrace();
            }
			addGraphicalEntityToHashtable(entity);//Add the new entity into the cmap's ht of entities.
			if(redrawMap){
				_gcm.getDrawOrderListOfGEs(dc, true);
				redrawEntity(entity);
			}
    	}else{
			
    		//------------------------------------------------------------------
			if(entity instanceof GraphicalNode){
				
				GraphicalNode gnNode = (GraphicalNode)entity;				
				// The node is attached to this map and its representation registered. Concepts and
				// linking phrases join the model's lists and the result. Other node kinds enter
				// only the table.
				gnNode.setGraphicalConceptMapRef(_gcm);
				Node nodeRef = gnNode.getNodeRef();
				
				//Add to node-ref graphical-rep-refs <gcmId, gn>
				try{nodeRef.addGraphicalRepRef(_gcm, gnNode);}catch(DuplicateElementXcp dx){}
				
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
				
				// The connection is registered at both end nodes and in the model before its
				// representation, so a redraw sees it fully linked. Duplicate links are ignored.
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
					
					// For a type-1 group node n1 with 3 children, connecting the child whose group
					// order is 3 connects n1 to every child that has no connection from n1 yet.
					// Each new connection copies the style, first end and connection point
					// positions, and is added recursively with the same flags.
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
								gn = (GraphicalNode)n.getGraphicalRepRef(nodeGraphicalConnection.getGraphicalContainerId());
							}catch(Exception ex){}
					  
							// Falls back to the child's selected representation if it has none in
							// this container.
							if(gn == null) gn = (GraphicalNode)n.getSelectedGraphicalRepRef();
									
							if(gn != null){										
								Connection cnt = new Connection(n1, n);
								GraphicalConnection gct = new GraphicalConnection(cnt);
								gct.setStyleSheet(nodeGraphicalConnection.getStyleSheet().copyForGUICutCopyPaste(null));
								gct.setFirstGraphicalNodeRef(nodeGraphicalConnection.getFirstGraphicalNodeRef());
								gct.setFirstNodeConnectionPointPos(nodeGraphicalConnection.getFirstNodeConnectionPointPos());
								gct.setSecondGraphicalNodeRef(gn);
								gct.setSecondNodeConnectionPointPos(nodeGraphicalConnection.getSecondNodeConnectionPointPos());
								
								Vector vPart = addGraphicalEntity(gct, linkTo, bTransient, redrawMap);										
								if(vPart != null) if(!vPart.isEmpty()) entitiesAdded.addAll(vPart);
							}
						}
					}
				}
			}
			//------------------------------------------------------------------
			else if(entity instanceof GraphicalResourceGroup){
				
				// The target node comes from linkTo when that is a node, otherwise from the
				// group's own node. A group with no node is added as an orphan generic entity.
				ResourceGroup rg = null;
				GraphicalNode gn = null;
				GraphicalResourceGroup gResGrp = (GraphicalResourceGroup)entity;
				rg = gResGrp.getResourceGroupRef();
				
				Node nNode = null;
				
				if(linkTo != null && linkTo instanceof GraphicalNode){
					gn = (GraphicalNode)linkTo;
					nNode = gn.getNodeRef();								
				}else{
					nNode = rg.getNodeRef();
					if(nNode != null) gn = (GraphicalNode)nNode.getGraphicalRepRef(_gcm.getId());					
				}

				if(nNode != null){
					
					try{
						// Removing the group from the generic list first covers a group that was
						// orphaned earlier.
						_gcm.getConceptMapRef().removeGenericEntity(rg.getId());
					}catch(Exception ex){}
					
					rg.setNodeRef(nNode);
					
					gResGrp.setGraphicalNodeRef(gn);
					
					try{rg.addGraphicalRepRef(_gcm, gResGrp);}catch(DuplicateElementXcp dx){}
					
					try{
						// bTransient decides whether the group joins the node's transient or
						// regular list.
						if(bTransient){
							nNode.addTransientResourceGroupRef(rg);
							System.out.println("***>>> Added Transient ResourceGroup: " + gResGrp.getIconName());
						}
						else{
							nNode.addResourceGroupRef(rg);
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
							_gcm.getConceptMapRef().addGenericEntityRef(rg);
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
					
					// When a link is pasted onto a node, the group is matched by the icon key
					// derived from the link's MIME type, ignoring case. A new group with that key
					// is created if none matches.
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
					
							// Reset after each miss, so a failed search leaves both null.
							resourceGroup = null; grg = null;
						}
						
						//didn't find a res-grg? Then add one...
						if(resourceGroup == null){
							resourceGroup = new ResourceGroup();
							grg = new GraphicalResourceGroup(resourceGroup, gn2);
							grg.setIconName(sRGName);
							resourceGroup.addGraphicalRepRef(_gcm, grg);
						
							// The new group joins the node's regular or transient list according
							// to bTransient.
							if(!bTransient)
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
				
				if(resourceGroup != null){
					try{
						Node nodeRef = resourceGroup.getNodeRef();
						
						//Move the resource-group from the node's transient list to the non-transient list
						if(!bTransient && nodeRef != null && nodeRef.containsTransientResourceGroup(resourceGroup.getId())){
							nodeRef.removeTransientResourceGroup(resourceGroup.getId());
							nodeRef.addResourceGroupRef(resourceGroup);
							System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + grg.getIconName());
						}

						//Remove the link from the list of the other kind (transient / non-transient)
						try{
							if(!bTransient && resourceGroup.containsTransientResourceLinkRef(rl.getId())){
								resourceGroup.removeTransientResourceLink(resourceGroup.getTransientResourceLinkRef(rl.getId()));										
							}
							
							if(bTransient && resourceGroup.containsResourceLinkRef(rl.getId())){
								resourceGroup.removeResourceLink(resourceGroup.getResourceLinkRef(rl.getId()));										
							}
						}catch(ItemNotFoundXcp ex){
							ex.printStackTrace();
						}
                     
						if(bTransient && !resourceGroup.containsTransientResourceLinkRef(rl.getId())){
						   	
						   	resourceGroup.addTransientResourceLinkRef(rl);
							System.out.println("***>>> Added a Trans RL '" + rl.getResourceName() + "' to " + grg.getIconName());		               
												               
						}
	                    else if(!bTransient && !resourceGroup.containsResourceLinkRef(rl.getId())){
	                    	
	                    	resourceGroup.addResourceLinkRef(rl);
							System.out.println("***>>> Added a NON-Trans RL '" + rl.getResourceName() + "' to " + grg.getIconName());
	                    }
	                    
						// Model and graphical back references are set last, after the lists agree.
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
					// Any other entity goes into the generic list. Failures there are ignored, and
					// it still enters the table.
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
		// null when nothing was added.
		return entitiesAdded.size() > 0 ? entitiesAdded : null;
    }

    /**
     * While editing text, only the selected text is removed and null is returned. Otherwise the
     * default selection is emptied before its clone is removed, so the selection never lists
     * removed entities.
     */
    public Hashtable removeSelectedEntities() {
    	if(_txtEditHandler != null){
            if(_txtEditHandler.removeSelectedText() != null){
            	redrawEntity(_txtEditHandler._ge);
			}
			return null;
        }else{
	    	Vector vSelectedEntities = (Vector)_vSelectedGraphicalEntitys.clone();
	    	//remove the items from the _vSelectedEntitys now
			_vSelectedGraphicalEntitys.clear();
	        return removeVectorOfEntities(vSelectedEntities);
        }
    }

    /**
     * A single result table is passed through every removal, so entities reached more than once
     * are recorded once.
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
    
	/**
	 * True if the node or any ancestor big node is locked. For C inside B inside A locked, C gives
	 * true. Null gives false.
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
	 * Groups and links inherit the lock of their node. Other kinds are never locked here.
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

    /**
     * Connection point positions applied to every new connection started by startNewConnection.
     * Static, so shared by all instances.
     */
    public static int _iFromPos = 0;
    public static int _iToPos = 0;
    
    public GraphicalResourceGroup _grgListVisible = null;
    
    /***** UTILITY CLASS *****/
    public class BigNodeNChild {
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
        // Result vectors already in htResData are reused, so nested calls add to the same lists.
        Vector vRemovedElements = null, vTransients = null, vBigNodeChild = null;
        if(htResData == null) {
            htResData = new Hashtable(3);
        } else {
            vRemovedElements = (Vector)htResData.get(NORMAL_ENTITIY_KEY);
            vTransients = (Vector)htResData.get(TRANSIENT_ENTITIY_KEY);
            vBigNodeChild = (Vector)htResData.get(BIGNODE_N_CHILD_KEY);
        }
        
        if(vRemovedElements == null)
            htResData.put(NORMAL_ENTITIY_KEY, vRemovedElements = new Vector<GraphicalEntity>(11));
        if(vTransients == null)
            htResData.put(TRANSIENT_ENTITIY_KEY, vTransients = new Vector<GraphicalEntity>(2));
        if(vBigNodeChild == null)
            htResData.put(BIGNODE_N_CHILD_KEY, vBigNodeChild = new Vector<BigNodeNChild>(2));
        
        // The map itself cannot be removed. A null or map argument returns the table unchanged.
        if (ge == null || ge instanceof GraphicalConceptMap) {
            return htResData;
        }

        ge = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId());
        if (ge == null) {
            return htResData;
        }
        
        // Editing stops before the node disappears, so the handler can finish with a live node.
        if (_txtEditHandler != null && ge == _txtEditHandler._ge) {
            stopTextEditNode();
        }
         
        // Locked entities, and those under a locked node, are left in place silently.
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
            // A transient removal records the entity and returns. The normal removal code below is
            // skipped.
            if(!vTransients.contains(ge)) vTransients.addElement(ge);
            _gcm.getDrawOrderListOfGEs(dc, true);
            ge.clearComputedData(dc);
            repaint();
            
            return htResData;
        }
        // not a transient entity: remove it according to its kind
        catch (Exception ex) {
            // Reached when removeTransientEntity throws, which is the path for every non-transient
            // entity.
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
                            GraphicalNode gnParent = 
                                (GraphicalNode)parentBigNode.getGraphicalRepRef(_gcm.getId());
                            vBigNodeChild.add(new BigNodeNChild(gnParent, ge));
                            
                            _gcm.getDrawOrderListOfGEs(dc, true);
                            redrawEntity(gnParent);
                        } catch(Exception ite) {}
                    }
                    
                    // remove any nodes inside this node 
                    if(node.isBigNode()) {
                        Enumeration en = node.getNodeWithinBigNodeRefs();
                        // The children are copied into newV first, because each removal changes
                        // the big node's child list.
                        Vector newV = new Vector<Node>(11);
                       
                        while(en.hasMoreElements()) {
                            newV.addElement(en.nextElement());
                        }
                        
                        Enumeration newEn = newV.elements();
                        while(newEn.hasMoreElements()) {
                            Node tmp_node = (Node)newEn.nextElement();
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
                    // A missing model object ends the removal here. Connections are not touched.
                    return htResData;
                }
                catch(Exception exx) {
                    exx.printStackTrace();
                    return htResData;
                }
                
                
                // now remove all of it's connections
                ObjectId gcmId = ge.getGraphicalContainerId();
                // Incoming and outgoing connections are copied into one vector before removal,
                // since removing a connection edits the node's lists.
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
                        removeGraphicalEntity(
                            (GraphicalConnection)connection.getGraphicalRepRef(gcmId), htResData);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
                
            // if its a connection             
            } else if(ge instanceof GraphicalConnection) {
                
                // Removing the connection being drawn clears the pending new-connection state as
                // well.
                if(ge == _geNewConnection) {
                    _geNewConnection = null;
                }
                GraphicalConnection gc = (GraphicalConnection)ge;
                Connection connection = null;
                Node firstNode = null, secondNode = null;
                
                GraphicalLinkingPhrase r_glp1 = null, r_glp2 = null;
                LinkingPhrase r_lp1 = null, r_lp2 = null;
                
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
                                             
                    // The connection is detached from both end nodes and the model, then recorded
                    // and taken out of the table.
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
                    boolean is_bidirectional = false;
                    boolean bHasIncoming = false, bHasOutgoing = false;
                    Enumeration ienum = r_lp1.getIncomingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        bHasIncoming = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    ienum = r_lp1.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        bHasOutgoing = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    if(!is_bidirectional) {
                        if(!(bHasIncoming && bHasOutgoing)) {
                            removeGraphicalEntity(r_glp1, htResData);
                        }
                    }
                }
                if(r_lp2 != null) {
                    boolean is_bidirectional = false;
                    boolean bHasIncoming = false, bHasOutgoing = false;
                    Enumeration ienum = r_lp2.getIncomingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        bHasIncoming = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    ienum = r_lp2.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        bHasOutgoing = true;
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(temp_con.isBidirectional()) {
                            is_bidirectional = true;
                        }
                    }
                    if(!is_bidirectional) {
                        if(!(bHasIncoming && bHasOutgoing))
                            removeGraphicalEntity(r_glp2, htResData);
                    }
                }
                
                // Removing one connection from a type-1 group node to its own child removes all
                // its other connections to its children as well. For P → a, P → b, P → c, removing
                // P → a removes the other two.
                if(fromInsideBigNode && firstNode != null) {
                    Enumeration ienum = firstNode.getOutgoingConnectionRefs();
                    while(ienum.hasMoreElements()) {
                        Connection temp_con = (Connection)ienum.nextElement();
                        if(firstNode.containsNodeInBigNode(temp_con.getSecondNodeRef().getId())) {
                            GraphicalConnection gcon = 
                                (GraphicalConnection)temp_con.getSelectedGraphicalRepRef();
                            if(gcon != null)
                                removeGraphicalEntity(gcon, htResData);
                        }
                    }
                }
            }
            else if(ge instanceof GraphicalResourceGroup) {
                // Closes the popup if it lists this group, then removes the group from both lists
                // of its node and redraws the node. An orphan group is removed from the generic
                // list instead.
                try {
                    if(_ResLinkPopup != null && _grgListVisible == ge) {
                        hideResourceGroupLinksPopup();
                    }
                    ResourceGroup rg = ((GraphicalResourceGroup)ge).getResourceGroupRef();
                    Node n = rg.getNodeRef();
                
                    removeGraphicalEntityFromHashtable(ge);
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
                        _gcm.getConceptMapRef().removeGenericEntity(rg.getId());
                        if(!vRemovedElements.contains(ge)) vRemovedElements.addElement(ge);
                    }
                    
                    
                } catch(Exception e) {}
            }
            else if(ge instanceof GraphicalResourceLink) {
                
                try {
                    // Removing the last link of a group removes the group instead, and returns
                    // that result.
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
                
                    // When a group keeps only transient links, and the node does not already hold
                    // it as transient, it moves to the node's transient list. One regular and two
                    // transient links, with the regular one removed, meet this case.
                    if(rg.getResourceLinkCount() <= 0 && (rg.getTransientResourceLinkCount() > 0)
                        && n != null && !n.containsTransientResourceGroup(rg.getId())) {
                    
                        if(n.containsResourceGroup(rg.getId()))
                            n.removeResourceGroup(rg.getId());
                        
                        n.addTransientResourceGroupRef(rg);
                    }
                    // add it to the removed list
                    if(!vRemovedElements.contains(ge)) vRemovedElements.addElement(ge);
                    removeGraphicalEntityFromHashtable(ge);
                    
                    // A popup showing this link's group is rebuilt, so it no longer lists the
                    // link.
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
     * Which end follows the pointer: 1 moves the second end, 0 the first. updateNewConnection
     * accepts only these two values.
     */
    protected int _iConEnd = 1;
    /**
     * True when the connection was created just for dragging and is removed at stop. False when an
     * existing connection's end is being moved.
     */
    protected boolean _bDeleteConOnStop = false;
    /**
     * Starts dragging out a connection from a node or an existing connection in this table. Any
     * connection already being dragged is stopped first.
     */
    public void startNewConnection(GraphicalEntity ge, Point ptStart, int iConEnd) {
        if (ge == null || ptStart == null) {
            return;
        }
        if (!(ge instanceof GraphicalNode) && !(ge instanceof GraphicalConnection)) {
            return;
        }

        // see if the gcm contains the graphical entity
        GraphicalEntity geFound = (GraphicalEntity)_htGraphicalEntitys.get(ge.getId());
        if (geFound == null) {
            return;
        }

        // if a new connection already exists finish it
        if (_geNewConnection != null) {
            stopNewConnection();
        }

        _iConEnd = iConEnd;

        // if its a graphical node then start new connection
        if (ge instanceof GraphicalNode) {
            Node nodeConceptRef = null;
            // A node that is not a concept is treated as a linking phrase.
            if(geFound instanceof GraphicalConcept) {
                nodeConceptRef = ((GraphicalConcept)geFound).getConceptRef();
            } else {
                // its a linking phrase
                nodeConceptRef = ((GraphicalLinkingPhrase)geFound).getLinkingPhraseRef();
            }
            
            // create a new concept to connect with
            Concept concept = new Concept();

            // A temporary concept stands in for the far end until the drag ends.
            GraphicalConcept newGcon = new GraphicalConcept(concept);
            _bDeleteConOnStop = true;
            try {
                Connection connection = null;
                // With end 1, the connection runs from the node to the temporary concept. With end
                // 0, it runs from the temporary concept into the node.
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
                
                    // The static connection point positions are applied to both ends.
                    _geNewConnection.setFirstNodeConnectionPointPos(_iFromPos);
                    _geNewConnection.setSecondNodeConnectionPointPos(_iToPos);
                    
                // now finish hooking stuff up
                StyleSheet style = new StyleSheet();
                // The new connection gets a style with direction 1 before it is drawn.
                style.put("nlk.base.graphicalconnection.direction", new Integer(1));
                _geNewConnection.setStyleSheet(style);
                _gcm.getConceptMapRef().addConnectionRef(connection);
                connection.addGraphicalRepRef(_gcm, _geNewConnection);

                // The pointer end is placed at the start point, so it is drawn there at once.
                _geNewConnection.setMakingConnectionPoint(ptStart, _iConEnd);
                
                addGraphicalEntityToHashtable(_geNewConnection);
                
                redrawEntity(_geNewConnection);
                
                // set the new graphicalentity as being edited
                _bEditInProgress = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the connection is stopped, and because _bDeleteConOnStop is already
                // true, it is removed.
                stopNewConnection();
            }
        }
        // if its connection then call the set connection stuff on it
        else { // if its a graphical connection
            // For an existing connection only the moving end is changed. Stopping keeps the
            // connection.
            _geNewConnection = (GraphicalConnection)geFound;
            _geNewConnection.setMakingConnectionPoint(ptStart, _iConEnd);
            
            _bDeleteConOnStop = false;
            // set the new graphicalentity as being edited
            _bEditInProgress = true;
        }
    } // END startNewConnection

    // handles starting a new connection when there is no underlying graphical node to start from
    public void startNewConnection(Point ptFrom, Point ptTo, int iConEnd) {
        // Starts a connection in empty space: two temporary concepts are placed at the two points.
        // With end 1 the second end sits at ptTo; otherwise the ends are swapped.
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
        // Only ends 0 and 1 are valid. Any other value ignores the update.
        if (_iConEnd < 0 || _iConEnd > 1) {
            return;
        }
        if (_geNewConnection == null) {
            return;
        }
        if (ptTo == null) {
            return;
        }

        _geNewConnection.setMakingConnectionPoint(ptTo, _iConEnd);

        redrawEntity(_geNewConnection);
    }

    // finishes or discards the previously started new connection
    public void stopNewConnection() {
        // Either removes the temporary connection from the model and the table, or finishes an
        // edited one. Any pending drag state is cleared, and the whole component repainted.
        System.out.println("***>> Stoping New Connection called.");   
        if (_geNewConnection == null) {
            return;
        }
        System.out.println("***>>      Okay there was one so handle it.");   
        
        // either delete the new connec or finish it depending on the flag
        if (_bDeleteConOnStop == true) {
            System.out.println("***>>          Removing the connection.");   
            try {
                Connection con = _geNewConnection.getConnectionRef();
                _gcm.getConceptMapRef().removeConnection(con.getId());
                // Drops every graphical representation, so no view keeps the discarded connection.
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
        _geNewConnection = null;

        _bEditInProgress = false;
        repaint();
    }

    // method to get a handle to the new connection (if it is being made)
    public GraphicalConnection getNewConnectionInfo() {
        return _geNewConnection;
    }

    /**
     * While text is edited, the text selection is copied. Otherwise the selection is expanded with
     * descendants. Transient entities and concepts go to the copy list, named vTransient. Linking
     * phrases and connections are added only along paths between copied concepts, except that a
     * linking phrase selected alone is copied by itself.
     */
    public void copySelectedNodes() { 
    	
    	if(_txtEditHandler != null) { 
    		// FIXME Would be nicer if the TextEditHandler handled all of its own copy/cutting.
    		_txtEditHandler.copySelection();
    		return;
    	}
    	
       	Vector vTransient = new Vector(_vSelectedGraphicalEntitys.size());
       	Vector vSelectedWithDescendants = new Vector(_vSelectedGraphicalEntitys.size());
       	Vector vConcepts = new Vector(3);
       	Vector vLinking = new Vector(3);
       	
       	for(Enumeration e = _vSelectedGraphicalEntitys.elements(); e.hasMoreElements(); ) { 
       		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
       		if( ! vSelectedWithDescendants.contains(ge)) { 
       			vSelectedWithDescendants.add(ge);
       		}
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
     		// Every concept is copied, transient or not, along with every transient entity.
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
       		// Each outgoing connection of a copied concept is followed through selected linking
       		// phrases by checkNodeTrail.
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
     * A connection is accepted when it ends at something already copied. A concept that is not
     * copied, or an unselected linking phrase, rejects the path. Through a selected linking phrase
     * the search continues along its outgoing connections. For C1 -c1→ LP -c2→ C2 with all three
     * selected, c2 is added first, then c1 and LP.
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
		
		
		
		if(trail == null) {
			trail = new Vector();
		}
		else if(trail.contains(p)) { 
			// Reaching a linking phrase already on the current trail is a cycle. The connection is
			// rejected and dropped again during unwinding.
			trail.add(gC);
			return false;
		}
		
		trail.add(p);
		trail.add(gC);
		
		boolean good = false;
		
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
     * One id table, hsh, is shared by all the copies, so references between copied entities point
     * to their copies. A failure skips only that entity.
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
     * The copy goes to the transient list when the map lists the entity as transient, when a group
     * is its node's transient group, or when a link is its group's transient link. The object
     * comparisons use identity. Each copy is added once.
     */
    protected void copyGraphicalEntity(GraphicalEntity gE, Hashtable hsh, Hashtable clipboardEntitys) { 
    	if(hsh == null || clipboardEntitys == null) return;
    	System.out.println("***>>>  Copying :"+ gE.getClass().getName() + gE.hashCode());
        Vector vFinal = (Vector)clipboardEntitys.get(NORMAL_ENTITIY_KEY);
        if(vFinal == null) { 
            vFinal = new Vector(3);
            clipboardEntitys.put(NORMAL_ENTITIY_KEY, vFinal);
        }
        Vector vFinalTransient = (Vector)clipboardEntitys.get(TRANSIENT_ENTITIY_KEY);
        if(vFinalTransient == null) { 
            vFinalTransient = new Vector(3);
            clipboardEntitys.put(TRANSIENT_ENTITIY_KEY, vFinalTransient);
        }        
        
        Vector vChoose = vFinal;
    	Entity e = gE.getEntityRef();
		// check if entityRef is a transient
		if(_gcm.getConceptMapRef().containsTransientEntityRef(e.getId())) { 
			vChoose = vFinalTransient;
		}
		
		try { 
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
		    if(objEntity != null && ( ! vChoose.contains(objEntity))) { 
		        vChoose.add(objEntity);
		    }
		}
		catch(Exception ex) { 
		    ex.printStackTrace();
		}
    }
    
    /**
     * Puts the entities on the internal clipboard and their string form on the system clipboard.
     * pasteFromClipboard compares the two to tell whether newer data arrived from outside. A
     * single normal or single transient entity is placed alone; anything else goes as the whole
     * table.
     */
    protected void placeHashtableOnClipBoard(Hashtable clipboardEntitys) { 
        if(clipboardEntitys.isEmpty()) return;
        CMapCutCopyPaste cmapCC;
        Vector vFinal = (Vector)clipboardEntitys.get(NORMAL_ENTITIY_KEY);
        if(vFinal == null) { 
            vFinal = new Vector(3);
            clipboardEntitys.put(NORMAL_ENTITIY_KEY, vFinal);
        }
        Vector vFinalTransient = (Vector)clipboardEntitys.get(TRANSIENT_ENTITIY_KEY);
        if(vFinalTransient == null) { 
            vFinalTransient = new Vector(3);
            clipboardEntitys.put(TRANSIENT_ENTITIY_KEY, vFinalTransient);
        } 
        
        System.out.println("***>>> Placing "+ vFinal.size() + " Normal Entities on the Clipboard.");
        System.out.println("***>>> Placing "+ vFinalTransient.size() + " Transient Entities on the Clipboard.");
       
        Entity e = null;
        Entity eT = null;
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
     * An image is always reported as pastable. During text edit, any string is pastable. A single
     * selected node accepts a string or any resource flavor. Resource flavors are rejected without
     * such a node. Internal data is pastable when the system string matches its string form or no
     * string can be read.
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
        
       
        CMapCutCopyPaste cmapCutCopyPaste = (CMapCutCopyPaste) CMapCutCopyPaste.clipBoard.getContents(this);
        		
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
        
        if(transferable != null && cmapCutCopyPaste != null) {
            
            String str = null; 
            try { 
                str = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            }
            catch(Exception ex) { }
            
            if(str != null) { 
                // A system string that differs from the internal one means newer data, so internal
                // data is not used.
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

  /**
   * The default selection. setGraphicalConceptMap stores this same object under the default name,
   * so it must be emptied in place, never replaced.
   */
  protected Vector _vSelectedGraphicalEntitys = new Vector(5);
  /**
   * Non-null exactly while a node's text is being edited. Paste, copy, delete and select-all check
   * it first.
   */
  protected TextEditHandler _txtEditHandler = null;

  /**
   * While editing, pastes into the text. Internal data is used when the system clipboard has no
   * string or the matching one; otherwise it is released, and the system text becomes the label of
   * a single selected node. Returns a table of pasted normal and transient entities, the
   * relabelled node, or null.
   */
  public Object pasteFromClipboard() {

    System.out.println("**CMAP::pasteFromClipboard>> Start");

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

    // Shared by every copy in this paste, so references among the pasted entities map to their new
    // copies.
    Hashtable IdTable = new Hashtable(11);//This is to keep a reference to old ObjectId's against the newly generated ones


    if(t != null) {
      System.out.println("**CMAP::pasteFromClipboard>> scbt = [" + scbt + "]");
      System.out.println("**CMAP::pasteFromClipboard>> t.ss = [" + t._selectionStringFormat + "]");
      System.out.println("**CMAP::pasteFromClipboard>> scbt " + ((scbt != null && scbt.equalsIgnoreCase(t._selectionStringFormat) == true) ? "==" : "!=") + " t.ss");

      // A string that differs means another application replaced the clipboard, so the internal
      // data is released in the else branch.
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
        retValue.put(NORMAL_ENTITIY_KEY, normal_entities);
        retValue.put(TRANSIENT_ENTITIY_KEY, transient_entities);

        try {
          System.out.println("**CMAP::pasteFromClipboard>>  DataFlavors = " + t.getTransferDataFlavors()[0].getHumanPresentableName());

          // paste copied entities to an empty area
          if(t.isDataFlavorSupported(CMapCutCopyPaste.EntityHashtableFlavor)) {
            Hashtable vv = (Hashtable)t.getTransferData(CMapCutCopyPaste.EntityHashtableFlavor);

            Vector normal = null;
            Vector transients = null;

            if(vv != null) {
              normal = (Vector)vv.get(NORMAL_ENTITIY_KEY);
              transients = (Vector)vv.get(TRANSIENT_ENTITIY_KEY);
            }

            if(normal != null && !normal.isEmpty()) {
              for(int i = 0; i < normal.size(); i++) {
                Entity n = (Entity)normal.elementAt(i);
                // Every paste makes fresh copies, so pasting twice gives two independent sets.
                n = n.copyForGUICutCopyPaste(IdTable);

                // The copy's representation is moved from its original container to this map. A
                // duplicate is ignored.
                ObjectId containerId = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

                try {
                  n.replaceGraphicalRep(containerId, _gcm);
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
              }//for - normal entities
            }//if - normal entities

            if(transients != null && !transients.isEmpty()) {
              for(int i = 0; i < transients.size(); i++) {
                Entity n = (Entity)transients.elementAt(i);
                n = n.copyForGUICutCopyPaste(IdTable);

                ObjectId containerId = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

                try {
                  n.replaceGraphicalRep(containerId, _gcm);
                }
                catch(DuplicateElementXcp de) {

                }

                _gcm.getConceptMapRef().addTransientEntityRef(n);
                transient_entities.addElement(n.getSelectedGraphicalRepRef());
              }//for - transient entities
            }//if - transient entities

          }//if - EntityHashTable
          else if(t.isDataFlavorSupported(CMapCutCopyPaste.NodeVectorFlavor)) {

            Vector vv = (Vector)t.getTransferData(CMapCutCopyPaste.NodeVectorFlavor);
            for(int i = 0; i < vv.size(); i++) {
              Entity n = (Entity)vv.elementAt(i);
              n = n.copyForGUICutCopyPaste(IdTable);

              ObjectId containerId = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(containerId, _gcm);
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
            Vector tt = (Vector)t.getTransferData(CMapCutCopyPaste.TransientEntityVector);
            for(int i = 0; i < tt.size(); i++) {
              Entity n = (Entity)tt.elementAt(i);
              n = n.copyForGUICutCopyPaste(IdTable);

              ObjectId containerId = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(containerId, _gcm);
              }
              catch(DuplicateElementXcp de) {

              }

              _gcm.getConceptMapRef().addTransientEntityRef(n);
              transient_entities.addElement(n.getSelectedGraphicalRepRef());
            }
          }//if - TransientEntityVector
          else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransientEntity)) {
            Entity n = (Entity)t.getTransferData(CMapCutCopyPaste.TransientEntity);
            n = n.copyForGUICutCopyPaste(IdTable);

            ObjectId containerId = n.getSelectedGraphicalRepRef().getGraphicalContainerId();

            try {
              n.replaceGraphicalRep(containerId, _gcm);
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

              ObjectId containerId = tNode.getGraphicalContainerId();

              try {
                n.replaceGraphicalRep(containerId, _gcm);
              }
              catch(DuplicateElementXcp de) {

              }


              _gcm.getConceptMapRef().addConceptRef((Concept)n);
              normal_entities.addElement(tNode);
            }//if - ConceptFlavor
            else if(this._vSelectedGraphicalEntitys.size() == 1 && this._vSelectedGraphicalEntitys.elementAt(0) instanceof GraphicalNode) {
              GraphicalNode gnSelected = (GraphicalNode)this._vSelectedGraphicalEntitys.elementAt(0);
              Node refNode = gnSelected.getNodeRef();
              if(refNode.getNodeLocked() != true) {
                if(t.isDataFlavorSupported(CMapCutCopyPaste.LinkingPhraseFlavor)) {
                  // A linking phrase pastes only when the selected node is itself a linking
                  // phrase. Otherwise nothing happens.
                  if(gnSelected instanceof GraphicalLinkingPhrase) {
                    Node n = (Node) t.getTransferData(CMapCutCopyPaste.LinkingPhraseFlavor);
                    n = (Node) n.copyForGUICutCopyPaste(IdTable);

                    tNode = (GraphicalNode)n.getSelectedGraphicalRepRef();

                    ObjectId containerId = tNode.getGraphicalContainerId();

                    try {
                      n.replaceGraphicalRep(containerId, _gcm);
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

                  ObjectId containerId = tResGrpGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(containerId, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }


                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      if(tgr.getIconName().equalsIgnoreCase(tResGrpGR.getIconName()) == true) {
                        // merge the copied links into the node's matching group
                        boolean bIsTransient = refNode.containsTransientResourceGroup(tgr.getId());
                        Enumeration copiedResLinks = n.getResourceLinkRefs();
                        while(copiedResLinks.hasMoreElements() == true) {
                          ResourceLink copiedLink = (ResourceLink)copiedResLinks.nextElement();
                          GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                          copiedLink.setResourceGroupRef(rg);
                          copiedLinkGR.setGraphicalResourceGroupRef(tgr);
                          rg.addResourceLinkRef(copiedLink);
                          if(bIsTransient == true) {
                            transient_entities.addElement(copiedLinkGR);
                          }
                          else {
                            normal_entities.addElement(copiedLinkGR);
                          }
                        }

                        Enumeration tCopiedResLinks = n.getTransientResourceLinkRefs();
                        while(tCopiedResLinks.hasMoreElements() == true) {

                          ResourceLink copiedLink = (ResourceLink)tCopiedResLinks.nextElement();
                          GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                          copiedLink.setResourceGroupRef(rg);
                          copiedLinkGR.setGraphicalResourceGroupRef(tgr);
                          rg.addTransientResourceLinkRef(copiedLink);

                          transient_entities.addElement(copiedLinkGR);
                        }

                        bFound = true;
                        break;
                      }
                    }
                    if(bFound == false) {
                      n.setNodeRef(refNode);
                      tResGrpGR.setGraphicalNodeRef(gnSelected);
                      Enumeration copiedResLinks = n.getAllResourceLinkRefs();
                      while(copiedResLinks.hasMoreElements() == true) {
                        ResourceLink copiedLink = (ResourceLink)copiedResLinks.nextElement();
                        GraphicalResourceLink copiedLinkGR = (GraphicalResourceLink)copiedLink.getSelectedGraphicalRepRef();
                        copiedLink.setResourceGroupRef(n);
                        copiedLinkGR.setGraphicalResourceGroupRef(tResGrpGR);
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

                  ObjectId containerId = tResGrpGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(containerId, _gcm);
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
                          copiedLink.setResourceGroupRef(rg);
                          copiedLinkGR.setGraphicalResourceGroupRef(tgr);
                          rg.addResourceLinkRef(copiedLink);
                          normal_entities.addElement(copiedLinkGR);
                        }

                        if (refNode.containsTransientResourceGroup(rg.getId()) == true) {
                          refNode.removeTransientResourceGroup(rg.getId());
                          refNode.addResourceGroupRef(rg);
                          System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + tgr.getIconName());
                        }

                        bFound = true;
                        break;
                      }
                    }
                    if(bFound == false) {
                      n.setNodeRef(refNode);
                      tResGrpGR.setGraphicalNodeRef(gnSelected);
                      refNode.addResourceGroupRef(n);
                      normal_entities.addElement(tResGrpGR);
                    }
                  }
                  catch(Exception e) {
                    e.printStackTrace();
                  }
                }//else if ResourceGroupFlavor
                else if(t.isDataFlavorSupported(CMapCutCopyPaste.TransResourceLinkFlavor)) {
                  ResourceLink n = (ResourceLink) t.getTransferData(CMapCutCopyPaste.TransResourceLinkFlavor);
                  n = (ResourceLink) n.copyForGUICutCopyPaste(IdTable);

                  GraphicalResourceLink resLinkGR = (GraphicalResourceLink)n.getSelectedGraphicalRepRef();

                  ObjectId containerId = resLinkGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(containerId, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }
                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    String sResGroupType = IconMapper.getAssociatedResourceGroupKey(resLinkGR.getMIMETypeRef().toString());
                    boolean bFound = false;
                    // A null key skips the search, so a new group is always created in that case.
                    while(eDest.hasMoreElements() == true && sResGroupType != null) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      if(tgr.getIconName() != null &&
                         tgr.getIconName().equalsIgnoreCase(sResGroupType) == true) {
                        n.setResourceGroupRef(rg);
                        resLinkGR.setGraphicalResourceGroupRef(tgr);
                        rg.addTransientResourceLinkRef(n);
                        transient_entities.addElement(resLinkGR);

                        bFound = true;
                        break;
                      }
                    }
                    if(bFound == false) {
                      ResourceGroup tResGroup = new ResourceGroup();
                      tResGroup.setNodeRef(refNode);

                      GraphicalResourceGroup tResGroupGR = new GraphicalResourceGroup(tResGroup, gnSelected);
                      tResGroupGR.setGraphicalNodeRef(gnSelected);

                      tResGroup.addGraphicalRepRef(_gcm, tResGroupGR);

                      tResGroupGR.setMIMETypeRef(new MIMEType(resLinkGR.getMIMETypeRef()));
                      tResGroupGR.setIconName(IconMapper.getAssociatedResourceGroupKey(tResGroupGR.getMIMETypeRef().toString()));

                      n.setResourceGroupRef(tResGroup);
                      resLinkGR.setGraphicalResourceGroupRef(tResGroupGR);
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

                  ObjectId containerId = resLinkGR.getGraphicalContainerId();

                  try {
                    n.replaceGraphicalRep(containerId, _gcm);
                  }
                  catch(DuplicateElementXcp de) {

                  }


                  try {
                    Enumeration eDest = refNode.getAllResourceGroupRefs();
                    String sResGroupType = IconMapper.getAssociatedResourceGroupKey(resLinkGR.getMIMETypeRef().toString());
                    boolean bFound = false;
                    while(eDest.hasMoreElements() == true && sResGroupType != null) {
                      ResourceGroup rg = (ResourceGroup)eDest.nextElement();
                      GraphicalResourceGroup tgr = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
                      if(tgr.getIconName() != null &&
                         tgr.getIconName().equalsIgnoreCase(sResGroupType) == true) {
                        n.setResourceGroupRef(rg);
                        resLinkGR.setGraphicalResourceGroupRef(tgr);
                        rg.addResourceLinkRef(n);
                        normal_entities.addElement(resLinkGR);

                        if (refNode.containsTransientResourceGroup(rg.getId()) == true) {
                          refNode.removeTransientResourceGroup(rg.getId());
                          refNode.addResourceGroupRef(rg);
                          System.out.println("***>>> Changed the ResGrp from Trans to Non-Trans: " + tgr.getIconName());
                        }

                        bFound = true;
                        break;
                      }
                    }
                    if(bFound == false) {
                      ResourceGroup tResGroup = new ResourceGroup();
                      tResGroup.setNodeRef(refNode);

                      GraphicalResourceGroup tResGroupGR = new GraphicalResourceGroup(tResGroup, gnSelected);
                      tResGroupGR.setGraphicalNodeRef(gnSelected);

                      tResGroup.addGraphicalRepRef(_gcm, tResGroupGR);

                      tResGroupGR.setMIMETypeRef(new MIMEType(resLinkGR.getMIMETypeRef()));
                      tResGroupGR.setIconName(IconMapper.getAssociatedResourceGroupKey(tResGroupGR.getMIMETypeRef().toString()));

                      n.setResourceGroupRef(tResGroup);
                      resLinkGR.setGraphicalResourceGroupRef(tResGroupGR);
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

          Vector AllEntities = new Vector(transient_entities.size() + normal_entities.size());
          AllEntities.addAll(normal_entities);
          AllEntities.addAll(transient_entities);

          if(!AllEntities.isEmpty()) {
            //Propagating the new entities into the HashTable of live entities
            Enumeration iter = AllEntities.elements();
            while(iter.hasMoreElements() == true) {
              GraphicalEntity ge = (GraphicalEntity)iter.nextElement();
              // Pasted entities enter the table before any move or redraw, since those ignore
              // unknown entities.
              addGraphicalEntityToHashtable(ge);
            }

            int nMoveByX = 0;
            int nMoveByY = 0;
            // Only nodes count for the normal bounds. Every entity counts for the transient
            // bounds.
            Rectangle rectNormal = getBoundsOfNodes(normal_entities);
            Rectangle rectTransient = getBoundsOfEntitys(transient_entities);

            if( rectNormal != null || rectTransient != null) {
              if(rectNormal == null) {
                rectNormal = rectTransient;
              }
              else if( rectTransient != null) {
                rectNormal = rectNormal.union(rectTransient);
              }

              Rectangle rcViewableAreaRectangle = getViewableArea();

              // Centres the pasted block in the visible area. At scale 1, view (100,50,800,600)
              // and block (20,30,200,100) give dx = 300 + 80 = 380 and dy = 250 + 20 = 270, moving
              // the block to (400,300).
              nMoveByX = ( (rcViewableAreaRectangle.width - rectNormal.width) / 2) - (rectNormal.x - rcViewableAreaRectangle.x);
              nMoveByY = ( (rcViewableAreaRectangle.height - rectNormal.height) / 2) - (rectNormal.y - rcViewableAreaRectangle.y);


              //It moves both the non-transient and transient doodads
              moveGraphicalEntitiesBy(AllEntities, nMoveByX, nMoveByY);
            }

            //Rebuilding the drawing order list
            // The draw order is rebuilt so the newly added entities take part in painting.
            _gcm.getDrawOrderListOfGEs(dc,true);

            //Rendering the pasted entities
            redrawVector(AllEntities);
            return retValue;
          }//if - AllEntities
        }
        catch(UnsupportedFlavorException ufe) {
          ufe.printStackTrace();
          return null;
        }
        catch (Exception ex) {
          System.out.println("CMapComponent::pasteFromClipboard()");
          ex.printStackTrace();
        }
      }
      else {
        System.out.println("**CMAP::pasteFromClipboard>>  Newer info is on the clipboard, ignore internal Clipboard.");
        // Gives up internal ownership, so later pastes use the newer system clipboard.
        t.lostOwnership(null, null);
      }
    }

    //--------------------------------------------------------------------------------------------
    //   Nothing usable in CopyPaste Clipboard, trying to use the System Clipboard
    //--------------------------------------------------------------------------------------------
    System.out.println("**CMAP::pasteFromClipboard>>  Nothing usable CopyPaste Clipboard");

    // Plain text replaces the label of a single selected node, and that node is returned.
    if((scbt != null) && (scbt.length() > 0)) {
      System.out.println("**CMAP::pasteFromClipboard>>  Something on System Clipboard");

      //--------------------------------------------------------------------------------------------
      //   Something is there on the clipboard
      //--------------------------------------------------------------------------------------------
      System.out.println("Trying to paste the following text: ");
      System.out.println("============================================================");
      System.out.println(scbt);
      System.out.println("============================================================");

      if(this._vSelectedGraphicalEntitys.size() == 1) {
        if(this._vSelectedGraphicalEntitys.elementAt(0) instanceof GraphicalNode) {
          GraphicalNode gnSelected = (GraphicalNode)this._vSelectedGraphicalEntitys.elementAt(0);
          gnSelected.getNodeRef().setLabel(scbt);
          redrawEntity(gnSelected);
          return gnSelected;
        }
      }
    }//if - System.Clip.Length > 0
    System.out.println("**CMAP::pasteFromClipboard>>  Nothing usable on System Clipboard");
    return null;
  }//pasteFromClipboard

	/**
	 * The entities inside the lasso or drag area at the previous update. Used to find which ones
	 * entered or left.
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
	 * True during text edit, new-connection drags, lasso and drag selection.
	 */
	protected boolean _bEditInProgress = false;

	/**
	 * Union of node bounds only. Other entities are ignored, and the result is null when there are
	 * no nodes.
	 */
	public Rectangle getBoundsOfNodes(Vector vNodes)
	{
		Rectangle rcBounds = null;
		if (vNodes == null) return rcBounds;

		for (int j = 0; j < vNodes.size(); j++)
		{
			Object o = vNodes.elementAt(j);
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

	/**
	 * Union of any entities' bounds. Null for null input or no entities.
	 */
	public Rectangle getBoundsOfEntitys(Vector vEntitys)
	{
		Rectangle rcBounds = null;
		if (vEntitys == null) return rcBounds;

		for (int j = 0; j < vEntitys.size(); j++)
		{
			Object o = vEntitys.elementAt(j);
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
		// In component pixels: the view rect inside a scroll pane, otherwise the component bounds.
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
		// The new connection is drawn only if it is already in the table, because redrawEntity
		// ignores unknown entities.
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
				gcCurrent = (GraphicalConnection)connCurrent.getGraphicalRepRef(gnNodeToBeReplaced.getGraphicalContainerId());
			}
			catch (Exception exc)
			{
			}

			if (connCurrent != null && gcCurrent != null)
			{
				try
				{
					ndNewNode.addIncomingConnectionRef(connCurrent);
					connCurrent.setSecondNodeRef(ndNewNode);
					gcCurrent.setSecondGraphicalNodeRef(gnNewNode);
				}
				catch (Exception exc)
				{
				}
			}
		}
		// Cleared after the loop, so the enumeration is not disturbed while connections are being
		// moved.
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
					connCurrent.setFirstNodeRef(ndNewNode);
					gcCurrent.setFirstGraphicalNodeRef(gnNewNode);
				}
				catch (Exception exc)
				{
				}
			}
		}
		ndToBeReplaced.removeAllOutgoingConnections();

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

		// The returned removal data lets the caller restore the old node.
		Hashtable hInfo = removeGraphicalEntity(gnNodeToBeReplaced);
		redrawEntity(gnNewNode);

		return hInfo;
	}

	/**********************************
	// LASSO AND DRAG SELECTION
	***********************************/

	public static final String LINK_CREATION = "link.creation";
	/**
	 * Signals that new background image initialization has been canceled.
	 */
	public static final String BG_CHANGE_CANCEL = "bg.change.cancel";
	/**
	 * Returned by isPtInMiniBar when the accept button is hit.
	 */
	public static final String BG_CHANGE_ACCEPT = "bg.change.accept";
	/**
	 * Signals that background image initialization dialog should be
	 * displayed.
	 */
	public static final String SHOW_INITIAL_BACKGROUND_HELP = "show.initial.background.help";


	/**
	 * Starts a lasso at a map-space point. bDragSelectionOn also controls whether paintComponent
	 * draws the lasso.
	 */
	public void startLassoSelection(int x, int y)
	{
		pSelectionBounds = new Polygon();
		pSelectionBounds.addPoint(x, y);
		bDragSelectionOn = true;
		_bEditInProgress = true;
	}

	/**
	 * Clears the lasso and its membership list. Selections made during the drag stay.
	 */
	public void stopLassoSelection()
	{
		bDragSelectionOn = false;
		pSelectionBounds = null;
		repaint();
		vCurrentEntitys.removeAllElements();
		_bEditInProgress = false;
	}

	/**
	 * Each update toggles entities that entered or left the lasso since the last update. If {A, B}
	 * were inside and {B, C} are inside now, A and C are toggled. The listener is told about
	 * changes, and the lasso area plus 40 units of margin is repainted.
	 */
	public Hashtable updateLassoSelection(int x, int y)
	{
		Hashtable hTemp = new Hashtable(3);
		if (!bDragSelectionOn) return hTemp;

		// Get rect of affected entities
		pSelectionBounds.addPoint(x, y);
		Rectangle rLasso = new Rectangle(pSelectionBounds.getBounds());

		// entities that entered or left the lasso since the last update
		Vector vNewEntitys = vCurrentEntitys;
		// The old vector becomes the symmetric difference, while vCurrentEntitys holds the new
		// contents.
		vCurrentEntitys = getSelectableEntitiesIn(pSelectionBounds);
		GraphicalEntity geCurrent;
		for (int i = 0; i < vCurrentEntitys.size(); i++)
		{
			geCurrent = (GraphicalEntity)vCurrentEntitys.elementAt(i);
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
					// Entities that changed widen the repaint area, so their selection marks are
					// redrawn.
					Rectangle2D.union(rLasso, rcRepaint, rLasso); // for selection rect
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
		rLasso.x -= 40;
		rLasso.y -= 40;
		rLasso.width += 80;
		rLasso.height += 80;
		repaint(MapToComponent(rLasso));

		return hTemp;
	}

	/**
	 * Starts a rectangle selection at a map-space point. Both corners begin at that point.
	 */
	public void startDragSelection(int x, int y)
	{
		bDragSelectionOn = true;
		ptDragReference = new Point(x, y);
		ptDragCurrent = new Point(ptDragReference);
		_bEditInProgress = true;
	}

	/**
	 * Stops the rectangle. Selections made during the drag stay.
	 */
	public void stopDragSelection(int x, int y)
	{
		bDragSelectionOn = false;
		repaint();
		vCurrentEntitys.removeAllElements();
		ptDragReference = null;
		ptDragCurrent = null;
		_bEditInProgress = false;
	}

	/**
	 * Same toggling as the lasso, but against the rectangle between the fixed and current corners,
	 * where partial overlap counts.
	 */
	public Hashtable updateDragSelection(int x, int y)
	{
		Hashtable hTemp = new Hashtable(3);
		if (!bDragSelectionOn) return hTemp;

		ptDragCurrent.x = x;
		ptDragCurrent.y = y;

		Rectangle rcSelectionBounds = CoreGraphicsUtils.getRectangleDefinedBy(ptDragReference, ptDragCurrent);

		Rectangle rcUpdateArea = new Rectangle(rcSelectionBounds);

		// entities that entered or left the selection rect since the last update
		Vector vNewEntitys = vCurrentEntitys;
		vCurrentEntitys = getSelectableEntitiesIn(rcSelectionBounds);
		GraphicalEntity geCurrent;
		for (int i = 0; i < vCurrentEntitys.size(); i++)
		{
			geCurrent = (GraphicalEntity)vCurrentEntitys.elementAt(i);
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
		// Checks only connections leaving ndFrom whose second node is ndTo, by identity.
		boolean bResult = false;
		Connection connTemp = null;
		for (Enumeration e = ndFrom.getOutgoingConnectionRefs(); e.hasMoreElements(); )
		{
			connTemp = (Connection)e.nextElement();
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
		// Also returns the removal keys filled by removeGraphicalEntity. The whole component is
		// redrawn at the end.
		if (gnBaseNodeUnderWhichAllOtherNodesMerged == null || vNodesToMerge == null)
			return null;

		Node ndToRemain = gnBaseNodeUnderWhichAllOtherNodesMerged.getNodeRef();

		// To avoid duplicate transient links, need to check new links added to 'ndToRemain'
		// (If two parent nodes had reference to same resource, same weblink could be
		//  displayed for both merged nodes)
		Hashtable hAddedWebLinkIconsToBaseNode = new Hashtable(5);
		ResourceGroup rg;
		// Icon name to group for the base node, so that later groups with the same icon merge into
		// one.
		Enumeration enumParentRGs = ndToRemain.getAllResourceGroupRefs();

		GraphicalResourceGroup grgCurrent;

		while (enumParentRGs.hasMoreElements())
		{
			rg = (ResourceGroup)enumParentRGs.nextElement();
			try
			{
				grgCurrent = (GraphicalResourceGroup)rg.getSelectedGraphicalRepRef();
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
		hInfoToReturn.put(ADDED_NORMAL_ENTITIY_KEY, vNewWebLinkIcons);
		hInfoToReturn.put(ADDED_TRANSIENT_ENTITIY_KEY, vNewTransientWebLinkIcons);
		hInfoToReturn.put(BIGNODE_N_KIDS_KEY, hBigNodeToBigNodesKids);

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
					// A fresh copy is rewired to start at the base node. The original goes when
					// the merged node is removed.
					GraphicalConnection gcNew = gcCurrent.copyForGUICutCopyPaste(null);

					Connection connNewApplied = gcNew.getConnectionRef();
					connNewApplied.setFirstNodeRef(ndToRemain);
					connNewApplied.setSecondNodeRef(connCurrent.getSecondNodeRef());
					gcNew.setFirstGraphicalNodeRef(gnBaseNodeUnderWhichAllOtherNodesMerged);
					gcNew.setSecondGraphicalNodeRef(gcCurrent.getSecondGraphicalNodeRef());

					ndToRemain.addOutgoingConnectionRef(connNewApplied);
					connNewApplied.getSecondNodeRef().addIncomingConnectionRef(connNewApplied);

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
					GraphicalConnection gcNew = gcCurrent.copyForGUICutCopyPaste(null);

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

					// A matching icon on the base node receives the links whose resource reference
					// string it lacks. Otherwise the whole group is copied onto the base node.
					if (gri != null)
					{
						// add any unique internal links to current icon
						Enumeration enumLinks = gri.getResourceGroupRef().getAllResourceLinkRefs();
						Vector vResourceRefNames = new Vector(5);
						// The reference strings of the base group's links, used to drop
						// duplicates.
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
									GraphicalResourceLink grlNew = ((GraphicalResourceLink)rlTemp.getSelectedGraphicalRepRef()).copyForGUICutCopyPaste(null);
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
									GraphicalResourceLink grlNew = ((GraphicalResourceLink)rlTemp.getSelectedGraphicalRepRef()).copyForGUICutCopyPaste(null);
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

						// When the matched group now has links and the base node holds it as
						// transient, the group is switched to a regular group on the base node.
						if (gri.getResourceGroupRef().getResourceLinkCount() > 0 && ndToRemain.containsTransientResourceGroup(gri.getResourceGroupRef().getId()))
						{
							try
							{
								ndToRemain.removeTransientResourceGroup(gri.getResourceGroupRef().getId());
								ndToRemain.addResourceGroupRef(gri.getResourceGroupRef());
							}
							catch (Exception exc)
							{
							}
						}
					}
					else // GraphicalResourceGroup 'gri' is new
					{
						//#### ADD ICON TO BASE NODE
						GraphicalResourceGroup grgNew = grgCurrent2.copyForGUICutCopyPaste(null);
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

						// Registered under its icon name, so later merged nodes merge into it.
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

						if (!vNodesToMerge.contains(gnBNChild))
							vBigNodesKidsThatOverlap.add(gnBNChild);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
				}

				if (!vBigNodesKidsToCheck.isEmpty())
				{
					// Every child is recorded under the merged node, so the pairing can be
					// restored.
					hBigNodeToBigNodesKids.put(gnCurrent, vBigNodesKidsToCheck);

					Enumeration enumCheckNodeNewParentsRemove = vBigNodesKidsToCheck.elements();
					while (enumCheckNodeNewParentsRemove.hasMoreElements())
					{
						GraphicalNode gnChildOfBigRemoveNode = (GraphicalNode)enumCheckNodeNewParentsRemove.nextElement();

						// Children not being merged move into the base node. Merged children are
						// only detached from this big node.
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

/**
 * Reverses every connection of the node from a snapshot. If one fails, those already reversed are
 * reversed back before the error is rethrown. A node without connections throws ItemNotFoundXcp.
 */
public void reverseConnectionDirection(GraphicalNode gnInvert) throws InvalidParameterXcp, ItemNotFoundXcp {

		Node nInvert = gnInvert.getNodeRef();
		Vector vecRReversedConnections = new Vector(3);
		Enumeration eConnections = null;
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
				try {
					reverseConnectionDirection((GraphicalConnection) vecRReversedConnections.elementAt(i));
				} catch (Exception e) {}
			}
			throw ipx;
		}
		if ( vecRReversedConnections.isEmpty() ) {
			throw new ItemNotFoundXcp("no Connections to reverse.");
		}
	}

	/**
	 * Swaps both ends of a connection in the model and the view and reverses the order of its
	 * control points. By default the connection point positions stay with their end index. When
	 * explicit end-point placement is allowed, they swap together with the nodes. On failure the
	 * old state is restored and InvalidParameterXcp is thrown.
	 */
	public void reverseConnectionDirection(GraphicalConnection c) throws InvalidParameterXcp {

		try {
			Connection cOrig = c.getConnectionRef();
			// placeholder node so the two ends can be swapped
			Concept cBogus = new Concept();
			Node nNewIncoming = cOrig.getFirstNodeRef();
			Node nNewOutgoing = cOrig.getSecondNodeRef();
			GraphicalNode gnFirst = c.getFirstGraphicalNodeRef();
			GraphicalNode gnSecond = c.getSecondGraphicalNodeRef();
			int iFirst = c.getFirstNodeConnectionPointPos();
			int iSecond = c.getSecondNodeConnectionPointPos();
			int iOldFirst = iFirst, iOldSecond = iSecond;
                        // The pre-swap cancels the swap below, so by default the first and second
                        // positions stay where they were.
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
				// The first end is set three times, through the placeholder, so neither end ever
				// equals the other during the swap.
				cOrig.setFirstNodeRef(cBogus);
				cOrig.setSecondNodeRef(nNewIncoming);
				cOrig.setFirstNodeRef(nNewOutgoing);
				c.setFirstGraphicalNodeRef(gnSecond);
				c.setSecondGraphicalNodeRef(gnFirst);
				c.setFirstNodeConnectionPointPos(iSecond);
				c.setSecondNodeConnectionPointPos(iFirst);
				c.removeAllControlPoints();
				ExtPoint epTmp;
				// Adding in reverse order keeps the control point path the same while the
				// direction flips.
				for (int i = vecRCPs.size() - 1; i >= 0; i--) {
					epTmp = (ExtPoint)vecRCPs.elementAt(i);
					c.addControlPointRef(epTmp);
				}
				nNewIncoming.removeOutgoingConnection(cOrig.getId());
				nNewIncoming.addIncomingConnectionRef(cOrig);
				nNewOutgoing.removeIncomingConnection(cOrig.getId());
				nNewOutgoing.addOutgoingConnectionRef(cOrig);
			} catch ( Exception e ) {
                            e.printStackTrace();
				// The restore uses the original order, positions and nodes.
				try {
					cOrig.setFirstNodeRef(cBogus);
					cOrig.setSecondNodeRef(nNewOutgoing);
					cOrig.setFirstNodeRef(nNewIncoming);
					c.setFirstGraphicalNodeRef(gnFirst);
					c.setSecondGraphicalNodeRef(gnSecond);
					c.setFirstNodeConnectionPointPos(iOldFirst);
					c.setSecondNodeConnectionPointPos(iOldSecond);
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
        
	public void centerInViewableArea(int x, int y) {

		// Sets the viewport so the map point sits at the centre, clamped to the component. For
		// point (1000,500), a 600x400 view and a 2000x1000 component, the view origin becomes
		// (700,300). Without a scroll pane, the exception is printed.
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
			// Never negative, so small components stay at the top-left.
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
	 * Rescales like setScaleFactor, but without invalidating or repainting here, then centres the
	 * same way. It does not request focus.
	 */
	public void centerInViewableArea(int x, int y, double d) {

		if ( _dScaleFactor != d ) {
			Dimension dSize = getSize();
			dSize.width = (int) ((dSize.width / _dScaleFactor) * d);
			dSize.height = (int) ((dSize.height / _dScaleFactor) * d);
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

	public void setShowInitialBackgroundHelp(boolean b) {
		bShowInitialBackgroundHelp = b;
	}
	
	public DrawingContext getDrawingContext() {
		return dc;
	}

	/**
	 * Applies to every instance and to GraphicalNode drawing alike.
	 */
	public static void setAntiAlias(boolean b) {
		bAntialias = b;
		GraphicalNode.setAntiAlias(bAntialias);
	}

	public static boolean isAntiAlias() {
		return bAntialias;
	}
        
	/**
	 * Enumerates the live table, the same values as getGraphicalEntities.
	 */
	public Enumeration getAllGraphicalEntitys() {
		return _htGraphicalEntitys.elements();
	}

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
	 * Creates the drop target that clearOutEveryThing later dismantles. Each call replaces the
	 * previous listener and target.
	 */
	public void setDropTarget(CMapListener cml) {
		_dropListener = cml;
		_dropTarget = new DropTarget(this, _dropListener);
	}
        
	protected boolean _bAnimate = true;

	/**
	 * Static, so it affects every instance.
	 */
	public static void setDrawNodeCtrlPts(boolean b) {
		_bDrawNodeCtrlPts = b;
	}
        
	protected Simple2DRTree _entitySearchTree = null;

	public void setViewerModule(CMapViewerMod cmvm) {
		_viewerMod  = cmvm;
	}
}

package nlk.util;
import core.util.I18N;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;

import nlk.base.BaseStorableObject;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.StorableObject;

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
    //Hold the Vector of currently-selected GraphicalEntities
    protected Vector vCurrentEntitys = new Vector(11);
    protected GraphicalConceptMap _gcm;
    protected Vector _vSelectedGraphicalEntitys = new Vector(5);
    protected Hashtable _htGEsSelectedByName = new Hashtable(3);

    protected DrawingContext dc = new DrawingContext();
    protected static ImageIcon minibar = null;
    protected java.awt.Rectangle _rMiniBarBounds = null;
    protected GraphicalConnection _geNewConnection = null;
    protected static ImageIcon _check = null;
    protected static ImageIcon _cancel = null;

    protected boolean _bHaveFocus = false;
    //Hashtable for keeping track of all graphical entitys, by ID
    protected Hashtable _htGraphicalEntitys = new Hashtable(11);
    protected JScrollPane _scrollpane = null;

    protected static I18N    _i18N = null;
    protected double _dScaleFactor = 1.0;

    private FocusListener _focusListener = null;
    private MouseListener _mouseListener = null;
    private static BufferedImage _badAreaImg = null;
    private static boolean       _bAllowResizeNode = true;


    public final static String ADDED_NORMAL_ENTITIY_KEY = "added_normal_entities_key";
    public final static String ADDED_TRANSIENT_ENTITIY_KEY ="added_transient_entities_key";
    public final static String NORMAL_ENTITIY_KEY = "normal_entities";
    public final static String TRANSIENT_ENTITIY_KEY = "transient_entities";
    public final static String BIGNODE_N_CHILD_KEY = "bignode_n_child";
    public final static String BIGNODE_N_KIDS_KEY  = "bignode_n_kids";
    public final static String IS_TRANSIENT_ACTION = "is_transient_action";

    public static void setAllowResizingNodes(boolean bAllowResizeNode)
    {
        // Static, so this setting applies to every CMapComponent.
        _bAllowResizeNode = bAllowResizeNode;
    }

    public static void generatePatternImages()
    {   if (_badAreaImg != null) return;
        int size = 20;
        _badAreaImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics g = _badAreaImg.getGraphics();
        g.setColor(new Color(220, 220, 220));
        g.drawLine(size/2, 0   , 0     , size/2);
        g.drawLine(0     , size/2  , size/2, size);
        g.drawLine(size/2, size, size  , size/2);
        g.drawLine(size/2, 0   , size, size/2);

        g.setColor(new Color(240, 240, 240));
        g.drawLine(0     , 0, size, size);
        g.drawLine(size, 0, 0, size);

        g.dispose();
    }
    /* ========================================================================
                         Constructor
    */
    public CMapComponent(GraphicalConceptMap gcm)
    {
        generatePatternImages();

        addFocusListener(_focusListener = new FocusAdapter()
        {
            public void focusGained(FocusEvent evt)
            {
                // Temporary focus changes are ignored, so _bHaveFocus tracks only permanent focus.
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

        initI18N();

        setLayout(null);
        setEnabled(true);
        setFocusable(true);

        dc.imgObserver = this;
        getActionMap().put("Ignore", _myAction);

        setDoubleBuffered(false);

        setGraphicalConceptMap(gcm);

        // Key and input method events are delivered to this component's process methods even
        // without registered listeners.
        enableEvents(AWTEvent.KEY_EVENT_MASK |
                     AWTEvent.INPUT_METHOD_EVENT_MASK);

        //A mouse press on the component requests the focus shortly afterwards
        int iClickPressedTimeout = 200;
        // Each press starts a thread that waits 200 ms and then asks for focus. The sleep is not
        // guarded, so an interrupt only shortens the wait.
        Runnable rClickPressedFocusRequester = new Runnable()
        {
            public void run ()
            {
                try { Thread.sleep(iClickPressedTimeout); }
                catch (Exception e) {}
                requestFocus ();
            }
        };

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
            try { minibar = new ImageIcon (this.getClass().getResource("images/minibar/link.gif")); }
            catch (Exception e) { minibar = null; }
        }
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

    public boolean stillHaveFocus()
    {  return _bHaveFocus;
    }

    public boolean imageUpdate(Image img, int infoflags, int z, int s, int d, int q)
    {  if ((infoflags & ImageObserver.FRAMEBITS) != 0 ||
            (infoflags & ImageObserver.ALLBITS)   != 0)
        {  dc.vUnfinishedImages.remove(img);
           repaint();
           return false;
        }
        return true;
    }

    public boolean areAllImagesRasterized()
    {  if(dc.imgObserver != this || !dc.vUnfinishedImages.isEmpty()) return false;
      
       return true;
    }

    public void initI18N()
    {
       // _i18N is static, so the help lines are looked up once per class. A missing key keeps the
       // default text.
       if (_i18N == null)
       {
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
     * Runs SimpleCMapComp.setResourceLinkURLs for one concept map, so it can be done off the
     * calling thread.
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
        // Drops all selection, drag and editing state that belongs to the old map before the new
        // one is attached.
        if (_gcm != null)
        {   _htGEsSelectedByName.clear();
            _vSelectedGraphicalEntitys.removeAllElements();
            bDragSelectionOn = false;
            vCurrentEntitys.removeAllElements();
            ptDragReference = null;
            ptDragCurrent = null;
            _geNewConnection = null;

            stopTextEditNode();
            hideResourceGroupLinksPopup();
            _rMiniBarBounds = null;
            _gcm.clearComputedData(dc);
            _gcm = null;
        }

        _gcm = gcm;
        
        _gcm.prepareImages();
        //Flag the graphical data for re-computation
        _bNeedRecomputeGraphicalData = true;
        // Stores the selection Vector itself, not a copy, so later changes to
        // _vSelectedGraphicalEntitys show up under this key.
        _htGEsSelectedByName.put("__default.name__", _vSelectedGraphicalEntitys);
        initializeGraphicalEntitysHashtable();

        //Make this CMapComponent the appropriate size
        Dimension dim = new Dimension (_gcm.getCanvasWidth(),
                                       _gcm.getCanvasHeight());
        if (_scrollpane != null)
        {
            Dimension scrollPaneSize = _scrollpane.getSize();
            // The component fills at least the visible scroll pane area. A 400 x 300 canvas in a
            // 600 x 500 pane is sized 600 x 500. Because setSize is overridden, this can also grow
            // an unlocked canvas to 600 x 500.
            if (dim.width < scrollPaneSize.width)
                dim.width = scrollPaneSize.width;
            if (dim.height < scrollPaneSize.height)
                dim.height = scrollPaneSize.height ;
        }


        setPreferredSize(new Dimension(dim));
        setSize         (new Dimension(dim));
        if (_scrollpane != null)
            _scrollpane.revalidate();
        else
            revalidate();

        ResourceLinkChecker rlc = new ResourceLinkChecker(gcm.getConceptMapRef());
        Thread rlcThread = new Thread(rlc);
        // A daemon thread, so checking the resource link URLs never keeps the JVM alive.
        rlcThread.setDaemon(true);
        rlcThread.start();
    }

    public void setScaleFactor(double dScaleFactor)
    {
        if (_dScaleFactor != dScaleFactor)
        {
            Dimension dim = getSize();
            // Keeps the canvas size and changes only the display size. For example, 800 wide at
            // 1.0 becomes 1600 wide at 2.0.
            dim.width  = (int)((dim.width  / _dScaleFactor) * dScaleFactor);
            dim.height = (int)((dim.height / _dScaleFactor) * dScaleFactor);

            // The scale factor must be stored before setSize, because setSize divides by the
            // current factor to get canvas units.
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

    public void setSize(Dimension dim)
    {  setSize(dim.width, dim.height);
    }

    /**
     * Takes the on-screen size and divides by the scale factor to get canvas units. For example,
     * 1000 x 600 at scale 2.0 is a 500 x 300 canvas. If no concept map is set, the exception from
     * _gcm is caught and printed, and the component size is left unchanged.
     */
    public void setSize(int width, int height)
    {   int canvasWidth  = (int)(width  / _dScaleFactor);
        int canvasHeight = (int)(height / _dScaleFactor);
        try
        {
            //Grow the canvas to the requested size unless its size is locked
            if (!_gcm.isCanvasSizeLocked())
            {
                // The canvas only ever grows here. A smaller request never shrinks it, and a
                // non-positive size is ignored.
                if (canvasWidth > 0 && canvasWidth > _gcm.getCanvasWidth())
                {
                    _gcm.setCanvasWidth(canvasWidth);
                }
                if (canvasHeight > 0 && canvasHeight > _gcm.getCanvasHeight())
                {
                    _gcm.setCanvasHeight(canvasHeight);
                }
            }
            int scaledWidth  = (int)(_gcm.getCanvasWidth()  * _dScaleFactor);
            int scaledHeight = (int)(_gcm.getCanvasHeight() * _dScaleFactor);


            //Never become smaller than the requested size
            if (scaledWidth < width) scaledWidth = width;
            if (scaledHeight < height) scaledHeight = height;

            super.setSize(scaledWidth, scaledHeight);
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

    public void initializeGraphicalEntitysHashtable()
    {
        // The table is rebuilt from scratch, keyed by ObjectId. The map itself is entered first
        // under its own id.
        _htGraphicalEntitys.clear();
        if (_gcm == null) return;

        _htGraphicalEntitys.put(_gcm.getId(), _gcm);
        ConceptMap cm = _gcm.getConceptMapRef();

        //Collect all the Nodes together into one Collection, both
        //Concepts, and LinkingPhrases.
        Vector vNodes = new Vector(11);

        //Add all the Concepts
        Enumeration enumeration = cm.getConceptRefs();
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
        // Entries go in this order: concepts, linking phrases, connections, generic entities, then
        // transient entities. If two entries share an id, the later one replaces the earlier. An
        // entity that fails is printed and skipped, and the rest are still added.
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

    protected void addGraphicalEntityToHashtable(GraphicalEntity ge)
    {
        if (ge == null) return;

        ObjectId geId = ge.getId();
        // An entity without an id is reported and left out, and so are its resource groups and
        // links.
        if (geId == null)
        {
            System.out.println("***>>>");
            System.out.println ("***>>> Hey this objects Id is null: " +
                                ge.getClass().getName()+ " : " + ge.hashCode());
            System.out.println("***>>>");
            return;
        }

        _htGraphicalEntitys.put(geId, ge);

        // Recurses from a node to its resource groups, both normal and transient, and from each
        // group to its links. One call therefore registers the whole subtree.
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

    protected void removeGraphicalEntityFromHashtable(GraphicalEntity ge)
    {
        if (ge == null) return;
        _htGraphicalEntitys.remove(ge.getId());
        // Mirrors addGraphicalEntityToHashtable, so that a removed node takes its resource groups
        // and links with it.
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

    public GraphicalEntity getGraphicalEntity(ObjectId geId)
    {
        // geId must not be null, because Hashtable rejects null keys. If there is no direct match,
        // the id is tried again with a "ge:" prefix, so "x" is also looked up as "ge:x".
        GraphicalEntity ge = (GraphicalEntity) _htGraphicalEntitys.get(geId);
        if(ge == null)
        {   ge = (GraphicalEntity) _htGraphicalEntitys.get(new ObjectId("ge:" + geId.toString()));
                
        }
        return ge;
    }
    public Enumeration getGraphicalEntities()
    {
        return _htGraphicalEntitys.elements();
    }

    /* ========================================================================
              //Utility method to pass in a Vector of GEs, and get back
              //a similar Vector, with duplicate copies of all the GEs
              //in it, with all their references converted to IDs
    */
    public Vector CloneAndConvertToIDs(Vector vGortsToClone)
    {
        Enumeration enumOverGEs = vGortsToClone.elements();
        GraphicalEntity geOriginal;
        GraphicalEntity geClone;

        //Hashtable for keeping track of all the new clones, and also
        //for keeping track of all the old originals, and which
        //clone references them
        Hashtable htClonesOfOriginals = new Hashtable(11);
        Vector vClonedGEs = new Vector(11);

        while (enumOverGEs.hasMoreElements())
        {
            geOriginal = (GraphicalEntity) enumOverGEs.nextElement();
            try
            {
                geClone = (GraphicalEntity)
                             geOriginal.CloneConvertRefsToIDsAndAddToHT
                                                  (htClonesOfOriginals);
                vClonedGEs.add(geClone);
            }
            catch (Exception e)
            {
                // A GE that fails to clone is printed and left out, so the result can be shorter
                // than the input.
                e.printStackTrace();
            }
        }

        return vClonedGEs;
    }

    public Hashtable generateIdObjectHashtable(StorableObject so, Hashtable ht, boolean transient_objects)
    {  
        // The object is refreshed before the visited check, so an object reached more than once is
        // refreshed each time. Failures while updating transients are printed and the walk goes
        // on. Failures from updateHashtable are passed on to the caller.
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
        
        if(ht == null ) ht = new Hashtable(11);
        
        String id = so.getId().toString();
        // Keyed by the id string. An id that is already present stops the walk, which also ends
        // cycles between objects.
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
        
        // Only a BaseStorableObject has transient values to follow.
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
     * The current depth of displayObjectHashtable, starting at -1 between calls. Every exit from
     * that method must decrement it again.
     */
    public int iLevel = -1;
    public void displayObjectHashtable(StorableObject so, Hashtable ht)
    {  
        ++iLevel;
        System.out.print(">>" + iLevel);
        // Each level of depth adds four spaces of indentation.
        for(int i = 0; i<iLevel; ++i) System.out.print("    ");
        System.out.print("    DispObjHT (" + so + ") - " + so.getId());

        if(ht == null ) ht = new Hashtable(11);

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
           // Assumes getKeys and getValues run in the same order and have the same length.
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
}

/*
 * Represents a ConceptMap on screen and drives the layout and drawing of everything in it. The
 * constructor registers this object as the map's own representation, and entity representations in
 * this view are looked up by this object's _id. A draw order is built from the ConceptMap's lists
 * and cached until clearComputedData or removeAllData drops it. computeGraphicalData rebuilds the
 * order, lays out each entity and grows the canvas, and drawEntity walks the same order. A canvas
 * width or height set by style overrides the stored size.
 */
package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;

/**
 * A concept map as drawn: its canvas, its style sheets (the map's default one, the latest
 * changes and the default named one, and groups of sheets) and the order its entities are
 * drawn in. drawEntity with iDrawMode 1 draws the background (colour and image), with 2 the
 * entities, and with 0 both plus the header and footer.
 */
public class GraphicalConceptMap extends GraphicalEntity
{
    /**
     * The font for header and footer text, shared by every map.
     */
    public static Font _defaultHeaderFont = new Font("SansSerif", Font.BOLD, 14);

    /**
     * Any value other than 0, 1 or 2 makes drawEntity draw nothing.
     */
    public int iDrawMode = 0;
    /**
     * The stored canvas size, used when no style sets it; computeGraphicalData only ever grows it.
     */
    protected int _canvasWidth = 0;
    protected int _canvasHeight = 0;
    protected int _viewportX = 0, _viewportY = 0, _viewportWidth = 0, _viewportHeight = 0;
    protected StyleSheet _latestChangesSS = null;
    protected StyleSheet _defaultNamedSS = null;
    protected Vector _vStyleSheetGroups = new Vector(1);
    /**
     * Cached draw order; being transient, it is null after deserialization and is rebuilt on first
     * use.
     */
    protected transient Vector _vDrawOrder = null;

    public GraphicalConceptMap(ConceptMap cm)
    {
        super(cm);
        try {
            // The map's representation in this view is this object itself; the exception comes
            // only when the map already has a representation here, and it is ignored.
            cm.addGraphicalRepRef(this, this);
        } catch (DuplicateElementXcp e) {
        }
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicalconceptmap";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public static void addDefaultStyles(StyleSheet ss)
    {
        String p = getEntityStyleType() + ".";
        ss.put(p + "background.color", new ExtColor(255, 255, 255));
        ss.put(p + "background.bitmap.draw_mode", Integer.valueOf(5));
    }

    public ConceptMap getConceptMapRef()
    {
        return (ConceptMap)_entity;
    }

    public ObjectId getGraphicalContainerId()
    {
        return _id;
    }

    // ---- style sheets

    public StyleSheet getLatestChangesStyleSheet()
    {
        return _latestChangesSS;
    }

    public void setLatestChangesStyleSheet(StyleSheet ss)
    {
        _latestChangesSS = ss;
    }

    public StyleSheet getDefaultNamedStyleSheet()
    {
        return _defaultNamedSS;
    }

    public void setDefaultNamedStyleSheet(StyleSheet ss)
    {
        _defaultNamedSS = ss;
    }

    public void addStyleSheetGroup(StyleSheetGroup ssg) throws DuplicateElementXcp
    {
        // Groups are compared by id, not by object, so a different group object with an id already
        // present is refused.
        for (int i = 0; i < _vStyleSheetGroups.size(); i++)
            if (((StyleSheetGroup)_vStyleSheetGroups.elementAt(i)).getId().equals(ssg.getId()))
                throw new DuplicateElementXcp("Style sheet group already in map: " + ssg.getId());
        _vStyleSheetGroups.add(ssg);
    }

    public Enumeration getStyleSheetGroups()
    {
        return ((Vector)_vStyleSheetGroups.clone()).elements();
    }

    // ---- canvas

    /** The canvas size is locked when the map's style sets it (width or height). */
    public boolean isCanvasSizeLocked()
    {
        // A value above 0 in either dimension locks both: with a width of 800 and no height, the
        // height still comes from _canvasHeight, but computeGraphicalData stops growing it.
        return intStyle(null, "width", -1) > 0 || intStyle(null, "height", -1) > 0;
    }

    public int getCanvasWidth()
    {
        int w = intStyle(null, "width", -1);
        return (isCanvasSizeLocked() && w > 0) ? w : _canvasWidth;
    }

    public int getCanvasHeight()
    {
        int h = intStyle(null, "height", -1);
        return (isCanvasSizeLocked() && h > 0) ? h : _canvasHeight;
    }

    public void setCanvasWidth(int w)
    {
        _canvasWidth = w;
    }

    public void setCanvasHeight(int h)
    {
        _canvasHeight = h;
    }

    public void setViewportXPos(int x)
    {
        _viewportX = x;
    }

    public void setViewportYPos(int y)
    {
        _viewportY = y;
    }

    public void setViewportWidth(int w)
    {
        _viewportWidth = w;
    }

    public void setViewportHeight(int h)
    {
        _viewportHeight = h;
    }

    /** The part of the map last shown: x, y, width, height. */
    public Rectangle getViewport()
    {
        // A new Rectangle on each call, so changing it does not move the stored viewport.
        return new Rectangle(_viewportX, _viewportY, _viewportWidth, _viewportHeight);
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        return new Rectangle(0, 0, getCanvasWidth(), getCanvasHeight());
    }

    // ---- entities

    protected void addRep(Vector v, Entity e)
    {
        // Uses the entity's representation in this view; entities not shown here are skipped, and
        // one already listed is not added twice.
        GraphicalEntity ge = e.rep(_id);
        if (ge != null && !v.contains(ge)) v.add(ge);
    }

    protected static int depth(GraphicalNode gn)
    {
        int d = 0;
        // Counts the big nodes enclosing this one; the cap of 100 stops a loop of parents from
        // running forever.
        for (Node n = gn.getNodeRef().getParentBigNodeRef(); n != null && d < 100; n = n.getParentBigNodeRef()) d++;
        return d;
    }

    /**
     * The map's graphical entities, bottom first: expanded big-node frames, connections, the
     * other nodes (big nodes before the nodes within them), then entities of other kinds.
     * Resource groups are drawn with their nodes and are not listed.
     */
    public void getDrawOrderListOfGEs(DrawingContext dc, boolean bRecompute)
    {
        ConceptMap cm = getConceptMapRef();
        Vector nodes = new Vector(11), cons = new Vector(11), others = new Vector(2), all = new Vector(11);
        // Transient entities are gathered too, so they are drawn even though the map does not save
        // them.
        for (Enumeration e = cm.getConceptRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (Enumeration e = cm.getLinkingPhraseRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (Enumeration e = cm.getConnectionRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (Enumeration e = cm.getGenericEntityRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (Enumeration e = cm.getTransientEntityRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (int i = 0; i < all.size(); i++) {
            Entity e = (Entity)all.elementAt(i);
            // Any Node's representation is later cast to GraphicalNode; a generic entity that is a
            // Node is placed with the nodes.
            if (e instanceof Node) addRep(nodes, e);
            else if (e instanceof Connection) addRep(cons, e);
            else addRep(others, e);
        }
        Vector frames = new Vector(2), rest = new Vector(nodes.size());
        // Places nodes by depth, outer before inner: a big node at depth 0 comes before a concept
        // inside it at depth 1, whether it lands in frames or rest. A node at depth 100, the cap,
        // is never placed.
        for (int d = 0, placed = 0; placed < nodes.size() && d < 100; d++) {
            for (int i = 0; i < nodes.size(); i++) {
                GraphicalNode gn = (GraphicalNode)nodes.elementAt(i);
                if (depth(gn) != d) continue;
                (gn.isFrame() ? frames : rest).add(gn);
                placed++;
            }
        }
        // Connections sit between the frames and the other nodes, so they are drawn over frames
        // but under the nodes they join.
        Vector order = new Vector(all.size());
        order.addAll(frames);
        order.addAll(cons);
        order.addAll(rest);
        order.addAll(others);
        _vDrawOrder = order;
    }

    public Vector getDrawOrderListOfGEs(DrawingContext dc)
    {
        // The order is built only when nothing is cached; the caller gets a copy and cannot change
        // the cache through it.
        if (_vDrawOrder == null) getDrawOrderListOfGEs(dc, true);
        return (Vector)_vDrawOrder.clone();
    }

    /** Lays out every entity and grows an unlocked canvas to hold them all. */
    public void computeGraphicalData(DrawingContext dc)
    {
        // Rebuilds the order first so that entities added since the last call are laid out too.
        getDrawOrderListOfGEs(dc, true);
        Vector v = getDrawOrderListOfGEs(dc);
        // Layout must come before the bounds below, which read each entity's computed size.
        for (int i = 0; i < v.size(); i++) ((GraphicalEntity)v.elementAt(i)).computeGraphicalData(dc);
        if (!isCanvasSizeLocked()) {
            Rectangle2D r = getEditBounds2D(dc);
            Rectangle2D bg = getBackgroundImageBounds2D(dc);
            if (bg != null) Rectangle2D.union(r, bg, r);
            // Adds a 10-pixel margin and never shrinks: with entities reaching x = 523.2, the
            // width becomes at least ceil(523.2) + 10 = 534.
            _canvasWidth = Math.max(_canvasWidth, (int)Math.ceil(r.getMaxX()) + 10);
            _canvasHeight = Math.max(_canvasHeight, (int)Math.ceil(r.getMaxY()) + 10);
        }
    }

    public void clearComputedData(DrawingContext dc)
    {
        // Only entities in the cached order are cleared; dropping the cache then forces a rebuild
        // on next use.
        if (_vDrawOrder == null) return;
        for (int i = 0; i < _vDrawOrder.size(); i++) ((GraphicalEntity)_vDrawOrder.elementAt(i)).clearComputedData(dc);
        _vDrawOrder = null;
    }

    /** The union of the bounds of all shown entities and their resource groups (empty when none). */
    public Rectangle2D getEditBounds2D(DrawingContext dc)
    {
        Rectangle2D r = null;
        Vector v = getDrawOrderListOfGEs(dc);
        for (int i = 0; i < v.size(); i++) {
            GraphicalEntity ge = (GraphicalEntity)v.elementAt(i);
            // Hidden entities do not widen the bounds.
            if (!ge.isVisible()) continue;
            Vector parts = new Vector(2);
            parts.add(ge);
            if (ge instanceof GraphicalNode) parts.addAll(groupsOf((GraphicalNode)ge));
            for (int j = 0; j < parts.size(); j++) {
                Rectangle b = ((GraphicalEntity)parts.elementAt(j)).getBounds(dc);
                // The first bounds seed the rectangle, and each later one is merged into it in
                // place.
                if (r == null) r = new Rectangle2D.Double(b.x, b.y, b.width, b.height);
                else Rectangle2D.union(r, b, r);
            }
        }
        // With nothing visible, the result is an empty rectangle at the origin, so
        // computeGraphicalData keeps the width at least 10.
        return r == null ? new Rectangle2D.Double() : r;
    }

    protected Vector groupsOf(GraphicalNode gn)
    {
        Vector v = new Vector(2);
        // Only groups that have a representation in this view are returned.
        for (Enumeration e = gn.getNodeRef().getAllResourceGroupRefs(); e.hasMoreElements();) {
            GraphicalEntity ge = ((ResourceGroup)e.nextElement()).rep(_id);
            if (ge != null) v.add(ge);
        }
        return v;
    }

    /** Makes sure the images of the map's styles are loaded. */
    public void prepareImages()
    {
        Vector sheets = new Vector(3);
        // Sheets that are not set are added as null and skipped in the loop.
        sheets.add(_styleSheet);
        sheets.add(_latestChangesSS);
        sheets.add(_defaultNamedSS);
        for (int i = 0; i < sheets.size(); i++) {
            StyleSheet ss = (StyleSheet)sheets.elementAt(i);
            if (ss == null) continue;
            for (Enumeration e = ss.getAllKeysStartingWith(""); e.hasMoreElements();) {
                Object val = ss.get((String)e.nextElement());
                if (val instanceof ExtIcon) ((ExtIcon)val).getImage();
            }
        }
    }

    /** Lets go of the map's computed data and style sheet groups. */
    public void removeAllData()
    {
        // Keeps the canvas size and the style sheets, and does not clear the entities' computed
        // data.
        _vDrawOrder = null;
        _vStyleSheetGroups.clear();
    }

    // ---- drawing

    /**
     * Where the background image is drawn: tiled (draw mode 2) over the canvas, scaled (3) to
     * its corners (x1,y1)-(x2,y2) or the canvas, else at (x1, y1) in its own size; null when
     * there is no image to draw.
     */
    public Rectangle2D.Double getBackgroundImageBounds2D(DrawingContext dc)
    {
        Object icon = style(dc, "background.bitmap");
        if (!(icon instanceof ExtIcon) || ((ExtIcon)icon).getImage() == null) return null;
        // The draw mode defaults to 5; any mode other than 1, 2 or 3 draws the image in its own
        // size at (x1, y1).
        int mode = intStyle(dc, "background.bitmap.draw_mode", 5);
        if (mode == 1) return null;
        int x1 = intStyle(dc, "background.bitmap.x1", 0), y1 = intStyle(dc, "background.bitmap.y1", 0);
        int x2 = intStyle(dc, "background.bitmap.x2", -1), y2 = intStyle(dc, "background.bitmap.y2", -1);
        if (mode == 2) return new Rectangle2D.Double(0, 0, getCanvasWidth(), getCanvasHeight());
        if (mode == 3) {
            // The corners must give a positive width and height: x1=10, y1=20, x2=110, y2=70 give
            // a 100 by 50 rectangle, while the default x2 = -1 falls back to the whole canvas.
            if (x2 > x1 && y2 > y1) return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
            return new Rectangle2D.Double(0, 0, getCanvasWidth(), getCanvasHeight());
        }
        ExtIcon ei = (ExtIcon)icon;
        return new Rectangle2D.Double(x1, y1, ei.getIconWidth(), ei.getIconHeight());
    }

    public void drawEntity(DrawingContext dc)
    {
        if (dc.graphics == null) return;
        // The background goes first, so everything else is painted over it.
        if (iDrawMode == 0 || iDrawMode == 1) drawBackground(dc);
        if (iDrawMode == 0 || iDrawMode == 2) {
            Vector v = getDrawOrderListOfGEs(dc);
            for (int i = 0; i < v.size(); i++) {
                GraphicalEntity ge = (GraphicalEntity)v.elementAt(i);
                ge.drawEntity(dc);
                // A node's resource groups are drawn right after it, above the node but below the
                // entities that come later.
                if (ge instanceof GraphicalNode) {
                    Vector groups = groupsOf((GraphicalNode)ge);
                    for (int j = 0; j < groups.size(); j++) ((GraphicalEntity)groups.elementAt(j)).drawEntity(dc);
                }
            }
        }
        // The header and footer come last, on top of everything.
        if (iDrawMode == 0) drawHeaderAndFooter(dc);
    }

    protected void drawBackground(DrawingContext dc)
    {
        Graphics2D g = dc.graphics;
        Color bg = colorStyle(dc, "background.color");
        // With no background colour found, the canvas is not filled.
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
        }
        Rectangle2D.Double r = getBackgroundImageBounds2D(dc);
        // Null covers both a missing image and draw mode 1.
        if (r == null) return;
        ExtIcon ei = (ExtIcon)style(dc, "background.bitmap");
        Image img = ei.getImage();
        if (intStyle(dc, "background.bitmap.draw_mode", 5) == 2) {
            // Tiles from the canvas origin at the icon's size; the last row and column may reach
            // past the canvas edge.
            for (int y = 0; y < r.height; y += ei.getIconHeight())
                for (int x = 0; x < r.width; x += ei.getIconWidth()) dc.drawImage(img, x, y, ei.getIconWidth(), ei.getIconHeight());
        } else {
            dc.drawImage(img, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
        }
    }

    /** The header centred at the top of the canvas, the footer at its bottom. */
    protected void drawHeaderAndFooter(DrawingContext dc)
    {
        ConceptMap cm = getConceptMapRef();
        // Draws on a copy so that the hint and colour do not carry over to the caller's graphics;
        // the copy is disposed in finally.
        Graphics2D g = (Graphics2D)dc.graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.black);
            String[] texts = {cm.getHeaderText(), cm.getFooterText()};
            for (int i = 0; i < 2; i++) {
                // Blank text is skipped.
                if (texts[i] == null || texts[i].trim().length() == 0) continue;
                TextLayout tl = new TextLayout(texts[i], _defaultHeaderFont, dc.getFontRenderContext());
                // Centred: on a canvas 400 wide, a text 100 wide starts at x = 150.
                float x = (getCanvasWidth() - tl.getAdvance()) / 2f;
                // The header's top sits 5 pixels below the canvas top, and the footer's descent
                // ends 5 pixels above the bottom.
                float y = (i == 0) ? 5 + tl.getAscent() : getCanvasHeight() - 5 - tl.getDescent();
                tl.draw(g, x, y);
            }
        } finally {
            g.dispose();
        }
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        // Any point on the map can be selected.
        return true;
    }

    /** The map itself is not copied for undo: it is never removed. */
    public GraphicalEntity CloneConvertRefsToIDsAndAddToHT(Hashtable ht)
    {
        // Registers itself under its id string, the key Entity.resolve looks up, so undo clones
        // can resolve their references to this map.
        ht.put(_id.toString(), this);
        return this;
    }

    protected void addRefs(java.util.LinkedHashMap m)
    {
        // The latest-changes and default named sheets are listed only when set.
        super.addRefs(m);
        if (_latestChangesSS != null) m.put("ref.latestchanges", _latestChangesSS);
        if (_defaultNamedSS != null) m.put("ref.defaultnamed", _defaultNamedSS);
    }
}

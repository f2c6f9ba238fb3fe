package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * How an entity is shown in one graphical concept map (its container). Its id is "ge:" and
 * the entity's id. Styles are read from its style sheet, then the map's, then the defaults.
 */
public class GraphicalEntity extends BaseStorableObject
{
    protected Entity _entity;
    protected GraphicalConceptMap _gcm = null;
    protected StyleSheet _styleSheet = null;
    /** On a clone made for undo: the ids of the objects it refers to, by reference name. */
    protected transient Hashtable _htRefIds = null;

    public GraphicalEntity(Entity entity)
    {
        // The id is derived from the entity's, so one entity has one graphical id, e.g. "ge:"
        // followed by the entity id.
        super(new ObjectId("ge:" + entity.getId()));
        _entity = entity;
    }

    public Entity getEntityRef()
    {
        return _entity;
    }

    public Entity getEntityRefNonTransient()
    {
        return _entity;
    }

    public Object getIdNonTransient()
    {
        return _id;
    }

    void setContainer(GraphicalConceptMap gcm)
    {
        _gcm = gcm;
    }

    public GraphicalConceptMap getGraphicalConceptMapRef()
    {
        return _gcm;
    }

    /** The id of the graphical concept map this entity is shown in. */
    public ObjectId getGraphicalContainerId()
    {
        return _gcm == null ? null : _gcm.getId();
    }

    public StyleSheet getStyleSheet()
    {
        return _styleSheet;
    }

    public void setStyleSheet(StyleSheet ss)
    {
        _styleSheet = ss;
    }

    /** The prefix of this kind's style keys, such as "nlk.base.graphicalconcept". */
    public String getStyleType()
    {
        return "nlk.base.graphicalentity";
    }

    // ---- styles

    /** The style "prefix.key": this entity's sheet, the map's sheet, the context's, the defaults. */
    protected Object style(DrawingContext dc, String key)
    {
        String k = getStyleType() + "." + key;
        Object val = (_styleSheet == null) ? null : _styleSheet.get(k);
        // The map's own sheet is read directly, so a map with no sheet skips to the context.
        if (val == null && _gcm != null && _gcm._styleSheet != null) val = _gcm._styleSheet.get(k);
        // A null context is allowed; a new DrawingContext is asked instead.
        if (val == null) val = (dc == null ? new DrawingContext() : dc).get(k, null);
        return val;
    }

    protected int intStyle(DrawingContext dc, String key, int def)
    {
        Object val = style(dc, key);
        // Missing or non-numeric values give def.
        return (val instanceof Number) ? ((Number)val).intValue() : def;
    }

    protected float floatStyle(DrawingContext dc, String key, float def)
    {
        Object val = style(dc, key);
        return (val instanceof Number) ? ((Number)val).floatValue() : def;
    }

    /** The colour of a style, or null when it is missing or transparent. */
    protected Color colorStyle(DrawingContext dc, String key)
    {
        Object val = style(dc, key);
        if (!(val instanceof Color)) return null;
        // Transparent colours come back as null so callers skip drawing.
        if (val instanceof ExtColor && ((ExtColor)val).isTransparent()) return null;
        return (Color)val;
    }

    protected Font fontStyle(DrawingContext dc)
    {
        Object name = style(dc, "text.font.name");
        // Bit 1 is bold and bit 2 italic, so 3 gives bold italic; the name defaults to SansSerif
        // and the size to 12.
        int bits = intStyle(dc, "text.font.style", 0);
        return new Font(name instanceof String ? (String)name : "SansSerif",
                        ((bits & 1) != 0 ? Font.BOLD : 0) | ((bits & 2) != 0 ? Font.ITALIC : 0),
                        intStyle(dc, "text.font.size", 12));
    }

    /** The stroke of line.thickness and line.type (2 solid, 3 dotted, 4 dashed, 5 dash-dot, 6 dash-dot-dot). */
    protected Stroke lineStroke(DrawingContext dc)
    {
        // Thickness is at least 1 and every dash length scales with it: thickness 2 and type 4
        // give dashes of 12 with gaps of 8; type 2 or any unlisted type draws solid.
        float t = Math.max(1, intStyle(dc, "line.thickness", 1));
        float[] dash = null;
        switch (intStyle(dc, "line.type", 2)) {
            case 3: dash = new float[] {t, 2 * t}; break;
            case 4: dash = new float[] {6 * t, 4 * t}; break;
            case 5: dash = new float[] {6 * t, 3 * t, t, 3 * t}; break;
            case 6: dash = new float[] {6 * t, 3 * t, t, 3 * t, t, 3 * t}; break;
            default: break;
        }
        return new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
    }

    // ---- geometry and drawing; subclasses give these their meaning

    public void computeGraphicalData(DrawingContext dc)
    {
    }

    public void clearComputedData(DrawingContext dc)
    {
    }

    public void drawEntity(DrawingContext dc)
    {
    }

    /** Draws the points that can be dragged (control points, resize knobs). */
    public void drawCtrlPoints(DrawingContext dc)
    {
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        return new Rectangle();
    }

    public Shape getShape(DrawingContext dc)
    {
        return getBounds(dc);
    }

    /** The area to repaint when the entity changes: its bounds with room for selection marks. */
    public Rectangle2D.Float getRepaintBounds(DrawingContext dc)
    {
        Rectangle r = getBounds(dc);
        if (r == null) return null;
        // Grows by 6 on every side, so the width and height gain 12.
        return new Rectangle2D.Float(r.x - 6, r.y - 6, r.width + 12, r.height + 12);
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        Shape s = getShape(dc);
        return s != null && s.contains(x, y);
    }

    /** The number of the control point at (x, y), or -1. */
    public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y)
    {
        return -1;
    }

    public boolean isVisible()
    {
        return true;
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
    }

    // ---- copies

    /** A clone shown for entity e (a copy of this one's entity), with its own style sheet. */
    protected GraphicalEntity cloneFor(Entity e)
    {
        try {
            // Object.clone is shallow; subclasses with mutable fields must replace them, as
            // GraphicalConnection does with its control points.
            GraphicalEntity c = (GraphicalEntity)clone();
            c._entity = e;
            c._id = new ObjectId("ge:" + e.getId());
            if (_styleSheet != null) c._styleSheet = _styleSheet.copyForGUICutCopyPaste(null);
            // Only clones made by CloneConvertRefsToIDsAndAddToHT carry reference ids.
            c._htRefIds = null;
            c.clearComputedData(null);
            return c;
        } catch (CloneNotSupportedException x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * A copy with a new entity: the entity is copied (see Entity.copyForGUICutCopyPaste, o may
     * be its Hashtable of copies) and the copy's representation in this map is returned.
     */
    public GraphicalEntity copyForGUICutCopyPaste(Object o)
    {
        Hashtable ht = (o instanceof Hashtable) ? (Hashtable)o : new Hashtable(5);
        Entity c = _entity.copyForGUICutCopyPaste(ht);
        return c.rep(getGraphicalContainerId());
    }

    /**
     * A clone (same ids) of this entity and of its entity in which every reference to another
     * object is replaced by that object's id; ht (id string to clone) collects the clones.
     */
    public GraphicalEntity CloneConvertRefsToIDsAndAddToHT(Hashtable ht)
    {
        // Memoised by id string, so an entity reached twice is cloned once and clones that share
        // it keep sharing it.
        GraphicalEntity done = (GraphicalEntity)ht.get(_id.toString());
        if (done != null) return done;
        try {
            GraphicalEntity c = (GraphicalEntity)clone();
            // Created before saveRefIds, which subclasses use to add their own ids to it.
            c._htRefIds = new Hashtable(3);
            if (_gcm != null) c._htRefIds.put("gcm", _gcm.getId());
            c._gcm = null;
            saveRefIds(c);
            c.clearComputedData(null);
            c._entity = _entity.cloneConvertRefsToIDs(getGraphicalContainerId(), c);
            // Recorded only after the entity clone is made.
            ht.put(_id.toString(), c);
            return c;
        } catch (CloneNotSupportedException x) {
            throw new RuntimeException(x);
        }
    }

    /** Records the graphical entities this one refers to as ids in the clone c. */
    protected void saveRefIds(GraphicalEntity c)
    {
    }

    /**
     * Turns the ids of a clone made by CloneConvertRefsToIDsAndAddToHT back into objects, found
     * in ht by id string; when some cannot be found this entity is added to vBad.
     */
    public void ConvertIDsToRefs(Hashtable ht, Vector vBad)
    {
        // Only such clones have ids to resolve; a second call does nothing.
        if (_htRefIds == null) return;
        _gcm = (GraphicalConceptMap)Entity.resolve(_htRefIds.get("gcm"), ht, vBad, this);
        resolveRefIds(ht, vBad);
        // Cleared before the entity is converted, so the ids are resolved only once.
        _htRefIds = null;
        _entity.convertIDsToRefs(ht, vBad, this);
    }

    protected void resolveRefIds(Hashtable ht, Vector vBad)
    {
    }

    protected void addRefs(LinkedHashMap m)
    {
        m.put("ref.entity", _entity);
        if (_styleSheet != null) m.put("ref.stylesheet", _styleSheet);
    }
}

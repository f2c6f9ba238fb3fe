/*
 * Places and draws a resource group as a letter icon: a group tied to a node sits in a row under
 * the node's box, positioned by its index among the node's groups in this map, while a free group
 * keeps the rectangle from setBounds and moveBy. The letter comes from the icon name, and
 * visibility follows the node. For copy and paste, saveRefIds swaps the node reference for its id
 * and resolveRefIds later looks it up again through Entity.resolve.
 */
package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A resource group drawn as a small icon under its node (the groups of a node side by side);
 * a group without a node is drawn where setBounds put it. The icon shows a letter for the kind
 * of resources (from its icon name, such as "rg:text/html").
 */
public class GraphicalResourceGroup extends GraphicalEntity
{
    public static final int ICON_WIDTH = 16;
    public static final int ICON_HEIGHT = 14;

    /**
     * The node the icon sits under; null means the group is placed by _rBounds.
     */
    protected GraphicalNode _gn;
    protected String _iconName = null;
    protected MIMEType _mimeType = null;
    protected Rectangle _rBounds = null;

    public GraphicalResourceGroup(ResourceGroup rg, GraphicalNode gn)
    {
        super(rg);
        _gn = gn;
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicalresourcegroup";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public static void addDefaultStyles(StyleSheet ss)
    {
        String p = getEntityStyleType() + ".";
        ss.put(p + "background.color", new ExtColor(255, 255, 225));
        ss.put(p + "line.color", new ExtColor(96, 96, 96));
        ss.put(p + "text.color", new ExtColor(0, 0, 128));
    }

    public ResourceGroup getResourceGroupRef()
    {
        return (ResourceGroup)_entity;
    }

    public GraphicalNode getGraphicalNodeRef()
    {
        return _gn;
    }

    public void setGraphicalNodeRef(GraphicalNode gn)
    {
        _gn = gn;
    }

    public String getIconName()
    {
        return _iconName;
    }

    public void setIconName(String s)
    {
        _iconName = s;
    }

    public MIMEType getMIMETypeRef()
    {
        return _mimeType;
    }

    public void setMIMETypeRef(MIMEType mt)
    {
        _mimeType = mt;
    }

    /** Places a group that has no node; a group under a node stays under it. */
    public void setBounds(DrawingContext dc, Rectangle r)
    {
        // Stored as its own copy; getBounds reads it only while _gn is null.
        _rBounds = new Rectangle(r);
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        // A free group with no bounds yet sits at the origin at icon size.
        if (_gn == null) return _rBounds == null ? new Rectangle(0, 0, ICON_WIDTH, ICON_HEIGHT) : new Rectangle(_rBounds);
        Rectangle nb = _gn.getBounds(dc);
        int idx = 0;
        ObjectId gcmId = getGraphicalContainerId();
        // The index counts the node's earlier groups that have an entity in this map; a group
        // missing from the list ends up after all of them.
        for (Enumeration e = _gn.getNodeRef().getAllResourceGroupRefs(); e.hasMoreElements();) {
            GraphicalEntity ge = ((ResourceGroup)e.nextElement()).rep(gcmId);
            if (ge == this) break;
            if (ge != null) idx++;
        }
        // Icons sit 1 pixel below the node, 18 apart: a node at (100, 50) sized 80 by 30 puts
        // index 2 at (138, 81).
        return new Rectangle(nb.x + 2 + idx * (ICON_WIDTH + 2), nb.y + nb.height + 1, ICON_WIDTH, ICON_HEIGHT);
    }

    public boolean isVisible()
    {
        return _gn == null || _gn.isVisible();
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        // Only a free group moves; one under a node follows the node.
        if (_gn == null) {
            Rectangle r = getBounds(dc);
            r.translate(dx, dy);
            _rBounds = r;
        }
    }

    /** A letter for the kind of the group's resources. */
    protected String getLetter()
    {
        // A null name falls through to "R"; "text/x-url" is tested before "text", so
        // "rg:text/x-url" gives "W".
        String s = (_iconName == null) ? "" : _iconName.toLowerCase();
        if (s.startsWith("rg:")) s = s.substring(3);
        if (s.startsWith("image")) return "I";
        if (s.startsWith("audio")) return "A";
        if (s.startsWith("video")) return "V";
        if (s.startsWith("text/x-url")) return "W";
        if (s.startsWith("text")) return "T";
        if (s.startsWith("x-cmap")) return "M";
        return "R";
    }

    public void drawEntity(DrawingContext dc)
    {
        if (!isVisible() || dc.graphics == null) return;
        Graphics2D g = (Graphics2D)dc.graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Rectangle r = getBounds(dc);
            Color bg = colorStyle(dc, "background.color");
            if (bg != null) {
                g.setColor(bg);
                g.fill(r);
            }
            // Rollover or selection draws a 2-pixel blue edge instead of the line colour.
            boolean focus = (dc.geRolloverFocus == this) || dc.isSelected(this);
            Color lc = colorStyle(dc, "line.color");
            g.setColor(focus ? Color.blue : (lc == null ? Color.gray : lc));
            g.setStroke(new BasicStroke(focus ? 2f : 1f));
            g.draw(r);
            Color tc = colorStyle(dc, "text.color");
            g.setColor(tc == null ? Color.black : tc);
            g.setFont(new Font("SansSerif", Font.BOLD, 10));
            FontMetrics fm = g.getFontMetrics();
            String letter = getLetter();
            // The letter is centred: its width halves the spare width, and the baseline is (height
            // + ascent - descent) / 2.
            g.drawString(letter, r.x + (r.width - fm.stringWidth(letter)) / 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
        } finally {
            g.dispose();
        }
    }

    // ---- copies

    public GraphicalResourceGroup copyForGUICutCopyPaste(Object o)
    {
        return (GraphicalResourceGroup)super.copyForGUICutCopyPaste(o);
    }

    protected GraphicalEntity cloneFor(Entity e)
    {
        GraphicalResourceGroup c = (GraphicalResourceGroup)super.cloneFor(e);
        // The copy gets its own rectangle so moving one group does not move the other.
        if (_rBounds != null) c._rBounds = new Rectangle(_rBounds);
        return c;
    }

    protected void saveRefIds(GraphicalEntity copy)
    {
        GraphicalResourceGroup c = (GraphicalResourceGroup)copy;
        // The copy keeps the node's id under "node" instead of the reference; resolveRefIds turns
        // it back into a node.
        if (_gn != null) c._htRefIds.put("node", _gn.getId());
        c._gn = null;
    }

    protected void resolveRefIds(Hashtable ht, Vector vBad)
    {
        _gn = (GraphicalNode)Entity.resolve(_htRefIds.get("node"), ht, vBad, this);
    }

    protected void addRefs(java.util.LinkedHashMap m)
    {
        super.addRefs(m);
        if (_gn != null) m.put("ref.node", _gn);
    }
}

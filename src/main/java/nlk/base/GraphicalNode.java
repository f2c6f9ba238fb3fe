package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A concept or linking phrase drawn as a box (rectangle, rounded rectangle or oval) holding its
 * label, centred at (x, y). An expanded big node whose group type is 0 is drawn as a frame
 * around its children with its label at the top; the children of a collapsed big node are not
 * shown.
 */
public class GraphicalNode extends GraphicalEntity implements PositionalEntity
{
    /** Local style values that switch underline and super/subscript off. */
    public static final Object UNDERLINE_OFF = Integer.valueOf(-1);
    public static final Object SUPERSCRIPT_OFF = Integer.valueOf(0);

    /** The knob that resizes a node (its bottom-right corner). */
    public static final int RESIZE_KNOB = 4;

    protected static boolean _bAntiAlias = true;

    protected int _x = 0;
    protected int _y = 0;
    protected boolean _bExpanded = false;
    protected Vector _vLocalStyles = new Vector(1);

    // computed: the label's lines and their size, for the label they were made from
    protected transient Vector _vLines = null;
    protected transient String _linesLabel = null;
    protected transient float _textWidth = 0f;
    protected transient float _textHeight = 0f;

    public GraphicalNode(Node node)
    {
        super(node);
    }

    public static void setAntiAlias(boolean b)
    {
        _bAntiAlias = b;
    }

    public Node getNodeRef()
    {
        return (Node)_entity;
    }

    public String getNodeLabel()
    {
        return getNodeRef().getLabel();
    }

    public void setGraphicalConceptMapRef(GraphicalConceptMap gcm)
    {
        setContainer(gcm);
    }

    public int getX()
    {
        if (isFrame()) return (int)Math.round(frame(null).getCenterX());
        return _x;
    }

    public int getY()
    {
        if (isFrame()) return (int)Math.round(frame(null).getCenterY());
        return _y;
    }

    public void setX(int x)
    {
        _x = x;
    }

    public void setY(int y)
    {
        _y = y;
    }

    public boolean isExpanded()
    {
        return _bExpanded;
    }

    public void setExpandedStatus(boolean b)
    {
        _bExpanded = b;
    }

    /** The text styles of parts of the label (LocalStyleInfo). */
    public Enumeration getLocalStyles()
    {
        return ((Vector)_vLocalStyles.clone()).elements();
    }

    public void setLocalStyles(Vector v)
    {
        _vLocalStyles = (v == null) ? new Vector(1) : v;
        _linesLabel = null;
    }

    /** Math drawing is not supported: there is no special draw handler. */
    public Object getDrawHandler()
    {
        return null;
    }

    // ---- big nodes and groups

    protected GraphicalNode repOf(Node n)
    {
        if (n == null) return null;
        GraphicalEntity ge = n.rep(getGraphicalContainerId());
        return (ge instanceof GraphicalNode) ? (GraphicalNode)ge : null;
    }

    public GraphicalNode getParentGraphicalNode()
    {
        return repOf(getNodeRef().getParentBigNodeRef());
    }

    /** The topmost big node gn is within (gn itself when it is in none). */
    public static GraphicalNode getRootBigNode(GraphicalNode gn)
    {
        Vector seen = new Vector(3);
        GraphicalNode cur = gn;
        for (GraphicalNode p = gn.getParentGraphicalNode(); p != null && !seen.contains(p); p = p.getParentGraphicalNode()) {
            seen.add(p);
            cur = p;
        }
        return cur;
    }

    /** The topmost group node (group type 1 or 2) of the groups gn is part of, or null. */
    public static GraphicalNode getRootGroupNode(GraphicalNode gn)
    {
        GraphicalNode root = isGroup(gn) ? gn : null;
        Vector seen = new Vector(3);
        for (GraphicalNode p = gn.getParentGraphicalNode(); p != null && isGroup(p) && !seen.contains(p); p = p.getParentGraphicalNode()) {
            seen.add(p);
            root = p;
        }
        return root;
    }

    protected static boolean isGroup(GraphicalNode gn)
    {
        Integer t = gn.getNodeRef().getGroupType();
        return t != null && t.intValue() != 0;
    }

    /** An expanded big node that is not a group is drawn as a frame around its children. */
    protected boolean isFrame()
    {
        return _bExpanded && getNodeRef().isBigNode() && !isGroup(this);
    }

    /** Shown unless some big node it is within is collapsed. */
    public boolean isVisible()
    {
        Vector seen = new Vector(3);
        for (GraphicalNode p = getParentGraphicalNode(); p != null && !seen.contains(p); p = p.getParentGraphicalNode()) {
            if (!p._bExpanded) return false;
            seen.add(p);
        }
        return true;
    }

    protected Vector visibleChildren()
    {
        Vector v = new Vector(3);
        for (Enumeration e = getNodeRef().getNodeWithinBigNodeRefs(); e.hasMoreElements();) {
            GraphicalNode gn = repOf((Node)e.nextElement());
            if (gn != null) v.add(gn);
        }
        return v;
    }

    /** The connections in and out of this node shown in the map gcmId. */
    public Vector getAllVisibleCons(ObjectId gcmId)
    {
        Vector v = new Vector(5);
        Vector all = new Vector(5);
        for (Enumeration e = getNodeRef().getIncomingConnectionRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (Enumeration e = getNodeRef().getOutgoingConnectionRefs(); e.hasMoreElements();) all.add(e.nextElement());
        for (int i = 0; i < all.size(); i++) {
            GraphicalEntity ge = ((Connection)all.elementAt(i)).rep(gcmId);
            if (ge != null && ge.isVisible() && !v.contains(ge)) v.add(ge);
        }
        return v;
    }

    // ---- text

    protected Insets insets(DrawingContext dc)
    {
        Object val = style(dc, "insets");
        return (val instanceof Insets) ? (Insets)val : new Insets(4, 4, 4, 4);
    }

    /** Lays the label out in lines (wrapped at text.max.width), unless already done for it. */
    protected void layoutText(DrawingContext dc)
    {
        String label = getNodeLabel();
        if (_vLines != null && label.equals(_linesLabel)) return;
        Vector lines = new Vector(3);
        float w = 0f, h = 0f;
        Font font = fontStyle(dc);
        int bits = intStyle(dc, "text.font.style", 0);
        float maxWidth = floatStyle(dc, "text.max.width", -1f);
        String[] paras = label.split("\n", -1);
        int start = 0;
        for (int p = 0; p < paras.length; p++) {
            String para = paras[p];
            if (para.length() == 0) {
                float bl = floatStyle(dc, "text.blank.line.height", Float.NaN);
                lines.add(Float.valueOf(Float.isNaN(bl) ? font.getSize2D() * 1.2f : bl));
            } else {
                AttributedString as = new AttributedString(para);
                as.addAttribute(TextAttribute.FAMILY, font.getFamily());
                as.addAttribute(TextAttribute.SIZE, Float.valueOf(font.getSize2D()));
                if ((bits & 1) != 0) as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
                if ((bits & 2) != 0) as.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
                if ((bits & 4) != 0) as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                for (int i = 0; i < _vLocalStyles.size(); i++) {
                    LocalStyleInfo lsi = (LocalStyleInfo)_vLocalStyles.elementAt(i);
                    int b = Math.max(lsi._startIndex < 0 ? 0 : lsi._startIndex, start) - start;
                    int e = Math.min(lsi._endIndex < 0 ? label.length() : lsi._endIndex, start + para.length()) - start;
                    if (b >= e || lsi._attrib == null || lsi._value == null || lsi._value == UNDERLINE_OFF) continue;
                    as.addAttribute(lsi._attrib, lsi._value, b, e);
                }
                LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), dc.getFontRenderContext());
                float wrap = maxWidth > 0 ? maxWidth : Float.MAX_VALUE;
                while (lbm.getPosition() < para.length()) {
                    TextLayout tl = lbm.nextLayout(wrap);
                    lines.add(tl);
                    w = Math.max(w, tl.getAdvance());
                }
            }
            start += para.length() + 1;
        }
        float leading = floatStyle(dc, "text.font.leading", Float.NaN);
        for (int i = 0; i < lines.size(); i++) {
            Object o = lines.elementAt(i);
            if (o instanceof TextLayout) {
                TextLayout tl = (TextLayout)o;
                h += tl.getAscent() + tl.getDescent() + (Float.isNaN(leading) ? tl.getLeading() : leading);
            } else {
                h += ((Float)o).floatValue();
            }
        }
        _vLines = lines;
        _linesLabel = label;
        _textWidth = w;
        _textHeight = h;
    }

    // ---- geometry

    protected int shape(DrawingContext dc)
    {
        return intStyle(dc, "border.shape", 2);
    }

    /** The node's box, centred at (x, y) (for a frame: around the children). */
    public Rectangle2D.Float getInnerRect()
    {
        return frame(null);
    }

    protected Rectangle2D.Float frame(DrawingContext dc)
    {
        if (dc == null) dc = new DrawingContext();
        layoutText(dc);
        Insets in = insets(dc);
        float w = _textWidth + in.left + in.right;
        float h = _textHeight + in.top + in.bottom;
        if (shape(dc) == 3) {
            w = _textWidth * 1.42f + in.left + in.right;
            h = _textHeight * 1.42f + in.top + in.bottom;
        }
        w = Math.max(w, 20f);
        w = Math.max(w, intStyle(dc, "width", -1));
        h = Math.max(h, intStyle(dc, "height", -1));
        if (isFrame()) {
            Rectangle2D.Float kids = null;
            Vector v = visibleChildren();
            for (int i = 0; i < v.size(); i++) {
                Rectangle2D.Float r = ((GraphicalNode)v.elementAt(i)).frame(dc);
                if (kids == null) kids = r;
                else Rectangle2D.Float.union(kids, r, kids);
            }
            if (kids != null) {
                float x0 = Math.min(kids.x - 10, (float)kids.getCenterX() - w / 2);
                float x1 = Math.max(kids.x + kids.width + 10, (float)kids.getCenterX() + w / 2);
                return new Rectangle2D.Float(x0, kids.y - 10 - h, x1 - x0, kids.height + 20 + h);
            }
        }
        return new Rectangle2D.Float(_x - w / 2f, _y - h / 2f, w, h);
    }

    public Rectangle2D.Float getBounds2D(DrawingContext dc)
    {
        return frame(dc);
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        return frame(dc).getBounds();
    }

    public Shape getShape(DrawingContext dc)
    {
        Rectangle2D.Float r = frame(dc);
        switch (isFrame() ? 2 : shape(dc)) {
            case 1: return r;
            case 3: return new Ellipse2D.Float(r.x, r.y, r.width, r.height);
            default:
                float arc = floatStyle(dc, "border.shape.rrarc", 15f);
                return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, arc, arc);
        }
    }

    public void computeGraphicalData(DrawingContext dc)
    {
        _linesLabel = null;
        if (dc == null) dc = new DrawingContext();
        Vector v = visibleChildren();
        for (int i = 0; i < v.size(); i++) ((GraphicalNode)v.elementAt(i)).computeGraphicalData(dc);
        layoutText(dc);
    }

    public void clearComputedData(DrawingContext dc)
    {
        _vLines = null;
        _linesLabel = null;
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        _x += dx;
        _y += dy;
    }

    /**
     * The 9 points connections can end at: 0 the centre, then clockwise from the top: 1 top,
     * 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6 bottom-left, 7 left, 8 top-left.
     */
    public Enumeration getConnectionPoints(DrawingContext dc)
    {
        Vector v = new Vector(9);
        for (int i = 0; i <= 8; i++) v.add(getConnectionPoint(dc, i));
        return v.elements();
    }

    public Point getConnectionPoint(DrawingContext dc, int pos)
    {
        Rectangle2D.Float r = frame(dc);
        double x0 = r.x, y0 = r.y, x1 = r.x + r.width, y1 = r.y + r.height, cx = r.getCenterX(), cy = r.getCenterY();
        double[][] pts = {{cx, cy}, {cx, y0}, {x1, y0}, {x1, cy}, {x1, y1}, {cx, y1}, {x0, y1}, {x0, cy}, {x0, y0}};
        double[] p = pts[(pos < 0 || pos > 8) ? 0 : pos];
        return new Point((int)Math.round(p[0]), (int)Math.round(p[1]));
    }

    /** Where the line from the centre towards (tx, ty) leaves the node's border. */
    public Point2D getBorderPointToward(DrawingContext dc, double tx, double ty)
    {
        Rectangle2D.Float r = frame(dc);
        double cx = r.getCenterX(), cy = r.getCenterY(), dx = tx - cx, dy = ty - cy;
        if (dx == 0 && dy == 0) return new Point2D.Double(cx, cy);
        double a = r.width / 2.0, b = r.height / 2.0, t;
        if (!isFrame() && shape(dc) == 3) t = 1.0 / Math.sqrt((dx * dx) / (a * a) + (dy * dy) / (b * b));
        else t = Math.min(dx == 0 ? Double.MAX_VALUE : a / Math.abs(dx), dy == 0 ? Double.MAX_VALUE : b / Math.abs(dy));
        t = Math.min(t, 1.0);
        return new Point2D.Double(cx + t * dx, cy + t * dy);
    }

    /** The point of a resize knob (RESIZE_KNOB: the bottom-right corner); others give the centre. */
    public Point getResizePoint(DrawingContext dc, int what)
    {
        if (what == RESIZE_KNOB) {
            Rectangle2D.Float r = frame(dc);
            return new Point((int)Math.round(r.x + r.width), (int)Math.round(r.y + r.height));
        }
        return new Point(getX(), getY());
    }

    public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y)
    {
        Point p = getResizePoint(dc, RESIZE_KNOB);
        return (Math.abs(p.x - x) <= 4 && Math.abs(p.y - y) <= 4) ? RESIZE_KNOB : -1;
    }

    public void drawResizeNobs(DrawingContext dc)
    {
        Point p = getResizePoint(dc, RESIZE_KNOB);
        knob(dc.graphics, p.x, p.y);
    }

    protected static void knob(Graphics2D g, int x, int y)
    {
        g.setStroke(new BasicStroke(1f));
        g.setColor(Color.white);
        g.fillRect(x - 3, y - 3, 6, 6);
        g.setColor(Color.black);
        g.drawRect(x - 3, y - 3, 6, 6);
    }

    /** Draws the points connections can be attached to. */
    public void drawCtrlPoints(DrawingContext dc)
    {
        for (int i = 1; i <= 8; i++) {
            Point p = getConnectionPoint(dc, i);
            knob(dc.graphics, p.x, p.y);
        }
    }

    /** The expand/shrink button of a big node (top-left, inside the box), or null. */
    public Rectangle getBigNodeExpandShrinkBtnBounds(DrawingContext dc)
    {
        if (!getNodeRef().isBigNode()) return null;
        Rectangle2D.Float r = frame(dc);
        return new Rectangle((int)r.x + 3, (int)r.y + 3, 9, 9);
    }

    public boolean isPtInBigNodeExpandShrinkBtn(DrawingContext dc, int x, int y)
    {
        Rectangle r = getBigNodeExpandShrinkBtnBounds(dc);
        return r != null && r.contains(x, y);
    }

    // ---- drawing

    public void drawEntity(DrawingContext dc)
    {
        if (!isVisible() || dc.graphics == null) return;
        Graphics2D g = (Graphics2D)dc.graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               _bAntiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            layoutText(dc);
            Rectangle2D.Float r = frame(dc);
            Shape s = getShape(dc);
            if (getNodeRef().isBigNode() && !_bExpanded) {
                // a collapsed big node: a second outline behind shows it holds more
                Color lc = colorStyle(dc, "line.color");
                g.setColor(lc == null ? Color.gray : lc);
                g.draw(new Rectangle2D.Float(r.x + 3, r.y + 3, r.width, r.height));
            }
            if (Boolean.TRUE.equals(style(dc, "border.has.shadow"))) {
                Color sc = colorStyle(dc, "border.shadow.color");
                g.setColor(sc == null ? Color.lightGray : sc);
                g.translate(3, 3);
                g.fill(s);
                g.translate(-3, -3);
            }
            Color bg = colorStyle(dc, "background.color");
            if (bg != null) {
                g.setColor(bg);
                g.fill(s);
            }
            drawBackgroundImage(dc, g, s, r);
            if (intStyle(dc, "line.type", 2) != 1) {
                Color lc = colorStyle(dc, "line.color");
                if (lc != null) {
                    g.setColor(lc);
                    g.setStroke(lineStroke(dc));
                    g.draw(s);
                }
            }
            drawText(dc, g, r);
            Rectangle btn = getBigNodeExpandShrinkBtnBounds(dc);
            if (btn != null) {
                g.setStroke(new BasicStroke(1f));
                g.setColor(Color.white);
                g.fill(btn);
                g.setColor(Color.black);
                g.draw(btn);
                g.drawLine(btn.x + 2, btn.y + btn.height / 2, btn.x + btn.width - 2, btn.y + btn.height / 2);
                if (!_bExpanded) g.drawLine(btn.x + btn.width / 2, btn.y + 2, btn.x + btn.width / 2, btn.y + btn.height - 2);
            }
            if (dc.isSelected(this)) {
                g.setColor(new Color(0, 0, 255));
                g.setStroke(new BasicStroke(2f));
                g.draw(new Rectangle2D.Float(r.x - 3, r.y - 3, r.width + 6, r.height + 6));
            }
        } finally {
            g.dispose();
        }
    }

    /** Background image: 1 not drawn, 2 tiled, 3 scaled to the box, 4 cropped, else full size. */
    protected void drawBackgroundImage(DrawingContext dc, Graphics2D g, Shape s, Rectangle2D.Float r)
    {
        Object icon = style(dc, "background.bitmap");
        if (!(icon instanceof ExtIcon) || ((ExtIcon)icon).getImage() == null) return;
        int mode = intStyle(dc, "background.bitmap.draw_mode", 5);
        if (mode == 1) return;
        Image img = ((ExtIcon)icon).getImage();
        int iw = ((ExtIcon)icon).getIconWidth(), ih = ((ExtIcon)icon).getIconHeight();
        Shape oldClip = g.getClip();
        g.clip(s);
        Graphics2D old = dc.graphics;
        dc.graphics = g;
        if (mode == 2) {
            for (float y = r.y; y < r.y + r.height; y += ih)
                for (float x = r.x; x < r.x + r.width; x += iw) dc.drawImage(img, (int)x, (int)y, iw, ih);
        } else if (mode == 3) {
            dc.drawImage(img, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
        } else {
            int layout = intStyle(dc, "background.bitmap.layout", 1);
            float x = r.x + (r.width - iw) / 2f, y = r.y + (r.height - ih) / 2f;
            if (layout == 2 || mode == 4) x = r.x;
            else if (layout == 3) x = r.x + r.width - iw;
            if (layout == 4 || mode == 4) y = r.y;
            else if (layout == 5) y = r.y + r.height - ih;
            dc.drawImage(img, (int)x, (int)y, iw, ih);
        }
        dc.graphics = old;
        g.setClip(oldClip);
    }

    /** Lines aligned by text.horizontal_alignment (1 centre, 2 left, 3 right) and vertical (1, 4 top, 5 bottom). */
    protected void drawText(DrawingContext dc, Graphics2D g, Rectangle2D.Float r)
    {
        Insets in = insets(dc);
        Color fg = colorStyle(dc, "text.color");
        g.setColor(fg == null ? Color.black : fg);
        int halign = intStyle(dc, "text.horizontal_alignment", 1);
        int valign = intStyle(dc, "text.vertical_alignment", 1);
        float leading = floatStyle(dc, "text.font.leading", Float.NaN);
        float top;
        if (isFrame()) top = r.y + in.top;
        else if (valign == 4) top = r.y + in.top;
        else if (valign == 5) top = r.y + r.height - in.bottom - _textHeight;
        else top = r.y + (r.height - _textHeight) / 2f;
        float y = top;
        for (int i = 0; i < _vLines.size(); i++) {
            Object o = _vLines.elementAt(i);
            if (!(o instanceof TextLayout)) {
                y += ((Float)o).floatValue();
                continue;
            }
            TextLayout tl = (TextLayout)o;
            float x;
            if (halign == 2) x = r.x + in.left;
            else if (halign == 3) x = r.x + r.width - in.right - tl.getAdvance();
            else x = r.x + (r.width - tl.getAdvance()) / 2f;
            y += tl.getAscent();
            tl.draw(g, x, y);
            y += tl.getDescent() + (Float.isNaN(leading) ? tl.getLeading() : leading);
        }
    }

    // ---- copies

    protected GraphicalEntity cloneFor(Entity e)
    {
        GraphicalNode c = (GraphicalNode)super.cloneFor(e);
        c._vLocalStyles = new Vector(_vLocalStyles.size());
        for (int i = 0; i < _vLocalStyles.size(); i++) c._vLocalStyles.add(((LocalStyleInfo)_vLocalStyles.elementAt(i)).copy());
        return c;
    }
}

/*
 * Draws a connection between two nodes of a concept map as a path from the first end, through its
 * control points, to the second end. It also answers hit tests and bounds from that same path,
 * widened by a round-capped stroke. getLinePoints works out every end point afresh on each call
 * from node positions, attachment positions and any override points set while drawing. getShape,
 * drawEntity and drawCtrlPoints all start from it, and each style is read through the inherited
 * lookup on each call. Copies get their own control point objects and no override points;
 * saveRefIds also swaps node references for ids, which resolveRefIds later turns back into nodes.
 */
package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A connection drawn as a line from its first node to its second through its control points,
 * with arrowheads as line "direction" says: 1 always, 4 never, 5 into a concept, 6 into a
 * concept when the line goes up (the other end too when bidirectional). An end is attached at
 * one of the node's connection points (1..8) or, with 0, where the line meets the border.
 */
public class GraphicalConnection extends GraphicalEntity
{
    protected GraphicalNode _gnFirst = null;
    protected GraphicalNode _gnSecond = null;
    /**
     * A positive position is passed to the node's getConnectionPoint; 0 or below ends the line
     * where it crosses the node's border.
     */
    protected int _iFirstPos = 0;
    protected int _iSecondPos = 0;
    /**
     * Elements must be Points, since moveBy and isPtSelectingCtrlPoint cast them to Point and the
     * geometry code casts them to Point2D.
     */
    protected Vector _vCtrlPts = new Vector(2);
    /** While a connection is being drawn: the point an end follows instead of its node. */
    protected Point[] _ptMaking = new Point[2];

    public GraphicalConnection(Connection c)
    {
        super(c);
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicalconnection";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public static void addDefaultStyles(StyleSheet ss)
    {
        // The fallbacks in drawEntity, getShape and hasArrow match these defaults: solid line type
        // 2, straight style 1, direction 6.
        String p = getEntityStyleType() + ".";
        ss.put(p + "line.color", new ExtColor(0, 0, 0));
        ss.put(p + "line.thickness", Integer.valueOf(1));
        ss.put(p + "line.type", Integer.valueOf(2));
        ss.put(p + "line.style", Integer.valueOf(1));
        ss.put(p + "direction", Integer.valueOf(6));
    }

    public Connection getConnectionRef()
    {
        return (Connection)_entity;
    }

    public void setGraphicalConceptMapRef(GraphicalConceptMap gcm)
    {
        setContainer(gcm);
    }

    public GraphicalNode getFirstGraphicalNodeRef()
    {
        return _gnFirst;
    }

    public void setFirstGraphicalNodeRef(GraphicalNode gn)
    {
        _gnFirst = gn;
    }

    public GraphicalNode getSecondGraphicalNodeRef()
    {
        return _gnSecond;
    }

    public void setSecondGraphicalNodeRef(GraphicalNode gn)
    {
        _gnSecond = gn;
    }

    public int getFirstNodeConnectionPointPos()
    {
        return _iFirstPos;
    }

    public void setFirstNodeConnectionPointPos(int pos)
    {
        _iFirstPos = pos;
    }

    public int getSecondNodeConnectionPointPos()
    {
        return _iSecondPos;
    }

    public void setSecondNodeConnectionPointPos(int pos)
    {
        _iSecondPos = pos;
    }

    public void addControlPointRef(ExtPoint p)
    {
        _vCtrlPts.add(p);
    }

    public void removeControlPoint(ExtPoint p)
    {
        for (int i = 0; i < _vCtrlPts.size(); i++) {
            // This matches by identity first, so of two equal-valued points only the given object
            // goes; the remove below falls back to equals() when no element is that object.
            if (_vCtrlPts.elementAt(i) == p) {
                _vCtrlPts.removeElementAt(i);
                return;
            }
        }
        _vCtrlPts.remove(p);
    }

    public void removeAllControlPoints()
    {
        _vCtrlPts.clear();
    }

    /** The control points themselves (changing one moves the line). */
    public Enumeration getControlPointRefs()
    {
        // The clone keeps the enumeration stable if points are added or removed while iterating,
        // but its elements are still the live control points.
        return ((Vector)_vCtrlPts.clone()).elements();
    }

    /** Makes end 0 (first) or 1 (second) follow pt instead of its node. */
    public void setMakingConnectionPoint(Point pt, int end)
    {
        // The point is copied, so later changes to the caller's Point do not move the end; any end
        // other than 0 or 1 is ignored.
        if (end == 0 || end == 1) _ptMaking[end] = new Point(pt);
    }

    public void unSetMakingConnectionPoint(int end)
    {
        if (end == 0 || end == 1) _ptMaking[end] = null;
    }

    // ---- geometry

    protected Point2D center(GraphicalNode gn, int end)
    {
        // A point set while drawing wins over the node; with no node the origin is used.
        if (_ptMaking[end] != null) return _ptMaking[end];
        if (gn == null) return new Point(0, 0);
        return new Point(gn.getX(), gn.getY());
    }

    /** The end of the line at node gn (end 0 or 1), heading for toward. */
    protected Point2D endPoint(DrawingContext dc, GraphicalNode gn, int pos, int end, Point2D toward)
    {
        if (_ptMaking[end] != null || gn == null) return center(gn, end);
        if (pos > 0) return gn.getConnectionPoint(dc, pos);
        return gn.getBorderPointToward(dc, toward.getX(), toward.getY());
    }

    /** The points the line passes: first end, control points, second end. */
    public Vector getLinePoints(DrawingContext dc)
    {
        Vector pts = new Vector(_vCtrlPts.size() + 2);
        Point2D towardFirst = _vCtrlPts.isEmpty() ? center(_gnSecond, 1) : (Point2D)_vCtrlPts.firstElement();
        Point2D towardSecond = _vCtrlPts.isEmpty() ? center(_gnFirst, 0) : (Point2D)_vCtrlPts.lastElement();
        // With no control points and the second end at a fixed position, the first end aims at
        // that point rather than at the second node's centre, so its border point lies on the
        // drawn segment; for example, it is found toward (100,-20) instead of toward the centre
        // (100,0).
        if (_iSecondPos > 0 && _vCtrlPts.isEmpty() && _ptMaking[1] == null && _gnSecond != null) towardFirst = _gnSecond.getConnectionPoint(dc, _iSecondPos);
        if (_iFirstPos > 0 && _vCtrlPts.isEmpty() && _ptMaking[0] == null && _gnFirst != null) towardSecond = _gnFirst.getConnectionPoint(dc, _iFirstPos);
        pts.add(endPoint(dc, _gnFirst, _iFirstPos, 0, towardFirst));
        // The control points go in as themselves, so the middle elements of the result are the
        // live objects.
        pts.addAll(_vCtrlPts);
        pts.add(endPoint(dc, _gnSecond, _iSecondPos, 1, towardSecond));
        return pts;
    }

    /** The line: straight segments, or (line.style 2, 3, 5) a curve through the control points. */
    public Shape getShape(DrawingContext dc)
    {
        Vector pts = getLinePoints(dc);
        GeneralPath path = new GeneralPath();
        Point2D p0 = (Point2D)pts.firstElement();
        path.moveTo((float)p0.getX(), (float)p0.getY());
        int style = intStyle(dc, "line.style", 1);
        boolean curved = (style == 2 || style == 3 || style == 5);
        // Control points serve as Bézier control points, so the curve bends toward them without
        // passing through them; with none, or three or more, a curved style falls back to the
        // straight segments below.
        if (curved && pts.size() == 3) {
            Point2D c = (Point2D)pts.elementAt(1), e = (Point2D)pts.elementAt(2);
            path.quadTo((float)c.getX(), (float)c.getY(), (float)e.getX(), (float)e.getY());
        } else if (curved && pts.size() == 4) {
            Point2D c1 = (Point2D)pts.elementAt(1), c2 = (Point2D)pts.elementAt(2), e = (Point2D)pts.elementAt(3);
            path.curveTo((float)c1.getX(), (float)c1.getY(), (float)c2.getX(), (float)c2.getY(), (float)e.getX(), (float)e.getY());
        } else {
            for (int i = 1; i < pts.size(); i++) {
                Point2D p = (Point2D)pts.elementAt(i);
                path.lineTo((float)p.getX(), (float)p.getY());
            }
        }
        return path;
    }

    protected Shape stroked(DrawingContext dc, float minWidth)
    {
        // The width is at least minWidth; hit testing passes 6, so a 1-pixel line is clicked
        // through a 6-pixel band.
        float w = Math.max(minWidth, intStyle(dc, "line.thickness", 1));
        return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(getShape(dc));
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        Rectangle r = stroked(dc, 1f).getBounds();
        int a = arrowSize(dc);
        // Arrowheads reach arrowSize back from an end and half that sideways, so growing by
        // arrowSize on each side covers them; at thickness 2 this is 12 pixels.
        r.grow(a, a);
        return r;
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        return isVisible() && stroked(dc, 6f).contains(x, y);
    }

    public boolean intersects(DrawingContext dc, Rectangle r)
    {
        return stroked(dc, 1f).intersects(r);
    }

    /** The number (from 1) of the control point at (x, y), or -1. */
    public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y)
    {
        for (int i = 0; i < _vCtrlPts.size(); i++) {
            Point p = (Point)_vCtrlPts.elementAt(i);
            // A hit is within 4 pixels on each axis, a 9 by 9 square; the first matching point
            // wins, and its number starts from 1.
            if (Math.abs(p.x - x) <= 4 && Math.abs(p.y - y) <= 4) return i + 1;
        }
        return -1;
    }

    public boolean isVisible()
    {
        // Each end counts as shown when it has no node, follows a point set while drawing, or has
        // a visible node; both ends must count.
        return (_gnFirst == null || _ptMaking[0] != null || _gnFirst.isVisible())
            && (_gnSecond == null || _ptMaking[1] != null || _gnSecond.isVisible());
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        // Only control points move; the ends stay attached to their nodes and follow them.
        for (int i = 0; i < _vCtrlPts.size(); i++) ((Point)_vCtrlPts.elementAt(i)).translate(dx, dy);
    }

    protected int arrowSize(DrawingContext dc)
    {
        // Thickness 1 gives an arrowhead 10 pixels long.
        return 8 + 2 * intStyle(dc, "line.thickness", 1);
    }

    /** Whether the end at node gn, reached from "from", gets an arrowhead. */
    protected boolean hasArrow(DrawingContext dc, GraphicalNode gn, Point2D from, Point2D to)
    {
        switch (intStyle(dc, "direction", 6)) {
            case 1: return true;
            case 5: return gn instanceof GraphicalConcept;
            // Screen y grows downward, so a smaller y at the tip means the final segment goes up.
            case 6: return gn instanceof GraphicalConcept && to.getY() < from.getY();
            default: return false;
        }
    }

    // ---- drawing

    public void drawEntity(DrawingContext dc)
    {
        if (!isVisible() || dc.graphics == null) return;
        // Drawing goes to a copy of the graphics, so antialiasing, colour and stroke do not leak;
        // the finally block disposes it even on the early return below.
        Graphics2D g = (Graphics2D)dc.graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color c = colorStyle(dc, "line.color");
            // Blue is set before the null check, so a selected connection is drawn even when
            // line.color is missing or transparent.
            if (dc.isSelected(this)) c = Color.blue;
            // Line type 1 hides the line and its arrowheads.
            if (c == null || intStyle(dc, "line.type", 2) == 1) return;
            g.setColor(c);
            g.setStroke(lineStroke(dc));
            g.draw(getShape(dc));
            g.setStroke(new BasicStroke(1f));
            Vector pts = getLinePoints(dc);
            int n = pts.size();
            // getLinePoints always returns at least two points, so n - 2 is in range; the arrow
            // follows the last segment, which for a Bézier curve is also its direction at the end.
            Point2D end = (Point2D)pts.elementAt(n - 1), beforeEnd = (Point2D)pts.elementAt(n - 2);
            if (hasArrow(dc, _gnSecond, beforeEnd, end)) drawArrow(dc, g, beforeEnd, end);
            if (getConnectionRef().isBidirectional()) {
                Point2D start = (Point2D)pts.elementAt(0), afterStart = (Point2D)pts.elementAt(1);
                // The first end is tested with from and to swapped, so direction 6 puts an arrow
                // there when the line climbs toward the first node.
                if (hasArrow(dc, _gnFirst, afterStart, start)) drawArrow(dc, g, afterStart, start);
            }
        } finally {
            g.dispose();
        }
    }

    protected void drawArrow(DrawingContext dc, Graphics2D g, Point2D from, Point2D to)
    {
        double dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), len = Math.sqrt(dx * dx + dy * dy);
        // A zero-length final segment has no direction, so no arrowhead is drawn and no division
        // by zero happens.
        if (len == 0) return;
        double a = arrowSize(dc), ux = dx / len, uy = dy / len;
        GeneralPath head = new GeneralPath();
        head.moveTo((float)to.getX(), (float)to.getY());
        // The base corners lie arrowSize back from the tip and half arrowSize to each side; from
        // (0,0) to (10,0) with size 10, ux is 1 and uy is 0, giving corners (0,-5) and (0,5).
        head.lineTo((float)(to.getX() - a * ux + a * 0.5 * uy), (float)(to.getY() - a * uy - a * 0.5 * ux));
        head.lineTo((float)(to.getX() - a * ux - a * 0.5 * uy), (float)(to.getY() - a * uy + a * 0.5 * ux));
        head.closePath();
        g.fill(head);
    }

    public void drawCtrlPoints(DrawingContext dc)
    {
        // Knobs are drawn at both ends as well as at each control point.
        Vector pts = getLinePoints(dc);
        for (int i = 0; i < pts.size(); i++) {
            Point2D p = (Point2D)pts.elementAt(i);
            GraphicalNode.knob(dc.graphics, (int)p.getX(), (int)p.getY());
        }
    }

    // ---- copies

    protected GraphicalEntity cloneFor(Entity e)
    {
        GraphicalConnection c = (GraphicalConnection)super.cloneFor(e);
        // The inherited clone is shallow, so new points stop drags on the copy from moving this
        // connection; node references stay shared.
        c._vCtrlPts = new Vector(_vCtrlPts.size());
        for (int i = 0; i < _vCtrlPts.size(); i++) c._vCtrlPts.add(new ExtPoint((Point)_vCtrlPts.elementAt(i)));
        // The copy starts with no ends following override points.
        c._ptMaking = new Point[2];
        return c;
    }

    public GraphicalConnection copyForGUICutCopyPaste(Object o)
    {
        // The cast holds only while the copied entity's representation is a GraphicalConnection.
        return (GraphicalConnection)super.copyForGUICutCopyPaste(o);
    }

    protected void saveRefIds(GraphicalEntity copy)
    {
        GraphicalConnection c = (GraphicalConnection)copy;
        // c._htRefIds must already exist, as CloneConvertRefsToIDsAndAddToHT creates it first;
        // resolveRefIds reads these same "first" and "second" keys.
        if (_gnFirst != null) c._htRefIds.put("first", _gnFirst.getId());
        if (_gnSecond != null) c._htRefIds.put("second", _gnSecond.getId());
        // The clone keeps only ids, so it holds no live nodes until resolveRefIds runs.
        c._gnFirst = c._gnSecond = null;
        c._vCtrlPts = new Vector(_vCtrlPts.size());
        for (int i = 0; i < _vCtrlPts.size(); i++) c._vCtrlPts.add(new ExtPoint((Point)_vCtrlPts.elementAt(i)));
        c._ptMaking = new Point[2];
    }

    protected void resolveRefIds(Hashtable ht, Vector vBad)
    {
        _gnFirst = (GraphicalNode)Entity.resolve(_htRefIds.get("first"), ht, vBad, this);
        _gnSecond = (GraphicalNode)Entity.resolve(_htRefIds.get("second"), ht, vBad, this);
    }

    protected void addRefs(java.util.LinkedHashMap m)
    {
        super.addRefs(m);
        // Absent nodes are left out of the map instead of being entered as null.
        if (_gnFirst != null) m.put("ref.first", _gnFirst);
        if (_gnSecond != null) m.put("ref.second", _gnSecond);
    }
}

/*
 * Turns a line width and style into a Java2D stroke, and draws lines, polylines and rectangles
 * with it. Each draw method swaps the stroke in, draws, then puts the caller's stroke back, so the
 * Graphics object is left as it was given.
 */
package core.util.graphics;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class CoreGraphicsUtils {
	/** Line styles. */
	public static final int SOLID = 0, DASHED = 1, DASH_DOT = 2, DOTTED = 3;

	/** A stroke of the width (in user units) and style (SOLID, DASHED, DASH_DOT, DOTTED; others: solid). */
	public static Stroke getStroke(double width, int style) {
		float w = (float) width;
		float[] dash;
		switch (style) {
		case DASHED:
			// The dash pattern scales with the width, so thick lines keep the same look. For
			// example, width 2 gives 12-unit dashes with 8-unit gaps.
			dash = new float[] { 6 * w, 4 * w };
			break;
		case DASH_DOT:
			dash = new float[] { 6 * w, 3 * w, w, 3 * w };
			break;
		case DOTTED:
			dash = new float[] { w, 2 * w };
			break;
		default:
			return new BasicStroke(w);
		}
		// Butt caps keep each dash exactly its pattern length; 10 is BasicStroke's usual miter
		// limit.
		return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, double width, int style) {
		// The Graphics must really be a Graphics2D, or the cast throws ClassCastException.
		Graphics2D g2 = (Graphics2D) g;
		Stroke old = g2.getStroke();
		g2.setStroke(getStroke(width, style));
		g2.drawLine(x1, y1, x2, y2);
		// Without this restore, later drawing on the same Graphics would keep the dashed stroke.
		g2.setStroke(old);
	}

	public static void drawPolyline(Graphics g, int[] xPoints, int[] yPoints, int nPoints, double width, int style) {
		Graphics2D g2 = (Graphics2D) g;
		Stroke old = g2.getStroke();
		g2.setStroke(getStroke(width, style));
		g2.drawPolyline(xPoints, yPoints, nPoints);
		g2.setStroke(old);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, double width, int style) {
		Graphics2D g2 = (Graphics2D) g;
		Stroke old = g2.getStroke();
		g2.setStroke(getStroke(width, style));
		g2.drawRect(x, y, w, h);
		g2.setStroke(old);
	}

	/** The smallest rectangle holding both. */
	public static Rectangle getBoundingRect(Rectangle r1, Rectangle r2) {
		return r1.union(r2);
	}

	/** The rectangle with corners p1 and p2, whichever way they lie. */
	public static Rectangle getRectangleDefinedBy(Point p1, Point p2) {
		// For example, p1 (10,5) and p2 (4,8) give x 4, y 5, width 6, height 3.
		return new Rectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
	}
}

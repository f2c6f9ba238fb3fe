package nlk.util;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import nlk.base.DrawingContext;
import nlk.base.GraphicalEntity;

public class GeneralUtils {
	/**
	 * Sorts graphical entities by where they are drawn: top to bottom when byY, else left to
	 * right (ties by the other axis); order 1 is ascending, any other value descending.
	 * Returns a new vector.
	 */
	public static Vector sortEntitysByCoords(Vector entities, final boolean byY, int order, final DrawingContext dc) {
		// A copy, so the caller's vector keeps its order.
		Vector sorted = new Vector(entities);
		Comparator<Object> byCoords = new Comparator<Object>() {
			public int compare(Object a, Object b) {
				Rectangle ra = ((GraphicalEntity) a).getBounds(dc);
				Rectangle rb = ((GraphicalEntity) b).getBounds(dc);
				int first = byY ? Integer.compare(ra.y, rb.y) : Integer.compare(ra.x, rb.x);
				return first != 0 ? first : (byY ? Integer.compare(ra.x, rb.x) : Integer.compare(ra.y, rb.y));
			}
		};
		// reversed() turns both keys around. E.g. points (x,y) with byY: order 1 gives
		// (0,2),(0,5),(10,5); order -1 gives (10,5),(0,5),(0,2).
		Collections.sort(sorted, order == 1 ? byCoords : byCoords.reversed());
		return sorted;
	}
}

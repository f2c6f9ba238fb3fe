/*
 * A java.awt.Point; each constructor passes its arguments to Point's matching constructor.
 */
package nlk.base;

import java.awt.Point;

public class ExtPoint extends Point
{
    public ExtPoint()
    {
        super();
    }

    public ExtPoint(int x, int y)
    {
        super(x, y);
    }

    public ExtPoint(Point p)
    {
        super(p);
    }
}

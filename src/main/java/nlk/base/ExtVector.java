package nlk.base;

import java.util.Vector;

/**
 * A Vector kept as a persistent value (for example a linking phrase's rules).
 */
public class ExtVector extends Vector
{
    /**
     * Starts empty; the type marks a Vector that is kept as a persistent value.
     */
    public ExtVector()
    {
        super();
    }
}

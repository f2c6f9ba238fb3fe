package nlk.base;

/**
 * A graphical entity placed by one point (its centre).
 */
public interface PositionalEntity
{
    /**
     * Together with getY, this gives the centre point; no size is implied.
     */
    public int getX();

    public int getY();
}

package nlk.base;

import java.awt.font.TextAttribute;
import java.io.Serializable;

/**
 * A text attribute applied to the characters [_startIndex, _endIndex) of a node's label; a
 * negative start means from the first character, a negative end up to the last.
 */
public class LocalStyleInfo implements Serializable, Cloneable
{
    public TextAttribute _attrib = null;
    public int _startIndex = -1;
    public int _endIndex = -1;
    public Object _value = null;

    /**
     * A shallow copy: the copy shares the same attribute and value objects with this one.
     */
    public LocalStyleInfo copy()
    {
        try {
            return (LocalStyleInfo)clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    public String toString()
    {
        return "[" + _startIndex + "," + _endIndex + ")" + _attrib + "=" + _value;
    }
}

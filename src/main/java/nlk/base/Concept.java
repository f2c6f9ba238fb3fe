/*
 * A concept node; each constructor passes its arguments unchanged to the matching Node
 * constructor.
 */
package nlk.base;

public class Concept extends Node
{
    public Concept()
    {
        super();
    }

    public Concept(String label)
    {
        super(label);
    }

    public Concept(ObjectId id, String label)
    {
        super(id, label);
    }
}

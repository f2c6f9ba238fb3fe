/*
 * A node kind with no state of its own; each constructor hands its arguments to Node's matching
 * constructor.
 */
package nlk.base;

public class LinkingPhrase extends Node
{
    public LinkingPhrase()
    {
        super();
    }

    public LinkingPhrase(String label)
    {
        super(label);
    }

    public LinkingPhrase(ObjectId id, String label)
    {
        super(id, label);
    }
}

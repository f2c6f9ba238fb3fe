package nlk.base;

/**
 * Something stored in a place (a folder of maps), such as a concept map.
 */
public class Resource extends Entity
{
    public Resource()
    {
        super();
    }

    /**
     * Keeps the given id instead of having Entity choose one.
     */
    public Resource(ObjectId id)
    {
        super(id);
    }
}

package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/**
 * A unique string id. Two ids are equal when their strings are.
 */
public class ObjectId implements Serializable
{
    protected String _id;

    /** A new id, unique (a random UUID). */
    public ObjectId()
    {
        // A random UUID string, e.g. 36 characters with hyphens.
        _id = UUID.randomUUID().toString();
    }

    public ObjectId(String id)
    {
        // The id may be null; two null ids are equal, and their hash is 0.
        _id = id;
    }

    public String toString()
    {
        return _id;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ObjectId)) return false;
        String other = ((ObjectId)o)._id;
        return _id == null ? other == null : _id.equals(other);
    }

    public int hashCode()
    {
        return _id == null ? 0 : _id.hashCode();
    }
}

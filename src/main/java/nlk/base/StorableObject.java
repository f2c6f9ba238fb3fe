package nlk.base;

import java.util.Enumeration;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * An object with an id whose state is also kept as key/value pairs. The values include the
 * objects it refers to, so the objects of a map can be walked from one of them.
 */
public interface StorableObject
{
    /**
     * The id the object is known by; other objects refer to it in their values.
     */
    public ObjectId getId();

    /**
     * Each key belongs to the value at the same place in getValues(), so the two enumerations must
     * be walked in step.
     */
    public Enumeration getKeys();

    /** The values, in the order of getKeys(). */
    public Enumeration getValues();

    /** Brings the key/value table up to date with the object's fields. */
    public void updateHashtable();

    /** Brings the object's fields up to date with its key/value table. */
    public void updateTransients()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp;
}

package nlk.base;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A storable object with a table of persistent values (put/get) and a table of transient
 * values (putTrans/getTrans) that is never saved. getKeys/getValues enumerate the persistent
 * values followed by the objects this one refers to (see addRefs).
 */
public class BaseStorableObject implements StorableObject, Serializable, Cloneable
{
    protected ObjectId _id;
    protected Hashtable _ht = new Hashtable(5);
    /**
     * Being transient, this table is null after deserialization, so every transient accessor
     * checks for null or creates it again.
     */
    protected transient Hashtable _htTrans = new Hashtable(3);

    public BaseStorableObject()
    {
        _id = new ObjectId();
    }

    public BaseStorableObject(ObjectId id)
    {
        // A null id gets a fresh ObjectId, so an object built by either constructor always has an
        // id.
        _id = (id == null) ? new ObjectId() : id;
    }

    public ObjectId getId()
    {
        return _id;
    }

    /** Sets a persistent value; a null value removes the key. */
    public void put(String key, Object value)
    {
        if (value == null) _ht.remove(key);
        else _ht.put(key, value);
    }

    public Object get(String key)
    {
        return _ht.get(key);
    }

    public void remove(String key)
    {
        _ht.remove(key);
    }

    /** The persistent values only, without references. */
    public Hashtable getProperties()
    {
        return _ht;
    }

    public void putTrans(String key, Object value)
    {
        if (_htTrans == null) _htTrans = new Hashtable(3);
        if (value == null) _htTrans.remove(key);
        else _htTrans.put(key, value);
    }

    public Object getTrans(String key)
    {
        return _htTrans == null ? null : _htTrans.get(key);
    }

    /** Removes a transient value and returns it (null when there was none). */
    public Object removeTrans(String key)
    {
        return _htTrans == null ? null : _htTrans.remove(key);
    }

    public Enumeration getTransValues()
    {
        if (_htTrans == null) return Collections.emptyEnumeration();
        // Enumerates a copy, so putTrans or removeTrans during the enumeration does not change
        // what it yields.
        return new Hashtable(_htTrans).elements();
    }

    /** Subclasses add the objects they refer to, under keys starting with "ref.". */
    protected void addRefs(LinkedHashMap m)
    {
    }

    protected LinkedHashMap snapshot()
    {
        // Persistent values come first, then whatever addRefs adds. A new snapshot is built on
        // every call, so getKeys and getValues line up only while nothing changes between the two
        // calls.
        LinkedHashMap m = new LinkedHashMap(_ht);
        addRefs(m);
        return m;
    }

    public Enumeration getKeys()
    {
        return Collections.enumeration(snapshot().keySet());
    }

    public Enumeration getValues()
    {
        return Collections.enumeration(snapshot().values());
    }

    /** The values are always kept in the table, so there is nothing to copy. */
    public void updateHashtable()
    {
    }

    public void updateTransients()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
    }

    protected Object clone() throws CloneNotSupportedException
    {
        BaseStorableObject c = (BaseStorableObject)super.clone();
        // The clone gets its own persistent table, though the values in it are shared, and an
        // empty transient table; transient values are never carried over.
        c._ht = new Hashtable(_ht);
        c._htTrans = new Hashtable(3);
        return c;
    }
}

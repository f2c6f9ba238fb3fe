package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Style values by key ("nlk.base.graphicalconcept.text.color" and so on). A key the sheet does
 * not hold is looked up in its parent, and so on up the chain.
 */
public class StyleSheet extends BaseStorableObject
{
    protected String _name = null;
    protected String _type = "";
    protected StyleSheet _parent = null;
    protected StyleSheetGroup _group = null;

    public StyleSheet()
    {
        super();
    }

    /** The value of key, from this sheet or the nearest parent that holds it. */
    public Object get(String key)
    {
        // seen ends the walk if the parents form a loop. setParent only refuses the sheet itself,
        // so a loop such as a -> b -> a can still be built.
        Vector seen = new Vector(3);
        for (StyleSheet ss = this; ss != null && !seen.contains(ss); ss = ss._parent) {
            // A key with no value here is looked up in the parent; the first sheet holding it
            // wins.
            Object val = ss._ht.get(key);
            if (val != null) return val;
            seen.add(ss);
        }
        return null;
    }

    /** The value of key held by this sheet itself, not by a parent. */
    public Object getLocal(String key)
    {
        return _ht.get(key);
    }

    /** All keys visible through this sheet (its own and its parents'), starting with prefix, any case. */
    public Enumeration getAllKeysStartingWith(String prefix)
    {
        Vector keys = new Vector(11);
        Vector seen = new Vector(3);
        for (StyleSheet ss = this; ss != null && !seen.contains(ss); ss = ss._parent) {
            // The keys of nearer sheets come first, and a key held by several sheets is listed
            // once.
            seen.add(ss);
            for (Object o : ss._ht.keySet()) {
                String key = (String)o;
                // The prefix is matched ignoring case, and "" matches every key.
                if (key.regionMatches(true, 0, prefix, 0, prefix.length()) && !keys.contains(key)) keys.add(key);
            }
        }
        return keys.elements();
    }

    /** A new sheet (no parent) holding every value visible through this one. */
    public StyleSheet mergeWithParent()
    {
        StyleSheet merged = new StyleSheet();
        merged._name = _name;
        merged._type = _type;
        for (Enumeration e = getAllKeysStartingWith(""); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            // get gives the nearest sheet's value, so a child's value wins over its parent's.
            merged.put(key, get(key));
        }
        return merged;
    }

    /** A copy with a new id, the same values and the same parent. */
    public StyleSheet copyForGUICutCopyPaste(Object unused)
    {
        StyleSheet c = new StyleSheet();
        // The table is copied, but the values in it are shared with this sheet.
        c._ht = new Hashtable(_ht);
        c._name = _name;
        c._type = _type;
        c._parent = _parent;
        c._group = _group;
        return c;
    }

    public void setIdToNewId(ObjectId id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public StyleSheet getParent()
    {
        return _parent;
    }

    public void setParent(StyleSheet parent)
    {
        // A sheet given itself as parent gets none; longer loops are left to the walks in get and
        // getAllKeysStartingWith.
        _parent = (parent == this) ? null : parent;
    }

    public void setStyleGroup(StyleSheetGroup group)
    {
        _group = group;
    }

    protected void addRefs(LinkedHashMap m)
    {
        // The parent is listed as a reference, so a walk over stored objects reaches it.
        if (_parent != null) m.put("ref.parent", _parent);
    }
}

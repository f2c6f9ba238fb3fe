package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;

/**
 * A named set of style sheets kept with a map.
 */
public class StyleSheetGroup implements Serializable
{
    protected ObjectId _id;
    protected String _name = null;
    protected Vector _vStyleSheets = new Vector(3);

    public StyleSheetGroup(ObjectId id)
    {
        _id = id;
    }

    public ObjectId getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Adds a sheet of the given type; a sheet with the same id already in the group is a
     * duplicate.
     */
    public void addStyleSheet(String type, StyleSheet ss) throws DuplicateElementXcp
    {
        // The duplicate check runs before setType, so a refused sheet keeps its old type.
        for (int i = 0; i < _vStyleSheets.size(); i++) {
            if (((StyleSheet)_vStyleSheets.elementAt(i)).getId().equals(ss.getId()))
                throw new DuplicateElementXcp("Style sheet already in group: " + ss.getId());
        }
        // A null type leaves the sheet's own type.
        if (type != null) ss.setType(type);
        _vStyleSheets.add(ss);
    }

    public Enumeration getStyleSheets()
    {
        // A copy is enumerated, so sheets added during the walk do not disturb it.
        return ((Vector)_vStyleSheets.clone()).elements();
    }
}

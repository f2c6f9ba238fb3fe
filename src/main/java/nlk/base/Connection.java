package nlk.base;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;

/**
 * A directed link from a first node to a second. Creating one does not add it to the nodes'
 * lists of connections; whoever adds it to a map does.
 */
public class Connection extends Entity
{
    protected Node _first;
    protected Node _second;
    protected boolean _bBidirectional = false;

    public Connection(Node first, Node second)
    {
        this(new ObjectId(), first, second);
    }

    public Connection(ObjectId id, Node first, Node second)
    {
        super(id);
        _first = first;
        _second = second;
    }

    public Node getFirstNodeRef()
    {
        return _first;
    }

    public void setFirstNodeRef(Node n)
    {
        _first = n;
    }

    public Node getSecondNodeRef()
    {
        return _second;
    }

    public void setSecondNodeRef(Node n)
    {
        _second = n;
    }

    public boolean isBidirectional()
    {
        return _bBidirectional;
    }

    public void setBidirectional(boolean b)
    {
        _bBidirectional = b;
    }

    /** The copy joins the copies of its nodes (made in the same operation) and is in their lists. */
    protected void copyRelationsTo(Entity copy, Hashtable ht)
    {
        Connection c = (Connection)copy;
        // The copy's ends are copies from the same operation. A node that is already copied
        // returns its earlier copy, so connections and nodes share the copies.
        c._first = (Node)_first.copyForGUICutCopyPaste(ht);
        c._second = (Node)_second.copyForGUICutCopyPaste(ht);
        // A duplicate here only means the copied node already lists this copy, so it is ignored.
        try {
            c._first.addOutgoingConnectionRef(c);
            c._second.addIncomingConnectionRef(c);
        } catch (DuplicateElementXcp e) {
        }
        // Each representation of the copy is pointed at its ends' representations in the same
        // graphical map.
        for (java.util.Enumeration e = c._htGraphicalReps.elements(); e.hasMoreElements();) {
            GraphicalConnection gc = (GraphicalConnection)e.nextElement();
            ObjectId gcmId = gc.getGraphicalContainerId();
            gc.setFirstGraphicalNodeRef(end(c._first, gcmId));
            gc.setSecondGraphicalNodeRef(end(c._second, gcmId));
        }
    }

    /** The copied node's representation in gcmId, or the one a paste into another map has already moved it to. */
    private static GraphicalNode end(Node n, ObjectId gcmId)
    {
        GraphicalEntity ge = n.rep(gcmId);
        // Falls back to the node's selected representation when it has none under gcmId.
        return (GraphicalNode)(ge != null ? ge : n.getSelectedGraphicalRepRef());
    }

    protected void saveRefIds(Entity copy)
    {
        Connection c = (Connection)copy;
        if (_first != null) c._htRefIds.put("first", _first.getId());
        if (_second != null) c._htRefIds.put("second", _second.getId());
        // The clone keeps only ids under "first" and "second"; its node references are cleared.
        c._first = c._second = null;
    }

    protected void convertIDsToRefs(Hashtable ht, Vector vBad, GraphicalEntity owner)
    {
        // Only a clone made by cloneConvertRefsToIDs has ids. They are cleared afterwards, so a
        // second call does nothing. An end that cannot be found becomes null and puts owner in
        // vBad.
        if (_htRefIds == null) return;
        _first = (Node)resolve(_htRefIds.get("first"), ht, vBad, owner);
        _second = (Node)resolve(_htRefIds.get("second"), ht, vBad, owner);
        _htRefIds = null;
    }

    protected void addRefs(LinkedHashMap m)
    {
        super.addRefs(m);
        if (_first != null) m.put("ref.first", _first);
        if (_second != null) m.put("ref.second", _second);
    }
}

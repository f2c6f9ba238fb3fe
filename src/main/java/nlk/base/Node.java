/*
 * Models a map node as a label plus its links to other objects: connections in and out, saved and
 * transient resource groups, and the children of a big node with a pointer back to their parent.
 * Relations live in Vectors; the getters hand out enumerations over copies, and the add methods
 * keep both ends of the group and big-node links in step. For copying, cloneEntity gives the copy
 * empty lists and copyRelationsTo refills them from a table of original ids to copies, while
 * saveRefIds and convertIDsToRefs turn references into ids under fixed keys and back. addRefs
 * lists every referenced object under a key made of a prefix and its id.
 */
package nlk.base;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;

/**
 * A concept or linking phrase: a label with connections in and out, resource groups (saved
 * ones and transient ones), and, as a big node, child nodes. A child knows its big-node parent
 * and the parent its children, both ways.
 */
public class Node extends Entity
{
    /**
     * Never null: setLabel turns null into "", so a node built without a label has the empty
     * label.
     */
    protected String _label = "";
    protected String _shortComment = null;
    protected String _longComment = null;
    protected String _uri = null;
    protected boolean _bLocked = false;
    /** 0 or null: a plain big node; 1: stack group; 2: tree group. */
    protected Integer _groupType = null;
    protected Integer _groupOrder = null;
    protected Boolean _groupConnected = null;
    /**
     * Incoming and outgoing connections, each held once; the add methods refuse a repeat, judged
     * by equals.
     */
    protected Vector _vIncoming = new Vector(3);
    protected Vector _vOutgoing = new Vector(3);
    protected Vector _vResourceGroups = new Vector(1);
    protected Vector _vTransientResourceGroups = new Vector(1);
    /**
     * Child nodes of this big node; each child's _parent points back here, kept so by
     * addNodeToBigNode and removeNodeFromBigNode.
     */
    protected Vector _vChildren = new Vector(1);
    protected Node _parent = null;
    /**
     * Set only through the package-private setter, so only code in this package ties a node to its
     * map.
     */
    protected ConceptMap _cmap = null;
    protected ResourceLink _shortcut = null;

    public Node()
    {
        super();
    }

    public Node(String label)
    {
        super();
        setLabel(label);
    }

    public Node(ObjectId id, String label)
    {
        super(id);
        setLabel(label);
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        _label = (label == null) ? "" : label;
    }

    public String getShortComment()
    {
        return _shortComment;
    }

    public void setShortComment(String s)
    {
        _shortComment = s;
    }

    public String getLongComment()
    {
        return _longComment;
    }

    public void setLongComment(String s)
    {
        _longComment = s;
    }

    public String getURI()
    {
        return _uri;
    }

    public void setURI(String uri)
    {
        _uri = uri;
    }

    public ConceptMap getConceptMapRef()
    {
        return _cmap;
    }

    void setConceptMapRef(ConceptMap cmap)
    {
        _cmap = cmap;
    }

    /** The resource this node itself links to (a shortcut), or null. */
    public ResourceLink getShortcutRef()
    {
        return _shortcut;
    }

    public void setShortcutRef(ResourceLink rl)
    {
        _shortcut = rl;
    }

    // ---- editing lock

    public boolean getNodeLocked()
    {
        return _bLocked;
    }

    /**
     * Locks or unlocks this node and all nodes within it.
     * @return the nodes whose lock changed
     */
    public Collection setNodeLocked(boolean bLocked)
    {
        Vector changed = new Vector(3);
        // Only a real change counts, so relocking a node that is already locked does not list it.
        if (_bLocked != bLocked) {
            _bLocked = bLocked;
            changed.add(this);
        }
        // Children are visited even when this node's lock did not change, so a subtree with mixed
        // locks is brought fully to the new state; e.g. unlocking a locked parent with one locked
        // and one unlocked child returns the parent and the locked child.
        for (int i = 0; i < _vChildren.size(); i++) changed.addAll(((Node)_vChildren.elementAt(i)).setNodeLocked(bLocked));
        return changed;
    }

    // ---- groups

    public Integer getGroupType()
    {
        return _groupType;
    }

    public void setGroupType(Integer type)
    {
        _groupType = type;
    }

    public Integer getGroupOrder()
    {
        return _groupOrder;
    }

    public void setGroupOrder(Integer order)
    {
        _groupOrder = order;
    }

    public Boolean getGroupConnected()
    {
        return _groupConnected;
    }

    public void setGroupConnected(Boolean b)
    {
        _groupConnected = b;
    }

    // ---- connections

    public void addIncomingConnectionRef(Connection c) throws DuplicateElementXcp
    {
        // A repeat here is an error, while addResourceGroupRef below quietly ignores repeats.
        if (_vIncoming.contains(c)) throw new DuplicateElementXcp("Connection already incoming: " + c.getId());
        _vIncoming.add(c);
    }

    public void addOutgoingConnectionRef(Connection c) throws DuplicateElementXcp
    {
        if (_vOutgoing.contains(c)) throw new DuplicateElementXcp("Connection already outgoing: " + c.getId());
        _vOutgoing.add(c);
    }

    public Enumeration getIncomingConnectionRefs()
    {
        // The enumeration runs over a shallow copy, so callers may add or remove connections while
        // walking it without disturbing the walk.
        return ((Vector)_vIncoming.clone()).elements();
    }

    public Enumeration getOutgoingConnectionRefs()
    {
        return ((Vector)_vOutgoing.clone()).elements();
    }

    public void removeIncomingConnection(ObjectId id)
    {
        // Removes the first connection with that id; an unknown id is ignored.
        removeById(_vIncoming, id);
    }

    public void removeOutgoingConnection(ObjectId id)
    {
        removeById(_vOutgoing, id);
    }

    public void removeAllIncomingConnections()
    {
        _vIncoming.clear();
    }

    public void removeAllOutgoingConnections()
    {
        _vOutgoing.clear();
    }

    /**
     * Linear scan by id equality, returning the first match or null; ResourceGroup uses it too.
     */
    protected static Entity findById(Vector v, ObjectId id)
    {
        for (int i = 0; i < v.size(); i++) {
            Entity e = (Entity)v.elementAt(i);
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    protected static boolean removeById(Vector v, ObjectId id)
    {
        Entity e = findById(v, id);
        // True only when an element with that id was found and taken out.
        return e != null && v.remove(e);
    }

    // ---- resource groups

    public void addResourceGroupRef(ResourceGroup rg)
    {
        // A repeat is ignored, but the group's node reference is set to this node either way.
        if (!_vResourceGroups.contains(rg)) _vResourceGroups.add(rg);
        rg.setNodeRef(this);
    }

    /** @throws DuplicateElementXcp when rg is already one of this node's transient groups */
    public void addTransientResourceGroupRef(ResourceGroup rg) throws DuplicateElementXcp
    {
        // Unlike addResourceGroupRef, a repeat throws and the group's node reference is left as it
        // was.
        if (_vTransientResourceGroups.contains(rg)) throw new DuplicateElementXcp("Resource group already here: " + rg.getId());
        _vTransientResourceGroups.add(rg);
        rg.setNodeRef(this);
    }

    public boolean containsResourceGroup(ObjectId id)
    {
        return findById(_vResourceGroups, id) != null;
    }

    public boolean containsTransientResourceGroup(ObjectId id)
    {
        return findById(_vTransientResourceGroups, id) != null;
    }

    /** The saved resource groups. */
    public Enumeration getResourceGroupRefs()
    {
        return ((Vector)_vResourceGroups.clone()).elements();
    }

    public Enumeration getTransientResourceGroupRefs()
    {
        return ((Vector)_vTransientResourceGroups.clone()).elements();
    }

    /** The saved resource groups, then the transient ones. */
    public Enumeration getAllResourceGroupRefs()
    {
        // A fresh Vector, so the combined list is a snapshot: saved groups first, then transient
        // ones.
        Vector v = new Vector(_vResourceGroups);
        v.addAll(_vTransientResourceGroups);
        return v.elements();
    }

    /** @throws NoSuchElementException when the node has no such transient group */
    public Object getTransientResourceGroupRef(ObjectId id)
    {
        Entity e = findById(_vTransientResourceGroups, id);
        if (e == null) throw new NoSuchElementException("No transient resource group " + id);
        return e;
    }

    /** @throws NoSuchElementException when the node has no such saved group */
    public void removeResourceGroup(ObjectId id)
    {
        // removeById gives false for an unknown id, which becomes NoSuchElementException here; the
        // removed group's own node reference is not touched.
        if (!removeById(_vResourceGroups, id)) throw new NoSuchElementException("No resource group " + id);
    }

    /** @throws NoSuchElementException when the node has no such transient group */
    public void removeTransientResourceGroup(ObjectId id)
    {
        if (!removeById(_vTransientResourceGroups, id)) throw new NoSuchElementException("No transient resource group " + id);
    }

    // ---- big nodes

    /** Makes n a child of this big node, taking it out of any big node it was in. */
    public void addNodeToBigNode(Node n)
    {
        // Adding a node to itself is ignored.
        if (n == this) return;
        // Takes n out of its old parent's child list, so n is never listed under two parents; e.g.
        // n inside A, then B.addNodeToBigNode(n): A loses n, n's parent becomes B, B gains n.
        if (n._parent != null && n._parent != this) n._parent._vChildren.remove(n);
        n._parent = this;
        // Re-adding a current child leaves the list unchanged.
        if (!_vChildren.contains(n)) _vChildren.add(n);
    }

    public void removeNodeFromBigNode(ObjectId id) throws ItemNotFoundXcp
    {
        Node n = (Node)findById(_vChildren, id);
        if (n == null) throw new ItemNotFoundXcp("Node " + id + " is not within " + _id);
        _vChildren.remove(n);
        // Clears the back pointer, so the removed node is at top level again.
        n._parent = null;
    }

    public boolean containsNodeInBigNode(ObjectId id)
    {
        return findById(_vChildren, id) != null;
    }

    public int getNodeWithinBigNodeCount()
    {
        return _vChildren.size();
    }

    public Enumeration getNodeWithinBigNodeRefs()
    {
        return ((Vector)_vChildren.clone()).elements();
    }

    public Node getParentBigNodeRef()
    {
        return _parent;
    }

    public boolean isBigNode()
    {
        // Being a big node depends only on having children, not on the group fields.
        return !_vChildren.isEmpty();
    }

    public void replaceGraphicalRep(ObjectId oldGcmId, GraphicalConceptMap gcm) throws DuplicateElementXcp
    {
        // Entity's own handling comes first, then every saved and transient resource group gets
        // the same swap.
        super.replaceGraphicalRep(oldGcmId, gcm);
        for (Enumeration e = getAllResourceGroupRefs(); e.hasMoreElements();)
            ((ResourceGroup)e.nextElement()).replaceGraphicalRep(oldGcmId, gcm);
    }

    protected Entity cloneEntity()
    {
        Node c = (Node)super.cloneEntity();
        // The copy must not share lists with the original; copyRelationsTo refills groups and
        // children, but leaves the connection lists empty.
        c._vIncoming = new Vector(3);
        c._vOutgoing = new Vector(3);
        c._vResourceGroups = new Vector(1);
        c._vTransientResourceGroups = new Vector(1);
        c._vChildren = new Vector(1);
        c._parent = null;
        c._cmap = null;
        return c;
    }

    protected void copyRelationsTo(Entity copy, Hashtable ht)
    {
        Node c = (Node)copy;
        // Each saved and transient resource group is copied through copyForGUICutCopyPaste with
        // the same table as this node.
        for (int i = 0; i < _vResourceGroups.size(); i++)
            c._vResourceGroups.add(((ResourceGroup)_vResourceGroups.elementAt(i)).copyForGUICutCopyPaste(ht));
        for (int i = 0; i < _vTransientResourceGroups.size(); i++)
            c._vTransientResourceGroups.add(((ResourceGroup)_vTransientResourceGroups.elementAt(i)).copyForGUICutCopyPaste(ht));
        // ht maps original ids to their copies; the parent link is rebuilt only when the parent
        // was copied too, otherwise the copy stays at top level.
        if (_parent != null && ht.get(_parent.getId()) != null) ((Node)ht.get(_parent.getId())).addNodeToBigNode(c);
        // Only children that were copied follow; rebuilding a link from both the parent's and the
        // child's side does no harm, because addNodeToBigNode skips a child already listed.
        for (int i = 0; i < _vChildren.size(); i++) {
            Node child = (Node)ht.get(((Node)_vChildren.elementAt(i)).getId());
            if (child != null) c.addNodeToBigNode(child);
        }
        if (_shortcut != null) c._shortcut = (ResourceLink)_shortcut.copyForGUICutCopyPaste(ht);
    }

    protected void saveRefIds(Entity copy)
    {
        Node c = (Node)copy;
        // The keys "in", "out", "rg", "trg", "children" and "parent" must match those read back in
        // convertIDsToRefs.
        c._htRefIds.put("in", ids(_vIncoming));
        c._htRefIds.put("out", ids(_vOutgoing));
        c._htRefIds.put("rg", ids(_vResourceGroups));
        c._htRefIds.put("trg", ids(_vTransientResourceGroups));
        c._htRefIds.put("children", ids(_vChildren));
        if (_parent != null) c._htRefIds.put("parent", _parent.getId());
        // The map reference is carried over as an object, not as an id.
        c._cmap = _cmap;
    }

    protected void convertIDsToRefs(Hashtable ht, Vector vBad, GraphicalEntity owner)
    {
        // Nothing to do without saved ids; clearing _htRefIds at the end makes a second call do
        // nothing.
        if (_htRefIds == null) return;
        _vIncoming = resolveAll("in", ht, vBad, owner);
        _vOutgoing = resolveAll("out", ht, vBad, owner);
        _vResourceGroups = resolveAll("rg", ht, vBad, owner);
        _vTransientResourceGroups = resolveAll("trg", ht, vBad, owner);
        _vChildren = resolveAll("children", ht, vBad, owner);
        // A top-level node has no "parent" key, so resolve is then given null.
        _parent = (Node)resolve(_htRefIds.get("parent"), ht, vBad, owner);
        _htRefIds = null;
    }

    protected void addRefs(LinkedHashMap m)
    {
        // Entity's entries come first; the LinkedHashMap keeps insertion order, so the keys follow
        // in, out, groups, transient groups, children, then parent.
        super.addRefs(m);
        addAll(m, "ref.in.", _vIncoming);
        addAll(m, "ref.out.", _vOutgoing);
        addAll(m, "ref.rg.", _vResourceGroups);
        addAll(m, "ref.trg.", _vTransientResourceGroups);
        addAll(m, "ref.child.", _vChildren);
        if (_parent != null) m.put("ref.parent", _parent);
    }

    protected static void addAll(LinkedHashMap m, String prefix, Vector v)
    {
        for (int i = 0; i < v.size(); i++) {
            StorableObject so = (StorableObject)v.elementAt(i);
            // Keys are the prefix plus the id, e.g. "ref.in." followed by a connection's id, so
            // objects of one list with distinct ids never overwrite each other; each element must
            // be a StorableObject or the cast fails.
            m.put(prefix + so.getId(), so);
        }
    }
}

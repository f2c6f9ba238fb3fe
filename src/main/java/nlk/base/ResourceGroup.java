/*
 * Keeps the links of one node's group in two lists, saved and transient, and points back to that
 * node; the add methods set each link's group to this one. Its copy and persistence hooks mirror
 * Node's: cloneEntity empties the lists, copyRelationsTo refills them and repoints graphical reps,
 * saveRefIds stores ids under "node", "links" and "tlinks", and convertIDsToRefs turns them back
 * into objects.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;

/**
 * The resource links of one kind attached to a node (shown as one icon under it): saved links
 * and transient ones.
 */
public class ResourceGroup extends Entity
{
    protected Node _node = null;
    protected Vector _vLinks = new Vector(3);
    protected Vector _vTransientLinks = new Vector(1);

    public ResourceGroup()
    {
        super();
    }

    public ResourceGroup(ObjectId id)
    {
        super(id);
    }

    public Node getNodeRef()
    {
        return _node;
    }

    public void setNodeRef(Node n)
    {
        _node = n;
    }

    public void addResourceLinkRef(ResourceLink rl)
    {
        // A repeat is ignored, but the link's group is set to this group either way.
        if (!_vLinks.contains(rl)) _vLinks.add(rl);
        rl.setResourceGroupRef(this);
    }

    public void addTransientResourceLinkRef(ResourceLink rl)
    {
        // Same as the saved add: no error on a repeat, unlike Node's transient group add.
        if (!_vTransientLinks.contains(rl)) _vTransientLinks.add(rl);
        rl.setResourceGroupRef(this);
    }

    public boolean containsResourceLinkRef(ObjectId id)
    {
        return Node.findById(_vLinks, id) != null;
    }

    public boolean containsTransientResourceLinkRef(ObjectId id)
    {
        return Node.findById(_vTransientLinks, id) != null;
    }

    /** The link with id among the saved ones, or null. */
    public ResourceLink getResourceLinkRef(ObjectId id)
    {
        // Uses Node's id search, so the first saved link with that id wins.
        return (ResourceLink)Node.findById(_vLinks, id);
    }

    /** The link with id among the transient ones, or null. */
    public ResourceLink getTransientResourceLinkRef(ObjectId id)
    {
        return (ResourceLink)Node.findById(_vTransientLinks, id);
    }

    public Enumeration getResourceLinkRefs()
    {
        return ((Vector)_vLinks.clone()).elements();
    }

    public Enumeration getTransientResourceLinkRefs()
    {
        return ((Vector)_vTransientLinks.clone()).elements();
    }

    /** The saved links, then the transient ones. */
    public Enumeration getAllResourceLinkRefs()
    {
        // Snapshot copy, saved links first, then transient; later changes to the group do not show
        // in it.
        Vector v = new Vector(_vLinks);
        v.addAll(_vTransientLinks);
        return v.elements();
    }

    public int getResourceLinkCount()
    {
        return _vLinks.size();
    }

    public int getTransientResourceLinkCount()
    {
        return _vTransientLinks.size();
    }

    public int getAllResourceLinksCount()
    {
        return _vLinks.size() + _vTransientLinks.size();
    }

    public void removeResourceLink(ResourceLink rl)
    {
        // Does nothing when rl is not a saved link, while the transient remove below throws.
        _vLinks.remove(rl);
    }

    public void removeTransientResourceLink(ResourceLink rl) throws ItemNotFoundXcp
    {
        // Vector.remove reports whether rl was there, and that decides the exception.
        if (!_vTransientLinks.remove(rl)) throw new ItemNotFoundXcp("Not a transient link of this group");
    }

    public void replaceGraphicalRep(ObjectId oldGcmId, GraphicalConceptMap gcm) throws DuplicateElementXcp
    {
        super.replaceGraphicalRep(oldGcmId, gcm);
        for (Enumeration e = getAllResourceLinkRefs(); e.hasMoreElements();)
            ((ResourceLink)e.nextElement()).replaceGraphicalRep(oldGcmId, gcm);
    }

    protected Entity cloneEntity()
    {
        ResourceGroup c = (ResourceGroup)super.cloneEntity();
        // Fresh empty lists keep the copy from sharing links with the original until
        // copyRelationsTo fills them.
        c._vLinks = new Vector(3);
        c._vTransientLinks = new Vector(1);
        return c;
    }

    protected void copyRelationsTo(Entity copy, Hashtable ht)
    {
        ResourceGroup c = (ResourceGroup)copy;
        // copied is given the group's node and the paste table.
        c._node = (Node)copied(_node, ht);
        for (Enumeration e = c._htGraphicalReps.elements(); e.hasMoreElements();) {
            GraphicalResourceGroup grg = (GraphicalResourceGroup)e.nextElement();
            // Only when the node maps to a different copy is each graphical rep of this group
            // pointed at that copy's graphical node in the same container; otherwise the reps are
            // left alone.
            if (c._node != null && c._node != _node) grg.setGraphicalNodeRef((GraphicalNode)c._node.rep(grg.getGraphicalContainerId()));
        }
        // Each saved and transient link is copied through copyForGUICutCopyPaste with the same
        // table as the group.
        for (int i = 0; i < _vLinks.size(); i++)
            c._vLinks.add(((ResourceLink)_vLinks.elementAt(i)).copyForGUICutCopyPaste(ht));
        for (int i = 0; i < _vTransientLinks.size(); i++)
            c._vTransientLinks.add(((ResourceLink)_vTransientLinks.elementAt(i)).copyForGUICutCopyPaste(ht));
    }

    protected void saveRefIds(Entity copy)
    {
        ResourceGroup c = (ResourceGroup)copy;
        if (_node != null) c._htRefIds.put("node", _node.getId());
        c._htRefIds.put("links", ids(_vLinks));
        c._htRefIds.put("tlinks", ids(_vTransientLinks));
        // Cleared so the copy holds only the id until convertIDsToRefs resolves it.
        c._node = null;
    }

    protected void convertIDsToRefs(Hashtable ht, Vector vBad, GraphicalEntity owner)
    {
        // Without saved ids there is nothing to resolve; clearing the table afterwards turns a
        // repeat call into a no-op.
        if (_htRefIds == null) return;
        _node = (Node)resolve(_htRefIds.get("node"), ht, vBad, owner);
        _vLinks = resolveAll("links", ht, vBad, owner);
        _vTransientLinks = resolveAll("tlinks", ht, vBad, owner);
        _htRefIds = null;
    }

    protected void addRefs(LinkedHashMap m)
    {
        super.addRefs(m);
        // After Entity's entries come the node, then saved links as "ref.link." plus id and
        // transient ones as "ref.tlink." plus id.
        if (_node != null) m.put("ref.node", _node);
        Node.addAll(m, "ref.link.", _vLinks);
        Node.addAll(m, "ref.tlink.", _vTransientLinks);
    }
}

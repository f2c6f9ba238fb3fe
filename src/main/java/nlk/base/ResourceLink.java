/*
 * Holds a link from a resource group to a resource, either a stored one through its reference or a
 * URL, with label, description, MIME type and an entity to focus on. Its only object relation is
 * the owning group, which the copy and persistence hooks handle: copyRelationsTo repoints it to
 * the group's copy, saveRefIds stores its id under "group", and convertIDsToRefs resolves it
 * again.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A link from a node to a resource: a stored one (by its ResourceReference) or a URL.
 */
public class ResourceLink extends Entity
{
    protected ResourceGroup _rg = null;
    protected String _label = null;
    protected String _description = null;
    protected String _resourceName = null;
    protected String _resourceURL = null;
    protected MIMEType _mimeType = null;
    protected ResourceReference _rr = null;
    protected ObjectId _focusId = null;

    public ResourceLink()
    {
        super();
    }

    public ResourceLink(ObjectId id)
    {
        super(id);
    }

    public ResourceGroup getResourceGroupRef()
    {
        return _rg;
    }

    public void setResourceGroupRef(ResourceGroup rg)
    {
        _rg = rg;
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String s)
    {
        _label = s;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String s)
    {
        _description = s;
    }

    /** The name of the linked resource as last seen. */
    public String getResourceName()
    {
        return _resourceName;
    }

    public void setResourceName(String s)
    {
        _resourceName = s;
    }

    public String getResourceURL()
    {
        return _resourceURL;
    }

    public void setResourceURL(String s)
    {
        _resourceURL = s;
    }

    public MIMEType getMIMETypeRef()
    {
        return _mimeType;
    }

    public void setMIMETypeRef(MIMEType mt)
    {
        _mimeType = mt;
    }

    public ResourceReference getResourceReferenceRef()
    {
        return _rr;
    }

    public void setResourceReferenceRef(ResourceReference rr)
    {
        _rr = rr;
    }

    /** The entity of the linked map to show first, or null. */
    public ObjectId getFocusId()
    {
        return _focusId;
    }

    public void setFocusId(ObjectId id)
    {
        _focusId = id;
    }

    protected void copyRelationsTo(Entity copy, Hashtable ht)
    {
        ResourceLink c = (ResourceLink)copy;
        // copied is given the owning group and the paste table.
        c._rg = (ResourceGroup)copied(_rg, ht);
        for (Enumeration e = c._htGraphicalReps.elements(); e.hasMoreElements();) {
            GraphicalResourceLink grl = (GraphicalResourceLink)e.nextElement();
            // When the group maps to a different copy, each graphical rep of this link is pointed
            // at that copy's graphical group in the same container.
            if (c._rg != null && c._rg != _rg) grl.setGraphicalResourceGroupRef((GraphicalResourceGroup)c._rg.rep(grl.getGraphicalContainerId()));
        }
    }

    protected void saveRefIds(Entity copy)
    {
        ResourceLink c = (ResourceLink)copy;
        if (_rg != null) c._htRefIds.put("group", _rg.getId());
        // Dropped from the copy, so only the saved id remains until convertIDsToRefs.
        c._rg = null;
    }

    protected void convertIDsToRefs(Hashtable ht, Vector vBad, GraphicalEntity owner)
    {
        // A no-op without saved ids; the table is cleared afterwards, so a second call changes
        // nothing.
        if (_htRefIds == null) return;
        _rg = (ResourceGroup)resolve(_htRefIds.get("group"), ht, vBad, owner);
        _htRefIds = null;
    }

    protected void addRefs(LinkedHashMap m)
    {
        super.addRefs(m);
        // The group goes in after Entity's own entries.
        if (_rg != null) m.put("ref.group", _rg);
    }
}

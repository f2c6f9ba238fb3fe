/*
 * Holds a concept map's entities in five vectors, one per kind, along with its resource info and
 * its header and footer text. Every add goes through add, which skips an entity already held and
 * points a Node back at this map. The getters enumerate clones, so entities can be added or
 * removed during iteration without disturbing it. addRefs lists concepts, linking phrases,
 * connections, generic entities and the resource info under "ref." keys for getKeys and getValues,
 * and leaves the transient entities out.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A concept map: its concepts, linking phrases and connections, entities of other kinds
 * (generic ones), and transient entities, which are shown but never saved. Its one graphical
 * representation is a GraphicalConceptMap.
 */
public class ConceptMap extends Resource
{
    protected Vector _vConcepts = new Vector(11);
    protected Vector _vLinkingPhrases = new Vector(11);
    protected Vector _vConnections = new Vector(11);
    protected Vector _vGenericEntities = new Vector(1);
    /**
     * GraphicalConceptMap puts these in its draw order, but addRefs leaves them out.
     */
    protected Vector _vTransientEntities = new Vector(1);
    protected ResourceInfo _resourceInfo = null;
    protected String _header = null;
    protected String _footer = null;

    public ConceptMap()
    {
        super();
    }

    public ConceptMap(ObjectId id)
    {
        super(id);
    }

    public ResourceInfo getResourceInfoRef()
    {
        return _resourceInfo;
    }

    public void setResourceInfoRef(ResourceInfo ri)
    {
        _resourceInfo = ri;
    }

    public String getHeaderText()
    {
        return _header;
    }

    public void setHeaderText(String s)
    {
        _header = s;
    }

    public String getFooterText()
    {
        return _footer;
    }

    public void setFooterText(String s)
    {
        _footer = s;
    }

    protected void add(Vector v, Entity e)
    {
        // Adding the same entity twice keeps one entry, but a Node is pointed at this map again on
        // every call.
        if (!v.contains(e)) v.add(e);
        // Entities that are not Nodes get no reference back to the map.
        if (e instanceof Node) ((Node)e).setConceptMapRef(this);
    }

    public void addConceptRef(Concept c)
    {
        add(_vConcepts, c);
    }

    public void addLinkingPhraseRef(LinkingPhrase lp)
    {
        add(_vLinkingPhrases, lp);
    }

    public void addConnectionRef(Connection c)
    {
        add(_vConnections, c);
    }

    public void addGenericEntityRef(Entity e)
    {
        add(_vGenericEntities, e);
    }

    /** Adds an entity that is shown with the map but not saved with it. */
    public void addTransientEntityRef(Entity e)
    {
        add(_vTransientEntities, e);
    }

    public boolean containsGenericEntityRef(ObjectId id)
    {
        return Node.findById(_vGenericEntities, id) != null;
    }

    public boolean containsTransientEntityRef(ObjectId id)
    {
        return Node.findById(_vTransientEntities, id) != null;
    }

    public Enumeration getConceptRefs()
    {
        // The enumeration is over a clone, so adding or removing entities while iterating does not
        // disturb it.
        return ((Vector)_vConcepts.clone()).elements();
    }

    public Enumeration getLinkingPhraseRefs()
    {
        return ((Vector)_vLinkingPhrases.clone()).elements();
    }

    public Enumeration getConnectionRefs()
    {
        return ((Vector)_vConnections.clone()).elements();
    }

    public Enumeration getGenericEntityRefs()
    {
        return ((Vector)_vGenericEntities.clone()).elements();
    }

    public Enumeration getTransientEntityRefs()
    {
        return ((Vector)_vTransientEntities.clone()).elements();
    }

    public void removeConcept(ObjectId id)
    {
        Node.removeById(_vConcepts, id);
    }

    public void removeLinkingPhrase(ObjectId id)
    {
        Node.removeById(_vLinkingPhrases, id);
    }

    public void removeConnection(ObjectId id)
    {
        Node.removeById(_vConnections, id);
    }

    public void removeGenericEntity(ObjectId id)
    {
        Node.removeById(_vGenericEntities, id);
    }

    /** @throws NoSuchElementException when id is not a transient entity of this map */
    public void removeTransientEntity(ObjectId id)
    {
        // Unlike the other remove methods, a missing id is an error here; this relies on
        // removeById returning false when nothing was removed.
        if (!Node.removeById(_vTransientEntities, id)) throw new NoSuchElementException("No transient entity " + id);
    }

    public Boolean removeTrans(String key)
    {
        // Narrows the inherited result to Boolean: a missing key gives null, and a stored value of
        // another type makes the cast throw ClassCastException.
        return (Boolean)super.removeTrans(key);
    }

    /** Lets go of all the map's entities and representations. */
    public void removeAllData()
    {
        // Only the entity lists and the map's own representations are cleared; the header, footer
        // and resource info are kept.
        _vConcepts.clear();
        _vLinkingPhrases.clear();
        _vConnections.clear();
        _vGenericEntities.clear();
        _vTransientEntities.clear();
        removeAllGraphicalReps();
    }

    protected void addRefs(LinkedHashMap m)
    {
        // The map's representations come first, under "ref.ge." keys from Entity; each entity list
        // then gets its own prefix, and the resource info appears only when set.
        super.addRefs(m);
        Node.addAll(m, "ref.concept.", _vConcepts);
        Node.addAll(m, "ref.lp.", _vLinkingPhrases);
        Node.addAll(m, "ref.connection.", _vConnections);
        Node.addAll(m, "ref.generic.", _vGenericEntities);
        if (_resourceInfo != null) m.put("ref.resourceinfo", _resourceInfo);
    }
}

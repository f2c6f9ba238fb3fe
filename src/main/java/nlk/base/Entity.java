package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;

/**
 * A thing of a concept map. It may be shown in several graphical concept maps; it keeps one
 * graphical representation per graphical map, by the graphical map's id.
 */
public class Entity extends BaseStorableObject
{
    /**
     * Keyed by the graphical concept map's ObjectId, so the entity has at most one representation
     * per map.
     */
    protected Hashtable _htGraphicalReps = new Hashtable(2);
    protected ObjectId _selectedRepId = null;
    /** On a clone made for undo: the ids of the objects it refers to, by reference name. */
    protected transient Hashtable _htRefIds = null;

    public Entity()
    {
        super();
    }

    public Entity(ObjectId id)
    {
        super(id);
    }

    public Object getIdNonTransient()
    {
        return _id;
    }

    /**
     * Makes ge this entity's representation in gcm (and gcm ge's container).
     * @throws DuplicateElementXcp when the entity already has a representation in gcm
     */
    public void addGraphicalRepRef(GraphicalConceptMap gcm, GraphicalEntity ge) throws DuplicateElementXcp
    {
        ObjectId key = gcm.getId();
        // An entity cannot have two representations in the same graphical map.
        if (_htGraphicalReps.containsKey(key))
            throw new DuplicateElementXcp("Entity " + _id + " is already shown in " + key);
        _htGraphicalReps.put(key, ge);
        // The first map added becomes the selected one and stays selected while its representation
        // is kept.
        if (_selectedRepId == null || !_htGraphicalReps.containsKey(_selectedRepId)) _selectedRepId = key;
        ge.setContainer(gcm);
    }

    public GraphicalEntity getGraphicalRepRef(ObjectId gcmId) throws ItemNotFoundXcp
    {
        // A null map id counts as "not shown" and is not looked up.
        GraphicalEntity ge = (gcmId == null) ? null : (GraphicalEntity)_htGraphicalReps.get(gcmId);
        if (ge == null) throw new ItemNotFoundXcp("Entity " + _id + " is not shown in " + gcmId);
        return ge;
    }

    /** The representation in the map the entity was first shown in (null when none). */
    public GraphicalEntity getSelectedGraphicalRepRef()
    {
        if (_selectedRepId != null && _htGraphicalReps.containsKey(_selectedRepId))
            return (GraphicalEntity)_htGraphicalReps.get(_selectedRepId);
        // When the selected representation is gone, any remaining one is returned, in hashtable
        // order.
        Enumeration e = _htGraphicalReps.elements();
        return e.hasMoreElements() ? (GraphicalEntity)e.nextElement() : null;
    }

    public Enumeration getGraphicalRepRefs()
    {
        return new Vector(_htGraphicalReps.values()).elements();
    }

    public void removeAllGraphicalReps()
    {
        _htGraphicalReps.clear();
        _selectedRepId = null;
    }

    /**
     * Moves the representation kept for the map oldGcmId to gcm.
     * @throws DuplicateElementXcp when the entity already has another representation in gcm
     */
    public void replaceGraphicalRep(ObjectId oldGcmId, GraphicalConceptMap gcm) throws DuplicateElementXcp
    {
        GraphicalEntity ge = (GraphicalEntity)_htGraphicalReps.get(oldGcmId);
        // When nothing is kept for oldGcmId, there is no change and no error.
        if (ge == null) return;
        Object there = _htGraphicalReps.get(gcm.getId());
        // Moving onto the same representation is allowed; a different representation already in
        // gcm is not.
        if (there != null && there != ge)
            throw new DuplicateElementXcp("Entity " + _id + " is already shown in " + gcm.getId());
        _htGraphicalReps.remove(oldGcmId);
        _htGraphicalReps.put(gcm.getId(), ge);
        _selectedRepId = gcm.getId();
        ge.setContainer(gcm);
    }

    /**
     * A copy with a new id, and copies of its representations. ht maps the ids of entities
     * already copied in the same operation to their copies, so that copies refer to copies;
     * a second call for the same entity returns the first copy.
     */
    public Entity copyForGUICutCopyPaste(Hashtable ht)
    {
        if (ht == null) ht = new Hashtable(11);
        // The memo is checked first, so an entity reached twice through references, such as a node
        // shared by two connections, is copied once.
        Entity c = (Entity)ht.get(_id);
        if (c != null) return c;
        c = cloneEntity();
        c._id = new ObjectId();
        // The copy is registered before its representations and relations are copied, so
        // references that lead back to this entity get this copy instead of recursing without end.
        ht.put(_id, c);
        for (Enumeration e = _htGraphicalReps.keys(); e.hasMoreElements();) {
            ObjectId key = (ObjectId)e.nextElement();
            // Representation copies keep the original's graphical map ids as keys.
            GraphicalEntity ge = ((GraphicalEntity)_htGraphicalReps.get(key)).cloneFor(c);
            c._htGraphicalReps.put(key, ge);
        }
        copyRelationsTo(c, ht);
        return c;
    }

    /** Sets the copy's references (to copies where ht has them); subclasses extend. */
    protected void copyRelationsTo(Entity c, Hashtable ht)
    {
    }

    /** The copy of entity e made in this operation, or e itself. */
    protected static Entity copied(Entity e, Hashtable ht)
    {
        if (e == null) return null;
        // Entities not copied in this operation are referred to as they are, not duplicated.
        Entity c = (Entity)ht.get(e.getId());
        return c == null ? e : c;
    }

    /** A shallow clone with the same id, no representations and its own persistent values. */
    protected Entity cloneEntity()
    {
        try {
            Entity c = (Entity)clone();
            // The clone gets a fresh representation table; _selectedRepId is copied as it was.
            c._htGraphicalReps = new Hashtable(2);
            c._htRefIds = null;
            return c;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since BaseStorableObject is Cloneable; wrapping it spares callers a
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    /** The representation this copy has for gcmId (copies share the original's map ids). */
    protected GraphicalEntity rep(ObjectId gcmId)
    {
        return gcmId == null ? null : (GraphicalEntity)_htGraphicalReps.get(gcmId);
    }

    /**
     * A clone with the same id whose references to other objects are replaced by their ids
     * (for undo); ge is the clone of the representation, which the clone keeps.
     */
    protected Entity cloneConvertRefsToIDs(ObjectId gcmId, GraphicalEntity ge)
    {
        Entity c = cloneEntity();
        // The table must exist before saveRefIds, which writes into it.
        c._htRefIds = new Hashtable(5);
        saveRefIds(c);
        // The clone keeps only the given representation, under gcmId, and that representation is
        // selected.
        c._htGraphicalReps.put(gcmId, ge);
        c._selectedRepId = gcmId;
        return c;
    }

    /** Records this entity's references as ids in the clone c and clears them there. */
    protected void saveRefIds(Entity c)
    {
    }

    /** Resolves the ids recorded by saveRefIds through ht (id string to object). */
    protected void convertIDsToRefs(Hashtable ht, Vector vBad, GraphicalEntity owner)
    {
    }

    protected static Vector ids(Vector v)
    {
        Vector ids = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) ids.add(((StorableObject)v.elementAt(i)).getId());
        return ids;
    }

    /** The object with id in ht; a missing one puts owner in vBad. */
    protected static Object resolve(Object id, Hashtable ht, Vector vBad, Object owner)
    {
        if (id == null) return null;
        // ht is keyed by id strings, not by ObjectIds.
        Object o = ht.get(id.toString());
        // owner is added at most once, however many of its ids are missing.
        if (o == null && vBad != null && !vBad.contains(owner)) vBad.add(owner);
        return o;
    }

    protected Vector resolveAll(String key, Hashtable ht, Vector vBad, Object owner)
    {
        Vector v = new Vector(3);
        // key holds a Vector of ids, as built by ids(); ids that cannot be resolved are dropped
        // from the result.
        Vector ids = (_htRefIds == null) ? null : (Vector)_htRefIds.get(key);
        if (ids == null) return v;
        for (int i = 0; i < ids.size(); i++) {
            Object o = resolve(ids.elementAt(i), ht, vBad, owner);
            if (o != null) v.add(o);
        }
        return v;
    }

    protected void addRefs(LinkedHashMap m)
    {
        for (Enumeration e = _htGraphicalReps.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Each representation is stored under "ref.ge." followed by its graphical map's id.
            m.put("ref.ge." + key, _htGraphicalReps.get(key));
        }
    }
}

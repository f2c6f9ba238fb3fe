/*
 * Describes a stored resource and keeps two forms of it in step: typed fields for code to use and
 * the inherited key table that is saved. updateHashtable writes every field into the table under
 * the names in FIELDS, and updateTransients reads them back, so a changed field reaches the table
 * only after updateHashtable runs. The resource id is the object's own id, so setNewResourceId
 * changes getId too.
 */
package nlk.base;

import java.util.Locale;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * What is known about a stored resource: its id (getId() is the resource id), name, type,
 * people, dates, size and where it is (cached server and folder ids).
 */
public class ResourceInfo extends BaseStorableObject
{
    protected String _name;
    protected String _description;
    protected MIMEType _mimeType;
    protected String _otherTypeInfo = null;
    /**
     * Three slots each, name, email and organization; the first constructor fills only the name
     * slot of owner and creator.
     */
    protected String[] _owner = new String[3];
    protected String[] _creator = new String[3];
    protected String[] _author = new String[3];
    protected ObjectId _serverId = null;
    protected ObjectId _projectId = null;
    protected Vector _vKeywords = null;
    protected ExtDate _added = null;
    protected ExtDate _modified = null;
    protected Locale _locale = null;
    /**
     * Stays -1 until a size is set.
     */
    protected long _size = -1;

    public ResourceInfo(String name, String description, String owner, String creator, MIMEType mimeType)
    {
        super();
        _name = name;
        _description = description;
        _owner[0] = owner;
        _creator[0] = creator;
        _mimeType = mimeType;
    }

    /** The info of the map cm (which then refers to it). */
    public ResourceInfo(ConceptMap cm, String name, String description, String creator, String user, MIMEType mimeType)
    {
        // The owner slot gets the user and the creator slot the creator.
        this(name, description, user, creator, mimeType);
        // Ties the map to this info when a map is given; with a null map only the info is built.
        if (cm != null) cm.setResourceInfoRef(this);
    }

    public ObjectId getResourceId()
    {
        return _id;
    }

    public void setNewResourceId(ObjectId id)
    {
        // Replaces the object's own id, the same one getId returns.
        _id = id;
    }

    public String getResourceName()
    {
        return _name;
    }

    public String getResourceDescription()
    {
        return _description;
    }

    public MIMEType getResourceMIMETypeRef()
    {
        return _mimeType;
    }

    public void setResourceMIMETypeRef(MIMEType mt)
    {
        _mimeType = mt;
    }

    public String getResourceOtherTypeInfo()
    {
        return _otherTypeInfo;
    }

    public void setResourceOtherTypeInfo(String s)
    {
        _otherTypeInfo = s;
    }

    /** Name, email, organization. */
    public String[] getResourceOwnerInfo()
    {
        return _owner;
    }

    public void setResourceOwnerInfo(String name, String email, String org)
    {
        _owner = new String[] {name, email, org};
    }

    public String[] getResourceCreatorInfo()
    {
        return _creator;
    }

    public void setResourceCreatorInfo(String name, String email, String org)
    {
        _creator = new String[] {name, email, org};
    }

    public String[] getResourceAuthorInfo()
    {
        return _author;
    }

    public void setResourceAuthorInfo(String name, String email, String org)
    {
        _author = new String[] {name, email, org};
    }

    public void cacheServerId(ObjectId id)
    {
        _serverId = id;
    }

    public ObjectId getCachedServerId()
    {
        return _serverId;
    }

    public void cacheProjectId(ObjectId id)
    {
        _projectId = id;
    }

    public ObjectId getCachedProjectId()
    {
        return _projectId;
    }

    public Vector getKeywords()
    {
        return _vKeywords;
    }

    public void setKeywords(Vector keywords)
    {
        _vKeywords = keywords;
    }

    public ExtDate getTimeResourceAddedRef()
    {
        return _added;
    }

    public void setTimeResourceAddedRef(ExtDate d)
    {
        _added = d;
    }

    public ExtDate getTimeResourceModifiedRef()
    {
        return _modified;
    }

    public void setTimeResourceModifiedRef(ExtDate d)
    {
        _modified = d;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    public void setLocale(Locale locale)
    {
        _locale = locale;
    }

    /** Size in bytes, -1 when unknown. */
    public long getResourceSize()
    {
        return _size;
    }

    public void setResourceSize(long size)
    {
        _size = size;
    }

    /**
     * Each name lines up by position with a value in updateHashtable's vals array, so the two must
     * keep the same order and length.
     */
    private static final String[] FIELDS = {"name", "description", "mimetype", "othertype", "owner", "creator",
                                            "author", "serverid", "projectid", "keywords", "added", "modified",
                                            "locale", "size"};

    /** Copies the fields into the table (the table is what is saved). */
    public void updateHashtable()
    {
        // The MIME type is saved as its "major/minor" string and the size boxed as a Long, e.g.
        // 2048 becomes Long 2048.
        Object[] vals = {_name, _description, _mimeType == null ? null : _mimeType.toString(), _otherTypeInfo,
                         _owner, _creator, _author, _serverId, _projectId, _vKeywords, _added, _modified,
                         _locale, Long.valueOf(_size)};
        for (int i = 0; i < FIELDS.length; i++) put(FIELDS[i], vals[i]);
    }

    /** Sets the fields from the table, as updateHashtable wrote it. */
    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        // An empty table leaves every field as it is, as for an object never filled from storage.
        if (_ht.isEmpty()) return;
        _name = (String)get("name");
        _description = (String)get("description");
        String mt = (String)get("mimetype");
        if (mt != null) {
            int idx = mt.indexOf('/');
            // Splits at the first slash of the saved "major/minor" string, e.g. "text/html" gives
            // "text" and "html"; unlike MIMEType's String constructor, the parts are not trimmed.
            _mimeType = new MIMEType(mt.substring(0, idx), mt.substring(idx + 1));
        }
        _otherTypeInfo = (String)get("othertype");
        // The people arrays, and the size below, keep their current values when their key is
        // missing, while the other fields become null.
        if (get("owner") != null) _owner = (String[])get("owner");
        if (get("creator") != null) _creator = (String[])get("creator");
        if (get("author") != null) _author = (String[])get("author");
        _serverId = (ObjectId)get("serverid");
        _projectId = (ObjectId)get("projectid");
        _vKeywords = (Vector)get("keywords");
        _added = (ExtDate)get("added");
        _modified = (ExtDate)get("modified");
        _locale = (Locale)get("locale");
        if (get("size") != null) _size = ((Long)get("size")).longValue();
    }
}

/*
 * Parses and prints a three-part reference to a stored resource: a server id, a project id and a
 * resource id, each held as an ObjectId. The string constructor reads the same "key=value;" form
 * that toString writes. equals and hashCode both work on that printed form, so two references are
 * equal when their printed forms match.
 */
package nlk.base;

import java.io.Serializable;

import nlk.exception.InvalidParameterXcp;

/**
 * Where a stored resource is: its server, its folder (project) and its own id, written
 * "serverId=..;projectId=..;resourceId=..;".
 */
public class ResourceReference implements Serializable
{
    protected ObjectId _serverId;
    protected ObjectId _projectId;
    protected ObjectId _resourceId;

    public ResourceReference(String pis) throws InvalidParameterXcp
    {
        if (pis == null) throw new InvalidParameterXcp("No resource reference");
        // Parts without '=' are skipped, keys other than the three are ignored, and a repeated key
        // keeps its last value; keys and values are trimmed, so "serverId = a ;
        // projectId=b;resourceId=c" still parses.
        String[] parts = pis.split(";");
        for (int i = 0; i < parts.length; i++) {
            int idx = parts[i].indexOf('=');
            if (idx < 0) continue;
            String key = parts[i].substring(0, idx).trim();
            ObjectId val = new ObjectId(parts[i].substring(idx + 1).trim());
            if (key.equals("serverId")) _serverId = val;
            else if (key.equals("projectId")) _projectId = val;
            else if (key.equals("resourceId")) _resourceId = val;
        }
        // All three ids must be present, so a string naming only serverId and projectId fails
        // here.
        if (_serverId == null || _projectId == null || _resourceId == null)
            throw new InvalidParameterXcp("Incomplete resource reference: " + pis);
    }

    /**
     * Ids are stored as given with no check, and a null id prints as "null" in toString.
     */
    public ResourceReference(ObjectId serverId, ObjectId projectId, ObjectId resourceId)
    {
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
    }

    public ObjectId getServerId()
    {
        return _serverId;
    }

    public ObjectId getProjectId()
    {
        return _projectId;
    }

    public ObjectId getResourceId()
    {
        return _resourceId;
    }

    public String toString()
    {
        return "serverId=" + _serverId + ";projectId=" + _projectId + ";resourceId=" + _resourceId + ";";
    }

    public boolean equals(Object o)
    {
        // Equality rests on how ObjectId prints; an instance of a subclass with the same ids also
        // counts as equal.
        return (o instanceof ResourceReference) && toString().equals(o.toString());
    }

    public int hashCode()
    {
        // Hashes the same string that equals compares, so equal references get equal hash codes.
        return toString().hashCode();
    }
}

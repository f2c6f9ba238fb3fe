/*
 * Holds a MIME type as a major and a minor part, read from or printed as "major/minor"; equality
 * and hashing both go through the printed form ignoring case, so "Text/HTML" and "text/html" are
 * equal and hash alike.
 */
package nlk.base;

import java.io.Serializable;

import nlk.exception.InvalidParameterXcp;

/**
 * A MIME type "major/minor".
 */
public class MIMEType implements Serializable
{
    protected String _major;
    protected String _minor;

    public MIMEType(String major, String minor)
    {
        _major = major;
        _minor = minor;
    }

    /** Reads "major/minor". */
    public MIMEType(String type) throws InvalidParameterXcp
    {
        int idx = (type == null) ? -1 : type.indexOf('/');
        // Rejects null, no slash, a leading slash ("/html") or a trailing one ("text/");
        // "text/html" gives idx 4, major "text", minor "html".
        if (idx <= 0 || idx == type.length() - 1) throw new InvalidParameterXcp("Not a MIME type: " + type);
        _major = type.substring(0, idx).trim();
        _minor = type.substring(idx + 1).trim();
    }

    public MIMEType(MIMEType other)
    {
        _major = other._major;
        _minor = other._minor;
    }

    public String getMajorType()
    {
        return _major;
    }

    public String toString()
    {
        return _major + "/" + _minor;
    }

    public boolean equals(Object o)
    {
        return (o instanceof MIMEType) && toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode()
    {
        return toString().toLowerCase().hashCode();
    }
}

package nlk.acl.directory;

import java.util.Hashtable;

/**
 * The criteria of a principal search, by key: "userType" ("all", "individual" or "group") and
 * "userId" (a name the principal goes by).
 */
public class SearchFilter
{

    public boolean containsKey(String key)
    {
        return _criteria.containsKey(key);
    }

    public String get(String key)
    {
        // Null when the key is absent.
        return _criteria.get(key);
    }

    public void put(String key, String value)
    {
        // Hashtable throws a NullPointerException for a null key or value.
        _criteria.put(key, value);
    }

    private Hashtable<String, String> _criteria = new Hashtable<String, String>();
}

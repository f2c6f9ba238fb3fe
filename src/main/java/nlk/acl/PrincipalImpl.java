package nlk.acl;

import java.security.Principal;

/**
 * A principal known by its name.
 */
public class PrincipalImpl implements Principal
{

    public PrincipalImpl(String name)
    {
        // The name is kept as given; getName returns it unchanged.
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    private String _name;
}

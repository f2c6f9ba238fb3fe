package nlk.acl.directory;

/**
 * No user or group of the given name is in the directory.
 */
public class PrincipalNotFoundXcp extends Exception
{

    public PrincipalNotFoundXcp(String name)
    {
        // The name not found becomes the exception's message.
        super(name);
    }
}

package nlk.acl.directory;

/**
 * A user directory could not do what was asked.
 */
public class DirectoryXcp extends Exception
{

    public DirectoryXcp(String msg)
    {
        // msg is the message that getMessage returns.
        super(msg);
    }
}

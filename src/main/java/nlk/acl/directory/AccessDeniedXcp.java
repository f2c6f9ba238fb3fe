package nlk.acl.directory;

/**
 * The directory refused the credentials or the operation.
 */
public class AccessDeniedXcp extends DirectoryXcp
{

    public AccessDeniedXcp(String msg)
    {
        // msg is the message that getMessage returns.
        super(msg);
    }
}

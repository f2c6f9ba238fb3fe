package nlk.exception.resio;

/**
 * A resource could not be read or written.
 */
public class ResioXcp extends Exception
{
    public ResioXcp()
    {
        super();
    }

    public ResioXcp(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public ResioXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}

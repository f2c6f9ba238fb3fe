/*
 * A checked exception with no state beyond an optional message.
 */
package nlk.exception;

public class VersionMismatchXcp extends Exception
{
    public VersionMismatchXcp()
    {
        super();
    }

    public VersionMismatchXcp(String msg)
    {
        super(msg);
    }
}

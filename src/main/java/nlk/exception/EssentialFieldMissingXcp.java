/*
 * A checked exception with no state beyond an optional message.
 */
package nlk.exception;

public class EssentialFieldMissingXcp extends Exception
{
    public EssentialFieldMissingXcp()
    {
        super();
    }

    public EssentialFieldMissingXcp(String msg)
    {
        super(msg);
    }
}

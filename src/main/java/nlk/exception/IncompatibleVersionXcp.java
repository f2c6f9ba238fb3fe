/*
 * A checked exception with no state beyond an optional message.
 */
package nlk.exception;

public class IncompatibleVersionXcp extends Exception
{
    public IncompatibleVersionXcp()
    {
        super();
    }

    public IncompatibleVersionXcp(String msg)
    {
        super(msg);
    }
}

/*
 * A checked exception with no state beyond an optional message.
 */
package nlk.exception;

public class InvalidParameterXcp extends Exception
{
    public InvalidParameterXcp()
    {
        super();
    }

    public InvalidParameterXcp(String msg)
    {
        super(msg);
    }
}

/*
 * An exception extending GenericXcp that carries only an optional message.
 */
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class DuplicateElementXcp extends GenericXcp
{
    public DuplicateElementXcp()
    {
        super();
    }

    public DuplicateElementXcp(String msg)
    {
        super(msg);
    }
}

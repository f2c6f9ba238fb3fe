/*
 * An exception extending GenericXcp, built with or without a message.
 */
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class ItemNotFoundXcp extends GenericXcp
{
    public ItemNotFoundXcp()
    {
        super();
    }

    public ItemNotFoundXcp(String msg)
    {
        super(msg);
    }
}

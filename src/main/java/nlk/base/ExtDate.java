/*
 * A Date; the copying constructor takes the other date's time in milliseconds.
 */
package nlk.base;

import java.util.Date;

public class ExtDate extends Date
{
    public ExtDate()
    {
        super();
    }

    public ExtDate(Date d)
    {
        super(d.getTime());
    }
}

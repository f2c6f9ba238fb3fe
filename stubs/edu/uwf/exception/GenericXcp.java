/*
 * Stand-in for edu.uwf.exception.GenericXcp, the general exception of the maker's edu.uwf
 * library (not served by any registry): only what the project's files use.
 */
package edu.uwf.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GenericXcp extends Exception
{

    /** The stack trace of exc (with its causes), as printStackTrace writes it. */
    public static String getGenericStackTrace(Throwable exc)
    {
        StringWriter sw = new StringWriter();
        exc.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}

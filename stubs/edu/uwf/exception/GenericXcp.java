// Stand-in for edu.uwf.exception.GenericXcp of an outside library that no registry serves:
// the base exception of the program's own exceptions.
package edu.uwf.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.naming.NamingException;

public class GenericXcp extends Exception
{
    public GenericXcp()
    {
        super();
    }

    public GenericXcp(String msg)
    {
        super(msg);
    }

    public GenericXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The stack trace of a naming exception as text, followed by that of its root cause.
     */
    public static String getGenericStackTrace(NamingException ne)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ne.printStackTrace(pw);
        Throwable root = ne.getRootCause();
        if (root != null && root != ne.getCause()) {
            pw.println("Root cause:");
            root.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}

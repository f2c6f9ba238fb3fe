package nlk.acl.directory;

import java.util.Vector;

/**
 * A search reached the directory's result limit; it holds the results found up to the limit.
 */
public class TooManyResultsXcp extends DirectoryXcp
{

    public TooManyResultsXcp(Vector results)
    {
        // results must not be null: its size goes into the message.
        super("too many results, stopped after " + results.size());
        _results = results;
    }

    private Vector _results;
}

package nlk.acl.directory;

/**
 * Describes the search filters a user directory accepts.
 */
public class SearchFilterInfo
{
}

package nlk.acl.directory;

/**
 * A directory of users and groups: it authenticates users and finds principals.
 */
public interface UserDirectory
{
}

package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A group of principals: the project's own form of java.security.acl.Group, which left the JDK in
 * Java 14, with the same four members.
 */
public interface Group extends Principal
{

    /** Adds a member; false when it already was one. */
    public boolean addMember(Principal user);

    /** Removes a member; false when it was none. */
    public boolean removeMember(Principal user);

    /**
     * Whether member belongs to the group; the implementation decides how names compare.
     */
    public boolean isMember(Principal member);

    /**
     * The current members, each one once.
     */
    public Enumeration<? extends Principal> members();
}

/* Stand-in for Jenkins: access control; SYSTEM is the identity that may see everything. */
package hudson.security;

import org.acegisecurity.Authentication;

public abstract class ACL {
    public static final Authentication SYSTEM = new Authentication() { };
}

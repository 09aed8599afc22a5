/* Stand-in for Jenkins: a job; it asks Jenkins for the current user's permissions. */
package hudson.model;

import hudson.security.Permission;

import jenkins.model.Jenkins;

public interface Item {
    Permission EXTENDED_READ = new Permission("Item.ExtendedRead");

    /**
     * Ignores this item and asks the controller, where Jenkins checks each item's own ACL.
     */
    default boolean hasPermission(Permission permission) {
        return Jenkins.get().hasPermission(permission);
    }
}

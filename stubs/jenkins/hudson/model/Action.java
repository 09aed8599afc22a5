/* Stand-in for Jenkins: something attached to a build, with its own page. */
package hudson.model;

public interface Action {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}

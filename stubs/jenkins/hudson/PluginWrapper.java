/* Stand-in for Jenkins: an installed plugin's manifest. */
package hudson;

public abstract class PluginWrapper {
    public abstract String getVersion();
}

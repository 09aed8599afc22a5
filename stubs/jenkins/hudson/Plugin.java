/* Stand-in for Jenkins: an installed plugin; the stand-in has no plugin manager, so none is found. */
package hudson;

public abstract class Plugin {
    public abstract PluginWrapper getWrapper();
}

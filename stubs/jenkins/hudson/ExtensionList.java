/* Stand-in for Jenkins: the registered extensions of a type, each created on first use. */
package hudson;

import jenkins.model.Jenkins;

public final class ExtensionList<T> {
    public <U extends T> U get(Class<U> type) {
        return Jenkins.get().getExtension(type);
    }
}

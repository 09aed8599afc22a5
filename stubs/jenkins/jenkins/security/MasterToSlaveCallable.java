/* Stand-in for Jenkins: work that the controller sends to an agent over its channel. */
package jenkins.security;

import java.io.Serializable;

public abstract class MasterToSlaveCallable<V, T extends Throwable> implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract V call() throws T;
}

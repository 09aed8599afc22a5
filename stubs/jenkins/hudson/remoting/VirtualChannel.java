/* Stand-in for Jenkins remoting: the channel to an agent; callables run in this JVM. */
package hudson.remoting;

import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

public interface VirtualChannel {
    default <V, T extends Throwable> V call(MasterToSlaveCallable<V, T> callable)
            throws IOException, T, InterruptedException {
        // The callable is never serialized, unlike over a real channel.
        return callable.call();
    }
}

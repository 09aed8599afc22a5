/* Stand-in for Jenkins (credentials plugin): a stored credential, known by its id. */
package com.cloudbees.plugins.credentials;

public interface Credentials {
    String getId();
}

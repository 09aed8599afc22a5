/* Stand-in for Jenkins (credentials plugin): selects credentials. */
package com.cloudbees.plugins.credentials;

public interface CredentialsMatcher {
    boolean matches(Credentials item);
}

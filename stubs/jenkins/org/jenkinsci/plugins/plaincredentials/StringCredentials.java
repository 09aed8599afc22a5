/* Stand-in for Jenkins (plain-credentials plugin): a Secret text credential. */
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.Credentials;

import hudson.util.Secret;

public interface StringCredentials extends Credentials {
    Secret getSecret();
}

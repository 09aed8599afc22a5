/* Stand-in for Jenkins (plain-credentials plugin): a stored Secret text credential. */
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public class StringCredentialsImpl implements StringCredentials {
    private final String id;
    private final Secret secret;

    /**
     * Jenkins' constructor also takes a scope and a description.
     */
    public StringCredentialsImpl(String id, Secret secret) {
        this.id = id;
        this.secret = secret;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Secret getSecret() {
        return secret;
    }
}

/* Stand-in for Jenkins (credentials plugin): the system credentials store. */
package com.cloudbees.plugins.credentials;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

public class SystemCredentialsProvider {
    private final List<Credentials> credentials = new ArrayList<>();

    public static SystemCredentialsProvider getInstance() {
        return Jenkins.get().getExtension(SystemCredentialsProvider.class);
    }

    public List<Credentials> getCredentials() {
        return credentials;
    }
}

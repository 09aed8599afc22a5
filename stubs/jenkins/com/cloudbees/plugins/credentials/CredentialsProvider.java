/* Stand-in for Jenkins (credentials plugin): finds the credentials in the system store. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.security.Permission;

import java.util.ArrayList;
import java.util.List;

import org.acegisecurity.Authentication;

public abstract class CredentialsProvider {
    public static final Permission USE_ITEM = new Permission("Credentials.UseItem");

    /** The stored credentials of the asked type; the stand-in's store has one global domain. */
    public static <C extends Credentials> List<C> lookupCredentials(
            Class<C> type, Item item, Authentication authentication, List<DomainRequirement> requirements) {
        List<C> result = new ArrayList<>();
        for (Credentials c : SystemCredentialsProvider.getInstance().getCredentials()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            }
        }
        return result;
    }
}

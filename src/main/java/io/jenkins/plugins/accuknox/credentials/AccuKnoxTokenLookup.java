/*
 * Finds the Jenkins string credential that holds the AccuKnox token and builds the dropdown that
 * config forms use to pick one. find reads the secret with system rights in the item's context,
 * and fillItems lists the credentials with those same system rights, so the form shows what find
 * can resolve. Callers without the needed permission get a dropdown that holds only the value
 * already saved, so the stored id is kept without showing any other credentials.
 */
package io.jenkins.plugins.accuknox.credentials;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.util.ListBoxModel;

import java.util.Collections;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Looks up the AccuKnox token credentials and builds the matching config form dropdown.
 *
 * <ul>
 *   <li>{@link #find(String, Item)} reads via {@link ACL#SYSTEM} in the given item context.</li>
 *   <li>{@link #fillItems(Item, String)} uses {@link ACL#SYSTEM} for enumeration and gates on
 *       {@link Jenkins#ADMINISTER} (or the context permissions) so only permitted users get
 *       the full dropdown.</li>
 * </ul>
 */
public final class AccuKnoxTokenLookup {

    /**
     * Only static helpers; never instantiated.
     */
    private AccuKnoxTokenLookup() {}

    /**
     * @param credentialsId the id of a Jenkins {@link StringCredentials} that holds the AccuKnox
     *                     token, or {@code null} / empty when none is configured.
     * @param context      the item passed through to {@link CredentialsProvider#lookupCredentials}
     *                     as the lookup context.
     * @return the plain-text secret, or {@code null} if no credential matched.
     */
    public static String find(String credentialsId, Item context) {
        // A missing or empty id returns null at once, without asking the credential providers.
        if (credentialsId == null || credentialsId.isEmpty()) {
            return null;
        }
        // ACL.SYSTEM: credentials visible in the given context are looked up with system rights.
        Iterable<StringCredentials> candidates = CredentialsProvider.lookupCredentials(
                StringCredentials.class,
                context,
                ACL.SYSTEM,
                Collections.emptyList());
        // Takes the first candidate whose id equals credentialsId; if two providers hold the same
        // id, the one returned first wins.
        StringCredentials c = CredentialsMatchers.firstOrNull(
                candidates, CredentialsMatchers.withId(credentialsId));
        // The decrypted token text, or null when no credential with that id is visible in the
        // context.
        return c != null ? c.getSecret().getPlainText() : null;
    }

    /**
     * Builds the empty entry + matching {@link StringCredentials} dropdown for a config form.
     * When the caller lacks any credential-related permission, only the current value is kept.
     */
    public static ListBoxModel fillItems(Item context, String currentId) {
        // The full result is an empty first entry, then every StringCredentials visible with
        // system rights (the empty URI requirement and the always matcher filter nothing), then
        // the current id if it is not already listed.
        StandardListBoxModel model = new StandardListBoxModel();
        // A null context means a controller-level form, such as the global config, where only
        // administrators get the full list.
        if (context == null) {
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                // Keeps just the stored id, so saving the form does not drop a value the user
                // cannot see.
                return model.includeCurrentValue(currentId);
            }
        } else if (!context.hasPermission(Item.EXTENDED_READ)
                && !context.hasPermission(CredentialsProvider.USE_ITEM)) {
            // Inside an item, either extended read or the credential-use permission is enough to
            // see the full list.
            return model.includeCurrentValue(currentId);
        }
        // Mirror the ACL.SYSTEM used by find(): if the server can see it, the form must surface it.
        return model
                .includeEmptyValue()
                .includeMatchingAs(
                        ACL.SYSTEM,
                        context,
                        StringCredentials.class,
                        URIRequirementBuilder.fromUri("").build(),
                        CredentialsMatchers.always())
                .includeCurrentValue(currentId);
    }
}

package io.jenkins.plugins.accuknox.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import hudson.model.Item;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.nio.file.Path;
import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccuKnoxTokenLookupTest {

    @TempDir
    Path root;

    @BeforeEach
    void storeToken() {
        Jenkins.reset(root.toFile());
        SystemCredentialsProvider.getInstance().getCredentials()
                .add(new StringCredentialsImpl("ak-token", Secret.fromString("s3cret")));
    }

    private static List<String> values(ListBoxModel model) {
        return model.stream().map(o -> o.value).toList();
    }

    @Test
    void dropdownListsTokensOnlyForPermittedUsers() {
        assertEquals(List.of("", "ak-token"), values(AccuKnoxTokenLookup.fillItems(null, null)));

        Item job = new Item() { };
        Jenkins.get().deny(Item.EXTENDED_READ, CredentialsProvider.USE_ITEM);
        assertEquals(List.of("old-id"), values(AccuKnoxTokenLookup.fillItems(job, "old-id")));

        Jenkins.get().deny(Jenkins.ADMINISTER);
        assertEquals(List.of("old-id"), values(AccuKnoxTokenLookup.fillItems(null, "old-id")));
    }

    @Test
    void findReturnsTheSecretOfItsId() {
        assertEquals("s3cret", AccuKnoxTokenLookup.find("ak-token", null));
        assertNull(AccuKnoxTokenLookup.find("unknown", null));
        assertNull(AccuKnoxTokenLookup.find("", null));
    }
}

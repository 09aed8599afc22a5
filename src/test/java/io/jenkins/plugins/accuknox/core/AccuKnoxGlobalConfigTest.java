package io.jenkins.plugins.accuknox.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.util.FormValidation;

import java.nio.file.Path;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.StandInRequest;

class AccuKnoxGlobalConfigTest {

    @TempDir
    Path root;

    @Test
    void systemPageSaveBindsSavesAndReloads() {
        Jenkins.reset(root.toFile());
        AccuKnoxGlobalConfig.get().configure(StandInRequest.create(), JSONObject.fromObject(
                "{endpoint: ' cspm.example.com ', credentialsId: 'ak-token', softFailDefault: true, skipToolInstallDefault: true}"));

        AccuKnoxGlobalConfig loaded = new AccuKnoxGlobalConfig();
        assertEquals("cspm.example.com", loaded.getEndpoint());
        assertEquals("ak-token", loaded.getCredentialsId());
        assertTrue(loaded.isSoftFailDefault());
        assertTrue(loaded.isSkipToolInstallDefault());
    }

    @Test
    void endpointCheckAndAdminOnlyDropdown() {
        Jenkins.reset(root.toFile());
        AccuKnoxGlobalConfig config = AccuKnoxGlobalConfig.get();
        assertEquals(FormValidation.Kind.WARNING, config.doCheckEndpoint(" ").kind);
        assertEquals(FormValidation.Kind.ERROR, config.doCheckEndpoint("https://cspm.example.com").kind);
        assertEquals(FormValidation.Kind.OK, config.doCheckEndpoint("cspm.example.com").kind);

        Jenkins.get().deny(Jenkins.ADMINISTER);
        assertThrows(SecurityException.class, () -> config.doFillCredentialsIdItems(null, null));
    }
}

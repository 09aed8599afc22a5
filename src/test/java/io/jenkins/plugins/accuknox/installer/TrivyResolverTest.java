package io.jenkins.plugins.accuknox.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.AbortException;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrivyResolverTest {

    @TempDir
    Path home;

    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void explicitPathThenAgentInstallThenAbortWithoutDownload() throws Exception {
        System.setProperty("user.home", home.toString());
        FilePath workspace = new FilePath(home.toFile());
        TaskListener listener = () -> System.out;
        Launcher launcher = new Launcher.LocalLauncher(listener);

        assertEquals("/opt/tools/trivy", TrivyResolver.resolveOrInstall(workspace, launcher, listener, "/opt/tools/trivy", false));

        AbortException e = assertThrows(AbortException.class,
                () -> TrivyResolver.resolveOrInstall(workspace, launcher, listener, null, false));
        assertTrue(e.getMessage().contains("Could not find the file-scanning binary"));

        File trivy = new File(home.toFile(), ".accuknox/bin/trivy");
        assertTrue(trivy.getParentFile().mkdirs() && trivy.createNewFile() && trivy.setExecutable(true));
        assertEquals(trivy.getAbsolutePath(), TrivyResolver.resolveOrInstall(workspace, launcher, listener, null, false));
    }
}

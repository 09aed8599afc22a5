package io.jenkins.plugins.accuknox.scanners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.Secret;

import io.jenkins.plugins.accuknox.core.AccuKnoxGlobalConfig;
import io.jenkins.plugins.accuknox.installer.CliInstaller;
import io.jenkins.plugins.accuknox.result.AccuKnoxBuildAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccuKnoxSecretStepTest {

    @TempDir
    Path tmp;

    private final String userHome = System.getProperty("user.home");
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Path workspace;
    private Run<?, ?> run;
    private AccuKnoxSecretStep step;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("user.home", tmp.resolve("home").toString());
        Jenkins.reset(tmp.resolve("jenkins").toFile());
        workspace = Files.createDirectories(tmp.resolve("workspace"));
        run = new Run<>(new Item() { }, tmp.resolve("build").toFile());
        step = new AccuKnoxSecretStep();
        step.setSkipUpload(true);
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /** Runs the step as a build does and returns its log. */
    private String perform() throws Exception {
        log.reset();
        TaskListener listener = () -> new PrintStream(log, true);
        EnvVars env = new EnvVars(System.getenv());
        env.put("SRC_DIR", "src");
        try {
            step.perform(run, new FilePath(workspace.toFile()), env, new Launcher.LocalLauncher(listener), listener);
        } finally {
            System.out.print(log);
        }
        return log.toString();
    }

    private boolean resultsLeftInWorkspace() throws Exception {
        try (var files = Files.list(workspace)) {
            return files.anyMatch(p -> p.getFileName().toString().matches("results\\.jsonl|\\.accuknox-results-.*"));
        }
    }

    @Test
    void secretScanArchivesRecordsAndGatesOnSeverity() throws Exception {
        Files.createDirectories(workspace.resolve("src"));
        Files.writeString(workspace.resolve("src/app.properties"), "aws.key=AKIAIOSFODNN7EXAMPLE\n");

        step.setSecretCommand("filesystem ${SRC_DIR}");
        String out = perform();
        assertTrue(out.contains("--command filesystem src"), out);
        assertTrue(out.contains("[accuknox] Soft-fail: findings any of [HIGH,CRITICAL] \u2014 HIGH=1"), out);
        assertFalse(resultsLeftInWorkspace());

        step.setSoftFail(false);
        AbortException e = assertThrows(AbortException.class, this::perform);
        assertEquals("[accuknox] Build failed: findings any of [HIGH,CRITICAL] \u2014 HIGH=1", e.getMessage());

        File archive = run.getArtifactsDir();
        assertTrue(new File(archive, "accuknox-secret-results.jsonl").isFile());
        assertTrue(new File(archive, "accuknox-secret-2-results.jsonl").isFile());
        AccuKnoxBuildAction action = run.getAction(AccuKnoxBuildAction.class);
        assertEquals(2, action.getEntries().size());
        assertEquals(AccuKnoxScannerBase.ScanType.SECRET, action.getEntries().get(1).getType());
        assertEquals("accuknox-secret-2-results.jsonl", action.getEntries().get(1).getArtifactName());

        step.setSeverityThreshold("critical");
        step.setKeepResults(true);
        assertTrue(perform().contains("[accuknox] CLI exit code was 1 but findings HIGH=1 do not match threshold [CRITICAL]"));
        Files.delete(workspace.resolve("results.jsonl"));

        step.setCliPath("false");
        step.setSkipToolInstall(true);
        e = assertThrows(AbortException.class, this::perform);
        assertTrue(e.getMessage().startsWith("[accuknox] CLI exited with code 1 and no findings were parsed"));
    }

    @Test
    void uploadPassesMaskedTokenAndChecksItsSettings() throws Exception {
        SystemCredentialsProvider.getInstance().getCredentials()
                .add(new StringCredentialsImpl("ak-token", Secret.fromString("s3cret-token")));
        AccuKnoxGlobalConfig.get().setEndpoint("cspm.example.com");
        AccuKnoxGlobalConfig.get().setCredentialsId("ak-token");
        step.setSkipUpload(false);
        step.setLabel("demo");

        String out = perform();
        assertTrue(out.contains("--endpoint cspm.example.com --label demo ******** secret"), out);
        assertTrue(out.contains("endpoint=cspm.example.com label=demo project=- findings=0"), out);
        assertFalse(out.contains("s3cret-token"));

        step.setLabel(" ");
        AbortException e = assertThrows(AbortException.class, this::perform);
        assertTrue(e.getMessage().startsWith("AccuKnox endpoint and label are required for upload."));

        step.setCredentialsId("missing");
        e = assertThrows(AbortException.class, this::perform);
        assertTrue(e.getMessage().startsWith("AccuKnox token credential not found (credentialsId=missing)."));
    }

    @Test
    void scannerToolInstallsOncePerAgentAndNeverInContainerMode() throws Exception {
        step.setContainerMode(true);
        String out = perform();
        assertTrue(out.contains("secret --command git file://. --container-mode"), out);
        assertFalse(out.contains("installing secret scanner"));

        step.setContainerMode(false);
        assertTrue(perform().contains("[accuknox] First-run setup on this agent: installing secret scanner"));
        out = perform();
        assertTrue(out.contains("[accuknox] Using cached CLI"), out);
        assertFalse(out.contains("installing secret scanner"));

        AccuKnoxGlobalConfig.get().setSkipToolInstallDefault(true);
        Files.delete(tmp.resolve("home/.accuknox/aspm-scanner/bundled/.installed-secret"));
        assertTrue(perform().contains("[accuknox] Skipping tool auto-install"));

        step.setSkipToolInstall(false);
        step.setCliPath("false");
        AbortException e = assertThrows(AbortException.class, this::perform);
        assertTrue(e.getMessage().startsWith("[accuknox] Failed to install secret scanner (exit code 1)."));

        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            step.setCliPath(null);
            assertThrows(CliInstaller.AbortableException.class, this::perform);
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void credentialsCheckFollowsSkipUploadAndGlobalDefault() {
        AccuKnoxSecretStep.DescriptorImpl descriptor = new AccuKnoxSecretStep.DescriptorImpl();
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckCredentialsId(null, "", true).kind);
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckCredentialsId(null, "", false).kind);

        AccuKnoxGlobalConfig.get().setCredentialsId("ak-token");
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckCredentialsId(null, "", false).kind);
    }
}

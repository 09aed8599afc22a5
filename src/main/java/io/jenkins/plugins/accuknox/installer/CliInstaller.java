/*
 * Gets an AccuKnox CLI binary onto a build agent and runs its one-time scanner setup there.
 * resolve returns a configured path as is; otherwise it detects the agent's platform, reads the
 * matching binary from the plugin classpath into memory and sends it over the remoting channel,
 * where ExtractCallable writes it under the agent user's home in a folder named for the version.
 * ensureToolInstalled is called with that path and runs "tool install" for each scanner type only
 * once, using marker files in the same version folder that CheckMarkerCallable reads and
 * WriteMarkerCallable writes after a successful run. Changing the version string therefore starts
 * a new cache and repeats every install.
 */
package io.jenkins.plugins.accuknox.installer;

import hudson.AbortException;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jenkins.security.MasterToSlaveCallable;

import org.apache.commons.lang3.StringUtils;

/**
 * Installer for the bundled AccuKnox CLI.
 * <p>
 * Ships the bundled binary from the plugin classpath to the target agent via a remoting
 * channel and marks it executable. The cache directory on the agent is keyed by the
 * given bundled version.
 */
public final class CliInstaller {

    /**
     * Names the cache folder on the agent; a blank value falls back to "bundled", so such runs
     * share one folder.
     */
    private final String bundledVersion;
    /**
     * Null when blank; when set, it replaces the bundled binary entirely.
     */
    private final String explicitPath;

    public CliInstaller(String bundledVersion, String explicitPath) {
        this.bundledVersion = StringUtils.isBlank(bundledVersion) ? "bundled" : bundledVersion;
        this.explicitPath = StringUtils.trimToNull(explicitPath);
    }

    /**
     * Returns the absolute path of an AccuKnox CLI binary that the caller can launch on the
     * agent referenced by {@code workspace} / {@code launcher}.
     */
    public String resolve(FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // The platform is detected before the explicit path is checked, so a channel round trip
        // still happens and any detection error is thrown even when cliPath is set.
        Platform platform = Platform.of(workspace, launcher, listener);
        // The configured path is returned without any existence check, and the macOS check below
        // is skipped, which is how macOS agents can run the CLI.
        if (explicitPath != null) {
            listener.getLogger().println("[accuknox] Using configured CLI path: " + explicitPath);
            return explicitPath;
        }
        if (platform == Platform.MACOS) {
            // AbortableException is an IOException, so callers that catch IOException also catch
            // this macOS failure.
            throw new AbortableException(
                    "macOS agents are not supported by the bundled AccuKnox CLI. "
                            + "Install the wheel via pip and set cliPath on the step to "
                            + "the resulting executable.");
        }
        if (workspace != null && workspace.getChannel() != null) {
            // The whole binary is read into memory before anything is sent, and the size is logged
            // so large transfers are visible in the build log.
            byte[] payload = loadBundled(platform);
            listener.getLogger().println(
                    "[accuknox] Shipping bundled CLI to agent (" + platform.name() + ", " + payload.length + " bytes)");
            // The bytes travel inside the serialized callable, and the path that comes back is the
            // agent-side location of the executable.
            return workspace.getChannel().call(
                    new ExtractCallable(bundledVersion, platform, payload, listener));
        }
        throw new IOException("No remoting channel available to install the AccuKnox CLI on the agent");
    }

    /**
     * Runs {@code <cli> tool install --type <toolType>} on the agent the first time it is
     * invoked for that scanner type. Subsequent calls for the same type/version skip via a
     * remote marker file.
     */
    public void ensureToolInstalled(
            String cli,
            String toolType,
            FilePath workspace,
            Launcher launcher,
            TaskListener listener)
            throws IOException, InterruptedException {
        // Both the marker check and the marker write run on the agent, so a channel is required
        // before anything starts.
        if (workspace == null || workspace.getChannel() == null) {
            throw new IOException("No remoting channel available to install the AccuKnox scanner tool");
        }
        // True means the agent has no marker file yet for this version and scanner type.
        boolean needsInstall =
                workspace.getChannel().call(new CheckMarkerCallable(bundledVersion, toolType));
        if (!needsInstall) {
            return;
        }
        listener.getLogger()
                .println("[accuknox] First-run setup on this agent: installing " + toolType + " scanner");
        ArgumentListBuilder cmd = new ArgumentListBuilder(
                cli,
                "tool",
                "install",
                "--type",
                toolType);
        // Runs on the agent in the workspace directory, sends the CLI output to the build log and
        // waits for the exit code.
        int code = launcher.launch()
                .cmds(cmd)
                .stdout(listener)
                .pwd(workspace)
                .join();
        // A non-zero exit aborts the build without writing the marker, so the next run tries the
        // install again.
        if (code != 0) {
            throw new AbortException(
                    "[accuknox] Failed to install "
                            + toolType
                            + " scanner (exit code "
                            + code
                            + "). Check agent network access, "
                            + "or run scans with containerMode: true if Docker is available.");
        }
        // The marker is written only after a zero exit, so later calls with the same version and
        // type return early.
        workspace.getChannel().call(new WriteMarkerCallable(bundledVersion, toolType));
    }

    private byte[] loadBundled(Platform platform) throws IOException {
        // For example, LINUX gives /binaries/linux/accuknox-aspm-scanner and WINDOWS gives
        // /binaries/windows/accuknox-aspm-scanner.exe.
        String resource = "/binaries/" + platform.resourceFolder() + "/" + platform.binaryName();
        try (InputStream in = CliInstaller.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Bundled CLI not found on plugin classpath: "
                        + resource + " — the build was probably not run with the binaries in place.");
            }
            // Starts with 32 MiB of capacity to avoid regrowing the buffer for a large binary; the
            // buffer still grows if the file is bigger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            // read returns -1 at end of stream, which the greater-than-zero check treats as done.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Runs inside the agent JVM, so user.home and the file system are the agent's, not the
     * controller's.
     */
    private static final class ExtractCallable extends MasterToSlaveCallable<String, IOException> {
        private static final long serialVersionUID = 1L;
        private final String version;
        private final Platform platform;
        // Held as byte[] (Serializable) rather than InputStream so the callable can be sent
        // over the remoting channel.
        private final byte[] payload;
        /**
         * Sent along with the callable so the agent-side log lines reach the build console.
         */
        private final TaskListener listener;

        ExtractCallable(String version, Platform platform, byte[] payload, TaskListener listener) {
            this.version = version;
            this.platform = platform;
            this.payload = payload;
            this.listener = listener;
        }

        @Override
        public String call() throws IOException {
            File home = new File(System.getProperty("user.home"));
            File cacheDir = new File(home, ".accuknox/aspm-scanner/" + version);
            // The final exists check accepts a folder that another build created after the first
            // check, when mkdirs then returns false.
            if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
                throw new IOException("Could not create cache dir: " + cacheDir);
            }
            File target = new File(cacheDir, platform.binaryName());
            // Skip the copy when a previous extract is present at the expected size.
            if (target.isFile() && target.length() == payload.length) {
                listener.getLogger().println("[accuknox] Using cached CLI: " + target.getAbsolutePath());
                return target.getAbsolutePath();
            }
            // The temp file sits in the target folder, so the move below stays on one file system
            // and a reader never sees a half-written binary.
            File tmp = File.createTempFile("accuknox-cli-", ".part", cacheDir);
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                out.write(payload);
            }
            // REPLACE_EXISTING lets the move overwrite an older binary whose size did not match.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Windows has no execute bit; files there run according to their extension.
            if (!platform.isWindows()) {
                // Passing false as the second argument grants execute to all users, not just the
                // owner; if that fails, only a warning is logged and the path is still returned.
                if (!target.setExecutable(true, false)) {
                    listener.getLogger().println(
                            "[accuknox] Warning: could not chmod +x on " + target);
                }
            }
            listener.getLogger().println(
                    "[accuknox] CLI extracted to " + target.getAbsolutePath());
            return target.getAbsolutePath();
        }
    }

    /** Signals a non-recoverable install problem. */
    public static final class AbortableException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Carries only a message; it adds no fields to IOException.
         */
        public AbortableException(String msg) {
            super(msg);
        }
    }

    /**
     * Answers on the agent whether a scanner type still needs installing for this version.
     */
    private static final class CheckMarkerCallable extends MasterToSlaveCallable<Boolean, IOException> {
        private static final long serialVersionUID = 1L;
        private final String version;
        private final String toolType;

        CheckMarkerCallable(String version, String toolType) {
            this.version = version;
            this.toolType = toolType;
        }

        @Override
        public Boolean call() {
            File marker = new File(System.getProperty("user.home"),
                    ".accuknox/aspm-scanner/" + version + "/.installed-" + toolType);
            // Only the presence of the file counts; its contents are never read.
            return !marker.isFile();
        }
    }

    private static final class WriteMarkerCallable extends MasterToSlaveCallable<Void, IOException> {
        private static final long serialVersionUID = 1L;
        private final String version;
        private final String toolType;

        WriteMarkerCallable(String version, String toolType) {
            this.version = version;
            this.toolType = toolType;
        }

        @Override
        public Void call() throws IOException {
            File dir = new File(System.getProperty("user.home"), ".accuknox/aspm-scanner/" + version);
            // The folder may not exist yet when the CLI came from an explicit path, because
            // resolve then never created the cache folder.
            if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
                throw new IOException("Could not create marker dir: " + dir);
            }
            File marker = new File(dir, ".installed-" + toolType);
            // Writes an empty file and truncates any existing one, so repeated writes are
            // harmless.
            Files.write(marker.toPath(), new byte[0]);
            return null;
        }
    }
}

/*
 * Finds a Trivy executable on the build agent, or installs one there. resolve returns a configured
 * path as is, or runs ResolveCallable on the agent, which tries fixed locations, then each PATH
 * folder, then a depth-limited search under a few roots. When nothing is found and downloads are
 * allowed, resolveOrInstall runs the upstream install script with sh and curl into a folder under
 * the agent user's home, which EnsureHomeSubdirCallable creates. That folder is also one of
 * ResolveCallable's fixed locations, so later runs find the download without installing again.
 */
package io.jenkins.plugins.accuknox.installer;

import hudson.AbortException;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the path to a Trivy binary on the target agent. Uses an explicit path when given,
 * otherwise auto-detects an existing install on the agent, and, when allowed, downloads one
 * via the official install script.
 */
public final class TrivyResolver {

    /**
     * Only static methods; never instantiated.
     */
    private TrivyResolver() {}

    /**
     * @param workspace      workspace whose remoting channel targets the agent
     * @param launcher       launcher used to run the install script
     * @param listener       build log sink
     * @param explicitPath   user-supplied path (returned verbatim when non-blank)
     * @param allowDownload  whether to download the binary when none is found
     * @return absolute path to a usable {@code trivy} executable on the agent
     */
    public static String resolveOrInstall(
            FilePath workspace,
            Launcher launcher,
            TaskListener listener,
            String explicitPath,
            boolean allowDownload)
            throws IOException, InterruptedException {
        // A non-null result here is either the explicit path or an executable found on the agent.
        String found = resolve(workspace, explicitPath);
        if (found != null) {
            return found;
        }
        // With downloads turned off, a failed search aborts the build instead of installing
        // anything.
        if (!allowDownload) {
            throw new AbortException(
                    "[accuknox] Could not find the file-scanning binary on the agent. "
                            + "Pre-install it and set scannerPath, or untick Skip scanner auto-install.");
        }
        // Returns null on any install failure, which the next check turns into an abort.
        String installed = downloadViaOfficialInstaller(workspace, launcher, listener);
        if (installed == null) {
            throw new AbortException(
                    "[accuknox] Could not install the file-scanning binary automatically. "
                            + "Pre-install it on the agent and set scannerPath on the step.");
        }
        return installed;
    }

    /**
     * Best-effort lookup. Returns the explicit path if provided; otherwise scans for standalone
     * {@code trivy} on the agent (common install locations + PATH). Returns {@code null} when
     * nothing is found.
     */
    public static String resolve(FilePath workspace, String explicitPath)
            throws IOException, InterruptedException {
        // Used verbatim; the path is not checked on the agent.
        if (!StringUtils.isBlank(explicitPath)) {
            return explicitPath;
        }
        // Without a channel the agent cannot be searched, so the answer is null, as if nothing
        // were found.
        if (workspace == null || workspace.getChannel() == null) {
            return null;
        }
        return workspace.getChannel().call(new ResolveCallable());
    }

    private static String downloadViaOfficialInstaller(
            FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // Creates the folder on the agent if needed and returns its absolute path as seen by the
        // agent.
        String installDir = workspace.getChannel().call(
                new EnsureHomeSubdirCallable(".accuknox/scanner-bin"));
        // The path is joined with "/", which matches the Unix layout the sh-based installer writes
        // to.
        FilePath trivyBin = new FilePath(workspace.getChannel(), installDir + "/trivy");
        // Catches a copy left by an earlier download, so the script is not run twice.
        if (trivyBin.exists()) {
            listener.getLogger().println(
                    "[accuknox] Reusing previously downloaded scanner binary at: " + trivyBin.getRemote());
            return trivyBin.getRemote();
        }
        listener.getLogger().println(
                "[accuknox] Downloading the file-scanning binary (one-time, persists under "
                        + installDir
                        + ")...");
        // Pipe the official install script through sh; -b sets the install directory,
        // avoiding /usr/local/bin which may not be writable. The directory goes in as $1,
        // so a path with spaces stays one argument.
        ArgumentListBuilder cmd = new ArgumentListBuilder(
                "sh",
                "-c",
                "curl -sfL https://raw.githubusercontent.com/aquasecurity/trivy/main/contrib/install.sh "
                        + "| sh -s -- -b \"$1\"",
                "sh",
                installDir);
        // Runs from the workspace with the script output in the build log, so the agent needs sh
        // and curl, and network access to the script URL.
        int rc = launcher.launch()
                .cmds(cmd)
                .stdout(listener)
                .pwd(workspace)
                .join();
        // A failed script only logs its exit code; resolveOrInstall then aborts with its own
        // message.
        if (rc != 0) {
            listener.getLogger().println(
                    "[accuknox] Scanner install script exited with " + rc);
            return null;
        }
        // The exit code alone is not trusted; the binary must actually exist at the expected path.
        if (!trivyBin.exists()) {
            listener.getLogger().println(
                    "[accuknox] Scanner install script reported success but the binary is not at "
                            + trivyBin.getRemote());
            return null;
        }
        return trivyBin.getRemote();
    }

    /**
     * Runs on the agent and returns the first executable it finds, or null.
     */
    private static final class ResolveCallable extends MasterToSlaveCallable<String, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public String call() {
            // Check known install locations first, then PATH, then a bounded filesystem walk.
            File home = new File(System.getProperty("user.home"));
            // Checked in order and the first executable wins, so these locations win over any
            // trivy on PATH.
            File[] candidates = {
                // AccuKnox CLI tool locations.
                new File(home, ".local/bin/accuknox/trivy"),
                new File(home, ".local/bin/accuknox/trivy.exe"),
                new File(home, ".local/share/accuknox/tools/trivy"),
                new File(home, ".local/share/accuknox-aspm-scanner/tools/trivy"),
                // Operator-installed Trivy and the plugin's own download target.
                new File(home, ".accuknox/bin/trivy"),
                new File(home, ".accuknox/tools/trivy"),
                new File(home, ".accuknox/scanner-bin/trivy"),
                new File("/usr/share/accuknox-aspm-scanner/tools/trivy"),
                new File("/usr/local/share/accuknox-aspm-scanner/tools/trivy"),
                new File("/opt/accuknox-aspm-scanner/tools/trivy"),
            };
            for (File c : candidates) {
                if (c.canExecute()) {
                    return c.getAbsolutePath();
                }
            }
            String path = System.getenv("PATH");
            if (path != null) {
                // Splits with the agent's own separator (":" on Unix, ";" on Windows) and tries
                // "trivy" before "trivy.exe" in each folder.
                for (String dir : path.split(File.pathSeparator)) {
                    File t = new File(dir, "trivy");
                    if (t.canExecute()) {
                        return t.getAbsolutePath();
                    }
                    File tw = new File(dir, "trivy.exe");
                    if (tw.canExecute()) {
                        return tw.getAbsolutePath();
                    }
                }
            }
            // Last resort: walk well-known install roots (bounded depth) and accept any
            // executable file literally named "trivy".
            File[] roots = {
                new File(home, ".local"),
                new File(home, ".accuknox"),
                new File(home, ".cache/accuknox"),
                new File("/usr/share/accuknox-aspm-scanner"),
                new File("/opt"),
            };
            // Roots are searched in order with depth 6; the first match ends the whole search.
            for (File root : roots) {
                File found = findExecutable(root, "trivy", 6);
                if (found != null) {
                    return found.getAbsolutePath();
                }
            }
            return null;
        }

        private static File findExecutable(File root, String name, int maxDepth) {
            // Each level down lowers maxDepth by one, so with 6 the search checks the root and up
            // to five levels of subfolders, for example /opt/a/b/c/d/e/trivy.
            if (root == null || !root.isDirectory() || maxDepth <= 0) {
                return null;
            }
            File direct = new File(root, name);
            // A match must be an executable regular file named exactly "trivy"; no ".exe" form is
            // tried here.
            if (direct.canExecute() && direct.isFile()) {
                return direct;
            }
            // listFiles returns null when a folder cannot be read, and that branch is then
            // skipped.
            File[] children = root.listFiles();
            if (children == null) {
                return null;
            }
            for (File c : children) {
                // Depth-first: the first subfolder with a match wins, and listFiles gives no fixed
                // order.
                if (c.isDirectory()) {
                    File f = findExecutable(c, name, maxDepth - 1);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Makes sure a folder exists under the agent user's home and returns its absolute path on the
     * agent.
     */
    private static final class EnsureHomeSubdirCallable extends MasterToSlaveCallable<String, IOException> {
        private static final long serialVersionUID = 1L;
        private final String subdir;

        EnsureHomeSubdirCallable(String subdir) {
            this.subdir = subdir;
        }

        @Override
        public String call() throws IOException {
            File dir = new File(System.getProperty("user.home"), subdir);
            // As in CliInstaller, the second exists check accepts a folder that another process
            // created at the same time.
            if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
                throw new IOException("Could not create " + dir);
            }
            return dir.getAbsolutePath();
        }
    }
}

/*
 * Names the operating system families the plugin supports and, for each, the bundled binary's file
 * name, its classpath folder and whether it is a Windows build. of detects the family by running a
 * callable on the agent that reads the os.name property, and falls back to the launcher's isUnix
 * answer when no workspace or channel is available. CliInstaller uses the result to pick the
 * resource to ship and to decide whether to set the execute bit.
 */
package io.jenkins.plugins.accuknox.installer;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.io.Serializable;

import jenkins.security.MasterToSlaveCallable;

/**
 * Operating system family detected on the agent. Used to pick the right bundled CLI binary
 * and to decide whether the bundled CLI can be installed or the install must fail with a
 * clear macOS message.
 */
public enum Platform implements Serializable {
    /**
     * MACOS has a binary name and folder, but CliInstaller aborts on it before any resource is
     * loaded.
     */
    LINUX("accuknox-aspm-scanner", "linux", false),
    MACOS("accuknox-aspm-scanner", "macos", false),
    WINDOWS("accuknox-aspm-scanner.exe", "windows", true);

    /**
     * Enum constants serialize by name, so the value sent back from the agent arrives as the same
     * constant on the controller.
     */
    private static final long serialVersionUID = 1L;

    private final String binaryName;
    private final String resourceFolder;
    private final boolean windows;

    Platform(String binaryName, String resourceFolder, boolean windows) {
        this.binaryName = binaryName;
        this.resourceFolder = resourceFolder;
        this.windows = windows;
    }

    public String binaryName() {
        return binaryName;
    }

    public String resourceFolder() {
        return resourceFolder;
    }

    public boolean isWindows() {
        return windows;
    }

    /**
     * Detects the platform of the agent that owns {@code workspace} by reading {@code os.name}
     * over its channel. Without a workspace or channel, falls back to {@link #WINDOWS} for a
     * non-Unix launcher and {@link #LINUX} otherwise.
     */
    public static Platform of(FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        if (workspace == null) {
            // A null launcher, or a Unix launcher, gives LINUX.
            return launcher != null && !launcher.isUnix() ? WINDOWS : LINUX;
        }
        VirtualChannel ch = workspace.getChannel();
        if (ch == null) {
            return launcher != null && !launcher.isUnix() ? WINDOWS : LINUX;
        }
        // Runs on the agent, so the answer describes the agent's OS, not the controller's.
        return ch.call(new DetectPlatformCallable());
    }

    /**
     * Returns LINUX for every input, null or not; it does not inspect the node.
     */
    public static Platform ofNode(Node node) {
        if (node == null) {
            return LINUX;
        }
        // Defer to workspace-based detection at call time; here we return a baseline.
        return LINUX;
    }

    private static final class DetectPlatformCallable extends MasterToSlaveCallable<Platform, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public Platform call() {
            // A missing property becomes "", which matches neither check and gives LINUX; for
            // example "Windows 10" gives WINDOWS and "Mac OS X" gives MACOS.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                return WINDOWS;
            }
            if (os.contains("mac") || os.contains("darwin")) {
                return MACOS;
            }
            return LINUX;
        }
    }
}

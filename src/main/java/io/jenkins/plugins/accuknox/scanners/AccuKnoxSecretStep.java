/*
 * Plugs secret scanning into the base class's shared perform lifecycle, which asks this step for
 * the SECRET scan type, the expanded command string and any extra flags, then runs the CLI and
 * gates on the findings.
 */
package io.jenkins.plugins.accuknox.scanners;

import hudson.EnvVars;
import hudson.Extension;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * "AccuKnox Secret scan" step. Runs the AccuKnox CLI secret scan; container mode
 * adds {@code --container-mode}.
 */
public class AccuKnoxSecretStep extends AccuKnoxScannerBase {

    /**
     * Used when the setter is never called; blank input to the setter restores it, so the command
     * passed to the CLI is never null or empty.
     */
    private String secretCommand = "git file://.";

    @DataBoundConstructor
    public AccuKnoxSecretStep() { }

    public String getSecretCommand() { return secretCommand; }
    @DataBoundSetter public void setSecretCommand(String v) { this.secretCommand = StringUtils.isBlank(v) ? "git file://." : v.trim(); }

    @Override public ScanType getScanType() { return ScanType.SECRET; }
    /**
     * Build variable references in the user's command are expanded against the build environment
     * before being passed after --command.
     */
    @Override public String buildScanCommand(EnvVars env) { return env.expand(secretCommand); }
    /**
     * When container mode is off the list is empty, so nothing follows the command argument.
     */
    @Override public List<String> scannerFlags(EnvVars env) {
        List<String> f = new ArrayList<>();
        if (isContainerMode()) f.add("--container-mode");
        return f;
    }

    @Symbol("accuknoxSecret")
    @Extension
    public static final class DescriptorImpl extends AccuKnoxDescriptor {
        @Override public String getDisplayName() { return "AccuKnox Secret scan"; }
    }
}

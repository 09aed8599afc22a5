package io.jenkins.plugins.accuknox.scanners;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.ArgumentListBuilder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.accuknox.core.AccuKnoxGlobalConfig;
import io.jenkins.plugins.accuknox.credentials.AccuKnoxTokenLookup;
import io.jenkins.plugins.accuknox.installer.CliInstaller;
import io.jenkins.plugins.accuknox.result.AccuKnoxBuildAction;
import io.jenkins.plugins.accuknox.result.ScanFindings;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

/**
 * Shared behaviour for the AccuKnox scanner steps (SAST, IaC, Secret, Container, SBOM, DAST).
 *
 * The {@link #perform} lifecycle is identical across scanners; per-type differences are
 * factored out into:
 *   - {@link #getScanType()}: which CLI verb to run and what results file to expect.
 *   - {@link #buildScanCommand(EnvVars)}: the {@code --command "..."} string.
 *   - {@link #scannerFlags(EnvVars)}: any per-scanner CLI flags.
 *   - {@link #prepareForRun(FilePath, Launcher, EnvVars, TaskListener)}: any preparation the
 *     scan needs before the CLI is invoked. Default: no-op.
 *   - {@link #appendMaskedFlags(Run, ArgumentListBuilder, EnvVars)}: {@code addMasked} secrets.
 */
public abstract class AccuKnoxScannerBase extends Builder implements SimpleBuildStep {

    /**
     * The CLI verbs we map to. Each enum value carries (a) the CLI sub-command,
     * (b) a human-readable label, and (c) an ordered list of plausible
     * results-file names, looked up in the workspace in that order.
     */
    public enum ScanType {
        /**
         * Candidates are tried in array order in the workspace root, and the first file that
         * exists wins. Put the more specific name first when the CLI may leave several.
         */
        SAST      ("sast",      "SAST",      new String[]{"results.json", "results.jsonl"}),
        /**
         * IaC checks results_json.json before the generic names, so when both exist that one is
         * read.
         */
        IAC       ("iac",       "IaC",       new String[]{"results_json.json", "results.json", "results.jsonl"}),
        SECRET    ("secret",    "Secret",    new String[]{"results.jsonl", "results.json"}),
        CONTAINER ("container", "Container", new String[]{"results.json", "results.jsonl"}),
        /** SBOM uses the {@code container} CLI verb. SBOM upload needs a project name;
         *  the build aborts when it's missing. */
        SBOM      ("container", "SBOM",      new String[]{"sbom-cyclonedx.json", "sbom.json", "results.json", "results.jsonl"}),
        /** DAST: we just look for the CLI's results JSON if any. */
        DAST      ("dast",      "DAST",      new String[]{"results.json", "results.jsonl"});

        private final String cliVerb;
        private final String label;
        private final String[] resultsCandidates;
        ScanType(String cliVerb, String label, String[] resultsCandidates) {
            this.cliVerb = cliVerb;
            this.label = label;
            this.resultsCandidates = resultsCandidates;
        }
        public String cliVerb() { return cliVerb; }
        public String label() { return label; }
        public String[] resultsCandidates() { return resultsCandidates; }
    }

    // ---------- Config fields ----------
    private String credentialsId;
    private String endpoint;
    private String label;
    private String projectName;
    private boolean skipUpload;
    /**
     * On by default: unless a step turns this off, threshold matches and CLI failures are only
     * logged.
     */
    private boolean softFail = true;
    private boolean keepResults;
    private String cliPath;
    /**
     * Comma-separated severity list handed to ScanFindings.anyOf; the setter uppercases it.
     */
    private String severityThreshold = "HIGH,CRITICAL";

    /** Container-mode opt-in. When set, the scanner tool is never auto-installed. */
    protected boolean containerMode = false;

    /** Skip scanner tool auto-install. {@code null} = inherit the global default
     *  ({@link AccuKnoxGlobalConfig#isSkipToolInstallDefault()}). */
    private Boolean skipToolInstall;

    /** Image reference passed to the CLI as {@code SCAN_IMAGE} when set. */
    private String scanImage;

    protected AccuKnoxScannerBase() { }

    // ---------- Getters ----------
    public String getCredentialsId() { return credentialsId; }
    public String getEndpoint() { return endpoint; }
    public String getLabel() { return label; }
    public String getProjectName() { return projectName; }
    public boolean isSkipUpload() { return skipUpload; }
    public boolean isSoftFail() { return softFail; }
    public boolean isKeepResults() { return keepResults; }
    public String getCliPath() { return cliPath; }
    public String getSeverityThreshold() { return severityThreshold; }
    /** {@code null} means "inherit global"; {@code true}/{@code false}
     *  is the user's explicit choice for this step. */
    public Boolean getSkipToolInstall() { return skipToolInstall; }
    public boolean isContainerMode() { return containerMode; }
    public String getScanImage() { return scanImage; }

    // ---------- Setters ----------
    @DataBoundSetter public void setCredentialsId(String v) { this.credentialsId = StringUtils.trimToNull(v); }
    /**
     * Blank input is stored as null, so firstNonBlank in perform falls through to the global
     * value.
     */
    @DataBoundSetter public void setEndpoint(String v) { this.endpoint = StringUtils.trimToNull(v); }
    @DataBoundSetter public void setLabel(String v) { this.label = StringUtils.trimToNull(v); }
    @DataBoundSetter public void setProjectName(String v) { this.projectName = StringUtils.trimToNull(v); }
    @DataBoundSetter public void setSkipUpload(boolean v) { this.skipUpload = v; }
    @DataBoundSetter public void setSoftFail(boolean v) { this.softFail = v; }
    @DataBoundSetter public void setKeepResults(boolean v) { this.keepResults = v; }
    @DataBoundSetter public void setCliPath(String v) { this.cliPath = StringUtils.trimToNull(v); }
    @DataBoundSetter public void setContainerMode(boolean v) { this.containerMode = v; }
    @DataBoundSetter public void setSkipToolInstall(Boolean v) { this.skipToolInstall = v; }
    @DataBoundSetter public void setScanImage(String v) { this.scanImage = StringUtils.trimToNull(v); }
    @DataBoundSetter public void setSeverityThreshold(String v) {
        // Blank resets to "HIGH,CRITICAL" rather than clearing the gate; e.g. " high " is stored
        // as "HIGH".
        this.severityThreshold = StringUtils.isBlank(v) ? "HIGH,CRITICAL" : v.trim().toUpperCase();
    }

    /**
     * The effective project name passed to the CLI for this scan. Subclasses may
     * override; by default it is the step's {@code projectName}. When this returns
     * blank, {@code --project-name} is omitted.
     */
    protected String resolveProjectName() {
        return projectName;
    }

    /** The CLI verb, label and results-file names for this scanner. */
    public abstract ScanType getScanType();

    /** Subclasses report the {@code --command "..."} portion. The argument is the
     *  build env so variable references in user-supplied values can be expanded. */
    public abstract String buildScanCommand(EnvVars env);

    /** Per-scanner CLI flags (for example, container mode). */
    public abstract List<String> scannerFlags(EnvVars env);

    /** Hook for subclasses to prepare anything the scan needs before it runs. */
    protected void prepareForRun(FilePath workspace, Launcher launcher, EnvVars env, TaskListener listener)
        throws IOException, InterruptedException { }

    /** Hook for subclasses to add {@code addMasked("--flag=secret")} for sensitive
     *  per-scanner inputs. */
    protected void appendMaskedFlags(Run<?, ?> run, ArgumentListBuilder args, EnvVars env)
        throws IOException { }

    // =================================================================================
    // perform
    // =================================================================================

    @Override
    public void perform(@Nonnull Run<?, ?> run,
                        @Nonnull FilePath workspace,
                        @Nonnull EnvVars env,
                        @Nonnull Launcher launcher,
                        @Nonnull TaskListener listener) throws InterruptedException, IOException {
        AccuKnoxGlobalConfig global = AccuKnoxGlobalConfig.get();

        // The step value wins over the global one; blank or null counts as unset.
        String effectiveEndpoint = firstNonBlank(endpoint, global.getEndpoint());
        // Unlike endpoint and credentials, the label is taken from the step only.
        String effectiveLabel = label;
        String effectiveProject = resolveProjectName();
        String effectiveCredId = firstNonBlank(credentialsId, global.getCredentialsId());

        String token = null;
        if (!skipUpload) {
            // The token is only looked up when uploading, so skip-upload builds need no credential
            // at all.
            token = AccuKnoxTokenLookup.find(effectiveCredId, run.getParent());
            if (StringUtils.isBlank(token)) {
                throw new AbortException("AccuKnox token credential not found (credentialsId=" + effectiveCredId
                    + "). Configure a Secret text credential or enable Skip upload.");
            }
            if (StringUtils.isBlank(effectiveEndpoint) || StringUtils.isBlank(effectiveLabel)) {
                // Validate up front so the build fails fast and points at the field to fix.
                throw new AbortException("AccuKnox endpoint and label are required for upload. "
                    + "Set them on the step or in the global config.");
            }
        }
        // Runs after the token and endpoint checks, so a build missing both reports the credential
        // problem first.
        if (getScanType() == ScanType.SBOM && !skipUpload && StringUtils.isBlank(effectiveProject)) {
            throw new AbortException("[accuknox] SBOM upload needs a project name. "
                + "Set imageProjectName (classifier 'container') or pathProjectName (classifier 'application') on the step.");
        }

        // Resolve the CLI and, if needed, install the scanner tool.
        CliInstaller installer = new CliInstaller(pluginVersion(), cliPath);
        // The CLI is resolved even in container mode; only the scanner tool install below depends
        // on the mode.
        String cli = installer.resolve(workspace, launcher, listener);
        // When unset (null) on the step, the global default applies.
        boolean effectiveSkipInstall = skipToolInstall != null
            ? skipToolInstall
            : global.isSkipToolInstallDefault();
        // Container-mode scans never auto-install the scanner tool.
        if (!containerMode && !effectiveSkipInstall) {
            // Installs the tool for the CLI verb, so SBOM installs the "container" tool.
            installer.ensureToolInstalled(cli, getScanType().cliVerb(), workspace, launcher, listener);
        } else if (!containerMode && effectiveSkipInstall) {
            listener.getLogger().println("[accuknox] Skipping tool auto-install (skipToolInstall=true) \u2014 "
                + "the scanner must already be installed on this agent.");
        }

        // Subclass-specific preparation.
        prepareForRun(workspace, launcher, env, listener);

        // Per-scan results directory, so concurrent scans don't share one.
        // The UUID keeps concurrent or repeated scans in one workspace from sharing this
        // directory.
        FilePath resultsDir = workspace.child(".accuknox-results-" + UUID.randomUUID());
        resultsDir.mkdirs();

        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add(cli).add("scan");
        if (skipUpload) args.add("--skip-upload");
        if (softFail)   args.add("--softfail");
        // Always passed, so the CLI leaves its output for the plugin to read; the keepResults
        // field decides what is deleted afterwards.
        args.add("--keep-results");

        if (!skipUpload) {
            args.add("--endpoint").add(effectiveEndpoint);
            args.add("--label").add(effectiveLabel);
            // addMasked keeps the token out of the logged arg list.
            args.addMasked("--token=" + token);
        }
        if (!StringUtils.isBlank(effectiveProject)) {
            args.add("--project-name").add(effectiveProject);
        }
        // Global options must come before the verb; the verb's own options follow it.
        args.add(getScanType().cliVerb());
        args.add("--command").add(buildScanCommand(env));
        for (String f : scannerFlags(env)) args.add(f);
        // Runs last, so masked per-scanner flags follow the scanner flags.
        appendMaskedFlags(run, args, env);

        // Copy, so these variables reach only the CLI process and not the build environment.
        EnvVars childEnv = new EnvVars(env);
        if (!skipUpload) {
            childEnv.put("ACCUKNOX_ENDPOINT", effectiveEndpoint);
            childEnv.put("ACCUKNOX_LABEL", effectiveLabel);
        }
        if (!StringUtils.isBlank(effectiveProject)) {
            childEnv.put("ACCUKNOX_PROJECT_NAME", effectiveProject);
        }
        // Disables the CLI spinner.
        childEnv.put("DISABLE_SPINNER", "TRUE");
        if (softFail) {
            childEnv.put("SOFT_FAIL", "TRUE");
        }
        if (!StringUtils.isBlank(scanImage)) {
            childEnv.put("SCAN_IMAGE", scanImage);
        }

        listener.getLogger().println("[accuknox] Running " + getScanType().label() + " scan");
        // The exit code is kept rather than thrown on; it is weighed against parsed findings
        // further down.
        int exit = launcher.launch()
            .cmds(args)
            .envs(childEnv)
            .stdout(listener)
            .pwd(workspace)
            .join();

        // Build (or reuse) a build-level AccuKnoxBuildAction so a build with multiple
        // AccuKnox scans accumulates findings in one place.
        AccuKnoxBuildAction action = run.getAction(AccuKnoxBuildAction.class);
        // The first AccuKnox step in a build creates the action; later steps reuse it.
        if (action == null) {
            action = new AccuKnoxBuildAction(run);
            run.addAction(action);
        }

        // Per-scan unique artifact name: repeated scans of the same type get "-2", "-3", ...
        // appended so their archived results don't overwrite each other.
        long priorSameType = action.getEntries().stream().filter(e -> e.getType() == getScanType()).count();
        // Must be computed before action.record below adds this scan. Zero prior SAST entries
        // gives "", one gives "-2", two give "-3".
        String dedupeSuffix = priorSameType == 0 ? "" : "-" + (priorSameType + 1);

        FilePath resultsFile = null;
        for (String candidate : getScanType().resultsCandidates()) {
            FilePath f = workspace.child(candidate);
            if (f.exists()) {
                resultsFile = f;
                break;
            }
        }
        // With no results file, empty findings and a null artifact name are still recorded.
        ScanFindings counts = new ScanFindings();
        String artifactName = null;
        if (resultsFile != null) {
            listener.getLogger().println("[accuknox] Reading scan output from " + resultsFile.getName());
            counts = ScanFindings.parse(resultsFile, listener, getScanType().label());
            listener.getLogger().println("[accuknox] Parsed findings: " + counts);
            // Preserve the artifact extension (.json vs .jsonl).
            String ext = resultsFile.getName().endsWith(".jsonl") ? "jsonl" : "json";
            // Label is lowercased, e.g. a second IaC scan reading results.json gives
            // "accuknox-iac-2-results.json".
            artifactName = "accuknox-" + getScanType().label().toLowerCase() + dedupeSuffix + "-results." + ext;
            // The copy goes into the per-scan directory first, and the build artifact is copied
            // from that copy.
            FilePath archive = resultsDir.child(artifactName);
            resultsFile.copyTo(archive);
            archiveArtifact(run, workspace, listener, archive, artifactName);
            // Only the workspace original is removed here; the copy in resultsDir goes with the
            // cleanup at the end.
            if (!keepResults) resultsFile.delete();
        } else {
            listener.getLogger().println("[accuknox] No scan output file produced for "
                + getScanType().label() + " (looked for: "
                + String.join(", ", getScanType().resultsCandidates()) + "). "
                + "The scan may have failed silently \u2014 check the CLI output above.");
        }

        // Record into the build-level aggregation so multiple scans accumulate.
        action.record(getScanType(), counts, artifactName);

        try {
            // Severity gate: fail (or only log, in soft-fail mode) when findings match the threshold.
            // A non-zero CLI exit with no findings fails the build unless softFail is set.
            boolean wouldFail = counts.anyOf(severityThreshold);
            // Threshold matches are checked first; the exit code is only considered when nothing
            // matches.
            if (wouldFail && !softFail) {
                throw new AbortException("[accuknox] Build failed: findings any of [" + severityThreshold + "] \u2014 " + counts);
            } else if (wouldFail) {
                listener.getLogger().println("[accuknox] Soft-fail: findings any of [" + severityThreshold + "] \u2014 "
                    + counts + " (build will NOT fail because softFail=true)");
            } else {
                // A non-zero exit counts as a failure only when nothing was parsed. If findings exist
                // below the threshold, the exit is just logged.
                if (exit != 0 && counts.total() == 0 && !softFail) {
                    throw new AbortException("[accuknox] CLI exited with code " + exit
                        + " and no findings were parsed \u2014 check the CLI output above for the underlying error.");
                }
                if (exit != 0) {
                    listener.getLogger().println("[accuknox] CLI exit code was " + exit + " but findings "
                        + counts + " do not match threshold [" + severityThreshold
                        + "]; build will not fail on that alone.");
                }
            }
        } finally {
            // Clean up the results dir unless the user asked to keep them.
            if (!keepResults) {
                // Runs whether or not the gate aborts above; deletion errors are ignored.
                try { resultsDir.deleteRecursive(); } catch (IOException ignored) { /* best effort */ }
            }
        }
    }

    /**
     * Copy a results file to the build's artifacts directory under the name
     * {@code artifactName}, so it appears among the build artifacts.
     */
    private void archiveArtifact(Run<?, ?> run, FilePath workspace, TaskListener listener,
                                 FilePath sourceFile, String artifactName) throws IOException, InterruptedException {
        // FilePath over a local File, so it points at the build directory on the controller.
        // copyTo carries the bytes over from the agent workspace.
        FilePath archiveDir = new FilePath(run.getArtifactsDir());
        archiveDir.mkdirs();
        sourceFile.copyTo(archiveDir.child(artifactName));
        listener.getLogger().println("[accuknox] Archived results as build artifact: " + artifactName);
    }

    /**
     * Returns the first non-blank argument in order, or null when all are blank or no arguments
     * are given.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (!StringUtils.isBlank(v)) return v;
        }
        return null;
    }

    /**
     * Returns the installed plugin version, passed to the CLI installer.
     * Falls back to {@code "bundled"} when the plugin can't be looked up
     * (e.g. outside a full Jenkins instance).
     */
    private static String pluginVersion() {
        try {
            // Throwable is caught because Jenkins.get() fails outside a running instance and
            // getPlugin can return null.
            return Jenkins.get().getPlugin("accuknox-aspm").getWrapper().getVersion();
        } catch (Throwable t) {
            return "bundled";
        }
    }

    /**
     * Common descriptor methods. Subclasses still need their own
     * {@code @Extension @Symbol("...")} class, but they can extend this and get
     * a credentials-fill dropdown and credentials validation.
     */
    public abstract static class AccuKnoxDescriptor extends BuildStepDescriptor<Builder> {

        /**
         * Offered for every job type.
         */
        @Override public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            return true;
        }

        /**
         * Credentials dropdown, filled for the job in context.
         */
        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath Item context, @QueryParameter String credentialsId) {
            return AccuKnoxTokenLookup.fillItems(context, credentialsId);
        }

        /**
         * When Skip upload is off, a credentialsId is required either on this step
         * or in the global config.
         */
        public FormValidation doCheckCredentialsId(@AncestorInPath Item context, @QueryParameter String value,
                                                   @QueryParameter boolean skipUpload) {
            // Without upload no token is needed, so any value, including blank, is accepted.
            if (skipUpload) return FormValidation.ok();
            if (StringUtils.isBlank(value)
                && StringUtils.isBlank(AccuKnoxGlobalConfig.get().getCredentialsId())) {
                return FormValidation.error("Required when Skip upload is off "
                    + "(set here, or under Manage Jenkins > System > AccuKnox ASPM)");
            }
            return FormValidation.ok();
        }
    }
}

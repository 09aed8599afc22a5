package io.jenkins.plugins.accuknox.result;

import hudson.model.Action;
import hudson.model.Run;

import io.jenkins.plugins.accuknox.scanners.AccuKnoxScannerBase.ScanType;

import java.util.ArrayList;
import java.util.List;

/**
 * The AccuKnox page of a build: every AccuKnox scan of the build records its findings here.
 */
public class AccuKnoxBuildAction implements Action {

    private final transient Run<?, ?> run;
    private final List<Entry> entries = new ArrayList<>();

    public AccuKnoxBuildAction(Run<?, ?> run) {
        this.run = run;
    }

    /** The build, for the page's side panel. */
    public Run<?, ?> getRun() { return run; }

    /** The recorded scans, in order. */
    public List<Entry> getEntries() { return entries; }

    /** Appends one scan; {@code artifactName} is null when the scan left no results file. */
    public void record(ScanType type, ScanFindings findings, String artifactName) {
        entries.add(new Entry(type, findings, artifactName));
    }

    @Override public String getIconFileName() { return "clipboard.png"; }
    @Override public String getDisplayName() { return "AccuKnox"; }
    @Override public String getUrlName() { return "accuknox"; }

    /** One recorded scan: its type, findings and archived artifact name. */
    public static final class Entry {
        private final ScanType type;
        private final ScanFindings findings;
        private final String artifactName;

        Entry(ScanType type, ScanFindings findings, String artifactName) {
            this.type = type;
            this.findings = findings;
            this.artifactName = artifactName;
        }

        public ScanType getType() { return type; }
        public ScanFindings getFindings() { return findings; }
        public String getArtifactName() { return artifactName; }
    }
}

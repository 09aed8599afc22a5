package io.jenkins.plugins.accuknox.result;

import hudson.FilePath;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang3.StringUtils;

/**
 * Severity counts of one scan, read from the scanner's results file.
 */
public class ScanFindings {

    /** Known severities, highest first; others are listed after them by name. */
    private static final List<String> ORDER = List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "INFO");

    private final Map<String, Integer> counts = new HashMap<>();

    /**
     * Reads a results file: a {@code .jsonl} file holds one JSON value a line, any other file one
     * JSON document. Every object carrying a {@code severity} key, at any depth, is one finding.
     * Output that is not JSON is logged and skipped.
     */
    public static ScanFindings parse(FilePath file, TaskListener listener, String label)
            throws IOException, InterruptedException {
        ScanFindings findings = new ScanFindings();
        String text = file.readToString();
        String[] documents = file.getName().endsWith(".jsonl") ? text.split("\\R") : new String[] {text};
        for (String document : documents) {
            if (StringUtils.isBlank(document)) continue;
            try {
                findings.count(JSONSerializer.toJSON(document));
            } catch (JSONException e) {
                listener.getLogger().println("[accuknox] Skipping " + label + " output in " + file.getName()
                    + " that is not JSON: " + e.getMessage());
            }
        }
        return findings;
    }

    private void count(Object json) {
        if (json instanceof JSONObject object) {
            for (Object key : object.keySet()) {
                if ("severity".equalsIgnoreCase((String) key)) {
                    counts.merge(object.getString((String) key).toUpperCase(), 1, Integer::sum);
                    break;
                }
            }
            for (Object value : object.values()) count(value);
        } else if (json instanceof JSONArray array) {
            for (Object item : array) count(item);
        }
    }

    public int total() {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** True when any finding has one of the comma-separated severities (trimmed, any case). */
    public boolean anyOf(String severities) {
        for (String severity : severities.split(",")) {
            if (counts.getOrDefault(severity.trim().toUpperCase(), 0) > 0) return true;
        }
        return false;
    }

    /** The counts, highest severity first, e.g. {@code CRITICAL=1, HIGH=2}. */
    @Override
    public String toString() {
        if (counts.isEmpty()) return "none";
        return counts.keySet().stream()
            .sorted(Comparator.comparingInt((String s) -> ORDER.contains(s) ? ORDER.indexOf(s) : ORDER.size())
                .thenComparing(Comparator.naturalOrder()))
            .map(s -> s + "=" + counts.get(s))
            .collect(Collectors.joining(", "));
    }
}

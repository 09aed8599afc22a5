package io.jenkins.plugins.accuknox.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.FilePath;
import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanFindingsTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final TaskListener listener = () -> new PrintStream(log, true);

    @Test
    void nestedJsonDocumentCountsEverySeverityObject() throws Exception {
        Path file = Files.writeString(dir.resolve("results.json"),
                "{\"runs\": [{\"Severity\": \"high\", \"items\": [{\"severity\": \"CRITICAL\"}]},"
                        + " {\"meta\": {\"SEVERITY\": \"High\"}}, {\"name\": \"no finding\"}]}");
        ScanFindings findings = ScanFindings.parse(new FilePath(file.toFile()), listener, "IaC");

        assertEquals(3, findings.total());
        assertEquals("CRITICAL=1, HIGH=2", findings.toString());
        assertTrue(findings.anyOf(" critical , low"));
        assertFalse(findings.anyOf("MEDIUM,LOW"));
    }

    @Test
    void jsonlSkipsLinesThatAreNotJson() throws Exception {
        Path file = Files.writeString(dir.resolve("results.jsonl"),
                "{\"severity\": \"medium\"}\n\nnot json at all\n{\"severity\": \"LOW\"}\n");
        ScanFindings findings = ScanFindings.parse(new FilePath(file.toFile()), listener, "Secret");

        assertEquals(2, findings.total());
        assertEquals("MEDIUM=1, LOW=1", findings.toString());
        assertTrue(log.toString().contains("[accuknox] Skipping Secret output in results.jsonl that is not JSON"));
    }
}

/*
 * Runs scans with the GitLab options and checks what reaches PlatformStandIn's in-memory issue
 * list and the vulnerability report file. Issue creation is run twice to prove that it does not
 * create duplicates. The report test checks the CWE, severity and timing fields of every entry.
 */
package com.torbetix.greenlight.tools.scanner;

import static com.torbetix.greenlight.tools.scanner.ScanRun.scan;
import static com.torbetix.greenlight.tools.scanner.ScanRun.source;
import static com.torbetix.greenlight.tools.scanner.ScanRun.withKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pom sets PRIVATE_TOKEN, CI_PROJECT_ID=7, CI_PIPELINE_ID=42 and GITLAB_URL for these runs. */
class GitlabJobsTest {
    @TempDir
    Path dir;

    @Test
    void issuesArePostedOncePerFindingAboveInfo() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // This is the live list that PlatformStandIn appends to, so its size is read first and
        // only later growth is counted.
        JsonArray issues = ScanRun.standIn().gitlabIssues("7");
        int before = issues.size();

        scan(withKey("-f", file, "-gig", "true"));
        assertEquals(before + 5, issues.size());
        // The first new issue is for the exec line, which is the first finding in file order and
        // matches the CWE 78 rule.
        JsonObject issue = issues.get(before).getAsJsonObject();
        assertEquals("Improper Neutralization of Special Elements used in an OS Command", issue.get("title").getAsString());
        assertTrue(issue.get("confidential").getAsBoolean());
        String description = issue.get("description").getAsString();
        assertTrue(description.contains("* Location: [Sample.java:3](https://localhost:"), description);
        assertTrue(description.contains("/-/blob/"), description);
        assertTrue(description.contains("* Flaw details link: https://"), description);
        assertTrue(description.contains("* [CWE](https://cwe.mitre.org/data/definitions/78.html)\n"), description);

        // A second scan of the same file finds the same five findings, so the list must not grow.
        scan(withKey("-f", file, "-gig", "true"));
        assertEquals(before + 5, issues.size());
    }

    @Test
    void vulnerabilityReportHoldsEveryFinding() throws Exception {
        // Removing an earlier report ensures the file read below was written by this scan.
        Files.deleteIfExists(Paths.get(GitlabVulnerabilityGenerator.REPORT_FILENAME));
        scan(withKey("-f", source(dir, ScanRun.SOURCE).toString(), "-gvg", "true"));

        JsonObject report = JsonParser.parseString(Files.readString(Paths.get(GitlabVulnerabilityGenerator.REPORT_FILENAME)))
                .getAsJsonObject();
        JsonArray vulnerabilities = report.getAsJsonArray("vulnerabilities");
        // All six findings appear here, the Informational one included.
        assertEquals(6, vulnerabilities.size());
        Set<String> severities = new TreeSet<>();
        Set<String> cwes = new TreeSet<>();
        for (JsonElement element : vulnerabilities) {
            JsonObject vulnerability = element.getAsJsonObject();
            severities.add(vulnerability.get("severity").getAsString());
            cwes.add(vulnerability.getAsJsonArray("identifiers").get(0).getAsJsonObject().get("name").getAsString());
        }
        // Six findings give five severity names because the MD5 and Random findings share severity
        // 3 (Medium).
        assertEquals(Set.of("Critical", "High", "Medium", "Low", "Info"), severities);
        assertEquals(Set.of("CWE-78", "CWE-89", "CWE-327", "CWE-331", "CWE-209", "CWE-546"), cwes);
        JsonObject scan = report.getAsJsonObject("scan");
        assertEquals("success", scan.get("status").getAsString());
        assertTrue(scan.get("start_time").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        // Both times have the fixed-width form checked above, so comparing them as strings orders
        // them in time.
        assertTrue(scan.get("start_time").getAsString().compareTo(scan.get("end_time").getAsString()) <= 0);
    }
}

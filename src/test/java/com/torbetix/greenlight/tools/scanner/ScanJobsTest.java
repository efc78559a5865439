/*
 * Covers the scan paths end to end against the PlatformStandIn server: the filter options, file
 * names, baselines, the credentials file, downloaded policies, retries, failures and the timeout
 * option. Each count follows from the six findings in ScanRun.SOURCE, with severities 5, 4, 0, 3,
 * 3 and 2 in line order. The JSON files are written to the working directory and some tests read
 * another test's output, so each test first deletes or rewrites the file it checks.
 */
package com.torbetix.greenlight.tools.scanner;

import static com.torbetix.greenlight.tools.scanner.ScanRun.scan;
import static com.torbetix.greenlight.tools.scanner.ScanRun.source;
import static com.torbetix.greenlight.tools.scanner.ScanRun.withKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.util.scanner.GetParsedArguments;
import com.torbetix.security.apisigning.ServerCryptoLib;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanJobsTest {
    @TempDir
    Path dir;

    /**
     * Counts the entries of the top-level "findings" array in a JSON results file.
     */
    private static int findingsIn(String file) throws Exception {
        return JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject()
                .getAsJsonArray("findings").size();
    }

    @Test
    void scanCountsTheFindingsThatPassTheFilters() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // Deleting both files first proves that this scan wrote them.
        Files.deleteIfExists(Paths.get("results.json"));
        Files.deleteIfExists(Paths.get("filtered_results.json"));

        // The scan returns 5 because the severity 0 finding is filtered out; results.json still
        // holds all six, and filtered_results.json holds the five.
        assertEquals(5, scan(withKey("-f", file)));
        assertEquals(6, findingsIn("results.json"));
        assertEquals(5, findingsIn("filtered_results.json"));

        // "Very High" keeps only the severity 5 exec finding.
        assertEquals(1, scan(withKey("-f", file, "-fs", "Very High")));
        // A wanted CWE counts whatever its severity.
        assertEquals(2, scan(withKey("-f", file, "-fs", "Very High", "-fc", "209")));
        // An empty list selects every severity, Informational too.
        assertEquals(6, scan(withKey("-f", file, "-fs", "")));
    }

    @Test
    void nonAsciiFileNameComesBackUnchanged() throws Exception {
        String file = Files.write(dir.resolve("Проект.java"), ScanRun.SOURCE).toString();
        scan(withKey("-f", file));
        JsonObject results = JsonParser.parseString(Files.readString(Paths.get("results.json"))).getAsJsonObject();
        assertEquals("Проект.java", results.getAsJsonArray("modules").get(0).getAsString());
        assertEquals("Проект.java", results.getAsJsonArray("findings").get(0).getAsJsonObject()
                .getAsJsonObject("files").getAsJsonObject("source_file").get("file").getAsString());
    }

    @Test
    void baselineCountsOnlyNewFindings() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // Writes both outputs under other names, so that baseline.json holds all six findings of
        // this file.
        scan(withKey("-f", file, "-jf", "baseline.json", "-fjf", "baseline_filtered.json"));
        String baseline = Paths.get("baseline.json").toAbsolutePath().toString();

        // Every finding matches the baseline, so none counts.
        assertEquals(0, scan(withKey("-f", file, "-bf", baseline)));
        Path empty = Files.createFile(dir.resolve("empty.json"));
        // An empty baseline file must fail the scan rather than be read as having no findings.
        assertThrows(ApplicationFailureException.class, () -> scan(withKey("-f", file, "-bf", empty.toString())));

        // A v3 baseline of the first two findings (Very High, High) leaves the other three.
        JsonArray issues = new JsonArray();
        // Converts the first two findings (exec, severity 5, and SQL, severity 4) into the nested
        // Issues layout used by the older result format.
        JsonArray findings = JsonParser.parseString(Files.readString(Paths.get(baseline))).getAsJsonObject()
                .getAsJsonArray("findings");
        for (JsonElement element : List.of(findings.get(0), findings.get(1))) {
            JsonObject match = element.getAsJsonObject().getAsJsonObject("flaw_match");
            JsonObject sourceFile = element.getAsJsonObject().getAsJsonObject("files").getAsJsonObject("source_file");
            JsonObject flawMatch = new JsonObject();
            for (String key : List.of("PrototypeHash", "FlawHash", "FlawHashCount", "FlawHashOrdinal", "CauseHash",
                    "CauseHashCount", "CauseHashOrdinal")) {
                // Maps each CamelCase key to its snake_case form; for example, "FlawHashCount"
                // becomes "flaw_hash_count", since an underscore goes before every capital letter
                // except the first.
                flawMatch.add(key, match.get(key.replaceAll("(?<=.)([A-Z])", "_$1").toLowerCase()));
            }
            JsonObject v3SourceFile = new JsonObject();
            v3SourceFile.add("File", sourceFile.get("file"));
            v3SourceFile.add("Line", sourceFile.get("line"));
            v3SourceFile.add("QualifiedFunctionName", sourceFile.get("qualified_function_name"));
            JsonObject issue = new JsonObject();
            issue.add("FlawMatch", flawMatch);
            issue.add("Files", new JsonObject());
            issue.getAsJsonObject("Files").add("SourceFile", v3SourceFile);
            issues.add(issue);
        }
        Path v3 = Files.writeString(dir.resolve("v3.json"),
                "{\"results\": {\"TestResults\": {\"Issues\": {\"Issue\": " + issues + "}}}}");
        // The three findings above Informational that are not in this baseline (MD5, Random and
        // printStackTrace) are counted.
        assertEquals(3, scan(withKey("-f", file, "-bf", v3.toString())));

        List<String> changed = new ArrayList<>(ScanRun.SOURCE);
        // Adds a second printStackTrace call in a new function, log. PlatformStandIn's hashes use
        // the function and the line text but not the line number, so the six old findings still
        // match and only this one is new.
        changed.add(1, "    public void log(Exception e) { e.printStackTrace(System.err); }");
        assertEquals(1, scan(withKey("-f", source(dir, changed).toString(), "-bf", baseline)));
    }

    @Test
    void credentialsComeFromTheProfileInTheCredentialsFile() throws Exception {
        // The directory is created as home/.torbetix, and getParent gives home, which becomes
        // user.home.
        Path home = Files.createDirectories(dir.resolve("home/.torbetix")).getParent();
        // The default profile holds an id that does not match, so the scan only works if -prof
        // picks the ci section.
        Files.write(home.resolve(".torbetix/credentials"), List.of("[default]", "torbetix_api_key_id = 00",
                "[ci]", "torbetix_api_key_id = vera01gi-" + ScanRun.standIn().apiId,
                "torbetix_api_key_secret = vera01gs-" + ScanRun.standIn().apiKey));
        String userHome = System.getProperty("user.home");
        // The scan reads the credentials file from this home; the finally block restores the real
        // value so later tests are unaffected.
        System.setProperty("user.home", home.toString());
        try {
            // No -vid or -vkey is passed, so the key must come from the file.
            assertEquals(5, scan("-f", source(dir, ScanRun.SOURCE).toString(), "-prof", "ci"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void downloadedPolicyIsSavedAndAppliedWithItsCustomSeverities() throws Exception {
        String[] args = withKey("-rp", "Team Crypto Strict");
        ApiConfig apiConfig = new Credentials(new GetParsedArguments(args).getMappedStringArgs()).getApiConfig();
        // Fetches the named policy and writes it to disk; the scan below loads it by the
        // underscored file name.
        new PolicyRequester().requestPolicyFile("Team Crypto Strict", apiConfig);

        // Very High only, CWE 209, and CWE 327 raised to Very High.
        assertEquals(3, scan(withKey("-f", source(dir, ScanRun.SOURCE).toString(), "-pf", "Team_Crypto_Strict.json")));
        // A name with no versions on the server must fail the request.
        assertThrows(ApplicationFailureException.class,
                () -> new PolicyRequester().requestPolicyFile("No Such Policy", apiConfig));
    }

    @Test
    void busyServerIsRetriedAfterRetryAfter() throws Exception {
        // The first request gets a 429 with Retry-After "1", so the scan must still give 5 but
        // take at least one second.
        ScanRun.standIn().busy(1, false);
        long start = System.currentTimeMillis();
        assertEquals(5, scan(withKey("-f", source(dir, ScanRun.SOURCE).toString())));
        assertTrue(System.currentTimeMillis() - start >= 1000, "waits the Retry-After second");

        ScanRun.standIn().busy(1, true);
        start = System.currentTimeMillis();
        assertEquals(5, scan(withKey("-f", source(dir, ScanRun.SOURCE).toString())));
        // The HTTP date is three seconds ahead, but its format has whole seconds only, so the real
        // wait can be just over two seconds; hence the threshold is 2000 ms.
        assertTrue(System.currentTimeMillis() - start >= 2000, "waits until the Retry-After date");
    }

    @Test
    void failedScansEndWithTheFailureCode() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // A freshly generated key does not match the server's key, so the signature check fails.
        assertEquals(ApplicationConfigurations.FAILURE, scan("-f", file, "-vid", ScanRun.standIn().apiId,
                "-vkey", ServerCryptoLib.generateNewKey()));
        // An include list that names no uploaded module leaves the selected modules empty, so the
        // analysis ends in failure.
        assertEquals(ApplicationConfigurations.FAILURE, scan(withKey("-f", file, "-i", "other.jar")));
        // The first request that is not for GitLab gets a 204 with no body.
        ScanRun.standIn().noContent(1);
        assertEquals(ApplicationConfigurations.FAILURE, scan(withKey("-f", file)));
    }

    @Test
    void userTimeoutOutOfRangeFallsBackToTheDefault() throws Exception {
        GetParsedArguments parsed = new GetParsedArguments(withKey("-f", source(dir, ScanRun.SOURCE).toString(), "-t", "90"));
        ApiConfig apiConfig = new Credentials(parsed.getMappedStringArgs()).getApiConfig();
        // The value 90 is not kept; the engine reports 60.
        assertEquals(60, AbstractApiEngine.createEngine(parsed.getMappedStringArgs(), parsed.getMappedBoolArgs(), apiConfig)
                .getUserTimeout());
    }
}

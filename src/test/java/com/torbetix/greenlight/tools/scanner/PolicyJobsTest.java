/*
 * Runs scans under the built-in policies and under policy names that cannot be used, and checks
 * the result count or the error for each. The expected counts come from the six findings in
 * ScanRun.SOURCE. A failed lookup must list the usable policy names and the unusable ones in
 * separate groups.
 */
package com.torbetix.greenlight.tools.scanner;

import static com.torbetix.greenlight.tools.scanner.ScanRun.scan;
import static com.torbetix.greenlight.tools.scanner.ScanRun.source;
import static com.torbetix.greenlight.tools.scanner.ScanRun.withKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;

import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyJobsTest {
    @TempDir
    Path dir;

    @Test
    void builtInPoliciesSelectTheirFindings() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // Only the severity 5 (CWE 78) and severity 4 (CWE 89) findings pass.
        assertEquals(2, scan(withKey("-f", file, "-pn", "Torbetix Recommended High")));
        // Category 2 expands to CWEs 327 and 331.
        assertEquals(2, scan(withKey("-f", file, "-pn", "Torbetix Cryptographic Issues")));
        // The CWE Top 25 holds 78 and 89.
        assertEquals(2, scan(withKey("-f", file, "-pn", "Torbetix CWE Top 25")));
        // FAIL_ALL counts the Informational finding too.
        assertEquals(6, scan(withKey("-f", file, "-pn", "Torbetix Fail All")));
    }

    @Test
    void unknownAndUnusablePoliciesFailWithTheUsableNamesListed() throws Exception {
        String file = source(dir, ScanRun.SOURCE).toString();
        // A name that does not exist and a name that exists but cannot be used for this scan must
        // give the same error, with the same two lists.
        for (String name : new String[]{"No Such Policy", "Torbetix Dynamic Analysis"}) {
            ApplicationFailureException e = assertThrows(ApplicationFailureException.class,
                    () -> scan(withKey("-f", file, "-pn", name)));
            assertTrue(e.getMessage().contains("can be used:" + System.lineSeparator() + "Torbetix CWE Top 25"), e.getMessage());
            assertTrue(e.getMessage().contains("cannot be used:" + System.lineSeparator() + "Torbetix Dynamic Analysis"), e.getMessage());
        }
        // Asking the server for a built-in policy must fail with the bundle's MSG_REQUEST_BUILTIN
        // text.
        ApplicationFailureException e = assertThrows(ApplicationFailureException.class,
                () -> new PolicyRequester().requestPolicyFile("Torbetix Fail All", new ApiConfig(ScanRun.standIn().apiId,
                        ScanRun.standIn().apiKey)));
        assertEquals(ResourceBundle.getBundle("MessageBundle").getString("MSG_REQUEST_BUILTIN"), e.getMessage());
    }
}

/*
 * Runs the scanner in-process against one shared PlatformStandIn server and supplies the sample
 * source. standIn starts the server on first use; withKey appends its credentials to the
 * arguments; source writes a padded copy of the sample; scan parses the arguments, checks the
 * credentials, builds the engine and returns the Controller's result. The tests treat that result
 * as either a count of findings or the failure code.
 */
package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.util.scanner.GetParsedArguments;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlatformStandIn;

/**
 * Runs scans the way Main joins the parts, against the stand-in on the port the pom names.
 */
final class ScanRun {
    /** Five findings above Informational (severities 5, 4, 3, 3, 2) and one Informational. */
    static final List<String> SOURCE = List.of(
            "public class Sample {",
            "    public void run(String cmd) throws Exception {",
            "        Runtime.getRuntime().exec(cmd);",
            "    }",
            "    public void find(java.sql.Statement st, String name) throws Exception {",
            "        st.executeQuery(\"select * from users where name = '\" + name + \"'\");",
            "    }",
            "    public byte[] digest(byte[] data) throws Exception {",
            "        // TODO use a stronger digest",
            "        return java.security.MessageDigest.getInstance(\"MD5\").digest(data);",
            "    }",
            "    public int roll() {",
            "        try {",
            "            return new Random().nextInt(6);",
            "        } catch (RuntimeException e) {",
            "            e.printStackTrace();",
            "            return 0;",
            "        }",
            "    }",
            "}");

    /**
     * Shared by every test class in the run; it is set only inside the synchronized standIn
     * method.
     */
    private static PlatformStandIn standIn;

    private ScanRun() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server on the configured port.
     */
    static synchronized PlatformStandIn standIn() throws Exception {
        if (standIn == null) {
            // The port comes from the system property stub.port.
            standIn = PlatformStandIn.start(Integer.getInteger("stub.port"));
        }
        return standIn;
    }

    /** The sample source, padded past 2 KiB so that it is uploaded in several segments. */
    static Path source(Path dir, List<String> lines) throws IOException {
        List<String> padded = new ArrayList<>(lines);
        // Sixty padding lines of about 55 bytes each, plus the sample, give a file several times
        // SEGMENT_SIZE, so the upload must send its segments in order and pass the final size and
        // hash check. None of the padding text matches a rule, so the finding count stays at six.
        for (int i = 0; i < 60; i++) {
            padded.add("// padding so that the upload takes several segments " + i);
        }
        return Files.write(dir.resolve("Sample.java"), padded);
    }

    static String[] withKey(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // The credentials are appended after the caller's arguments.
        all.addAll(List.of("-vid", standIn().apiId, "-vkey", standIn().apiKey));
        return all.toArray(new String[0]);
    }

    static int scan(String... args) throws Exception {
        standIn();
        GetParsedArguments parsed = new GetParsedArguments(args);
        Credentials credentials = new Credentials(parsed.getMappedStringArgs());
        // Missing and invalid credentials throw rather than return a count, so tests that expect a
        // failure code must pass credentials that parse.
        if (!credentials.isFound() || !credentials.isValid()) {
            throw new ApplicationFailureException("no valid credentials");
        }
        // Builds the same engine and Controller that a real run uses and returns getResults
        // unchanged.
        return new Controller(AbstractApiEngine.createEngine(parsed.getMappedStringArgs(), parsed.getMappedBoolArgs(),
                credentials.getApiConfig()), parsed).getResults();
    }
}

/*
 * Checks the argument parser's two early exits. -h prints the help text and then ends by throwing
 * ApplicationFailureException with the message "Help Screen". Arguments that name neither a file
 * nor a policy request are also rejected with an ApplicationFailureException.
 */
package com.torbetix.greenlight.util.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GetParsedArgumentsTest {

    @Test
    void helpPrintsEveryGroupAndEndsWithTheHelpScreen() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output to check the printed help; the finally block restores the
        // original stream even if the assertion fails.
        System.setOut(new PrintStream(printed));
        try {
            ApplicationFailureException e = assertThrows(ApplicationFailureException.class,
                    () -> new GetParsedArguments(new String[]{"-h"}));
            assertEquals("Help Screen", e.getMessage());
        } finally {
            System.setOut(out);
        }
        String help = printed.toString();
        // Checks every argument group heading plus two long option names.
        for (String group : new String[]{"Required arguments", "Credentials", "Project information", "Policy",
                "Other arguments", "--request_policy", "--fail_on_severity"}) {
            assertTrue(help.contains(group), group);
        }
    }

    @Test
    void neitherFileNorPolicyRequestIsAParseFailure() {
        ApplicationFailureException e = assertThrows(ApplicationFailureException.class,
                () -> new GetParsedArguments(new String[]{"-vid", "abc"}));
        assertTrue(e.getMessage().contains("one of the arguments"), e.getMessage());
    }
}

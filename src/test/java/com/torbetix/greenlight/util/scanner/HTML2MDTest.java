/*
 * Checks HTML2MD on finding display text: inline tags and links stay on one line, while p and br
 * start new lines.
 */
package com.torbetix.greenlight.util.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HTML2MDTest {

    @Test
    void displayTextBecomesMarkdownWithReferenceLinks() throws Exception {
        assertEquals("Use **SecureRandom** & `nextInt`. References: [CWE](https://a.example/1) [OWASP](https://b.example/2)",
                HTML2MD.convert("<span>Use <b>SecureRandom</b> &amp; <code>nextInt</code>.</span> <span>References: "
                        + "<a href=\"https://a.example/1\">CWE</a> <a href=\"https://b.example/2\">OWASP</a></span>", "UTF-8"));
        // Each p starts and ends a line, and br ends "Second" early, so "_Third_" lands on its own
        // line with no blank lines between.
        assertEquals("First\nSecond\n_Third_", HTML2MD.convert("<p>First</p><p>Second<br/><i>Third</i></p>", "UTF-8"));
    }
}

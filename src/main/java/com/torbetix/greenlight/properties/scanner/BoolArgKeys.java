/*
 * Lists the on/off command-line flags, each with a long name, a short name and help text. The
 * constructor joins the configured long and short prefixes from ApplicationConfigurations onto
 * those names, so creating the constants first initializes that class and its bundle.
 */
package com.torbetix.greenlight.properties.scanner;

public enum BoolArgKeys {

    SUMMARY_DISPLAY_ARG_KEY(
            "summary_display",
            "sd",
            "Show human-readable results summary on the console."
    ),

    SUMMARY_OUTPUT_ARG_KEY(
            "summary_output",
            "so",
            "Save human-readable results summary to file."
    ),

    JSON_DISPLAY_ARG_KEY(
            "json_display",
            "jd",
            "Show the results JSON on the console."
    ),

    JSON_OUTPUT_ARG_KEY(
            "json_output",
            "jo",
            "Save results JSON to file."
    ),

    ISSUE_DETAILS_ARG_KEY(
            "issue_details",
            "id",
            "Show detailed messages for each issue in the results summary."
    ),

    GITLAB_ISSUE_GENERATION_ARG_KEY(
            "gl_issue_generation",
            "gig",
            "generate and upload GitLab issues for issues found by pipeline"
    ),
    GITLAB_VULNERABILITY_GENERATION_ARG_KEY(
            "gl_vulnerability_generation",
            "gvg",
            "export vulnerabilities to json file for GitLab"
    ),
    VERBOSE_ARG_KEY(
            "verbose",
            "V",
            "Display more detailed messages."
    );

    /**
     * The bare name without a prefix, for example summary_display.
     */
    public final String longName;

    public final String longArg;

    public final String shortArg;

    public final String description;



    BoolArgKeys(final String longName, final String shortName, final String description) {
        this.longName = longName;
        // longArg is LONG_ARG_PREFIX followed by longName, and shortArg is SHORT_ARG_PREFIX
        // followed by the short name, for example SHORT_ARG_PREFIX + "sd" for
        // SUMMARY_DISPLAY_ARG_KEY; the short name itself is not stored.
        this.longArg = ApplicationConfigurations.LONG_ARG_PREFIX + longName;
        this.shortArg = ApplicationConfigurations.SHORT_ARG_PREFIX + shortName;
        this.description = description;
    }
}

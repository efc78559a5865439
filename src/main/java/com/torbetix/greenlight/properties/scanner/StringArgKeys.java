/*
 * Lists the command-line options that take a value: the file, credentials, output files, result
 * filters, project details, timeout, application, stage, policy and module inclusion. As in
 * BoolArgKeys, each constant keeps its bare long name and help text and builds longArg and
 * shortArg from the prefixes in ApplicationConfigurations, so loading this enum requires that
 * configuration bundle. The short names here and in BoolArgKeys all differ from one another, for
 * example "i" here and "id" there.
 */
package com.torbetix.greenlight.properties.scanner;

public enum StringArgKeys {

    EMIT_STACK_DUMP("emit_stack_dump",
            "esd",
            "Emit stack dump to results.json"
    ),

    FILE_ARG_KEY("file",
            "f",
            "File to upload and scan."
    ),

    TORBETIX_CREDS_PROFILE_KEY(
            "torbetix_profile",
            "prof",
            "Identify which Torbetix API credentials file provides your API credentials. Defaults to the default profile."
    ),

    TORBETIX_API_ID_ARG_KEY(
            "torbetix_api_id",
            "vid",
            "Torbetix API ID."
    ),

    TORBETIX_API_KEY_ARG_KEY(
            "torbetix_api_key",
            "vkey",
            "Torbetix API Key."
    ),

    SUMMARY_OUTPUT_FILE_ARG_KEY(
            "summary_output_file",
            "sf",
            "Filename (in the current directory) to save results summary."
    ),

    JSON_OUTPUT_FILE_ARG_KEY(
            "json_output_file",
            "jf",
            "Filename (in the current directory) to save results JSON."
    ),

    FILTERED_JSON_OUTPUT_FILE_ARG_KEY(
            "filtered_json_output_file",
            "fjf",
            "Filename (in the current directory) to save results that violate pass-fail criteria."
    ),

    /**
     * The value is one quoted string that holds comma-separated severity names, for example "Very
     * High, High".
     */
    SEVERITY_FILTER_ARG_KEY(
            "fail_on_severity",
            "fs",
            "Set analysis to fail for issues of the given severities. Comma-separated list of severities, in quotes. " +
            "Example: '--fail_on_severity=\"Very High, High\"' would only report if issues of severity 'Very High' or 'High' " +
            "exist in the scan. The default is to report issues of Severities Very Low and above."
    ),

    /**
     * Takes CWE numbers separated by commas, as in the example 95,100,978.
     */
    CWE_FILTER_ARG_KEY(
            "fail_on_cwe",
            "fc",
            "Set analysis to fail for the given CWEs. Comma-separated list of severities, " +
            "Example: '--fail_on_cwe=95,100,978' would only report if issues of CWEs 95, 100, or 978, " +
            "exist in the scan. The default is to report issues of all CWEs."
    ),

    PROJECT_NAME_ARG_KEY(
            "project_name",
            "p",
            "Project name."
    ),

    PROJECT_URI_ARG_KEY(
            "project_url",
            "u",
            "Source control URI."
    ),

    PROJECT_REF_ARG_KEY(
            "project_ref",
            "r",
            "Source control ref/revision/branch."
    ),

    BASELINE_ARG_KEY(
            "baseline_file",
            "bf",
            "Provide the baseline file."
    ),

    /**
     * ScanInfo.setProjectInfo takes a timeout as a string and keeps it only if it parses to a
     * whole number from 1 to DEFAULT_TIMEOUT minutes.
     */
    TIMEOUT_ARG_KEY(
            "timeout",
            "t",
            "User timeout from CI tool."
    ),

    APP_ID_ARG_KEY(
            "app_id",
            "aid",
            "Torbetix Platform Application ID."
    ),
    /**
     * ScanInfo upper-cases a development stage it receives and stores an empty string when given
     * null.
     */
    DEVELOPMENT_STAGE_ARG_KEY(
            "development_stage",
            "ds",
            "Development Stage."
    ),

    POLICY_NAME_ARG_KEY(
            "policy_name",
            "pn",
            "Name of the Torbetix Platform Policy to be applied to the scan results."
    ),
    POLICY_FILE_ARG_KEY(
            "policy_file",
            "pf",
            "Name of the local policy file to be applied to the scan results."
    ),
    POLICY_REQUEST_ARG_KEY(
            "request_policy",
            "rp",
            "Name of the policy to be downloaded."
    ),

    /**
     * Like the severity filter, this takes a quoted comma-separated list, for example "module1,
     * module2".
     */
    INCLUDE(
            "include",
            "i",
            "Comma-separated list of module names in quotes." +
                    "Example: '--include=\"module1, module2\"' would only report issues from module 'module1' and 'module2'. The default is to report issues from all the modules."
    );

    public final String longName;

    public final String longArg;

    public final String shortArg;

    public final String description;

    /**
     * The shortName parameter is used only to build shortArg; unlike longName, it is not kept as a
     * field.
     */
    StringArgKeys(final String longName, final String shortName, final String description) {
        this.longName = longName;
        this.longArg = ApplicationConfigurations.LONG_ARG_PREFIX + longName;
        this.shortArg = ApplicationConfigurations.SHORT_ARG_PREFIX + shortName;
        this.description = description;
    }
}

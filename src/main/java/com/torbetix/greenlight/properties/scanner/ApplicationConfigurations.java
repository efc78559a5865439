/*
 * Loads the ApplicationConfiguration resource bundle once, when the class is first initialized,
 * and publishes its entries as public static final constants: exit codes, output file names, the
 * HTTP OK status, command-line prefixes and group labels, severity names, the issue report limit,
 * the app name and the default timeout. Every value is read in one static block, so a missing key
 * or a non-numeric value for a numeric field fails class initialization, and every later use of
 * the class then fails too. BoolArgKeys and StringArgKeys build their flag strings from the
 * prefixes here, and ScanInfo uses DEFAULT_TIMEOUT as its timeout cap.
 */
package com.torbetix.greenlight.properties.scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This is the application configuration class.
 */
public final class ApplicationConfigurations {
    /* Exit codes */
    public static final int APP_SUCCESS;
    public static final int FAILURE;
    public static final int TIMEOUT_CODE;
    public static final int USER_TIMEOUT_CODE;

    /* Names and types for files we output at run time */
    public static final String RESULTS_SUMMARY_FILENAME;
    public static final String RESULTS_JSON_FILENAME;
    public static final String FILTERED_RESULTS_JSON_FILENAME;
    public static final String DEFAULT_SEVERITY_FILTER_STRING;

    public static final int HTTP_OK; //OK response from http server

    public static final String LONG_ARG_PREFIX;
    public static final String SHORT_ARG_PREFIX;
    public static final String DESCRIPTION;
    public static final String ARG_GROUP_NAME_REQUIRED;
    public static final String ARG_GROUP_NAME_CREDENTIALS;
    public static final String ARG_GROUP_NAME_PROJECT_INFO;
    public static final String ARG_GROUP_DESCRIPTION_PROJECT_INFO;
    public static final String ARG_GROUP_NAME_POLICY;
    public static final String ARG_GROUP_NAME_MISC;

    public static final List<String> APP_SEVERITY_NAMES;

    public static final String APP_NAME;

    public static final Integer MAX_ISSUES_TO_REPORT;
    public static final Integer DEFAULT_TIMEOUT;

    /**
     * Kept private; every public value is copied out of it in the static block below.
     */
    private static final ResourceBundle config;
    static {
        // The lookup uses the default locale, and a missing bundle throws MissingResourceException
        // during class initialization.
        config = ResourceBundle.getBundle("ApplicationConfiguration");
        // Integer.parseInt throws NumberFormatException for a blank or non-numeric entry, which
        // aborts the whole static block.
        APP_SUCCESS = Integer.parseInt(config.getString("APP_SUCCESS"));
        FAILURE = Integer.parseInt(config.getString("APP_FAILURE"));
        TIMEOUT_CODE = Integer.parseInt(config.getString("APP_TIMEOUT_CODE"));
        USER_TIMEOUT_CODE = Integer.parseInt(config.getString("APP_USER_TIMEOUT_CODE"));
        RESULTS_SUMMARY_FILENAME = config.getString("APP_RESULTS_SUMMARY_FILENAME");
        RESULTS_JSON_FILENAME = config.getString("APP_RESULTS_JSON_FILENAME");
        FILTERED_RESULTS_JSON_FILENAME = config.getString("APP_FILTERED_RESULTS_JSON_FILENAME");
        // Read from the APP_SEVERITY_NAMES key as one string; the per-severity list below is read
        // from separate keys.
        DEFAULT_SEVERITY_FILTER_STRING = config.getString("APP_SEVERITY_NAMES");
        HTTP_OK = Integer.parseInt(config.getString("APP_HTTP_OK"));
        LONG_ARG_PREFIX = config.getString("APP_LONG_ARG_PREFIX");
        SHORT_ARG_PREFIX = config.getString("APP_SHORT_ARG_PREFIX");
        DESCRIPTION = config.getString("APP_DESCRIPTION");
        ARG_GROUP_NAME_REQUIRED = config.getString("APP_ARG_GROUP_NAME_REQUIRED");
        ARG_GROUP_NAME_CREDENTIALS = config.getString("APP_ARG_GROUP_NAME_CREDENTIALS");
        ARG_GROUP_NAME_PROJECT_INFO = config.getString("APP_ARG_GROUP_NAME_PROJECT_INFO");
        ARG_GROUP_DESCRIPTION_PROJECT_INFO = config.getString("APP_ARG_GROUP_DESCRIPTION_PROJECT_INFO");
        ARG_GROUP_NAME_POLICY = config.getString("APP_ARG_GROUP_NAME_POLICY");
        ARG_GROUP_NAME_MISC = config.getString("APP_ARG_GROUP_NAME_MISC");

        // An anonymous ArrayList subclass whose initializer adds the six names in ascending order,
        // so index 0 holds the informational name and index 5 the very high one; any comparison by
        // list position relies on this order.
        List<String> severity = new ArrayList<String>() {{
            add(config.getString("APP_SEVERITY_NAMES_INFO"));
            add(config.getString("APP_SEVERITY_NAMES_V_LOW"));
            add(config.getString("APP_SEVERITY_NAMES_LOW"));
            add(config.getString("APP_SEVERITY_NAMES_MED"));
            add(config.getString("APP_SEVERITY_NAMES_HIGH"));
            add(config.getString("APP_SEVERITY_NAMES_V_HIGH"));
        }};
        // The wrapper is read-only, so callers cannot add, remove or reorder severities; add or
        // set throws UnsupportedOperationException.
        APP_SEVERITY_NAMES = Collections.unmodifiableList(severity);

        MAX_ISSUES_TO_REPORT = Integer.parseInt(config.getString("APP_MAX_ISSUES_TO_REPORT"));

        APP_NAME = config.getString("APP_NAME");

        // ScanInfo also treats this as the largest timeout it accepts, and it falls back to this
        // value when a user value is above it, at or below zero, or not a number.
        DEFAULT_TIMEOUT = Integer.parseInt(config.getString("APP_DEFAULT_TIMEOUT"));
    }

}

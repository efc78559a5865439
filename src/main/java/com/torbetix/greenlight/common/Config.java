/*
 * Resolves the scan client's settings: the debug flag, taken from a system property and an
 * environment variable, and the URLs of the pipeline-scan and policy services. Each URL comes from
 * an environment variable if set, else from a system property, else it is built from https, a
 * region host and a fixed path. All reads go through getEnvVar and getProperty, which fall back to
 * a default when the value is absent or a SecurityException blocks access. The debug flag is
 * static, so every caller shares it, and it stays false until setDebugFromEnv or setDebug changes
 * it.
 */
package com.torbetix.greenlight.common;

import com.torbetix.greenlight.common.logging.PipelineLogger;

public class Config {

    public static final String PIPELINE_DEBUG_PROPERTY = "pipeline.debug";
    public static final String PIPELINE_ENDPOINT_URL_PROPERTY = "pipeline.endpoint.url";
    public static final String PIPELINE_POLICY_ENDPOINT_URL_PROPERTY = "pipeline.policy.endpoint.url";

    public static final String PIPELINE_DEBUG_ENVVAR = "PIPELINE_DEBUG";
    public static final String PIPELINE_ENDPOINT_ENVVAR = "PIPELINE_ENDPOINT";
    public static final String PIPELINE_POLICY_ENDPOINT_ENVVAR = "PIPELINE_POLICY_ENDPOINT";

    public static final String ENDPOINT_BASE = "api.torbetix.com";

    public static final String GLOBAL_ENDPOINT_BASE = ENDPOINT_BASE;
    public static final String EU_ENDPOINT_BASE = "api.torbetix.eu";
    public static final String FEDRAMP_ENDPOINT_BASE = "api.torbetix.us";

    public static final String PIPELINE_URL_PATH = "/pipeline_scan/v1";
    public static final String POLICY_URL_PATH = "/appsec/v1/policies";

    private static boolean debug = false;

    public static void setDebugFromEnv() {
        // The property can only turn debug on; any value other than true, in any case, leaves the
        // flag as it was.
        if ("true".equalsIgnoreCase(getProperty(PIPELINE_DEBUG_PROPERTY, null))) {
            setDebug(true);
        }

        String debugEnvVar = getEnvVar(PIPELINE_DEBUG_ENVVAR, null);
        if (debugEnvVar == null) {
            return;
        }

        // The environment variable is checked second, so it overrides the property: with the
        // property set to true and PIPELINE_DEBUG set to 0, debug ends up false. Values other than
        // true, false, 1 or 0 change nothing.
        if ("false".equalsIgnoreCase(debugEnvVar) || "0".equalsIgnoreCase(debugEnvVar)) {
            setDebug(false);
        } else if ("true".equalsIgnoreCase(debugEnvVar) || "1".equalsIgnoreCase(debugEnvVar)) {
            setDebug(true);
        }
    }


    /**
     * Like getPipelineApiEndpoint: the environment variable, else the property, as given.
     */
    public static String getRequestPolicyUrl(String apiRegion) {
        String endpointUrl = getEnvVar(PIPELINE_POLICY_ENDPOINT_ENVVAR, null);
        if (endpointUrl == null) {
            endpointUrl = getProperty(PIPELINE_POLICY_ENDPOINT_URL_PROPERTY, null);
        }

        if (endpointUrl != null) {
            return endpointUrl;
        }

        return "https://" + getApiRegionBase(apiRegion) + POLICY_URL_PATH;
    }

    public static String getPipelineApiEndpoint(String apiRegion) {
        String endpointUrl = getEnvVar(PIPELINE_ENDPOINT_ENVVAR, null);
        if (endpointUrl == null) {
            endpointUrl = getProperty(PIPELINE_ENDPOINT_URL_PROPERTY, null);
        }

        if (endpointUrl != null) {
            return endpointUrl;
        }

        String base = getApiRegionBase(apiRegion);
        return "https://" + base + PIPELINE_URL_PATH;
    }

    private static String getApiRegionBase(String apiRegion) {
        String base;
        // apiRegion must not be null, because a switch on a null String throws
        // NullPointerException; matching is case-sensitive, so "eu" falls through to the global
        // host.
        switch (apiRegion) {
            case "EU":
                base = EU_ENDPOINT_BASE;
                break;
            case "FedRAMP":
                base = FEDRAMP_ENDPOINT_BASE;
                break;
            case "Global":
            default:
                base = GLOBAL_ENDPOINT_BASE;
                break;
        }
        return base;
    }

    public static String getProperty(String prop, String def) {
        try {
            String custom = System.getProperty(prop);
            if (custom == null) {
                return def;
            }

            // Property values are trimmed, while getEnvVar returns environment values untrimmed.
            return custom.trim();
        } catch (SecurityException e) {
            PipelineLogger.getLog().debug(String.format("Local permissions disallow reading environment or properties: Cannot read %s, using default.", prop));
            return def;
        }
    }

    private static String getEnvVar(String varName, String defaultValue) {
        String envVar;
        try {
            envVar = System.getenv(varName);
        } catch (SecurityException e) {
            PipelineLogger.getLog().debug(String.format("Local permissions disallow reading environment variables: Cannot read '%s', using default value of '%s'.", varName, defaultValue));
            // A blocked read and an unset variable both end in defaultValue.
            envVar = defaultValue;
        }

        return (envVar != null) ? envVar : defaultValue;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Config.debug = debug;
    }

}

/*
 * Turns a policy JSON into failure filters: a set of CWE ids, at most one maximum severity, and a
 * map of custom severities per CWE. The constructor reads either a single policy version (resource
 * form) or a response whose first embedded policy version is used. It keeps only finding rules
 * whose scan_type includes STATIC. A FAIL_ALL rule sets severity 0, stops later rules from being
 * recorded and skips all resolution after the loop. Otherwise custom severities are read, and
 * category and security-standard rules are expanded into CWE ids from classpath resources; the
 * expanded ids are merged into the same CWE set that callers read.
 */
package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.util.scanner.GsonParseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class Policy {
    private static final PipelineLogger log = PipelineLogger.getLog();
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");

    // For static lookups
    private static final String categoryMapFile = "/cwes_category.txt";
    private static final String securityStandardsFile = "/securityStandards.json";

    /**
     * Package-private, so PolicyEngine and PolicyLoader read it directly to log and list policy
     * names.
     */
    String policyName;
    /**
     * Category id mapped to the CWE ids in that category; stays empty unless a CATEGORY rule
     * triggers mapCategories.
     */
    HashMap<Integer, HashSet<Integer>> categoryCWEs = new HashMap<>();

    /**
     * Holds CWE rules plus every CWE added by category and security-standard expansion, so it can
     * grow after the rule loop.
     */
    private final HashSet<Integer> failOnCwe = new HashSet<>();  // for populating cwe issues
    /**
     * Never holds more than one value: a second MAX_SEVERITY rule throws, and FAIL_ALL replaces
     * any value with 0.
     */
    private final HashSet<Integer> failOnSeverity = new HashSet<>();
    private final HashSet<Integer> failOnCategory = new HashSet<>();
    private final HashSet<String> failOnSecurityStandard = new HashSet<>();

    /**
     * Returns the live map; it stays empty for resource policies and for policies containing
     * FAIL_ALL.
     */
    public Map<Integer, Integer> getCustomSeverities() {
        return customSeverities;
    }

    private final Map<Integer, Integer> customSeverities = new HashMap<>();

    /**
     * Throws ApplicationFailureException when the non-resource form has no policy versions, or
     * when a rule, custom severity or resolution step fails.
     */
    public Policy(JsonObject policyResponse, boolean fromResource) throws ApplicationFailureException {
        JsonArray findingRules;
        // Left empty for resource policies, so populateCustomSeverities adds nothing for them.
        JsonArray cweCustomSevs = new JsonArray();
        // a resource entry is a single policy version; otherwise pick the first of the versions
        if (fromResource) {
            findingRules = GsonParseHelper.getAsJsonArray(policyResponse, "finding_rules");
            policyName = GsonParseHelper.getAsString(policyResponse, "name");
        } else {
            JsonObject _embedded = GsonParseHelper.getAsJsonObject(policyResponse, "_embedded");
            JsonArray policyVersions = GsonParseHelper.getAsJsonArray(_embedded,"policy_versions");
            if (policyVersions.size() < 1) {
                throw new ApplicationFailureException(messages.getString("MSG_OBJECT_FROM_JSON_ARRAY"));
            }
            JsonObject policyVersion = GsonParseHelper.getElementAsObject(policyVersions.get(0));
            findingRules = GsonParseHelper.getAsJsonArray(policyVersion,"finding_rules");
            policyName = GsonParseHelper.getAsString(policyVersion,"name");
            if (policyVersion.has("custom_severities")) {
                cweCustomSevs = GsonParseHelper.getAsJsonArray(policyVersion, "custom_severities");
            }
        }

        log.debug("Instantiating Policy: " + policyName);
        boolean failAll = false; // true if FAIL_ALL is found in a static findings rule

        // look through the finding rules for rules that we use
        for (int i=0; i<findingRules.size(); i++) {
            JsonObject findingRule = GsonParseHelper.getElementAsObject(findingRules.get(i));
            // only use rules for static scan types
            if (isStaticFindingRule(findingRule)) {
                // once FAIL_ALL is found, no further rules are evaluated
                if (!failAll) {
                    // Once this returns true, later static rules are skipped, but rules recorded
                    // earlier stay; e.g. a CWE rule before FAIL_ALL remains in failOnCwe, one
                    // after it does not.
                    failAll = retrieveFindingsRuleValues(findingRule);
                }
            }
        }

        // We don't care what else is in here if FAIL_ALL is true, so just short circuit it.
        if (!failAll) {
            // Skipped entirely under FAIL_ALL, since severity 0 already fails every finding.
            populateCustomSeverities(cweCustomSevs);
            resolveFailOnCategories();
            resolveSecurityStandards();
        }
    }

    /**
     * Reads the category mapping file only when at least one CATEGORY rule exists, then adds every
     * CWE of each listed category to failOnCwe.
     */
    private void resolveFailOnCategories() throws ApplicationFailureException {
        if (failOnCategory.size() > 0) {
            log.debug(messages.getString("MSG_CWE_CATEGORIES_APPLY"));
            mapCategories();
            for (Integer catCwe : failOnCategory) {
                log.debug(String.format(messages.getString("PAT_CWES_FOR_CAT"), catCwe));
                HashSet<Integer> mappedCWEsReference = categoryCWEs.get(catCwe);
                log.debug(String.format(messages.getString("PAT_CAT_CWES"), mappedCWEsReference));
                failOnCwe.addAll(mappedCWEsReference);
            }
        }
    }

    /**
     * Expects the shape {"SECURITY_STANDARD": {"<standard>": [cwe, ...]}}; non-primitive array
     * entries are skipped, and a missing root object or standard array throws with the missing
     * key's name.
     */
    private Set<Integer> populateSecurityStandardCWEs(JsonObject securityStandardsJson, String standard)
    throws ApplicationFailureException {
        Set<Integer> securityStandardSet = new HashSet<>();
        JsonElement rootElement = securityStandardsJson.get("SECURITY_STANDARD");
        if ((rootElement != null) && (rootElement.isJsonObject())) {
            JsonObject rootObject = rootElement.getAsJsonObject();
            JsonElement standardElement = rootObject.get(standard);
            if ((standardElement != null) && (standardElement.isJsonArray())) {
                JsonArray securityStandardCWEs = standardElement.getAsJsonArray();
                for (JsonElement elementCWE : securityStandardCWEs) {
                    if ((elementCWE != null) && (elementCWE.isJsonPrimitive())) {
                        securityStandardSet.add(elementCWE.getAsInt());
                    }
                }
            } else {
                throw new ApplicationFailureException(
                    String.format(messages.getString("PAT_ERROR_PARSING_POLICY"), standard));
            }
        } else {
            throw new ApplicationFailureException(
                String.format(messages.getString("PAT_ERROR_PARSING_POLICY"), "rootElement"));
        }
        return securityStandardSet;
    }

    /**
     * The standards resource is loaded once per policy, and only when a SECURITY_STANDARD rule
     * exists.
     */
    private void resolveSecurityStandards() throws ApplicationFailureException {
        if (failOnSecurityStandard.size() > 0) {
            log.debug(messages.getString("MSG_SECURITY_STANDARDS_APPLY"));
            JsonObject securityStandardsJson = PolicyLoader.loadPolicyResource(securityStandardsFile);
            for (String securityStandard : failOnSecurityStandard) {
                Set<Integer> CWEs = populateSecurityStandardCWEs(securityStandardsJson, securityStandard);
                failOnCwe.addAll(CWEs);
            }
        }
    }

    /**
     * Custom severities do not count here; PolicyLoader uses this to reject built-in policies that
     * would filter nothing.
     */
    public boolean hasRelevantFilters() {
        return (!failOnCwe.isEmpty() || !failOnSeverity.isEmpty() || !failOnCategory.isEmpty()
                || !failOnSecurityStandard.isEmpty());
    }

    /**
     * Marks the max severity and every higher index as failing; with six severity names and a max
     * of 3, keys 5, 4 and 3 map to true. FAIL_ALL gives 0, which marks every index. No severity
     * rule gives an empty map; a value outside 0 to size-1 throws.
     */
    public Map<Integer, Boolean> getSeverityFilterMap() throws ApplicationFailureException {
        Map<Integer, Boolean> policySeverityFilterMap = new HashMap<>();
        if (failOnSeverity.size() > 0) {
            // Only a single max severity is supported; it must be within the known severity range.
            int maxSeverity = failOnSeverity.iterator().next();
            if (maxSeverity < ApplicationConfigurations.APP_SEVERITY_NAMES.size() && maxSeverity >= 0) {
                for (int i = (ApplicationConfigurations.APP_SEVERITY_NAMES.size() - 1); i >= maxSeverity; i--) {
                    policySeverityFilterMap.put(i, true);
                }
            } else {
                throw new ApplicationFailureException(String.format(messages.getString("PAT_MAX_SEV_RANGE_ERROR"),
                        maxSeverity));
            }
        }
        return policySeverityFilterMap;
    }

    /**
     * Returns the live set, so the caller sees the same object this class filled.
     */
    public Set<Integer> getCweList() {
        return failOnCwe;
    }

    /**
     * scan_type must be an array; any entry equal to STATIC is enough to keep the rule.
     */
    private Boolean isStaticFindingRule(JsonObject findingRule) throws ApplicationFailureException {
        JsonArray scanType = GsonParseHelper.getAsJsonArray(findingRule, "scan_type");
        for (int i=0; i<scanType.size(); i++) {
            String scanTypeValue = GsonParseHelper.getElementAsString(scanType.get(i));
            if ("STATIC".equals(scanTypeValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry must hold both cwe and severity, and a CWE listed twice throws instead of letting
     * the later value win.
     */
    private void populateCustomSeverities(JsonArray desiredCustomSevs) throws ApplicationFailureException {
        // pull entries from the policy's custom severities and put them in the custom severity map
        for (int i = 0; i < desiredCustomSevs.size(); i++) {
            JsonObject cweSev = GsonParseHelper.getElementAsObject(desiredCustomSevs.get(i));
            // will throw an error if an entry is not in the correct format
            if (!cweSev.has("cwe") || !cweSev.has("severity")) {
                throw new ApplicationFailureException(messages.getString("MSG_INVALID_POLICY_KEYS"));
            }
            Integer cweId = GsonParseHelper.getAsInt(cweSev, "cwe");
            Integer customSevValue = GsonParseHelper.getAsInt(cweSev, "severity");
            if (customSeverities.containsKey(cweId)) {
                throw new ApplicationFailureException(messages.getString("MSG_DUPLICATE_CWE"));
            } else {
                customSeverities.put(cweId, customSevValue);
            }
        }
    }

    /**
     * Returns true only for FAIL_ALL. The value is read as a string for SECURITY_STANDARD and as
     * an int for the other types; unknown types are logged and ignored.
     */
    private boolean retrieveFindingsRuleValues(JsonObject findingRule) throws ApplicationFailureException {
        String type = GsonParseHelper.getAsString(findingRule, "type");
        switch (type) {
            case "SECURITY_STANDARD":
                failOnSecurityStandard.add(GsonParseHelper.getAsString(findingRule, "value"));
                break;
            case "CATEGORY":
                failOnCategory.add(GsonParseHelper.getAsInt(findingRule, "value"));
                break;
            case "CWE":
                failOnCwe.add(GsonParseHelper.getAsInt(findingRule, "value"));
                break;
            case "MAX_SEVERITY":
                if (failOnSeverity.size() > 0) {
                    // We can only handle one max severity
                    throw new ApplicationFailureException(messages.getString("MSG_MULT_MAX_SEV"));
                }
                failOnSeverity.add(GsonParseHelper.getAsInt(findingRule, "value"));
                break;
            case "FAIL_ALL":
                // Clearing first leaves a single 0, which getSeverityFilterMap expands to every
                // severity.
                failOnSeverity.clear();
                failOnSeverity.add(0);
                return true;
            default:
                log.debug(String.format(messages.getString("PAT_FINDING_RULE_NOT_IMPL"), type));
                break;
        }
        return false;
    }

    /**
     * Creates the category's set the first time the category is seen, then adds to it on later
     * lines.
     */
    private void fillCategoryValue(Integer cwe, Integer category) {
        if (categoryCWEs.get(category)!=null) {
            HashSet<Integer> cwesSet = categoryCWEs.get(category);
            cwesSet.add(cwe);
        } else {
            HashSet<Integer> cwesSet = new HashSet<>();
            cwesSet.add(cwe);
            categoryCWEs.put(category, cwesSet);
        }
    }

    /**
     * Each call reads the whole mapping file and adds to categoryCWEs. A line with fewer than four
     * columns throws ApplicationFailureException; a non-numeric first or fourth column makes
     * Integer.valueOf throw NumberFormatException, which is not wrapped.
     */
    private void mapCategories() throws ApplicationFailureException {
        // Open the CWE to category mapping resource

        try {
            try (
                InputStream is = Policy.class.getResourceAsStream(categoryMapFile);
                InputStreamReader streamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(streamReader);
            ) {
                // each line holds whitespace-separated columns: the CWE first, the category fourth
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] arr = line.split("\\s+");
                    if (arr.length < 4) {
                        throw new ApplicationFailureException(
                                String.format(messages.getString("PAT_ERROR_CAT_FILE"), categoryMapFile)
                        );
                    }
                    fillCategoryValue(Integer.valueOf(arr[0]), Integer.valueOf(arr[3]));
                }
            }
        } catch (IOException e) {
            throw new ApplicationFailureException(
                    String.format(messages.getString("PAT_ERROR_CAT_FILE"), e.getMessage())
            );
        }
    }
}

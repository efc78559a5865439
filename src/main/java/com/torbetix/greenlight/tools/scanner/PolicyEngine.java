/*
 * Policy-driven scan engine: when a policy name argument is given it loads that built-in policy,
 * otherwise it loads the policy file named by the file argument. It copies the policy's severity
 * filter map and CWE set into the inherited filter fields and logs both. parseEachIssue first
 * rewrites each finding's severity from the policy's custom severities, then groups issues either
 * under a wanted CWE or under their severity. Findings whose CWE is in the set, or whose severity
 * is marked true, are also copied into the filtered list.
 */
package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.properties.scanner.BoolArgKeys;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PolicyEngine extends AbstractApiEngine {

    private final Policy policy;

    /**
     * The policy name argument takes precedence over the file argument; any load or parse failure
     * propagates as ApplicationFailureException.
     */
    protected PolicyEngine(Map<StringArgKeys, String> parsedStringArgs, Map<BoolArgKeys, Boolean> parsedBoolArgs,
        ApiConfig apiConfig) throws ApplicationFailureException{
        super(parsedStringArgs, parsedBoolArgs, apiConfig);

        PolicyLoader policyLoader = new PolicyLoader();
        if (parsedStringArgs.get(StringArgKeys.POLICY_NAME_ARG_KEY) != null) {
            // attempt built in policy lookup
            policy = policyLoader.createParsedPolicyFromLocalResource(parsedStringArgs.get(StringArgKeys.POLICY_NAME_ARG_KEY));
        } else {
            // attempt local file policy
            policy = policyLoader.createParsedPolicyFromLocalFile(parsedStringArgs.get(StringArgKeys.POLICY_FILE_ARG_KEY));
        }
        log.info(messages.getString("MSG_SUCCESS_RETRIEVE_POLICY"));

        // Both filters are fixed here, so later parsing uses whatever the policy resolved at
        // construction time.
        severityFilterMap = policy.getSeverityFilterMap();
        cweFilterSet = policy.getCweList();


        log.info(String.format(messages.getString("PAT_POLICY_NAME"), policy.policyName));
        logPolicyCWEOutput();
        logPolicySeverityOutput();
    }

    /**
     * Each entry is followed by ", ", so a set of 79 and 89 logs as "79, 89, " in the set's
     * iteration order.
     */
    private void logPolicyCWEOutput() {
        StringBuilder filterBuilder = new StringBuilder();
        for (Integer cwe : cweFilterSet) {
            filterBuilder.append(cwe).append(", ");
        }
        log.info(String.format(messages.getString("PAT_CWE_FILTER"), filterBuilder));
    }

    private void logPolicySeverityOutput() {
        StringBuilder filterBuilder = new StringBuilder();
        for (Integer key : severityFilterMap.keySet()) {
            filterBuilder.append(key).append(", ");
        }
        log.info(String.format(messages.getString("PAT_SEV_FILTER"), filterBuilder));
    }

    // Parse findings list and filter on CWEs and severities
    @Override
    protected void parseEachIssue(
            JsonArray findingsList,
            JsonArray filteredFindingsList,
            Map<Integer, List<BaseIssue>> issuesByWantedCwe,
            Map<Integer, List<BaseIssue>> issuesBySeverity
    ) throws ApplicationFailureException {
        log.debug(messages.getString("MSG_CWE_CWECUSTOM_SEV_FILTERING"));
        Map<Integer, Integer> customCweSevs = policy.getCustomSeverities();
        // loop through findings (issues) and decide how to group them
        for (JsonElement rawIssue : findingsList) {
            // Built only to read the CWE, because the severity may be replaced before the issue
            // that is kept is created.
            BaseIssue origNewIssue = createIssueFromJson(rawIssue.getAsJsonObject()); //only needed to read the cwe
            int cwe = origNewIssue.getCweId();
            if (customCweSevs.containsKey(cwe)) {
                log.info(
                        String.format(
                                messages.getString("PAT_CUSTOM_SEV_PROGRESS"), customCweSevs.get(cwe), cwe
                        )
                );
                // Mutates the caller's finding JSON, so the raw issue later added to
                // filteredFindingsList carries the custom severity too.
                rawIssue.getAsJsonObject().addProperty("severity", customCweSevs.get(cwe));
            }

            BaseIssue newIssue = createIssueFromJson(rawIssue.getAsJsonObject()); //picks up any custom severity
            // A CWE match takes priority: such an issue goes only into issuesByWantedCwe and is
            // never grouped by severity, whatever its severity.
            if (cweFilterSet.contains(cwe)) {
                List<BaseIssue> issueListForCwe = issuesByWantedCwe.getOrDefault(cwe, new ArrayList<>());
                issueListForCwe.add(newIssue);
                issuesByWantedCwe.put(cwe, issueListForCwe);
                filteredFindingsList.add(rawIssue);
            } else {
                int severity = newIssue.getSeverity();
                List<BaseIssue> issueListForSeverity = issuesBySeverity.getOrDefault(severity, new ArrayList<>());
                issueListForSeverity.add(newIssue);
                issuesBySeverity.put(severity, issueListForSeverity);
                // Severities missing from the map default to false, so the issue is still grouped
                // but not added to the filtered list.
                if (severityFilterMap.getOrDefault(severity, false)) {
                    filteredFindingsList.add(rawIssue);
                }
            }
        }
    }
}

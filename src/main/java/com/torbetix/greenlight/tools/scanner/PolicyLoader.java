/*
 * Loads policies either from a local JSON file or from a bundled classpath resource that holds
 * many policy versions, and provides a static reader for any JSON classpath resource, which Policy
 * uses for security standards. For built-in policies, every named entry is parsed into a Policy
 * and stored in a name-sorted map. The requested name must be present and have relevant filters.
 * Otherwise the exception message ends with a list of usable built-in names followed by unusable
 * ones. Failures are reported as ApplicationFailureException with text from the message bundle.
 */
package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class PolicyLoader {
    private static final PipelineLogger log = PipelineLogger.getLog();
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
    private static final String policyResourceFile = "/torbetixPolicies.json";

    /**
     * TreeMap keeps names in alphabetical order for the help listing; a later entry with the same
     * name replaces the earlier one.
     */
    protected Map<String, Policy> policies = new TreeMap<>(); //list of policies we create from the resource

    public PolicyLoader() {
    }

    /**
     * The file is parsed in the non-resource form, so its first embedded policy version is used
     * and its custom severities are read.
     */
    public Policy createParsedPolicyFromLocalFile(String policyFile) throws ApplicationFailureException {
        log.info(String.format(messages.getString("PAT_LOADING_POLICY_FILE"), policyFile));
        JsonObject policyObject = loadPolicyFile(policyFile);
        return new Policy(policyObject, false);
    }

    /**
     * Parses every built-in policy, not only the requested one, so a parse failure in any entry
     * fails the lookup; the help text is built before the name is checked.
     */
    public Policy createParsedPolicyFromLocalResource(String policyName) throws ApplicationFailureException {
        StringBuilder policyListHelpStringBuilder = new StringBuilder();
        log.info(String.format(messages.getString("PAT_GET_RES_POLICY"), policyName));
        JsonObject allPolicies = loadPolicyResource(policyResourceFile);
        populatePolicies(allPolicies);
        String policyListHelpString = createRelevantBuiltinPolicyString();
        // Both checks are needed because a map can hold a name mapped to null.
        if (policies.containsKey(policyName) && policies.get(policyName) != null) {
            if (!policies.get(policyName).hasRelevantFilters()) {
                policyListHelpStringBuilder.append(
                    messages.getString("the.builtin.policy.exists.locally.but.has.no.relevant.filters")
                );
                policyListHelpStringBuilder.append(policyListHelpString);
                throw new ApplicationFailureException(policyListHelpStringBuilder.toString());
            }
            return policies.get(policyName);
        } else {
            policyListHelpStringBuilder.append(messages.getString("the.policy.does.not.exist.locally"));
            policyListHelpStringBuilder.append(policyListHelpString);
            throw new ApplicationFailureException(policyListHelpStringBuilder.toString());
        }
    }

    /**
     * Returns the usable names, then the unusable ones, each block headed by its bundle message
     * with the platform line separator filled in and one name per line.
     */
    protected String createRelevantBuiltinPolicyString() {
        StringBuilder uselessPolicies = new StringBuilder(
            MessageFormat.format(messages.getString("the.following.policies.cannot.be.used"),
                System.getProperty("line.separator"))
        );
        StringBuilder resourcePolicyNames = new StringBuilder(
            MessageFormat.format(messages.getString("the.following.built.in.policies.can.be.used"),
                System.getProperty("line.separator"))
        );
        for (Policy policy : policies.values()) {
            if (policy.hasRelevantFilters()) {
                resourcePolicyNames.append(policy.policyName);
                resourcePolicyNames.append(System.getProperty("line.separator"));
            } else {
                uselessPolicies.append(policy.policyName);
                uselessPolicies.append(System.getProperty("line.separator"));
            }
        }
        resourcePolicyNames.append(uselessPolicies.toString());
        return resourcePolicyNames.toString();
    }

    /**
     * Reads the stream in 16 KB chunks into memory; getAsJsonObject throws IllegalStateException
     * if the top-level JSON is not an object.
     */
    private static JsonObject readResponse(InputStream responseInputStream) throws IOException {
        // Read the whole stream into memory before parsing.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] responseBytes = new byte[16384];
        int bytesRead;
        while ((bytesRead = responseInputStream.read(responseBytes, 0, responseBytes.length)) != -1) {
            outputStream.write(responseBytes, 0, bytesRead);
        }
        outputStream.flush();
        // String.valueOf on the charset yields its name, "UTF-8", which the charset-name overload
        // of toString accepts.
        return JsonParser.parseString(outputStream.toString(String.valueOf(StandardCharsets.UTF_8))).getAsJsonObject();
    }

    protected void populatePolicies(
            JsonObject allPolicies
    ) throws ApplicationFailureException {
        // Expects {"_embedded": {"policy_versions": [ ... ]}}; a missing or wrongly typed level
        // throws with that key's name.
        JsonElement embeddedElement = allPolicies.get("_embedded");
        if ((embeddedElement != null) && (embeddedElement.isJsonObject())) {
            JsonObject embeddedObject = embeddedElement.getAsJsonObject();
            JsonElement policyVersionsElement = embeddedObject.get("policy_versions");
            if ((policyVersionsElement != null) && (policyVersionsElement.isJsonArray())) {
                JsonArray policyVersions = policyVersionsElement.getAsJsonArray();
                // parse through json objects and each unique policy name (could be multiple policies for a given name)
                for (JsonElement element : policyVersions) {
                    // Entries without a primitive name are skipped; a non-object entry makes
                    // getAsJsonObject throw IllegalStateException.
                    JsonObject specificPolicyObject = element.getAsJsonObject();
                    JsonElement nameElement = specificPolicyObject.get("name");
                    if ((nameElement != null) && (nameElement.isJsonPrimitive())) {
                        Policy policy = new Policy(specificPolicyObject, true);
                        policies.put(nameElement.getAsString(), policy);
                    }
                }
            } else {
                throw new ApplicationFailureException(
                    String.format(messages.getString("PAT_ERROR_PARSING_POLICY"), "policy_versions")
                );
            }
        } else {
            throw new ApplicationFailureException(
                String.format(messages.getString("PAT_ERROR_PARSING_POLICY"), "_embedded")
            );
        }
    }

    /**
     * getResourceAsStream returns null for a missing resource, which is reported here instead of
     * failing inside readResponse; read errors are wrapped with their message.
     */
    public static JsonObject loadPolicyResource(String jsonResourceFile) throws ApplicationFailureException {
        try {
            try (InputStream is = PolicyLoader.class.getResourceAsStream(jsonResourceFile)) {

                // the resource is missing from the classpath
                if (is == null) {
                    throw new ApplicationFailureException(
                            String.format(
                                    messages.getString("PAT_ERROR_CAT_FILE"),
                                    "Internal error: Cannot load Policy resource."
                            )
                    );
                }

                return readResponse(is);
            }
        } catch (IOException e) {
            throw new ApplicationFailureException(
                String.format(messages.getString("PAT_ERROR_CAT_FILE"), e.getMessage())
            );
        }
    }

    /**
     * Decodes the whole file as UTF-8; only IOException is wrapped with the file name, while Gson
     * parse errors pass through unchecked.
     */
    protected JsonObject loadPolicyFile(String fileName) throws ApplicationFailureException {
        try {
            Path path = Paths.get(fileName);
            byte[] bytes = Files.readAllBytes(path);
            String data = new String(bytes, StandardCharsets.UTF_8);

            return JsonParser.parseString(data).getAsJsonObject();

        } catch (IOException e) {
            throw new ApplicationFailureException(
                String.format(messages.getString("PAT_ERROR_LOADING_FILE"), fileName, e.getMessage())
            );
        }
    }
}

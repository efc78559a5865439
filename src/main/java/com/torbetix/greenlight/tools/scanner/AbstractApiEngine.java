package com.torbetix.greenlight.tools.scanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.factories.scanner.EngineFactory;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;
import com.torbetix.greenlight.interfaces.scanner.IApiEngine;
import com.torbetix.greenlight.interfaces.scanner.IHttpEngineRunner;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.properties.scanner.BoolArgKeys;
import com.torbetix.greenlight.properties.scanner.ScanInfo;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;
import com.torbetix.greenlight.util.scanner.GsonParseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Shared base for ApiEngine and PolicyEngine. It submits the scan, writes raw and filtered JSON,
 * builds the text summary, and removes findings already present in a baseline file.
 */
abstract class AbstractApiEngine implements IApiEngine {

    static final PipelineLogger log = LoggerFactory.getLogger();
    static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
    /**
     * Keys of the findings JSON data (new and v3 formats)
     */
    static final String FLAW_DETAILS_LINK_KEY = "flaw_details_link";
    static final String FLAW_MATCH_KEY = "flaw_match";
    static final String OLD_FLAW_MATCH_KEY = "FlawMatch";
    static final String FILES_KEY = "files";
    static final String SOURCE_FILE_KEY = "source_file";
    static final String QFN_KEY = "qualified_function_name";
    static final String OLD_FILES_KEY = "Files";
    static final String OLD_SOURCE_FILE_KEY = "SourceFile";
    static final String OLD_QFN_KEY = "QualifiedFunctionName";

    /**
     * Keys used in baseline calculation
     */
    static final List<String> FUZZY_MATCH_FIELDS = Arrays.asList("prototype_hash", "flaw_hash_count",
            "flaw_hash_ordinal", "flaw_hash", "cause_hash", "cause_hash_ordinal");

    /**
     * Keys used for Simplified Scanner flaw matching
     */
    static final String SS_CWE_ID_KEY = "cwe_id";
    //simplified scanner issue file name and issue line number keys:
    static final String SS_SFN_KEY = "file";
    static final String SS_SFL_KEY = "line";

    protected final Map<StringArgKeys, String> stringArgs;
    protected final Map<BoolArgKeys, Boolean> boolArgs;
    protected final ScanInfo scanInfo;
    protected final StringBuilder summaryBuilder;
    /**
     * Findings that passed the filters. This count is used as the exit status.
     */
    protected final AtomicInteger countedFindings;
    protected final String baseLineFilePath;
    /**
     * Holds match keys built from baseline findings, not the findings themselves. It is filled
     * once in the constructor.
     */
    protected final HashSet<JsonObject> flawsInBaseFile;
    public IHttpEngineRunner engineRunner;
    /**
     * Assigned outside this class. A missing severity counts as false.
     */
    protected Map<Integer, Boolean> severityFilterMap;
    protected Set<Integer> cweFilterSet;
    protected int baselineFlawsSkipped;

    /**
     * Constructor
     *
     * @param parsedStringArgs Parsed string arguments passed to the scanner jar
     * @param parsedBoolArgs   Parsed boolean variables passed to the scanner jar
     * @param apiConfig        API configuration properties used for establishing a connection
     */
    public AbstractApiEngine(Map<StringArgKeys, String> parsedStringArgs, Map<BoolArgKeys, Boolean> parsedBoolArgs,
                             ApiConfig apiConfig) throws ApplicationFailureException {

        log.info(String.format(messages.getString("PAT_GL_SCAN_VERS"), getBuildVersion()));
        engineRunner = EngineFactory.getEngineRunner(ApplicationConfigurations.APP_NAME, apiConfig);
        stringArgs = parsedStringArgs;
        boolArgs = parsedBoolArgs;
        summaryBuilder = new StringBuilder();
        countedFindings = new AtomicInteger(0);
        baseLineFilePath = stringArgs.getOrDefault(StringArgKeys.BASELINE_ARG_KEY, null);
        flawsInBaseFile = new HashSet<JsonObject>();
        baselineFlawsSkipped = 0;
        // The baseline is loaded here, so the constructor fails with ApplicationFailureException
        // when the file cannot be opened or is not valid JSON. baselineFlawsSkipped must already
        // be 0 here because loading increments it.
        if (baseLineFilePath != null) {
            constructBaseLineFlawSet();
        }
        scanInfo = ScanInfo.getInstance();
        scanInfo.setProjectInfo(getValidatedAppIdValue(stringArgs.getOrDefault(StringArgKeys.APP_ID_ARG_KEY, "")),
                stringArgs.getOrDefault(StringArgKeys.DEVELOPMENT_STAGE_ARG_KEY, ""),
                stringArgs.getOrDefault(StringArgKeys.PROJECT_NAME_ARG_KEY, ""),
                stringArgs.getOrDefault(StringArgKeys.PROJECT_REF_ARG_KEY, ""),
                stringArgs.getOrDefault(StringArgKeys.PROJECT_URI_ARG_KEY, ""),
                stringArgs.getOrDefault(StringArgKeys.TIMEOUT_ARG_KEY, ""),
                ApiEngine.getBuildVersion(),
                stringArgs.getOrDefault(StringArgKeys.EMIT_STACK_DUMP, "false"),
                stringArgs.getOrDefault(StringArgKeys.INCLUDE, ""));

    }

    /**
     * Creates the required engine based on the presence of a Policy Name or Policy File as CLI arguments
     *
     * @param parsedStringArgs Parsed string arguments passed to the scanner jar
     * @param parsedBoolArgs   Parsed boolean variables passed to the scanner jar
     * @param apiConfig        API configuration properties used for establishing a connection
     * @return <code>IApiEngine</code> <code>ApiEngine</code> object if no policy arguments are present, and a
     * <code>PolicyEngine</code> object if one/both (or more) of the policy arguments are present
     * @throws ApplicationFailureException
     */
    public static IApiEngine createEngine(Map<StringArgKeys, String> parsedStringArgs,
                                          Map<BoolArgKeys, Boolean> parsedBoolArgs,
                                          ApiConfig apiConfig) throws ApplicationFailureException {
        // Either policy argument alone is enough to select PolicyEngine.
        if (parsedStringArgs.get(StringArgKeys.POLICY_NAME_ARG_KEY) == null &&
                parsedStringArgs.get(StringArgKeys.POLICY_FILE_ARG_KEY) == null) {
            return new ApiEngine(parsedStringArgs, parsedBoolArgs, apiConfig);
        } else {
            return new PolicyEngine(parsedStringArgs, parsedBoolArgs, apiConfig);
        }
    }

    /**
     * Writes raw text to a file after validating a filename
     *
     * @param message        the message which prompted this request (short verbose string like "Raw JSON Results")
     * @param outputFilename supplies the name of the file to which to write
     * @param outputString   supplies contents of string to write to file
     */
    static boolean writeFile(String message, String outputFilename, String outputString) {
        // unsupplied output file - obey "do not write" logic
        if (outputFilename == null || outputFilename.isEmpty()) return false;

        Path currentDirectory = FileSystems.getDefault().getPath(".").toAbsolutePath().normalize();
        try {
            // The pattern rejects names that start with whitespace or with two or more dots. It
            // also rejects the listed device names alone or followed by a dot (e.g. "con",
            // "CON.txt"), any of \ / : * " ? < > |, more than 254 characters, and a trailing space
            // or dot. Because separators are excluded, the resolved path stays directly inside the
            // current directory.
            Pattern whitelist = Pattern.compile("\\A(?!(?:COM[0-9]|CON|LPT[0-9]|NUL|PRN|AUX|com[0-9]|con|lpt[0-9]|nul|prn|aux)(\\.|\\z)|\\s|[\\.]{2,})[^\\\\\\/:*\"?<>|]{1,254}(?<![\\s\\.])\\z");

            if (whitelist.matcher(outputFilename).matches()) {
                Path outputPath = currentDirectory.resolve(outputFilename).normalize();
                log.info(String.format(messages.getString("PAT_WRITE_FILE"), message, outputPath));
                Files.write(outputPath, outputString.getBytes(StandardCharsets.UTF_8));
            } else {
                log.error(String.format(messages.getString("PAT_UNABLE_WRITE_INVALID"), outputFilename));
                return false;
            }
        } catch (IOException e) {
            log.exception(e, String.format(messages.getString("PAT_UNABLE_WRITE"), outputFilename));
            return false;
        }
        // Returns true only when the file was written.
        return true;
    }

    /**
     * Builds text to display as a heading wherein its underline exactly matches the length of the message
     *
     * @param message       message which needs a heading to be constructed around it
     * @param headingMarker character to use for construction of the heading's underlining, e.g. '=', '-', etc.
     * @return string with two lines, the message and underlining matching its length
     */
    static String buildHeading(String message, String headingMarker) {
        StringBuilder stringBuilder = new StringBuilder();

        // For message "Done" and marker "=", the result is "====", "Done", "====", each ended by
        // the platform line separator. A marker longer than one character makes the rule longer
        // than the message.
        String horizontalRule = String.format("%s%n", String.join("", Collections.nCopies(message.length(), headingMarker)));
        stringBuilder.append(horizontalRule);
        stringBuilder.append(String.format("%s%n", message));
        stringBuilder.append(horizontalRule);

        return stringBuilder.toString();
    }

    public static String getBuildVersion() {
        // This is null when the package manifest carries no implementation version.
        return ApiEngine.class.getPackage().getImplementationVersion();
    }

    @Override
    public int getUserTimeout() {
        return scanInfo.getScanTimeout();
    }

    /**
     * Performs all necessary functions to submit a DevOps Provisioned/API scan
     *
     * @param uploadName     name for the scan which will be displayed to the user
     * @param resultsStream  ByteArrayOutputStream object to store response from Scan API
     * @return code indicating the success or failure of the scan
     */
    @Override
    public int submitScanDevops(String uploadName, ByteArrayOutputStream resultsStream) {
        // Returns before any logging or timing when there is nowhere to store the response.
        if (resultsStream == null){
            return ApplicationConfigurations.FAILURE;
        }

        long startTime = System.currentTimeMillis();
        log.info(String.format(messages.getString("PAT_BEGIN_SCAN"), uploadName));
        File uploadFile = new File(uploadName);
        log.info(String.format(messages.getString("PAT_UPLOAD_LEN"), uploadFile.length()));

        // conduct scan actions
        int responseCode = scanHelper(uploadName, uploadFile.length(), resultsStream);

        // The header is built after the scan call so that it shows whatever scan id, status and
        // message scanInfo holds by then, including on failure.
        buildSummaryHeader();

        // On failure the summary is still printed before returning.
        if (responseCode == ApplicationConfigurations.FAILURE) {
            printScanSummaryIfEnabled();
            return ApplicationConfigurations.FAILURE;
        }

        long endTime = System.currentTimeMillis();
        log.info(String.format(messages.getString("PAT_ANALYSIS_RESULTS"), resultsStream.size(), endTime - startTime));

        String resultsString;
        try {
            resultsString = resultsStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(String.format(messages.getString("PAT_UNABLE_TO_SUBMIT"), uploadName));
            printScanSummaryIfEnabled();
            return ApplicationConfigurations.FAILURE;
        }

        // Return the failure code when an Exception occurs while processing the results
        try {
            // Parse the scan results JSON
            JsonElement jElem = JsonParser.parseString(resultsString);
            JsonObject resultsJson = jElem.getAsJsonObject();
            // processResultsJson adds pipeline_scan and project info properties to resultsJson
            // itself, so the object analysed afterwards already carries them.
            processResultsJson(resultsJson, stringArgs.get(StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY), false);

            // Build scan details map for vulnerability generator
            Map<String, String> scanDetails = new HashMap<>();
            scanDetails.put("start_time", String.valueOf(startTime));
            scanDetails.put("end_time", String.valueOf(endTime));
            scanDetails.put("version", getBuildVersion());

            return analyzeResultsData(resultsJson, scanDetails);
        } catch (Exception e) {
            return ApplicationConfigurations.FAILURE;
        }
    }

    private void printScanSummaryIfEnabled() {
        if (boolArgs.get(BoolArgKeys.SUMMARY_DISPLAY_ARG_KEY)) {
            System.out.println(summaryBuilder);
        }
    }

    /**
     * Analyzes the JSON data and generates outputs according to the presence of arguments / arg values
     *
     * @param resultsJson             JSON data from a scan API call
     * @param scanDetails             details of the scan run (start/end time, version)
     * @return code indicating the success or failure of the scan (exit status code)
     */
    public int analyzeResultsData(JsonObject resultsJson, Map<String, String> scanDetails) {
        // Status and message held in scanInfo take precedence over the response JSON. Only when
        // scanInfo has none are scan_status and message read from the JSON, and any exception
        // there is turned into FAILURE by submitScanDevops.
        String scanStatus = (scanInfo.getScanStatus() != null) ? scanInfo.getScanStatus() : resultsJson.get("scan_status").getAsString();
        String scanMessage = (scanInfo.getScanMessage() != null) ? scanInfo.getScanMessage() : resultsJson.get("message").getAsString();

        if ("FAILURE".equalsIgnoreCase(scanStatus)) {
            log.error(messages.getString("MSG_DEVOPS_SCAN_FAILURE"));
            log.error(messages.getString("PAT_RESULTS_JSON") + resultsJson.toString());
            return ApplicationConfigurations.FAILURE;
        }

        // This is a substring test against the literal, not an equality test. Both TIMEOUT and
        // USER_TIMEOUT skip filtering, so a timed-out scan gets no filtered JSON, no findings
        // summary and no counted findings.
        if (!("TIMEOUT USER_TIMEOUT".contains(scanStatus))) {
            try {
                // Filtering works on a deep copy because it replaces the findings array. The
                // unfiltered resultsJson, including baseline-new findings outside the filters, is
                // still needed for the GitLab generators below.
                JsonObject filteredResultsJson = buildFilteredJsonAndSummary(resultsJson.deepCopy());
                processResultsJson(filteredResultsJson, stringArgs.get(StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY), true);
            } catch (ApplicationFailureException e) {
                log.error(e.getMessage());
                return ApplicationConfigurations.FAILURE;
            }
        }

        printScanSummaryIfEnabled();

        if (boolArgs.get(BoolArgKeys.SUMMARY_OUTPUT_ARG_KEY)) {
            writeFile("Scan Summary", stringArgs.get(StringArgKeys.SUMMARY_OUTPUT_FILE_ARG_KEY), summaryBuilder.toString());
        }

        JsonArray findings = null;
        if (boolArgs.get(BoolArgKeys.GITLAB_ISSUE_GENERATION_ARG_KEY)) {
            // The GitLab generators get findings with baseline flaws removed, but without severity
            // or CWE filtering. The array is built once and reused by both generators.
            findings = getFindings(resultsJson);
            GitlabIssueGenerator generator = new GitlabIssueGenerator(findings);
            generator.generateIssues();
        }

        if (boolArgs.get(BoolArgKeys.GITLAB_VULNERABILITY_GENERATION_ARG_KEY)) {
            if (findings == null) {
                findings = getFindings(resultsJson);
            }
            scanDetails.put("status", scanStatus);
            GitlabVulnerabilityGenerator generator = new GitlabVulnerabilityGenerator(findings, scanDetails);
            generator.generateVulnerabilities();
        }

        if ("TIMEOUT".equalsIgnoreCase(scanStatus)) {
            return ApplicationConfigurations.TIMEOUT_CODE;
        }

        if ("USER_TIMEOUT".equalsIgnoreCase(scanStatus)) {
            return ApplicationConfigurations.USER_TIMEOUT_CODE;
        }

        if (scanMessage.contains("truncated")) {
            log.warning(scanMessage);
        }

        // The number of findings that passed the filters becomes the exit status, so 0 means
        // success. It is reached only when the status is not FAILURE, TIMEOUT or USER_TIMEOUT.
        return countedFindings.get();
    }

    /**
     * Helper function to perform the actual scan API call
     *
     * @param uploadName     name under which upload will be listed on the Pipeline summary page
     * @param uploadFileLength length of the file to be uploaded
     * @param resultsStream  Object to store a reference to the results
     * @return HTTP response code
     */
    private int scanHelper(String uploadName, Long uploadFileLength, ByteArrayOutputStream resultsStream) {

        int responseCode = engineRunner.doScan(uploadName, uploadFileLength, resultsStream);
        // Any response other than HTTP_OK collapses to FAILURE. When INCLUDE criteria were given,
        // an extra message suggests that no modules matched them.
        if (responseCode == ApplicationConfigurations.HTTP_OK) {
            log.info(messages.getString("MSG_ANALYSIS_COMPLETE"));
            return responseCode;
        } else {
            String criteria = stringArgs.get(StringArgKeys.INCLUDE);
            if (!criteria.isEmpty()) {
                log.error(String.format(messages.getString("PAT_ERROR_NO_MODULES_MATCHED"), criteria));
            }
            log.error(messages.getString("MSG_DEVOPS_SCAN_FAILURE"));
            return ApplicationConfigurations.FAILURE;
        }
    }

    /**
     * Processes raw JSON data, and outputs it (to console/file) according to outputType
     *
     * @param resultsJson  JSON data to log/write to file
     * @param filename     filename to write the JSON data to (if outputting a file)
     * @param isFilteredJson boolean representing whether outputting filtered JSON data (or raw JSON data, if false)
     */
    private void processResultsJson(JsonObject resultsJson, String filename, Boolean isFilteredJson) {

        resultsJson.addProperty("pipeline_scan", getBuildVersion());
        // Empty or null project values are skipped. Keys are lowercased with hyphens turned into
        // underscores, e.g. "DEV-STAGE" becomes "dev_stage".
        scanInfo.getProjectInfo().forEach((key, value) -> {
            if (value != null && !value.isEmpty())
                resultsJson.addProperty((key.toLowerCase().replace('-', '_')), value);
        });

        //Set up JSON pretty printing
        Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJsonString = prettyGson.toJson(resultsJson);
        // Only the filtered JSON is ever logged. The raw JSON can only go to a file.
        if (isFilteredJson && boolArgs.get(BoolArgKeys.JSON_DISPLAY_ARG_KEY)) log.info(prettyJsonString);
        if (boolArgs.get(BoolArgKeys.JSON_OUTPUT_ARG_KEY)) {
            // or write to a desired output file
            String message = isFilteredJson ? messages.getString("MSG_FLTRD_JSON_RESULTS") :
                    messages.getString("MSG_RAW_JSON_RESULTS");
            writeFile(message, filename, prettyJsonString);
        }
    }

    /**
     * Builds summary header based on scan attributes
     */
    private void buildSummaryHeader() {
        summaryBuilder.append("\n");
        summaryBuilder.append(messages.getString("MSG_RESULTS_SUMMARY"));
        summaryBuilder.append("\n");
        summaryBuilder.append(String.format("PIPELINE_SCAN_VERSION: %s%n", getBuildVersion()));
        // Keys are sorted so that the header order is stable between runs.
        scanInfo.getProjectInfo().keySet().stream().sorted().forEach((key) -> {
            String value = scanInfo.getProjectInfo().get(key);
            if (value != null && !value.isEmpty()) {
                summaryBuilder.append(String.format("%s: %s%n", key, value));
            }
        });
        if (scanInfo.getScanId() != null) {
            summaryBuilder.append(String.format("SCAN_ID: %s%n", scanInfo.getScanId()));
        }
        if (scanInfo.getScanStatus() != null) {
            summaryBuilder.append(String.format("SCAN_STATUS: %s%n", scanInfo.getScanStatus()));
        }
        if (scanInfo.getScanMessage() != null) {
            summaryBuilder.append(String.format("SCAN_MESSAGE: %s%n", scanInfo.getScanMessage()));
        }
    }

    /**
     * Builds filtered modules and findings JSON data
     *
     * @param resultsJson        (copied) JSON data from API response
     * @return output JSON object in filtered format
     * @throws ApplicationFailureException when an unexpected results JSON format is found
     */
    private JsonObject buildFilteredJsonAndSummary(JsonObject resultsJson) throws ApplicationFailureException {

        JsonElement findingsElement = resultsJson.get("findings");
        // When findings is missing or not an array, a failure heading is appended to the summary
        // before throwing, so the printed summary still shows the failure.
        if (findingsElement == null || !findingsElement.isJsonArray()) {
            // Something strange happened, throw a new exception
            summaryBuilder.append(buildHeading(messages.getString("MSG_ANALYSIS_FAILURE"), "="));
            throw new ApplicationFailureException(messages.getString("PAT_RESULTS_JSON") + resultsJson);
        }

        JsonArray findings = findingsElement.getAsJsonArray();
        summaryBuilder.append(buildHeading(messages.getString("MSG_ANALYSIS_SUCCESSFUL"), "="));

        //summarize modules if present
        if (resultsJson.has("modules") && resultsJson.has("selected_modules")) {
            JsonArray modules = resultsJson.get("modules").getAsJsonArray();
            JsonArray selectedModules = resultsJson.get("selected_modules").getAsJsonArray();
            buildSummaryModules(modules, selectedModules);
        }
        resultsJson.add("findings", filterFindings(findings));

        return resultsJson;
    }

    /**
     * Appends summary of modules (scanned/analyzed) to summary
     *
     * @param modules modules of which a summary is desired
     * @param headingPropName name of the heading resource bundle property for the module set
     */
    private void appendModulesSummary(JsonArray modules, String headingPropName) {
        summaryBuilder.append("\n");
        summaryBuilder.append(buildHeading(String.format(messages.getString(headingPropName), modules.size()), "="));

        modules.forEach(rawModule -> {
            summaryBuilder.append(rawModule.getAsString().trim());
            summaryBuilder.append("\n");
        });
    }

    /**
     * Builds summary of modules
     *
     * @param modules          JsonArray of modules
     * @param selectedModules JsonArray of selected modules
     */
    private void buildSummaryModules(JsonArray modules, JsonArray selectedModules) {
        String criteria = stringArgs.get(StringArgKeys.INCLUDE);

        // With no INCLUDE criteria every module is analysed, so the full list is shown under both
        // headings. With criteria, nothing is shown if either list is empty.
        if (criteria.isEmpty()) {
            if (modules.size() != 0) {
                appendModulesSummary(modules, "PAT_SCANNABLE_TOTAL_MODULES");
                appendModulesSummary(modules, "PAT_ANALYZED_TOTAL_MODULES");
            } else {
                summaryBuilder.append("\n");
                summaryBuilder.append(buildHeading(messages.getString("PAT_NO_MODULES_FOUND"), "="));
            }
        } else if (modules.size() != 0 && selectedModules.size() != 0) {
            appendModulesSummary(modules, "PAT_SCANNABLE_TOTAL_MODULES");
            appendModulesSummary(selectedModules, "PAT_ANALYZED_TOTAL_MODULES");
        }
    }

    /**
     * Appends summary of any found issues to summary
     *
     * @param findings Issues found to be summarized
     */
    private JsonArray filterFindings(JsonArray findings) throws ApplicationFailureException {
        // With no findings, the same empty array is returned, no baseline comparison runs and
        // countedFindings stays unchanged.
        if (findings.size() != 0) {
            summaryBuilder.append("\n");
            summaryBuilder.append(buildHeading(String.format(messages.getString("PAT_FOUND_TOTAL_ISSUES"), findings.size()), "="));
            return filterFindingsHelper(findings);
        } else {
            summaryBuilder.append("\n");
            summaryBuilder.append(buildHeading(messages.getString("PAT_SUCCESS_NO_ISSUES_FOUND"), "="));
            return findings;
        }
    }

    /**
     * Sorts each finding into the issues of a wanted CWE or the issues of its severity, and adds
     * the findings which pass the filters to filteredFindingsList
     *
     * @param findingsList     JsonArray of findings to be filtered
     * @param filteredFindingsList JsonArray receiving the findings which pass the filters
     * @param issuesByWantedCwe issues keyed by their wanted CWE id
     * @param issuesBySeverity issues keyed by their severity
     */
    protected void parseEachIssue(JsonArray findingsList, JsonArray filteredFindingsList, Map<Integer,
            List<BaseIssue>> issuesByWantedCwe, Map<Integer, List<BaseIssue>> issuesBySeverity)
            throws ApplicationFailureException {

        log.debug(messages.getString("MSG_CWE_SEV_FILTERING"));
        for (JsonElement rawIssue : findingsList) {
            BaseIssue newIssue = createIssueFromJson(rawIssue.getAsJsonObject());

            int cwe = newIssue.getCweId();
            // A wanted CWE takes precedence over severity. Such a finding always lands in the
            // filtered output whatever its severity, and it is never counted under its severity.
            // cweFilterSet and severityFilterMap must be assigned before filtering, because this
            // class never sets them.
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
                // A severity missing from the map counts as not wanted. Its issue is still grouped
                // so that the summary can report it as skipped.
                if (severityFilterMap.getOrDefault(severity, false)) {
                    filteredFindingsList.add(rawIssue);
                }
            }
        }
    }

    /**
     * Helper function to do the actual filtering
     *
     * @param findingsList     JsonArray of findings to be filtered
     * @return filteredFindingslist JsonArray of filtered findings
     */
    protected JsonArray filterFindingsHelper(JsonArray findingsList) throws ApplicationFailureException {

        Map<Integer, List<BaseIssue>> issuesByWantedCwe = new HashMap<>();
        Map<Integer, List<BaseIssue>> issuesBySeverity = new HashMap<>();
        // The total is taken before baseline removal, while countedFindings only holds findings
        // that also pass the filters. For example, 10 findings with 3 in the baseline and 2
        // passing the filters print "Total flaws found: 10, New flaws found: 2".
        int totalNumberOfFlaws = findingsList.size();
        findingsList = getFindingsList(findingsList);

        JsonArray filteredFindingsList = new JsonArray();

        parseEachIssue(findingsList, filteredFindingsList, issuesByWantedCwe, issuesBySeverity);

        // An AtomicBoolean is used because the lambdas below cannot assign a local variable. It
        // becomes true only when some wanted CWE or wanted severity has at least one issue.
        AtomicBoolean shouldFail = new AtomicBoolean(false);
        issuesByWantedCwe.keySet().forEach((cwe) -> {
            List<BaseIssue> cweIssueList = issuesByWantedCwe.get(cwe);
            int cweIssueCount = cweIssueList.size();

            if (cweIssueCount > 0) {
                shouldFail.set(true);
                // countedFindings is cumulative and is never reset in this class.
                countedFindings.addAndGet(cweIssueCount);
                summaryBuilder.append(buildHeading(String.format(messages.getString("PAT_FOUND_ISSUES_OF_CWE"), cweIssueCount, cwe), "-"));
                buildSummaryFromFindingsList(summaryBuilder, cweIssueList);
            }
        });

        // Severities are printed highest first, e.g. 5, 4, 3. CWE sections above follow HashMap
        // order, which is not sorted.
        issuesBySeverity.keySet().stream().sorted(Collections.reverseOrder()).forEach((severity) -> {
            List<BaseIssue> issueListForSeverity = issuesBySeverity.get(severity);
            int currentIssueCount = issueListForSeverity.size();
            if (severityFilterMap.getOrDefault(severity, false)) {
                shouldFail.set(true);
                countedFindings.addAndGet(currentIssueCount);
                summaryBuilder.append(buildHeading(String.format(messages.getString("PAT_FOUND_ISSUES_OF_SEVERITY"),
                        currentIssueCount, ApplicationConfigurations.APP_SEVERITY_NAMES.get(severity)), "-"));
                buildSummaryFromFindingsList(summaryBuilder, issueListForSeverity);
            } else {
                summaryBuilder.append(buildHeading(String.format(messages.getString("PAT_SKIPPING_ISSUES_OF_SEVERITY"),
                        currentIssueCount, ApplicationConfigurations.APP_SEVERITY_NAMES.get(severity)), "-"));
            }
        });

        if (baseLineFilePath != null && !baseLineFilePath.equals("")) {
            String flawsFound = String.format("Total flaws found: %d, New flaws found: %d as compared to baseline", totalNumberOfFlaws, countedFindings.get());
            String ignored = baselineFlawsSkipped > 0 ? String.format(" (%d baseline flaws ignored)", baselineFlawsSkipped) : "";
            summaryBuilder.append(buildHeading(flawsFound + ignored, "*"));
        }

        if (shouldFail.get()) {
            summaryBuilder.append("\n");
            summaryBuilder.append(buildHeading(String.format(messages.getString("PAT_FAILURE_FOUND_ISSUES"), countedFindings.get()), "="));
        } else {
            summaryBuilder.append("\n");
            summaryBuilder.append(buildHeading(messages.getString("MSG_SUCCESS_NO_ISSUES_PASSED_FILTERS"), "="));
        }
        return filteredFindingsList;
    }

    /**
     * Get the baseline filtered flaws if baseline file exists
     *
     * @param findingsList -- all flaws
     * @return -- baseline filtered flaws
     * @throws ApplicationFailureException
     */
    private JsonArray getFindingsList(JsonArray findingsList) throws ApplicationFailureException {
        // A null or empty baseline path means no baseline comparison is done.
        if (baseLineFilePath != null && !baseLineFilePath.equals("")) {
            try {
                findingsList = getNewFlaws(findingsList);
            } catch (JsonParseException e) {
                throw new ApplicationFailureException(e.getMessage());
            }
        }
        return findingsList;
    }

    /**
     * Extract JsonArray of findings from JsonObject
     *
     * @param resultsJson Raw JSON data
     * @return JsonArray of findings (which was empty if not found or error)
     */
    private JsonArray getFindings(JsonObject resultsJson) {
        JsonArray findings = new JsonArray();
        JsonElement findingsElement = resultsJson.get("findings");
        if (findingsElement != null && findingsElement.isJsonArray()) {
            JsonArray findingsArray = findingsElement.getAsJsonArray();
            try {
                // Baseline errors are logged and an empty array is returned, so the generators
                // still run with no findings.
                findings = getFindingsList(findingsArray);
            } catch (ApplicationFailureException e) {
                log.error(e.getMessage());
            }
        }

        return findings;
    }

    /**
     * Builds summary from list of findings (of a given CWE or Severity) and appends it to summaryBuilder
     *
     * @param summaryBuilder StringBuilder with summary of the scan would go
     * @param issueList      Filtered list containing scan issues
     */
    private void buildSummaryFromFindingsList(StringBuilder summaryBuilder, List<BaseIssue> issueList) {
        issueList.forEach((issue) -> {
            // Each line looks like "CWE-89: type: src/A.java:42", followed by the details and link
            // only when issue details are enabled.
            summaryBuilder.append(String.format("CWE-%d: %s: %s:%d%n", issue.getCweId(),
                    issue.getIssueType(), issue.getFile(), issue.getLine()));
            if (boolArgs.get(BoolArgKeys.ISSUE_DETAILS_ARG_KEY)) {
                summaryBuilder.append(String.format("Details: %s%n", issue.getMessage()));
                if (issue.hasDetailsLink()) {
                    summaryBuilder.append(String.format("%s%n", issue.getDetailsLink()));
                }

            }
        });
    }

    /**
     * Factory method to create a BaseIssue from a JsonObject
     *
     * @param jsonIssue individual Issue as JSON data
     * @return created <code>BaseIssue</code>
     */
    protected static BaseIssue createIssueFromJson(JsonObject jsonIssue) throws ApplicationFailureException {
        BaseIssue newIssue = new BaseIssue();
        try {
            newIssue.setSeverity(jsonIssue.get("severity").getAsInt());
            newIssue.setCweId(jsonIssue.get("cwe_id").getAsInt());
            newIssue.setIssueType(jsonIssue.get("issue_type").getAsString());
            newIssue.setMessage(jsonIssue.get("display_text").getAsString());
            JsonObject sourceFile = jsonIssue.get("files").getAsJsonObject().get("source_file").getAsJsonObject();
            newIssue.setFile(sourceFile.get("file").getAsString());
            newIssue.setLine(sourceFile.get("line").getAsInt());
            if (jsonIssue.has(FLAW_DETAILS_LINK_KEY)) {
                String flawDetailsLink = jsonIssue.get(FLAW_DETAILS_LINK_KEY).getAsString();
                newIssue.setDetailsLink(flawDetailsLink);
            }
        } catch (ClassCastException | NumberFormatException e) {
            log.debug(Arrays.toString(e.getStackTrace()));
            throw new ApplicationFailureException(messages.getString("unexpected.results.json.data.format"));
        }
        return newIssue;
    }


    private JsonArray getNewFlaws(JsonArray issuesResultArray) throws ApplicationFailureException {
        JsonArray flawArr = new JsonArray();
        if (issuesResultArray == null) {
            return flawArr;
        }
        // An empty baseline set returns the input array unchanged. This also covers a v3 file
        // whose Issues object has no Issue array, so every finding then counts as new.
        if (flawsInBaseFile.isEmpty()) {
            return issuesResultArray;
        }
        for (JsonElement issuesResultElement : issuesResultArray) {
            JsonObject resObject = issuesResultElement.getAsJsonObject();
            if (resObject.has(FLAW_MATCH_KEY) && issueHasQfn(resObject)) {
                // Compute same fuzzy match here and check
                JsonObject flawMatch = makeFuzzyFlawMatch(resObject);
                // The match relies on JsonObject structural equality, which ignores key order. A
                // scan finding is treated as already known only when its key has exactly the same
                // names, values and JSON value types as a baseline key built by the same make
                // method.
                if (!flawsInBaseFile.contains(flawMatch)) {
                    flawArr.add(resObject);
                }
            } else if (issueHasQfn(resObject)) {
                // Compute simplified Scanner match here and check
                JsonObject flawMatch = makeSimpleScannerFlawMatch(resObject);
                if (!flawsInBaseFile.contains(flawMatch)) {
                    flawArr.add(resObject);
                }
            } else {
                // No FlawMatch or Simple Scanner qualifiers.
                flawArr.add(resObject);
            }
        }
        return flawArr;
    }

    /**
     * Constructs a map of the flaws contained inside a Baseline file. If the baseline file is in v2 Scan API format,
     * we extract the "flaw_match" from each flaw in the file's "findings" array contents.
     * If the file is in v3 Scanner input format, we extract the "FlawMatch" inside "results.TestResults.Issues.Issue".
     *
     * @throws ApplicationFailureException if user doesn't have read access to the file, or file is not JSON
     */

    private void constructBaseLineFlawSet() throws ApplicationFailureException {
        // The baseline file is read as UTF-8.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(baseLineFilePath), StandardCharsets.UTF_8)) {
            JsonElement jElement = JsonParser.parseReader(reader);
            JsonObject baseLine = jElement.getAsJsonObject();
            flawsInBaseFile.addAll(getAllFlaws(baseLine));
        } catch (IOException e) {
            log.error(messages.getString("MSG_BASELINE_NO_ACCESS"));
            throw new ApplicationFailureException(messages.getString("MSG_BASELINE_NO_ACCESS"));
        } catch (JsonSyntaxException | IllegalStateException e) {
            log.error(messages.getString("MSG_BASELINE_INVALID"));
            throw new ApplicationFailureException(messages.getString("MSG_BASELINE_INVALID"));
        }
    }

    /**
     * Extracts the flaw matches from the <code>JsonObject</code> given to it, falling back to the v3 format
     * when no "findings" key is present.
     *
     * @param obj the JSON object containing all the findings in the baseline file
     * @return HashSet containing all the "flaw_match" inside the detected baseline file
     * @throws ApplicationFailureException if baseline file encounters an unexpected error
     */
    private HashSet<JsonObject> getAllFlaws(JsonObject obj) throws ApplicationFailureException {
        HashSet<JsonObject> allFlawSet = new HashSet<JsonObject>();
        HashSet<JsonObject> allSsFlawSet = new HashSet<JsonObject>();

        try {
            // The presence of a top-level findings key selects the new format. Without it the file
            // is read as v3 (results.TestResults.Issues.Issue).
            if (obj.has("findings")) {

                JsonArray issuesArray = obj.get("findings").getAsJsonArray();
                for (JsonElement issueElement : issuesArray) {
                    JsonObject convertedIssueObject = issueElement.getAsJsonObject();
                    // This uses the same classification as getNewFlaws, so baseline and scan
                    // findings produce the same kind of key. Fuzzy keys and simplified-scanner
                    // keys use different property names, so they cannot collide in the shared set.
                    if (convertedIssueObject.has(FLAW_MATCH_KEY) && issueHasQfn(convertedIssueObject)) {
                        // Fuzzy flaw match
                        JsonObject flawMatch = makeFuzzyFlawMatch(convertedIssueObject);
                        allFlawSet.add(flawMatch);
                    } else if (issueHasQfn(convertedIssueObject)) {
                        // Check baseline files for v1 format and check if it matches legacy flaws
                        // Simplified scanner baseline files comes from a json with the files.source_file but no flaw_match
                        JsonObject flawMatch = makeSimpleScannerFlawMatch(convertedIssueObject);
                        allSsFlawSet.add(flawMatch);
                    } else {
                        // Findings without a qualified function name cannot be keyed. They are
                        // only counted, and the count is reported in the summary and the warning.
                        baselineFlawsSkipped++;
                    }
                }
                if (allSsFlawSet.size() > 0) allFlawSet.addAll(allSsFlawSet);
            } else {
                // Try fall back with v3 format
                log.debug(messages.getString("MSG_BASELINE_TRANSLATE"));
                allFlawSet = getAllV3BaselineFlaws(obj);
            }
        } catch (JsonParseException e) {
            log.error(e.getMessage());
            throw new ApplicationFailureException(e.getMessage());
        }
        if (baselineFlawsSkipped > 0) {
            log.warning(String.format(messages.getString("PAT_MISSING_FLAWMATCH_BASELINE_WARNING"),
                    baselineFlawsSkipped));
        }
        return allFlawSet;
    }

    /**
     * Extracts JsonObject "flaw_match" for each flaw contained inside the a Baseline File in v3 scan API format, and store each in a HashSet.
     *
     * @param obj the JSON object containing all the findings in the baseline file
     * @return HashSet containing all the "flaw_match" inside the baseline file
     * @throws ApplicationFailureException if baseline file encounters an unexpected error
     */
    private HashSet<JsonObject> getAllV3BaselineFlaws(JsonObject obj) throws ApplicationFailureException {
        HashSet<JsonObject> allFlawSet = new HashSet<JsonObject>();

        try {
            JsonObject issues = validateAndExtractV3IssueObject(obj);

            // Without an Issue array the result is an empty set, which later lets every scan
            // finding through as new.
            if (issues.has("Issue")) {

                JsonArray issuesArray = issues.get("Issue").getAsJsonArray();
                for (JsonElement issueElement : issuesArray) {
                    JsonObject convertedIssueObject = issueElement.getAsJsonObject();
                    if (convertedIssueObject.has(OLD_FLAW_MATCH_KEY) && issueHasV3Qfn(convertedIssueObject)) {
                        JsonObject translatedFlaw = makeFuzzyV3FlawMatch(convertedIssueObject);
                        allFlawSet.add(translatedFlaw);
                    } else {
                        baselineFlawsSkipped++;
                    }
                }

            }

        } catch (JsonParseException e) {
            log.error(e.getMessage());
            throw new ApplicationFailureException(e.getMessage());
        }

        if (baselineFlawsSkipped > 0) {
            log.warning(String.format(messages.getString("PAT_MISSING_FLAWMATCH_BASELINE_WARNING"),
                    baselineFlawsSkipped));
        }
        return allFlawSet;
    }

    /**
     * Translates a v3 <code>FlawMatch</code> JsonObject into the new format used for matching flaws
     *
     * @param flawObject the v3 JSON object containing the flaw match details
     * @return JSONObject of the new format data structure used for matching flaws
     */
    private static JsonObject translateObjectField(JsonObject flawObject) {
        String val;
        //Translate ProcedureHash
        JsonObject translatedFlaw = new JsonObject();
        if (flawObject.has("ProcedureHash")) {
            val = flawObject.getAsJsonPrimitive("ProcedureHash").getAsString();
            translatedFlaw.addProperty("procedure_hash", val);
        }
        //Translate PrototypeHash
        if (flawObject.has("PrototypeHash")) {
            val = flawObject.getAsJsonPrimitive("PrototypeHash").getAsString();
            translatedFlaw.addProperty("prototype_hash", val);
        }
        //Translate FlawHash
        if (flawObject.has("FlawHash")) {
            // Hashes, counts and ordinals are copied as the original JSON elements, keeping their
            // type, so that they equal and hash like the values parsed from a scan's findings.
            JsonElement element = flawObject.get("FlawHash");
            translatedFlaw.add("flaw_hash", element);
        }
        //Translate FlawHashCount
        if (flawObject.has("FlawHashCount")) {
            translatedFlaw.add("flaw_hash_count", flawObject.get("FlawHashCount"));
        }
        //Translate FlawHashOrdinal
        if (flawObject.has("FlawHashOrdinal")) {
            translatedFlaw.add("flaw_hash_ordinal", flawObject.get("FlawHashOrdinal"));
        }
        //Translate CauseHash
        if (flawObject.has("CauseHash")) {
            JsonElement element = flawObject.get("CauseHash");
            translatedFlaw.add("cause_hash", element);
        }
        //Translate CauseHashCount
        if (flawObject.has("CauseHashCount")) {
            translatedFlaw.add("cause_hash_count", flawObject.get("CauseHashCount"));
        }
        //Translate CauseHashOrdinal
        if (flawObject.has("CauseHashOrdinal")) {
            translatedFlaw.add("cause_hash_ordinal", flawObject.get("CauseHashOrdinal"));

        }

        return translatedFlaw;

    }

    /**
     * Uses the provided <code>JsonObject</code> and extracts important inner key-value pairs out of the information inside it
     *
     * @param resultObj the JSON object containing accepted initial JSON data (until data is verified and validated by other methods)
     * @return the "results.TestResults.Issues" JsonObject
     */
    private JsonObject validateAndExtractV3IssueObject(JsonObject resultObj) {
        // Walks results.TestResults.Issues and throws JsonParseException naming the first missing
        // key. getAllV3BaselineFlaws turns that into ApplicationFailureException.
        if (resultObj.has("results")) {
            JsonObject result = resultObj.get("results").getAsJsonObject();
            if (result.has("TestResults")) {
                JsonObject testResults = result.get("TestResults").getAsJsonObject();
                if (testResults.has("Issues")) {
                    return testResults.get("Issues").getAsJsonObject();
                } else

                {
                    throw new JsonParseException(String.format(messages.getString
                            ("MSG_KEY_INVALID"), "[Issues]"));
                }
            } else {
                throw new JsonParseException(String.format(messages.getString
                        ("MSG_KEY_INVALID"), "[TestResults]"));
            }
        } else {
            throw new JsonParseException(String.format(messages.getString
                    ("MSG_KEY_INVALID"), "[results]"));
        }
    }

    /**
     * If the given string is over 1024 characters in length, truncate it to that many characters before returning it
     * @param appIdStr App ID represented as a string
     * @return string ensuring the string doesn't get over 1024 char limit
     */
    private String getValidatedAppIdValue(String appIdStr) {
        int maxStringLength = 1024;
        // For example, a 1500-character value keeps its first 1024 characters. Null is returned
        // unchanged.
        if (appIdStr != null && appIdStr.length() > maxStringLength){
            log.warning(messages.getString("truncating.value.passed.for.app.id.value.too.long"));
            return appIdStr.substring(0, maxStringLength);
        }
        return appIdStr;
    }

    // getters

    public StringBuilder getSummaryBuilder() {
        return summaryBuilder;
    }

    /**
     * Check if the issue object has the new qualified_function_name key, else false
     * For processing baseline files and findings.
     *
     * @param issue
     * @return true if issue has map: { "files": { "source_file" : { ... qualified_function_name ... } } }
     */
    private boolean issueHasQfn(JsonObject issue) {
        // Each level must be a JSON object. Only the presence of qualified_function_name is
        // checked, not its value.
        if (issue.has(FILES_KEY) && issue.get(FILES_KEY).isJsonObject()) {
            JsonObject files = issue.get(FILES_KEY).getAsJsonObject();
            if (files.has(SOURCE_FILE_KEY) && files.get(SOURCE_FILE_KEY).isJsonObject()) {
                JsonObject sourceFile = files.get(SOURCE_FILE_KEY).getAsJsonObject();
                return sourceFile.has(QFN_KEY);
            }
        }
        return false;
    }

    /**
     * Get the qualified_function_name field
     *
     * @param issue
     * @return Value for issue.files.source_file.qualified_function_name
     */
    private static String issueGetQfn(JsonObject issue) {
        // Precondition: issueHasQfn returned true for this issue.
        JsonObject files = issue.get(FILES_KEY).getAsJsonObject();
        JsonObject sourceFile = files.get(SOURCE_FILE_KEY).getAsJsonObject();
        return sourceFile.get(QFN_KEY).getAsString();
    }

    /**
     * Extracts a FuzzyFlawmatch based on the following fields that might be present in the
     * torbetix style flaws: "prototype_hash", "flaw_hash_count", "flaw_hash_ordinal", "flaw_hash",
     * "cause_hash", "cause_hash_ordinal".
     *
     * @param issueObject json object containing the flaw object
     * @return JsonObject for use in the baseline flaw set
     */
    public static JsonObject makeFuzzyFlawMatch(JsonObject issueObject) {
        JsonObject fuzzyFlawMatch = new JsonObject();

        String qfn = issueGetQfn(issueObject);
        // An empty qualified function name is omitted, so the key then rests on the flaw_match
        // hash fields alone. Precondition: issueHasQfn is true and flaw_match is a JSON object.
        if (qfn != null && !qfn.isEmpty()) {
            fuzzyFlawMatch.addProperty(QFN_KEY, qfn);
        }

        JsonObject fullFlawMatch = issueObject.get(FLAW_MATCH_KEY).getAsJsonObject();
        FUZZY_MATCH_FIELDS.stream()
                .filter(fullFlawMatch::has)
                .forEach(field -> fuzzyFlawMatch.add(field, fullFlawMatch.get(field)));

        log.debug(fuzzyFlawMatch.toString());
        return fuzzyFlawMatch;
    }

    /**
     * Extracts a FuzzyFlawMatch based on the following fields that might be present in the
     * Scanner style flaws: "files.source_file.file", "cwe_id", and "files.source_file.line".
     *
     * @param issueObject json object containing the flaw object
     * @return JsonObject for use in the baseline flaw set
     */
    public static JsonObject makeSimpleScannerFlawMatch(JsonObject issueObject) throws ApplicationFailureException {
        JsonObject ssFlawMatch = new JsonObject();
        String sfn = issueGetSimpleScannerFileItem(issueObject, SS_SFN_KEY);
        // Each part is stored only when present. Absent parts are left out of the key, so two
        // issues missing a line compare on file and CWE alone.
        if (!sfn.isEmpty()) {
            ssFlawMatch.addProperty(SS_SFN_KEY, sfn);
        }
        String sfl = issueGetSimpleScannerFileItem(issueObject, SS_SFL_KEY);
        if (!sfl.isEmpty()) {
            ssFlawMatch.addProperty(SS_SFL_KEY, sfl);
        }
        if (issueObject.has(SS_CWE_ID_KEY)) {
            // All three parts are stored as string properties, and the baseline side is built by
            // this same method, so the value types agree.
            ssFlawMatch.addProperty(SS_CWE_ID_KEY, GsonParseHelper.getAsString(issueObject, SS_CWE_ID_KEY));
        }

        log.debug(ssFlawMatch.toString());
        return ssFlawMatch;
    }

    /**
     * @param issue issue object, i.e. the issue in an array in a findings object.
     * @param itemName The name of the item to be extracted from files.source_file
     * @return The correct field for Simplified Scanner Flaw comparison, or an empty string if it is not found
     */
    private static String issueGetSimpleScannerFileItem(JsonObject issue, String itemName) throws ApplicationFailureException {
        JsonObject files = GsonParseHelper.getAsJsonObject(issue, FILES_KEY);
        JsonObject sourceFile = GsonParseHelper.getAsJsonObject(files, SOURCE_FILE_KEY);
        // An absent item yields an empty string, which callers leave out of the key.
        if (sourceFile.has(itemName)) {
            return GsonParseHelper.getAsString(sourceFile, itemName);
        }
        return "";
    }

    /**
     * Check if the issue object has the v3 QualifiedFunctionName, else false
     * For processing v3 format baseline files.
     *
     * @param issue
     * @return true if issue has map: { "Files": { "SourceFile" : { ... QualifiedFunctionName ... } } }
     */
    private boolean issueHasV3Qfn(JsonObject issue) {
        if (issue.has(OLD_FILES_KEY) && issue.get(OLD_FILES_KEY).isJsonObject()) {
            JsonObject files = issue.get(OLD_FILES_KEY).getAsJsonObject();
            if (files.has(OLD_SOURCE_FILE_KEY) && files.get(OLD_SOURCE_FILE_KEY).isJsonObject()) {
                JsonObject sourceFile = files.get(OLD_SOURCE_FILE_KEY).getAsJsonObject();
                return sourceFile.has(OLD_QFN_KEY);
            }
        }
        return false;
    }

    /**
     * Get v3 QualifiedFunctionName field for backward compatibility with the earlier baseline file format.
     *
     * @param issue
     * @return Value for issue.Files.SourceFile.QualifiedFunctionName
     */
    private static String issueGetV3Qfn(JsonObject issue) {
        JsonObject files = issue.get(OLD_FILES_KEY).getAsJsonObject();
        JsonObject sourceFile = files.get(OLD_SOURCE_FILE_KEY).getAsJsonObject();
        return sourceFile.get(OLD_QFN_KEY).getAsString();
    }

    /**
     * Builds a fuzzy flaw match from a v3 format issue, translating its "FlawMatch" into the new format
     * for backward compatibility with the earlier baseline file format.
     *
     * @param issueObject json object containing the v3 flaw object
     * @return JsonObject for use in the baseline flaw set
     */
    public static JsonObject makeFuzzyV3FlawMatch(JsonObject issueObject) {
        JsonObject fuzzyFlawMatch = new JsonObject();

        // The v3 name is stored under the new-format key so that translated v3 baseline entries
        // equal keys built from new-format scan findings.
        String qfn = issueGetV3Qfn(issueObject);
        if (qfn != null && !qfn.isEmpty()) {
            fuzzyFlawMatch.addProperty(QFN_KEY, qfn);
        }

        JsonObject oldFlawMatch = issueObject.get(OLD_FLAW_MATCH_KEY).getAsJsonObject();
        JsonObject translatedFlawMatch = translateObjectField(oldFlawMatch);
        // Only the FUZZY_MATCH_FIELDS keys are copied. procedure_hash and cause_hash_count from
        // the translation never take part in matching, so v3 and new-format keys stay comparable.
        FUZZY_MATCH_FIELDS.stream()
                .filter(translatedFlawMatch::has)
                .forEach(field -> fuzzyFlawMatch.add(field, translatedFlawMatch.get(field)));

        log.debug(fuzzyFlawMatch.toString());
        return fuzzyFlawMatch;
    }
}

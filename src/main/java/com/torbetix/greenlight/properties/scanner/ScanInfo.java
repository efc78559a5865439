package com.torbetix.greenlight.properties.scanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Singleton to store scan information and scan status updates
 */
public class ScanInfo {
    // Logger and ResourceBundle
    static final PipelineLogger log = LoggerFactory.getLogger();
    /**
     * The instance is created after the logger and bundle, so those are ready before any call on
     * it.
     */
    static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
    private static final ScanInfo instance = new ScanInfo();
    @Expose
    private String app_id;
    @Expose
    private String binary_hash;
    @Expose
    private String binary_name;
    @Expose
    private int binary_size;
    @Expose
    private String dev_stage;
    @Expose
    private String plugin_version;
    @Expose
    private String emit_stack_dump;
    @Expose
    private String include_modules;
    @Expose
    private String project_name;
    @Expose
    private String project_ref;
    @Expose
    private String project_uri;
    @Expose
    private int scan_timeout;

    private String scan_id;

    private String scan_status;

    private String scan_message;

    // Getter for Singleton
    public static ScanInfo getInstance() {
        return instance;
    }

    /**
     * Set Project Data from Command Line Interface (CLI) scan arguments
     *
     * @param app_id
     * @param dev_stage
     * @param project_name
     * @param project_ref
     * @param project_uri
     * @param user_timeout_string
     * @param plugin_version
     * @param emit_stack_dump
     * @param include_modules
     */
    public void setProjectInfo(String app_id, String dev_stage, String project_name, String project_ref,
                               String project_uri, String user_timeout_string, String plugin_version,
                               String emit_stack_dump, String include_modules) {
        this.app_id = app_id;
        // Stored upper-cased, and null becomes an empty string rather than null.
        this.dev_stage = dev_stage != null ? dev_stage.toUpperCase() : "";
        this.project_name = project_name;
        this.project_ref = project_ref;
        this.project_uri = project_uri;
        this.scan_timeout = processUserTimeoutString(user_timeout_string);
        this.plugin_version = plugin_version;
        this.emit_stack_dump = emit_stack_dump;
        this.include_modules = include_modules;
    }

    /**
     * Set binary details
     *
     * @param binary_hash Binary Hash
     * @param binary_name File Name
     * @param binary_size File Size (binary)
     */
    public void setBinaryInfo(String binary_hash, String binary_name, int binary_size) {
        this.binary_hash = binary_hash;
        this.binary_name = binary_name;
        this.binary_size = binary_size;
    }

    /**
     * Get Project Information as a HashMap
     *
     * @return HashMap: Project Info
     */
    public HashMap<String, String> getProjectInfo() {
        // A new map on each call; fields not yet set appear with null values.
        HashMap<String, String> projectInfoMap = new HashMap<>();
        projectInfoMap.put("SCAN-APP-ID", app_id);
        projectInfoMap.put("DEV-STAGE", dev_stage);
        projectInfoMap.put("PROJECT-NAME", project_name);
        projectInfoMap.put("PROJECT-REF", project_ref);
        projectInfoMap.put("PROJECT-URI", project_uri);
        return projectInfoMap;
    }

    /**
     * Return get Create Scan Payload
     *
     * @return Create Scan Payload
     */
    public String getJsonCreateScanPayload() {
        // Serializes the current field values, so project and binary info must be set before
        // building the payload.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }

    /**
     * Process and validate user timeout
     *
     * @param userTimeoutString
     * @return User Provided Timeout
     */
    private int processUserTimeoutString(String userTimeoutString) {
        int userTimeoutMinutes;

        try {
            // A null or non-numeric string throws NumberFormatException here, as does an
            // out-of-range value below. All of them reach the same fallback.
            userTimeoutMinutes = Integer.parseInt(userTimeoutString);
            // Valid range is 1 to DEFAULT_TIMEOUT minutes. With a default of 60, "45" gives 45,
            // while "0", "90" and "abc" all give 60.
            if (userTimeoutMinutes <= 0 || userTimeoutMinutes > ApplicationConfigurations.DEFAULT_TIMEOUT) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException nfe) {
            log.warning(String.format(
                    messages.getString("invalid.timeout.supplied.s.using.default.of.d"),
                    userTimeoutString,
                    ApplicationConfigurations.DEFAULT_TIMEOUT
            ));
            userTimeoutMinutes = ApplicationConfigurations.DEFAULT_TIMEOUT;
        }
        return userTimeoutMinutes;
    }

    /**
     * Get user defined / default scan timeout
     *
     * @return timeout
     */
    public int getScanTimeout() {
        return this.scan_timeout;
    }

    /**
     * Get ScanId
     *
     * @return ScanId
     */
    public String getScanId() {
        return this.scan_id;
    }

    /**
     * Set ScanId from the upload URI suffix
     */
    public void setScanIdFromUrlSuffix(String uploadUriSuffix) {
        // A null suffix leaves any earlier scan_id unchanged.
        if (uploadUriSuffix != null) {
            // Takes the third "/"-separated piece. "/scans/abc123/upload" splits to "", "scans",
            // "abc123", ..., giving "abc123". Fewer than three pieces throws
            // ArrayIndexOutOfBoundsException.
            this.scan_id = uploadUriSuffix.split("/")[2];
        }
    }

    /**
     * set scan status and scan message
     */
    public void setScanStatusAndMessage(String scanStatus, String scanMessage) {
        this.scan_status = scanStatus;
        this.scan_message = scanMessage;
    }

    /**
     * Get ScanStatus
     *
     * @return ScanStatus
     */
    public String getScanStatus() {
        return this.scan_status;
    }

    /**
     * Get Scan Message
     *
     * @return ScanMessage
     */
    public String getScanMessage() {
        return this.scan_message;
    }

}

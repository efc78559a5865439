package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.torbetix.greenlight.util.scanner.GsonParseHelper;
import com.torbetix.greenlight.util.scanner.HTML2MD;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public final class GitlabIssueGenerator extends GitlabGenericGenerator {
    /**
     * The same 15-second limit applies to connecting, socket reads and leasing a pooled
     * connection.
     */
    static final int timeoutInMillis = 15000;
    private final String issuesUrl;
    private final String pipelineUrl;

    private final Header contentType;
    private final Header privateToken;

    protected String API_TOKEN, PROJECT_ID, CI_PIPELINE_ID, GITLAB_URL;
    CloseableHttpClient client;
    private String PIPELINE_WEB_URL;

    private JsonArray existingIssues;

    public GitlabIssueGenerator(JsonArray issues) {
        super(issues);
        // Import ENV Vars and throw an exception if specific ENV variables are not set
        importEnvVars();
        // These headers and URLs read the fields set by importEnvVars, so that call must come
        // first.
        contentType = new BasicHeader("Content-Type", "application/json");
        privateToken = new BasicHeader("PRIVATE-TOKEN", API_TOKEN);
        issuesUrl = GITLAB_URL + PROJECT_ID + "/issues";
        pipelineUrl = GITLAB_URL + PROJECT_ID + "/pipelines/" + CI_PIPELINE_ID;

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutInMillis)
                .setSocketTimeout(timeoutInMillis)
                .setConnectionRequestTimeout(timeoutInMillis)
                .build();

        client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    @Override
    protected String getSeverityName(int severity) {
        // Maps severities 0 to 5. Any other value becomes "Unknown", which is still posted.
        switch (severity) {
            case 0:
                return "Info";
            case 1:
                return "Very Low";
            case 2:
                return "Low";
            case 3:
                return "Medium";
            case 4:
                return "High";
            case 5:
                return "Very High";
            default:
                return "Unknown";
        }
    }

    protected void importEnvVars() throws IllegalArgumentException{
        try {
            // Import ENVs and throw specific exceptions per missing variable
            API_TOKEN = Optional.ofNullable(System.getenv("PRIVATE_TOKEN")).orElseThrow(() -> new IllegalArgumentException("PRIVATE_TOKEN is not set in the environment"));
            PROJECT_ID = Optional.ofNullable(System.getenv("CI_PROJECT_ID")).orElseThrow(() -> new IllegalArgumentException("CI_PROJECT_ID is not set in the environment"));
            CI_PIPELINE_ID = Optional.ofNullable(System.getenv("CI_PIPELINE_ID")).orElseThrow(() -> new IllegalArgumentException("CI_PIPELINE_ID is not set in the environment"));
            // Only GITLAB_URL is optional. The other three variables are required and abort
            // construction.
            GITLAB_URL = Optional.ofNullable(System.getenv("GITLAB_URL")).orElse("https://gitlab.com/api/v4/projects/");
        } catch (IllegalArgumentException e) { // Catch all IllegalArgumentExceptions and output error message
            log.error(String.format("%s", e));
            log.error("Error importing environments variables. Cannot continue...");
            throw e; // Rethrow the same error
        }
    }

    /**
     * Returns [web_url, sha] in that order, or null on any HTTP, parse or missing-field failure.
     */
    private ArrayList<String> getPipelineWebUrl() {
        ArrayList<String> results = null;
        try {
            final HttpGet getRequest = new HttpGet(pipelineUrl);
            getRequest.setHeaders(new Header[]{contentType, privateToken});
            try (CloseableHttpResponse response = client.execute(getRequest)) {
                final String body = new BasicResponseHandler().handleResponse(response);
                final JsonObject jsonResults = JsonParser.parseString(body).getAsJsonObject();
                if (jsonResults.has("web_url") && jsonResults.has("sha")) {
                    results = new ArrayList<>();
                    results.add(jsonResults.get("web_url").getAsString());
                    results.add(jsonResults.get("sha").getAsString());
                } else {
                    log.error("Unable extract web_url or commit sha from HTTP response");
                }
            }
        } catch (IOException e) {
            log.error(String.format("Unable to complete HTTP request: %s", e));
        } catch (JsonParseException e) {
            log.error(String.format("Unable extract web_url or commit sha from HTTP response %s", e));
        }
        return results;
    }

    private void postIssue(JsonObject data) {
        try {
            final HttpPost postRequest = new HttpPost(issuesUrl);
            postRequest.setHeaders(new Header[]{contentType, privateToken});
            postRequest.setEntity(new StringEntity(data.toString(), StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(postRequest)) {
                // Only 201 Created counts as success. Failures are logged and swallowed, so one
                // rejected issue does not stop the rest.
                if (response.getStatusLine().getStatusCode() != 201) {
                    throw new IOException(String.format("%s", response));
                }
            }
        } catch (IllegalStateException | IOException e) {
            log.error(String.format("Unable to complete HTTP request: %s", e));
        }
    }

    private String generateIssueDescription(String description, String severity, String confidence, String filename,
                                            int startLine, String url, String identifiers, String flawDetailsLink) {
        final StringBuilder issueDescription = new StringBuilder();
        issueDescription.append("### Description:\n\n");
        issueDescription.append(description + "\n\n");
        issueDescription.append("* Severity: " + severity + "\n");
        issueDescription.append("* Confidence: " + confidence + "\n");
        // checkForDuplicate parses this "[file:line](" text back out of existing issues, so both
        // must change together.
        issueDescription.append("* Location: [" + filename + ":" + startLine + "](" + url + ")\n");
        if (!flawDetailsLink.isEmpty()) {
            issueDescription.append("* Flaw details link: " + flawDetailsLink + "\n");
        }
        issueDescription.append("* Issue created by pipeline: [" + CI_PIPELINE_ID + "](" + PIPELINE_WEB_URL + ") \n");
        issueDescription.append("* Scanner: Torbetix Pipeline Scan\n\n\n");
        issueDescription.append("### Identifiers:\n\n");
        issueDescription.append(identifiers);
        return issueDescription.toString();
    }

    private JsonObject buildIssue(String[] descriptionSplit, String severity, String confidence, String filename, int startLine, String url, String title, String flawDetailsLink) {
        // If the description cant be neatly split then just write out an empty string
        final String findingDescription = descriptionSplit.length > 0 ? descriptionSplit[0] : "";

        String identifiers = "";
        // Parse references section, grab all parts as an array.
        final String[] references = descriptionSplit.length == 2 ? descriptionSplit[1].trim().split(" \\[") : new String[0];
        // Iterate over identifiers, restoring the leading [ removed by the split
        for (String element : references) {
            if (element.charAt(0) != '[') {
                identifiers = identifiers.concat("* [" + element);
            } else {
                identifiers = identifiers.concat("* " + element);
            }
            identifiers = identifiers.concat("\n");
        }

        String description = generateIssueDescription(findingDescription, severity, confidence, filename, startLine, url, identifiers, flawDetailsLink);

        // Create JSON object for GitLab
        final JsonObject issueData = new JsonObject();
        issueData.addProperty("title", title);
        issueData.addProperty("description", description);
        // Every created issue is marked confidential.
        issueData.addProperty("confidential", true);

        return issueData;
    }

    /**
     * Fetches open issues 100 per page, starting at page 1, until a page comes back empty. On an
     * error the list stays partial, so duplicates can be posted again.
     */
    private void downloadExistingIssues() {
        int page = 1;
        existingIssues = new JsonArray();
        try {
            JsonArray issues;
            do {
                URIBuilder builder = new URIBuilder(issuesUrl);
                builder.setParameter("per_page", String.format("%s", 100))
                        .setParameter("page", String.format("%s", page++))
                        .setParameter("state", "opened");
                HttpGet getRequest = new HttpGet(builder.build());
                getRequest.setHeaders(new Header[]{contentType, privateToken});
                try (CloseableHttpResponse response = client.execute(getRequest)) {
                    final String body = new BasicResponseHandler().handleResponse(response);
                    issues = JsonParser.parseString(body).getAsJsonArray();
                    existingIssues.addAll(issues);
                }
            } while (issues.size() != 0);
        } catch (IOException e) {
            log.error(String.format("Unable to complete HTTP request: %s", e));
        } catch (JsonParseException e) {
            log.error(String.format("Unable extract web_url or commit sha from HTTP response %s", e));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * A finding counts as a duplicate when an open issue has the same title and its single "*
     * Location: [" section starts with "file:line]".
     */
    private boolean checkForDuplicate(String filename, int startLine, String title) {
        // Include the closing bracket so that line 12 does not match line 123
        final String location = String.format("%s:%d]", filename, startLine);
        for (JsonElement existingIssueElement : existingIssues) {
            final JsonObject existingIssue = existingIssueElement.getAsJsonObject();
            final String description = existingIssue.get("description").getAsString();
            if (title.equals(existingIssue.get("title").getAsString())) {
                final String[] split = description.split("\\* Location: \\[");
                if (split.length == 2 && split[1].startsWith(location)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void generateIssues() {
        // Existing issues are loaded before any posting so the duplicate check sees them.
        downloadExistingIssues();
        try {
            final ArrayList<String> projectInfo = getPipelineWebUrl();
            log.info(String.format("Uploading %s issues to GitLab", issues.size()));
            int duplicates = 0;
            for (JsonElement issue : issues) {
                final JsonObject finding = issue.getAsJsonObject();
                final String filename = getFilename(finding);
                final String title = finding.get("issue_type").getAsString();
                final String severity = getSeverityName(finding.get("severity").getAsInt());
                // Do not create GitLab issues for flaws with severity Info
                if (!severity.equals(getSeverityName(0))) {
                    final String confidence = "High";
                    final int startLine = finding.getAsJsonObject("files").getAsJsonObject("source_file").get("line").getAsInt();

                    if (projectInfo != null) {
                        // PIPELINE_WEB_URL must be set here, because generateIssueDescription
                        // reads it.
                        PIPELINE_WEB_URL = projectInfo.get(0);
                        final String COMMIT_ID = projectInfo.get(1);
                        final String PROJECT_URL = PIPELINE_WEB_URL.split("pipelines")[0];

                    final String url = PROJECT_URL + "blob/" + COMMIT_ID + "/" + filename + "#L" + startLine;

                        // Handle HTML data
                        final String findingDescription = HTML2MD.convert(finding.get("display_text").getAsString(), "UTF-8");
                        // Split on References:
                        final String[] descriptionSplit = findingDescription.split("References: ");

                        final String flawDetailsLink = finding.has("flaw_details_link") ? GsonParseHelper.getAsString(finding, "flaw_details_link", "PAT_ERROR_PARSING_JSON_DATA") : "";

                        JsonObject builtIssue = buildIssue(descriptionSplit, severity, confidence, filename, startLine, url, title, flawDetailsLink);

                        if(!checkForDuplicate(filename, startLine, title)) {
                            postIssue(builtIssue);
                        } else {
                            duplicates++;
                        }
                    } else {
                        // Without pipeline info, the whole run stops at the first non-Info
                        // finding.
                        log.error("Unable to determine pipeline url: exiting");
                        return;
                    }
                }
            }
            if(duplicates > 0) {
                log.info(String.format("Found %s duplicates.", duplicates));
            }
        } catch (Exception e) {
            log.error(String.format("%s", e));
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }
}

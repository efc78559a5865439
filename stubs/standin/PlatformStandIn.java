/*
 * Stand-in server, not the real services: it plays the Torbetix platform (pipeline scan API and
 * policy API) and GitLab's API on one HTTPS port of this machine, so that the scanner can be run
 * and tested here. It signs nothing itself; it checks every Torbetix request's signature with
 * ServerCryptoLib, runs the scan protocol, computes findings from the uploaded text with a small
 * rule table, answers policy look-ups from stubs/policies.json and keeps GitLab issues in memory.
 *
 * Run by hand: java -cp target/pipeline-scan.jar stubs/standin/PlatformStandIn.java PORT
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torbetix.security.apisigning.ClientCryptoLib;
import com.torbetix.security.apisigning.KeySigningException;
import com.torbetix.security.apisigning.ServerCryptoLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformStandIn {
    static final String SCHEME = ClientCryptoLib.TORBETIX_HMAC_SHA_256;
    static final String PIPELINE = "/pipeline_scan/v1";
    static final String POLICIES = "/appsec/v1/policies";
    static final String GITLAB = "/api/v4/projects/";
    static final char[] PASSWORD = "changeit".toCharArray();
    /** One upload segment per started KiB of the file. */
    static final int SEGMENT_SIZE = 1024;
    static final int UPLOAD_TIME_RANGE_SECONDS = 1800;

    /** The rule table: text to find, CWE, severity, issue type, description, a further reference. */
    static final Object[][] RULES = {
        {"Runtime.getRuntime().exec(", 78, 5, "Improper Neutralization of Special Elements used in an OS Command",
            "The command line is built from data that may come from outside.", "https://owasp.org/www-community/attacks/Command_Injection"},
        {"executeQuery(", 89, 4, "Improper Neutralization of Special Elements used in an SQL Command",
            "The query text may carry data that was not neutralized.", "https://owasp.org/www-community/attacks/SQL_Injection"},
        {"getInstance(\"MD5\")", 327, 3, "Use of a Broken or Risky Cryptographic Algorithm",
            "MD5 is not collision resistant.", "https://owasp.org/www-project-top-ten/2017/A3_2017-Sensitive_Data_Exposure"},
        {"new Random(", 331, 3, "Insufficient Entropy",
            "java.util.Random is predictable; use <code>SecureRandom</code>.", "https://owasp.org/www-community/vulnerabilities/Insecure_Randomness"},
        {"printStackTrace(", 209, 2, "Generation of Error Message Containing Sensitive Information",
            "A stack trace can tell an attacker about the system.", "https://owasp.org/www-community/Improper_Error_Handling"},
        {"TODO", 546, 0, "Suspicious Comment",
            "The code holds a note of unfinished work.", "https://cwe.mitre.org/data/definitions/546.html"},
    };
    static final Pattern FUNCTION = Pattern.compile("\\b(\\w+)\\s*\\([^;{)]*\\)\\s*(throws\\s+[\\w.,\\s]+)?\\{");
    static final List<String> NOT_FUNCTIONS = Arrays.asList("if", "for", "while", "switch", "catch", "synchronized");

    public final String apiId = ServerCryptoLib.generateNewId();
    public final String apiKey = ServerCryptoLib.generateNewKey();
    private final Path dataDir;
    private final HttpsServer server;
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> gitlabIssues = new ConcurrentHashMap<>();
    private final AtomicInteger busyRequests = new AtomicInteger();
    private volatile boolean retryAfterDate;
    private final AtomicInteger emptyRequests = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in listening on https://localhost:" + args[0]);
        System.out.println("API id:  " + standIn.apiId);
        System.out.println("API key: " + standIn.apiKey);
    }

    public static PlatformStandIn start(int port) throws Exception {
        return new PlatformStandIn(port, Paths.get(System.getProperty("stubs.dir", "stubs")));
    }

    private PlatformStandIn(int port, Path dataDir) throws Exception {
        this.dataDir = dataDir;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The next Torbetix requests are refused with 429 and a Retry-After of one second, or with an
     * HTTP-date three seconds ahead.
     */
    public void busy(int requests, boolean httpDate) {
        retryAfterDate = httpDate;
        busyRequests.set(requests);
    }

    /** The next Torbetix requests are answered 204 with no body. */
    public void noContent(int requests) {
        emptyRequests.set(requests);
    }

    /** The issues stored for a GitLab project. */
    public JsonArray gitlabIssues(String projectId) {
        return gitlabIssues.computeIfAbsent(projectId, id -> new JsonArray());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        int status;
        JsonElement body;
        try {
            if (path.startsWith(GITLAB)) {
                Answer answer = gitlab(exchange, path.substring(GITLAB.length()).split("/"), method);
                status = answer.status;
                body = answer.body;
            } else if (emptyRequests.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else if (busyRequests.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                exchange.getResponseHeaders().add("Retry-After", retryAfterDate
                        ? DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(3)) : "1");
                status = 429;
                body = message("Too many requests");
            } else if (!signed(exchange, "PUT".equals(method) && path.contains("/segments/"))) {
                status = 401;
                body = message("Invalid or missing Authorization header");
            } else if (path.startsWith(PIPELINE + "/scans")) {
                Answer answer = pipeline(exchange, path.substring(PIPELINE.length()).split("/"), method);
                status = answer.status;
                body = answer.body;
            } else if (path.equals(POLICIES) && "GET".equals(method)) {
                status = 200;
                body = policies(exchange.getRequestURI());
            } else {
                status = 404;
                body = message("Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = message(e.toString());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("message", text);
        return object;
    }

    private boolean signed(HttpExchange exchange, boolean upload) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith(SCHEME + " ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : header.substring(SCHEME.length() + 1).split(",")) {
            String[] pair = field.trim().split("=", 2);
            if (pair.length == 2) {
                fields.put(pair[0], pair[1]);
            }
        }
        if (!apiId.equals(fields.get("id"))) {
            return false;
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        String url = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
        String data = ClientCryptoLib.createSigningData(apiId, host, url, exchange.getRequestMethod());
        try {
            return upload
                ? ServerCryptoLib.verifySignatureForFileUploadApis(SCHEME, apiKey, fields.get("ts"), data,
                    fields.get("nonce"), fields.get("sig"), UPLOAD_TIME_RANGE_SECONDS)
                : ServerCryptoLib.verifySignature(SCHEME, apiKey, fields.get("ts"), data, fields.get("nonce"),
                    fields.get("sig"));
        } catch (KeySigningException | GeneralSecurityException | IOException | IllegalArgumentException e) {
            return false;
        }
    }

    // ---- Pipeline scan API: /scans, /scans/{id}/segments/{n}, /scans/{id}, /scans/{id}/findings

    private static final class Scan {
        final String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject request;
        int segments;
        int received;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String status = "CREATED";
    }

    private Answer pipeline(HttpExchange exchange, String[] parts, String method) throws IOException {
        if (parts.length == 2 && "POST".equals(method)) {
            return createScan(JsonParser.parseString(readBody(exchange)).getAsJsonObject());
        }
        Scan scan = parts.length > 2 ? scans.get(parts[2]) : null;
        if (scan == null) {
            return new Answer(404, message("Scan not found"));
        }
        synchronized (scan) {
            if (parts.length == 5 && "segments".equals(parts[3]) && "PUT".equals(method)) {
                return uploadSegment(scan, Integer.parseInt(parts[4]), exchange);
            }
            if (parts.length == 3 && "PUT".equals(method)) {
                if (!"UPLOADED".equals(scan.status)) {
                    return new Answer(409, message("The upload is not complete"));
                }
                scan.status = "STARTED";
                return new Answer(200, scanAnswer(scan, "Scan started", "details", "/scans/" + scan.id));
            }
            if (parts.length == 3 && "GET".equals(method)) {
                return new Answer(200, details(scan));
            }
            if (parts.length == 4 && "findings".equals(parts[3]) && "GET".equals(method)
                    && "SUCCESS".equals(scan.status)) {
                return new Answer(200, findings(scan, exchange.getRequestHeaders().getFirst("Host")));
            }
        }
        return new Answer(404, message("Not found"));
    }

    private Answer createScan(JsonObject request) {
        Scan scan = new Scan();
        scan.request = request;
        long size = request.get("binary_size").getAsLong();
        scan.segments = (int) Math.max(1, (size + SEGMENT_SIZE - 1) / SEGMENT_SIZE);
        scans.put(scan.id, scan);
        JsonObject answer = scanAnswer(scan, "Scan created", "upload", "/scans/" + scan.id + "/segments/0");
        answer.addProperty("binary_segments_expected", scan.segments);
        return new Answer(200, answer);
    }

    private Answer uploadSegment(Scan scan, int segment, HttpExchange exchange) throws IOException {
        if (segment != scan.received || scan.received >= scan.segments) {
            return new Answer(400, message("Unexpected segment " + segment));
        }
        byte[] part = filePart(exchange);
        if (part == null) {
            return new Answer(400, message("No file part in the upload"));
        }
        scan.bytes.write(part);
        scan.received++;
        if (scan.received < scan.segments) {
            scan.status = "UPLOADING";
            return new Answer(200, scanAnswer(scan, "Segment uploaded", "upload",
                "/scans/" + scan.id + "/segments/" + scan.received));
        }
        byte[] all = scan.bytes.toByteArray();
        if (all.length != scan.request.get("binary_size").getAsLong()
                || !sha256(all).equals(scan.request.get("binary_hash").getAsString())) {
            scan.status = "FAILURE";
            return new Answer(400, message("The uploaded file does not match binary_hash and binary_size"));
        }
        scan.status = "UPLOADED";
        return new Answer(200, scanAnswer(scan, "Upload complete", "start", "/scans/" + scan.id));
    }

    private JsonObject details(Scan scan) {
        if ("STARTED".equals(scan.status)) {
            scan.status = "PENDING";
            return scanAnswer(scan, "Analysis pending", null, null);
        }
        if ("PENDING".equals(scan.status)) {
            scan.status = selectedModules(scan).size() > 0 ? "SUCCESS" : "FAILURE";
        }
        boolean success = "SUCCESS".equals(scan.status);
        JsonObject answer = scanAnswer(scan, success ? "Analysis successful" : "No modules matched the include list",
            success ? "findings" : null, "/scans/" + scan.id + "/findings");
        answer.add("display_modules", modules(scan));
        answer.add("display_selected_modules", selectedModules(scan));
        return answer;
    }

    private JsonObject findings(Scan scan, String host) {
        JsonObject answer = scanAnswer(scan, "Scan successful. Results size: " + scan.bytes.size() + " bytes", null, null);
        answer.add("modules", modules(scan));
        answer.add("selected_modules", selectedModules(scan));
        answer.add("findings", analyse(scan, host));
        return answer;
    }

    private static JsonObject scanAnswer(Scan scan, String text, String link, String href) {
        JsonObject answer = message(text);
        answer.addProperty("scan_id", scan.id);
        answer.addProperty("scan_status", scan.status);
        JsonObject links = new JsonObject();
        if (link != null) {
            JsonObject target = new JsonObject();
            target.addProperty("href", href);
            links.add(link, target);
        }
        answer.add("_links", links);
        return answer;
    }

    private static String moduleName(Scan scan) {
        return Paths.get(scan.request.get("binary_name").getAsString()).getFileName().toString();
    }

    private static JsonArray modules(Scan scan) {
        JsonArray modules = new JsonArray();
        modules.add(moduleName(scan));
        return modules;
    }

    private static JsonArray selectedModules(Scan scan) {
        JsonElement include = scan.request.get("include_modules");
        String criteria = include == null || include.isJsonNull() ? "" : include.getAsString().trim();
        JsonArray selected = new JsonArray();
        if (criteria.isEmpty() || Arrays.stream(criteria.split(",")).map(String::trim).anyMatch(moduleName(scan)::equals)) {
            selected.add(moduleName(scan));
        }
        return selected;
    }

    /** One finding per line that matches a rule, keyed by hashes that do not depend on the line number. */
    private static JsonArray analyse(Scan scan, String host) {
        String file = moduleName(scan);
        String base = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        String[] lines = new String(scan.bytes.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n");
        List<JsonObject> findings = new ArrayList<>();
        Map<String, Integer> flawCounts = new HashMap<>();
        Map<String, Integer> causeCounts = new HashMap<>();
        String function = base;
        for (int index = 0; index < lines.length; index++) {
            Matcher declaration = FUNCTION.matcher(lines[index]);
            if (declaration.find() && !NOT_FUNCTIONS.contains(declaration.group(1))) {
                function = base + "." + declaration.group(1);
            }
            for (Object[] rule : RULES) {
                if (!lines[index].contains((String) rule[0])) {
                    continue;
                }
                int cwe = (Integer) rule[1];
                String text = lines[index].trim();
                JsonObject flawMatch = new JsonObject();
                flawMatch.addProperty("prototype_hash", hash(function));
                flawMatch.addProperty("flaw_hash", hash(function + "|" + text + "|" + cwe));
                flawMatch.addProperty("cause_hash", hash(text + "|" + cwe));
                flawMatch.addProperty("flaw_hash_ordinal", flawCounts.merge(flawMatch.get("flaw_hash").getAsString(), 1, Integer::sum));
                flawMatch.addProperty("cause_hash_ordinal", causeCounts.merge(flawMatch.get("cause_hash").getAsString(), 1, Integer::sum));

                JsonObject sourceFile = new JsonObject();
                sourceFile.addProperty("file", file);
                sourceFile.addProperty("line", index + 1);
                sourceFile.addProperty("qualified_function_name", function);
                JsonObject files = new JsonObject();
                files.add("source_file", sourceFile);

                int issueId = findings.size() + 1000;
                JsonObject finding = new JsonObject();
                finding.addProperty("issue_id", issueId);
                finding.addProperty("cwe_id", cwe);
                finding.addProperty("severity", (Integer) rule[2]);
                finding.addProperty("issue_type", (String) rule[3]);
                finding.addProperty("display_text", "<span>" + rule[4] + "</span> <span>References: "
                    + "<a href=\"https://cwe.mitre.org/data/definitions/" + cwe + ".html\">CWE</a> "
                    + "<a href=\"" + rule[5] + "\">Further reading</a></span>");
                finding.add("files", files);
                finding.add("flaw_match", flawMatch);
                if (scan.request.has("emit_stack_dump") && "true".equals(scan.request.get("emit_stack_dump").getAsString())) {
                    // One frame: the finding's function, file and line.
                    JsonObject frame = new JsonObject();
                    frame.addProperty("function", function);
                    frame.addProperty("file", file);
                    frame.addProperty("line", index + 1);
                    JsonArray stackDumps = new JsonArray();
                    stackDumps.add(frame);
                    finding.add("stack_dumps", stackDumps);
                }
                finding.addProperty("flaw_details_link",
                    "https://" + host + PIPELINE + "/scans/" + scan.id + "/findings/" + issueId);
                findings.add(finding);
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject finding : findings) {
            JsonObject flawMatch = finding.getAsJsonObject("flaw_match");
            flawMatch.addProperty("flaw_hash_count", flawCounts.get(flawMatch.get("flaw_hash").getAsString()));
            flawMatch.addProperty("cause_hash_count", causeCounts.get(flawMatch.get("cause_hash").getAsString()));
            result.add(finding);
        }
        return result;
    }

    private static String hash(String text) {
        return Integer.toUnsignedString(text.hashCode());
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return null;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int contentStart = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (contentStart < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                // The part ends with CRLF before the next delimiter.
                return Arrays.copyOfRange(body, contentStart + headerEnd.length, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Policy API: GET /appsec/v1/policies?name=NAME, the versions of that name in stubs/policies.json

    private JsonObject policies(URI uri) throws IOException {
        String name = null;
        for (String parameter : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2 && "name".equals(pair[0])) {
                name = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        JsonObject data = JsonParser.parseString(Files.readString(dataDir.resolve("policies.json"))).getAsJsonObject();
        JsonArray versions = new JsonArray();
        for (JsonElement version : data.getAsJsonObject("_embedded").getAsJsonArray("policy_versions")) {
            if (version.getAsJsonObject().get("name").getAsString().equals(name)) {
                versions.add(version);
            }
        }
        JsonObject embedded = new JsonObject();
        embedded.add("policy_versions", versions);
        JsonObject answer = new JsonObject();
        answer.add("_embedded", embedded);
        return answer;
    }

    // ---- GitLab API: /projects/{id}/pipelines/{pid}, /projects/{id}/issues

    private Answer gitlab(HttpExchange exchange, String[] parts, String method) throws IOException {
        // Any PRIVATE-TOKEN value is accepted here, whereas GitLab rejects a token it does not
        // know with 401.
        if (exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN") == null) {
            return new Answer(401, message("401 Unauthorized"));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (parts.length == 3 && "pipelines".equals(parts[1]) && "GET".equals(method)) {
            JsonObject pipeline = new JsonObject();
            // Only id, sha and web_url are returned, and sha is derived from the project and
            // pipeline ids; GitLab returns many more fields, and sha there is the pipeline's
            // commit.
            pipeline.addProperty("id", Long.parseLong(parts[2]));
            pipeline.addProperty("sha", sha256((parts[0] + "/" + parts[2]).getBytes(StandardCharsets.UTF_8)).substring(0, 40));
            pipeline.addProperty("web_url", "https://" + host + "/project-" + parts[0] + "/-/pipelines/" + parts[2]);
            return new Answer(200, pipeline);
        }
        if (parts.length == 2 && "issues".equals(parts[1])) {
            JsonArray issues = gitlabIssues(parts[0]);
            synchronized (issues) {
                if ("POST".equals(method)) {
                    JsonObject issue = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                    // id and iid are both the position in this project's list; in GitLab, iid
                    // counts within the project while id is unique across all projects.
                    issue.addProperty("id", issues.size() + 1);
                    issue.addProperty("iid", issues.size() + 1);
                    issue.addProperty("project_id", parts[0]);
                    issue.addProperty("state", "opened");
                    issues.add(issue);
                    return new Answer(201, issue);
                }
                if ("GET".equals(method)) {
                    return new Answer(200, issuesPage(issues, exchange.getRequestURI()));
                }
            }
        }
        return new Answer(404, message("404 Not found"));
    }

    /**
     * The state and filter query parameters are ignored and only opened issues are returned, in
     * the order they were created. No pagination headers are sent either. GitLab, by contrast,
     * returns issues in every state unless the state parameter is given, sorts the newest first by
     * default, and sets headers such as X-Next-Page.
     */
    private static JsonArray issuesPage(JsonArray issues, URI uri) {
        int perPage = 20;
        int page = 1;
        for (String parameter : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2 && "per_page".equals(pair[0])) {
                perPage = Integer.parseInt(pair[1]);
            } else if (pair.length == 2 && "page".equals(pair[0])) {
                page = Integer.parseInt(pair[1]);
            }
        }
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(issues.size(), page * perPage); i++) {
            if ("opened".equals(issues.get(i).getAsJsonObject().get("state").getAsString())) {
                result.add(issues.get(i));
            }
        }
        return result;
    }
}

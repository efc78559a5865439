/*
 * Runs one remote scan of a local file over an authenticated HTTP API. doScan drives five steps in
 * a fixed order: create, upload, start, details and findings. Each step's URL is the regional base
 * URL plus a suffix taken from the previous step's response. Every request goes through
 * executeAPICommand, which adds an HMAC auth header and retries some failure status codes with
 * back-off. Status, messages, scan ID and file digest are stored in the ScanInfo instance after
 * each step, and scanStage records the current step so a failure log can name it.
 */
package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.common.runner.AuthenticatedRequest;
import com.torbetix.greenlight.common.runner.AuthenticatedRequestBuilder;
import com.torbetix.greenlight.common.runner.SleepingBackOffPolicy;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;
import com.torbetix.greenlight.interfaces.scanner.IHttpEngineRunner;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.properties.scanner.ScanInfo;
import com.torbetix.greenlight.properties.scanner.ScanStage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.http.Header;
import org.apache.http.client.utils.DateUtils;

/**
 * Use HTTP to run a scan following these steps:
 * <ul>
 * <li>Create scan and get ID
 * <li>Do upload for each segment of the file under the scan
 * <li>Start the scan
 * <li>Perform a getDetails call to retrieve related finding link
 * <li>Perform a getFindings call to retrieve the findings
 * </ul>
 */
public final class HttpDevopsEngineRunner implements IHttpEngineRunner {

	/**
	 * Only the create call uses a fixed path; every later URL is built from a suffix returned by
	 * the server.
	 */
	private static final String CREATE_SCAN_PATH = "/scans";

	/**
	 * Status codes retried for every HTTP method; shouldRetry also retries 403, but only for
	 * uploads.
	 */
	private static final List<Integer> RETRIABLE_ERRORS = Arrays.asList(500, 502, 503, 504, 520, 429);
	/**
	 * Maximum interval set on the back-off policy used while polling scan details.
	 */
	private static final int MAX_SLEEP_TIME = 3200;
	/**
	 * Total attempts per API call, counting the first one.
	 */
	private static final int MAX_NUMBER_OF_RETRIES = 3;
	private static final PipelineLogger log = LoggerFactory.getLogger();
	private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");

	private final String baseUrl;
	private final ApiConfig apiConfig;
	private final ScanInfo scanInfo;
	/**
	 * Changed at each step of doScan, so an error caught there is logged with the step that was
	 * running.
	 */
	private ScanStage scanStage;

	/**
	 * Prepare HTTP engine runner object for HTTP scanning
	 *
	 * @param apiConfig
	 *            configuration for API calls
	 */
	public HttpDevopsEngineRunner(final ApiConfig apiConfig) {
		scanStage = ScanStage.CREATE;
		this.apiConfig = apiConfig;
		// The region from the API config selects the endpoint that every request URL is built on.
		baseUrl = Config.getPipelineApiEndpoint(this.apiConfig.getRegion());
		scanInfo = ScanInfo.getInstance();
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits. Masking with 0xff turns byte -1 into
	 * 255, giving "ff", and 0x0a gives "a", which is padded to "0a". A 32-byte SHA-256 digest
	 * therefore yields 64 characters.
	 */
	private static String toHexString(final byte[] bytes) {
		final StringBuilder hexString = new StringBuilder();
		for (final byte aByte : bytes) {
			final String hex = Integer.toHexString(0xff & aByte);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);

		}
		return hexString.toString();
	}

	/**
	 * Returns the HTTP code of the findings call, or -1 when the details response has no findings
	 * link. It returns FAILURE when any step throws ApplicationFailureException or builds a bad
	 * URI.
	 */
	@Override
	public Integer doScan(final String uploadName, final long fileSizeBytes, final OutputStream results) {

		int responseCode = -1;
		try {

			scanStage = ScanStage.CREATE;
			ActionResults createScanResult = createScan(uploadName);
			String uploadUriSuffix = createScanResult.getUriSuffix(ScanStage.UPLOAD.getLowerCaseString());

			int segments = createScanResult.getScanUploadSegments();
			int max_scan_timeout = createScanResult.getMaxTimeout();
			// The server's maximum is only reported here when it is below the local default. The
			// value is not used again in this method.
			if (max_scan_timeout < ApplicationConfigurations.DEFAULT_TIMEOUT) {
				log.warning(String.format(messages.getString("using.server.side.maximum.scan.timeout.of.d.minutes"),
						max_scan_timeout));
			}
			scanInfo.setScanStatusAndMessage(createScanResult.getScanStatus(), createScanResult.getScanMessage());

			scanStage = ScanStage.UPLOAD;
			// The scan ID is taken from the upload suffix before any data is sent, so it is known
			// even if the upload fails.
			scanInfo.setScanIdFromUrlSuffix(uploadUriSuffix);
			URI uploadUri = new URI(baseUrl + uploadUriSuffix);
			ActionResults uploadSegmentsResult = uploadAllSegments(segments, uploadName, uploadUri, fileSizeBytes);
			String startUriSuffix = uploadSegmentsResult.getUriSuffix(ScanStage.START.getLowerCaseString());
			log.info(messages.getString("upload.complete"));
			scanInfo.setScanStatusAndMessage(uploadSegmentsResult.getScanStatus(), uploadSegmentsResult.getScanMessage());
			log.info("Scan ID: " + scanInfo.getScanId());

			scanStage = ScanStage.START;
			URI startUri = new URI(baseUrl + startUriSuffix);
			ActionResults startResult = startScan(startUri);
			String detailsUriSuffix = startResult.getUriSuffix(ScanStage.DETAILS.getLowerCaseString());
			log.info(messages.getString("analysis.started"));
			scanInfo.setScanStatusAndMessage(startResult.getScanStatus(), startResult.getScanMessage());

			scanStage = ScanStage.DETAILS;
			URI detailsUri = new URI(baseUrl + detailsUriSuffix);
			ActionResults detailsResult = getDetails(detailsUri);

			String findingsUriSuffix = detailsResult.getUriSuffix(ScanStage.FINDINGS.getLowerCaseString());
			scanInfo.setScanStatusAndMessage(detailsResult.getScanStatus(), detailsResult.getScanMessage());

			// With no findings link, nothing is written to results and responseCode stays -1.
			if (findingsUriSuffix != null) {

				scanStage = ScanStage.FINDINGS;
				URI findingsUri = new URI(baseUrl + findingsUriSuffix);
				ActionResults finalResult = getFindings(results, findingsUri);

				responseCode = finalResult.getResponseHTTPCode();
				scanInfo.setScanStatusAndMessage(finalResult.getScanStatus(), finalResult.getScanMessage());
			}

		} catch (ApplicationFailureException | URISyntaxException e) {
			log.error(String.format(messages.getString("PAT_APPLICATION_FAILURE"), scanStage, e.getMessage()));
			return ApplicationConfigurations.FAILURE;
		}

		return responseCode;
	}

	/**
	 * Reads the whole file into memory and hashes it with SHA-256. The hex digest, name and byte
	 * count are stored in scanInfo before the POST, because the create payload is built from
	 * scanInfo.
	 */
	private ActionResults createScan(String fileName) throws ApplicationFailureException {

		try {
			byte[] encoded = Files.readAllBytes(Paths.get(fileName));
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] digestHash = digest.digest(encoded);
			String hexDigestStr = toHexString(digestHash);
			scanInfo.setBinaryInfo(hexDigestStr, fileName, encoded.length);
		} catch (IOException ioe) {
			throw new ApplicationFailureException(String.format(messages.getString("PAT_FAILED_TO_READ_FILE"), fileName));
		} catch (NoSuchAlgorithmException nsa) {
			throw new ApplicationFailureException(messages.getString("MSG_NO_ALGO_EXCPTN"));
		}

		URI uri;
		try {
			uri = new URI(baseUrl + CREATE_SCAN_PATH);
		} catch (URISyntaxException e) {
			throw new ApplicationFailureException(messages.getString("MSG_URI_EXCPTN"));
		}
		AuthenticatedRequest createScanRequest = executeAPICommand(uri, "POST", scanInfo.getJsonCreateScanPayload());
		return new ActionResults(createScanRequest.getResponseCode(), createScanRequest.getResponseString());
	}

	private ActionResults uploadSegment(String fileName, InputStream dataPart, URI uploadUri) throws ApplicationFailureException {

		AuthenticatedRequest uploadRequest = executeAPICommand(uploadUri, "PUT", null, fileName, dataPart);
		return new ActionResults(uploadRequest.getResponseCode(), uploadRequest.getResponseString());
	}

	private ActionResults uploadAllSegments(int segments, String uploadName, URI uploadUri, long fileSizeBytes) throws ApplicationFailureException {
		if (uploadName == null) {
			return null;
		}
		ActionResults uploadAllSegmentResult = null;
		// Ceiling division makes the given number of chunks cover the file. For example, 10 bytes
		// in 3 segments gives a chunk size of 4 and reads of 4, 4 and 2 bytes. One buffer is
		// reused for every segment; each upload, retries included, finishes before the next read
		// overwrites it.
		int chunkSize = (int) Math.ceil((double) fileSizeBytes / segments);
		byte[] chunk = new byte[chunkSize];

		try (FileInputStream uploadStream = new FileInputStream(uploadName)) {
			for (int segNum = 0; segNum < segments; segNum++) {
				int bytes_read = uploadStream.read(chunk, 0, chunkSize);

				// A ByteArrayInputStream resets to its starting offset, so executeAPICommand can
				// replay this segment on a retry.
				uploadAllSegmentResult = uploadSegment(uploadName, new ByteArrayInputStream(chunk, 0, bytes_read),
						uploadUri);
				String uploadUriSuffix = uploadAllSegmentResult.getUriSuffix(ScanStage.UPLOAD.getLowerCaseString());
				// A response may name the URL for the next segment; when it names none, the
				// previous URL is reused.
				if (uploadUriSuffix != null) {
					uploadUri = new URI(baseUrl + uploadUriSuffix);
				}
			}
			// The last segment's response holds the start link that doScan reads.
			return uploadAllSegmentResult;
		} catch (IOException | URISyntaxException e) {
			throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_GETTING_RESP"), e.getMessage()));
		}
	}

	private ActionResults startScan(URI startUri) throws ApplicationFailureException {

		String jsonBody = "{\"scan_status\": \"STARTED\"}";
		AuthenticatedRequest startRequest = executeAPICommand(startUri, "PUT", jsonBody);
		return new ActionResults(startRequest.getResponseCode(), startRequest.getResponseString());
	}

	@SuppressWarnings("nls")
	private void printModules(String modules, String pattern){
		StringBuilder scannableModules = new StringBuilder();
		String[] modulesList = modules.split(",");

		String border = String.format("%s%n", String.join("", Collections.nCopies(messages.getString(pattern).length(), "=")));
		scannableModules.append("\n").append(border).append(String.format(messages.getString(pattern), modulesList.length))
				.append("\n").append(border);

		for (String s : modulesList) {
			scannableModules.append(s.trim()).append("\n");
		}
		System.out.println(scannableModules);
	}

	/**
	 * Polls the details URL while the status is STARTED or PENDING and returns the first response
	 * with any other status. The loop has no poll limit, so it ends only on such a status or on an
	 * exception. Module lists are printed once, from the first response that contains them.
	 */
	private ActionResults getDetails(URI detailsUri) throws ApplicationFailureException {

		SleepingBackOffPolicy backOffPolicy = null;
		boolean showModules = true;

		while (true) {
			AuthenticatedRequest detailsRequest = executeAPICommand(detailsUri);
			ActionResults detailsResult = new ActionResults(detailsRequest.getResponseCode(),
					detailsRequest.getResponseString());

			String scanStatus = detailsResult.getScanStatus();
			String modules = detailsResult.getScannableModules();
			String selectedModules = detailsResult.getSelectedModules();

			if (modules != null && showModules){
				log.debug(messages.getString("MSG_PRESCAN_COMPLETE"));
				printModules(modules, "PAT_SCANNABLE_TOTAL_MODULES");
				if (selectedModules != null){
					printModules(selectedModules, "PAT_SCANNING_TOTAL_MODULES");
				}
				showModules = false;
			}
			if ("STARTED".equalsIgnoreCase(scanStatus) || "PENDING".equalsIgnoreCase(scanStatus)) {
				if (backOffPolicy == null) {
					// Created on the first wait and kept, so the following waits continue one
					// policy's intervals instead of starting over.
					backOffPolicy = new SleepingBackOffPolicy();
					backOffPolicy.setMaxInterval(MAX_SLEEP_TIME);
				}
				log.debug(messages.getString("MSG_RESULTS_WAITING"));
				log.debug(String.format(messages.getString("PAT_RETRY_RESULTS_SLEEP"), backOffPolicy.getInterval()));
				backOffPolicy.backOffSleep();
			}
			else {
				return detailsResult;
			}
		}
	}

	/**
	 * Makes one GET and writes the response text to results as UTF-8. The stream is not closed
	 * here.
	 */
	private ActionResults getFindings(OutputStream results, URI resultsUri) throws ApplicationFailureException {

		if (results == null) {
			throw new ApplicationFailureException(messages.getString("MSG_NO_RESULT"));
		}

		ActionResults findingsResult = null;
		try {
			AuthenticatedRequest findingsRequest = executeAPICommand(resultsUri);
			findingsResult = new ActionResults(findingsRequest.getResponseCode(), findingsRequest.getResponseString());
			results.write(findingsResult.getResponseText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_GETTING_RESP"), e.getMessage()));
		}

		return findingsResult;
	}

	private AuthenticatedRequest executeAPICommand(URI uri) throws ApplicationFailureException {
		return executeAPICommand(uri, "GET", null);
	}

	private AuthenticatedRequest executeAPICommand(URI uri, String httpMethod,
			String jsonBody) throws ApplicationFailureException {
		return executeAPICommand(uri, httpMethod, jsonBody, null, null);
	}

	/**
	 * Sends the request and retries a retriable status. The response from the final attempt is
	 * returned whatever its code, so callers get failed responses too. An IOException during
	 * execute is not retried; it becomes an ApplicationFailureException.
	 */
	private AuthenticatedRequest executeAPICommand(URI uri, String httpMethod, String jsonBody, String fileName, InputStream fileData)
			throws ApplicationFailureException {
		if (uri == null) {
			throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_GETTING_RESP"), "MALFORMED_URI"));
		}

		int trialsRemaining = MAX_NUMBER_OF_RETRIES;

		// The body and the file part are added once. Only the auth header is set again on each
		// attempt.
		AuthenticatedRequestBuilder requestBuilder = new AuthenticatedRequestBuilder(uri, httpMethod);
		requestBuilder.addHeader("PLUGIN-VERSION", ApiEngine.getBuildVersion());
		if (jsonBody != null) {
			try {
				requestBuilder.setJsonBody(jsonBody);
			} catch (UnsupportedEncodingException e) {
				throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_GETTING_RESP"), e.getMessage()));
			}
		}

		if (fileData != null) {
			String filePartName = "file";
			requestBuilder.part(fileData, fileName, filePartName);
		}

		SleepingBackOffPolicy sleepingBackOff = null;
		AuthenticatedRequest request;
		do {
			// Need to rebuild the request because of the Authorization nonce.
			requestBuilder.addHmacAuthHeader(apiConfig.getId(), apiConfig.getKey());
			request = requestBuilder.build();
			try {
				request.execute();
			} catch (IOException e) {
				throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_GETTING_RESP"), e.getMessage()));
			}

			int respCode = request.getResponseCode();
			if (!shouldRetry(respCode, fileData != null)){
				break;
			}

			// The policy is chosen only on the first retry. A 429 with a usable Retry-After sets
			// the wait, and later retries keep that policy even if their responses differ.
			if (sleepingBackOff == null) {
				if (respCode == 429){
					Header[] headers = request.getResponseHeaders();
					for (Header header:headers){
						if (header.getName().equalsIgnoreCase("Retry-After")) {
							// Retry-After is in seconds, so "5" becomes 5000 ms, or an HTTP-date to
							// wait until, passed as both of the first two policy arguments. When
							// several Retry-After headers are present, the last one wins; one that
							// is neither is skipped.
							long retryAfterInterval;
							try {
								retryAfterInterval = Long.parseLong(header.getValue()) * 1000;
							} catch (NumberFormatException e) {
								Date retryDate = DateUtils.parseDate(header.getValue());
								if (retryDate == null) {
									continue;
								}
								retryAfterInterval = retryDate.getTime() - System.currentTimeMillis();
							}
							sleepingBackOff = new SleepingBackOffPolicy(retryAfterInterval, retryAfterInterval, 1);
						}
					}
					// No Retry-After header: fall back to the default back-off
					if (sleepingBackOff == null) {
						sleepingBackOff = new SleepingBackOffPolicy();
					}

				} else {
					sleepingBackOff = new SleepingBackOffPolicy();
				}
			}
			log.info(String.format(messages.getString("PAT_RETRY_FAILURE_WAIT"), sleepingBackOff.getInterval(), respCode));
			sleepingBackOff.backOffSleep();

			// Without the reset, a retry would send the stream from wherever the failed attempt
			// stopped reading.
			if (fileData != null) { // If we are uploading, reset for another try
				try {
					fileData.reset();
				} catch (IOException e) {
					throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_RESET_PAYLOAD"), e.getMessage()));
				}
			}

		} while (--trialsRemaining > 0);
		return request;
	}

	/**
	 * A 403 counts as retriable only for uploads; for other calls it is returned at once.
	 */
	private boolean shouldRetry(int responseCode, boolean isUpload) {
		return RETRIABLE_ERRORS.contains(responseCode) || (responseCode == 403 && isUpload);
	}
}

/*
 * Downloads a named policy from the platform and saves it as pretty-printed JSON in a file named
 * after the policy. requestPolicyFile first refuses any name that loads as a built-in local
 * policy. It then builds a region-specific URL, calls sendPlatformRequest, checks that the
 * response mentions the name and writes the file. sendPlatformRequest signs a GET with the API id
 * and key, and readResponse buffers the body and parses it as a JSON object. Failures surface as
 * ApplicationFailureException with text taken from the message bundle.
 */
package com.torbetix.greenlight.tools.scanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.common.runner.PolicyRequestSigner;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests a policy, saving it to disk.
 */
public class PolicyRequester {
	private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
	
	private static final String GET = "GET";	
	private static final PipelineLogger log = PipelineLogger.getLog();
	
	public void requestPolicyFile(String policyName, ApiConfig apiConfig) throws ApplicationFailureException {
		// Built-in policies are checked before any network call: a name that loads from a local
		// resource is refused, and only a failed local load clears policyFound and lets the
		// download go ahead.
		boolean policyFound = true;
		try {
			PolicyLoader policyLoader = new PolicyLoader();
			policyLoader.createParsedPolicyFromLocalResource(policyName);
		} catch (ApplicationFailureException e) {
			policyFound = false;
			log.debug(messages.getString("MSG_GOOD_POLICY_REQ"));
		}
		if (policyFound) {
			throw new ApplicationFailureException(messages.getString("MSG_REQUEST_BUILTIN"));
		}

		try {
			log.info(String.format(messages.getString("PAT_GET_POLICY_FILE"), policyName));
			
			String theUrl = Config.getRequestPolicyUrl(apiConfig.getRegion()) + "?name=" + URLEncoder.encode(policyName, StandardCharsets.UTF_8.toString());
			// URLEncoder turns spaces into '+', and this turns them into '%20'; a literal '+' in
			// the name was already encoded as '%2B', so only spaces change, e.g. 'My Policy'
			// becomes name=My%20Policy.
			theUrl = theUrl.replace("+", "%20");
			
			log.debug(String.format("Requesting policy from '%s'", theUrl));

			JsonObject policyObject = sendPlatformRequest(new URL(theUrl), apiConfig);
			
			// The response counts as found only if its serialized JSON text contains the policy
			// name somewhere as a substring.
			if (!(policyObject.toString().contains(policyName))) {
				throw new ApplicationFailureException(String.format(messages.getString("PAT_POLICY_NOT_FOUND"), policyName));
			}

			
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			
			// Get this in 'pretty' json format, for easier readability if a human tries to open this
			String jsonPrettyPolicy = gson.toJson(policyObject);

			// Each of < > : " / | ? * & and space becomes an underscore, e.g. 'Team A/B' gives
			// 'Team_A_B.json'.
			String policyFileName = policyName.replaceAll("[<>:\"/\\|?*& ]", "_") + ".json";
			boolean saved = AbstractApiEngine.writeFile("", policyFileName, jsonPrettyPolicy);
			if (!saved) {
				throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_WRITING_POLICY_FILE"), policyFileName));
			}
		} catch (UnsupportedEncodingException | MalformedURLException e) {
			// Only encoding and URL-building errors are wrapped here; failures from
			// sendPlatformRequest already arrive as ApplicationFailureException and pass straight
			// through.
			throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_RETRIEVING_POLICY"), policyName, e.getMessage()));
		}
	}
	
	
	/**
	 * Sends a request to the platform.
	 * 
	 * @param applicationsApiUrl The platform URL
	 * @param apiConfig The API credentials and region
	 * @return The parsed JSON response body.
	 * @throws ApplicationFailureException If the request fails.
	 */
	public JsonObject sendPlatformRequest(URL applicationsApiUrl, ApiConfig apiConfig) throws ApplicationFailureException {
		// Starts at 200 so that a failure before any response is read, such as signing or
		// connecting, falls to the generic error branch below.
		int responseCode=200;
		try {
			String authorizationHeader = PolicyRequestSigner.getTorbetixAuthorizationHeader(apiConfig.getId(), apiConfig.getKey(), applicationsApiUrl, GET);
			HttpsURLConnection connection = (HttpsURLConnection) applicationsApiUrl.openConnection();
			connection.setRequestMethod(GET);
			connection.setRequestProperty("Authorization", authorizationHeader);
			log.debug("Request Authorization header set");
			responseCode = connection.getResponseCode();
			log.debug("Response Code: " + responseCode);
			// For an error status, HttpURLConnection throws IOException when the input stream is
			// requested, which is how 401 and 403 reach the catch with responseCode already set.
			try (InputStream responseInputStream = connection.getInputStream()) {
				return readResponse(responseInputStream);
			}

		} catch (IllegalStateException | IOException | InvalidKeyException | NoSuchAlgorithmException | UnsupportedOperationException e) {

			// 401 and 403 are logged only at debug level, and any other failure logs the URL as an
			// error; every case is then rethrown as ApplicationFailureException.
			if(responseCode == 401)
				log.debug(messages.getString("MSG_UNAUTH_REQUEST"));
			else if(responseCode == 403)
				log.debug(messages.getString("MSG_FORBIDDEN_REQUEST"));
			else
				log.error(String.format(messages.getString("PAT_ERROR_SENDING_PLATFORM_REQUEST"), applicationsApiUrl.toString()));
			
			e.printStackTrace();
			throw new ApplicationFailureException(String.format(messages.getString("PAT_ERROR_SENDING_PLATFORM_REQUEST"), e.getMessage()));
		}
	}
	
	/**
	 * Inner helper method to read the response from an HTTP request
	 * 
	 * @param responseInputStream The response body.
	 * @return The response body parsed as a JSON object. (Assumed to be UTF-8)
	 * @throws IOException If there is an issue reading the response.
	 */
	private JsonObject readResponse(InputStream responseInputStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Reads 16384-byte chunks into memory until end of stream, so the whole body is held
		// before parsing.
		byte[] responseBytes = new byte[16384];
		int readSize;
		while ((readSize = responseInputStream.read(responseBytes, 0, responseBytes.length)) != -1) {
			outStream.write(responseBytes, 0, readSize);
		}
		outStream.flush();
		// A top-level value that is not an object makes getAsJsonObject throw
		// IllegalStateException, which the caller catches.
		return JsonParser.parseString(outStream.toString("UTF-8")).getAsJsonObject();
	}
}

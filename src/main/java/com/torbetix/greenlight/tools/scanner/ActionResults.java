package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Data wrapper around the results from whatever executed action was done
 * against the Torbetix API, as well as the context in which the action was
 * executed via the Torbetix API, and further response handling is done,
 * exposing pub get methods for other classes to access the either the
 * physical HTTP response, the derived Json object from that response, or
 * derived data elements contained within the Json data contained within the
 * response.
 *
 */
final class ActionResults {
	/**
	 * Message patterns used in exceptions and logs come from the "MessageBundle" resource bundle.
	 */
	private final static ResourceBundle messages
		= ResourceBundle.getBundle("MessageBundle");
	
	private final static PipelineLogger log = LoggerFactory.getLogger();

	private final Integer responseHttpCode;
	private final JsonObject  resultJSONObj;
	private final String responseText;
	
	/**
	 * The constructor for this class takes in Integer value (the HTTP response
	 * value returned from the request) and the String value of the response
	 * text and will parse the JSON into an object for further processing.
	 * 
	 * @param responseHttpCode
	 * @param resultsString
	 * @throws ApplicationFailureException
	 */
	public ActionResults(
		Integer responseHttpCode,
		String resultsString) throws ApplicationFailureException
	{
		this.responseHttpCode = responseHttpCode;
		this.responseText = resultsString;
		
		// Capture the Basic Response Code and Body of Response
		if (this.responseHttpCode==null || this.responseText==null) {
			// A null code or null body is rejected before any parsing, and String.format prints
			// the missing value as "null".
			throw new ApplicationFailureException(
				String.format(messages.getString("PAT_HTTP_RESPONSE_WAS"),
				this.responseHttpCode, this.responseText));
		}
		
		// Try to Parse the Result that Came Back
		try {
			final JsonElement jsonElem = 
				JsonParser.parseString(resultsString);
			// A body that parses but is not an object, such as an array or a bare number, is
			// rejected the same way as invalid JSON.
			if (Objects.isNull(jsonElem) || !jsonElem.isJsonObject() ) {
				// Something Went Wrong with Parsing
				log.error(String.format(
					"Failed to parse result string %s as Json object",
					resultsString));
				
				throw new ApplicationFailureException(
					String.format(
						messages.getString("PAT_HTTP_RESPONSE_WAS"),
						this.responseHttpCode, this.responseText));    
			}
		
			// This is the only path that completes without throwing, so every constructed instance
			// holds a non-null JSON object.
			this.resultJSONObj = jsonElem.getAsJsonObject();
		} catch (final JsonSyntaxException j) {
			log.debug(String.format("JSON parsing error: %s", j.getMessage()));
			
			log.error(String.format("Unexpected response; invalid JSON: %s",
				resultsString));
			
			throw new ApplicationFailureException(
				String.format(
					messages.getString("PAT_HTTP_RESPONSE_WAS"),
					this.responseHttpCode, this.responseText));
		}
		
		// Evaluate HTTP Response Code
		if (this.responseHttpCode == 200 || this.responseHttpCode == 202) {
			// Only 200 and 202 are accepted, so any other code, including another 2xx, throws. The
			// body is parsed before this check, so a failure can report the JSON "message" instead
			// of the raw text, and a non-JSON error body fails as a parse error.
			return;	// Request was (probably) successful
		}

		// Oops!  We have a failure.
		throw new ApplicationFailureException(
			String.format(
				messages.getString("PAT_HTTP_RESPONSE_WAS"),
				this.responseHttpCode, getResponseMessage()));
	} //end constructor
	
	/**
	 * Returns the originally retrieved HTTP Response Code from the last
	 * API call 
	 *  
	 * @return 
	 */
	public Integer getResponseHTTPCode() { 
		return this.responseHttpCode;
	}

	/**
	 * Returns the Json object representation of any valid JSon data that was
	 * contained in the response when the original API call was done
	 * 
	 * @return 
	 */
	public JsonObject getResultJSONObj() { 
		return this.resultJSONObj;
	}
	
	/**
	 * Returns the data as received from the API request, exactly as it was
	 * received, so that it may be used in an exception as appropriate
	 * 
	 * @return
	 */
	public String getResponseText() {
		return this.responseText;
	}
	
	/**
	 * Returns a Friendly Text Message based on Json Data if available,
	 * otherwise it returns the responseText field
	 * 
	 * @return A Friendly Message based on JSon Data
	 */
	private String getResponseMessage() {
		// Falls back to the raw body. With both keys present the result reads "<http_status> |
		// Conversation Id: <message>", and with only "message" present it is that value alone.
		String message = this.responseText;
		if (	this.resultJSONObj != null &&
				this.resultJSONObj.get("message") != null) {
			
			if (	this.resultJSONObj.get("http_status") != null) {
				// Return the message provided an identifier
				message = String.format("%s | Conversation Id: %s",
					this.resultJSONObj.get("http_status").getAsString(),
					this.resultJSONObj.get("message").getAsString());
				
			} else {
				// Just Return the message
				message = this.resultJSONObj.get("message").getAsString();
			}
		}

		return message;
	}
	
	/**
	 * Returns the component URI Suffix that can be used for additional calls
	 * in some cases.
	 * @param uriSuffixKey  the key of the link in the "_links" object
	 * @return
	 */
	public String getUriSuffix(String uriSuffixKey) {
		// Requires a "_links" object in the body. Only a missing key inside it returns null.
		final JsonObject links = 
			this.resultJSONObj.get("_links").getAsJsonObject();
		
		final JsonElement preflightObj = links.get(uriSuffixKey); 
		if (preflightObj != null) {
			// Each link entry must be an object holding an "href" string.
			return preflightObj.getAsJsonObject().get("href").getAsString();
		}
		return null;
	}
	
	public int getScanUploadSegments() throws ApplicationFailureException {
		final String jsonKey = "binary_segments_expected";
		int segments;
		// A missing field becomes an ApplicationFailureException, while a non-numeric value throws
		// from Gson instead.
		if (this.resultJSONObj.get(jsonKey) != null) {
			segments = this.resultJSONObj.get(jsonKey).getAsInt();
		} else {
			throw new ApplicationFailureException(
				String.format(messages.getString(
					"MSG_JSON_FIELD_NOT_FOUND"), jsonKey));
		}
		return segments;
	}
	
	public int getMaxTimeout() {
		// The default applies only when the key is absent. An explicit JSON null is not treated as
		// absent.
		int max_scan_timeout = ApplicationConfigurations.DEFAULT_TIMEOUT;
		final String jsonKey = "default_timeout";
		if (this.resultJSONObj.get(jsonKey) != null) {
			max_scan_timeout = this.resultJSONObj.get(jsonKey).getAsInt();
		}
		return max_scan_timeout;
	}
	
	public String getScanStatus() {	
		final JsonElement scanStatus = 
			this.resultJSONObj.get("scan_status");
		// An absent key and an explicit JSON null both give null.
		if (scanStatus != null && !scanStatus.isJsonNull()) {
			return scanStatus.getAsString();
		}
		
		return null;
	}
	
	public String getScanMessage() {
		final JsonElement message = 
			this.resultJSONObj.get("message");
		if (message != null && !message.isJsonNull()) {
			return message.getAsString();
		}
		
		return null;
	}

	public String getScannableModules() {
		final JsonElement modulesElement = 
			this.resultJSONObj.get("display_modules");
		return getModules(modulesElement);
	}
	
	public String getSelectedModules() {
		final JsonElement modulesElement = 
			this.resultJSONObj.get("display_selected_modules");
		return getModules(modulesElement);
	}
	
	/**
	 * Gives null for a missing or empty array, never an empty string. Entries are trimmed and
	 * joined, e.g. [" a.jar", "b.war "] gives "a.jar, b.war". A non-array value throws.
	 */
	private String getModules(final JsonElement modulesElement) {
		if (!Objects.isNull(modulesElement)) {
			final JsonArray modArr = modulesElement.getAsJsonArray();
			if (!modArr.isEmpty()) {
				final List<String> modules = new ArrayList<>();
				modArr.forEach(rawModule -> 
					modules.add(rawModule.getAsString().trim()));
				
				return String.join(", ", modules);
			}
		}
		
		return null;
	}
}

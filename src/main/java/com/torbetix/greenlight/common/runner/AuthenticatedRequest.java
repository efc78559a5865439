/*
 * Sends one prepared HTTP request and keeps the outcome for later reads. The constructor takes a
 * request built elsewhere, and execute sends it on a new client. The status code, body text and
 * headers are then stored in fields that the getters return. Before execute runs, the getters
 * return 0 or null.
 */
package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.logging.PipelineLogger;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AuthenticatedRequest {

    private final HttpUriRequest message;
	private final PipelineLogger log;
    
	private int responseCode;
	private String responseString;
	private Header[] headers;
	
    public AuthenticatedRequest(HttpUriRequest message) {

        this.message = message;
        this.log = PipelineLogger.getLog();
    }

	/**
	 * A new client is built for each execute call and closed at its end, so no connections or
	 * cookies carry over between calls. useSystemProperties makes the client follow JVM settings
	 * such as the proxy properties.
	 */
	private CloseableHttpClient getClient() {

		return HttpClients.custom()
				.useSystemProperties()
				.setDefaultRequestConfig(RequestConfig.custom()
						.setCookieSpec(CookieSpecs.STANDARD).build())
				.build();
	}

    /** Execute the request and store the response
     *
     * @throws IOException
     */
    public void execute() throws IOException {

		HttpClientContext context = HttpClientContext.create();

		// An IOException from sending or reading propagates to the caller once both resources have
		// closed.
		try (CloseableHttpClient httpClient = getClient()) {

			log.debug("Request Headers: " + Arrays.toString(message.getAllHeaders()));
			log.debug("Request: " + message.toString());

			try (CloseableHttpResponse response = httpClient.execute(message, context)) {

				// If no response object comes back, the result is recorded as a 504 status with
				// the body Timeout, so callers see it as a gateway timeout.
				if (response != null) {
		
					StatusLine statusLine = response.getStatusLine();
					
					responseCode = statusLine.getStatusCode();
					// The body must be read here, before try-with-resources closes the response
					// and its stream. A response without a body, such as 204, leaves it null.
					responseString = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
					headers = response.getAllHeaders();
					
					log.debug("Response: " + responseCode + ": " +  responseString + ": " + statusLine.getReasonPhrase());
				
				} else {
					//highly unlikely to reach here according to the documentation
					log.warning("Null response from `httpClient.execute()`. This should not happen. Will regard this a 'timeout' response.");
					responseCode = HttpStatus.SC_GATEWAY_TIMEOUT;
					responseString = "Timeout";
				}
			}
		}
    }

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseString() {
		return responseString;
	}
		
	public Header[] getResponseHeaders() {
		return headers;
	}
}

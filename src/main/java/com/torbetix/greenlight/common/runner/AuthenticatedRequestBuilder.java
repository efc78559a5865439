/*
 * Collects what is needed for an authenticated call to the scan service and turns it into an
 * AuthenticatedRequest. Callers create it with a URI and a method, then add headers, an HMAC
 * Authorization header, multipart parts or a JSON body, and call build. build makes a GET, POST or
 * PUT request, attaches the body that fits the method and copies every stored header onto it. The
 * HMAC header signs the host, path and method in effect when it is added, so the method must be
 * settled before addHmacAuthHeader is called.
 */
package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.security.apisigning.ClientCryptoLib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;

public class AuthenticatedRequestBuilder {

	public static final String AUTH_HEADER_KEY = "Authorization";
	public static final String APPLICATION_JSON = "application/json";
	
	//HTTP Methods
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	
	private static final List<String> validHttpMethods = Arrays.asList(GET, POST, PUT);

    private final URI uri;
    private final Map<String, String> headers;
	private final Map<String, ContentBody> parts;
	private final PipelineLogger log;

    private String httpMethod = null;
    private StringEntity jsonBody;

	public AuthenticatedRequestBuilder(URI uri, String httpMethod) {
		this.headers = new HashMap<>();
		this.parts = new HashMap<>();
		this.log = PipelineLogger.getLog();
		this.uri = uri;
		// Going through setHttpMethod turns an invalid or null method, such as DELETE, into GET,
		// so httpMethod is always set once construction ends.
		this.setHttpMethod(httpMethod);
	}

	//Headers
	public AuthenticatedRequestBuilder addHeader(String key, String value){
		// Headers are kept in a HashMap, so adding the same name twice keeps only the last value,
		// and headers reach the request in no fixed order.
		headers.put(key, value);
		return this;
	}

	public AuthenticatedRequestBuilder addAuthHeader(String value){
		return addHeader(AUTH_HEADER_KEY, value);
	}

	public AuthenticatedRequestBuilder addHmacAuthHeader(String apiKey, String apiSecret) {
		if (httpMethod == null) {
			log.error("HTTP Method must be set before creating HMAC Authorization header");
			return this;
		}

		// Missing or empty credentials add no header and log nothing, so the request goes out
		// unsigned.
		if (apiKey == null || apiSecret == null || apiKey.isEmpty() || apiSecret.isEmpty()) {
			return this;
		}

		String hmacAuthHeader;

		try {
			// URI.getPath excludes the query string, so only the host, the path and the method
			// feed the signature.
			hmacAuthHeader = ClientCryptoLib.calculateAuthorizationHeader(
					ClientCryptoLib.TORBETIX_HMAC_SHA_256,
					apiKey,
					apiSecret,
					this.uri.getHost(),
					this.uri.getPath(),
					this.httpMethod
			);
		} catch (InvalidKeyException | NoSuchAlgorithmException | IllegalStateException | UnsupportedEncodingException e) {
			// On failure the error is logged and the builder is returned without an Authorization
			// header.
			log.exception(e, "Exception creating HMAC Authentication header.");
			return this;
		}

		return addAuthHeader(hmacAuthHeader);
	}
	private static final String DEFAULT_HTTP_METHOD = GET;

	public AuthenticatedRequestBuilder setHttpMethod(String method) {
		if (validHttpMethods.contains(method)) {
            this.httpMethod = method;
		} else {
			log.warning(String.format("Invalid HTTP method '%s'. Valid methods are: %s. Using default of %s", method, validHttpMethods.toString(), DEFAULT_HTTP_METHOD));
			this.httpMethod = DEFAULT_HTTP_METHOD;
		}

		return this;
	}

	//Parts
	public void part(InputStream data, String filename, String partname){
		// Parts are keyed by part name, so reusing a name replaces the earlier stream. The stream
		// is read only when the request is sent, so it must stay open until then.
		this.parts.put(partname, new InputStreamBody(data, ContentType.APPLICATION_OCTET_STREAM, filename));
	}

	/**
	 * The body is sent as UTF-8. The Content-Type header is added separately, because the
	 * StringEntity constructor defaults to text/plain.
	 */
	public void setJsonBody(String jsonBody) throws UnsupportedEncodingException {
		this.jsonBody = new StringEntity(jsonBody, StandardCharsets.UTF_8);
		this.addHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON);
		log.debug("Request Body: " + jsonBody);
	}

	//Request
	public AuthenticatedRequest build() {
		HttpUriRequest httpRequest;

		switch (this.httpMethod) {
			case POST:
                HttpPost httpPost = new HttpPost(this.uri);

                // POST carries only the JSON body; any parts added are not sent.
                if (this.jsonBody != null) {
                    httpPost.setEntity(this.jsonBody);
                }

                httpRequest = httpPost;
				break;
			case PUT:
                HttpPut httpPut = new HttpPut(this.uri);

                // For PUT, parts take precedence: when any part exists, the request is multipart
                // and jsonBody is not sent.
                if (this.parts.size() > 0) {
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                    for (Map.Entry<String, ContentBody> entry: this.parts.entrySet()){
                        builder.addPart(entry.getKey(), entry.getValue());
                    }

                    httpPut.setEntity(builder.build());

                } else if (this.jsonBody != null) {
                    httpPut.setEntity(this.jsonBody);
                }

                httpRequest = httpPut;
				break;
			case GET:
			default:
                // GET requests carry no entity, so any parts or JSON body are dropped.
                httpRequest = new HttpGet(this.uri);
                break;
		}

        for (Map.Entry<String, String> header: this.headers.entrySet()){
            httpRequest.addHeader(header.getKey(), header.getValue());
        }

		return new AuthenticatedRequest(httpRequest);
	}
}

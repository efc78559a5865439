/*
 * Checks request signatures on the server and issues random ids and keys. Both verify methods run
 * the same steps in order: reject an empty signature or nonce, reject a timestamp outside the
 * allowed window, recompute the expected lowercase hex signature through
 * HmacCryptoLib.signRequest, then compare the decoded bytes in constant time. They differ only in
 * the window: a fixed 300 seconds, or a caller-chosen value capped at 1800. The cheap input checks
 * run before any HMAC work, so a stale or malformed request fails without key derivation.
 */
package com.torbetix.security.apisigning;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public final class ServerCryptoLib {

	protected static final String UNSUPPORTED_AUTHORIZATION_SCHEME ="Unsupported Authorization Scheme";

    /**
     * This must equal ClientCryptoLib.TORBETIX_HMAC_SHA_256, because it is a separate copy of the
     * string.
     */
    static final String TORBETIX_HMAC_SHA_256 = "TORBETIX-HMAC-SHA-256";

    /**
     * Window in seconds applied on either side of server time by verifySignature; 300 means five
     * minutes into the past or the future.
     */
    protected static int ALLOW_TIME_RANGE_IN_SECONDS = 300;
    /**
     * Upper bound to which verifySignatureForFileUploadApis clamps its caller's window.
     */
    protected static int MAX_ALLOW_FILE_UPLOAD_TIME_RANGE_IN_SECONDS = 1800;

    protected static final String NONCE_VALUE_INVALID = "Nonce value invalid.";
    protected static final String CLIENT_SIGNATURE_INVALID = "Client signature invalid.";
    protected static final String REQUEST_EXPIRED= "Request expired.";

    private ServerCryptoLib() { }

    /**
     * XORs every byte pair and ORs the results, so the loop always walks the whole array instead
     * of stopping at the first difference; only a length mismatch returns early.
     */
    static boolean constantTimeCompare(byte[] source, byte[] target) {
        if (source.length != target.length) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < source.length; ++i) {
            result |= source[i] ^ target[i];
        }
        return result == 0;
    }

    static boolean requestTimeInRange(String dateStamp, long rangeSeconds) {
        Date now = new Date();

        // The stamp is epoch milliseconds as decimal text; non-numeric input makes parseLong throw
        // NumberFormatException.
        long epoch = Long.parseLong(dateStamp);
        Date then = new Date(epoch);

        long diff = now.getTime() - then.getTime();
        long rangeMillis = rangeSeconds * 1000L;

        // Both bounds are strict: with 300 seconds, a stamp 299999 ms old passes and one 300000 ms
        // old fails, and a window of 0 rejects every stamp.
        return diff > -rangeMillis && diff < rangeMillis;
    }

    /**
     * <p>generateNewId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String generateNewId() {
        // 16 random bytes give a 32-character lowercase hex id.
        return DatatypeConverter.printHexBinary(HmacCryptoLib.generateRandomBytes(16)).toLowerCase(HmacCryptoLib.LOCALE);
    }

    /**
     * <p>generateNewKey.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String generateNewKey() {
        // 64 random bytes give a 128-character hex key with no dash, so getSignatureKey uses all
        // of it as the secret.
        return DatatypeConverter.printHexBinary(HmacCryptoLib.generateRandomBytes(64)).toLowerCase(HmacCryptoLib.LOCALE);
    }

    /**
     * <p>verifySignature.</p>
     *
     * @param authScheme a {@link java.lang.String} object.
     * @param key a {@link java.lang.String} object.
     * @param dateStamp a {@link java.lang.String} object.
     * @param data a {@link java.lang.String} object.
     * @param nonce a {@link java.lang.String} object.
     * @param clientSignature a {@link java.lang.String} object.
     * @throws com.torbetix.security.apisigning.KeySigningException if any.
     * @throws java.security.InvalidKeyException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     * @return a boolean.
     */
    public static boolean verifySignature(String authScheme, String key, String dateStamp, String data, String nonce, String clientSignature)
            throws KeySigningException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        verifyClientSignature(clientSignature);
        verifyNonce(nonce);
        verifyDateStamp(dateStamp, ALLOW_TIME_RANGE_IN_SECONDS);

        String serverSignature = verifyServerSignature(authScheme, key, dateStamp, data, nonce, clientSignature);
        // Both hex strings are decoded before comparing, so letter case in the client signature
        // does not matter; client text that is not valid hex makes parseHexBinary throw.
        return constantTimeCompare(DatatypeConverter.parseHexBinary(clientSignature), DatatypeConverter.parseHexBinary(serverSignature));
    }


    public static boolean verifySignatureForFileUploadApis(String authScheme, String key, String dateStamp, String data, String nonce, String clientSignature,
    			int allowFileUploadTimeRangeInSeconds) throws KeySigningException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, IllegalArgumentException {

    	// Negative windows are refused outright, while values above the cap are clamped below, so
    	// 3600 behaves as 1800.
    	if (allowFileUploadTimeRangeInSeconds < 0) {
    		throw new IllegalArgumentException("Here at Example Corp, we only deal with time moving forward in the space-time continuum, future-person. Nice try.");
    	}

    	// This is a safety valve. If someone implementing the HMAC library wants to increase the timeout beyond 30 minutes
    	// they can try to. But they'll get 30 minutes.
    	if (allowFileUploadTimeRangeInSeconds > MAX_ALLOW_FILE_UPLOAD_TIME_RANGE_IN_SECONDS) {
    		allowFileUploadTimeRangeInSeconds = MAX_ALLOW_FILE_UPLOAD_TIME_RANGE_IN_SECONDS;
    	}

    	verifyClientSignature(clientSignature);
    	verifyNonce(nonce);
    	verifyDateStamp(dateStamp, allowFileUploadTimeRangeInSeconds);

    	String serverSignature = verifyServerSignature(authScheme, key, dateStamp, data, nonce,clientSignature);
        return constantTimeCompare(DatatypeConverter.parseHexBinary(clientSignature), DatatypeConverter.parseHexBinary(serverSignature));
	}

    private static void verifyClientSignature(String clientSignature) {
		if (clientSignature == null || clientSignature.isEmpty()) {
            throw new IllegalArgumentException(CLIENT_SIGNATURE_INVALID);
        }
	}

    private static void verifyNonce(String nonce){
        if (nonce == null || nonce.isEmpty()) {
            throw new IllegalArgumentException(NONCE_VALUE_INVALID);
        }
    }

    private static void verifyDateStamp(String dateStamp, int allowTimeRangeInSeconds) throws KeySigningException{

        // Null or empty stamps are caught before parsing, and both they and out-of-window stamps
        // surface as the same expired error.
        if (dateStamp == null || dateStamp.isEmpty() || !requestTimeInRange(dateStamp, allowTimeRangeInSeconds)) {
            throw new KeySigningException(REQUEST_EXPIRED);
        }
    }
    
    private static String verifyServerSignature(String authScheme, String key, String dateStamp, String data, String nonce, String clientSignature) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, KeySigningException {
    	String serverSignature;
    	
    	// Any other scheme string, including null, throws IllegalArgumentException before any key
    	// is derived.
    	if (TORBETIX_HMAC_SHA_256.equals(authScheme)) {
            serverSignature = DatatypeConverter.printHexBinary(HmacCryptoLib.signRequest(key, data, dateStamp, nonce)).toLowerCase(HmacCryptoLib.LOCALE);
        } else {
        	throw new IllegalArgumentException(UNSUPPORTED_AUTHORIZATION_SCHEME);
        }

        if (serverSignature == null || serverSignature.equals("")) {
        	throw new KeySigningException("Error verifying signature");
        }
    	
        return serverSignature;
    }
}

package com.torbetix.security.apisigning;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

/**
 * Client-side helpers that build the signing string, sign it and format the authorization header.
 * The values used here must match what ServerCryptoLib recomputes.
 */
public final class ClientCryptoLib {

    public static final String TORBETIX_HMAC_SHA_256 = "TORBETIX-HMAC-SHA-256";

    private ClientCryptoLib() { }

    /**
     * <p>signRequest.</p>
     *
     * @param authScheme a {@link java.lang.String} object.
     * @param key a {@link java.lang.String} object.
     * @param data a {@link java.lang.String} object.
     * @param dateStamp a {@link java.lang.String} object.
     * @param nonce a {@link java.lang.String} object.
     * @throws java.security.InvalidKeyException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.lang.IllegalStateException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     * @return a {@link java.lang.String} object.
     */
    public static String signRequest(String authScheme, String key, String data, String dateStamp, String nonce)
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
        if (TORBETIX_HMAC_SHA_256.equals(authScheme)) {
            // The 32-byte HMAC becomes 64 hex characters. Lowercasing uses a fixed locale so the
            // output does not depend on the JVM default.
            return DatatypeConverter.printHexBinary(HmacCryptoLib.signRequest(key, data, dateStamp, nonce)).toLowerCase(HmacCryptoLib.LOCALE);
        } else {
            // Only an exact, case-sensitive match of the scheme constant is accepted.
            throw new IllegalArgumentException("Unsupported Auth Scheme");
        }
    }

    /**
     * <p>generateNonce.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String generateNonce() {
        return HmacCryptoLib.generateNonce();
    }

    /**
     * <p>createSigningData.</p>
     *
     * @param id a {@link java.lang.String} object.
     * @param host a {@link java.lang.String} object.
     * @param url a {@link java.lang.String} object.
     * @param method a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String createSigningData(String id, String host, String url, String method) {
		// Only the text after the last "-" is signed, and the whole id is used when there is no
		// dash. For example, "x-ABC12" becomes "abc12".
		String[] idTokens = id.split("-");
		String hexId = idTokens[idTokens.length - 1];
		// Host and id are lowercased and the method is uppercased, but the url keeps its case. The
		// server must build the identical string or the signatures will differ.
		return String.format("id=%s&host=%s&url=%s&method=%s", hexId.toLowerCase(), host.toLowerCase(), url, method.toUpperCase());
    }

    /**
     * <p>calculateAuthorizationHeader.</p>
     *
     * @param authScheme a {@link java.lang.String} object.
     * @param id a {@link java.lang.String} object.
     * @param key a {@link java.lang.String} object.
     * @param host a {@link java.lang.String} object.
     * @param url a {@link java.lang.String} object.
     * @param method a {@link java.lang.String} object.
     * @throws java.security.InvalidKeyException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.lang.IllegalStateException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     * @return a {@link java.lang.String} object.
     */
    public static String calculateAuthorizationHeader(String authScheme, String id, String key, String host, String url, String method)
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {

        String data = createSigningData(id, host, url, method);
        // The timestamp is epoch milliseconds as decimal text. The server parses it with
        // Long.parseLong and measures its window in milliseconds.
        String ts = String.valueOf(System.currentTimeMillis());
        String nonce = HmacCryptoLib.generateNonce();
        // The same ts and nonce are signed and then placed in the header. Generating either one
        // again between these steps would make the signature unverifiable.
        String signature = signRequest(authScheme, key, data, ts, nonce);

        return calculateAuthorizationHeader(authScheme, id, ts, nonce, signature);
    }

    /**
     * <p>calculateAuthorizationHeader.</p>
     *
     * @param authScheme a {@link java.lang.String} object.
     * @param id a {@link java.lang.String} object.
     * @param ts a {@link java.lang.String} object.
     * @param nonce a {@link java.lang.String} object.
     * @param signature a {@link java.lang.String} object.
     * @throws java.security.InvalidKeyException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.lang.IllegalStateException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     * @return a {@link java.lang.String} object.
     */
    public static String calculateAuthorizationHeader(String authScheme, String id, String ts, String nonce, String signature)
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
    	String[] idTokens = id.split("-");
    	String hexId = idTokens[idTokens.length - 1];
        // The result looks like "TORBETIX-HMAC-SHA-256
        // id=abc12,ts=1700000000000,nonce=...,sig=...", with no spaces after the commas.
        return String.format("%s id=%s,ts=%s,nonce=%s,sig=%s", authScheme, hexId, ts, nonce, signature);
    }

}

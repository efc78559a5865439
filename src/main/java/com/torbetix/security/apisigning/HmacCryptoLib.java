/*
 * Derives a per-request HMAC-SHA256 signing key, signs request data with it, and produces random
 * hex nonces. signRequest goes through signRequestWithSigningKey, which first builds a key by
 * chaining HMACs over the secret, the nonce and the timestamp, then MACs the data with that key.
 * The class holds one shared SecureRandom that generateRandomBytes draws from, and ServerCryptoLib
 * uses it too for ids and keys.
 */
package com.torbetix.security.apisigning;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public final class HmacCryptoLib {

    /**
     * Shared by every caller of generateRandomBytes, so nonces, ids and keys all draw from this
     * one generator.
     */
    static SecureRandom secureRandom = new SecureRandom();

    static final String ALGORITHM = "HmacSHA256";
    static final Locale LOCALE = Locale.US;
    static final String ENCODING = "UTF-8";

    private HmacCryptoLib() { }

    /**
     * Encodes data as UTF-8 before MACing, so the same string yields the same bytes whatever the
     * platform's default charset.
     */
    private static byte[] hmacSha256(String data, byte[] key)
            throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key, ALGORITHM));
        return mac.doFinal(data.getBytes(ENCODING));
    }

    private static byte[] hmacSha256(byte[] data, byte[] key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key, ALGORITHM));
        return mac.doFinal(data);
    }

    private static byte[] getSignatureKey(String key, String nonce, String dateStamp)
    		throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
		// Only the text after the last dash is the secret: "abc-0a1b" gives "0a1b", and a key with
		// no dash is used whole. That text and the nonce must both be even-length hex for
		// parseHexBinary.
		String[] keyTokens = key.split("-");
		String hexSecret = keyTokens[keyTokens.length - 1];
		byte[] kSecret = DatatypeConverter.parseHexBinary(hexSecret);
		byte[] nonceBytes = DatatypeConverter.parseHexBinary(nonce);
		// Each step's MAC becomes the next step's key: the secret keys the nonce, that result keys
		// the timestamp string, and that keys the fixed label, so the signing key changes with
		// every nonce and timestamp.
		byte[] kNonce = hmacSha256(nonceBytes, kSecret);
		byte[] kDate = hmacSha256(dateStamp, kNonce);
		return hmacSha256("vcode_request_version_1", kDate);
    }
    
    private static byte[] signRequestWithSigningKey(String key, String data, String dateStamp, String nonce)
    		throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
    	byte[] kSigKey = getSignatureKey(key, nonce, dateStamp);
    	return hmacSha256(data, kSigKey);
    }

    /**
     * <p>signRequest.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @param data a {@link java.lang.String} object.
     * @param dateStamp a {@link java.lang.String} object.
     * @param nonce a {@link java.lang.String} object.
     * @throws java.security.InvalidKeyException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.lang.IllegalStateException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     * @return an array of byte.
     */
    public static byte[] signRequest(String key, String data, String dateStamp, String nonce)
    		throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
    	return signRequestWithSigningKey(key, data, dateStamp, nonce);
    }

    /**
     * <p>generateNonce.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String generateNonce() {
        // 16 random bytes become 32 lowercase hex characters, which getSignatureKey can hex-decode
        // back.
        return DatatypeConverter.printHexBinary(generateRandomBytes(16)).toLowerCase();
    }

    static byte[] generateRandomBytes(int size) {
        byte[] bytes = new byte[size];
        secureRandom.nextBytes(bytes);

        return bytes;
    }
}

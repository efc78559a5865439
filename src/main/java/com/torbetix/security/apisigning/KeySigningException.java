package com.torbetix.security.apisigning;

/**
 * Raised by ServerCryptoLib when a request signature cannot be accepted, such as an expired
 * timestamp.
 */
public class KeySigningException extends Exception {
    public KeySigningException(String message) {
        super(message);
    }
}

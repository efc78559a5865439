package com.torbetix.greenlight.common.runner;

import com.torbetix.security.apisigning.ClientCryptoLib;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the HMAC Authorization header for requests sent through a plain URL connection. Unlike
 * AuthenticatedRequestBuilder, the signed path keeps the query string, since the policy name is
 * sent there.
 */
public final class PolicyRequestSigner {

    private PolicyRequestSigner() { }

    public static String getTorbetixAuthorizationHeader(String id, String key, URL url, String method)
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
        String path = url.getQuery() == null ? url.getPath() : url.getPath() + "?" + url.getQuery();
        return ClientCryptoLib.calculateAuthorizationHeader(ClientCryptoLib.TORBETIX_HMAC_SHA_256, id, key,
                url.getHost(), path, method);
    }
}

/*
 * Checks that PolicyRequestSigner signs the path together with its query string. The test splits
 * the header into its fields, then rebuilds the signing data with
 * ClientCryptoLib.createSigningData and has ServerCryptoLib verify the signature against it. The
 * signature must verify for the exact path and query that were signed, and must fail when only the
 * query differs.
 */
package com.torbetix.greenlight.common.runner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.security.apisigning.ClientCryptoLib;
import com.torbetix.security.apisigning.ServerCryptoLib;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PolicyRequestSignerTest {

    @Test
    void headerVerifiesForTheSignedPathWithQueryAndNotForAnother() throws Exception {
        String id = ServerCryptoLib.generateNewId();
        String key = ServerCryptoLib.generateNewKey();
        String header = PolicyRequestSigner.getTorbetixAuthorizationHeader(id, key,
                new URL("https://localhost:8443/appsec/v1/policies?name=My%20Policy"), "GET");

        Map<String, String> fields = new HashMap<>();
        // Drops the scheme name and the space after it, then splits on commas; the split limit of
        // 2 keeps any '=' inside a value as part of that value.
        for (String field : header.substring(ClientCryptoLib.TORBETIX_HMAC_SHA_256.length() + 1).split(",")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], pair[1]);
        }
        String signed = ClientCryptoLib.createSigningData(id, "localhost", "/appsec/v1/policies?name=My%20Policy", "GET");
        // Everything here matches the signed request except the query, so the assertFalse below
        // proves the query is covered by the signature.
        String other = ClientCryptoLib.createSigningData(id, "localhost", "/appsec/v1/policies?name=Other", "GET");

        assertTrue(ServerCryptoLib.verifySignature(ClientCryptoLib.TORBETIX_HMAC_SHA_256, key, fields.get("ts"),
                signed, fields.get("nonce"), fields.get("sig")));
        assertFalse(ServerCryptoLib.verifySignature(ClientCryptoLib.TORBETIX_HMAC_SHA_256, key, fields.get("ts"),
                other, fields.get("nonce"), fields.get("sig")));
    }
}

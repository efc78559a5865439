/*
 * Builds the HTTP engine runner used for scans: getEngineRunner returns a new
 * HttpDevopsEngineRunner configured with the given ApiConfig on every call.
 */
package com.torbetix.greenlight.factories.scanner;

import com.torbetix.greenlight.interfaces.scanner.IHttpEngineRunner;
import com.torbetix.greenlight.tools.scanner.ApiConfig;
import com.torbetix.greenlight.tools.scanner.HttpDevopsEngineRunner;

public class EngineFactory {
    static public IHttpEngineRunner getEngineRunner(String engineReference, ApiConfig apiConfig) {
        return new HttpDevopsEngineRunner(apiConfig);
    }
}

/*
 * Contract for submitting a named file's bytes for a scan and for reading the user timeout.
 */
package com.torbetix.greenlight.interfaces.scanner;

import java.io.ByteArrayOutputStream;

public interface IApiEngine {
    int submitScanDevops(String fileName, ByteArrayOutputStream baos);

    int getUserTimeout();
}

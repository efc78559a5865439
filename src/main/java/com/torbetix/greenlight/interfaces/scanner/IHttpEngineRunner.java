/*
 * Contract for running a scan of a named file within a timeout and writing the output to a stream.
 */
package com.torbetix.greenlight.interfaces.scanner;

import java.io.OutputStream;

public interface IHttpEngineRunner {
    Integer doScan(String fileName, long userTimeout, OutputStream outputStream);
}

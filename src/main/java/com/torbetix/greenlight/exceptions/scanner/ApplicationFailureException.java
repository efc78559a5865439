/*
 * Checked exception carrying only a message, for failures of the scanner application.
 */
package com.torbetix.greenlight.exceptions.scanner;

public class ApplicationFailureException extends Exception {
    public ApplicationFailureException(String exceptionMessage) {
        super(exceptionMessage);
    }
}

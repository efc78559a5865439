/*
 * Names the steps of a scan; each constant carries an upper-case label that toString returns and
 * getLowerCaseString lowers.
 */
package com.torbetix.greenlight.properties.scanner;

public enum ScanStage {
    CREATE("CREATE"),
    UPLOAD("UPLOAD"),
    START("START"),
    DETAILS("DETAILS"),
    FINDINGS("FINDINGS");

    private final String scanStageName;

    ScanStage(String scanStageName) {
        this.scanStageName = scanStageName;
    }

    /**
     * For example, DETAILS gives "details".
     */
    public String getLowerCaseString() {
        return scanStageName.toLowerCase();
    }

    @Override
    public String toString() {
        return scanStageName;
    }
}

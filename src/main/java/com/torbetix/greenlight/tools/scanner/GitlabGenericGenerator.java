/*
 * Abstract base for building GitLab issue data from a JsonArray of findings. It resolves each
 * finding's source path against root prefixes taken from the environment. Subclasses supply
 * severity names.
 */
package com.torbetix.greenlight.tools.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;

import java.util.ResourceBundle;

/**
 *  This is Generic class for working with create issues json for gitlab.
 */
public abstract class GitlabGenericGenerator {
    protected  final PipelineLogger log = LoggerFactory.getLogger();
    protected final ResourceBundle messages =
            ResourceBundle.getBundle("MessageBundle");
    protected final String src_root;
    protected final String jsp_root;

    protected JsonArray issues;

    public GitlabGenericGenerator(JsonArray issues) {
        this.issues = issues;
        // Both roots are read once at construction. A root that is unset becomes an empty string,
        // which leaves file paths unchanged.
        this.src_root = (System.getenv("SRC_ROOT") != null) ? System.getenv("SRC_ROOT") : "";
        this.jsp_root =  (System.getenv("JSP_ROOT") != null) ? System.getenv("JSP_ROOT") : "";
    }

    /**
     * The finding must contain files.source_file.file. Paths under WEB-INF get jsp_root, and all
     * other paths get src_root. The two are joined as plain strings with no separator added, so
     * JSP_ROOT "web/" and "WEB-INF/a.jsp" give "web/WEB-INF/a.jsp".
     */
    public String getFilename(JsonObject finding) {
        String filename = finding.getAsJsonObject("files")
                .getAsJsonObject("source_file")
                .get("file").getAsString();
        if( filename.startsWith("WEB-INF") ) {
            return jsp_root + filename;
        } else {
            return src_root + filename;
        }
    }

    protected abstract String getSeverityName(int severity);
}

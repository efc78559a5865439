/*
 * Holds one reported finding (file, line, type, severity, message and CWE number) as a
 * serializable value whose accessors, setters, equals and hashCode Lombok generates.
 */
package com.torbetix.greenlight.common.issues;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
public class BaseIssue implements Serializable {

	private static final long serialVersionUID = -3588553833913660432L;

	private String file;
	private int line;
	private String issueType;
	private int severity;
	private String message;
	private int cweId;

	/**
	 * Excluded from equality, so issues that differ only in link compare equal; it starts empty,
	 * so hasDetailsLink is false until a non-empty link is set.
	 */
	@Setter
	@EqualsAndHashCode.Exclude
    private String detailsLink = "";

	public boolean hasDetailsLink() {
		return !detailsLink.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(
				"BaseIssue(file=%s, line=%d, issueType=%s, severity=%d, message=%s, cweId=%d)",
				getFile(), getLine(), getIssueType(), getSeverity(), getMessage(), getCweId());
	}
}

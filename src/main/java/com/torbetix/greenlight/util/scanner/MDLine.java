package com.torbetix.greenlight.util.scanner;

/**
 * A class to abstract appending lines to the markdown.
 *
 */
public class MDLine {

	private StringBuilder content;
	
	public MDLine(String content) {
		this.content = new StringBuilder(content);
	}
	
	@Override
	public String toString() {
		return getContent();
	}
	
	public String getContent() {
		return content.toString();
	}
	
	/**
	 * Appends content to the line.
	 * <p>
	 * If the line is still empty, any leading whitespace in
	 * appendContent is dropped.
	 * 
	 * @param appendContent The text to append
	 */
	public void append(String appendContent) {
		// Leading whitespace is dropped only while the line is empty, e.g. "  - item" gives "-
		// item". An all-whitespace string leaves the line empty.
		if (this.content.length() == 0) {
			int place;
			for (place=0;place<appendContent.length();place++) {
				Character theChar = appendContent.charAt(place);
				if (!Character.isWhitespace(theChar)) {
					break;
				}				
			}
			content.append(appendContent.substring(place));	
		} else {
			content.append(appendContent);
		}
		
	}

}

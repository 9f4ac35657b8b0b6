/*
 * Builds a complete HTML page around a body fragment.
 */
package com.bradelix.utils;

public class StringUtil {

	/**
	 * Wraps an HTML fragment in a page whose images fit the screen width.
	 */
	public static String getHtmlData(String bodyHTML) {
		// The viewport pins the page to device width with zoom disabled, and the style shrinks
		// wide images while keeping their aspect.
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
				+ "<style>img{max-width: 100%; width:auto; height:auto;}</style></head>";
		return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}
}

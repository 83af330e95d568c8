/*
 * Character-by-character HTML escaping of the three markup characters.
 */
package com.renvalor.util;

public class SecurityUtil {

	/**
	 * Escapes the characters that are special in HTML content, so that log text can be shown in a
	 * page as it is. A null text stays null.
	 */
	public static String forHtmlContent(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				// Each character is handled once, so "a<b" gives "a&lt;b", and an existing "&amp;"
				// becomes "&amp;amp;".
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

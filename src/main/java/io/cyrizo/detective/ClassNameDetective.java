/*
 * Tests whether a word is a qualified Java class name, using one regex over the trimmed text.
 */
package io.cyrizo.detective;

import java.util.regex.Pattern;

public class ClassNameDetective {
	/**
	 * Needs at least one package segment starting in lower case and ending in a dot, then a simple
	 * name starting in upper case; "OrderService" alone fails.
	 */
	private static final Pattern CLASS_NAME = Pattern.compile("([a-z_$][\\w$]*\\.)+[A-Z][\\w$]*");

	/**
	 * A qualified Java class name such as "com.acme.OrderService": package names in lower case, then
	 * the class name in upper case, joined by dots. A file name such as "orders.csv" is not one.
	 */
	public static boolean doDetect(String text) {
		return text != null && CLASS_NAME.matcher(text.trim()).matches();
	}
}

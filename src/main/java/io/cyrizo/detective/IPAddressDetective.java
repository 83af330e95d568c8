/*
 * Matches the whole, untrimmed text as IPv4. Each octet runs 0 to 255 with no leading zero; the
 * port is any one to five digits.
 */
package io.cyrizo.detective;

import java.util.regex.Pattern;

public class IPAddressDetective {
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?");

	/**
	 * An IPv4 address, with or without a port.
	 */
	public static boolean doDetect(String text) {
		return text != null && IPV4.matcher(text).matches();
	}
}

/*
 * Derives a 256-bit AES key from any key text via SHA-256 and encrypts deterministically.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

	/**
	 * AES-256 of the text, with the SHA-256 of the given key as the key. The same text and key
	 * always give the same bytes (ECB, no IV), so the result can name a folder that is looked up
	 * again later.
	 */
	public static byte[] encrypt(String text, String key) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so any key text, short or long, becomes a valid AES-256
		// key.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		// PKCS5 padding rounds up to the next 16-byte block: 5 bytes of text give 16 bytes, and 16
		// bytes give 32.
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}
}

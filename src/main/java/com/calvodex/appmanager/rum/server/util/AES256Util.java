/*
 * Encrypts and decrypts strings with AES-GCM, using the SHA-256 digest of a key string as the AES
 * key. encrypt prepends a random 12-byte IV to the cipher text and tag, then Base64-encodes the
 * whole. decrypt splits that layout apart again. On any exception the error is logged: encrypt
 * returns null and decrypt returns an empty string.
 */
package com.calvodex.appmanager.rum.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 encryption of the secrets kept in conf (apm.apikey, proxy.password, keypass).
 * The AES key is the SHA-256 of the given key string; the text is Base64 of IV + cipher text.
 */
public class AES256Util {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	/**
	 * Tag length is in bits, so GCM appends a 16-byte tag. A 5-byte value therefore becomes 12 + 5
	 * + 16 = 33 bytes before Base64.
	 */
	private static final int TAG_LENGTH = 128;

	public static String encrypt(String value, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each call means the same value encrypts differently each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new GCMParameterSpec(TAG_LENGTH, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception ex) {
			RUMLog.log("STDERR", " AES256Util :: encrypt() :: Exception while encrypting :: Message :: " + ex.getMessage());
		}
		return null;
	}

	public static String decrypt(String value, String key) {
		try {
			byte[] decoded = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 12 decoded bytes are the IV and the rest is cipher text plus tag. doFinal
			// checks the tag and throws on a wrong key or altered text.
			cipher.init(Cipher.DECRYPT_MODE, getKey(key), new GCMParameterSpec(TAG_LENGTH, decoded, 0, IV_LENGTH));
			return new String(cipher.doFinal(decoded, IV_LENGTH, decoded.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			RUMLog.log("STDERR", " AES256Util :: decrypt() :: Exception while decrypting :: Message :: " + ex.getMessage());
		}
		return "";
	}

	private static SecretKeySpec getKey(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}
}

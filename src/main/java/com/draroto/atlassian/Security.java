package com.draroto.atlassian;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the shared secrets kept in the database: AES-GCM, under a key derived (SHA-256) from the
 * setting atlassian.secret.key, a JVM system property. The text kept is Base64 of the IV then the
 * cipher text.
 */
public class Security {

	public static final String KEY_SETTING = "atlassian.secret.key";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	private SecretKeySpec key() throws GeneralSecurityException {
		String setting = System.getProperty(KEY_SETTING);
		if (setting == null || setting.isEmpty()) {
			throw new IllegalStateException("The setting " + KEY_SETTING + " is not set");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	/**
	 * @return null for null
	 */
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	/**
	 * @return null for null; throws IllegalStateException for a text not encrypted under this key
	 */
	public String decrypt(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(encoded);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Unable to decrypt", e);
		}
	}
}

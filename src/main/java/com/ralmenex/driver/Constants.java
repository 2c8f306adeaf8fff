/*
 * Stores a password as reversible text bound to a device identifier. encrypt and decrypt derive
 * the same AES key from the IMEI through key, so only the IMEI used to encrypt gets the password
 * back. decrypt parses exactly what encrypt produces, so IV_LENGTH, TAG_BITS and the Base64 flags
 * must stay in step.
 */
package com.ralmenex.driver;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Constants {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * Encrypts the password with AES-GCM under a key derived from the IMEI. The result is Base64
	 * text: a random IV followed by the ciphertext.
	 */
	public static String encrypt(String password, String imei) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key(imei), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(String.valueOf(password).getBytes(UTF8));
			// The IV is copied into a buffer already sized for both parts. Example: a 3-byte
			// password gives 3 + 16 tag bytes, 31 bytes in all, which is 44 Base64 characters.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives back what encrypt stored with the same IMEI, and "" for anything it cannot read.
	 */
	public static String decrypt(String hash, String imei) {
		try {
			byte[] data = Base64.decode(hash, Base64.NO_WRAP);
			// Data no longer than the IV holds no ciphertext or tag, and the offsets below would
			// go out of range.
			if (data.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key(imei), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	private static SecretKeySpec key(String imei) throws GeneralSecurityException {
		// A null IMEI hashes as the text "null". Only the first 16 of the 32 digest bytes are
		// kept, which gives an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(imei).getBytes(UTF8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}

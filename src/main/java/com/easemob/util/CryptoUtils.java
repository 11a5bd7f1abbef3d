package com.easemob.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of message bodies as Base64 text, with the key every SDK shares.
 */
public class CryptoUtils {
	/**
	 * Sixteen bytes, an AES-128 key; both ends must hold the same bytes to read each other's
	 * messages.
	 */
	private static final byte[] KEY = "EaseMobChatKey16".getBytes();
	private Cipher encrypter;
	private Cipher decrypter;

	/**
	 * Mode 1, the one the SDK uses, is AES.
	 */
	public void init(int mode) {
		try {
			SecretKeySpec key = new SecretKeySpec(KEY, "AES");
			encrypter = Cipher.getInstance("AES/ECB/PKCS5Padding");
			encrypter.init(Cipher.ENCRYPT_MODE, key);
			decrypter = Cipher.getInstance("AES/ECB/PKCS5Padding");
			decrypter.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			// A setup failure becomes unchecked; until init succeeds, both ciphers stay null.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronized because a Cipher keeps state between calls and cannot be shared across threads.
	 */
	public synchronized String encryptBase64String(String text) throws Exception {
		// NO_WRAP keeps the Base64 text on one line, so it fits in a message body.
		return Base64.encodeToString(encrypter.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public synchronized String decryptBase64String(String text) throws Exception {
		return new String(decrypter.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}

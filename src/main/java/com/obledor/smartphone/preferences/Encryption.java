package com.obledor.smartphone.preferences;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for values kept in Storage. The AES key is the SHA-256 of the app's package name and
 * the preference key, so each key has its own cipher key. The stored text is Base64 of a random
 * 12-byte IV followed by the cipher text.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public String encrypt(String key, Context context, byte[] plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, context), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plain);

		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Throws if the text was not made by encrypt for the same key and app.
	 */
	public byte[] decrypt(String key, Context context, String stored) throws Exception {
		byte[] in = Base64.decode(stored, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key, context), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
		return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
	}

	private SecretKeySpec secretKey(String key, Context context) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(context.getPackageName().getBytes(Charset.forName("UTF-8")));
		digest.update((byte) 0);
		digest.update(key.getBytes(Charset.forName("UTF-8")));
		return new SecretKeySpec(digest.digest(), "AES");
	}
}

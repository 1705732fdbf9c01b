/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase, and passes
 * ciphertext around as uppercase hex. Both directions call deriveKey, which seeds a SHA1PRNG
 * SecureRandom with the passphrase bytes and hands it to a 128-bit KeyGenerator. Decryption only
 * reverses encryption if the same passphrase yields the same key bytes. encrypt hex-encodes the
 * cipher output with toHexString; decrypt parses two hex characters per byte before running the
 * cipher.
 */
package com.ixvivel.utils;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES算法工具类
 */
public final class AesUtils {
	/**
	 * AES加密，返回十六进制字符串
	 */
	public static String encrypt(final String key,String cleartext) 
			throws InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchProviderException, BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException {
		// The no-argument getBytes uses the platform default charset for both key and text, so
		// decrypt must run under the same charset to get the text back.
		byte[] rawKey = deriveKey(key.getBytes());
		byte[] result = cleartext.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		// "AES" with no mode or padding takes the provider's default transformation; decrypt asks
		// for the same string so the two sides agree.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		result = cipher.doFinal(result);
		return toHexString(result);
	}
	
	private static byte[] deriveKey(byte[] seed) 
			throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = null;
        if (Build.VERSION.SDK_INT >= 17) {
			// From SDK 17 on, the generator must come from the provider named "Crypto"; if it is
			// absent, getInstance throws NoSuchProviderException, which encrypt passes on and
			// decrypt catches.
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
		}
		// Seeding before any output is drawn is what ties the generated key to the passphrase.
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	/**
	 * AES解密，输入为十六进制字符串
	 */
	public static String decrypt(final String key,String encrypted) 
			throws InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchProviderException, BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey;
		try {
			// A missing provider makes decrypt return its input unchanged instead of throwing.
			rawKey = deriveKey(key.getBytes());
		} catch (NoSuchProviderException e) {
			// 没有Crypto提供者时无法解密，按原文返回
			return encrypted;
		}
		// Two hex characters make one byte and an odd trailing character is dropped, e.g. "ABC"
		// gives one byte 0xAB; byteValue keeps the low 8 bits, so "FF" becomes -1, and non-hex
		// text throws NumberFormatException.
		byte[] enc = new byte[encrypted.length()/2];
		for (int i = 0; i < enc.length; i++) {
			enc[i] = Integer.valueOf(
					encrypted.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] result = cipher.doFinal(enc);
		return new String(result);
	}

	/**
	 * Null gives ""; each byte becomes two digits, high nibble first, and the & 0x0f strips sign
	 * extension from the shift, e.g. byte -1 gives "FF".
	 */
	private static String toHexString(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			byte temp = buf[i];
			result.append(HEX.charAt((temp >> 4) & 0x0f)).append(HEX.charAt(temp & 0x0f));
		}
		return result.toString();
	}

	private static final String HEX = "0123456789ABCDEF";
}

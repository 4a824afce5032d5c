/*
 * Hashes a password by encoding it as UTF-8, running MD5 over the bytes and writing each of the 16
 * digest bytes as two lowercase hex digits.
 */
package com.pridatra.ibus.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密：发送和保存的都是MD5（32位小写十六进制），不是明文
 */
public class MakePassword {

	public MakePassword() {
	}

	public String getPwd(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a negative byte such as -1 into 255, so it prints as ff rather
				// than the sign-extended ffffffff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so the checked exception is rethrown
			// unchecked instead of being passed to callers.
			throw new IllegalStateException(e);
		}
	}
}

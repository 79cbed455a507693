/*
 * Hashes a string's UTF-8 bytes with MD5; null is hashed as an empty string, and if hashing fails
 * the decimal hashCode is returned instead.
 */
package com.belbelor.util;

import java.security.MessageDigest;

/** MD5 digest of a string as 32 lowercase hex digits. */
public class MD5 {

	public static String getMD5(String str) {
		if (str == null)
			str = "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(str.hashCode());
		}
	}
}

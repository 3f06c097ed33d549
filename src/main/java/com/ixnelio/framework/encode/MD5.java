/*
 * Hashes the text with the platform's MessageDigest and formats the digest as fixed-width hex.
 */
package com.ixnelio.framework.encode;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text as 32 lower-case hex digits.
 */
public class MD5 {

	public static String encode(String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			// Signum 1 keeps the value non-negative, and %032x puts back the leading zeros a small
			// digest would lose.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

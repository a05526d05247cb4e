/*
 * Turns strings into MD5 digests written as hex text.
 */
package com.melvarex.mozzo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/** Lower-case hex MD5 digest of the UTF-8 bytes of s. */
	public static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			// b & 0xff makes each byte unsigned so it gives two digits: -1 gives ff, and 16 bytes
			// give 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Java platforms must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}

package com.fenlerel.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of strings, for names that must be the same for the same text (cache keys).
 */
public class HashUtils
{
	/**
	 * The MD5 digest of the text's UTF-8 bytes, as a positive number.
	 */
	public static BigInteger hash(String text)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return new BigInteger(1, md5.digest(text.getBytes("UTF-8")));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}

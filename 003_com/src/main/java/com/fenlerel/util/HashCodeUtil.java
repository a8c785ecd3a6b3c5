/*
 * Combines values into one int hash by the rule 37 * seed + contribution. Each result is passed as
 * the seed of the next call. For example, seed 17 followed by true gives 37*17+1 = 630, and then 5
 * gives 37*630+5 = 23315.
 */
package com.fenlerel.util;

import java.lang.reflect.Array;

/**
 * Builds hash codes field by field: each call folds one value into the running seed.
 */
public class HashCodeUtil
{
	private static final int ODD_PRIME = 37;

	private static int first(int seed)
	{
		return ODD_PRIME * seed;
	}

	public static int hash(int seed, boolean value)
	{
		return first(seed) + (value ? 1 : 0);
	}

	public static int hash(int seed, char value)
	{
		return first(seed) + value;
	}

	public static int hash(int seed, int value)
	{
		return first(seed) + value;
	}

	public static int hash(int seed, long value)
	{
		return first(seed) + (int)(value ^ (value >>> 32));
	}

	public static int hash(int seed, float value)
	{
		return hash(seed, Float.floatToIntBits(value));
	}

	public static int hash(int seed, double value)
	{
		// Hashing the bit pattern makes 0.0 and -0.0 hash differently.
		return hash(seed, Double.doubleToLongBits(value));
	}

	/**
	 * An array is hashed element by element; null adds 0.
	 */
	public static int hash(int seed, Object value)
	{
		int result = seed;
		if (value == null)
		{
			result = hash(result, 0);
		}
		else if (!value.getClass().isArray())
		{
			result = hash(result, value.hashCode());
		}
		else
		{
			int length = Array.getLength(value);
			// An empty array returns the seed unchanged, while null still multiplies it by 37.
			// Elements come back boxed, so nested arrays recurse and primitive elements hash
			// through their wrapper.
			for (int i = 0; i < length; ++i)
				result = hash(result, Array.get(value, i));
		}
		return result;
	}

	public static int hashInt(int seed, int value)
	{
		return hash(seed, value);
	}

	public static int hashBoolean(int seed, boolean value)
	{
		return hash(seed, value);
	}

	public static int hashObject(int seed, Object value)
	{
		return hash(seed, value);
	}
}

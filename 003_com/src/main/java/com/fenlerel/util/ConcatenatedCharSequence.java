package com.fenlerel.util;

/**
 * Two character sequences read as one: the characters of first, then those of second. The parts
 * are read on each access, not copied.
 */
public class ConcatenatedCharSequence implements CharSequence
{
	private final CharSequence first;
	private final CharSequence second;

	public ConcatenatedCharSequence(CharSequence first, CharSequence second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public int length()
	{
		return first.length() + second.length();
	}

	@Override
	public char charAt(int index)
	{
		int firstLength = first.length();
		return index < firstLength ? first.charAt(index) : second.charAt(index - firstLength);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return toString().substring(start, end);
	}

	@Override
	public String toString()
	{
		return new StringBuilder(length()).append(first).append(second).toString();
	}
}

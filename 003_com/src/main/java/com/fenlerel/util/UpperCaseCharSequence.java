/*
 * Upper-cases each character only when it is read, so the wrapped source is never changed.
 */
package com.fenlerel.util;

/**
 * Shows another character sequence in upper case, without copying it.
 */
public class UpperCaseCharSequence implements CharSequence
{
  private CharSequence source = "";

  public UpperCaseCharSequence()
  {
  }

  public UpperCaseCharSequence(CharSequence source)
  {
    set(source);
  }

  public void set(CharSequence source)
  {
    this.source = source == null ? "" : source;
  }

  @Override
  public int length()
  {
    return source.length();
  }

  @Override
  public char charAt(int index)
  {
    // Character.toUpperCase(char) maps one char to one char, so the length always equals the
    // source's; 'ß' stays 'ß'.
    return Character.toUpperCase(source.charAt(index));
  }

  @Override
  public CharSequence subSequence(int start, int end)
  {
    return new UpperCaseCharSequence(source.subSequence(start, end));
  }

  @Override
  public String toString()
  {
    // StringBuilder reads through charAt, so the string comes out upper-cased.
    return new StringBuilder(this).toString();
  }
}

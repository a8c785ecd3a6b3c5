package com.fenlerel.util;

/**
 * Decodes the base64 characters of a range of a character sequence. Characters outside the
 * alphabet (line breaks, spaces) are skipped; '=' ends the data.
 */
public final class Base64
{
  public static class Base64FormatException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public Base64FormatException(String message)
    {
      super(message);
    }
  }

  private static int valueOf(char c)
  {
    if (c >= 'A' && c <= 'Z')
      return c - 'A';
    if (c >= 'a' && c <= 'z')
      return c - 'a' + 26;
    if (c >= '0' && c <= '9')
      return c - '0' + 52;
    if (c == '+' || c == '-')
      return 62;
    if (c == '/' || c == '_')
      return 63;
    return -1;
  }

  /**
   * An upper bound of the number of bytes that the range decodes to.
   */
  public static int decodedLength(CharSequence value, int from, int to)
  {
    int count = 0;
    for (int i = from; i < to; i++)
    {
      char c = value.charAt(i);
      if (c == '=')
        break;
      if (valueOf(c) >= 0)
        count++;
    }
    return count * 3 / 4;
  }

  /**
   * Decodes the range into buffer and returns the number of bytes written. A single character left
   * over at the end is not valid base64.
   */
  public static int decode(CharSequence value, int from, int to, byte[] buffer) throws Base64FormatException
  {
    int bits = 0;
    int count = 0;
    int written = 0;
    for (int i = from; i < to; i++)
    {
      char c = value.charAt(i);
      if (c == '=')
        break;
      int v = valueOf(c);
      if (v < 0)
        continue;
      bits = (bits << 6) | v;
      count++;
      if (count == 4)
      {
        buffer[written++] = (byte) (bits >> 16);
        buffer[written++] = (byte) (bits >> 8);
        buffer[written++] = (byte) bits;
        bits = 0;
        count = 0;
      }
    }
    if (count == 1)
      throw new Base64FormatException("dangling base64 character");
    if (count == 2)
      buffer[written++] = (byte) (bits >> 4);
    else if (count == 3)
    {
      buffer[written++] = (byte) (bits >> 10);
      buffer[written++] = (byte) (bits >> 2);
    }
    return written;
  }

  /**
   * Decodes the whole sequence into buffer and returns the number of bytes written.
   */
  public static int decode(CharSequence value, byte[] buffer) throws Base64FormatException
  {
    return decode(value, 0, value.length(), buffer);
  }

  /**
   * Decodes the whole sequence.
   */
  public static byte[] decode(CharSequence value) throws Base64FormatException
  {
    byte[] buffer = new byte[decodedLength(value, 0, value.length())];
    int written = decode(value, 0, value.length(), buffer);
    if (written == buffer.length)
      return buffer;
    byte[] result = new byte[written];
    System.arraycopy(buffer, 0, result, 0, written);
    return result;
  }
}

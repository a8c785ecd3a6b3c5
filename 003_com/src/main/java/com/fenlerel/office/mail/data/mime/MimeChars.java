package com.fenlerel.office.mail.data.mime;

/**
 * Character classes of RFC 2045 header values, for bytes read from a header.
 */
public final class MimeChars
{
  private static final String SPECIALS = "()<>@,;:\\\"/[]?=";

  public static boolean isAscii(byte b)
  {
    return b >= 0;
  }

  public static boolean isControl(byte b)
  {
    return (b >= 0 && b < 32) || b == 127;
  }

  /**
   * A byte of a token: printable ASCII that is neither a space nor one of the specials.
   */
  public static boolean isAtomChar(byte b)
  {
    return isAscii(b) && !isControl(b) && b != ' ' && SPECIALS.indexOf(b) < 0;
  }
}

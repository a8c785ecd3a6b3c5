package com.fenlerel.office.mail.data.mime;

/**
 * Character classes of header values, for bytes read from a header. Atoms are RFC 2822 atoms
 * that also keep '.', so that file names and addresses stay whole.
 */
public final class MimeChars
{
  private static final String SPECIALS = "()<>[]:;@\\,\"";

  public static boolean isAscii(byte b)
  {
    return b >= 0;
  }

  public static boolean isControl(byte b)
  {
    return (b >= 0 && b < 32) || b == 127;
  }

  /**
   * A byte of an atom: printable ASCII that is neither a space nor one of the specials. The
   * parameter parser relies on '=' and '*' being part of the atom that holds the name.
   */
  public static boolean isAtomChar(byte b)
  {
    return isAscii(b) && !isControl(b) && b != ' ' && SPECIALS.indexOf(b) < 0;
  }
}

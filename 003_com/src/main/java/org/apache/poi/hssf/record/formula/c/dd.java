package org.apache.poi.hssf.record.formula.c;

/**
 * Parsing of A1-style references in text: sheet names, rows and columns. A parse reads from the
 * position held in a {@link b} and leaves there the first position after what it read and the
 * 1-based value it found.
 */
public final class dd {

  /**
   * The position in the text and the last value parsed.
   */
  public static class b {
    public int _index;
    public int akG;

    public b(int index) {
      _index = index;
    }

    public void clear() {
      _index = 0;
      akG = 0;
    }
  }

  private dd() {
  }

  /**
   * The position of the first character at or after position that is not whitespace.
   */
  public static int H(String s, int position) {
    int len = s.length();
    while (position < len && Character.isWhitespace(s.charAt(position))) {
      ++position;
    }
    return position;
  }

  private static boolean isValidSheetNameChar(char character) {
    switch (character) {
      case '\\':
      case '[':
      case ']':
      case '*':
      case '/':
      case '?':
      case ':':
        return false;
      default:
        return true;
    }
  }

  /**
   * The unquoted sheet name from begin (inclusive) to end (exclusive), or null when a character
   * may not stand there.
   */
  public static String h(String from, int begin, int end) {
    for (int i = begin; i < end; ++i) {
      char c = from.charAt(i);
      if (c == '\'' || Character.isWhitespace(c) || !isValidSheetNameChar(c)) {
        return null;
      }
    }
    return from.substring(begin, end);
  }

  /**
   * The quoted sheet name from begin (inclusive) to end (exclusive), with doubled quotes made
   * single, or null when it is malformed.
   */
  public static String i(String from, int begin, int end) {
    StringBuilder builder = null;
    int prev = begin;
    for (int i = begin; i < end; ++i) {
      char c = from.charAt(i);
      if (!isValidSheetNameChar(c)) {
        return null;
      }
      if (c == '\'') {
        if (++i == end) {
          return null;
        }
        if (from.charAt(i) != '\'') {
          return null;
        }
        if (builder == null) {
          builder = new StringBuilder(end - begin);
        }
        builder.append(from, prev, i);
        prev = i + 1;
      }
    }
    if (builder == null) {
      return from.substring(begin, end);
    }
    if (prev < end) {
      builder.append(from, prev, end);
    }
    return builder.toString();
  }

  /**
   * Parses the row part of a reference: an optional '$' and one or more digits. On success the
   * state holds the 1-based row and the position after it.
   */
  public static boolean e(String from, b state) {
    int pos = state._index;
    int len = from.length();
    if (pos < len && from.charAt(pos) == '$') {
      ++pos;
    }
    int value = 0;
    int i;
    for (i = pos; i < len; ++i) {
      char c = from.charAt(i);
      if (!Character.isDigit(c)) {
        break;
      }
      value = value * 10 + Character.getNumericValue(c);
    }
    if (value < 1) {
      return false;
    }
    state._index = i;
    state.akG = value;
    return true;
  }

  /**
   * Parses the column part of a reference: an optional '$' and one or more letters. On success
   * the state holds the 1-based column and the position after it.
   */
  public static boolean b(String from, b state) {
    int pos = state._index;
    int len = from.length();
    if (pos < len && from.charAt(pos) == '$') {
      ++pos;
    }
    int value = 0;
    int i;
    for (i = pos; i < len; ++i) {
      char c = from.charAt(i);
      int letter;
      if ('A' <= c && c <= 'Z') {
        letter = c - 'A' + 1;
      } else if ('a' <= c && c <= 'z') {
        letter = c - 'a' + 1;
      } else {
        break;
      }
      value = value * 26 + letter;
    }
    if (value < 1) {
      return false;
    }
    state._index = i;
    state.akG = value;
    return true;
  }
}

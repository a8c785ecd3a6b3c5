package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.ss.formula.ad;
import org.apache.poi.ss.formula.f;

/**
 * Evaluates the cell referenced by a text argument in A1 or R1C1 notation,
 * optionally prefixed with a sheet name.
 */
public final class dd implements cj {
  /**
   * Packs a position (high 32 bits) and a value (low 32 bits) into one long so a parser can return
   * both; pack(3, 27) is 3 * 2^32 + 27. With both parts non-negative the result is non-negative,
   * which keeps -1 free to mean failure.
   */
  public static long pack(int index, int len) {
    return (long) index << 32 | len;
  }

  /**
   * Arithmetic shift recovers the high half, the position; getIndex(pack(3, 27)) is 3.
   */
  public static int getIndex(long position) {
    return (int) (position >> 32);
  }

  /**
   * Masks off the high half to recover the value; getLow(pack(3, 27)) is 27.
   */
  public static int getLow(long position) {
    return (int)(position & ((1L << 32) - 1));
  }

  /**
   * Skips whitespace characters in the string, starting from position
   *
   * @param s  string to skip whitespace from
   * @param position  position to start skipping whitespace from
   * @return position of the first non-whitespace character
   */
  public static int skipWhitespace(String s, int position) {
    int len = s.length();
    while (position < len && Character.isWhitespace(s.charAt(position))) {
      ++position;
    }
    return position;
  }

  /**
   * Checks a character against the characters that may not appear in a sheet name.
   * Quotation mark is not in the list, it is handled separately by the callers.
   *
   * @param character character to validate for being a valid character in a sheet name
   * @return true, if character can naturally appear in a sheet name, false otherwise
   */
  public static boolean isValidSheetNameChar(char character) {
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
   * Parses sheet name from the string referenced as unquoted name.
   *
   * @param from  input string
   * @param begin  position where sheet name begins (inclusive)
   * @param end  position where sheet name ends (exclusive)
   * @return parsed sheet name, null if sheet name is erroneous
   */
  public static String parseUnquotedName(String from, int begin, int end) {
    for (int i = begin; i < end; ++i) {
      char c = from.charAt(i);
      // A quote or whitespace is not allowed in an unquoted name, so a name like "My Sheet" must
      // be quoted to be found.
      if (c == '\'' || Character.isWhitespace(c) || !isValidSheetNameChar(c)) {
        return null;
      }
    }
    return from.substring(begin, end);
  }

  /**
   * Parses sheet name from the string, referenced as quoted name.
   *
   * @param from  input string
   * @param begin  position where sheet name begins (inclusive)
   * @param end  position where sheet name ends (exclusive)
   * @return parsed sheet name, null if sheet name is erroneous
   */
  public static String parseQuotedName(String from, int begin, int end) {
    StringBuilder builder = null;
    int prev = begin;
    for (int i = begin; i < end; ++i) {
      char c = from.charAt(i);
      if (!isValidSheetNameChar(c)) {
        return null;
      }
      // Inside a quoted name a quote must be doubled; a lone quote, or a quote as the last
      // character, fails the whole name.
      if (c == '\'') {
        if (++i == end) {
          return null;
        }
        c = from.charAt(i);
        if (c != '\'') {
          return null;
        }
        if (builder == null) {
          builder = new StringBuilder(end - begin);
        }
        // Copies text up to and including the first quote of the pair and skips the second, so
        // "It''s" becomes "It's".
        builder.append(from, prev, i);
        prev = i + 1;
      }
    }

    // The builder exists only if a doubled quote was seen; otherwise the plain substring is the
    // name.
    if (builder == null) {
      return from.substring(begin, end);
    }
    if (prev < end) {
      builder.append(from, prev, end);
    }
    return builder.toString();
  }

  /**
   * Parses sheet ref part from the string, and produces it in the format
   * returned by {@link #pack(int, int)}
   *
   * @param from  input string
   * @param book associated workbook
   * @param begin  position where sheet name begins (inclusive)
   * @param currentSheet 0-based sheet index of current sheet
   * @return 0-based sheet index, packed with first position after sheet ref, -1
   * if couldn't unpack the index
   */
  public static long parseSheetRef(String from, org.apache.poi.ss.formula.j book, int begin, int currentSheet) {
    if (begin >= from.length()) {
      return -1;
    }
    // Only the first '!' separates sheet from cell; anything after it is left for the cell parser.
    int exclamation = from.indexOf('!', begin);
    if (exclamation < 0) {
      // With no '!' the position stays at begin and the current sheet is used. The position goes
      // in the high half and the sheet in the low half.
      return pack(begin, currentSheet);
    }
    else if (exclamation == begin) {
      // Empty sheet name
      return -1;
    }
    int exclusiveEnd;
    String sheetName;
    if (from.charAt(begin) != '\'') {
      sheetName = parseUnquotedName(from, begin, exclamation);
    }
    else {
      // A quoted name needs an opening quote, at least one character and a closing quote just
      // before '!'; "''!A1" fails here, "'a'!A1" passes.
      if (exclamation - 1 <= begin + 1 || from.charAt(exclamation - 1) != '\'') {
        return -1;
      }
      // Drops the surrounding quotes so that only the inner text is unescaped.
      begin = begin + 1;
      exclusiveEnd = exclamation - 1;
      sheetName = parseQuotedName(from, begin, exclusiveEnd);
    }
    if (sheetName == null) {
      return -1;
    }

    int sheetIndex = book.qW(sheetName);
    // A lookup result of -1 rejects the whole reference.
    if (sheetIndex == -1) {
      return -1;
    }
    else {
      // The cell part starts right after the '!'.
      return pack(exclamation + 1, sheetIndex);
    }
  }

  /**
   * Parses one or more digits and interprets them as a 1-based integer.
   *
   * @param from  input string
   * @param begin  position where the number begins
   * @return value of the number in the packed form, or -1 if
   * couldn't parse a number
   */
  public static long parseDigits(String from, int begin) {
    int len = from.length();
    if (begin >= len) {
      return -1;
    }
    int ret = 0;
    int i;
    for (i = begin; i < len; ++i) {
      char c = from.charAt(i);
      if (!Character.isDigit(c)) {
        break;
      }
      // Character.isDigit also accepts digits from other scripts, and getNumericValue supplies
      // their value.
      ret = ret * 10 + Character.getNumericValue(c);
    }
    // No digits, or only zeros, fails, because the numbers here are 1-based; "A0" is rejected.
    if (ret < 1) {
      return -1;
    }
    return pack(i, ret);
  }

  /**
   * Parses the row part of the A1-style cell reference, which is an optional
   * $ character, followed by mandatory one or more digits.
   *
   * @param from string to parse
   * @param begin  position where parsing starts
   * @return row in the packed form, see {@link #pack(int, int)}
   */
  public static long parseRowPart(String from, int begin) {
    if (begin >= from.length()) {
      return -1;
    }
    // A leading '$' is accepted and has no effect on the result.
    if (from.charAt(begin) == '$') {
      ++begin;
    }
    return parseDigits(from, begin);
  }

  /**
   * Decodes character in 1-based Latin A-Z or a-z representation to its numeric
   * value, starting from A = 1.
   * <table>
   * <tr><td>A</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>1</td></tr>
   * <tr><td>B</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>2</td></tr>
   * <tr><td>C</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>3</td></tr>
   * <tr><td colspan="3">...</td>
   * <tr><td>Z</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>26</td></tr>
   * <tr><td>a</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>1</td></tr>
   * <tr><td>b</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>2</td></tr>
   * <tr><td>x</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>24</td></tr>
   * <tr><td colspan="3">...</td>
   * <tr><td>z</td><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>26</td></tr>
   * </table>
   *
   * @param c character to decode
   * @return decoded numeric value of the character, or -1 if invalid
   * character for such representation
   */
  public static int letterValue(char c) {
    if ('A' <= c && c <= 'Z') {
      return c - 'A' + 1;
    }
    else if ('a' <= c && c <= 'z') {
      return c - 'a' + 1;
    }
    else {
      return -1;
    }
  }

  /**
   * Parses A-Z or a-z letters, and parses them into corresponding number.
   *
   * @param from string to lookup the letters in
   * @param begin  position to start looking for the letters
   * @return 1-based value of letters in the packed form, or -1 if failed
   */
  public static long parseLetters(String from, int begin) {
    int len = from.length();
    if (begin >= len) {
      return -1;
    }
    int ret = 0;
    int i;
    for (i = begin; i < len; ++i) {
      int val = letterValue(from.charAt(i));
      if (val == -1) {
        break;
      }
      // Bijective base 26 with no zero digit: "A" = 1, "Z" = 26, "AA" = 1 * 26 + 1 = 27, "AZ" =
      // 52.
      ret = ret * 26 + val;
    }
    if (ret < 1) {
      return -1;
    }
    return pack(i, ret);
  }

  /**
   * Parses column part of A1-style cell reference, which consists of an optional
   * $ character, followed by one or more A-Z or a-z characters.
   *
   * @param from string to parse
   * @param begin  position where parsing starts
   * @return 1-based column number in the packed form, see {@link #pack(int, int)}
   */
  public static long parseColumnPart(String from, int begin) {
    if (begin >= from.length()) {
      return -1;
    }
    if (from.charAt(begin) == '$') {
      ++begin;
    }
    return parseLetters(from, begin);
  }

  /**
   * Parses row or column part of an R1C1-style reference, which is the given
   * letter in either case, followed by either one or more digits, or square
   * bracket followed by one or more digit, which is again followed by a closing
   * bracket. A bracketed number is an offset from the formula cell.
   *
   * @param from string to parse
   * @param begin  position where parsing starts
   * @param origin 1-based row or column of the formula cell
   * @return 1-based digits in the packed form, see {@link #pack(int, int)}
   */
  public static long parseRowOrCol(String from, int begin, char uppercase, char lowercase, int origin) {
    // At least two characters are needed: the letter and one more.
    if (begin + 1 >= from.length()) {
      return -1;
    }
    final char c = from.charAt(begin);
    if (c != uppercase && c != lowercase) {
      return -1;
    }
    // A bracketed number counts from the formula cell, so R[2]C[3] in B2 gives row 4, column 5
    // (E4), while R2C3 is C2 anywhere. A sign inside the brackets fails the digit parse.
    boolean square = from.charAt(begin + 1) == '[';
    long next = parseDigits(from, square ? begin + 2 : begin + 1);
    if (next < 0) {
      return -1;
    }
    if (!square) {
      return next;
    }
    int lim = getIndex(next);
    if (lim >= from.length() || from.charAt(lim) != ']') {
      return -1;
    }
    // Moves past ']' and keeps the formula cell's position moved by the parsed number.
    return pack(lim + 1, origin + getLow(next));
  }

  public static class a {
    public int sheetIndex;
    public int _row;
    public int _col;

    public a(int sheetIndex, int row, int col) {
      this.sheetIndex = sheetIndex;
      this._row = row;
      this._col = col;
    }
  }

  /**
   * Tries to parse cell reference, either in A1 or R1C1 format, with the
   * R and C letters accepted in either case. Will return
   * null if cannot fully parse the cell reference string.
   *
   * @param from string to parse for cell reference
   * @param book associated workbook
   * @param currentSheet current 0-based sheet index
   * @param a1Style true for A1 notation, false for R1C1 notation
   * @param srcRow 0-based row of the formula cell
   * @param srcCol 0-based column of the formula cell
   * @return cell reference parsed from the string, or null if couldn't correctly
   * parse the string
   */
  public static a parseCellRef(String from, org.apache.poi.ss.formula.j book, int currentSheet,
                                      boolean a1Style, int srcRow, int srcCol) {
    int len = from.length();
    // The shortest reference, such as "A1", has two characters.
    if (len < 2) {
      return null;
    }
    if (from.charAt(0) == '[') {
      // References starting with a bracket are rejected.
      return null;
    }

    long parsed = parseSheetRef(from, book, 0, currentSheet);
    if (parsed < 0) {
      return null;
    }

    int position = getIndex(parsed);
    int sheetIndex = getLow(parsed);

    // Skip whitespace only after a sheet ref
    if (position > 0) {
      // The position is 0 only when there is no sheet prefix, so leading whitespace then fails the
      // parse.
      position = skipWhitespace(from, position);
    }

    int col;
    int row;
    long position1, position2;
    position1 = a1Style ? parseColumnPart(from, position) : parseRowOrCol(from, position, 'R', 'r', srcRow + 1);
    if (position1 < 0) {
      return null;
    }
    position2 = a1Style ? parseRowPart(from, getIndex(position1)) : parseRowOrCol(from, getIndex(position1), 'C', 'c', srcCol + 1);
    if (position2 < 0) {
      return null;
    }
    // A1 gives the column first and R1C1 gives the row first; both values are still 1-based here.
    if (a1Style) {
      col = getLow(position1);
      row = getLow(position2);
    }
    else {
      row = getLow(position1);
      col = getLow(position2);
    }

    position = getIndex(position2);
    // Position after skipping past should be at end of input
    if (skipWhitespace(from, position) < len) {
      return null;
    }

    return new a(sheetIndex, row, col);
  }

  /**
   * Sheet, row and column must all match.
   */
  public static boolean isCellAt(a cellRef, int sheetIndex, int srcRow, int srcCol) {
    return cellRef.sheetIndex == sheetIndex && cellRef._row == srcRow && cellRef._col == srcCol;
  }

  @Override
  public ao a(k[] args, org.apache.poi.ss.formula.j book,
                                    ad evaluator, org.apache.poi.ss.formula.i context, int srcSheetIndex, int srcRow, short srcCol) {

    try {
      int numArgs = args.length;
      if (numArgs == 0) {
        return org.apache.poi.hssf.record.formula.eval.j.ftg;
      }

      boolean a1Style = true;
      switch (args.length) {
        case 1:
          break;
        case 2:
          // A second argument selects the notation; with one argument A1 is used.
          a1Style = hy.a(args[1], srcRow, srcCol, true);
          break;
        default:
          return org.apache.poi.hssf.record.formula.eval.j.ftc;
      }

      String cellRef = hy.n(args[0], srcRow, srcCol);
      a parsed = parseCellRef(cellRef, book, srcSheetIndex, a1Style, srcRow, srcCol);
      if (parsed == null) {
        return org.apache.poi.hssf.record.formula.eval.j.ftd;
      }
      // Converts to 0-based before the range checks, so "A1" becomes row 0, column 0. The limits
      // allow 0-based rows up to 65535 and columns up to 4095.
      if (--parsed._row < 0) {
        return org.apache.poi.hssf.record.formula.eval.j.ftd;
      }
      if (parsed._row > 0xFFFF) {
        return org.apache.poi.hssf.record.formula.eval.j.ftd;
      }
      if (--parsed._col < 0) {
        return org.apache.poi.hssf.record.formula.eval.j.ftd;
      }
      if (parsed._col > 4095) {
        return org.apache.poi.hssf.record.formula.eval.j.ftd;
      }
      // A reference to the formula's own cell gives an error value, so the cell is never evaluated
      // from inside itself.
      if (isCellAt(parsed, srcSheetIndex, srcRow, srcCol)) {
        return org.apache.poi.hssf.record.formula.eval.j.fti;
      }

      f cell = book.KQ(parsed.sheetIndex).gv(parsed._row, parsed._col);
      if (cell == null) {
        // A cell that does not exist gives this value instead of an evaluation.
        return org.apache.poi.hssf.record.formula.eval.e.fsV;
      }

      return evaluator.a(cell, parsed.sheetIndex, parsed._row, parsed._col, context);
    }
    catch (EvaluationException e) {
      return e.bMY();
    }
    catch (OutOfMemoryError | StackOverflowError e) {
      // Running out of memory or stack has its own result; any other throwable gives j.ftc.
      return ak.ftt;
    }
    catch (Throwable t) {
      return org.apache.poi.hssf.record.formula.eval.j.ftc;
    }
  }
}

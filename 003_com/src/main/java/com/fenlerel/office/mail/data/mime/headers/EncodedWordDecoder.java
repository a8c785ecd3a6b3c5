/*
 * Decodes MIME encoded-words found in header values. The shared pattern splits each word into
 * charset, encoding and text. decodeMatch then picks Base64 or "Q" decoding by the encoding
 * letter, writes the bytes into a reused static buffer and builds a String in the named charset.
 * decodeIfWhole accepts only a value that is exactly one word. decodeAll replaces each word that
 * has blanks or the value's ends on both sides. Both the compiled pattern and the byte buffer are
 * held through weak references, so the garbage collector may drop them and they are rebuilt on
 * demand.
 */
package com.fenlerel.office.mail.data.mime.headers;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes MIME encoded-words ("=?charset?encoding?text?=").
 */
final class EncodedWordDecoder {
    // cached buffer used for character decoding
    private static WeakReference<byte[]> cachedBuffer;
    // the instance is cached in order to avoid recompilation for
    // each call to the decoding method
    private static WeakReference<Pattern> cachedPattern;


    /**
     * Gets the regular expression pattern used for extracting encoded-word
     * parts.
     */
    private static Pattern encodedWordPattern() {
        Pattern p;

        if (cachedPattern == null)
            p = null;
        else
            p = cachedPattern.get();

        // The pattern is compiled when it was never built or was reclaimed. Group 1 stops before
        // any '*', so a suffix such as "*en" after the charset is matched by the lazy part and
        // left out of the charset name.
        if (p == null) {
            // "=?"
            // charset     group 1
            // "?"
            // transf.     group 2
            // "?"
            // val         group 3
            // "?="
            p = Pattern.compile("=\\?([^*? \\x09]+)[^ \\x09]*?\\?([^ \\x09]+?)\\?([^ \\x09]+?)\\?=");
            cachedPattern = new WeakReference<Pattern>(p);
        }

        return p;
    }

    /**
     * Decodes using "Q" transformation.
     */
    private static CharSequence decodeQuoted(CharSequence value, int from, int to, String charset)
            throws Exception {
        // A buffer of to - from bytes is always enough, because each input char gives at most one
        // byte and "=XY" gives one byte for three chars.
        final byte[] bytes = obtainBuffer(to - from);

        int k = 0;
        for (int i = from; i < to; ++i) {
            final byte b;
            final char chi = value.charAt(i);
            switch (chi) {
                case '_':
                    b = ' ';
                    break;

                // The two chars after '=' are read as hex, so "=41" gives (4 << 4) | 1 = 0x41. If
                // the escape is cut short, the next char is '?' from the closing "?=" and hexDigit
                // throws.
                case '=':
                    b = (byte) ((hexDigit(value.charAt(++i)) << 4) |
                            hexDigit(value.charAt(++i)));
                    break;

                default:
                    // Other chars are cast to byte, which keeps only their low 8 bits.
                    b = (byte) chi;
                    break;
            }
            bytes[k++] = b;
        }

        // Only the first k bytes are used, since the buffer may be longer and hold bytes from
        // earlier calls. An unknown charset throws here and is caught in decodeMatch.
        return new String(bytes, /*offset*/0, k, charset);
    }

    /**
     * Decodes one matched encoded-word, or returns null on failure or if
     * it is not of the "B" or "Q" encoding.
     */
    private static CharSequence decodeMatch(CharSequence val, MatchResult m) {
        CharSequence result;

        try {
            // Only the first char of group 2 selects the encoding, so a group such as "Bx" is
            // still decoded as Base64.
            char enc = val.charAt(m.start(2));
            String charset = val.subSequence(m.start(1), m.end(1)).toString();
            int from = m.start(3);
            int to = m.end(3);
            switch (enc) {
                case 'B':
                case 'b':
                    result = decodeBase64(val, from, to, charset);
                    break;

                case 'Q':
                case 'q':
                    result = decodeQuoted(val, from, to, charset);
                    break;

                default:
                    result = null;
            }
        } catch (Exception e) {
            if (DebugFlags.DEBUG)
                e.printStackTrace();

            // Any decoding failure gives null, so callers keep the original text of the word.
            result = null;
        }

        return result;
    }

    /**
     * Decodes using the "B" transformation.
     */
    private static CharSequence decodeBase64(CharSequence value, final int from, final int to,
            final String charset)
            throws Base64.Base64FormatException, UnsupportedEncodingException {

        final int bufLen = Base64.decodedLength(value, from, to);
        final byte[] buffer = obtainBuffer(bufLen);
        // The returned count, not bufLen, bounds the String, because the shared buffer may be
        // larger than the decoded data.
        final int written = Base64.decode(value, from, to, buffer);
        return new String(buffer, /*offset*/0, written, charset);
    }

    /**
     * Gets a re-usable byte buffer of at least the given length.
     */
    private static byte[] obtainBuffer(int minLen) {
        byte[] buffer;
        if (cachedBuffer == null)
            buffer = null;
        else
            buffer = cachedBuffer.get();

        // The cached buffer is replaced only when it was reclaimed or is too short. It is never
        // smaller than 69 bytes, so short words keep reusing one array.
        if (buffer == null || buffer.length < minLen) {
            buffer = new byte[minLen < 69 ? 69 : minLen];
            cachedBuffer = new WeakReference<byte[]>(buffer);
        }

        return buffer;
    }

    /**
     * Decodes the value if it is exactly one encoded word, else returns null.
     */
    static CharSequence decodeIfWhole(CharSequence val) {
        final Matcher m = encodedWordPattern().matcher(val);
        // Only the first match is checked, and it must span the whole value. A failed decode also
        // returns null.
        return m.find() && m.start() == 0 && m.end() == val.length()
                ? decodeMatch(val, m) : null;
    }

    /**
     * Decodes all blank-delimited encoded words in the value.
     */
    static CharSequence decodeAll(CharSequence val) {
        CharSequence result;
        if (val != null) {
            int end = 0;
            StringBuilder buffer = null;
            final Matcher m = encodedWordPattern().matcher(val);
            while (m.find()) {
                // A word is decoded only if its start is at index 0 or after a blank, and its end
                // is at the value's end or before a blank.
                boolean trailing = true;

                final int start = m.start();
                if (start != 0) {
                    switch (val.charAt(start - 1)) {
                        case ' ':
                        case '\t':
                            // the word is preceded by LWS, proceed
                            break;

                        default:
                            trailing = false;
                    }
                }

                if (trailing) {
                    final int newEnd = m.end();
                    if (newEnd != val.length()) {
                        switch (val.charAt(newEnd)) {
                            case ' ':
                            case '\t':
                                // the word is followed by LWS, proceed
                                break;

                            default:
                                trailing = false;
                        }
                    }

                    if (trailing) {
                        final CharSequence decoded = decodeMatch(val, m);
                        // A word that fails to decode is skipped, and its text is later copied
                        // unchanged along with the text around it.
                        if (decoded != null) {

                            final boolean noAppend;
                            if (buffer != null) {
                                boolean blanks = true;
                                // The chars at end and start - 1 are known blanks, so only those
                                // between them are checked. For "=?a?Q?x?= =?a?Q?y?=", end = 9 and
                                // start = 10, the loop is empty, and the result is "xy" with the
                                // blank dropped.
                                for (int i = end + 1; i < start - 1; ++i) {
                                    switch (val.charAt(i)) {
                                        case ' ':
                                        case '\t':
                                            // still only LWS blanks here
                                            break;

                                        default:
                                            blanks = false;
                                            break;
                                    }

                                    if (!blanks)
                                        break;
                                }

                                noAppend = blanks;
                            } else {
                                // The builder is created at the first decoded word. With noAppend
                                // false, all text before that word is copied, starting at end = 0.
                                buffer = new StringBuilder(val.length());
                                noAppend = false;
                            }

                            if (!noAppend)
                                buffer.append(val, end, start);
                            buffer.append(decoded);
                            // end is where copying of undecoded text resumes on the next word or
                            // for the tail.
                            end = newEnd;
                        }
                    }
                }
            }
            if (buffer != null)
                buffer.append(val, end, val.length());
            // When nothing was decoded, the same val object is returned unchanged.
            result = buffer != null ? buffer : val;
        } else
            result = null;

        return result;
    }

    /**
     * Gets the value of an hex digit (throws on failure).
     */
    private static int hexDigit(char ch) throws Exception {
        int result;
        // Upper and lower case hex letters are both accepted. Any other char throws, which
        // decodeMatch turns into a null result.
        if ('A' <= ch && ch <= 'F')
            result = (((int) ch) - ((int) 'A')) + 10;
        else if ('a' <= ch && ch <= 'f')
            result = (((int) ch) - ((int) 'a')) + 10;
        else if ('0' <= ch && ch <= '9')
            result = ((int) ch) - ((int) '0');
        else
            throw new Exception();

        return result;
    }
}

package com.fenlerel.office.mail.data.mime.headers;

import android.util.SparseArray;

import com.fenlerel.office.util.BoxHost;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.util.TextSearch;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses the parameter section of a MIME header depending on the
 * "charset and language information in header field parameters"
 * spec.
 */
final class HeaderParamParser {
    /**
     * Receives the extracted parameter values. The keys are the names of
     * the parameters with the "*" and index suffixes stripped off.
     */
    interface ValueListener {
        void onBytes(String key, byte[] bytes);
        void onText(String key, String str);
    }

    /**
     * State machine state constants.
     */
    private static final int STATE_PARAM_NAME  = 0;
    /**
     * Keep these values consecutive and in this order: parseEncodingMarker advances with state++,
     * which moves STATE_INDEX to STATE_ENC_MARKER and STATE_BEFORE_VAL to STATE_PARAM_VALUE.
     */
    private static final int STATE_INDEX       = 1;
    private static final int STATE_ENC_MARKER  = 2;
    private static final int STATE_BEFORE_VAL  = 3;
    private static final int STATE_PARAM_VALUE = 4;
    private static final int STATE_AFTER_EQUALS = 5;


    /**
     * One numbered piece of a split parameter. encoded records whether its text still needs
     * percent-decoding and, for the first piece, still starts with "charset'language'".
     */
    private static class Segment {
        private String text;
        private boolean encoded;
    }

    // char -> byte decoding buffer
    private ByteArrayOutputStream decodeBuffer;
    // string builder for composing complete values
    private StringBuilder textBuffer = new StringBuilder();

    private ValueListener listener;
    private int state = STATE_PARAM_NAME;
    // indexed segments are collected here before the end() method is called
    TreeMap<String, SparseArray<Segment>> segmentsByName;
    // the current param name - used when in a parameter is not split into
    // segments, or when processing a multi-segment parameter
    private String currentName = null;
    // true if the current segment will need processing before being appended
    // to the list of segments for its param name, false otherwise
    private boolean encoded = false;
    // the current segment index
    private int index = -1;


    HeaderParamParser(ValueListener listener) {
        this.listener = listener;
    }

    /**
     * Called after a complete value is processed.
     */
    private void resetState() {
        state = STATE_PARAM_NAME;
        currentName = null;
        encoded = false;
        index = -1;
    }

    /**
     * Clears the text buffer.
     */
    private void clearTextBuffer() {
        textBuffer.delete(0, textBuffer.length());
    }

    /**
     * Gets the charset of a "charset'language'value" string, or null if there
     * are no two quotes; outIdx receives the position where the value starts.
     */
    private String extractCharset(CharSequence val, int from, IntRef outIdx) {
        String result;

        if (outIdx != null)
            outIdx._value = from;

        // Example: "utf-8'en'a%20b" read from 0 yields "utf-8" with outIdx 9. The language between
        // the quotes is skipped and not returned. With fewer than two quotes, outIdx stays at
        // from.
        int next = android.text.TextUtils.indexOf(val, '\'', from);
        if (next >= 0) {
            int end = android.text.TextUtils.indexOf(val, '\'', next + 1);
            if (end >= 0) {
                result = substringRange(val, from, next);
                if (outIdx != null)
                    outIdx._value = end + 1;

            } else
                result = null;

        } else
            result = null;

        return result;
    }

    /**
     * Analyzes the state of an expected parameterName to find if it includes
     * an encoding and segment index after the base parameter name.
     */
    private void parseParameterName(Tokenizer.EventType eventType, CharSequence val) {
        if (eventType != Tokenizer.EventType.DELIMITER && val.length() > 0) {

            // the parameter name ends at the first '*' or '='
            int off = TextSearch.indexOf(val, "*=", /*fromIndex=*/0);
            // This token has no marker, so the whole token is the name. The '*' or '=' is expected
            // in a later token.
            if (off < 0) {
                this.currentName = substringFrom(val, 0);
                this.state = STATE_INDEX;
            } else {
                // A token that starts with '*' or '=' carries no name. It is ignored and the state
                // stays at STATE_PARAM_NAME.
                if (off > 0) {
                    this.currentName = substringRange(val, 0, off);
                    this.state = STATE_INDEX;
                    this.parseEncodingMarker(eventType, val, off);
                }
            }
        }
    }

    /**
     * Looks for the next '*' or '='. A '*' introduces either a segment index
     * or, after an index, the encoding marker; a '=' starts the value.
     */
    private void parseEncodingMarker(Tokenizer.EventType eventType, CharSequence val, int from) {
        if (eventType != Tokenizer.EventType.DELIMITER && val.length() > from) {

            int off = TextSearch.indexOf(val, "*=", /*fromIndex=*/ from);
            if (off >= 0) {

                if (val.charAt(off) == '*') {

                    // A '*' after a segment index is the encoding marker, as in "name*0*=". A '*'
                    // right after the name may still be followed by an index, so that case goes to
                    // STATE_ENC_MARKER without marking anything.
                    this.encoded = this.state == STATE_BEFORE_VAL;
                    this.state++;

                    // Example: "title*0*=" passes here twice. The first '*' leads to parsing index
                    // 0, and the second sets encoded and looks for '='.
                    if (this.encoded)
                        parseAfterEquals(eventType, val, off + 1);
                    else
                        parseSegmentIndexOrName(eventType, val, off + 1);

                } else
                    parseAfterEquals(eventType, val, off);
            }
        }
    }

    /**
     * Stores the current segment value when considered necessary.
     */
    private void storeSegment(CharSequence val, int from) {
        if (this.segmentsByName == null)
            this.segmentsByName = new TreeMap<String, SparseArray<Segment>>();

        // Segments wait here until end() because their indexes may come in any order. SparseArray
        // keeps its keys sorted, so valueAt() later walks them in index order.
        SparseArray<Segment> segments = this.segmentsByName.get(this.currentName);
        if (segments == null) {
            segments = new SparseArray<Segment>();
            this.segmentsByName.put(this.currentName, segments);
        }

        final Segment seg = new Segment();
        seg.text = substringFrom(val, from);
        seg.encoded = encoded;
        // A repeated index replaces the earlier segment.
        segments.put(this.index, seg);
    }


    /**
     * Writes val from 'from' onward as bytes, turning "%XX" into one byte. Every other char goes
     * through ByteArrayOutputStream.write, which keeps only its low 8 bits.
     */
    private static void writePercentDecoded(CharSequence val, int from, final ByteArrayOutputStream os) {
        for (int i = from, n = val.length(); i < n; ++i) {
            char ch = val.charAt(i);

            boolean hexEncoded;
            // Both hex chars must exist. A trailing '%' or "%X", or a pair that hexToByte rejects
            // by throwing, is written as is.
            if (ch == '%' && i + 2 < n) {
                try {
                    os.write(BoxHost.hexToByte(val.charAt(i + 1), val.charAt(i + 2)));
                    i += 2;
                    hexEncoded = true;
                } catch (Exception e) {
                    hexEncoded = false;
                }
            } else
                hexEncoded = false;

            if (!hexEncoded)
                os.write(ch);
        }
    }

    /**
     * Joins the segments as they are and notifies the listener about the value.
     */
    private void emitPlainValue(Map.Entry<String, SparseArray<Segment>> allSegs) {
        // Joins the raw texts without percent-decoding and without removing a charset prefix.
        // end() also falls back to this when the charset is rejected.
        final SparseArray<Segment> segments = allSegs.getValue();

        clearTextBuffer();
        final StringBuilder text = textBuffer;
        text.ensureCapacity(totalLength(segments));
        for (int k = 0, m = segments.size(); k < m; ++k)
            text.append(segments.valueAt(k).text);

        this.listener.onText(allSegs.getKey(), text.toString());

        clearTextBuffer();
    }

    /**
     * Decodes encoded segments into a single string already having its character
     * set specified and notifies the listener about the value in UNICODE format.
     */
    private void emitDecodedValue(Map.Entry<String, SparseArray<Segment>> allSegs,
                                  String charset, int afterCharset) throws UnsupportedEncodingException {
        final SparseArray<Segment> segments = allSegs.getValue();

        clearTextBuffer();
        final StringBuilder text = textBuffer;
        text.ensureCapacity(totalLength(segments));

        for (int k = 0, m = segments.size(); k < m; ++k) {
            final Segment seg = segments.valueAt(k);
            final String segText = seg.text;
            final String decText;
            // Only the first segment carries the "charset'language'" prefix, so afterCharset
            // applies to k == 0 alone. Unencoded segments are appended verbatim. new String throws
            // for an unknown charset, and end() catches that.
            if (seg.encoded)
                decText = new String(decodeToBytes(segText, k == 0 ? afterCharset : 0), charset);
            else
                decText = segText;

            text.append(decText);
        }

        this.listener.onText(allSegs.getKey(), text.toString());

        clearTextBuffer();
    }

    /**
     * Sum of the raw text lengths. It is an upper bound for the decoded size, since "%XX" shrinks
     * to one byte.
     */
    private static int totalLength(SparseArray<Segment> segments) {
        int sum = 0;
        for (int i = segments.size(); i > 0;)
            sum += segments.valueAt(--i).text.length();
        return sum;
    }

    /**
     * Generates an header param value based on a segment's text and encoding flag.
     */
    private Object decodeValue(CharSequence val, int from) {
        // Returns a String when a charset is named and a byte[] when the charset is empty
        // ("''..."). With no "charset'language'" prefix, it returns the raw text from 'from'
        // without percent-decoding. A charset that new String rejects falls back to the undecoded
        // text after the prefix.
        Object rval;
        final IntRef afterCharset = new IntRef();
        final String charset = extractCharset(val, from, afterCharset);
        if (charset == null) {
            rval = substringFrom(val, afterCharset._value);

        } else {
            final byte[] bytes = decodeToBytes(val, afterCharset._value);
            if (charset.length() > 0) {
                try {
                    rval = new String(bytes, 0, bytes.length, charset);
                } catch (Exception ignored) {
                    rval = substringFrom(val, afterCharset._value);
                }
            } else
                rval = bytes;
        }

        return rval;
    }

    /**
     * Analyzes the state of the current segment to find if does have a value
     * and if it does, start decoding it and clears the current state so that
     * new parameters or segments can be processed.
     */
    private void parseAfterEquals(Tokenizer.EventType eventType, CharSequence val, int from) {
        // If this token has no '=', the state stays unchanged and the next token is searched from
        // its start.
        final int i = android.text.TextUtils.indexOf(val, '=', from);
        if (i >= 0) {
            this.state = STATE_AFTER_EQUALS;
            emitValue(eventType, val, i + 1);
        }
    }

    /**
     * Decodes full binary characters into a single byte array and notifies
     * the listener about it.
     */
    private void emitBytesValue(Map.Entry<String, SparseArray<Segment>> allSegs) {
        final SparseArray<Segment> segments = allSegs.getValue();

        // decodeBuffer is shared with decodeToBytes. toByteArray gives the listener its own array,
        // so reusing the buffer later leaves that result unchanged.
        if (decodeBuffer == null)
            decodeBuffer = new ByteArrayOutputStream(totalLength(segments));
        else
            decodeBuffer.reset();
        final ByteArrayOutputStream os = decodeBuffer;

        final IntRef afterCharset = new IntRef();
        extractCharset(segments.valueAt(0).text, 0, afterCharset);
        for (int k = 0, n = segments.size(); k < n; ++k)
            writePercentDecoded(segments.valueAt(k).text, k == 0 ? afterCharset._value : 0, os);

        this.listener.onBytes(allSegs.getKey(), os.toByteArray());
    }

    /**
     * Analyzes the current segment to find if it does have an index
     * specifier, and if not marks the value as encoded and looks for the '='.
     */
    private void parseSegmentIndexOrName(Tokenizer.EventType eventType,
            CharSequence val, int from) {
        // This follows a '*' after the name. A digit starts a segment index. Anything else means
        // the '*' was the encoding marker of an unsplit parameter, as in "name*=". An empty
        // remainder waits for the next token in STATE_ENC_MARKER.
        if (val.length() > from) {
            final char ch = val.charAt(from);
            if ('0' <= ch && ch <= '9')
                parseSegmentIndex(eventType, val, from);
            else {
                this.encoded = true;
                this.state = STATE_PARAM_VALUE;
                parseAfterEquals(eventType, val, from);
            }
        }
    }

    /**
     * Gets a buffer for percent-escape-decoding and uses it to get a
     * decoded value as a single array of bytes.
     */
    private byte[] decodeToBytes(CharSequence val, int from) {
        // The capacity only matters when the buffer is first created; later calls reset and reuse
        // it.
        if (decodeBuffer == null)
            decodeBuffer = new ByteArrayOutputStream(val.length() - from);
        else
            decodeBuffer.reset();
        final ByteArrayOutputStream os = decodeBuffer;

        writePercentDecoded(val, from, os);

        return os.toByteArray();
    }

    private String substringFrom(CharSequence val, int from) {
        return substringRange(val, from, val.length());
    }

    /**
     * Gets a substring; non-String sequences are copied via the text buffer.
     */
    private String substringRange(CharSequence val, int from, int to) {
        // textBuffer is shared and is cleared here before and after use. This must not run while
        // emitPlainValue or emitDecodedValue is composing a value in it.
        final String result;
        if (val instanceof String)
            result = ((String) val).substring(from, to);
        else {
            clearTextBuffer();
            textBuffer.append(val, from, to);
            result = textBuffer.toString();
            clearTextBuffer();
        }
        return result;
    }

    /**
     * Parses the decimal segment order number.
     */
    private void parseSegmentIndex(Tokenizer.EventType eventType, CharSequence value, int from) {
        // When the digits run to the end of the token, 'from' stays at the first digit. The marker
        // search then finds nothing in this token and resumes with the next one.
        this.index = 0;
        for (int i = from, n = value.length(); i < n; ++i) {
            final char ch = value.charAt(i);
            if ('0' <= ch && ch <= '9') {
                this.index *= 10;
                this.index += ((int) ch) - ((int) '0');
            } else {
                from = i;
                break;
            }
        }
        this.state = STATE_BEFORE_VAL;
        this.parseEncodingMarker(eventType, value, from);
    }

    /**
     * Checks the need to store a non-complete parameter segment and if not,
     * notifies the listener about its value as either an ASCII or encoded string.
     */
    private void emitValue(Tokenizer.EventType eventType, CharSequence val, int afterEquals) {
        // A delimiter, or nothing after '=', leaves the state at STATE_AFTER_EQUALS. The next
        // non-delimiter token is then taken whole as the value.
        if (eventType != Tokenizer.EventType.DELIMITER && val.length() > afterEquals) {
            // index < 0 means the name had no segment number, so the value is complete and is sent
            // now. Numbered segments wait for end().
            if (this.index < 0) {
               if (this.encoded) {
                   final Object value = decodeValue(val, afterEquals);
                   if (value instanceof String)
                       this.listener.onText(this.currentName, (String) value);
                   else
                       this.listener.onBytes(this.currentName, (byte[]) value);

               } else
                    this.listener.onText(this.currentName, substringFrom(val, afterEquals));

            } else
                storeSegment(val, afterEquals);

            // Reset only after a value was taken, so the next token starts a new parameter name
            // with index -1 and encoded false.
            resetState();
        }
    }

    /**
     * Consumes an interesting token and moves the internal state machine accordingly.
     */
    void consume(Tokenizer t) {
        final Tokenizer.EventType eventType = t.getEventType();
        final CharSequence val = t.getValue();

        // Each state resumes where the previous token stopped, so one parameter may be spread over
        // several tokens.
        switch (this.state) {
            case STATE_PARAM_NAME:
                parseParameterName(eventType, val);
                break;

            case STATE_INDEX:
            case STATE_BEFORE_VAL:
                parseEncodingMarker(eventType, val, 0);
                break;

            case STATE_ENC_MARKER:
                parseSegmentIndexOrName(eventType, val, 0);
                break;

            case STATE_PARAM_VALUE:
                parseAfterEquals(eventType, val, 0);
                break;

            case STATE_AFTER_EQUALS:
                emitValue(eventType, val, 0);
                break;
        }
    }

    /**
     * Builds complete header parameter values from their various segments and
     * notifies the listener about them.
     */
    void end() {
        if (this.segmentsByName != null) {
            for (Map.Entry<String, SparseArray<Segment>> allSegs : this.segmentsByName.entrySet()) {
                // valueAt(0) is the lowest index present, not necessarily index 0. Only its
                // encoded flag and charset decide how all segments of this name are joined.
                final Segment fs = allSegs.getValue().valueAt(0);

                IntRef afterCharset = new IntRef();
                final String charset;
                if (fs.encoded)
                    charset = extractCharset(fs.text, 0, afterCharset);
                else
                    charset = null;

                // An unencoded first segment, or no charset prefix, gives a raw join. An empty
                // charset gives bytes. Otherwise the segments are decoded, falling back to the raw
                // join if the charset is rejected.
                if (charset == null)
                    emitPlainValue(allSegs);

                else if (charset.length() <= 0)
                    emitBytesValue(allSegs);

                else
                    try {
                        emitDecodedValue(allSegs, charset, afterCharset._value);
                    } catch (Exception e) {
                        emitPlainValue(allSegs);
                    }
            }
        }
    }
}

package com.fenlerel.office.mail.data.mime.headers;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.mail.data.mime.MimeChars;
import com.fenlerel.util.ByteInput;

import java.io.EOFException;
import java.io.IOException;

/**
 * Tokenizes a header from an input (from the current position of the
 * input). Has the ability to unfold headers.
 *
 */
final class Tokenizer {
    /**
     * Header tokenizing event types.
     */
    static enum EventType {
        /**
         * NAME carries a header name. QUOTE carries a quoted string without its quotes. ATOM
         * carries a run of atom characters. DELIMITER carries one other ASCII character. END means
         * the input is used up.
         */
        NAME, QUOTE, ATOM, DELIMITER, END,
    }

    private EventType eventType;
    private StringBuilder buffer = new StringBuilder();
    private CharSequence value;
    private UnfoldingReader reader;

    /**
     * Private copy constructor.
     * <p/>
     * Creates a new instance of tokenizer using <code>tokenizer</code> as data
     * source.
     * <p/>
     * Creates identical internal states.
     */
    private Tokenizer(Tokenizer tokenizer) {
        // The buffer is not shared: the field initializer gives the copy its own, so only the
        // event and value carry over.
        eventType = tokenizer.eventType;
        value = tokenizer.value;
        reader = tokenizer.reader.copy();
    }

    /**
     * Constructor.
     * <p/>
     * Creates and initializes the tokenizer to read one complete header,
     * starting at the current position of <code>inputStream</code>.
     * <p/>
     * The parser will internally consume the stream until it reaches the end of
     * the header.
     */
    Tokenizer(ByteInput inputStream) throws IOException {
        reader = new UnfoldingReader(inputStream);
        // Starts on the first header name, or on END for empty input.
        eventType = EventType.NAME;
        readName();
    }

    /**
     * Clear the internal buffer.
     */
    private void clearBuffer() {
        buffer.delete(0, buffer.length());
    }

    /**
     * Read the next event from the input stream.
     */
    private void readNext() throws IOException {
        // Only NAME and ATOM are valid here. After skipping whitespace, next() leaves one of them
        // or END, and END never reaches this call.
        switch (eventType) {
            case NAME:
                readName();
                break;
            case ATOM:
                readAtom();
                break;
            default:
                assert (false);
                throw new RuntimeException();
        }
    }

    /**
     * Read atom.
     */
    private void readAtom() throws IOException {
        // Relies on a one-byte unread so that a non-quote byte still begins the atom.
        byte first = reader.readByte();
        if (first == '"') {
            readQuoted();
        } else {
            reader.unread(first);
            readAtomToken();
        }
    }

    /**
     * Read quoted string.
     */
    private void readQuoted() throws IOException {
        eventType = EventType.QUOTE;
        clearBuffer();

        boolean read = true;
        try {
            do {
                final byte b = reader.readByte();
                switch (b) {
                    // A backslash takes the next byte literally, so \" adds a quote without ending
                    // the string.
                    case '\\':
                        byte escaped = reader.readByte();
                        buffer.append((char) escaped);
                        break;
                    case '\n':
                        /*
                         * End of line. Unread it so that the tokenizer sees
                         * the line end when reading the next token; it is
                         * not part of the quoted string.
                         */
                        reader.unread(b);
                        read = false;
                        break;
                    case '"':
                        read = false;
                        break;
                    default:
                        buffer.append((char) b);
                        break;
                }
            } while (read);
        } catch (EOFException e) {
            /*
             * Reached the end of the stream prematurely, fall through.
             */
        }
        // An unterminated string at the end of input keeps what was read.
        value = buffer.toString();
    }

    /**
     * Read atom token.
     */
    private void readAtomToken() throws IOException {
        clearBuffer();
        try {
            byte c;
            // The first non-atom byte decides what happens. A non-ASCII byte means a corrupt file.
            // After atom text, the byte is unread to start the next token. With no atom text, it
            // becomes a one-character DELIMITER.
            while (MimeChars.isAtomChar(c = reader.readByte())) {
                buffer.append((char) c);
            }

            if (!MimeChars.isAscii(c)) {
                throw new FileCorruptedException();
            } else {
                if (buffer.length() > 0) {
                    reader.unread(c);
                } else {
                    eventType = EventType.DELIMITER;
                    buffer.append((char) c);
                }
            }
        } catch (EOFException e) {
            /*
             * End of input.
             */
        }
        // At the end of input the event stays ATOM, holding whatever was collected.
        value = buffer.toString();
    }

    /**
     * Read header name ("Content-Type").
     */
    private void readName() throws IOException {
        try {
            clearBuffer();
            byte b;
            while (true) {
                b = reader.readByte();

                /*
                 * Header names may not contain control characters, spaces
                 * or characters outside the accepted range.
                 */
                if (!MimeChars.isAscii(b) || MimeChars.isControl(b) || b == ' ') {
                    throw new FileCorruptedException();
                }

                /*
                 * A colon means end of name.
                 */
                if (b == ':') {
                    if (buffer.length() > 0) {
                        value = buffer.toString();
                    } else {
                        /*
                         * Header has zero length header name. These are not
                         * valid.
                         */
                        throw new FileCorruptedException();
                    }
                    break;
                } else {
                    buffer.append((char) b);
                }
            }
        } catch (EOFException e) {
            // Running out of input mid-name ends the header block, and the partial name is
            // dropped.
            eventType = EventType.END;
        }
    }

    /**
     * Consume whitespace and comments from the stream.
     * If whitespace is followed by other text, the next token has to be an atom.
     */
    private void skipFoldingWhitespace() throws IOException {
        try {
            // Defaults to ATOM. It becomes NAME at a line end, where a new header starts, or END
            // at the end of input.
            eventType = EventType.ATOM;
            while (true) {
                final byte b = reader.readByte();
                switch (b) {
                    case ' ':
                    case '\t':
                        /*
                         * Skip any whitespace.
                         */
                        break;
                    case '\n':
                        /*
                         * Reached the end of the line. We should continue
                         * reading header name.
                         */
                        eventType = EventType.NAME;
                        return;
                    case '(':
                        /*
                         * Read comment. Skip the comment. If we reach the end
                         * of the comment the event type is still ATOM. However
                         * if the comment is ended by EOL, then we'll break the
                         * loop since we need to continue reading the header
                         * name.
                         */
                        skipComment();
                        if (eventType != EventType.ATOM) {
                            return;
                        }
                        break;
                    default:
                        reader.unread(b);
                        return;
                }
            }
        } catch (EOFException e) {
            /*
             * Premature EOF.
             */
            eventType = EventType.END;
        }
    }

    /**
     * Skip a comment in the stream. The comment ends either with the matching
     * ')' or with the end of line.
     */
    private void skipComment() throws IOException {
        try {
            eventType = EventType.ATOM;

            /*
             * Nesting depth of comments.
             */
            int comments = 1;
            // Tracks nesting, so "(a (b) c)" goes 1, 2, 1, 0. A backslash skips the next byte, so
            // escaped parentheses are not counted.
            while (comments > 0) {
                final byte b = reader.readByte();
                switch (b) {
                    case '(':
                        comments++;
                        break;
                    case ')':
                        comments--;
                        break;
                    case '\\':
                        reader.readByte();
                        break;
                    case '\n':
                        /*
                         * End of line ends the comment reading; continue
                         * with the header name.
                         */
                        eventType = EventType.NAME;
                        return;
                }
            }
        } catch (EOFException e) {
            /*
             * Premature EOF.
             */
            eventType = EventType.END;
        }
    }

    /**
     * Create a copy of this tokenizer that can be used as an independent clone.
     */
    public Tokenizer copy() {
        return new Tokenizer(this);
    }

    /**
     * Reads the rest of the current line as an unparsed value and advances to
     * the next token. Returns null if no value follows.
     */
    CharSequence readValue() throws IOException {
        // Leading whitespace and comments are skipped, but the rest of the line is taken raw. For
        // example, " (x) Hi (y)" yields "Hi (y)".
        this.value = null;
        String value = null;

        skipFoldingWhitespace();

        if (eventType == EventType.ATOM) {
            clearBuffer();
            try {
                do {
                    byte b = reader.readByte();
                    // The line end is unread so that next() sees it and moves on to the following
                    // header name.
                    if (b == '\n') {
                        reader.unread(b);
                        break;
                    } else {
                        buffer.append((char) b);
                    }
                } while (true);

            } catch (EOFException e) {
                // end of input ends the value
            }
            // After the advance below, getValue() returns the next header name, not this value, so
            // callers must use the returned value.
            value = buffer.toString();
            //move to next token
            next();
        } else if (eventType != EventType.END) {
            // The value was empty, so this reads the following header name and returns null.
            readNext();
        }
        return value;
    }

    /**
     * Get the event type; current token.
     */
    EventType getEventType() {
        return eventType;
    }

    /**
     * Get the current value.
     */
    CharSequence getValue() {
        return value;
    }

    /**
     * Print the rest of the header field body as marked tokens.
     */
    CharSequence toDisplayString() throws IOException {
        StringBuilder buffer = new StringBuilder();
        // Consumes the rest of the field. A bullet marks each atom and delimiter, and a square
        // marks each quoted string, so a "b c" gives "•a■b c".
        do {
            next();
            switch (getEventType()) {
                case ATOM:
                case DELIMITER:
                    buffer.append((char) 0x25cf); //•
                    buffer.append(getValue());
                    break;
                case QUOTE:
                    buffer.append((char) 0x25a0); //■
                    buffer.append(getValue());
                    break;
                default:
                    return buffer;
            }
        } while (true);
    }

    /**
     * Create a copy of this tokenizer that can be used as an independent clone.
     */
    @Override
    public Object clone() {
        // Does not call super.clone(), so implementing Cloneable is not required.
        return copy();
    }

    /**
     Advance to the next token. */
    void next() throws IOException {
        // Does nothing at END, so repeated calls after the input ends are harmless.
        if (eventType != EventType.END) {
            /*
             * Reset token value, in case the skipped whitespace is the actual
             * token to be returned.
             */
            value = null;

            // After a line end the event becomes NAME, and readNext reads the next header name.
            skipFoldingWhitespace();

            if (eventType != EventType.END) {
                readNext();
            }
        }
    }
}

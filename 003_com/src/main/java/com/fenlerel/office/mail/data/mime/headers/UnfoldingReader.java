package com.fenlerel.office.mail.data.mime.headers;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the bytes of a MIME header, unfolding CRLF-{SPACE|TAB} line
 * continuations.
 */
final class UnfoldingReader {
    private static final byte TAB = 9;
    private static final byte LF = 10;
    private static final byte CR = 13;
    private static final byte SPACE = 32;

    private com.fenlerel.util.SeekableInput source;
    // true until the first non-blank byte of the header has been read
    private boolean atLineStart = true;
    private boolean eof = false;
    /**
     * Position of the next non-blank byte found by skipBlanksAhead, so a run of blanks is looked
     * ahead over only once.
     */
    private long nextTokenPos = -1;
    /**
     * -200 means nothing is pushed back. It lies outside -128..127, so any byte value can be
     * pushed back.
     */
    private int pushedBack = -200;


    private UnfoldingReader(UnfoldingReader rdr) {
        this.source = rdr.source.duplicate();
        atLineStart = rdr.atLineStart;
        eof = rdr.eof;
        nextTokenPos = rdr.nextTokenPos;
        pushedBack = rdr.pushedBack;
    }

    /**
     * Creates a reader over the given source.
     */
    UnfoldingReader(com.fenlerel.util.SeekableInput source) {
        this.source = source;
    }

    /**
     * Handles a line break inside the header: continues if the next line
     * starts with blanks, otherwise returns LF and leaves the next byte unread.
     * An empty line ends the header.
     */
    private byte readAfterFold() throws IOException {
        // blanksExhausted becomes true once a blank follows the break, which marks a continuation
        // line.
        boolean blanksExhausted = false;
        long mark = this.source.getFilePointer();

        for (byte b;;) {
            b = this.source.readByte();
            switch (b) {
                // A break right after the break, even after blanks, is an empty line and ends the
                // header. eof makes every later read throw as well.
                case CR:
                    skipLfAfterCr();
                case LF:
                    /* fall-through */
                    this.eof = true;
                    throw new EOFException();

                case SPACE:
                case TAB:
                    blanksExhausted = true;
                    break;

                default:
                    if (blanksExhausted) {
                        // Continuation: reading resumes at 'mark', the position just after the
                        // line break, so the first blank is kept.
                        this.source.seek(mark);
                        b = this.source.readByte();
                    } else {
                        // Not a continuation: the byte is unread so that it starts the next line,
                        // and LF reports the line boundary.
                        rewind();
                        b = LF;
                    }

                    return b;
            }
        }
    }

    /**
     * Skips the LF that may follow a CR.
     */
    private void skipLfAfterCr() throws IOException {
        try {
            byte b = this.source.readByte();
            if (b != LF)
                rewind();
        } catch (EOFException ignored) {
            // nothing follows the CR
        }
    }

    /**
     * Rewinds one byte in the source file.
     */
    private void rewind() throws IOException {
        this.source.seek(this.source.getFilePointer() - 1);
    }

    /**
     * Looks past the following blanks: returns true if they end the line,
     * otherwise remembers where the next token starts and restores the position.
     */
    private boolean skipBlanksAhead() throws IOException {
        final long pos = this.source.getFilePointer();
        // The blank just read must not be the byte already recorded as the next token.
        assert pos - 1 != this.nextTokenPos;

        // Lookahead only happens past the last recorded token start. Blanks before that position
        // are already known to be followed by a token.
        if (pos > this.nextTokenPos) {
            for (;;) {
                byte b = this.source.readByte();
                switch (b) {
                    case SPACE:
                    case TAB:
                        continue;

                    // Returns with the position after the break, which readAfterFold expects.
                    case CR:
                        skipLfAfterCr();
                    case LF:
                        /* fall-through */
                        return true;

                    default:
                        this.nextTokenPos = this.source.getFilePointer() - 1;
                        this.source.seek(pos);
                        return false;
                }
            }
        }

        return false;
    }

    /**
     * Copies all reading state, including eof and a pending pushed-back byte.
     */
    public UnfoldingReader copy() {
        return new UnfoldingReader(this);
    }

    @Override
    public Object clone() {
        return copy();
    }
    
    /**
     * Pushes back one byte to be returned by the next readByte() call.
     */
    void unread(byte b) {
        // Only one byte can be pending at a time.
        assert this.pushedBack == -200;
        this.pushedBack = b;
    }

    /**
     * Gets the next byte of the header with folded lines joined; throws
     * EOFException at the end of the header.
     */
    final byte readByte() throws IOException {
        if (this.eof)
            throw new EOFException();

        final byte b;
        if (this.pushedBack != -200) {
            b = (byte) this.pushedBack;
            this.pushedBack = -200;

        } else {
            b = this.source.readByte();
            switch (b) {
                case CR:
                    // The optional LF is consumed, so CR, LF and CRLF each count as one break.
                    skipLfAfterCr();
                case LF:
                    /* fall-through */
                    if (this.atLineStart) {
                        this.eof = true;
                        throw new EOFException();
                    } else
                        return readAfterFold();

                case SPACE:
                case TAB:
                    // Blanks that run to the end of the line are dropped and treated like the
                    // break itself.
                    if (skipBlanksAhead()) {
                        if (this.atLineStart) {
                            this.eof = true;
                            throw new EOFException();
                        } else
                            return readAfterFold();
                    }
                    break;

                default:
                    this.atLineStart = false;
                    break;
            }
        }

        return b;
    }
}

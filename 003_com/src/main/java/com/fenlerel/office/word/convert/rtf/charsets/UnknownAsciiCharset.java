/*
 * Turns each input byte into exactly one char through a new decoder per call, so decoded text has
 * as many chars as the input had bytes; encoding is not offered.
 */
package com.fenlerel.office.word.convert.rtf.charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Charset of a font whose charset is unknown but ASCII based: bytes below 0x80 are ASCII, every
 * other byte becomes '?'. No encoder is supplied.
 */
public class UnknownAsciiCharset extends Charset
{
    public UnknownAsciiCharset()
    {
        super("unknown-ascii", new String[] {"UnknownASCII"});
    }

    public boolean contains(Charset cs) {
        return cs instanceof UnknownAsciiCharset;
    }

    public CharsetDecoder newDecoder() {
        return new UnknownAsciiDecoder();
    }

    public CharsetEncoder newEncoder() {
        return null;
    }

    private class UnknownAsciiDecoder extends CharsetDecoder
    {
        private UnknownAsciiDecoder()
        {
            super(UnknownAsciiCharset.this, 1, 1);
        }

        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
        {
            while (in.remaining() > 0)
            {
                // Checking before get leaves the byte in the input when the output is full, so the
                // caller can drain the output and call again.
                if (out.remaining() == 0)
                    return CoderResult.OVERFLOW;
                int b = in.get() & 0xFF;
                // Masking makes the byte 0 to 255, so byte -61 becomes 195 and gives '?'.
                out.put(b < 0x80 ? (char) b : '?');
            }
            return CoderResult.UNDERFLOW;
        }
    }
}

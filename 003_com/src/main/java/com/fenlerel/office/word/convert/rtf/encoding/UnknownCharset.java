/*
 * A Charset named unknown, with alias Unknown, whose decoder turns each input byte into one '?'
 * character. newEncoder returns null, and contains is true only for other UnknownCharset
 * instances.
 */
package com.fenlerel.office.word.convert.rtf.encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class UnknownCharset extends Charset
{
    public UnknownCharset()
    {
        super("unknown", new String[] {"Unknown"});
    }

    public boolean contains(Charset cs) {
        return cs instanceof UnknownCharset;
    }

    public CharsetDecoder newDecoder() {
        return new UnknownDecoder();
    }

    public CharsetEncoder newEncoder() {
        return null;
    }

    private class UnknownDecoder extends CharsetDecoder
    {
        private UnknownDecoder()
        {
            // One char per byte on average and at most, matching the single '?' written for each
            // byte.
            super(UnknownCharset.this, 1, 1);
        }

        // every input byte becomes '?'
        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
        {
            while (in.remaining() > 0)
            {
                // Output room is checked before a byte is read, so OVERFLOW leaves that byte
                // unread and the caller can drain the output and call again.
                if (!out.hasRemaining())
                {
                    return CoderResult.OVERFLOW;
                }
                in.get();
                out.put('?');
            }

            // All input is consumed here, so the result is UNDERFLOW.
            return CoderResult.UNDERFLOW;
        }
    }
}

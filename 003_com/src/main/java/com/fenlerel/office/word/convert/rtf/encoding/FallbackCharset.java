package com.fenlerel.office.word.convert.rtf.encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Charset for a code page the runtime does not support: each byte becomes the character with the
 * same number (as in ISO 8859-1), so ASCII text still reads. No encoder is supplied.
 */
public class FallbackCharset extends Charset
{
    public FallbackCharset()
    {
        super("fallback", new String[] {"Fallback"});
    }

    public boolean contains(Charset cs) {
        return cs instanceof FallbackCharset;
    }

    public CharsetDecoder newDecoder() {
        return new FallbackDecoder();
    }

    public CharsetEncoder newEncoder() {
        return null;
    }

    private class FallbackDecoder extends CharsetDecoder
    {
        private FallbackDecoder()
        {
            super(FallbackCharset.this, 1, 1);
        }

        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
        {
            while (in.remaining() > 0)
            {
                if (out.remaining() == 0)
                    return CoderResult.OVERFLOW;
                out.put((char) (in.get() & 0xFF));
            }
            return CoderResult.UNDERFLOW;
        }
    }
}

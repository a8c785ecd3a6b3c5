package com.fenlerel.office.word.convert.rtf.charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Charset of a symbol font (font charset 2): the bytes 0x20 to 0xFF become the font's own
 * characters U+F020 to U+F0FF, where the symbol mappers of the view look for them; control bytes
 * stay as they are. No encoder is supplied.
 */
public class SymbolCharset extends Charset
{
    public SymbolCharset()
    {
        super("symbol", new String[] {"Symbol"});
    }

    public boolean contains(Charset cs) {
        return cs instanceof SymbolCharset;
    }

    public CharsetDecoder newDecoder() {
        return new SymbolDecoder();
    }

    public CharsetEncoder newEncoder() {
        return null;
    }

    private class SymbolDecoder extends CharsetDecoder
    {
        private SymbolDecoder()
        {
            super(SymbolCharset.this, 1, 1);
        }

        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
        {
            while (in.remaining() > 0)
            {
                if (out.remaining() == 0)
                    return CoderResult.OVERFLOW;
                int b = in.get() & 0xFF;
                out.put(b < 0x20 ? (char) b : (char) (0xF000 | b));
            }
            return CoderResult.UNDERFLOW;
        }
    }
}

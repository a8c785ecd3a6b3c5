/*
 * Keeps the text decoding settings for RTF input: several flags, a code page number, a skip count
 * and the CharsetDecoder in use, which starts as windows-1252. The decoder can be switched to the
 * Mac or IBM-437 charset, or chosen by code page number through CodePageMap. Each of these paths
 * uses a FallbackCharset decoder when the name is missing or cannot be loaded. clone is the
 * shallow Object copy, so a copy shares its decoder with the original until either one assigns a
 * new decoder.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.encoding.CodePageMap;
import com.fenlerel.office.word.convert.rtf.encoding.FallbackCharset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class DecoderState implements Cloneable
{
    public boolean trackCharset = true;

    public boolean hasUnicode = false;
    public boolean hasHexEscape = false;

    public long codePage = 1;
    public long uCharSkip = 0;

    public boolean convertText = true;

    public CharsetDecoder decoder = null;

    public DecoderState()
    {
        decoder = Charset.forName("windows-1252").newDecoder();
    }

    /**
     * Only stores the number; the decoder is not changed, and applyCodePage does not write this
     * field either. A null argument throws on unboxing.
     */
    public void setCodePage(Long codePage)
    {
        this.codePage = codePage;
    }

    public void setDecoder(CharsetDecoder decoder)
    {
        this.decoder = decoder;
    }

    public void useMacDecoder()
    {
        try
        {
            decoder = Charset.forName("macintosh").newDecoder();
        }
        catch (UnsupportedCharsetException e)
        {
            decoder = new FallbackCharset().newDecoder();
        }
    }

    public void useIbm437Decoder()
    {
        try
        {
            decoder = Charset.forName("IBM-437").newDecoder();
        }
        catch (UnsupportedCharsetException e)
        {
            decoder = new FallbackCharset().newDecoder();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * The Long is narrowed with intValue before the lookup. A number with no entry (null), a
     * number with an empty entry such as 1361, and a name Charset.forName does not support all
     * give the fallback decoder, while 1252 gives windows-1252.
     */
    public void applyCodePage(Long codePage)
    {
        String charsetName = CodePageMap.getCodePageName(codePage.intValue());
        if ((charsetName == null) || (charsetName.length() == 0))
        {
            decoder = new FallbackCharset().newDecoder();
        }
        else
        {
            try
            {
                decoder = Charset.forName(charsetName).newDecoder();
            }
            catch (UnsupportedCharsetException e)
            {
                decoder = new FallbackCharset().newDecoder();
            }
        }
    }
}

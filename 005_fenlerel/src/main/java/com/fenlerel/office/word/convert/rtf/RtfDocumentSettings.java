/*
 * Holds the mutable per-document decoding settings of an RTF reader: the ANSI, Unicode and Mac
 * flags, the language and font ids, and the CharsetDecoder that turns text bytes into characters.
 * Each charset method replaces charsetDecoder and switches to a FallbackCharset decoder when a
 * name is empty, missing from CodePages or not supported by the runtime.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.encoding.CodePages;
import com.fenlerel.office.word.convert.rtf.encoding.FallbackCharset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class RtfDocumentSettings implements Cloneable
{
    public boolean ansiFlag = true;
    public boolean unicodeFlag = false;

    public boolean macFlag = false;

    public long langId = 1;

    /**
     * Starts on windows-1252 and keeps it until one of the charset methods below replaces it.
     */
    public CharsetDecoder charsetDecoder = Charset.forName("windows-1252").newDecoder();

    public long fontId = 0;

    public boolean autoCharset = true;

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies fields shallowly, so the copy holds the very same CharsetDecoder
        // object as the original.
        RtfDocumentSettings clone = (RtfDocumentSettings)super.clone();
        return clone;
    }

    public void useMacCharset()
    {
        try
        {
            charsetDecoder = Charset.forName("macintosh").newDecoder();
        }
        catch (UnsupportedCharsetException uce)
        {
            charsetDecoder = new FallbackCharset().newDecoder();
        }
    }

    public void useIbmCharset()
    {
        try
        {
            charsetDecoder = Charset.forName("IBM-437").newDecoder();
        }
        catch (UnsupportedCharsetException uce)
        {
            charsetDecoder = new FallbackCharset().newDecoder();
        }
    }

    public void setCharsetByCode(Long code)
    {
        // Unboxing a null code throws NullPointerException before any lookup takes place.
        int codeValue = code.intValue();
        String codePage = CodePages.getCodePageName(codeValue);
        // Null means the code is not in the table at all. An empty string, as for 1361, means the
        // table lists the code with no charset name. Both cases pick the fallback.
        if (codePage == null || codePage.length() == 0)
        {
            charsetDecoder = new FallbackCharset().newDecoder();
        }
        else
        {
            try
            {
                charsetDecoder = Charset.forName(codePage).newDecoder();
            }
            catch (UnsupportedCharsetException uce)
            {
                charsetDecoder = new FallbackCharset().newDecoder();
            }
        }
    }

    public void setLangId(Long langId)
    {
        // Unboxing here also throws NullPointerException for a null argument.
        this.langId = langId;
    }

    public void setCharsetDecoder(CharsetDecoder charsetDecoder)
    {
        this.charsetDecoder = charsetDecoder;
    }
}

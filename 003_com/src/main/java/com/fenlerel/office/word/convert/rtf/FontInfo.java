/*
 * Holds one font-table entry: the font properties that are registered with the document model, the
 * index the model returns for them, and the charset value that chooses a decoder for the font's
 * text bytes. Each setter writes its value into fontProperties under a fixed id. setFontCharset
 * also keeps its value in fontFamily, which getCharsetDecoder reads to build and cache a
 * CharsetDecoder.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.encoding.CodePageMap;
import com.fenlerel.office.word.convert.rtf.charsets.SymbolCharset;
import com.fenlerel.office.word.convert.rtf.charsets.UnknownAsciiCharset;
import com.fenlerel.office.word.convert.rtf.encoding.UnknownCharset;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class FontInfo
{
    /**
     * Created in the constructor and handed to the document model by RtfDocumentConverter.addFont,
     * which stores the returned index in fontIndex.
     */
    protected FontProperties fontProperties;
    protected int fontIndex;
    /**
     * Holds the value passed to setFontCharset, despite the field's name, and stays null until
     * that call.
     */
    protected Integer fontFamily;
    protected CharsetDecoder charsetDecoder;
    
    /**
     * With no charset set, a new windows-1252 decoder is built and stored on every call. Otherwise
     * the decoder is built once and reused, so a later setFontCharset call does not change what is
     * returned. Value 2 selects SymbolCharset. Other values are looked up in CodePageMap, and a
     * null or empty name falls back to UnknownCharset.
     */
    public CharsetDecoder getCharsetDecoder() {
        if (this.fontFamily == null) {
            (this.charsetDecoder = Charset.forName("windows-1252").newDecoder()).onUnmappableCharacter(CodingErrorAction.REPLACE);
            this.charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
        }
        else {
            if (this.charsetDecoder == null) {
                if (this.fontFamily == 2) {
                    this.charsetDecoder = new SymbolCharset().newDecoder();
                }
                else {
                    final String fontCharsetName = CodePageMap.getFontCharsetName(this.fontFamily);
                    if (fontCharsetName != null && fontCharsetName.length() != 0) {
                        // This branch returns early, so the REPLACE actions further down are never
                        // applied to the UnknownAsciiCharset decoder.
                        if (fontCharsetName.compareTo("UnknownASCII") == 0) {
                            this.charsetDecoder = new UnknownAsciiCharset().newDecoder();
                            return this.charsetDecoder;
                        }
                        else {
                            // Charset.forName throws for names the JVM does not support or does
                            // not accept, and any exception here falls back to UnknownCharset.
                            try {
                                this.charsetDecoder = Charset.forName(fontCharsetName).newDecoder();
                                this.charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                                this.charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
                            }
                            catch (Exception ex) {
                                this.charsetDecoder = new UnknownCharset().newDecoder();
                            }
                        }
                    }
                    else {
                        this.charsetDecoder = new UnknownCharset().newDecoder();
                    }
                }
            }
            // Re-applied on every call, so a cached decoder always replaces bad or unmappable
            // bytes instead of throwing.
            this.charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            this.charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
        }
        return this.charsetDecoder;
    }
    
    public FontInfo() {
        super();
        this.fontProperties = new FontProperties();
    }
    
    /**
     * Updates both the fontFamily field, which drives decoder selection, and property id 1703 in
     * fontProperties.
     */
    public void setFontCharset(final Integer fontFamily) {
        this.fontFamily = fontFamily;
        this.fontProperties.setProperty(1703, IntProperty.valueOf(fontFamily));
    }
    
    public void setFontCodePage(final Integer codePage) {
        this.fontProperties.setProperty(1707, IntProperty.valueOf(codePage));
    }
    
    /**
     * Maps an RTF family keyword to a number stored under id 1702. For example, "fswiss" stores 2,
     * and any keyword that is not listed, including an empty one, stores 0.
     */
    public void setFontFamilyName(final String value) {
        int family;
        if (value.compareTo("fdecor") == 0) {
            family = 5;
        }
        else if (value.compareTo("fmodern") == 0) {
            family = 3;
        }
        else if (value.compareTo("froman") == 0) {
            family = 1;
        }
        else if (value.compareTo("fscript") == 0) {
            family = 4;
        }
        else if (value.compareTo("fswiss") == 0) {
            family = 2;
        }
        else {
            family = 0;
        }
        this.fontProperties.setProperty(1702, IntProperty.valueOf(family));
    }
    
    public void setFontName(final String value) {
        this.fontProperties.setProperty(1700, new StringProperty(value));
    }
}

/*
 * Reads and writes hyperlink field instructions. parse splits an instruction into tokens that are
 * either separated by spaces or wrapped in double quotes. It accepts the instruction only when the
 * first token equals FieldProperties.hyperlinkFieldCode, and it records the URL and the \l
 * bookmark as start/end index pairs into the stored text rather than as copied strings. The
 * getters cut those ranges out of the text from the last parse call, so they return null before
 * any parse or after an instruction without a hyperlink. buildInstruction goes the other way and
 * turns a URL with an optional '#' part into such an instruction.
 */
package com.fenlerel.office.word.fields;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;

/**
 * Parses a field code string heuristically. 
 */
public class FieldCodeParser
{
    /**
     * Instruction from the last parse call; every start/end field below indexes into it.
     */
    private String text;
    /**
     * Scan position, moved forward by skipSpaces and nextToken and reset to 0 by parse.
     */
    private int _pos;
    
    /**
     * Bounds of the current token, with the end exclusive; for a quoted token they leave out both
     * quotes.
     */
    private int tokenStart;
    private int tokenEnd;

    /**
     * URL and bookmark ranges; an end of 0 means not found, which parse sets before scanning and
     * which the getters test.
     */
    private int urlStart;
    private int urlEnd;
    private int bookmarkStart;
    private int bookmarkEnd;

    /**
     * Moves _pos past plain spaces only, so a tab stops it; if only spaces are left, _pos ends at
     * text.length().
     */
    private void skipSpaces()
    {
        for (int i = _pos, length = text.length(); i < length; i++, _pos = i)
        {
            char sym = text.charAt(i);
            
            if (sym == ' ')
                continue;
            
            return;
        }
    }
    
    /**
     * Reads the next token into tokenStart/tokenEnd and returns false only when nothing but spaces
     * is left. A token that opens with '"' runs to the next '"', and any other token runs to the
     * next space; an unclosed quote runs to the end of the text.
     */
    private boolean nextToken()
    {
        skipSpaces();
        
        int i = _pos;
        int length = text.length();
        
        if (i >= length)
            return false;

        tokenStart = i;
            
        char sym = text.charAt(i);
        char stopSym;

        if (sym == '"')
        {
            tokenStart++;
            stopSym = '"';
        }
        else
            stopSym = ' ';

        for (i++; i < length; i++)
        {
            sym = text.charAt(i);
            
            if (sym == stopSym)
                break;
        }
        
        tokenEnd = i;
        // Steps over the stop character, so a closing quote or separating space is never read
        // again; at the end of the text _pos goes past length, which the next call treats as no
        // token.
        _pos = i + 1;
    
        return true;
    }
    
    public static String buildInstruction(String url)
    {
        StringBuilder sb = new StringBuilder(
            FieldProperties.hyperlinkFieldCode.length() + url.length() + 10);
        
        sb.append(FieldProperties.hyperlinkFieldCode);

        int i = 0;
        int length = url.length();

        while (i < length)
        {
            char sym = url.charAt(i);
            
            boolean quote;
            
            if (sym == '"')
            {
                // A quoted part is copied up to its closing quote.
                sb.append(' ');

                // The opening quote is copied here and the closing one is appended after the loop,
                // so an unclosed quoted part still ends with a quote.
                do
                {
                    sb.append(sym);

                    i++;

                    if (i >= length)
                        break;

                    sym = url.charAt(i);
                }
                while (sym != '"');

                sb.append('"');
                i++;
                continue;
            }
            else if (sym == '#')
            {
                sb.append(' ');
                sb.append('\\');
                sb.append('l');

                i++;
                continue;
            }
            else if (Character.isWhitespace(sym))
            {
                i++;
                continue;
            }
            else
                quote = (sym != '\\');
                
            sb.append(' ');
            
            if (quote)
                sb.append('"');

            for (;;)
            {
                sb.append(sym);

                i++;

                if (i >= length)
                    break;

                sym = url.charAt(i);

                // A run ends at a quote, a '#' or whitespace, which the outer loop then handles.
                if (sym == '"' || sym == '#' || Character.isWhitespace(sym))
                    break;
            }

            if (quote)
                sb.append('"');
        }

        String result = sb.toString();
        
        return result;
    }
    
    /**
     * If property 700 yields null, parse leaves neither a URL nor a bookmark.
     */
    public void parseProperties(ElementProperties fieldProperties)
    {
        String str = fieldProperties.getStringProperty(700, null);
        
        parse(str);
    }
    
    public String getUrlBase()
    {
        if (urlEnd > 0)
            return text.substring(urlStart, urlEnd);
        
        return null;
    }
    
    public boolean hasUrl()
    {
        return urlEnd > 0;
    }
    
    public String getBookmark()
    {
        if (bookmarkEnd > 0)
            return text.substring(bookmarkStart, bookmarkEnd); 
        
        return null;
    }
    
    /**
     * Joins the parts as url#bookmark; with only a bookmark the result is "#bookmark", and with
     * neither it is null.
     */
    public String getURL()
    {
        String result = null;
        
        if (urlEnd > 0)
            result = text.substring(urlStart, urlEnd);

        if (bookmarkEnd > 0)
        {
            String bookmarkUrl = "#" + text.substring(bookmarkStart,
                bookmarkEnd);
            
            if (result == null)
                result = bookmarkUrl;
            else
                result += bookmarkUrl;
        }
        
        return result;
    }
    
    public void parse(String instruction)
    {
        // Clearing both ends first stops results of an earlier call from surviving into this one.
        bookmarkEnd = urlEnd = 0;
        _pos = 0;
        
        this.text = instruction;
        
        if (instruction == null)
            return;

        skipSpaces();
        
        if (_pos >= instruction.length())
            return;
        
        // An instruction whose first token is quoted is not taken as a field code.
        if (instruction.charAt(_pos) == '"')
            return;
                
        if (!nextToken() ||
            !instruction.substring(tokenStart, tokenEnd).equals(FieldProperties.hyperlinkFieldCode))
        {
            return;
        }

        // Scanning stops once both a URL and a bookmark are found or the tokens run out; until
        // then a later plain token replaces the URL.
        while (urlEnd <= 0 || bookmarkEnd <= 0)
        {
            if (!nextToken())
                break;

            // A token of two or more characters that starts with a backslash is a switch; a lone
            // backslash is taken as the URL.
            if (tokenEnd > tokenStart + 1 && instruction.charAt(tokenStart) == '\\') 
            {
                switch (instruction.charAt(tokenStart + 1))
                {
                case 'o':
                case 't':
                    // The switch argument is skipped.
                    nextToken();
                    continue;
                    
                case 'l':
                    // The bookmark does not have a leading '#'.
                    if (nextToken())
                    {
                        bookmarkStart = tokenStart;
                        bookmarkEnd = tokenEnd;
                    }
                                        
                    continue;
                    
                // Other switches are skipped without consuming an argument.
                default:
                    continue;
                }
            }
                
            urlStart = tokenStart;
            urlEnd = tokenEnd;
        }
    }
}

package com.fenlerel.office.word.fields;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class HyperlinkFieldParser
{
    private String text; 

    // position of a URL in the field
    private int urlStart, urlEnd;
    // position of an anchor in the field
    private int bookmarkStart, bookmarkEnd;
    // current position and token position
    private int _pos;
    /**
     * Bounds of the last token read: start inclusive, end exclusive, with surrounding quotes left
     * out.
     */
    private int tokenStart;
    private int tokenEnd;

    public void parseFromProperties(ElementProperties cProp)
    {
        // Reads the field code with a null default, so a missing entry reaches parse as null and
        // leaves no address or bookmark.
        String text = cProp.getStringProperty(
            700, null);
        
        parse(text);
    }

    public void parse(String fstr)
    {
        // Only the end offsets act as found flags, so clearing them drops the previous parse's
        // results.
        bookmarkEnd = urlEnd = 0;

        text = fstr;

        if (text == null)
            return;

        _pos = 0;
        skipSpaces();
        // Empty or all-space text, or text opening with a quote, is rejected before any keyword is
        // read.
        if (_pos >= text.length() || text.charAt(_pos) == '"')
            return;
        if (!readToken())
            return;

        String token = text.substring(tokenStart, tokenEnd);
        if (!token.equals("HYPERLINK"))
            return;

        // Runs until both parts are found or the tokens run out; while only the bookmark is
        // missing, a further plain token replaces the stored address.
        while ((urlEnd <= 0 || bookmarkEnd <= 0) && readToken())
        {
            if (tokenEnd > tokenStart + 1
                && text.charAt(tokenStart) == '\\')
            {
                switch (text.charAt(tokenStart + 1))
                {
                // These switches take one argument, consumed here so it is not taken for the
                // address; any other switch letter is passed over without consuming an argument.
                case 't':
                case 'o':
                    // switch followed by one argument, skipped
                    readToken();
                    break;
                case 'l':
                    // bookmark
                    if (readToken())
                    {
                        bookmarkStart = tokenStart;
                        bookmarkEnd = tokenEnd;
                    }
                    break;
                }
                continue;
            }
            urlStart = tokenStart;
            urlEnd = tokenEnd;
        }
    }

    /**
     * A quoted token runs to the closing quote or the end of text, any other to the next space or
     * the end. Example: at "a b" \l x the token is a b and _pos lands past the closing quote.
     * Returns false when only spaces or nothing remain.
     */
    private boolean readToken()
    {
        int endChar;

        skipSpaces();

        int len = text.length();
        if (_pos >= len)
            return false;

        tokenStart = _pos;
        if (text.charAt(_pos) == '"')
        {
            tokenStart = _pos + 1;
            endChar = '"';
        }
        else
        {
            endChar = ' ';
        }

        int pos = _pos + 1;
        while (pos < len && text.charAt(pos) != endChar)
            ++pos;
        tokenEnd = pos;
        _pos = pos + 1;

        return true;
    }

    /**
     * Skips the space character only; tabs and other whitespace stay part of a token.
     */
    private void skipSpaces()
    {
        int len = text.length();
        int pos;
        for (pos = _pos; pos < len && text.charAt(pos) == ' '; pos++);
        _pos = pos;
    }

    /**
     * Joins the parts as address#bookmark; with only a bookmark it gives #top, with neither null.
     */
    public String getURL()
    {
        String addr = null;
        if (urlEnd > 0)
            addr = text.substring(urlStart, urlEnd);

        if (bookmarkEnd > 0)
        {
            String anchor = "#" + text.substring(bookmarkStart, bookmarkEnd);
            if (addr == null)
                addr = anchor;
            else
                addr += anchor;
        }

        return addr;
    }

    public String getAddress()
    {
        String addr = null;
        if (urlEnd > 0)
            addr = text.substring(urlStart, urlEnd);

        return addr;

    }
    
    public String getBookmark()
    {
        String bookmark = null;

        if (bookmarkEnd > 0)
            bookmark = text.substring(bookmarkStart, bookmarkEnd);

        return bookmark;
    }    

    public boolean hasUrl()
    {
        return urlEnd > 0;
    }
    
    public static String buildFieldCode(String address)
    {
        StringBuilder sb = new StringBuilder("HYPERLINK".length() +
            address.length() + 10);
        sb.append("HYPERLINK");
        int length = address.length();
        for (int i = 0; i < length;)
        {
            char c = address.charAt(i);
            if (c == '"')
            {
                sb.append(' ');
                do
                {
                    sb.append(c);
                    ++i;
                    if (i >= length)
                        break;
                    c = address.charAt(i);
                } while (c != '"');
                // Closes the quoted part even when the address ends before its closing quote; ++i
                // then steps past that quote.
                sb.append('"');
                ++i;
            }
            else if (c == '#')
            {
                sb.append(' ');
                sb.append('\\');
                sb.append('l');
                ++i;
            }
            else if (Character.isWhitespace(c))
            {
                ++i;
            }
            else
            {
                boolean quote = c != '\\';
                sb.append(' ');
                if (quote)
                    sb.append('"');
                do
                {
                    sb.append(c);
                    ++i;
                    if (i < length)
                    {
                        c = address.charAt(i);
                        if (c == '#' || c == '"' || Character.isWhitespace(c))
                            break;
                    }
                    else
                        break;
                } while (true);
                
                if (quote)
                    sb.append('"');
            }
            
        }
        return sb.toString();        
    }
}

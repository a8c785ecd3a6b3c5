/*
 * Builds the shared string list from a shared strings part, one entry per si element in document
 * order, and getString looks an entry up by that position. Start and end tags are dispatched on
 * state: 0 outside any si, 1 inside si, 2 inside a rich text run r, and 3 inside a phonetic rPh
 * block. Text is gathered only between t tags in states 1 and 2. The closing si stores the
 * gathered text and clears the buffer.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SharedStringsHandler extends BaseSaxHandler
{
    protected String sharedStringsPath;
    protected ArrayList<String> strings;
    protected int state;
    
    public SharedStringsHandler(final String path) {
        this.sharedStringsPath = path;
        this.strings = null;
        this.state = 0;
    }
    
    @Override
    protected boolean canParse() {
        return this.stream != null && this.sharedStringsPath != null && this.stream.openEntry(this.sharedStringsPath);
    }
    
    @Override
    protected boolean validateEndTag(final String uri, final String name) {
        boolean result = true;
        if (2 == this.state) {
            result = this.endRun(uri, name);
        }
        else if (3 == this.state) {
            result = this.endPhonetic(uri, name);
        }
        else if (1 == this.state) {
            result = this.endInlineString(uri, name);
        }
        return result;
    }
    
    protected boolean startRunElement(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("t") == 0) {
            this.readingText = true;
        }
        return true;
    }
    
    @Override
    protected boolean checkStartTag(final String uri, final String name, final Attributes attrs) {
        boolean result = true;
        if (2 == this.state) {
            result = this.startRunElement(uri, name, attrs);
        }
        else if (3 == this.state) {
            result = this.startIgnored(uri, name, attrs);
        }
        else if (1 == this.state) {
            result = this.startStringChild(uri, name, attrs);
        }
        else if (name.compareTo("si") == 0) {
            this.state = 1;
        }
        return result;
    }
    
    protected boolean endRun(final String uri, final String name) {
        if (name.compareTo("r") == 0) {
            this.state = 1;
        }
        else if (name.compareTo("t") == 0) {
            this.readingText = false;
        }
        return true;
    }
    
    /**
     * Phonetic content is skipped because this never sets readingText, so t elements under rPh add
     * nothing.
     */
    protected boolean startIgnored(final String uri, final String name, final Attributes attrs) {
        return true;
    }
    
    protected boolean startStringChild(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("t") == 0) {
            this.readingText = true;
        }
        else if (name.compareTo("r") == 0) {
            this.state = 2;
        }
        else if (name.compareTo("rPh") == 0) {
            this.state = 3;
        }
        return true;
    }
    
    protected boolean endPhonetic(final String uri, final String name) {
        if (name.compareTo("rPh") == 0) {
            this.state = 1;
        }
        return true;
    }
    
    protected boolean endInlineString(final String uri, final String name) {
        if (name.compareTo("si") == 0) {
            this.state = 0;
            // A rich string whose runs hold Hi and ! ends up as one entry, because the buffer is
            // cleared only here, when si closes.
            this.addString(this.text);
            this.clearText();
        }
        else if (name.compareTo("t") == 0) {
            this.readingText = false;
        }
        return true;
    }
    
    protected void addString(final String str) {
        if (this.strings == null) {
            this.strings = new ArrayList<String>();
        }
        this.strings.add(str);
    }
    
    /**
     * Returns the empty string when nothing was parsed or the index is negative or past the end,
     * so a bad index never throws.
     */
    public String getString(final int index) {
        if (this.strings == null) {
            return "";
        }
        if (index >= this.strings.size() || index < 0) {
            return "";
        }
        return this.strings.get(index);
    }
}

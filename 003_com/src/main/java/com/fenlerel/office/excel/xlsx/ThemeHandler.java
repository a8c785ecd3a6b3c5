/*
 * Collects the named colors of a theme part's color scheme for later lookup by name or position.
 * Start tags move a state machine from 0 through theme, which must carry the DrawingML main
 * namespace, then themeElements and clrScheme to state 3, and the matching close tags step back.
 * Inside the scheme, an element other than sysClr or srgbClr sets pendingName. The next color
 * element stores its parsed value under that name and clears it, so colors keep document order.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ThemeHandler extends BaseSaxHandler
{
    protected String themePath;
    protected int state;
    protected ArrayList<NamedColor> colors;
    protected String pendingName;
    
    public ThemeHandler(final String path) {
        this.themePath = path;
        this.state = 0;
        this.colors = null;
        this.pendingName = null;
    }
    
    @Override
    protected boolean canParse() {
        return this.stream != null && this.themePath != null && this.stream.openEntry(this.themePath);
    }
    
    @Override
    protected boolean validateEndTag(final String uri, final String name) {
        boolean result = true;
        if (3 == this.state) {
            result = this.endColorScheme(uri, name);
        }
        else if (2 == this.state) {
            result = this.endThemeElements(uri, name);
        }
        else if (1 == this.state) {
            result = this.endTheme(uri, name);
        }
        return result;
    }
    
    @Override
    protected boolean checkStartTag(final String uri, final String name, final Attributes attrs) {
        boolean result = true;
        if (3 == this.state) {
            result = this.handleColorElement(uri, name, attrs);
        }
        else if (2 == this.state) {
            result = this.handleColorScheme(uri, name, attrs);
        }
        else if (1 == this.state) {
            result = this.handleThemeElements(uri, name, attrs);
        }
        else if (uri != null && uri.compareTo("http://schemas.openxmlformats.org/drawingml/2006/main") == 0 && name.compareTo("theme") == 0) {
            this.state = 1;
        }
        return result;
    }
    
    protected boolean handleColorScheme(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("clrScheme") == 0) {
            this.state = 3;
        }
        return true;
    }
    
    protected boolean handleThemeElements(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("themeElements") == 0) {
            this.state = 2;
        }
        return true;
    }
    
    protected void readSysColor(final Attributes attrs) {
        final int valIndex = attrs.getIndex("lastClr");
        // sysClr uses its lastClr attribute as hex, so 1F497D becomes 2050429; an absent attribute
        // gives 16777215, and text that is not hex makes Long.parseLong throw
        // NumberFormatException out of the handler.
        final int color = (-1 != valIndex) ? ((int)Long.parseLong(attrs.getValue(valIndex), 16)) : 16777215;
        this.addColor(color, this.pendingName);
        this.pendingName = null;
    }
    
    protected void readSrgbColor(final Attributes attrs) {
        final int valIndex = attrs.getIndex("val");
        // Same parsing as readSysColor, but from the val attribute.
        final int color = (-1 != valIndex) ? ((int)Long.parseLong(attrs.getValue(valIndex), 16)) : 16777215;
        this.addColor(color, this.pendingName);
        this.pendingName = null;
    }
    
    protected boolean endColorScheme(final String uri, final String name) {
        if (name.compareTo("clrScheme") == 0) {
            // Close tags of named children such as dk1 leave state 3 unchanged; only clrScheme
            // returns to state 2.
            this.state = 2;
        }
        return true;
    }
    
    protected boolean endThemeElements(final String uri, final String name) {
        if (name.compareTo("themeElements") == 0) {
            this.state = 1;
        }
        return true;
    }
    
    protected boolean endTheme(final String uri, final String name) {
        if (name.compareTo("theme") == 0) {
            this.state = 0;
        }
        return true;
    }
    
    /**
     * Maps tx1 to the lt1 entry and bgl or bg1 to the dk1 entry before searching, then returns the
     * first color whose name matches; 16777215 is returned when nothing matches or no colors were
     * read.
     */
    public int getColorByName(String name) {
        if (this.colors != null) {
            int color = 16777215;
            final int count = this.colors.size();
            int start = 0;
            if (name.compareTo("tx1") == 0) {
                name = "lt1";
            }
            else if (name.compareTo("bgl") == 0 || name.compareTo("bg1") == 0) {
                name = "dk1";
            }
            for (int i = start; i < count; ++i) {
                final NamedColor col = this.colors.get(i);
                if (col.name != null && col.name.compareTo(name) == 0) {
                    color = col.color;
                    break;
                }
            }
            return color;
        }
        return 16777215;
    }
    
    /**
     * Indexes by order of appearance in the scheme; a negative or too large index, or no colors
     * read, gives 16777215.
     */
    public int getColor(final int index) {
        int color = 16777215;
        if (this.colors != null && index >= 0 && index < this.colors.size()) {
            color = this.colors.get(index).color;
        }
        return color;
    }
    
    protected void addColor(final int color, final String name) {
        if (this.colors == null) {
            this.colors = new ArrayList<NamedColor>();
        }
        final NamedColor col = new NamedColor(color);
        col.setName(name);
        this.colors.add(col);
    }
    
    protected boolean handleColorElement(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("sysClr") == 0) {
            this.readSysColor(attrs);
        }
        else if (name.compareTo("srgbClr") == 0) {
            this.readSrgbColor(attrs);
        }
        else {
            // Every non-color element in state 3 overwrites pendingName, so only the closest
            // preceding name is attached to a color; a color with no name before it is stored with
            // a null name.
            this.pendingName = name;
        }
        return true;
    }
}

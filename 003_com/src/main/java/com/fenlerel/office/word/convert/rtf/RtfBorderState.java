/*
 * Collects RTF border definitions in eighteen numbered slots and copies them onto paragraph and
 * span properties. startBorder creates a fresh entry in a slot and makes it current, and the
 * style, width and color setters that follow fill only that entry. applyParagraph reads slots 1 to
 * 5, applySpan reads slot 0, and the clear and reset methods empty ranges of slots.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.handlers.borders.BorderListener;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class RtfBorderState implements BorderListener, Cloneable
{
    /**
     * An entry whose style stays null becomes BorderProperty.noBorder, so a border started without
     * a style still overrides any inherited border with no border.
     */
    static class BorderEntry
    {
        public BorderEntry()
        {
        	style = null;
        	_width = 4;
        	_color = ColorProperty.autoColor;
        }
        
        public ColorProperty _color;
        public Integer style;
        public Integer _width;
        
        public BorderProperty toBorderProperty()
        {
            return style == null ? BorderProperty.noBorder :
                   BorderProperty.create(style, _width, _color);
        }
    }
    /**
     * A null slot was not defined since the last clear and is left out when properties are
     * applied.
     */
    BorderEntry[] borders = new BorderEntry[18];
    BorderEntry current;
    int _type;
    
    public void applyParagraph(ParagraphProperties para)
    {    	
    	if (borders[1] != null)
    		para.setProperty(214, borders[1].toBorderProperty());
    	if (borders[2] != null)
    		para.setProperty(215, borders[2].toBorderProperty());
    	if (borders[3] != null)
    		para.setProperty(216, borders[3].toBorderProperty());
    	if (borders[4] != null)
    		para.setProperty(217, borders[4].toBorderProperty());
    	if (borders[5] != null)
    		para.setProperty(218, borders[5].toBorderProperty());
    }
    
    public void clearTableBorders()
    {
    	for(int i = 6; i <= 11; i++ )
    		borders[i] = null;
    }
    
    public void clearAllTableBorders()
    {
    	// Clears slots 12 to 16, then 6 to 11; slots 0 to 5 and 17 keep their entries.
    	for(int i = 12; i < 17; i++ )
    		borders[i] = null;
    	clearTableBorders();
    }

    public void applySpan(SpanProperties span)
    {
        if(borders[0] != null)
            span.setProperty(SpanProperties.BORDER, borders[0].toBorderProperty());
    }
    
    @Override
    public void setBorderStyle(Integer style) {
        if(current != null)
            current.style = style;
        
    }
    
    /**
     * super.clone is shallow, so the copy shares the borders array and the current entry with this
     * object.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    @Override
    public void setBorderColor(ColorProperty clr) {
        if(current != null)
            current._color = clr;
    }

    @Override
    public void startBorder(int type) {
        _type = type;
        assert(type >= 0 && type <= 17);
        current = new BorderEntry();
        // A later definition of the same slot replaces the earlier one.
        borders[type] = current;
    }

    @Override
    public void setBorderWidth(int width) {
        if(current != null)
            current._width = width;
    }

	public void reset() {
    	for(int i = 0; i <= 17; i++ )
    		borders[i] = null;
		current = null;
	}
}

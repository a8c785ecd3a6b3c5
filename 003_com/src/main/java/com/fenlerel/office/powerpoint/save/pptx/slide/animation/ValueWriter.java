/*
 * Writes one typed value that is held as text. Type 4 is a hex colour, parsed and written through
 * the exporter inside a colour value element. Types 0 to 3 become an empty typed element with a
 * val attribute.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode;

import java.io.IOException;
import java.util.Locale;

public class ValueWriter extends ElementWriter {
    private CommonSlideWriter slideWriter;
    private int type;
    /**
     * write may rewrite this field for the boolean and float types. The reformatting is stable, so
     * a second write produces the same text.
     */
    private String value;
    
    /**
     * Creates a new ValueWriter capable of writing a single value.
     * 
     * @param slideWriter  Slide writer this writer will use for PPTX 
     *                     generation.
     * @param valueType    Type of value.
     * @param value        The value.
     */
    public ValueWriter(CommonSlideWriter slideWriter, int valueType, 
            String value) {
        this.slideWriter = slideWriter;
                
        this.type = valueType;
        this.value = value;        
    }

    public void write(XmlWriter xml) throws IOException {
        // Type 4 holds a color given as a hex string
        if (type == 4) {
            xml.writeStartTag(TimingTags.CLR_VAL_TAG);
            ArgbColor color = AbstractBehaviorNode.parseHexColor(value);
            slideWriter.getTimingWriter().writeColor(xml, color);
            xml.writeClosingTag(TimingTags.CLR_VAL_TAG);
        }
        else {
            byte[] typeTag = null;
            
            switch(type) {
                case 0: 
                    typeTag = TimingTags.BOOL_VAL_TAG;
                    // Any text other than "true", in any letter case, becomes "false"; for example
                    // "1" is written as false.
                    value = Boolean.toString(Boolean.parseBoolean(value));
                    break;
                // Integer and string values are written exactly as given, without checking.
                case 1: typeTag = TimingTags.INT_VAL_TAG; break;                    
                case 2:
                    typeTag = TimingTags.FLT_VAL_TAG;
                    // Floats are printed again with three decimals in Locale.ROOT, so "2" becomes
                    // 2.000. Text that is not a number throws NumberFormatException.
                    value = String.format(Locale.ROOT, "%.3f", Float.parseFloat(value));
                    break;
                case 3: typeTag = TimingTags.STR_VAL_TAG; break;
            }
            
            xml.writeOpenTagName(typeTag);
            xml.writeStringAttr("val".getBytes(), value);
            xml.writeEmptyTagEnd();
        }
    }    
    
}

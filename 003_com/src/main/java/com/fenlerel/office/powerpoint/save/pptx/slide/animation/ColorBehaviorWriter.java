/*
 * Writes a colour animation behaviour. Its attributes give the rotation direction when the atom
 * flags one, and the colour space of the first colour that is set among from, to and by. Its key
 * frames write each set colour in its own wrapper element. The from colour is written as explicit
 * RGB or HSL components, while the to and by colours are resolved through ColorMath and the
 * exporter. The slide's aIQ() object is kept for resolving colours in both ways.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.office.powerpoint.timingtree.ColorBehavior.ColorMath;

import java.io.IOException;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.ColorValue;
import org.apache.poi.hslf.record.TimeColorBehaviorAtom;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.g;

public class ColorBehaviorWriter 
        extends BehaviorWriter<TimeColorBehaviorContainer> { 
    /**
     * Holds the same writer as the base field and is used to reach the exporter for colour output.
     */
    CommonSlideWriter slideWriter;
    /**
     * Passed to ColorMath.fromColorRecord; for model 2 colours, its zs method is also called with
     * the colour's index.
     */
    g colorScheme;
    
    
    public ColorBehaviorWriter(CommonSlideWriter slideWriter, 
            cy behavior) {
        super(slideWriter, behavior);    
        this.slideWriter = slideWriter;
        this.colorScheme = slideWriter.getSlide().aIQ();
    }
        
    
    private void writeDirection(XmlWriter xml) throws IOException {
        VariantAtom direction = container.getTimeBehavior().getPropertyList()
            .a(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection);
        // A missing direction property writes no dir attribute. Value 1 gives ccw and any other
        // integer gives cw.
        if (direction == null) {
            return;
        }
        
        if ((Integer)direction.getValue() == 1) {
            xml.writeStringAttr("dir".getBytes(), "ccw");
        }
        else {
            xml.writeStringAttr("dir".getBytes(), "cw");
        }
    }
    
    /**
     * Scales rgb color component: range [0, 255] -> [0, 100000]
     */
    private int scaleComponent(float component) {
        // Example: 128 gives 128 / 255 * 100000 = 50196.08, rounded to 50196. 0 stays 0 and 255
        // gives 100000.
        return Math.round(component / 255.0f * 100000.0f);
    }

    private void writeRgb(XmlWriter xml, int r, int g, int b) throws IOException {
        xml.writeOpenTagName(TimingTags.RGB_TAG);
        
        xml.writeIntAttr("r".getBytes(), scaleComponent(r));
        xml.writeIntAttr("g".getBytes(), scaleComponent(g));
        xml.writeIntAttr("b".getBytes(), scaleComponent(b));
        xml.writeEmptyTagEnd();
    }
    
    private void writeColorModel(XmlWriter xml, ColorValue value) 
            throws IOException {
        // Only model 1 reports hsl. Every other model, including indexed colours (model 2), is
        // reported as rgb, which matches the rgb element writeColorComponents emits for them.
        if (value.getColorModel() == 1) {
            xml.writeStringAttr("clrSpc".getBytes(), "hsl");
        }
        else {
            xml.writeStringAttr("clrSpc".getBytes(), "rgb");            
        }
    }
    
    private void writeColorValue(XmlWriter xml, ColorValue value) 
            throws IOException {
        ArgbColor color = ColorMath.fromColorRecord(value, colorScheme);
        slideWriter.getTimingWriter().writeColor(xml, color);
    }

    private void writeColorComponents(XmlWriter xml, ColorValue value) 
            throws IOException {
        if (value.getColorModel() == 1) {
            xml.writeOpenTagName(TimingTags.HSL_TAG);

            // Hue is multiplied by 1.4117647 and by 60000, so 255 gives about 21600000. Luminance
            // and saturation use the same 0 to 100000 scaling as the RGB components; for example
            // 128 gives 50196.
            float h = value.getHue() * 1.4117647f * 60000.0f;
            xml.writeIntAttr("h".getBytes(), 
                    Math.round(h));
            
            float l = value.getLuminance() * 100000.0f / 255.0f; 
            xml.writeIntAttr("l".getBytes(), 
                    Math.round(l));

            float s = value.getSaturation() * 100000.0f / 255.0f;
            xml.writeIntAttr("s".getBytes(), 
                    Math.round(s));
            xml.writeEmptyTagEnd();
        }
        else
        if (value.getColorModel() == 0) {
            writeRgb(xml, value.getRed(), value.getGreen(), value.getBlue());            
        }
        else
        if (value.getColorModel() == 2) {
            int index = value.getIndex();
            int color = colorScheme.zs(index);
            ArgbColor rgb = new ArgbColor(color);
            writeRgb(xml, rgb.getRed(), rgb.getGreen(), rgb.getBlue());
        }
    }
    
    @Override
    protected void writeAttributes(XmlWriter xml) throws IOException {
        TimeColorBehaviorAtom atom = (TimeColorBehaviorAtom)container.getBehaviorAtom();
        if (atom.getHslDirectionFlag()) {
            writeDirection(xml);
        }
        
        // Only the first set flag, checked in the order from, to, by, decides clrSpc, so at most
        // one clrSpc attribute is written.
        if (atom.getFromColorFlag()) {
            writeColorModel(xml, atom.getFromColor());
        }
        else 
        if (atom.getToColorFlag()) {
            writeColorModel(xml, atom.getToColor());
        }
        else 
        if (atom.getByColorFlag()) {
            writeColorModel(xml, atom.getByColor());
        }
    }

    @Override
    protected void writeKeyFrames(XmlWriter xml) throws IOException {
        TimeColorBehaviorAtom atom = (TimeColorBehaviorAtom)container.getBehaviorAtom();
        // The flags are checked independently, so one, two or all three wrapped colours can
        // appear, and they are written in the order from, to, by.
        if (atom.getFromColorFlag()) {
            xml.writeStartTag(TimingTags.BY_SET_ATTR);            
            writeColorComponents(xml, atom.getFromColor());
            xml.writeClosingTag(TimingTags.BY_SET_ATTR);
        }
        
        if (atom.getToColorFlag()) {
            xml.writeStartTag(TimingTags.FROM_SET_ATTR);            
            // Unlike the from colour, the to and by colours go through ColorMath and the
            // exporter's writeColor instead of writeColorComponents.
            writeColorValue(xml, atom.getToColor());
            xml.writeClosingTag(TimingTags.FROM_SET_ATTR);
        }
        if (atom.getByColorFlag()) {
            xml.writeStartTag(TimingTags.TO_SET_ATTR);            
            writeColorValue(xml, atom.getByColor());
            xml.writeClosingTag(TimingTags.TO_SET_ATTR);
        }
    }
    
}

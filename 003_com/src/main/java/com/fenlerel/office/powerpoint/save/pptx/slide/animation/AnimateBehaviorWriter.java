/*
 * Writes an animate behaviour. The start tag carries to, by and from values when their flags are
 * set, plus valueType and calcmode mapped from the atom's codes. The key frames become a list of
 * time-value entries, each with a time, an optional formula and one typed value. BehaviorWriter
 * fixes the order: attributes first, then the timing block, then these key frames.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hslf.record.TimeAnimateBehaviorAtom;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimationValueAtom;
import org.apache.poi.hslf.record.TimeAnimationValueList;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;

public class AnimateBehaviorWriter
        extends BehaviorWriter<TimeAnimateBehaviorContainer> {
    
    public AnimateBehaviorWriter(CommonSlideWriter slideWriter, 
            cy behavior) {
        super(slideWriter, behavior);
    }
    
    private void writeTimeAndFormula(XmlWriter xml, TimeAnimationValueList.ValueEntry entry) 
            throws IOException {
        TimeAnimationValueAtom tavAtom = entry.getAtom();        
        // Time is stored in promils and multiplied by 100, so 250 becomes 25000 and 1000 becomes
        // 100000.
        xml.writeStringAttr("tm".getBytes(), 
                Integer.toString(tavAtom.getTimePromils()*100));
        
        VariantAtom formula = entry.getFormula();
        // The formula is written only when it is present and non-empty. Its variant must hold a
        // String, or the cast fails.
        if (formula != null) {
            String formulaText = (String)formula.getValue();
            if (formulaText.length() != 0) {
                xml.writeStringAttr("fmla".getBytes(), formulaText);
            }
        }        
    }
    
    private void writeValue(XmlWriter xml, TimeAnimationValueList.ValueEntry entry) 
            throws IOException {
        // Each value gets its own wrapping element opened with a full start tag, and the typed
        // child goes inside it as an empty element.
        xml.writeStartTag(TimingTags.VAL_ATTR);
        VariantAtom value = entry.getValue();
        // Variant type 0 is written as a boolean flag, 1 as an integer, 2 as a float and 3 as a
        // string. Each cast assumes the variant holds that Java type.
        switch(value.getType()) {
            
            case 0:
                xml.writeOpenTagName(TimingTags.BOOL_VAL_TAG);
                xml.writeFlagAttr("val".getBytes(), 
                        (Boolean)value.getValue());
                break;
                
            case 1:
                xml.writeOpenTagName(TimingTags.INT_VAL_TAG);
                xml.writeStringAttr("val".getBytes(), 
                        Integer.toString((Integer)value.getValue()));
                break;
                
            case 2:
                xml.writeOpenTagName(TimingTags.FLT_VAL_TAG);
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale,
                // and three decimals are always printed; for example 0.5 becomes 0.500.
                xml.writeStringAttr("val".getBytes(), 
                    String.format(Locale.ROOT, "%.3f", (Float)value.getValue()));
                break;
        
            case 3:
                xml.writeOpenTagName(TimingTags.STR_VAL_TAG);
                xml.writeStringAttr("val".getBytes(), (String)value.getValue());
                break;
        }
        xml.writeEmptyTagEnd();
        xml.writeClosingTag(TimingTags.VAL_ATTR);
    }

    
    @Override
    protected void writeAttributes(XmlWriter xml) throws IOException {               
        TimeAnimateBehaviorAtom atom = (TimeAnimateBehaviorAtom)container.getBehaviorAtom();
        // Attributes are written in the order to, by, from. Each appears only when its flag on the
        // atom is set; the first value (instance 1) is by.
        if (atom.getToFlag()) {
            String value = (String)container.getToValue().getValue();            
            xml.writeStringAttr("to".getBytes(), value);
        } 
        if (atom.getCalcModeFlag()) {
            String value = (String)container.getCalcModeValue().getValue();            
            xml.writeStringAttr("by".getBytes(), value);
        }
        if (atom.getFromFlag()) {
            String value = (String)container.getFromValue().getValue();            
            xml.writeStringAttr("from".getBytes(), value);
        }
        
        byte[] attrTag = "valueType".getBytes();
        // valueType codes 0, 1 and 2 map to str, num and clr, and any other code writes no
        // valueType attribute. calcmode below follows the same rule with discrete, lin and fmla.
        switch(atom.aNT()) {
            case 0: xml.writeStringAttr(attrTag, "str"); break;
            case 1: xml.writeStringAttr(attrTag, "num"); break;
            case 2: xml.writeStringAttr(attrTag, "clr"); break;                
        }
        attrTag = "calcmode".getBytes();
        switch(atom.aNS()) {
            case 0: xml.writeStringAttr(attrTag, "discrete"); break;
            case 1: xml.writeStringAttr(attrTag, "lin"); break;
            case 2: xml.writeStringAttr(attrTag, "fmla"); break;
        }
    }

    @Override
    protected void writeKeyFrames(XmlWriter xml) throws IOException {
        TimeAnimationValueList valueList = container.getValueList();
        // An absent or empty value list writes nothing, so no empty list element appears.
        if (valueList == null || valueList.getEntries().isEmpty()) {
            return;
        }
        List<TimeAnimationValueList.ValueEntry> entries = container.getValueList().getEntries();
        xml.writeStartTag(TimingTags.TAV_LST_TAG);
        for(int i=0; i<entries.size(); i++) {
            TimeAnimationValueList.ValueEntry entry = entries.get(i);
            // Each entry's start tag takes its time and formula attributes before writeTagEnd, and
            // the value element then nests inside it.
            xml.writeOpenTagName(TimingTags.TAV_TAG);
            writeTimeAndFormula(xml, entry);
            xml.writeTagEnd();

            writeValue(xml, entry);
            
            xml.writeClosingTag(TimingTags.TAV_TAG);
        }
        
        xml.writeClosingTag(TimingTags.TAV_LST_TAG);
    }    
}

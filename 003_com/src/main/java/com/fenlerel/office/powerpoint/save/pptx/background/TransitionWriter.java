/*
 * Converts a slide's binary transition record into a transition element. The speed and advance
 * values go on the transition start tag. When the type code is known, one child element named
 * after the effect carries its orientation, direction, option and spoke attributes. write first
 * resolves both groups into string fields and then emits them, omitting any field left null. The
 * record is fetched once in the constructor; when it is null, write outputs nothing.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;

import java.io.IOException;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.record.bn;
import org.apache.poi.hslf.record.bt;

/**
 * Writes a slide's transition record as a transition element.
 */
public class TransitionWriter extends ElementWriter {    
    /**
     * Each field holds one attribute value as text, and null means the attribute is not written.
     * The fields are only ever assigned, never cleared.
     */
    private String wheelSpokes;    
    private String speed;
    private String advanceOnClick;
    private String advanceAfterTime;
    
    private String transitionType;
    private String orientation;
    private String direction;
    private String transitionOption;
    
    /**
     * Source record. It is null when the slide's record has no transition, and then write does
     * nothing.
     */
    private bn transition;

    /**
     * Creates a new TransitionWriter for a given slide.    
     */
    public TransitionWriter(af slide) {
        // The aJZ() result is cast to bt, so a record of any other type fails here with
        // ClassCastException.
        transition = ((bt)slide.aJZ()).aNw();
    }
    
    /**
     * Extracts transition type information from PPT-specific metadata
     * into XML attributes.
     */
    private void resolveTransitionType() {
        // ppt_type selects the effect and ppt_opt its variant. For example, type 13 with option 2
        // gives split with orient vert and dir out, and type 26 with option 4 gives wheel with
        // spokes 4.
        byte ppt_type = transition.aNp();
        byte ppt_opt = transition.aNo();
        
        // A type code with no case leaves transitionType null, so write emits the transition
        // element with no child.
        switch(ppt_type) {
            case 2:
                transitionType = "blinds";
                // For blinds, option 0 maps to vert and option 1 to horz. Any other option leaves
                // direction unset.
                if (ppt_opt == 0) {
                    direction = "vert";
                }
                else if (ppt_opt == 1) {
                    direction = "horz";
                }
                break;
                
            case 3:
                transitionType = "checker";
                // Checker uses the opposite pairing to blinds: option 0 is horz and option 1 is
                // vert.
                if (ppt_opt == 0) {
                    direction = "horz";
                }
                else if (ppt_opt == 1) {
                    direction = "vert";
                }
                break;
                
            case 4:
                transitionType = "cover";
                // Cover, pull, push, strips and wipe take their direction name straight from
                // TimingTags.DIRECTIONS, indexed by the option byte.
                direction = TimingTags.DIRECTIONS[ppt_opt];
                break;
                
            case 0:
                // Cut is produced only for options 0 and 1, and the option is copied into the
                // option attribute. Any other option gives no child element.
                if (ppt_opt == 0) {                    
                    transitionType = "cut";
                    transitionOption = "0";
                }
                else if (ppt_opt == 1) {
                    transitionType = "cut";
                    transitionOption = "1";
                }                    
                break;
                
            case 5:
                transitionType = "dissolve";
                break;
                
            case 6:
                // Codes 6 and 23 both produce fade and differ only in the option value, 1 and 0.
                transitionType = "fade";
                transitionOption = "1";
                break;
                
            case 23:
                transitionType = "fade";
                transitionOption = "0";
                break;
                
            case 22:
                transitionType = "newsflash";
                break;
            
            case 7:
                transitionType = "pull";
                direction = TimingTags.DIRECTIONS[ppt_opt];
                break;
                
            case 20:
                transitionType = "push";
                direction = TimingTags.DIRECTIONS[ppt_opt];
                break;
                
            case 1:
                transitionType = "random";
                break;
                
            case 8:
                transitionType = "randomBar";
                if (ppt_opt == 0) {
                    direction = "horz";
                }
                else if (ppt_opt == 1) {
                    direction = "vert";
                }
                break;
                
            case 13:
                transitionType = "split";
                // Split options 0 to 3 combine two orientations with two directions: horz out,
                // horz in, vert out, vert in.
                if (ppt_opt == 0) {
                    orientation = "horz";
                    direction = "out";
                }
                else if (ppt_opt == 1) {
                    orientation = "horz";
                    direction = "in";
                }
                else if (ppt_opt == 2) {
                    orientation = "vert";
                    direction = "out";
                }
                else if (ppt_opt == 3) {
                    orientation = "vert";
                    direction = "in"; 
                }
                break;
                
            case 9:
                transitionType = "strips";
                direction = TimingTags.DIRECTIONS[ppt_opt];                
                break;
                
            case 19:
                transitionType = "wedge";
                break;
                
            case 26:
                transitionType = "wheel";                
                // The option byte is written as a decimal spoke count.
                wheelSpokes = "" + ppt_opt;
                break;
                
            case 10:
                transitionType = "wipe";
                direction = TimingTags.DIRECTIONS[ppt_opt];
                break;
                
            case 11:
                transitionType = "zoom";
                // Zoom option 0 gives out and option 1 gives in.
                if (ppt_opt == 0) {
                    direction = "out";
                }
                else if (ppt_opt == 1) {
                    direction = "in";
                }
                break;                
                
            case 18:
                transitionType = "plus";
                break;
                
            case 17:
                transitionType = "diamond";
                break;
                
            case 21:
                transitionType = "comb";    
                if (ppt_opt == 0) {
                    direction = "horz";
                }
                else
                if (ppt_opt == 1) {
                    direction = "vert";
                }                    
                transitionType = "comb";
                break;
                
            case 27:
                transitionType = "circle";
                break;
            }
    }
    
    /**
     * Extracts all applicable attributes from PPT-specific metadata 
     * into XML attributes.
     */
    private void resolveTimingAttributes() {        
        // The speed byte is used directly as an index into TimingTags.SPEEDS.
        speed = TimingTags.SPEEDS[transition.aNq()];

        // advanceOnClick is always set to "1" or "0", so that attribute is always written.
        if (transition.aNl()) {
            advanceOnClick = "1";
        }
        else {
            advanceOnClick = "0";
        }
        
        // The after-time attribute exists only when aNm() is true, and its value is aNn() written
        // as a decimal number.
        if (transition.aNm()) {
            advanceAfterTime = "" + transition.aNn();
        }
    }
    
    /**
     * Writes transition attributes.
     */
    private void writeTimingAttributes(XmlWriter xml) throws IOException {
        if (speed != null) {
            xml.writeStringAttr(TimingTags.SPD_ATTR, speed);
        }
        if (advanceOnClick != null) {
            xml.writeStringAttr(TimingTags.ADV_CLICK_ATTR, advanceOnClick);
        }
        if (advanceAfterTime != null) {
            xml.writeStringAttr(TimingTags.ADV_TM_ATTR, advanceAfterTime);
        }
    }
    
    private void writeOptionAttributes(XmlWriter xml) throws IOException {
        // Attributes are written in a fixed order: orientation, direction, option, spokes.
        if (orientation != null) {
            xml.writeStringAttr(TimingTags.ORIENT_ATTR, orientation);                        
        }
        if (direction != null) {
            xml.writeStringAttr(TimingTags.DIR_ATTR, direction);                        
        }
        if (transitionOption != null) {
            xml.writeStringAttr(TimingTags.THRU_BLK_ATTR, transitionOption);                        
        }
        if (wheelSpokes != null) {
            xml.writeStringAttr(TimingTags.SPOKES_ATTR, wheelSpokes);
        }
    }
        
    
    /**
     * Writes out the transition record as a transition element.
     * 
     * @param xml      Target file (XML stream)
     */
    public void write(XmlWriter xml) throws IOException {        
        if (transition == null) {
            return;
        }
        // Both resolve steps must run before any tag is written, because the writers below only
        // read the fields these steps fill.
        resolveTimingAttributes();
        resolveTransitionType();
        
        xml.writeOpenTagName(TimingTags.TRANSITION_TAG);
        writeTimingAttributes(xml);
        // The start tag is closed after the timing attributes, so the effect child nests inside
        // the transition element.
        xml.writeTagEnd();
        
        if (transitionType != null) {
            xml.writeOpenTagName(transitionType.getBytes());
            writeOptionAttributes(xml);
            xml.writeEmptyTagEnd();
        }

        xml.writeClosingTag(TimingTags.TRANSITION_TAG);
    }
}

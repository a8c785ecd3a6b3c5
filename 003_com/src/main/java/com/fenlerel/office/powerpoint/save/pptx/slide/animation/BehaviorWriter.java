/*
 * Base class for writing one animation behaviour node. write opens an element chosen by the
 * behaviour type, lets the subclass add attributes to that start tag, and writes the shared timing
 * block through TimingWriter. It then lets the subclass write its key frames and closes the
 * element. create is the factory that pairs each behaviour type with its subclass. The constructor
 * stores the behaviour's container cast to the subclass's container type.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cy;

public abstract class BehaviorWriter<T extends AbstractBehaviorContainer>  
        extends ElementWriter {
    protected CommonSlideWriter slideWriter;
    protected cy behavior;
    protected T container;
            
    
    public BehaviorWriter(CommonSlideWriter slideWriter, 
            cy behavior) {
        this.slideWriter = slideWriter;
        this.behavior = behavior;
        // The cast is unchecked. A container of the wrong kind is not caught here; it fails with
        // ClassCastException where a subclass first uses it as its own type.
        this.container = (T)behavior.aPu();
    }
    
    private byte[] getTypeTag() {
        AbstractBehaviorContainer<? extends org.apache.poi.hslf.record.RawAtom> b = behavior.aPu();
        byte[] typeTag =null;
        
        // Mirrors the switch in create: each type that gets a subclass there gets its element tag
        // here. A type without a case leaves the tag null.
        switch(b.getBehaviorType()) {
            case ANIMATE: 
                typeTag = TimingTags.ANIM_TAG;                
                break;
                
            case COLOR: 
                typeTag = TimingTags.ANIM_CLR_TAG; 
                break;
                
            case EFFECT:
                typeTag = TimingTags.ANIM_EFFECT_TAG;
                break;
            
            case MOTION: 
                typeTag = TimingTags.ANIM_MOTION_TAG;
                break;
            
            case ROTATION:
                typeTag = TimingTags.ANIM_ROT_TAG;
                break;
            
            case SCALE: 
                typeTag = TimingTags.ANIM_SCALE_TAG;
                break;
            
            case SET: 
                typeTag = TimingTags.SET_TAG;
                break;
                
            case COMMAND: 
                typeTag = TimingTags.CMD_TAG;
                break;                
        }            

        return typeTag;
    }
    
    public static BehaviorWriter<?> create(CommonSlideWriter slideWriter, 
            cy behavior) {
        AbstractBehaviorContainer<? extends org.apache.poi.hslf.record.RawAtom> b = behavior.aPu();
        BehaviorWriter<?> writer = null;

        // A type without a case returns null.
        switch(b.getBehaviorType()) {
            case ANIMATE: 
                writer = new AnimateBehaviorWriter(slideWriter, behavior); 
                break;

            case COLOR: 
                writer = new ColorBehaviorWriter(slideWriter, behavior);
                break;

            case EFFECT:
                writer = new TransitionWriter(slideWriter, behavior);
                break;

            case MOTION: 
                writer = new MotionWriter(slideWriter, behavior);
                break;

            case ROTATION:
                writer = new RotationWriter(slideWriter, behavior);
                break;

            case SCALE: 
                writer = new ZoomWriter(slideWriter, behavior);
                break;

            case SET: 
                writer = new AttributeValueWriter(slideWriter, behavior);
                break;
                
            case COMMAND: 
                writer = new CmdBehaviorWriter(slideWriter, behavior);
                break;
        }
        
        return writer;
    }
    
    /**
     * Subclasses write only attributes here, because the start tag is still open. Key frames are
     * written as child elements after the timing block.
     */
    protected abstract void writeAttributes(XmlWriter xml) throws IOException;
    protected abstract void writeKeyFrames(XmlWriter xml) throws IOException;
    
    public void write(XmlWriter xml) throws IOException {
        // getTypeTag is evaluated again for the closing tag. Both calls read the same behaviour,
        // so the opening and closing names agree.
        xml.writeOpenTagName(getTypeTag());        
        writeAttributes(xml);
        xml.writeTagEnd();
        
        // Timing is written between the start tag and the key frames, so it becomes the first
        // child of the behaviour element.
        TimingWriter tw = new TimingWriter(slideWriter, behavior);
        tw.writeTiming(xml);
        
        writeKeyFrames(xml);
        
        xml.writeClosingTag(getTypeTag());
    }
}

/*
 * Writes a sheet's common slide data as a cSld element. The element holds the master background
 * when one is supplied, then a shape tree whose group properties come first and whose children are
 * the shapes returned by aJE, in that order. Shape ids come from one counter kept by this writer:
 * the tree's group takes id 1 and later calls to assignShapeId get 2, 3 and so on, so getShapeId
 * can map shapes back to those ids. writeShape reuses one shape writer and one connector writer
 * for the whole tree, while y and u instances each get a new writer.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;
import com.fenlerel.office.powerpoint.save.pptx.slide.animation.TimingListWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;
import org.apache.poi.hslf.record.bt;
import org.apache.poi.hslf.record.cy;

/**
 * Writes the common slide data (cSld) of a sheet into pptx.
 */
public class CommonSlideWriter extends SlideWriterBase {
    /**
     * Last id handed out. It is 0 until assignShapeId first runs and is never reset, so ids stay
     * unique within one writer.
     */
    int idCounter = 0;
    af slide;    
    ShapeWriter shapeWriter;
    ConnectorShapeWriter connectorWriter;
    /**
     * Maps each shape to its id. The shape-tree group itself is stored under the null key, which
     * HashMap accepts.
     */
    private Map<w, Integer> shapeIds = new HashMap<w, Integer>();

    /**
     * The shape and connector writers are created once here and reused by writeShape for every
     * matching shape on this sheet.
     */
    public CommonSlideWriter(byte[] tagName, PptxExporter exporter, af slide) {
        super(tagName, exporter);
        this.slide = slide;    
        shapeWriter = new ShapeWriter(this);
        connectorWriter = new ConnectorShapeWriter(this);
    }


    private void writeGroupProperties(XmlWriter xml) throws IOException {
        xml.writeStartTag("nvGrpSpPr".getBytes());
        
        // Registers the group under the null key so the counter moves to 1, matching the literal
        // id "1" written below. This must run before any shape is written, or the group's id and
        // the counter would disagree.
        assignShapeId(null);
        xml.writeEmptyElement("cNvPr".getBytes(), 
                OoxmlAttributes.id, "1".getBytes(), OoxmlAttributes.name, OoxmlAttributes.namezero);
        
        xml.writeEmptyTag("cNvGrpSpPr".getBytes()); 
        xml.writeEmptyTag("nvPr".getBytes());
        xml.writeClosingTag("nvGrpSpPr".getBytes());
        
        xml.writeStartTag("grpSpPr".getBytes());        
        // All eight transform values are zero for the top-level group.
        presentation.writeGroupTransform(xml, 0, 0, 0, 0, 0, 0, 0, 0);
        xml.writeClosingTag("grpSpPr".getBytes());
    }
    
    /**
     * Returns the inherited exporter; ColorBehaviorWriter and ValueWriter call its writeColor
     * through this method.
     */
    public PptxExporter getTimingWriter() {
        return presentation;
    }
        
    public af getSlide() {
        return slide;
    }
    
    @Override
    public void writeCommonData(XmlWriter xml) 
            throws OOXMLCanceledException, IOException {
        byte[] tag_commonSlideData = "cSld".getBytes();
        // The start tag is left open so writeBackground can add attributes before writeTagEnd
        // closes it. In this class the hook writes nothing.
        xml.writeOpenTagName(tag_commonSlideData);
        writeBackground(xml);
        xml.writeTagEnd();  
        
        org.apache.poi.hslf.b.c masterBg = null;
        // The master background is looked up only when aIV() returns false. When aIX() gives null,
        // nothing is written for it.
        if (!slide.aIV()) {
            masterBg = slide.aIX();
        }
        if (masterBg != null) {
            BackgroundWriter masterBgWriter = new BackgroundWriter();
            masterBgWriter.writeBackground(xml, presentation, masterBg);
        }
        
        byte[] tag_shapeTree = "spTree".getBytes();
        xml.writeStartTag(tag_shapeTree);
        // Group properties come first inside spTree so the group takes id 1 before any shape asks
        // for an id.
        writeGroupProperties(xml);        
        for(w shape: slide.aJE()) {
            writeShape(xml, shape);
        }
        xml.writeClosingTag(tag_shapeTree);
        xml.writeClosingTag(tag_commonSlideData);
    }    
    
    
    protected void writeBackground(XmlWriter xml) throws IOException {
    }
    
    protected void writeTransition(XmlWriter xml) throws IOException {        
        TransitionWriter transWriter = new TransitionWriter(slide);
        transWriter.write(xml);
    }

    /**
     * Returns without output when the record has no time node. Otherwise aPA is called before aPB
     * is tested, and the timing list is written only when aPB returns true.
     */
    protected void writeTiming(XmlWriter xml) throws IOException {
        bt record = (bt)slide.aJZ();
        cy timeNode = record.aNz();
        if (timeNode == null) {
            return;
        }
        timeNode.aPA();
        if (timeNode.aPB()) {
            TimingListWriter timingWriter = new TimingListWriter(this);
            timingWriter.write(xml);
        }
    }
    
    public void writeShape(XmlWriter xml, w shape) 
            throws OOXMLCanceledException, IOException {
        ShapeWriterBase writer;
        // The class checks come before the type range, so a y or u instance goes to its own writer
        // whatever its aJl value is.
        if (shape instanceof y) {
            writer = new GroupShapeWriter(this);
        }
        else if (shape instanceof u) {
            writer = new PictureShapeWriter(this);            
        }
        else {
            // Types 32 to 40 inclusive (the connectors) go to the shared connector writer. Every
            // other type goes to the shared shape writer.
            int type = shape.aJl();
            if (type >= 32 && type <= 40) {
                writer = connectorWriter;
            }
            else {
                writer = shapeWriter;
            }
        }
            
        writer.writeShape(xml, shape);
    }

    /**
     * Each call takes the next id; for example the group gets 1 and the first two shapes get 2 and
     * 3. Registering the same shape again replaces its entry, so getShapeId then returns the newer
     * id.
     */
    public int assignShapeId(w shape) {
        idCounter++;
        shapeIds.put(shape, idCounter);
        return idCounter;
    }
    
    /**
     * A shape that never got an id yields 0. A shape object kept from before the sheet rebuilt its
     * shape list (the targets of the timing tree are bound when the slide is read) gets the id of
     * the written shape with the same shape id.
     */
    public int getShapeId(w shape) {
        // A direct hit wins, including the null key, which yields the group's id once
        // writeGroupProperties has run. The fallback compares sf() values and takes the first
        // match in HashMap iteration order, which has no defined sequence.
        Integer id = shapeIds.get(shape);
        if (id == null && shape != null) {
            for (Map.Entry<w, Integer> entry : shapeIds.entrySet()) {
                if (entry.getKey() != null && entry.getKey().sf() == shape.sf()) {
                    id = entry.getValue();
                    break;
                }
            }
        }
        return (id == null) ? 0 : id;
    }    
}

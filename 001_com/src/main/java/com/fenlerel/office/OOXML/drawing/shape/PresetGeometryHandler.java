/*
 * Reads a preset geometry element: the prst name becomes a shape type on the ShapeInfo, and each
 * gd guide inside avLst is collected through onGuide as a name and value pair. When the element
 * ends, both lists are passed to setNames together.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.RepeatedElementHandler;
import com.fenlerel.office.OOXML.drawing.GeometryTypeConstants;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;

import java.util.Vector;

import org.xml.sax.Attributes;

public class PresetGeometryHandler extends MappedElementHandler implements GuideParser.GuideListener
{
    /**
     * Parallel lists: the name at index i belongs with the value at index i, because onGuide
     * always appends to both.
     */
    Vector<String> adjNames;
    Vector<String> adjValues;
    ShapeInfo shapeContext;
    
    public PresetGeometryHandler(final ShapeInfo shapeContext) {
        super(null);
        this.adjNames = new Vector<String>();
        this.adjValues = new Vector<String>();
        this.shapeContext = shapeContext;
        childEntries = new ElementRule[] { new ElementRule(-1000, "avLst", new RepeatedElementHandler("gd", new GuideParser(this))) };
    }
    
    @Override
    public void startElement(final String qName, final Attributes attrs, final BaseOoxmlHandler parseContext) {
        // Fresh lists are made before super.startElement, so this element's guides start from
        // empty and lists already given to setNames are not altered.
        this.adjNames = new Vector<String>();
        this.adjValues = new Vector<String>();
        final int shapeTypeByName = GeometryTypeConstants.getShapeTypeByName(this.getAttribute(attrs, "prst", parseContext));
        this.shapeContext.setShapeType(shapeTypeByName);
        super.startElement(qName, attrs, parseContext);
    }
    
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        this.shapeContext.setNames(this.adjNames, this.adjValues);
        super.endElement(parseContext);
    }
    
    @Override
    public void onGuide(final String name, final String value) {
        this.adjNames.add(name);
        this.adjValues.add(value);
    }
}

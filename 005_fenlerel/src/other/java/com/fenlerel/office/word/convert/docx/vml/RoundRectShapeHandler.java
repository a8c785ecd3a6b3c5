/*
 * Turns a VML roundrect element into a Shape and reports it to a ShapeCallback when the element
 * closes. At the start it reads the arcsize attribute and takes position, size and arc size from
 * graphicsProperties or GraphicsProperties.DEFAULTS. It then stores an inset rectangle under path
 * entry 2110. Stroke, fill and path callbacks update the shared graphicsProperties, and a later
 * path keeps that 2110 entry. endElement attaches the result and reports visible shapes.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ParseContext;

public class RoundRectShapeHandler extends VmlShapeHandler implements StrokeHandler.StrokeAware
{
    protected Shape shape;
    protected WeakReference<ShapeCallback> shapeListener;
    
    public RoundRectShapeHandler(ShapeCallback callback, DocxContext context)
    {
        super(-5, "roundrect", context);
        
        assert callback != null;
        this.shapeListener = new WeakReference<>(callback);
        
        HashMap<String, com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry> childMap = (HashMap) this.childHandlers.get(Integer.valueOf(-5));
        if (childMap == null)
        {
            childMap = new HashMap();
            this.childHandlers.put(Integer.valueOf(-5), childMap);
        }
        childMap.put("stroke", new com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry(this, new StrokeHandler(this, context)));
        
    }
    
    @Override
    public void startElement(String localName, Attributes atts, ParseContext context)
    {
        super.startElement(localName, atts, context);
        
        this.shape = new Shape(7);
        
        // The arc size is stored first so it can be read back below; if no ARC_SIZE entry results,
        // the DEFAULTS value is used.
        ValueParser.setDoubleProperty(getAttribute(atts, "arcsize", context), this.graphicsProperties, GraphicsProperties.ARC_SIZE);
        // Each of the three values falls back to GraphicsProperties.DEFAULTS when
        // graphicsProperties has none, so buildRoundRectElements gets a value even when the
        // element sets nothing.
        PointProperty posVal = (PointProperty)this.graphicsProperties.getProperty(GraphicsProperties.POSITION);
        if (posVal == null)
        {
            posVal = (PointProperty)GraphicsProperties.DEFAULTS.getProperty(GraphicsProperties.POSITION);
        }
        SizeProperty sizeVal = (SizeProperty)this.graphicsProperties.getProperty(GraphicsProperties.SIZE);
        if (sizeVal == null)
        {
            sizeVal = (SizeProperty)GraphicsProperties.DEFAULTS.getProperty(GraphicsProperties.SIZE);
        }
        DoubleProperty arcVal = (DoubleProperty)this.graphicsProperties.getProperty(GraphicsProperties.ARC_SIZE);
        if (arcVal == null)
        {
            arcVal = (DoubleProperty)GraphicsProperties.DEFAULTS.getProperty(GraphicsProperties.ARC_SIZE);
        }
        
        ArrayList<RectElement> roundRects = buildRoundRectElements(arcVal.getValue(), sizeVal, posVal);
        PathProperties pathProperties = new PathProperties();
        // Any earlier PATH entry in graphicsProperties is replaced by a container holding only
        // this one-rectangle list.
        pathProperties.putProperty(2110, new ArrayProperty<>(roundRects));
        this.graphicsProperties.putProperty(GraphicsProperties.PATH, new ContainerProperty(pathProperties));
        
    }
    
    /**
     * Returns a list with one RectElement: the shape's box with every side moved inward by the
     * same margin. Here arcsize is a fraction of the shorter side, giving the corner arc's radius
     * arcMin.
     */
    public static ArrayList<RectElement> buildRoundRectElements(double arcsize, SizeProperty sizeProp, PointProperty posProp)
    {
        // inset the rectangle so that it stays inside the rounded corners
        float arcMin = (float) ((sizeProp.getWidth() > sizeProp.getHeight() ? sizeProp.getHeight() : sizeProp.getWidth()) * arcsize);
        float arcDiameter = arcMin * 2.0f;
        // arcMin minus sqrt(d*d/2)/2 equals arcMin*(1 - 1/sqrt(2)), about 0.293*arcMin, which is
        // how far a corner arc's 45-degree point lies from each edge. For example, width 1000,
        // height 400 and arcsize 0.25 give arcMin 100, d 200 and sqrt(20000)/2 = 70.71, so the
        // margin is 29 after truncation. The rectangle then runs from (x+29, y+29) to (x+971,
        // y+371). An arcsize of 0 gives margin 0 and the full box.
        int arcMargin = (int) (arcMin - Math.sqrt(arcDiameter * arcDiameter / 2.0f) / 2.0d);
        ArrayList<RectElement> array = new ArrayList<>();
        array.add(new RectElement(posProp.getX() + arcMargin, posProp.getY() + arcMargin, (posProp.getX() + sizeProp.getWidth()) - arcMargin, (posProp.getY() + sizeProp.getHeight()) - arcMargin));
        return array;
    }
    
    @Override
    protected void endElement(ParseContext context)
    {
        super.endElement(context);
        // Set again once the callbacks have run, so their stroke, fill and path updates are on the
        // shape before it is reported.
        this.shape.setProperties(this.graphicsProperties);
        if (this.visible)
        {
            ((ShapeCallback)this.shapeListener.get()).handleShape(this.shape);
        }
    }
    
    @Override
    public void onStrokeParsed(StrokeProperties strokeProperties)
    {
        this.graphicsProperties.putProperty(GraphicsProperties.STROKE, new ContainerProperty(strokeProperties));
    }
    
    @Override
    public void onFillParsed(FillProperties fillProperties)
    {
        this.graphicsProperties.putProperty(GraphicsProperties.FILL, new ContainerProperty(fillProperties));
    }

    @Override
    public void onPathParsed(PathProperties pathProperties)
    {
        // keep the inner rectangle computed from the arc size
        ContainerProperty container = (ContainerProperty)this.graphicsProperties.getProperty(GraphicsProperties.PATH);
        if (container != null)
        {
            PathProperties oldProperties = (PathProperties)container.getProperties();
            // Other entries of the old path are not carried over; only the 2110 list moves into
            // the new PathProperties, overwriting any 2110 value there. With no earlier path or no
            // 2110 entry, the new path is stored unchanged.
            ArrayProperty arrayProperty = (ArrayProperty)oldProperties.getProperty(2110);
            if (arrayProperty != null)
            {
                pathProperties.putProperty(2110, arrayProperty);
            }
        }
        this.graphicsProperties.putProperty(GraphicsProperties.PATH, new ContainerProperty(pathProperties));
    }
}

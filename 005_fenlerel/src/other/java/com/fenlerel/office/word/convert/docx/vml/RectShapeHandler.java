/*
 * Turns a VML rect element into a Shape and hands it to a ShapeCallback when the element closes.
 * The constructor adds a StrokeHandler for stroke children. startElement builds the shape and
 * makes sure a stroke container with entry 2014 exists. The onStrokeParsed, onFillParsed and
 * onPathParsed callbacks replace the matching entries of the shared graphicsProperties, and
 * endElement attaches the final properties and reports the shape if it is visible.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ParseContext;

public class RectShapeHandler extends VmlShapeHandler implements StrokeHandler.StrokeAware
{
    protected Shape shape;
    /**
     * Held weakly, so this handler does not keep the callback alive; the constructor asserts it is
     * non-null.
     */
    protected WeakReference<ShapeCallback> shapeListener;
    
    public RectShapeHandler(ShapeCallback callback, DocxContext context)
    {
        super(-5, "rect", context);
        
        assert callback != null;
        this.shapeListener = new WeakReference<>(callback);
        
        // Child handlers are grouped under the same -5 key passed to super; the map is created
        // here if none is registered yet, so the stroke entry always has a map to go in.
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
        
        this.shape = new Shape(6);
        
        StrokeProperties strokeProperties;
        // Reuses any stroke container already in graphicsProperties, so its entries are kept and
        // only a missing 2014 entry is added.
        ContainerProperty sprop = (ContainerProperty)this.graphicsProperties.getProperty(GraphicsProperties.STROKE);
        if (sprop == null)
        {
            strokeProperties = new StrokeProperties();
        }
        else
        {
            strokeProperties = (StrokeProperties)sprop.getProperties();
        }
        
        // rectangles are stroked unless the stroke says otherwise
        if (strokeProperties.getProperty(2014) == null)
        {
            strokeProperties.putProperty(2014, IntProperty.create(1));
        }

        // Stores the container back, which is needed when the StrokeProperties was freshly created
        // above.
        this.graphicsProperties.putProperty(GraphicsProperties.STROKE, new ContainerProperty(strokeProperties));
        this.shape.setProperties(this.graphicsProperties);
    }
    
    @Override
    protected void endElement(ParseContext context)
    {
        super.endElement(context);
        // Set again after the base end handling and the callbacks, which may have replaced entries
        // of graphicsProperties.
        this.shape.setProperties(this.graphicsProperties);
        if (this.visible)
        {
            ((ShapeCallback)this.shapeListener.get()).handleShape(this.shape);
        }
    }
    
    @Override
    public void onStrokeParsed(StrokeProperties strokeProperties)
    {
        // Replaces the container built in startElement, so the defaulted 2014 entry remains only
        // if these properties carry it.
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
        this.graphicsProperties.putProperty(GraphicsProperties.PATH, new ContainerProperty(pathProperties));
    }
}

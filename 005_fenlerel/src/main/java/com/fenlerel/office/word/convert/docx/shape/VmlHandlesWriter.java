/*
 * Writes a VML handles container for a shape whose HANDLES property is set, with one child per
 * handle written through a single reused VmlFormulaWriter2. setShape must be called before each
 * writeElement, because writeElement reads the handles, writes only when they exist, and then
 * clears the shape.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;

public class VmlHandlesWriter extends ElementWriter
{
    protected ArrayProperty<HandleElement> handles;
    protected Shape shape;
    protected VmlFormulaWriter2 handleWriter;

    public VmlHandlesWriter(ExportContext context)
    {
        super(DocxAttributeValues.HANDLES_ELEMENT, "v".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }


    @Override
    public void writeElement(XmlWriter writer)
    {
        // Stored in a field because writeChildren reads it afterwards. An empty array still
        // produces the container, just with no children.
        this.handles = (ArrayProperty<HandleElement>)shape.getProperty(GraphicsProperties.HANDLES, false);
        
        if (this.handles != null)
            super.writeElement(writer);

        this.shape = null;
    }

    public void writeChildren(XmlWriter writer)
    {
    	// The handle writer is created lazily and reused for every handle of every shape.
    	if(this.handleWriter == null)
    		this.handleWriter = new VmlFormulaWriter2(this.context);

        for (int i = 0; i < this.handles.size(); i++)
        {
            HandleElement element = this.handles.getElement(i);
            this.handleWriter.setHandleElement(element);
            this.handleWriter.writeElement(writer);
        }
    }
}

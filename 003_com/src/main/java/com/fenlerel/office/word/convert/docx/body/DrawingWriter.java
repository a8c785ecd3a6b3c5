/*
 * Writes a vector graphic's shape as VML markup by dispatching on the kind of shape. A Group goes
 * to a GroupWriter that is created on first use. Any other shape first has its template written
 * through shapeIdWriter, and that writer's id becomes the type name handed to the writer chosen by
 * the shape's numeric type. After the shape, when the context reports pending content, the unknown
 * data elements held in property 2 of the graphic's properties are written out again through the
 * context. setGraphic must be called before each writeContent, because writeContent clears the
 * graphic when it finishes.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.shapes.GroupWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapeArrayWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapeDoubleWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapeIdWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapeLayoutWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapePathWriter;
import com.fenlerel.office.word.convert.docx.shapes.ShapeTypeWriter;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

/**
 * Each sub-writer field is reused for every graphic and reconfigured with setShape before each
 * write, so one instance writes one graphic at a time.
 */
public class DrawingWriter extends ElementWriter
{
    /**
     * The graphic to write next. writeContent clears it after a normal finish, but an exception
     * thrown part way through leaves it set.
     */
    protected VectorGraphic graphic;
    protected ShapePathWriter pictureWriter;
    /**
     * Stays null until the first Group shape is written, at which point writeContent creates it.
     */
    protected GroupWriter groupWriter;
    protected ShapeArrayWriter shapeIdWriter;
    protected ShapeTypeWriter textBoxWriter;
    protected ShapeDoubleWriter wordArtWriter;
    protected ShapeIdWriter frameWriter;
    protected ShapeLayoutWriter anchorWriter;

    public DrawingWriter(DocxExportContext context)
    {
        // The pict tag is used as the element name.
        super(DocxTagNames.pictTag, context);
        initWriters(context);
    }

    public DrawingWriter(byte[] writerName, DocxExportContext context)
    {
        // Lets the caller choose the element name while keeping the same set of sub-writers.
        super(writerName, context);
        initWriters(context);
    }

    /**
     * Called from both constructors and protected so that a subclass can replace the sub-writers.
     * groupWriter is left null here and is created on demand in writeContent.
     */
    protected void initWriters(DocxExportContext context)
    {
        pictureWriter = new ShapePathWriter(context);
        shapeIdWriter = new ShapeArrayWriter(context);
        textBoxWriter = new ShapeTypeWriter(context);
        wordArtWriter = new ShapeDoubleWriter(context);
        frameWriter = new ShapeIdWriter(context);
        anchorWriter = new ShapeLayoutWriter(context);
    }

    public void setGraphic(VectorGraphic graphic)
    {
        this.graphic = graphic;
    }

    @Override
    public void writeContent(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        assert graphic != null;
        Shape shape = graphic.getShape();
        if (shape instanceof Group)
        {
            if (groupWriter == null)
                groupWriter = new GroupWriter(context);
            groupWriter.setShape((Group)shape);
            groupWriter.writeElement(writer);
        }
        else if (shape instanceof Shape)
        {
            // typeName stays null when the shape has no template, so in that case the type writers
            // below receive null.
            String typeName = null;
            if (shape.getTemplate() != null)
            {
                // The template element is written before the shape that refers to it, and its id
                // is read only after writeElement has run.
                shapeIdWriter.setShape(shape.getTemplate());
                shapeIdWriter.writeElement(writer);
                typeName = shapeIdWriter.getId();
            }
            // A type with no case here, such as 1, 2, 5 or 8, produces no shape element, although
            // the unknown-data step below still runs.
            switch (shape.getType())
            {
                case 0:
                {
                    pictureWriter.setShape(shape);
                    pictureWriter.setTypeName(typeName);
                    pictureWriter.writeElement(writer);
                    break;
                }
                case 3:
                {
                    // frameWriter receives the template id through setShapeId rather than
                    // setTypeName.
                    frameWriter.setShape(shape);
                    frameWriter.setShapeId(typeName);
                    frameWriter.writeElement(writer);
                    break;
                }
                case 4:
                {
                    // This is the only type writer that is given no type name, so a template id
                    // found above is not passed on for this type.
                    anchorWriter.setShape(shape);
                    anchorWriter.writeElement(writer);
                    break;
                }
                case 6:
                {
                    textBoxWriter.setShape(shape);
                    textBoxWriter.setTypeName(typeName);
                    textBoxWriter.writeElement(writer);
                    break;
                }
                case 7:
                {
                    wordArtWriter.setShape(shape);
                    wordArtWriter.setTypeName(typeName);
                    wordArtWriter.writeElement(writer);
                    break;
                }
                case 9:
                {
                    // The "_x0000_t136" shape type is written inline before the shape that refers to it
                    String shapeTypeString = "<v:shapetype id=\"_x0000_t136\" coordsize=\"21600,21600\" o:spt=\"136\" adj=\"10800\" path=\"m@7,l@8,m@5,21600l@6,21600e\">";
                    // These raw bytes go straight to the output, so the markup must be complete
                    // and well formed as written. Each child written below must stay before the
                    // closing shapetype tag at the end of the block.
                    writer.write(shapeTypeString.getBytes());
                    writer.write(new String("<v:formulas>").getBytes());
                    writer.write(new String("<v:f eqn=\"sum #0 0 10800\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"prod #0 2 1\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"sum 21600 0 @1\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"sum 0 0 @2\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"sum 21600 0 @3\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"if @0 @3 0\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"if @0 21600 @1\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"if @0 0 @2\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"if @0 @4 21600\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"mid @5 @6\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"mid @8 @5\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"mid @7 @8\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"mid @6 @7\" />").getBytes());
                    writer.write(new String("<v:f eqn=\"sum @6 0 @5\" />").getBytes());
                    writer.write(new String("</v:formulas>").getBytes());
                    writer.write(new String("<v:path textpathok=\"t\" o:connecttype=\"custom\" o:connectlocs=\"@9,0;@10,10800;@11,21600;@12,10800\" o:connectangles=\"270,180,90,0\" />").getBytes());
                    writer.write(new String("<v:textpath on=\"t\" fitshape=\"t\" />").getBytes());
                    writer.write(new String("<v:handles>").getBytes());
                    writer.write(new String("<v:h position=\"#0,bottomRight\" xrange=\"6629,14971\" />").getBytes());
                    writer.write(new String("</v:handles>").getBytes());
                    writer.write(new String("<o:lock v:ext=\"edit\" text=\"t\" shapetype=\"t\" />").getBytes());
                    writer.write(new String("</v:shapetype>").getBytes());

                    // The shape is then written by pictureWriter under the fixed id declared just
                    // above, and any template id computed earlier is ignored for this type.
                    pictureWriter.setShape(shape);
                    pictureWriter.setTypeName("_x0000_t136");
                    pictureWriter.writeElement(writer);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // Unknown data is re-emitted only while the context has pending content. The properties
        // are cast to GraphicsProperties and slot 2 to UnknownDataArrayProperty, so any other type
        // stored there throws ClassCastException.
        if (context.hasPendingContent())
        {
            GraphicsProperties props = (GraphicsProperties)graphic.getProperties();
            if (props != null)
            {
                UnknownDataArrayProperty prop = (UnknownDataArrayProperty)props.getProperty(2);
                if (prop != null)
                {
                    for (int i2 = 0; i2 < prop.size(); i2++)
                    {
                        UnknownDataElement elem = prop.getElement(i2);
                        // Every stored element is expected to carry data type unknownPropId6,
                        // which is checked only when assertions are enabled.
                        assert elem.getDataType() == DocxPropertyIds.unknownPropId6;
                        context.writeUnknownElement(writer, elem);
                    }
                }
            }
        }

        // Clearing the graphic forces a fresh setGraphic before the next write; a second call
        // without one finds it null.
        graphic = null;
    }
}

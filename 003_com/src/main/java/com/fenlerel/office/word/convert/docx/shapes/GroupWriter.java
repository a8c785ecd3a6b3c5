/*
 * Writes a group element in the "v" prefix and, as its children, each member in iteration order.
 * Nested groups recurse through a GroupWriter created on first use. Other shapes go to one of
 * several reused writers, chosen by the shape's type code. A shape with a template first has that
 * template written by imageDataWriter, and the id it reports is handed to the chosen writer. After
 * the members, the inherited writeChildren adds what the base VML shape writer emits.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;
import java.util.Iterator;

public class GroupWriter extends VmlShapeWriter
{
    /**
     * These writers are created once in the constructor and reused for every member. Each is reset
     * through setShape before its beginWrite.
     */
    protected ShapePathWriter shapeWriter;
    protected ShapeArrayWriter imageDataWriter;
    protected ShapeTypeWriter rectangleWriter;
    protected ShapeDoubleWriter ovalWriter;
    protected ShapeIdWriter lineWriter;
    protected ShapeLayoutWriter pictureWriter;
    /**
     * Created for the first nested group and reused for later ones. Each nesting level owns its
     * own instance, so recursion never overwrites the writer the caller is still using.
     */
    protected GroupWriter groupWriter;

    public GroupWriter(DocxExportContext context)
    {
        super(DocxTagNames.groupTag, "v".getBytes(), context);
        shapeWriter = new ShapePathWriter(context);
        imageDataWriter = new ShapeArrayWriter(context);
        rectangleWriter = new ShapeTypeWriter(context);
        ovalWriter = new ShapeDoubleWriter(context);
        lineWriter = new ShapeIdWriter(context);
        pictureWriter = new ShapeLayoutWriter(context);
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        // With pending content and non-empty stored data, that data is written in place of the
        // regular attributes; otherwise the base class writes them. The data is read with
        // getProperty here, not with the inherited lookup the member writers use.
        SimpleUnknownDataProperty data = (SimpleUnknownDataProperty)shape.getProperty(GraphicsProperties.unknownPropertyOne);
        if (context.hasPendingContent() && data != null && !Property.EMPTY.isSame(data))
            context.writeUnknownProperty(writer, data);
        else
            super.writeAttributes(writer);
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        // The cast assumes that the shape given through setShape is a Group.
        Group group = (Group)shape;
        for (Iterator iterator = group.iterator(); iterator.hasNext(); )
        {
            Element element = (Element)iterator.next();
            // Group is tested before Shape, so groups always recurse here instead of reaching the
            // type switch.
            if (element instanceof Group)
            {
                if (groupWriter == null)
                    this.groupWriter = new GroupWriter(context);
                this.groupWriter.setShape((Shape)element);
                this.groupWriter.beginWrite(writer);
            }
            else if (element instanceof Shape)
            {
                // Stays null when the shape has no template, and the chosen writer then receives
                // null.
                String id = null;
                if (((Shape)element).getTemplate() != null)
                {
                    // The template is written ahead of the shape. The id read back from
                    // imageDataWriter after that write is what gets passed on below.
                    imageDataWriter.setShape(((Shape)element).getTemplate());
                    imageDataWriter.beginWrite(writer);
                    id = imageDataWriter.getId();
                }
                // A code with no case here, such as 1, 2, 5 or 8, writes nothing for the shape
                // itself, though its template may already have been written above.
                switch(((Shape)element).getType())
                {
                    case 6:
                    {
                        this.rectangleWriter.setShape((Shape)element);
                        this.rectangleWriter.setTypeName(id);
                        this.rectangleWriter.beginWrite(writer);
                        break;
                    }
                    case 7:
                    {
                        this.ovalWriter.setShape((Shape)element);
                        this.ovalWriter.setTypeName(id);
                        this.ovalWriter.beginWrite(writer);
                        break;
                    }
                    case 4:
                    {
                        // Unlike the other cases, this writer receives no id, even when a template
                        // was written.
                        this.pictureWriter.setShape((Shape)element);
                        this.pictureWriter.beginWrite(writer);
                        break;
                    }
                    case 3:
                    {
                        // This writer takes the id through setShapeId rather than setTypeName.
                        this.lineWriter.setShape((Shape)element);
                        this.lineWriter.setShapeId(id);
                        this.lineWriter.beginWrite(writer);
                        break;
                    }
                    case 0:
                    {
                        shapeWriter.setShape((Shape)element);
                        shapeWriter.setTypeName(id);
                        shapeWriter.beginWrite(writer);
                        break;
                    }
                    case 9:
                    {
                        // text path shape: its shape type definition is written inline before the shape
                        writer.write(new String("<v:shapetype id=\"_x0000_t136\" coordsize=\"21600,21600\" o:spt=\"136\" adj=\"10800\" path=\"m@7,l@8,m@5,21600l@6,21600e\">").getBytes());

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

                        // The shape then refers to the fixed id of the inline definition written
                        // just above, not to any template id.
                        shapeWriter.setShape((Shape)element);
                        shapeWriter.setTypeName("_x0000_t136");
                        shapeWriter.beginWrite(writer);
                        break;
                    }
                }
            }
        }
        // Runs after the loop, so the base writer's children come after all group members.
        super.writeChildren(writer);
    }
}

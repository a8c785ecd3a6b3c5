/*
 * Writes a VML group element and walks the group's members, sending each to a writer chosen by its
 * kind. Nested groups go to a child VmlGroupWriter, and shapes go to one of several reusable
 * writers picked by the shape's type code. A shape with a template first has that template written
 * through a ShapeArrayWriter, and the template's id is handed to the chosen writer as a style
 * string or shape id. Type 9 instead emits a fixed shape-type block and points the shape at it.
 * The group's own attributes are either preserved raw data or the inherited shape attributes.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.util.Iterator;

public class VmlGroupWriter extends VmlShapeWriter
{
    /**
     * Created at the first nested group and reused for every nested group at this level. Each
     * child group writer creates its own writer for the next level down, so different nesting
     * depths never share one instance.
     */
    protected VmlGroupWriter groupWriter;
    protected ShapeTextStyleWriter rectWriter;
    protected ShapeArrayWriter idWriter;
    protected VmlPictureWriter pictureWriter;
    protected ShapeOutlineWriter ovalWriter;
    protected VmlRefWriter refWriter;
    protected VmlCoordWriter formulaWriter;

    public VmlGroupWriter(ExportContext context)
    {
        super(DocxAttributeValues.GROUP_ELEMENT, "v".getBytes(), context);

        // Each member writer is built once here and reused for every member. That is why every
        // case below sets the shape, and the id where one is taken, before calling writeElement.
        rectWriter = new ShapeTextStyleWriter(context);
        idWriter = new ShapeArrayWriter(context);
        pictureWriter = new VmlPictureWriter(context);
        ovalWriter = new ShapeOutlineWriter(context);
        refWriter = new VmlRefWriter(context);
        formulaWriter = new VmlCoordWriter(context);
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
        Group groupShape = (Group)this.shape;
        // The iterator is raw, so each element is cast. Members that are neither a Group nor a
        // Shape are passed over without output.
        for (Iterator it = groupShape.iterator(); it.hasNext();)
        {
            Element element = (Element)it.next();

            if (element instanceof Group)
            {
            	if(groupWriter == null)
            		groupWriter = new VmlGroupWriter(this.context);
            	
            	groupWriter.setShape((Shape)element);
            	groupWriter.writeElement(writer);
            }
            else if (element instanceof Shape)
            {
            	// Reset for every member, so a shape without a template hands null to the writers
            	// that take an id.
            	String styleString = null;
            	if (((Shape)element).getTemplate() != null)
            	{
            		// The template element is written immediately before the shape that uses it.
            		// Its id, read back from the ShapeArrayWriter, is what links the two.
            		idWriter.setShape(((Shape)element).getTemplate());
                    idWriter.writeElement(writer);

                    styleString = idWriter.getId();
            	}

                // shape type codes of the document model
                switch (((Shape)element).getType())
                {
                   // Types 0 and 9 both end in the ShapeTextStyleWriter; here it receives the
                   // template id, which may be null. Type codes not listed in this switch produce
                   // no element, though their template, if any, has already been written above.
                   case 0:
                   {
                	   	rectWriter.setShape((Shape)element);
                   		rectWriter.setStyleString(styleString);
                   		rectWriter.writeElement(writer);
                   		break;
                   }
                   case 7:
                   {
                	   	ovalWriter.setShape((Shape)element);
                	   	ovalWriter.setStyleString(styleString);
                	   	ovalWriter.writeElement(writer);
                               break;
                   }
                   // The picture and reference writers take the template id through setShapeId and
                   // write it as SHAPE_TYPE, rather than as a style string.
                   case 6:
                   {
                   		pictureWriter.setShape((Shape)element);
                   		pictureWriter.setShapeId(styleString);
                   		pictureWriter.writeElement(writer);
                   		break;
                   }
                   case 3:
                   {
                	   	refWriter.setShape((Shape)element);
                		refWriter.setShapeId(styleString);
                		refWriter.writeElement(writer);
                		break;
                   }
                   // VmlCoordWriter has no id setter, so only the shape is passed to it.
                   case 4:
                   {
                	   	formulaWriter.setShape((Shape)element);
                	   	formulaWriter.writeElement(writer);
                	   	break;
                   }
                   // The template id computed above is not used for this type. The markup below is
                   // written verbatim each time a type-9 member is met.
                   case 9:
                   {
                       // WordArt: write the text path shape type first, then the shape that references it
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
                       
                       rectWriter.setShape((Shape)element);
                       // This id matches the id attribute of the shapetype block written just
                       // above, which is how the shape is tied to that block.
                       rectWriter.setStyleString("_x0000_t136");
                       rectWriter.writeElement(writer);
                       break;
                   }
                }
            	
            }
        }

        // The inherited children are written after all group members.
        super.writeChildren(writer);
    }

    @Override
    public void writeAttributes(XmlWriter writer)
    {
        SimpleUnknownDataProperty unknownDataProperty =
            (SimpleUnknownDataProperty)this.shape.getProperty(GraphicsProperties.UNKNOWN_DATA);

        // Unlike the individual shape writers, this test has no template check. Preserved raw data
        // replaces the inherited attributes whenever the context keeps unknown data and the
        // property is present and not the shared null property.
        if (this.context.preservesUnknownData() && (unknownDataProperty != null) &&
            (!Property.nullProperty.isEqualTo(unknownDataProperty)))
        {
            this.context.writeUnknownData(writer, unknownDataProperty);
        }
        else
        {
			super.writeAttributes(writer);
        }
    }
}

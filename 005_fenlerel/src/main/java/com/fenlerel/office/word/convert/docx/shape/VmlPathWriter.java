/*
 * Writes a VML path element for a shape. writeElement captures the shape's raw path data and its
 * PATH container, writes only if one of them exists, and then clears the shape. writeAttributes
 * emits either the raw data or attributes rebuilt from the container: yes/no flags, a text box
 * rectangle list and a path string. pathToString and commandToString turn a list of path commands
 * into VML path text through the COMMAND_CODES table. pathToString is public and static, so it
 * needs no writer instance.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;

import java.util.ArrayList;
import java.util.HashMap;

public class VmlPathWriter extends ElementWriter
{
    /**
     * Maps a PathCommand instruction number to the letters written for it; for example,
     * instruction 0 becomes m and 4 becomes e. Keys 0 to 18 are filled once, when the class loads.
     */
    static final HashMap<Integer, String> COMMAND_CODES = new HashMap<Integer, String>();
    static
    {
        COMMAND_CODES.put(new Integer(0), new String("m"));
        COMMAND_CODES.put(new Integer(1), new String("l"));
        COMMAND_CODES.put(new Integer(2), new String("c"));
        COMMAND_CODES.put(new Integer(3), new String("x"));
        COMMAND_CODES.put(new Integer(4), new String("e"));
        COMMAND_CODES.put(new Integer(5), new String("t"));
        COMMAND_CODES.put(new Integer(6), new String("r"));
        COMMAND_CODES.put(new Integer(7), new String("v"));
        COMMAND_CODES.put(new Integer(8), new String("nf"));
        COMMAND_CODES.put(new Integer(9), new String("ns"));
        COMMAND_CODES.put(new Integer(10), new String("ae"));
        COMMAND_CODES.put(new Integer(11), new String("al"));
        COMMAND_CODES.put(new Integer(12), new String("at"));
        COMMAND_CODES.put(new Integer(13), new String("ar"));
        COMMAND_CODES.put(new Integer(14), new String("wa"));
        COMMAND_CODES.put(new Integer(15), new String("wr"));
        COMMAND_CODES.put(new Integer(16), new String("qx"));
        COMMAND_CODES.put(new Integer(17), new String("qy"));
        COMMAND_CODES.put(new Integer(18), new String("qb"));
    }

    protected Shape shape;
    /**
     * Captured by writeElement for use by writeAttributes. Both fields keep their values from the
     * last write, since only the shape is cleared.
     */
    protected SimpleUnknownDataProperty pathData;
    protected ContainerProperty pathContainer;

    public VmlPathWriter(ExportContext context)
    {
        super(DocxAttributeValues.PATH_ELEMENT, "v".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }


    @Override
    public void writeElement(XmlWriter writer)
    {
        // The raw data is fetched by numeric id, while the container is fetched by its named
        // constant. Either one is enough for the element to be written.
        this.pathData = (SimpleUnknownDataProperty)shape.getProperty(2115, false);
        this.pathContainer = (ContainerProperty)shape.getPropertyInternal(GraphicsProperties.PATH, false, false);
        
        if (this.pathData != null || this.pathContainer != null)
            super.writeElement(writer);

        this.shape = null;
    }


    @Override
    public void writeAttributes(XmlWriter writer)
    {
        super.writeAttributes(writer);

        // In preserving mode the container is ignored, even when no raw data exists.
        if (this.context.preservesUnknownData())
        {
            if (this.pathData != null)
                this.context.writeUnknownData(writer, this.pathData);   
        }
        else
        {
            if (this.pathContainer != null)
            {
                // Each flag is looked up in the container's own property set, not on the shape. It
                // is written as t or f only when present, and an absent flag produces no
                // attribute.
                BooleanProperty extrusionOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2100);
                if (extrusionOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.EXTRUSION_OK,
                        ((extrusionOk.getValue()) ? "t" : "f").getBytes());

                BooleanProperty fillOK =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2104);
                if (fillOK != null)
                    writer.writeAttribute(null, DocxAttributeValues.FILL_OK,
                        ((fillOK.getValue()) ? "t" : "f").getBytes());

                BooleanProperty strokeOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2105);
                if (strokeOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.STROKE_OK,
                        ((strokeOk.getValue()) ? "t" : "f").getBytes());

                BooleanProperty shadowOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2106);
                if (shadowOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.SHADOW_OK,
                        ((shadowOk.getValue()) ? "t" : "f").getBytes());

                BooleanProperty arrowHeadsOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2107);
                if (arrowHeadsOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.ARROW_OK,
                        ((arrowHeadsOk.getValue()) ? "t" : "f").getBytes());

                BooleanProperty gradientShapeOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2108);
                if (gradientShapeOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.GRADIENT_SHAPE_OK,
                        ((gradientShapeOk.getValue()) ? "t" : "f").getBytes());

                BooleanProperty textOk =
                    (BooleanProperty)this.pathContainer.getProperties().getProperty(2109);
                if (textOk != null)
                    writer.writeAttribute(null, DocxAttributeValues.TEXT_PATH_OK,
                        ((textOk.getValue()) ? "t" : "f").getBytes());

                ArrayProperty textRects =
                    (ArrayProperty)this.pathContainer.getProperties().getProperty(2110);
                if (textRects != null)
                {
                    // Every rectangle is followed by a semicolon, so two rectangles printing as a
                    // and b give "a;b;". An empty array gives an empty attribute value.
                    String allRects = new String();

                    for (int i = 0; i < textRects.size(); i++)
                    {
                        allRects += ((RectElement)textRects.getElement(i)).toString() + ";";
                    }

                    writer.writeAttribute(null, DocxAttributeValues.TEXTBOX_RECT, allRects.getBytes());
                }

                // The commands are read from the shape rather than from the container. However,
                // this happens only inside the container branch, so a shape with commands but no
                // PATH container gets no path attribute.
                ArrayProperty commands = (ArrayProperty)shape.findProperty(2112, true, false);
                if (commands != null)
                {
                    String path = VmlPathWriter.pathToString(commands);

                    // An empty command list turns into an empty string, which is dropped rather
                    // than written as an empty attribute.
                    if (path != null && path.compareTo("") != 0)
                    {
                        writer.writeAttribute(null, DocxAttributeValues.PATH_VALUE, path.getBytes());
                    }
                }
            }
        }
    }

    public void writeChildren(XmlWriter writer)
    {
    }

    /**
     * Commands are joined by single spaces in array order. For example, instruction 0 with
     * parameters 10 and 20, then 1 with 30 and 40, then 4 with none gives "m10,20 l30,40 e",
     * provided the parameters print as those numbers.
     */
    public static String pathToString(ArrayProperty<PathCommand> commands)
    {
        String path = new String();

        for (int i = 0; i < commands.size(); i++)
        {
            PathCommand command = commands.getElement(i);

            if (i != 0)
                path += " ";

            path += commandToString(command);
        }

        return path;
    }

    protected static String commandToString(PathCommand command)
    {
        // Builds the letters followed by comma-separated parameters, with no space between them. A
        // command whose parameter list is null or empty prints as its letters alone.
        String path = new String();

        //instruction
        Integer commandKey = new Integer(command.getInstruction());
        path += (String)COMMAND_CODES.get(commandKey);

        //parameters
        ArrayList parameters = command.getParameters();

        if (parameters != null)
        {
            for (int i = 0; i < parameters.size(); i++)
            {
                if (i != 0)
                    path += ",";

                // Each parameter is cast to ReferenceValue and printed with its own toString, so
                // the list must hold only that type.
                ReferenceValue parameter = (ReferenceValue)parameters.get(i);
                path += parameter.toString();
            }
        }

        return path;
    }
}

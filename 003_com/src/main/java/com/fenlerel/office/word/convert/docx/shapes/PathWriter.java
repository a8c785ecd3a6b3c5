/*
 * Writes a path element in the "v" prefix for a shape. With pending content in the context, it
 * copies the shape's stored data. Otherwise it writes boolean flags and a textbox rectangle list
 * taken from the shape's path container, plus a "v" attribute holding the shape's path commands as
 * text built by pathToString. setShape must precede beginWrite. The element is skipped when
 * neither the stored data nor the container is found.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PathWriter extends ElementWriter
{
    // VML path command letters by instruction code
    static final HashMap<Integer, String> commandCodes = new HashMap();
    /**
     * Codes 0 to 18 map to 19 distinct strings. An instruction outside that range gets null from
     * the map, which concatenation adds as the text null.
     */
    static
    {
        commandCodes.put(new Integer(0), new String("m"));
        commandCodes.put(new Integer(1), new String("l"));
        commandCodes.put(new Integer(2), new String("c"));
        commandCodes.put(new Integer(3), new String("x"));
        commandCodes.put(new Integer(4), new String("e"));
        commandCodes.put(new Integer(5), new String("t"));
        commandCodes.put(new Integer(6), new String("r"));
        commandCodes.put(new Integer(7), new String("v"));
        commandCodes.put(new Integer(8), new String("nf"));
        commandCodes.put(new Integer(9), new String("ns"));
        commandCodes.put(new Integer(10), new String("ae"));
        commandCodes.put(new Integer(11), new String("al"));

        commandCodes.put(new Integer(12), new String("at"));
        commandCodes.put(new Integer(13), new String("ar"));
        commandCodes.put(new Integer(14), new String("wa"));
        commandCodes.put(new Integer(15), new String("wr"));
        commandCodes.put(new Integer(16), new String("qx"));
        commandCodes.put(new Integer(17), new String("qy"));
        commandCodes.put(new Integer(18), new String("qb"));

    }

    protected SimpleUnknownDataProperty unknownData;
    protected ContainerProperty pathContainer;
    protected Shape shape;

    public  PathWriter(DocxExportContext context)
    {
        super(DocxTagNames.pathTag, "v".getBytes(), context);
    }

    /**
     * Builds one command as its letters followed directly by its parameters joined with commas.
     * For example, instruction 1 with parameters printing as 10 and 20 gives l10,20. A null
     * parameter list gives just the letters, so instruction 4 gives e.
     */
    protected static String commandToString(PathCommand command)
    {
        String result = new String();

        int instruction = command.getInstruction();
        result += commandCodes.get(new Integer(instruction));
        ArrayList<ReferenceValue> parameters = command.getParameters();
        if (parameters != null)
        {
            for (int i = 0; i < parameters.size(); i++)
            {
                if (i != 0)
                    result += ",";
                result += parameters.get(i).toString();
            }
        }
        return result;
    }

    /**
     * Joins the commands with single spaces. Instructions 0, 1 and 4 with parameters 0,0 and 10,20
     * give m0,0 l10,20 e. An empty list gives an empty string.
     */
    public static String pathToString(ArrayProperty<PathCommand> path)
    {
        String result = new String();
        for (int i = 0; i < path.size(); i++)
        {
            PathCommand command = path.getElement(i);
            if (i != 0)
                result += " ";
            String commandString = commandToString(command);
            result += commandString;
        }
        return result;
    }

    @Override
    public void beginWrite(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        unknownData = (SimpleUnknownDataProperty)shape.getPropertyInherited(2115, false);
        pathContainer = (ContainerProperty)shape.findProperty(GraphicsProperties.path3d, false, false);
        if (unknownData != null || pathContainer != null)
            super.beginWrite(writer);
        // Cleared only after super.beginWrite returns. writeAttributes reads shape again for the
        // path commands, so it has to run inside that call.
        this.shape = null;
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        super.writeAttributes(writer);
        // With pending content only the stored data is copied; the container is ignored even when
        // present.
        if (context.hasPendingContent())
        {
            if (unknownData != null)
                context.writeUnknownProperty(writer, unknownData);
        }
        else
        {
            // Each flag below is written only when present in the container, as t for true and f
            // for false.
            if (pathContainer != null)
            {
                BooleanProperty arrowok = (BooleanProperty) pathContainer.getProperties().getProperty(2100);
                if (arrowok != null)
                    writer.writeAttribute(null, DocxTagNames.arrowokTag, arrowok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty extrusionok = (BooleanProperty) pathContainer.getProperties().getProperty(2104);
                if (extrusionok != null)
                    writer.writeAttribute(null, DocxTagNames.extrusionokTag, extrusionok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty fillok = (BooleanProperty) pathContainer.getProperties().getProperty(2105);
                if (fillok != null)
                    writer.writeAttribute(null, DocxTagNames.fillokTag, fillok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty gradientshapeok = (BooleanProperty) pathContainer.getProperties().getProperty(2106);
                if (gradientshapeok != null)
                    writer.writeAttribute(null, DocxTagNames.gradientshapeokTag, gradientshapeok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty insetpenok = (BooleanProperty) pathContainer.getProperties().getProperty(2107);
                if (insetpenok != null)
                    writer.writeAttribute(null, DocxTagNames.insetpenokTag, insetpenok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty shadowok = (BooleanProperty) pathContainer.getProperties().getProperty(2108);
                if (shadowok != null)
                    writer.writeAttribute(null, DocxTagNames.shadowokTag, shadowok.getValue() ? "t".getBytes() : "f".getBytes());

                BooleanProperty strokeok = (BooleanProperty) pathContainer.getProperties().getProperty(2109);
                if (strokeok != null)
                    writer.writeAttribute(null, DocxTagNames.strokeokTag, strokeok.getValue() ? "t".getBytes() : "f".getBytes());

                // Every rectangle is followed by a semicolon, including the last. Two rectangles
                // printing as A and B give A;B;.
                ArrayProperty<RectElement> textBoxRect = (ArrayProperty<RectElement>)pathContainer.getProperties().getProperty(2110);
                if (textBoxRect != null)
                {
                    String value = new String();
                    for (int i = 0; i < textBoxRect.size(); i++)
                    {
                        RectElement rect = textBoxRect.getElement(i);
                        String rectString = rect.toString();
                        value += rectString + ";";
                    }
                    writer.writeAttribute(null, DocxTagNames.textboxrectTag, value.getBytes());
                }
                // Commands are read from the shape via findProperty, not from the container, yet
                // only inside this branch. A shape without the container therefore gets no "v"
                // attribute even if it has commands.
                ArrayProperty<PathCommand> path = (ArrayProperty<PathCommand>)shape.findProperty(2112, true, false);
                if (path != null)
                {
                    String pathString = pathToString(path);
                    // An empty command list yields an empty string, and then the attribute is left
                    // out rather than written empty.
                    if (pathString != null && pathString.compareTo("") != 0)
                        writer.writeAttribute(null, DocxTagNames.vTag, pathString.getBytes());
                }
            }
        }
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
}

/*
 * Parses one font element of a font table into a FontProperties object and adds it to the document
 * model. startElement creates fresh fontProperties and unknownElements and stores the name
 * attribute. The child rules built in the constructor route each known child element to a small
 * handler that writes one numbered property into that shared fontProperties. endElement then
 * attaches any captured unknown elements and hands the finished object to
 * DocumentModelHost.addFont, so every child callback has to arrive between those two calls. Embed
 * elements are not interpreted: they are copied through the parser and recorded as unknown data.
 */
package com.fenlerel.office.word.convert.docx.font;

import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.BooleanValue;
import com.fenlerel.office.OOXML.values.StringValue;
import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.word.convert.docx.handlers.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.handlers.StringValueHandler;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FontHandler extends MappedElementHandler
        implements SignatureHandler.SignatureListener
{
    /**
     * Both references are weak, so this handler keeps neither the document model nor the parser
     * reachable; each use goes through get().
     */
    protected WeakReference<DocumentModelHost> documentModelRef;
    protected WeakReference<BaseOoxmlHandler.ParseContextPosition> parserRef;

    /**
     * Replaced on every startElement, so each font element gets its own property set and
     * unknown-element list with nothing left over from the previous font.
     */
    protected FontProperties fontProperties;
    protected ArrayList<UnknownDataElement> unknownElements;

    public FontHandler(DocumentModelHost documentModel, BaseOoxmlHandler.ParseContextPosition parser)
    {
        super("font");
        assert (documentModel != null);
        documentModelRef = new WeakReference<DocumentModelHost>(documentModel);
        assert (parser != null);
        parserRef = new WeakReference<BaseOoxmlHandler.ParseContextPosition>(parser);

        // The Value handler wrappers read the element's value and forward it to the listed
        // listener; sig goes straight to a SignatureHandler that calls back onSignature, and the
        // four embed variants share EmbedHandler with only the tag name differing.
        childHandlers = new ChildElementHandler[]
        {
            new ElementRule("altName", new StringValueHandler("altName", new AltNameHandler(this))),
            new ElementRule("panose1", new StringValueHandler("panose1", new PanoseHandler(this))),
            new ElementRule("charset", new StringValueHandler("charset", new CharsetHandler(this))),
            new ElementRule("family", new StringValueHandler("family", new FamilyHandler(this))),
            new ElementRule("notTrueType", new BooleanValueHandler("notTrueType", new NotTrueTypeHandler(this))),
            new ElementRule("pitch", new StringValueHandler("pitch", new PitchHandler(this))),
            new ElementRule("sig", new SignatureHandler(this)),
            new ElementRule("embedRegular", new EmbedHandler("embedRegular", this)),
            new ElementRule("embedBold", new EmbedHandler("embedBold", this)),
            new ElementRule("embedItalic", new EmbedHandler("embedItalic", this)),
            new ElementRule("embedBoldItalic", new EmbedHandler("embedBoldItalic", this))
        };
    }

    @Override
    public void startElement(String name, org.xml.sax.Attributes attrs, BaseOoxmlHandler context)
    {
        super.startElement(name, attrs, context);

        String fontName = getAttribute(attrs, "name", context);

        // Property 1700 holds the font's name attribute, stored before any child element is seen.
        fontProperties = new FontProperties();
        fontProperties.putProperty(1700, new StringProperty(fontName));

        unknownElements = new ArrayList<UnknownDataElement>();
    }

    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);

        // The unknown-data property (id 2) is added only when at least one element was captured,
        // so fonts without embed children carry no empty array.
        if (unknownElements.size() > 0)
            fontProperties.putProperty(2, new UnknownDataArrayProperty(unknownElements));

        // Runs only after super.endElement, once all child handlers have filled fontProperties, so
        // the model receives the complete font.
        documentModelRef.get().addFont(fontProperties);
    }

    @Override
    public void onSignature(FontSignatureProperty.FontSignature signature)
    {
        // Called by the SignatureHandler child rule with the signature built from the sig
        // element's attributes; stored under property 1705.
        fontProperties.putProperty(1705, new FontSignatureProperty(signature));
    }

    // Copies the element unchanged into the output and remembers its position as unknown data.
    public void captureElement(String name, org.xml.sax.Attributes attrs, BaseOoxmlHandler context) throws IOException
    {
        BaseOoxmlHandler.ParseContextPosition parser = parserRef.get();
        // The recorded length is the distance the parser position moved while writing the tags;
        // for example, positions 100 before and 140 after give an UnknownDataElement starting at
        // 100 with length 40.
        int startTagPos = parser.getCurrentPosition();
        parser.writeStartElement(name, attrs);
        parser.writeEndElement(name);
        int endTagPos = parser.getCurrentPosition();

        UnknownDataElement element = new UnknownDataElement(DataTypes.UNKNOWN_ELEMENT, startTagPos, endTagPos - startTagPos);
        unknownElements.add(element);
    }

    static class AltNameHandler extends ScopedHandler<FontHandler>
            implements StringValueHandler.Listener
    {
        public AltNameHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(StringValue element)
        {
            // An empty altName element leaves property 1706 unset rather than storing an empty
            // string.
            if (!element.isEmpty())
            {
                ownerRef.get().fontProperties.putProperty(1706, new StringProperty(element.getValue()));
            }
        }
    }

    static class PanoseHandler extends ScopedHandler<FontHandler>
            implements StringValueHandler.Listener
    {
        public PanoseHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(StringValue element)
        {
            if (!element.isEmpty())
            {
                String panoseRaw = element.getValue();
                // Only a value of exactly 20 characters is turned into the ten-byte panose array;
                // any other length is dropped without storing property 1704. Byte i comes from
                // characters 2i and 2i+1, so i = 3 reads substring(6, 8).
                if (panoseRaw.length() == 20)
                {
                    byte[] panose = new byte[10];
                    for (int i = 0; i < 10; i++)
                    {
                        String hexByte = panoseRaw.substring(i * 2, (i * 2) + 2);
                        panose[i] = (byte) ColorUtils.parseHexNumber(hexByte);
                    }
                    ownerRef.get().fontProperties.putProperty(1704, new PanoseProperty(panose));
                }
            }
        }
    }

    static class CharsetHandler extends ScopedHandler<FontHandler>
            implements StringValueHandler.Listener
    {
        public CharsetHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(StringValue element)
        {
            if (!element.isEmpty())
            {
                String charsetRaw = element.getValue();
                // The charset text is parsed by ColorUtils.parseHexNumber, so it is read as
                // hexadecimal before being stored as property 1702's neighbour 1703.
                int charset = ColorUtils.parseHexNumber(charsetRaw);
                ownerRef.get().fontProperties.putProperty(1703, IntProperty.create(charset));
            }
        }
    }

    static class FamilyHandler extends ScopedHandler<FontHandler>
            implements StringValueHandler.Listener
    {
        public FamilyHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(StringValue element)
        {
            if (!element.isEmpty())
            {
                // Lowercasing makes the match case-insensitive; for example "Swiss" becomes
                // "swiss" and yields 2. Names outside the five listed keep the starting value 0,
                // which is still stored under 1702.
                String family = element.getValue().toLowerCase();

                int famCode = 0;
                famCode = family.compareTo("roman") == 0 ? 1 : famCode;
                famCode = family.compareTo("swiss") == 0 ? 2 : famCode;
                famCode = family.compareTo("modern") == 0 ? 3 : famCode;
                famCode = family.compareTo("script") == 0 ? 4 : famCode;
                famCode = family.compareTo("decorative") == 0 ? 5 : famCode;

                ownerRef.get().fontProperties.putProperty(1702, IntProperty.create(famCode));
            }
        }
    }

    static class NotTrueTypeHandler extends ScopedHandler<FontHandler>
            implements BooleanValueHandler.Listener
    {
        public NotTrueTypeHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(BooleanValue element)
        {
            // Property 1701 receives the inverse of the element's boolean value: a value of false
            // stores true, true stores false, and an empty element stores false.
            boolean notTrueType = false;
            if (!element.isEmpty())
                notTrueType = !(Boolean) element.getValue();
            ownerRef.get().fontProperties.putProperty(1701, BooleanProperty.valueOf(notTrueType));
        }
    }

    static class PitchHandler extends ScopedHandler<FontHandler>
            implements StringValueHandler.Listener
    {
        public PitchHandler(FontHandler owner)
        {
            super(owner);
        }

        @Override
        public void onValue(StringValue element)
        {
            if (!element.isEmpty())
            {
                // Case-insensitive like the family mapping: "Fixed" gives 1, "variable" gives 2,
                // and any other non-empty text stores 0 under 1707.
                String pitch = element.getValue().toLowerCase();

                int pitchCode = 0;
                pitchCode = pitch.compareTo("fixed") == 0 ? 1 : pitchCode;
                pitchCode = pitch.compareTo("variable") == 0 ? 2 : pitchCode;

                ownerRef.get().fontProperties.putProperty(1707, IntProperty.create(pitchCode));
            }
        }
    }

    /**
     * Handles the four embed elements by copying each one through its owning FontHandler's
     * captureElement instead of parsing it.
     */
    static class EmbedHandler extends ElementHandler
    {
        protected WeakReference<FontHandler> owner;

        public EmbedHandler(String name, FontHandler owner)
        {
            super(name);
            this.owner = new WeakReference<FontHandler>(owner);
        }

        @Override
        public void startElement(String name, org.xml.sax.Attributes attrs, BaseOoxmlHandler context)
        {
            super.startElement(name, attrs, context);
            try
            {
                owner.get().captureElement(name, attrs, context);
            }
            catch (IOException e)
            {
                // OOXMLException is thrown from startElement, which declares no checked
                // exceptions, so it wraps the IOException as an unchecked exception.
                throw new OOXMLException(e);
            }
        }
    }
}

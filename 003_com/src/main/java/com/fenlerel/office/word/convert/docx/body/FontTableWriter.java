/*
 * Writes the fonts part of a DOCX export from the fonts held by the document model, with one font
 * element per font, named by the font's name. Its children come from the font's properties in a
 * fixed order: alternate name, panose, charset, family, the TrueType flag, pitch and signature.
 * Raw XML kept from an imported file follows them. Each optional child is written only when its
 * property is present, and for panose and signature only when it is long enough. The export
 * context supplies the document model and, after an import, the importer whose temporary file
 * holds the kept bytes.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxImporter;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

public class FontTableWriter extends NamespacedElementWriter
{
    /**
     * Creates the font table writer.
     * @param converter the export context
     */
    public FontTableWriter(DocxExportContext converter)
    {
        // The root element is the fonts tag; the namespace list and the element's own namespace
        // are set in the fields inherited from NamespacedElementWriter.
        super(DocxTagNames.fontsTag);
        this.converter = converter;

        // Declares r first and then w; w is also stored as the element's own namespace, so it is
        // both declared and used as its prefix.
        namespaces = new LinkedList<XMLNamespace>();
        namespaces.add(new XMLNamespace("r",
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
        namespace = new XMLNamespace("w",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        namespaces.add(namespace);
    }

    @Override
    public void writeChildren(XmlWriter writer) throws IOException
    {
        // Fonts are visited by index from 0 to getFontCount() - 1, so the output order follows the
        // model's font order.
        DocumentModel docModel = converter.getDocumentModel();

        int fontCount = docModel.getFontCount();
        for (int i = 0; i < fontCount; ++i)
        {
            // Property 1700 (the name) is read with no null check, unlike every later property, so
            // each font in the model is expected to carry it.
            ElementProperties fontProps = docModel.getFontProperties(i);
            // font name
            String fontName =
                ((StringProperty)fontProps.getProperty(1700)).getValue();
            // Opens the font element with the name as its attribute; it stays open until the
            // closing tag at the end of the loop body, so every child below lands inside it.
            writer.writeOpenTagWithString(DocxTagNames.fontTag, DocxTagNames.nameTag,
                fontName);

            // alternate name
            StringProperty altNameProp = (StringProperty)fontProps.
                getProperty(1706);
            if (altNameProp != null)
            {
                String altName = altNameProp.getValue();
                // The alternate name is escaped and written UTF-8 encoded, so names outside ASCII
                // keep their characters.
                writer.writeEmptyStringElement(DocxTagNames.altNameTag, altName);
            }

            // panose
            PanoseProperty panoseProp = (PanoseProperty)fontProps.
                getProperty(1704);
            // The default fonts of a new document carry an empty panose: no element for them.
            if (panoseProp != null && panoseProp.getValue().length >= 10)
            {
                // Only the first ten bytes are converted; any bytes beyond them are ignored.
                byte[] panoseValues = panoseProp.getValue();
                byte[] hexString = new byte[20];
                for (int j = 0; j < 10; ++j)
                {
                    // Each source byte becomes two bytes of hex text at positions 2j and 2j+1; for
                    // example, byte 3 fills slots 6 and 7, so ten bytes fill the 20-byte buffer
                    // exactly.
                    byte[] byteAsHex = DocumentView.byteToHexBytes(panoseValues[j]);
                    hexString[j * 2] = byteAsHex[0];
                    hexString[j * 2 + 1] = byteAsHex[1];
                }
                writer.writeEmptyBytesElement(DocxTagNames.panose1Tag, hexString);
            }

            // charset
            IntProperty charsetProp = (IntProperty)fontProps.getProperty(1703);
            if (charsetProp != null)
            {
                // Masking keeps only the low eight bits, so a stored value of 0x1CC is written as
                // the hex of 0xCC.
                int charset = charsetProp.getValue() & 0xff;
                byte[] charsetBytes = DocumentView.byteToHexBytes((byte)charset);
                writer.writeEmptyBytesElement(DocxTagNames.charsetTag, charsetBytes);
            }

            // family
            IntProperty familyProp = (IntProperty)fontProps.getProperty(1702);
            if (familyProp != null)
            {
                // Values 1 to 5 map to the named families; 0 and any other value keep "auto".
                String fontFamily = "auto";
                switch (familyProp.getValue())
                {
                    case 1:
                        fontFamily = "roman";
                        break;
                    case 2:
                        fontFamily = "swiss";
                        break;
                    case 3:
                        fontFamily = "modern";
                        break;
                    case 4:
                        fontFamily = "script";
                        break;
                    case 5:
                        fontFamily = "decorative";
                        break;
                }
                writer.writeEmptyBytesElement(DocxTagNames.familyTag, fontFamily.getBytes());
            }

            BooleanProperty notTrueTypeProp = (BooleanProperty)fontProps.getProperty(1701);
            if (notTrueTypeProp != null)
            {
                boolean notTrueType = notTrueTypeProp.getValue();
                if (!notTrueType)
                    writer.writeEmptyBoolElement(DocxTagNames.notTrueTypeTag, true);
            }

            // pitch
            IntProperty pitchProp = (IntProperty)fontProps.getProperty(1707);
            if (pitchProp != null)
            {
                // 1 maps to "fixed" and 2 to "variable"; every other value, including 0, is
                // written as "default".
                String pitchValue = "default";
                switch (pitchProp.getValue())
                {
                    case 1:
                        pitchValue = "fixed";
                        break;
                    case 2:
                        pitchValue = "variable";
                        break;
                }
                writer.writeEmptyBytesElement(DocxTagNames.pitchTag, pitchValue.getBytes());
            }

            // font signature
            FontSignatureProperty fontSigProp = (FontSignatureProperty)fontProps.getProperty(1705);
            // Some default fonts of a new document carry an empty usb list: no sig element for them.
            if (fontSigProp != null && fontSigProp.getFontSignature()._fsUsb.length >= 4)
            {
                // The attributes must be written after the open tag name and before the empty tag
                // end. They go in the order usb0 to usb3, then csb0 and csb1, each as hex text
                // from intToHexBytes.
                FontSignatureProperty.FontSignature fontSig = fontSigProp.getFontSignature();
                writer.writeOpenTagName(DocxTagNames.sigTag);
                writer.writeRawAttr(DocxTagNames.usb0Tag,
                    DocumentView.intToHexBytes(fontSig._fsUsb[0]));
                writer.writeRawAttr(DocxTagNames.usb1Tag,
                    DocumentView.intToHexBytes(fontSig._fsUsb[1]));
                writer.writeRawAttr(DocxTagNames.usb2Tag,
                    DocumentView.intToHexBytes(fontSig._fsUsb[2]));
                writer.writeRawAttr(DocxTagNames.usb3Tag,
                    DocumentView.intToHexBytes(fontSig._fsUsb[3]));
                writer.writeRawAttr(DocxTagNames.csb0Tag,
                    DocumentView.intToHexBytes(fontSig._fsCsb[0]));
                writer.writeRawAttr(DocxTagNames.csb1Tag,
                    DocumentView.intToHexBytes(fontSig._fsCsb[1]));
                writer.writeEmptyTagEnd();
            }

            // copy the data kept from the imported file
            if (  converter.getImporter() != null)
            {
                // Property 2 holds the pieces of the imported font element that the model did not
                // parse; it is read only when an importer exists.
                UnknownDataArrayProperty bookmarkProp =
                    (UnknownDataArrayProperty)fontProps.getProperty(2);
                if (bookmarkProp != null)
                {
                    DocxImporter importer = converter.getImporter();
                    for (int j = 0; j < bookmarkProp.size(); ++j)
                    {
                        UnknownDataElement element = bookmarkProp.getElement(j);
                        // Only elements of type unknownPropId5 are copied; the others are skipped.
                        if (element.getDataType() == DocxPropertyIds.unknownPropId5)
                        {
                            RandomAccessFile file = importer.getTempFile();
                            int offset = element.getOffset();
                            int start = element.getOffset();
                            // Copies the raw bytes from the importer's temporary file between the
                            // element's offset and its offset plus its length. They are copied
                            // after the known children and before the closing tag, so they stay
                            // inside this font element.
                            writer.writeBinaryXml(file, offset, element.getLength() + start);
                        }
                    }
                }
            }

            writer.writeClosingTag(DocxTagNames.fontTag);
        }
    }

    /** the export context */
    protected DocxExportContext converter;
}

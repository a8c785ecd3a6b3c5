/*
 * Imports a DOCX package into the document model by parsing its parts in a fixed order and acting
 * as the callback target that the part parsers write through. importDocument first decrypts the
 * package to a temp copy if it is encrypted, then opens the ZIP. It then parses the theme, body,
 * font table, settings, styles, fallback part, comments, footnotes, endnotes and finally the main
 * document, each pass with its own phase number and progress segment. The parsers call back into
 * this object, which routes content to whichever sink is current, keeps id maps from earlier
 * passes (comment, note and list ids) for later ones, and appends unrecognized XML to a temp file
 * as tagged records. Header and footer parts are parsed on demand from inside the main-document
 * pass, with the sink and relationship context swapped and then restored around them.
 */
package com.fenlerel.office.word.convert.docx;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.convert.docx.elements.ShadingParser;
import com.fenlerel.office.word.convert.docx.elements.UnderlineHandler;
import com.fenlerel.office.word.convert.docx.elements.BorderHandler;
import com.fenlerel.office.word.convert.docx.numbering.FallbackDocumentPart;
import com.fenlerel.office.word.convert.docx.styles.StylesPart;
import com.fenlerel.office.word.convert.docx.headerfooter.FooterPart;
import com.fenlerel.office.word.convert.docx.headerfooter.HeaderPart;
import com.fenlerel.office.word.convert.docx.parts.DocumentPart;
import com.fenlerel.office.word.convert.docx.parts.DocxImageFactory;
import com.fenlerel.office.word.convert.docx.relationships.RelationshipPart;
import com.fenlerel.office.word.convert.docx.settings.SettingsPart;
import com.fenlerel.office.word.convert.docx.comments.CommentsPart;
import com.fenlerel.office.word.convert.docx.body.DocumentBodyPart;
import com.fenlerel.office.word.convert.docx.docsettings.DocumentSettingsPart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentStore;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.TextInfoSink;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.HeaderFooterProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.NoteProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.styles.DocxPartParser;
import com.fenlerel.util.Pair2;
import com.fenlerel.util.SerializableSparseArray;
import com.fenlerel.util.zip.SafeZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Only the non-transient fields survive serialization: namespaces, unknown attributes,
 * relationships, sub-document name, the update flag and the last drawing id. reopen rebuilds the
 * ZIP and temp-file handles from them.
 */
public class DocxImporter extends ImporterBase implements com.fenlerel.office.OOXML.crypt.ProgressListener2, ProgressListener2, DocxWriterContext
{
    private static final long serialVersionUID = 3582419629248586211L;
    /**
     * Pass in progress: 1 theme, 2 body and font table, 3 settings, 4 fallback part, 5 styles, 6
     * comments, 7 footnotes, 8 endnotes, 9 main document. addField, setCommentProperties,
     * applySectionProperties and the comment-range callbacks branch on it.
     */
    transient private int phase = 0;

    /**
     * Parses key as a decimal int and looks it up in ids. An unmapped key or one that is not a
     * number gives -1; the assert only fires when assertions are enabled. Example: with 3→12
     * mapped, "3" gives 12, while "x" gives -1.
     */
    private static int lookupId(String key, SparseIntArray ids)
    {
        int id;
        try
        {
            int intKey = Integer.parseInt(key);
            id = ids.get(intKey, -1);
        }
        catch (NumberFormatException e)
        {
            assert false;
            id = -1;
        }

        return id;
    }

    private transient ZipFile zipFile;
    /**
     * Unknown-data stream: onElementStart, onAttributes, onCharacters and onElementEnd append
     * tagged records to it.
     */
    private transient RandomAccessFile tempFile;

    /**
     * Counts paragraphs closed through applySpanProperties; applySectionProperties uses zero here
     * to detect that no paragraph exists yet. sectionEnded records that a section was already
     * ended in the main pass.
     */
    transient protected int sectionStartCount = 0;
    transient private boolean sectionEnded = false;

    /**
     * Filled by addStyle: the registry answers getStyleId, and the name map answers
     * getNumIdByName.
     */
    transient StyleRegistry relationshipIndex = new StyleRegistry();
    transient protected HashMap<String, StyleEntry> relationshipsByName = new HashMap<String, StyleEntry>();
    /**
     * Bookmarks opened by addHyperlink, keyed by file id until defineStyle ends them.
     */
    transient protected HashMap<String, BookmarkProperties> bookmarksById = new HashMap<String, BookmarkProperties>();

    /**
     * Open fields, innermost on top: endTextBox pushes, startParagraphStyle appends instruction
     * text, and beginTextBox pops.
     */
    transient protected Stack<FieldState> fieldStack = new Stack<FieldState>();

    /**
     * File comment id → CommentRange. Filled in the comments pass and read in the main pass.
     */
    transient protected SparseArray<CommentRange> commentRanges = new SparseArray<CommentRange>();
    /**
     * numberingIds maps file num ids and abstractNumberingIds maps abstract ids, each to the model
     * list id returned by addList.
     */
    transient protected SparseIntArray numberingIds = new SparseIntArray();
    transient protected SparseIntArray abstractNumberingIds = new SparseIntArray();

    /**
     * File note id → storage index, recorded in the footnote and endnote passes.
     */
    transient protected SparseIntArray footnoteIds = new SparseIntArray();
    transient protected SparseIntArray endnoteIds = new SparseIntArray();

    static class CommentRange
    {
        /**
         * Storage index returned by startTextInfo for the comment; ended becomes true once the
         * main document closes its range.
         */
        public int _index;
        public boolean ended;
    }
    static class FieldState
    {
        /**
         * Instruction text accumulated by startParagraphStyle; emitted prevents beginField being
         * sent to the sink twice.
         */
        String instruction;
        public boolean emitted;
    }

    /**
     * Keyed by id; the public getters below read only key 0.
     */
    protected SerializableSparseArray<LinkedList<XMLNamespace>> _namespaces = new SerializableSparseArray<LinkedList<XMLNamespace>>();
    protected SerializableSparseArray<LinkedList<Pair2<String, String>>> _unknownAttributes = new SerializableSparseArray<LinkedList<Pair2<String, String>>>();

    protected SerializableSparseArray<XMLNamespace> _defaultNamespaces = new SerializableSparseArray<XMLNamespace>();
    /**
     * currentSink receives all content. savedSink parks the previous sink while textbox content
     * goes to activeTextboxSink, between flushRuns and addTextbox.
     */
    transient protected DocumentWriter currentSink;
    transient protected DocumentWriter savedSink;
    transient protected TextInfoSink footerSink;
    transient protected TextInfoSink headerSink;
    transient protected TextInfoSink mainTextboxSink;
    transient protected TextInfoSink headerFooterTextboxSink;
    transient protected TextInfoSink activeTextboxSink;
    /**
     * Paragraphs ended since the last cell or row boundary; closeRun ends a cell only when it is
     * nonzero.
     */
    transient protected int sectionSpanCount;

    protected DocxStreamNames _documentRels;
    protected String _subDocumentStreamName;
    private boolean _updated;
    /**
     * File pointer captured by initialize and returned by getTotalLength.
     */
    transient protected long unknownDataPosition;
    /**
     * Highest drawing id seen so far, raised by setListLevel and advanced by nextDrawingId.
     */
    protected int _lastDrawingID;

    private transient DocumentStore documentStyles;
    transient DocumentProperties documentProperties = new DocumentProperties();
    transient ArrayList<UnknownDataElement> unknownElements = new ArrayList<UnknownDataElement>();

    /**
     * Theme data filled by parseTheme, exposed through getXmlWriter and getHost, and set to null
     * after import.
     */
    transient private ThemeBase parseContext;

    @Override
    public void beginElement(ElementProperties element)
    {
        // what the file's defaults do not name (a font, a size) the model's own give
        // (Styles.ensureDefaults, from beginImport)
        SpanProperties defaults = new SpanProperties();
        getDocumentModel().getStyles().getDefaultSpanProperties().copyTo(defaults);
        element.copyTo(defaults);
        getDocumentModel().setDefaultSpanProperties(defaults);
    }

    @Override
    public void endElement2(ElementProperties element)
    {
        getDocumentModel().setDefaultParagraphProperties(element);
    }

    @Override
    public int addGraphic(DrawingLayout layout)
    {
        return _document.addGraphic(layout);
    }

    @Override
    public int addMath(MathBox box)
    {
        return _document.addMath(box);
    }

    @Override
    public int addTextbox(TextboxProperties properties)
    {
        // Valid only after flushRuns switched currentSink to a textbox sink. startTextInfo with
        // these properties gives the textbox storage id. The parked sink is then restored and
        // savedSink cleared, so the next flushRuns assert holds.
        TextInfoSink tmpSink = (TextInfoSink)currentSink;
        assert tmpSink != null;
        int storageId = tmpSink.startTextInfo(properties);
        currentSink = savedSink;
        savedSink = null;
        return storageId;
    }

    @Override
    public void setNamespace(int prefix, XMLNamespace namespace)
    {
        _defaultNamespaces.append(prefix, namespace);
    }

    @Override
    public void setCommentProperties(int id, CommentDocumentProperties properties)
    {
        // Comments pass only. The storage id is kept under the file comment id; a repeated id
        // replaces the earlier range.
        assert phase == 6;
        TextInfoSink tmpSink = (TextInfoSink)currentSink;
        assert tmpSink != null;
        int storageId = tmpSink.startTextInfo(properties);
        CommentRange range = new CommentRange();
        range._index = storageId;
        commentRanges.put(id, range);
    }

    @Override
    public void setProperty(int idx, Property value)
    {
        documentProperties.setProperty(idx, value);
    }

    @Override
    public void setNamespaces(int id, LinkedList<XMLNamespace> namespaces)
    {
        _namespaces.append(id, namespaces);
    }

    @Override
    public void addStyle(StyleEntry style)
    {
        relationshipIndex.addStyle(style);
        relationshipsByName.put(style.style.getName(), style);
    }

    transient protected HashMap<String, ShapeTemplate> shapeTemplatesByName = new HashMap<String, ShapeTemplate>();

    @Override
    public void addShapeTemplate(ShapeTemplate shapeTemplate, String rId)
    {
        shapeTemplatesByName.put(rId, shapeTemplate);
    }

    @Override
    public void applyCellProperties(CellProperties properties)
    {
        assert currentSink != null;
        currentSink.setCellProperties(properties);
    }

    @Override
    public void applySectionProperties(SectionProperties properties)
    {
        // If no paragraph has been closed yet, an empty paragraph is closed first so the section
        // holds at least one. The counter makes this happen once.
        if (sectionStartCount == 0)
        {
            currentSink.appendText("\n");
            currentSink.endParagraph();
            currentSink.endRun();
            ++sectionStartCount;
        }

        // Only the main pass ends a section here. It sets sectionEnded so parseMainDocument does
        // not end another; in other passes the properties are dropped.
        if (phase == 9)
        {
            currentSink.setSectionProperties(properties);
            currentSink.endSection();
            sectionEnded = true;
        }
    }

    @Override
    public void applySpanProperties(SpanProperties spanProperties, SectionProperties sectionProperties)
    {
        // Each paragraph end writes a newline, applies the span properties when given, then closes
        // paragraph and run. A paragraph carrying section properties ends the section right after
        // it.
        currentSink.appendText("\n");

        if (spanProperties != null)
            currentSink.setSpanProperties(spanProperties);

        currentSink.endParagraph();
        currentSink.endRun();
        if (sectionProperties != null)
        {
            currentSink.setSectionProperties(sectionProperties);
            currentSink.endSection();
        }
        ++sectionSpanCount;
        ++sectionStartCount;
    }

    @Override
    public void applyTableProperties(TableProperties properties)
    {
    }

    @Override
    public void applyTableRowProperties(TableRowProperties properties)
    {
        assert currentSink != null;
        currentSink.setTableRowProperties(properties);
    }

    @Override
    public void applyUnknownData(UnknownDataElement unknownData)
    {
        // Collected in file order and stored as document property 2 at the end of importDocument,
        // only if any were collected.
        unknownElements.add(unknownData);
    }

    private void decryptToTempFile() throws OOXMLCanceledException, ImportCanceledException, IOException
    {
        RandomAccessFile encryptedFile = new RandomAccessFile(sourceFile, "r");
        try
        {
            EncryptionInfo encryptionInfo = EncryptionInfo.readFile(encryptedFile);
            // A null password means no password was given, so the import is canceled.
            String password = listener.requestPassword();
            if (password == null)
                throw new ImportCanceledException();
            // This object is the decrypter's progress listener, so key-derivation steps arrive at
            // onProgress(int).
            OOXMLDecrypter decrypter = encryptionInfo.createDecrypter(password, this);

            // Reached only after createDecrypter succeeds. The password is then confirmed to the
            // listener and kept with the document.
            listener.onPasswordAccepted();
            _document.setPassword(password);
            byte[] buff = new byte[1024];
            InputStream decryptedStream = null;
            RandomAccessFile decryptedFile = null;
            try
            {
                long fullSize = decrypter.size();
                long realSize = 0;
                decryptedStream = decrypter.getInputStream();
                decryptedFile = tempFiles.createFile("e9t4evmk");
                // While encrypted, this segment runs from 0 to 0*4/5+200 = 200.
                setProgressSegment(0);
                int readed;
                // Copies 1024-byte chunks until read returns 0 or -1, checking cancellation per
                // chunk. Progress is bytes written against decrypter.size().
                while ((readed = decryptedStream.read(buff)) > 0)
                {
                    checkCanceled();
                    decryptedFile.write(buff, 0, readed);
                    realSize += readed;
                    onProgress(realSize, fullSize);
                }
            }
            finally
            {
                // Close errors of the decrypted stream are swallowed, while those of the temp file
                // propagate.
                if (decryptedStream != null)
                {
                    try
                    {
                        decryptedStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (decryptedFile != null)
                {
                    decryptedFile.close();
                }
            }
        }
        finally
        {
            try
            {
                encryptedFile.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    private void setProgressSegment(int progress)
    {
        // The new segment starts where the previous one ended. Example, encrypted: after
        // setProgressSegment(50) the end is 50*4/5+200 = 240, so setProgressSegment(60) spans 240
        // to 248.
        progressStart = progressEnd;
        progressReported = progressEnd;
        setProgress(progressReported);
        // when encrypted, decryption takes the first 200 of the 1000 progress steps
        progressEnd = _encrypted ? progress * 4 / 5 + 200 : progress;
    }

    /**
     * Reopens after deserialization. An encrypted document uses the updated temp copy if
     * prepareImport has run after a save, and otherwise the decrypted copy.
     */
    @Override
    public void reopen(File inputFile, DocumentModel documentModel) throws IOException
    {
        super.reopen(inputFile, documentModel);
        documentStyles = documentModel.getAssetSource();
        if (_encrypted)
        {
            String fileName = _updated ? "re653654" : "e9t4evmk";
            inputFile = tempFiles.createTempFile(fileName);
        }

        // Opened from the file chosen above, so images and parts read from the same copy as
        // before.
        zipFile = new SafeZipFile(inputFile);

        // Reopens the existing unknown-data file and hands it back to the relationships as their
        // storage.
        tempFile = tempFiles.openFile("unknowndocx.bin");
        _documentRels.setStorage(tempFile);

        // Point the in-zip DOCX images at the reopened ZIP
        for (int i = 0; i < documentModel.getImageSourceCount(); ++i)
        {
            // A ReplaceableImageSource is unwrapped to reach its DocxImage. Each acquire is paired
            // with a release for the same index.
            IImageSource imageSource = documentModel.acquireImageSource(i);

            if (imageSource instanceof ReplaceableImageSource)
                imageSource = ((ReplaceableImageSource)imageSource).getSource();

            if (imageSource instanceof DocxImage)
                ((DocxImage)imageSource).setZipFile(zipFile);

            documentModel.releaseImageSource(i);
        }
    }

    @Override
    public void onElementStart(String name, Attributes attributes) throws IOException
    {
        // Each record is appended at the end, wherever the shared file pointer was left.
        tempFile.seek(tempFile.length());

        // Start-element record: tag 0, the name, and the attribute count. Each attribute follows
        // as its qualified name, the value as tag-3 pieces, then tag 4; an empty value writes only
        // the 4.
        tempFile.writeByte(0);
        tempFile.writeUTF(name);
        int count = attributes.getLength();
        tempFile.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            String strValue = attributes.getValue(i);
            tempFile.writeUTF(attributes.getQName(i));

            // values are split into segments that fit writeUTF
            int len = strValue.length();
            // Pieces are at most 21845 chars each, so even at 3 bytes per char a piece stays
            // within the 65535 bytes of writeUTF.
            for (int j = 0; j < len;)
            {
                int segLen = Math.min(21845, len - j);
                tempFile.writeByte(3);
                tempFile.writeUTF(strValue.substring(j, j + segLen));
                j += segLen;
            }

            tempFile.writeByte(4);
        }
    }

    @Override
    public void onAttributes(Attributes attributes) throws IOException
    {
        tempFile.seek(tempFile.length());

        // Attribute-only record: tag 5 and the count, then the same per-attribute layout as
        // onElementStart, with no element name.
        tempFile.writeByte(5);
        int count = attributes.getLength();
        tempFile.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            String strValue = attributes.getValue(i);
            tempFile.writeUTF(attributes.getQName(i));

            int len = strValue.length();
            for (int j = 0; j < len;)
            {
                int segLen = Math.min(21845, len - j);
                tempFile.writeByte(3);
                tempFile.writeUTF(strValue.substring(j, j + segLen));
                j += segLen;
            }

            tempFile.writeByte(4);
        }
    }

    /**
     * Text is written as pieces tagged 2, each at most 21845 chars. A zero length writes nothing.
     */
    @Override
    public void onCharacters(char[] ch, int start, int length) throws IOException
    {
        tempFile.seek(tempFile.length());

        // Example: 50000 chars give pieces of 21845, 21845 and 6310, each preceded by tag 2.
        while (length > 0)
        {
            tempFile.writeByte(2);
            int segLen = Math.min(21845, length);
            tempFile.writeUTF(new String(ch, start, segLen));
            start += segLen;
            length -= segLen;
        }
    }

    @Override
    public void onElementEnd(String name) throws IOException
    {
        tempFile.seek(tempFile.length());
        // End record: tag 1 and the element name.
        tempFile.writeByte(1);
        tempFile.writeUTF(name);
    }

    @Override
    public int getCurrentPosition() throws IOException
    {
        // Just after a record write, this is the end of the stream; the long is narrowed to int.
        long pos = tempFile.getFilePointer();
        return (int)(pos & 0xFFFFFFFF);
    }

    @Override
    public int getStyleId(String styleName)
    {
        return relationshipIndex.getStyleId(styleName);
    }

    @Override
    public int getNumIdByName(String styleName)
    {
        StyleEntry style = relationshipsByName.get(styleName);
        // Unknown names give -1.
        return style == null ? -1 : style._id;
    }

    @Override
    public boolean isStyleDefined(String commentIdString)
    {
        // Non-numeric ids throw NumberFormatException. The result is true only if the main pass
        // has already ended this comment's range.
        int commentIdx = Integer.parseInt(commentIdString);
        DocxImporter.CommentRange range = commentRanges.get(commentIdx);
        return range != null ? range.ended : false;
    }

    @Override
    public void defineStyle(String id)
    {
        // Ends the bookmark addHyperlink opened under this id and forgets it, so an unknown id or
        // a second end does nothing.
        BookmarkProperties bmProps = bookmarksById.get(id);
        if (bmProps != null)
        {
            currentSink.endBookmark(bmProps);
            bookmarksById.remove(id);
        }
    }

    @Override
    public int getBookmarkId(String name)
    {
        // Delegates to indexOfFontName with the given name.
        return _document.getDocument().indexOfFontName(name);
    }

    @Override
    public void addField(String type, String id)
    {
        NoteProperties noteProps = new NoteProperties();

        // Note property 1500: separator gives 1, continuationSeparator 2, continuationNotice 3,
        // and any other type or null gives 0.
        if (type != null)
        {
            if (type.compareTo("separator") == 0)
                noteProps.setProperty(1500, IntProperty.valueOf(1));
            else if (type.compareTo("continuationSeparator") == 0)
                noteProps.setProperty(1500, IntProperty.valueOf(2));
            else if (type.compareTo("continuationNotice") == 0)
                noteProps.setProperty(1500, IntProperty.valueOf(3));
            else
                noteProps.setProperty(1500, IntProperty.valueOf(0));
        }
        else
            noteProps.setProperty(1500, IntProperty.valueOf(0));

        TextInfoSink tmpSink = (TextInfoSink)currentSink;
        assert tmpSink != null;
        int storageId = 0;

        // Only the footnote (7) and endnote (8) passes start a text info and map the file id to
        // it; other phases store nothing. A non-numeric id throws NumberFormatException.
        if (phase == 7)
        {
            storageId = tmpSink.startTextInfo(noteProps);
            footnoteIds.put(Integer.parseInt(id), storageId);
        }
        else if (phase == 8)
        {
            storageId = tmpSink.startTextInfo(noteProps);
            endnoteIds.put(Integer.parseInt(id), storageId);
        }
    }

    @Override
    public int getFontId(String id)
    {
        // Reads endnoteIds, while getColorId reads footnoteIds; unmapped or non-numeric ids give
        // -1.
        return lookupId(id, endnoteIds);
    }

    @Override
    public int getColorId(String id)
    {
        return lookupId(id, footnoteIds);
    }

    @Override
    public ShapeTemplate findShapeTemplate(String rId)
    {
        return shapeTemplatesByName.get(rId);
    }

    @Override
    public int toTwips(int id)
    {
        return numberingIds.get(id, -1);
    }

    @Override
    public int mapListLevel(int id)
    {
        return abstractNumberingIds.get(id, -1);
    }

    @Override
    public void setListLevel(int drawingId)
    {
        // Keeps the maximum, so nextDrawingId never reuses an id read from the file. Example: ids
        // 3 then 7 leave 7, and the next drawing gets 8.
        if (_lastDrawingID < drawingId)
            _lastDrawingID = drawingId;
    }

    @Override
    public void addHyperlink(String id, String name, String colFirst, String colLast)
    {
        assert currentSink != null;
        BookmarkProperties bmProps = new BookmarkProperties();
        // Property 400 holds the name. Names starting with '_' also get property 401 = true; an
        // empty name gets no 401.
        bmProps.setProperty(400, new StringProperty(name));
        if (name.length() > 0 && name.charAt(0) == '_')
            bmProps.setProperty(401, BooleanProperty.trueValue);
        currentSink.startBookmark(bmProps);
        bookmarksById.put(id, bmProps);
    }

    @Override
    public int getRelId(int type, String relId)
    {
        int returnValue = -1;
        try
        {
            // Resolves the relationship to a footer part path and parses it. An unresolved id or a
            // failed parse gives -1.
            String footerPath = _documentRels.resolveDocumentTarget(relId);
            if (footerPath != null)
                returnValue = parseFooterPart(footerPath, type);
            else
                assert false;
        }
        catch (OOXMLException e)
        {
            assert false;
        }

        return returnValue;
    }

    @Override
    public int getImageRelId(int type, String relId)
    {
        int returnValue = -1;
        try
        {
            // Same as getRelId, but for header parts through parseHeaderPart.
            String headerPath = _documentRels.resolveDocumentTarget(relId);
            if (headerPath != null)
                returnValue = parseHeaderPart(headerPath, type);
            else
                assert false;
        }
        catch (OOXMLException e)
        {
            assert false;
        }

        return returnValue;
    }

    @Override
    public int getImportType()
    {
        return 0;
    }

    @Override
    public void beginHyperlink()
    {
        // Emits the top field to the sink with its instruction as property 700. The stack must not
        // be empty, since peek throws on an empty Stack.
        FieldState field = fieldStack.peek();
        assert currentSink != null;
        FieldProperties fieldProps = new FieldProperties();
        fieldProps.setProperty(700, new StringProperty(field.instruction));
        currentSink.beginField(fieldProps);
        field.emitted = true;
    }

    @Override
    public void beginTextBox()
    {
        // Field end. A field whose instruction was never emitted is emitted now, so every endField
        // has a matching beginField. An empty stack makes this a no-op.
        if (!fieldStack.empty())
        {
            if (fieldStack.peek().emitted == false)
                beginHyperlink();

            fieldStack.pop();
            currentSink.endField();
        }
    }

    @Override
    public void endTextBox()
    {
        // Field begin: pushes a fresh state with no instruction; nested fields stack on top.
        FieldState field = new FieldState();
        field.emitted = false;
        fieldStack.push(field);
    }

    @Override
    public void endHyperlink()
    {
        // A hyperlink is closed as a field, like any other.
        beginTextBox();
    }

    @Override
    public void beginField()
    {
        assert currentSink != null;
        // Starting a table resets the count, so a cell end is written only after a cell has
        // content.
        sectionSpanCount = 0;
        currentSink.startTable(null);
    }

    @Override
    public void endField()
    {
        assert currentSink != null;
        currentSink.endTable();
    }

    @Override
    public void closeRun()
    {
        assert currentSink != null;
        // A cell is ended only when paragraphs were closed since the last boundary, and the count
        // is reset for the next cell.
        if (sectionSpanCount != 0)
        {
            sectionSpanCount = 0;
            currentSink.endCell();
        }
    }

    @Override
    public void updateTableProperties(TableProperties properties)
    {
        assert currentSink != null;
        currentSink.setTableProperties(properties);
    }

    @Override
    public void addHyperlinkAttributes(int id, LinkedList<Pair2<String, String>> attributes)
    {
        _unknownAttributes.append(id, attributes);
    }

    protected void parseMainDocument() throws IOException, ParserConfigurationException, SAXException
    {
        // Main pass: section properties end sections and comment ranges are placed.
        phase = 9;

        // Sinks are fetched once. The textbox target defaults to the main textbox sink, and
        // header/footer parsing swaps it temporarily.
        currentSink = _document.getMainSink();
        footerSink = _document.getFooterSink();
        headerSink = _document.getHeaderSink();
        mainTextboxSink = _document.getTextboxSink();
        headerFooterTextboxSink = _document.getTextboxAltSink();
        activeTextboxSink = mainTextboxSink;
        _subDocumentStreamName = null;
        new DocumentPart(zipFile, _documentRels, this).parse((ProgressListener2)this);
        // Ends the final section when no section properties already did.
        if (!sectionEnded)
        {
            currentSink.endSection();
        }

        // All five sinks are closed, then the auxiliary references are dropped.
        currentSink.closeTextInfo();
        footerSink.closeTextInfo();
        headerSink.closeTextInfo();
        mainTextboxSink.closeTextInfo();
        headerFooterTextboxSink.closeTextInfo();
        footerSink = null;
        headerSink = null;
        mainTextboxSink = null;
        headerFooterTextboxSink = null;
    }

    protected int parseFooterPart(String partPath, int type)
    {
        int result = -1;
        // Saves the sink, textbox target and sub-document name so they can be restored whatever
        // happens.
        final DocumentWriter savedTarget = currentSink;
        final TextInfoSink savedTextboxSink = activeTextboxSink;
        currentSink = footerSink;
        activeTextboxSink = headerFooterTextboxSink;
        String savedSubDocument = _subDocumentStreamName;
        _subDocumentStreamName = partPath;
        try
        {
            // Loads the footer part's own relationships, so its relationship ids resolve against
            // that part.
            _documentRels.loadSubDocumentRels(zipFile, _subDocumentStreamName);
            new FooterPart(zipFile, _documentRels, this, partPath).parse((ProgressListener2)null);
            // After the content is parsed, a text info is started with property 1600 = type, and
            // its index is the result.
            HeaderFooterProperties fldProperties = new HeaderFooterProperties();
            fldProperties.setProperty(1600, IntProperty.valueOf(type));
            int sinkIndex = ((TextInfoSink)currentSink).startTextInfo(fldProperties);

            result = sinkIndex;
        }
        catch (Exception e)
        {
            // Any failure leaves -1. The finally block restores context so the main document keeps
            // writing to its own sink.
            assert false;
        }
        finally
        {
            currentSink = savedTarget;
            _subDocumentStreamName = savedSubDocument;
            activeTextboxSink = savedTextboxSink;
        }

        return result;
    }

    protected int parseHeaderPart(String partPath, int type)
    {
        int result = -1;
        // Same flow as parseFooterPart, but writing into the header sink.
        final DocumentWriter savedTarget = currentSink;
        final TextInfoSink savedTextboxSink = activeTextboxSink;
        currentSink = headerSink;
        activeTextboxSink = headerFooterTextboxSink;
        String savedSubDocument = _subDocumentStreamName;
        _subDocumentStreamName = partPath;
        try
        {
            _documentRels.loadSubDocumentRels(zipFile, _subDocumentStreamName);
            new HeaderPart(zipFile, _documentRels, this, partPath).parse((ProgressListener2)null);
            HeaderFooterProperties fldProperties = new HeaderFooterProperties();
            fldProperties.setProperty(1600, IntProperty.valueOf(type));
            int sinkIndex = ((TextInfoSink)currentSink).startTextInfo(fldProperties);

            result = sinkIndex;
        }
        catch (Exception e)
        {
            assert false;
        }
        finally
        {
            currentSink = savedTarget;
            _subDocumentStreamName = savedSubDocument;
            activeTextboxSink = savedTextboxSink;
        }

        return result;
    }

    @Override
    public DocumentWriter getTargetModel()
    {
        return currentSink;
    }

    public int nextDrawingId()
    {
        // Pre-increment: returns one more than the highest id seen.
        return ++_lastDrawingID;
    }

    @Override
    public void checkCanceled() throws OOXMLCanceledException
    {
        if (isCanceled())
            throw new OOXMLCanceledException();
    }

    @Override
    public void flushRuns()
    {
        // Supports one level only: a second flushRuns before addTextbox trips the assert and would
        // overwrite savedSink.
        assert savedSink == null;
        savedSink = currentSink;
        currentSink = activeTextboxSink;
    }

    protected void parseCommentsPart() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 6;
        currentSink = _document.getCommentSink();
        // A model without a comment sink skips the comments part.
        if (currentSink != null)
        {
            _subDocumentStreamName = _documentRels.getExistingComments();
            _documentRels.loadSubDocumentRels(zipFile, _subDocumentStreamName);

            new CommentsPart(zipFile, _documentRels, this).parse((ProgressListener2)this);
            currentSink.closeTextInfo();
        }
    }

    protected void parseFootnotesPart() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 7;
        // Skipped when the model has no footnote sink; parseEndnotesPart follows the same pattern.
        currentSink = _document.getFootnoteSink();
        if (currentSink != null)
        {
            _subDocumentStreamName = _documentRels.getExistingFootnotes();
            _documentRels.loadSubDocumentRels(zipFile, _subDocumentStreamName);
            new RelationshipPart(zipFile, _documentRels, this, "footnotes", "footnote", 5).parse((ProgressListener2)this);
            currentSink.closeTextInfo();
        }
    }

    protected void parseEndnotesPart() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 8;
        currentSink = _document.getEndnoteSink();
        if (currentSink != null)
        {
            _subDocumentStreamName = _documentRels.getExistingEndnotes();
            _documentRels.loadSubDocumentRels(zipFile, _subDocumentStreamName);
            new RelationshipPart(zipFile, _documentRels, this, "endnotes", "endnote", 6).parse((ProgressListener2)this);
            currentSink.closeTextInfo();
        }
    }

    protected void parseFallbackPart()
    {
        try
        {
            phase = 4;

            // Any Throwable is printed and swallowed, so the import continues without this part.
            new FallbackDocumentPart(zipFile, _documentRels, this).parse((ProgressListener2)this);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The file's styles (if it has a styles part) are read first, then the bundled
     * defaultStyles.xml into the same style store, and then the combined set is registered.
     */
    protected void parseDefaultStyles() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 5;
        try
        {
            // A package without a styles part still gets the bundled defaults below.
            new StylesPart(zipFile, _documentRels, this).parse((ProgressListener2)this);
        }
        catch (OOXMLStreamMissing ex)
        {
            //ignorable exception
        }

        new DocxPartParser("defaultStyles.xml", this, this, documentStyles).parseDocument();
        relationshipIndex.registerStyles(_document);
        // A file that flags no paragraph style default (LibreOffice's) keeps its own "Normal",
        // without the bundled one's flag; "Normal" is then the default, as for .rtf.
        if (_document.getStyles().getDefaultParagraphStyleId() == -1)
            _document.setDefaultParagraphStyle(_document.findStyleId("Normal"));
    }

    protected void parseTheme() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 1;
        String themeStreamName = _documentRels.getExistingTheme();
        // Parsed only when the package names a theme part; the result goes into parseContext.
        if (themeStreamName != null)
            new DocxImageFactory(zipFile, themeStreamName, parseContext, null).parse((ProgressListener2)this);
    }

    protected void parseSettings() throws IOException, ParserConfigurationException, SAXException
    {
        phase = 3;
        try
        {
            // A missing settings part is ignored.
            new DocumentSettingsPart(zipFile, _documentRels, _document, this).parse((ProgressListener2)this);
        }
        catch (OOXMLStreamMissing ex)
        {
            //ignorable exception
        }
    }

    protected void parseDocumentBody() throws IOException, ParserConfigurationException, SAXException
    {
        try
        {
            DocumentBodyPart bodyPart = new DocumentBodyPart(zipFile, _documentRels, this);

            try
            {
                // If a strict parse fails with OOXMLException, the part is parsed again in lenient
                // mode; a second failure propagates. A missing body part is ignored.
                bodyPart.parse((ProgressListener2)this);
            }
            catch (OOXMLException ex)
            {
                bodyPart.setLenient(true);
                bodyPart.parse((ProgressListener2)this);
            }
        }
        catch (OOXMLStreamMissing ex)
        {
            //ignorable exception
        }

    }

    protected void parseFontTable() throws IOException, ParserConfigurationException, SAXException
    {
        try
        {
            // A missing part is ignored here too.
            new SettingsPart(zipFile, _documentRels, this).parse((ProgressListener2)this);
        }
        catch (OOXMLStreamMissing ex)
        {
            //ignorable exception
        }
    }

    @Override
    public void addRelationship(String relId, String anchor) throws OOXMLException
    {
        // Builds a HYPERLINK field. Example: target a.docx and anchor x give the instruction
        // HYPERLINK "a.docx" \l "x" ; empty or null parts are left out.
        String target = _documentRels.getTarget(_subDocumentStreamName, relId);
        String instruction;
        endTextBox();
        instruction = "HYPERLINK ";
        startParagraphStyle(instruction);
        if (target != null && target.length() != 0)
            startParagraphStyle("\"" + target + "\" ");

        if (anchor != null && anchor.length() != 0)
            startParagraphStyle("\\l \"" + anchor + "\" ");

        beginHyperlink();
    }

    @Override
    public void startParagraphStyle(String instruction)
    {
        // Appends to the innermost field; text outside any field is ignored.
        if (!fieldStack.empty())
        {
            FieldState field = fieldStack.peek();
            if (field.instruction == null)
                field.instruction = instruction;
            else
                field.instruction = field.instruction + instruction;
        }
    }

    @Override
    public void startCharStyle(String commentIdString)
    {
        // Main pass only: opens the range of a comment read in the comments pass. Unknown ids are
        // ignored, and non-numeric ids throw.
        if (phase == 9)
        {
            int commentIdx = Integer.parseInt(commentIdString);
            DocxImporter.CommentRange range = commentRanges.get(commentIdx);
            if (range != null)
            {
                currentSink.beginCommentRange(range._index);
            }
        }
    }

    @Override
    public void startTableStyle(String commentIdString)
    {
        // Closes the range and marks it ended, which isStyleDefined then reports.
        if (phase == 9)
        {
            int commentIdx = Integer.parseInt(commentIdString);
            DocxImporter.CommentRange range = commentRanges.get(commentIdx);
            if (range != null)
            {
                currentSink.endCommentRange(range._index);
                range.ended = true;
            }
        }
    }

    /**
     * Maps the file's abstract numbering id to the model's list id; a w:num reads it through
     * mapListLevel, which returns -1 for unmapped ids.
     */
    @Override
    public void applyNumbering(ListProperties listProperties, int id)
    {
        int realId = _document.addList(listProperties);
        abstractNumberingIds.put(id, realId);
    }

    /**
     * Same mapping for the w:num ids, which a paragraph's numPr reads through toTwips. Unmapped
     * ids give -1.
     */
    @Override
    public void applyListOverride(ListProperties listProperties, int id)
    {
        int realId = _document.addList(listProperties);
        numberingIds.put(id, realId);
    }

    @Override
    public int getNumberingId(String relId) throws OOXMLException
    {
        int returnValue = -1;
        if (relId != null)
        {
            XMLRelationship rel = _documentRels.getRelationship(_subDocumentStreamName, relId);
            if (rel != null)
            {
                // Internal targets become images read from the ZIP, with the MIME type chosen by
                // case-insensitive extension. Example: media/image1.PNG gives image/png, while
                // .tif gives image/unknown because only .tiff is matched.
                if (rel._TargetMode == null || rel._TargetMode.compareTo("External") != 0)
                {
                    String targetPath = _documentRels.resolveTargetId(_subDocumentStreamName, relId);

                    String lowerPath = targetPath.toLowerCase();

                    String mime = "image/unknown";
                    if (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg"))
                        mime = "image/jpeg";
                    else if (lowerPath.endsWith(".png"))
                        mime = "image/png";
                    else if (lowerPath.endsWith(".gif"))
                        mime = "image/gif";
                    else if (lowerPath.endsWith(".emf"))
                        mime = "image/x-emf";
                    else if (lowerPath.endsWith(".wmf"))
                        mime = "image/x-wmf";
                    else if (lowerPath.endsWith(".tiff"))
                        mime = "image/tiff";

                    //the image is in the document archive
                    DocxImage img = new DocxImage(zipFile, targetPath, mime);
                    returnValue = _document.addImage(img);
                    return returnValue;
                }
            }
        }

        // A null or unknown relationship id, or an external target, still adds an empty DocxImage,
        // so the caller always gets an image index.
        DocxImage img = new DocxImage();
        returnValue = _document.addImage(img);
        return returnValue;
    }

    @Override
    public void onProgress(long curItem, long totalItems)
    {
        // Example: start 60, end 80, item 5 of 10 gives 70. A zero total is ignored, and progress
        // only rises. 1000 is held back as 999 because importDocument reports 1000 only at the
        // very end.
        if (totalItems != 0)
        {
            int currentPosition = (int)(progressStart + (progressEnd - progressStart) * curItem / totalItems);
            if (currentPosition == 1000)
                currentPosition = 999;
            if (currentPosition > progressReported)
            {
                progressReported = currentPosition;
                setProgress(progressReported);
            }
        }
    }

    /**
     * The key derivation of an encrypted package reports its steps (up to 99) here; they fill the
     * current progress segment as the bytes of a part do.
     */
    @Override
    public void onProgress(int steps)
    {
        // Steps count against 100, so 50 steps put progress halfway through the current segment.
        onProgress((long) steps, 100L);
    }

    transient protected int progressStart;
    transient protected int progressReported;
    transient protected int progressEnd;

    @SneakyThrows
    @Override
    protected void importDocument()
    {
        _updated = false;
        File fileToImport = sourceFile;
        // Encrypted packages are read from the decrypted temp copy.
        if (_encrypted)
        {
            decryptToTempFile();
            fileToImport = tempFiles.createTempFile("e9t4evmk");
        }

        try
        {
            // ZIP and I/O errors propagate unchanged; any other exception becomes OOXMLException.
            zipFile = new SafeZipFile(fileToImport);
        }
        catch (ZipException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OOXMLException();
        }

        // The unknown-data stream starts as a new file for each import.
        tempFile = tempFiles.createFile("unknowndocx.bin");

        // Fonts, default properties and the (comment, note...) sub-document texts, as other importers.
        _document.beginImport();
        documentStyles = _document.getDocument().getAssetSource();
        try
        {
            _documentRels = new DocxStreamNames(zipFile, tempFile);

            parseContext = new ThemeBase();
            // Segments, unencrypted: theme 0–50, body and font table 50–60, settings 60–80, styles
            // 80–150, fallback 150–200, comments 200–240, footnotes 240–260, endnotes 260–280,
            // main document 280–999.
            setProgressSegment(50);

            parseTheme();
            checkCanceled();
            phase = 2;

            setProgressSegment(60);
            parseDocumentBody();
            parseFontTable();
            checkCanceled();

            setProgressSegment(80);
            parseSettings();
            checkCanceled();

            setProgressSegment(150);

            parseDefaultStyles();
            checkCanceled();

            setProgressSegment(200);

            parseFallbackPart();
            checkCanceled();

            // Registered again after the fallback pass, having been registered once in
            // parseDefaultStyles.
            relationshipIndex.registerStyles(_document);
            setProgressSegment(240);

            parseCommentsPart();
            setProgressSegment(260);

            parseFootnotesPart();
            setProgressSegment(280);

            parseEndnotesPart();
            setProgressSegment(999);

            parseMainDocument();

            setProgress(1000);

            if (unknownElements.size() > 0)
            {
                documentProperties.setProperty(2, new UnknownDataArrayProperty(unknownElements));
            }

            _document.setDocumentProperties(documentProperties);
            _document.setModified(false);
        }
        catch (OOXMLCanceledException e)
        {
            throw new ImportCanceledException();
        }
        catch (SAXException e)
        {
            throw new FileCorruptedException(e);
        }
        finally
        {
            // The lookup tables are only used while parsing. After import they are null, so
            // callbacks that read them only work during importDocument.
            parseContext = null;
            relationshipIndex = null;
            relationshipsByName = null;
            currentSink = null;
            bookmarksById = null;
            fieldStack = null;
            commentRanges = null;
            footnoteIds = endnoteIds = null;
            numberingIds = abstractNumberingIds = null;
            shapeTemplatesByName = null;

            releaseParserCaches();
        }
    }

    public ZipFile getZipFile()
    {
        return zipFile;
    }

    public DocxStreamNames getDocumentRels()
    {
        return _documentRels;
    }

    protected void releaseParserCaches()
    {
        //clear caches of some DOCX parsers
        UnderlineHandler.clearCache();
        ShadingParser.resetPatterns();
        BorderHandler.clearCache();
    }

    @Override
    protected boolean detectEncryption() throws IOException
    {
        boolean returnValue = false;
        InputStream inputStream = new FileInputStream(sourceFile);
        try
        {
            // True when the first byte is 0xd0. An empty file reads -1 and gives false.
            int b = inputStream.read();
            returnValue = (b == 0xd0);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ex)
            {
            }
        }
        return returnValue;
    }

    @Override
    public void close() throws IOException
    {
        // zipFile is set to null after closing, so a second close does nothing.
        if (zipFile != null)
        {
            zipFile.close();
            zipFile = null;
        }
    }

    public XMLNamespace getDefaultNamespace()
    {
        // These three getters return the entry stored under key 0.
        return _defaultNamespaces.get(0);
    }

    public LinkedList<XMLNamespace> getNamespaces()
    {
        return _namespaces.get(0);
    }

    public LinkedList<Pair2<String, String>> getUnknownAttributes()
    {
        return _unknownAttributes.get(0);
    }

    public RandomAccessFile getTempFile()
    {
        return tempFile;
    }

    public DocumentElements getDocumentModel()
    {
        return _document;
    }

    @Override
    public BoxHost getHost()
    {
        return getXmlWriter();
    }

    @Override
    public ThemeBase getXmlWriter()
    {
        return parseContext;
    }

    @Override
    public void initialize() throws IOException
    {
        // Records the current temp-file pointer, which getTotalLength later returns.
        unknownDataPosition = tempFile.getFilePointer();
    }

    @Override
    public long getTotalLength()
    {
        return unknownDataPosition;
    }

    @Override
    public void flushWriter()
    {
        assert currentSink != null;
        // Ending a row resets the count, as ending a cell does.
        sectionSpanCount = 0;
        currentSink.endRow();
    }

    @Override
    @SneakyThrows(IOException.class)
    public void prepareImport(File inputFile, DocumentModel documentModel)
    {
        super.prepareImport(inputFile, documentModel);
        // Opens the ZIP from the temp copy if encrypted, otherwise from the given file. _updated
        // makes a later reopen use that same temp copy.
        String fileName = _encrypted ? "re653654" : "e9t4evmk";
        inputFile = _encrypted ? tempFiles.createTempFile(fileName) : inputFile;
        zipFile = new SafeZipFile(inputFile);
        _updated = true;
    }
}

package com.fenlerel.office.word.convert.doc;

import android.util.Log;
import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtInlineSpContainer;
import com.fenlerel.office.word.convert.doc.model.PropertyRecordTable;
import com.fenlerel.office.word.convert.doc.model.TableFormatRecord;
import com.fenlerel.office.word.convert.doc.model.StringTable2;
import com.fenlerel.office.word.convert.doc.model.FixedSizeRecord;
import com.fenlerel.office.word.convert.doc.model.CountedRecord;
import com.fenlerel.office.word.convert.doc.model.DocumentProperties;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.MFPF;
import com.fenlerel.office.word.convert.doc.model.PICF;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.model.PICMID;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.doc.model.ShortArrayRecord;
import com.fenlerel.office.word.convert.doc.model.ShortRecordTable;
import com.fenlerel.office.word.convert.doc.model.SpaList;
import com.fenlerel.office.word.convert.doc.model.StringTable;
import com.fenlerel.office.word.convert.doc.model.SttbWriter;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.MarkedIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.fields.FieldCodeParser;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.olewriter.OleFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import org.apache.poi.POIException;

public class DocExporter extends com.fenlerel.office.word.convert.ExporterBase
{
    private final static boolean assertionsDisabled = !DocExporter.class.desiredAssertionStatus();

    static class RunPropertyList
    {
        IntArrayList positions;
        IntArrayList values;
        ArrayList<Boolean> flags;

        public RunPropertyList()
        {
            this.positions = new IntArrayList();
            this.values = new IntArrayList();
            this.flags = new ArrayList<Boolean>();
        }

        public void add(int pos, int val, boolean flag)
        {
            positions.add(pos);
            values.add(val);
            flags.add(flag);
        }

        public int getPosition(int i)
        {
            return positions.get(i);
        }

        public int getValue(int i)
        {
            return values.get(i);
        }

        public boolean getFlag(int i)
        {
            return flags.get(i).booleanValue();
        }

        public int size()
        {
            return positions.size();
        }
    }

    static class FibEntry
    {
        public static org.apache.poi.util.BitField bit1 = org.apache.poi.util.BitFieldFactory.getInstance(1);

        public static org.apache.poi.util.BitField bit2 = org.apache.poi.util.BitFieldFactory.getInstance(2);

        public static org.apache.poi.util.BitField bit4 = org.apache.poi.util.BitFieldFactory.getInstance(4);

        public static org.apache.poi.util.BitField bit8 = org.apache.poi.util.BitFieldFactory.getInstance(8);

        public static org.apache.poi.util.BitField bit16 = org.apache.poi.util.BitFieldFactory.getInstance(16);

        public static org.apache.poi.util.BitField bit32 = org.apache.poi.util.BitFieldFactory.getInstance(32);

        public static org.apache.poi.util.BitField bit64 = org.apache.poi.util.BitFieldFactory.getInstance(64);

        public static org.apache.poi.util.BitField bit128 = org.apache.poi.util.BitFieldFactory.getInstance(128);

        int cp;

        byte flagsByte1;

        byte flagsByte2;

        public FibEntry(int cp, byte flagsByte1, byte flagsByte2)
        {
            super();
            this.cp = cp;
            this.flagsByte1 = flagsByte1;
            this.flagsByte2 = flagsByte2;
        }
    }

    BitmapLoader imageSource;

    int sectionDepthCounter = 0;

    ListTable fieldWriter;

    DocStyleSheetWriter fileInfoWriter;

    FileInformationBlock fileInfoBlock;

    DocumentProperties documentProperties;

    byte[] buffer;

    DocBlockWriter docWriter;

    OLEOutputStream2 tableStream;

    OLEOutputStream2 wordStream;

    OLEOutputStream2 dataStream;

    com.fenlerel.office.word.convert.doc.escher.document.EscherDocumentWriter escherWriter;

    ShortRecordTable endnoteFileOffsets;

    ArrayList<FibEntry> currentFibEntries;

    RunPropertyList fieldRanges;

    RunPropertyList bookmarkRanges;

    IntArrayList shapeOffsets;

    ArrayList<FibEntry> sectionFibEntries;

    ArrayList<FibEntry> headerFibEntries;

    ArrayList<FibEntry> footerFibEntries;

    ArrayList<FibEntry> annotationFibEntries;

    ArrayList<FibEntry> bookmarkFibEntries;

    ArrayList<FibEntry> endnoteFibEntries;

    ArrayList<FibEntry> footnoteFibEntries;

    ShortArrayRecord footnoteRefs;

    CountedRecord endnoteRefs;

    CountedRecord headerRefs;

    ShortArrayRecord footerRefs;

    int sectionBase;

    int sectionTextEnd;

    int tableDepth;

    int nextBookmarkStartPos;

    int nextBookmarkEndPos;

    int nextAnnotationPos;

    SparseIntArray footnoteOffsets;

    SparseIntArray endnoteOffsets;

    SparseIntArray currentOffsets;

    DocImporter importer;

    Stack<TableState> tableStack;

    NestedIterator<ElementProperties> bookmarkStarts;

    NestedIterator<ElementProperties> bookmarkEndIterator;

    NestedIterator<ElementProperties> annotationStarts;

    MarkedIterator<ElementProperties> currentBookmarkStart;

    MarkedIterator<ElementProperties> bookmarkEnds;

    MarkedIterator<ElementProperties> currentAnnotation;

    StringTable2 bookmarkNames;

    FixedSizeRecord bookmarkNameTable;

    TableFormatRecord bookmarkEndTable;

    HashMap<ElementProperties, Integer> pendingBookmarks;

    int paragraphOffset;

    int lastImageId;

    int sectionCount;

    boolean writingSections;

    SpaList currentShapes;

    SpaList shapeFibEntries;

    SpaList pictureFibEntries;

    boolean inCommentSpan;

    boolean writingComments;

    ArrayList<CommentRange> commentRanges;

    HashMap<ElementProperties, CommentRange> commentRangeMap;

    Stack<CommentRange> openCommentRanges;

    ArrayList<ElementProperties> sectionProperties;

    HashMap<IImageSource, DocImage> imageMap;

    StringTable stringTable;

    ShortRecordTable footnoteFileOffsets;

    PropertyRecordTable endnoteFileRefTable;

    PropertyRecordTable footnoteFileRefTable;

    CountedRecord commentTable;

    ParagraphProperties lastSectionParagraphProps;

    private com.fenlerel.office.crypto.Rc4Verifier encryptor;

    HashMap<Integer, DocWordArt> wordArts;

    public DocExporter(BitmapLoader imageSource)
    {
        if (!assertionsDisabled && imageSource == null)
            throw new AssertionError();

        this.buffer = new byte[1024];

        this.imageSource = imageSource;

        this.tableStack = new Stack<TableState>();
        this.fieldRanges = new RunPropertyList();
        this.bookmarkRanges = new RunPropertyList();
        this.shapeOffsets = new IntArrayList();
        this.sectionFibEntries = new ArrayList<FibEntry>();
        this.headerFibEntries = new ArrayList<FibEntry>();
        this.footerFibEntries = new ArrayList<FibEntry>();
        this.annotationFibEntries = new ArrayList<FibEntry>();
        this.bookmarkFibEntries = new ArrayList<FibEntry>();
        this.endnoteFibEntries = new ArrayList<FibEntry>();
        this.footnoteFibEntries = new ArrayList<FibEntry>();
        this.footnoteOffsets = new SparseIntArray();
        this.endnoteOffsets = new SparseIntArray();

        this.bookmarkNames = new StringTable2();
        this.bookmarkNameTable = new FixedSizeRecord();
        this.bookmarkEndTable = new TableFormatRecord();

        this.pendingBookmarks = new HashMap<ElementProperties, Integer>();
        this.commentRanges = new ArrayList<CommentRange>();
        this.commentRangeMap = new HashMap<ElementProperties, CommentRange>();
        this.openCommentRanges = new Stack<CommentRange>();
        this.sectionProperties = new ArrayList<ElementProperties>();
        this.imageMap = new HashMap<IImageSource, DocImage>();

        this.stringTable = new StringTable();

        this.shapeFibEntries = new SpaList();
        this.pictureFibEntries = new SpaList();
    }

    public int getFormatId()
    {
        return 1;
    }

    // Emits the markers that start or end at the given position
    protected void processMarkers(int streamOffset, ElementRangeSink range) throws IOException
    {
        boolean hasBookmarkStart = false;

        if (this.nextBookmarkStartPos == this.paragraphOffset + streamOffset)
        {
            if (!assertionsDisabled && this.currentBookmarkStart == null)
                throw new AssertionError();

            while (this.currentBookmarkStart.hasNext())
            {
                boolean isFirst = this.currentBookmarkStart.isFirst();
                boolean isLast = this.currentBookmarkStart.isLast();
                ElementProperties properties = this.currentBookmarkStart.next();
                if (!isLast && isFirst)
                {
                    this.writeSpanFlags(properties);
                }
                else if (isLast && isFirst)
                {
                    this.writeField(properties);
                    this.writeSpanFlags(properties);
                }
                else if (isLast && !isFirst)
                {
                    this.writeField(properties);
                }
            }
            hasBookmarkStart = true;
        }

        boolean hasFieldStart = false;

        if (this.bookmarkEnds != null && this.nextBookmarkEndPos == this.paragraphOffset + streamOffset)
        {
            while (this.bookmarkEnds.hasNext())
            {
                boolean isFirst = this.bookmarkEnds.isFirst();
                boolean isLast = this.bookmarkEnds.isLast();
                ElementProperties properties = this.bookmarkEnds.next();
                if (!isLast && isFirst)
                {
                    this.writeCommentEnd(properties);
                }
                else if (isLast && isFirst)
                {
                    this.writeCommentStart(properties);
                    this.writeCommentEnd(properties);
                }
                else if (isLast && !isFirst)
                {
                    this.writeCommentStart(properties);
                }
            }
            hasFieldStart = true;
        }

        boolean hasBookmarkEnd = false;

        if (this.currentAnnotation != null && this.nextAnnotationPos == this.paragraphOffset + streamOffset)
        {
            while (this.currentAnnotation.hasNext())
            {
                boolean isFirst = this.currentAnnotation.isFirst();
                boolean isLast = this.currentAnnotation.isLast();
                ElementProperties properties = this.currentAnnotation.next();
                if (!isLast && isFirst)
                {
                    this.writeBookmarkEnd(properties);
                }
                else if (isLast && isFirst)
                {
                    this.writeBookmarkStart(properties);
                    this.writeBookmarkEnd(properties);
                }
                else if (isLast && !isFirst)
                {
                    this.writeBookmarkStart(properties);
                }
            }
            hasBookmarkEnd = true;
        }

        if (hasBookmarkEnd)
            this.advanceAnnotations(range);

        if (hasBookmarkStart)
            this.advanceBookmarkStarts(range);

        if (hasFieldStart)
            this.advanceBookmarkEnds(range);
    }

    private ShortArrayRecord writeRangeSection(DocumentHost range, RunPropertyList runs, CountedRecord table) throws ExportCanceledException, IOException
    {
        ShortArrayRecord typeTable = null;

        int paragraphCounter;

        if (!assertionsDisabled && range == null)
            throw new AssertionError();

        if (range.getDocumentCount() != 0 && runs.size() != 0)
        {
            table.addPosition(0);

            int sectionWriteBase = docWriter.getCharCount();

            paragraphCounter = 0;
            int i = 0;

            while (i < runs.size())
            {
                int paragraphIndex = runs.getValue(i);

                ElementRangeSink paragraph = range.getSubDocument(paragraphIndex);
                int paragraphTextLength = paragraph.getLength();

                paragraphOffset = 0;
                for (int j = 0; j < paragraphIndex; j++)
                    paragraphOffset += range.getSubDocument(j).getLength();

                bookmarkStarts = paragraph.getFieldsIterator();
                bookmarkEndIterator = paragraph.getCommentsIterator();
                annotationStarts = paragraph.getBookmarksIterator();

                this.advanceBookmarkStarts(paragraph);
                this.advanceBookmarkEnds(paragraph);
                this.advanceAnnotations(paragraph);

                writeParagraphRange(paragraph, 0, paragraphTextLength, '\r',
                    null);
                reportProgress(i, runs.size());

                checkCanceled();

                table.addPosition(docWriter.getCharCount() - sectionWriteBase);

                i++;

                paragraphCounter++;
            }
            docWriter.writeChar('\r');
            docWriter.writeCharProps(null);
            docWriter.writeCharRun(null, 0);

            table.addPosition(docWriter.getCharCount() - sectionWriteBase);
            docWriter.updateFileInfoBlock();

            if (paragraphCounter > 0)
            {
                typeTable = new ShortArrayRecord(runs.size());
                for (i = 0; i < runs.size(); i++)
                {
                    int pos = runs.getPosition(i);
                    if (runs.getFlag(i))
                        typeTable.add(pos, (short)0);
                    else
                        typeTable.add(pos, (short)1);
                }
            }
        }

        return typeTable;
    }

    private void writeSpecialChar(char specialChar, ElementProperties paragraphProperties,
            ElementProperties spanProperties) throws IOException
    {
        docWriter.writeChar(specialChar);
        docWriter.writeParaProps(spanProperties, true);
        docWriter.writeChar('\r');
        docWriter.writeParaProps(spanProperties, false);
        docWriter.writeCharRun(paragraphProperties, 0);
        docWriter.writeChar('\r');
        docWriter.writeParaProps(spanProperties, false);
        docWriter.writeCharRun(paragraphProperties, 0);
    }

    private void addFieldEntry(int pos, byte type, byte flags)
    {
        FibEntry entry = new FibEntry(pos - this.sectionBase, type, flags);
        this.currentFibEntries.add(entry);
    }

    private void addFieldRange(int pos, ElementProperties spanProperties, boolean isLast)
    {
        IntProperty prop = (IntProperty) spanProperties.getProperty(SpanProperties.FOOTNOTE_ID);
        if (prop != null)
        {
            int index = prop.getValue();
            this.fieldRanges.add(pos, index, isLast);
        }
    }

    private void writeParagraphRange(ElementRangeSink range, int start, int end,
            char paragraphMark, ParagraphProperties lastParagraphProperties)
            throws ExportCanceledException, IOException
    {
        CharSequence text = range.getText(start, end - start);
        ElementProperties lastParagraphProperties2 = null;

        for (int paragraphStart = start; paragraphStart < end;)
        {
            lastParagraphProperties2 = range.getProperties(paragraphStart, ElementPropertiesType.paragraphProperties);

            int paragraphEnd = paragraphStart + range.getElementLength(paragraphStart,
                    ElementPropertiesType.paragraphProperties);

            int n = range.getTableLevel(paragraphStart);
            if (n < 0)
            {
                n = 0;
                if (DebugFlags.DEBUG)
                    Log.v("DocExporter", "Empty table found");
            }

            if (n == this.tableDepth && this.tableDepth > 0)
            {
                if (!assertionsDisabled && this.tableStack.empty())
                    throw new AssertionError();

                TableState state = this.tableStack.peek();
                if (state.rowDepth == -1)
                {
                    state.rowDepth = paragraphStart + range.getTableElementLength(paragraphStart, this.tableDepth,
                        ElementPropertiesType.cellProperties);
                    if (state.cellDepth == -1)
                    {
                        state.cellDepth = paragraphStart + range.getTableElementLength(paragraphStart, this.tableDepth,
                            ElementPropertiesType.tableRowProperties);
                    }
                }
            }
            else if (n > this.tableDepth)
            {
                while (n > this.tableDepth)
                {
                    this.tableDepth++;
                    TableState state = new TableState();
                    state.rowDepth = paragraphStart + range.getTableElementLength(paragraphStart, this.tableDepth,
                        ElementPropertiesType.cellProperties);
                    state.cellDepth = paragraphStart + range.getTableElementLength(paragraphStart, this.tableDepth,
                        ElementPropertiesType.tableRowProperties);
                    state.nestingLevel = paragraphStart + range.getTableElementLength(paragraphStart, this.tableDepth,
                        ElementPropertiesType.tableProperties);
                    state._tableProps = range.getTableProperties(paragraphStart, this.tableDepth,
                        ElementPropertiesType.tableProperties);

                    this.tableStack.push(state);
                }
            }
            else if (n < this.tableDepth)
            {
                if (!assertionsDisabled)
                    throw new AssertionError();
            }

            for (int spanStart = paragraphStart; spanStart < paragraphEnd;)
            {
                int spanEnd = spanStart + range.getElementLength(spanStart, ElementPropertiesType.spanProperties);
                if (spanEnd > paragraphEnd)
                    spanEnd = paragraphEnd;

                ElementProperties spanProperties = range.getProperties(spanStart,
                        ElementPropertiesType.spanProperties);

                IntProperty pictureProp = (IntProperty) spanProperties.getProperty(SpanProperties.GRAPHIC_ID);
                IntProperty objectProp = (IntProperty) spanProperties.getProperty(SpanProperties.OBJECT_ID);

                if (pictureProp != null)
                {
                    DrawingLayout drawing = _wordDocument.getGraphic(pictureProp.getValue());
                    if ((drawing instanceof Drawing) && drawing.getWrapType() == 0)
                    {
                        this.processMarkers(spanStart, range);

                        // Write drawings
                        Drawing drawingLayout = (Drawing)drawing;
                        this.writeDrawingShape(spanProperties, drawingLayout);
                    }
                    else if ((drawing instanceof VectorGraphic) && (this.currentShapes != null))
                    {
                        this.processMarkers(spanStart, range);

                        // Write shapes
                        VectorGraphic shape = (VectorGraphic)drawing;
                        IntProperty shapeTypeProperty = (IntProperty) shape.getShape().getProperty(GraphicsProperties.SHAPE_SUBTYPE);
                        if ((shape.getShape().getType() == 0x09) && (shapeTypeProperty.getValue() == 0))
                        {
                            if (this.wordArts != null && this.wordArts.size() > 0)
                                this.writeWordArt(spanProperties);
                        }
                        else
                            this.writeVectorShape(spanProperties, shape);
                    }
                }
                else if (objectProp != null)
                {
                    // Objects are skipped
                }
                else
                {
                    boolean needPicture = false;

                    for (int charIndex = spanStart; charIndex < spanEnd; charIndex++)
                    {
                        this.processMarkers(charIndex, range);

                        char ch = text.charAt(charIndex - start);

                        if (this.inCommentSpan && ch != '\ue00a')
                        {
                            while (!this.openCommentRanges.empty())
                            {
                                docWriter.writeChar('\u0005');
                                docWriter.writeParaProps(spanProperties, true);
                                endCommentSpan();
                            }
                        }

                        if (charIndex == end - 1 && ch == '\n')
                        {
                            docWriter.writeChar(paragraphMark);
                        }
                        else if (ch == '\n')
                        {
                            if (this.tableDepth > 0)
                            {
                                TableState state = this.tableStack.peek();
                                if (state.rowDepth == charIndex + 1)
                                {
                                    if (this.tableDepth == 1)
                                        docWriter.writeChar('\u0007');
                                    else
                                        docWriter.writeChar('\r');
                                }
                                else
                                {
                                    docWriter.writeChar('\r');
                                }
                            }
                            else
                            {
                                docWriter.writeChar('\r');
                            }
                        }
                        else if (ch == '\ue004')
                        {
                            docWriter.writeChar('\u0002');
                            needPicture = true;
                        }
                        else if (ch == '\ue006')
                        {
                            docWriter.writeChar('\u0002');
                            needPicture = true;
                        }
                        else if (ch == '\ue003')
                        {
                            docWriter.writeChar('\u0002');
                            needPicture = true;
                        }
                        else if (ch == '\ue007')
                        {
                            docWriter.writeChar('\u0002');
                            needPicture = true;
                        }
                        else if (ch == '\ue00a')
                        {
                            docWriter.writeChar('\u0005');
                            needPicture = true;
                        }
                        else if (ch == '\ue000')
                        {
                            docWriter.writeChar('\f');
                        }
                        else if (ch == '\ue002')
                        {
                            docWriter.writeChar('\u000b');
                        }
                        else if (ch == '\ue001')
                        {
                            docWriter.writeChar('\u000e');
                        }
                        else if (ch == '\u2011')
                        {
                            docWriter.writeChar('\u001e');
                        }
                        else if (ch == '\ue00b')
                        {
                            docWriter.writeChar('\u001f');
                        }
                        else
                        {
                            docWriter.writeChar(ch);
                        }

                        if (!this.writingComments && this.inCommentSpan
                                && charIndex != spanEnd - 1)
                        {
                            docWriter.writeParaProps(spanProperties, needPicture);
                            this.endCommentSpan();
                        }
                    }

                    if (spanProperties.getProperty(SpanProperties.FOOTNOTE_ID) != null)
                    {
                        this.addFieldRange(docWriter.getCharCount() - 1, spanProperties, !needPicture);
                    }
                    else if (spanProperties.getProperty(SpanProperties.ENDNOTE_ID) != null)
                    {
                        this.addBookmarkRange(docWriter.getCharCount() - 1, spanProperties, !needPicture);
                    }

                    docWriter.writeParaProps(spanProperties, needPicture);
                }

                if (!this.writingComments && this.inCommentSpan)
                    this.endCommentSpan();

                spanStart = spanEnd;
            }

            if (this.tableDepth == 0)
            {
                docWriter.writeCharRun(lastParagraphProperties2, 0);
            }
            else
            {
                if (!assertionsDisabled && this.tableStack.empty())
                    throw new AssertionError();

                TableState state = this.tableStack.peek();
                if (state.rowDepth == paragraphEnd)
                {
                    state.addProperties(range.getTableProperties(paragraphStart, this.tableDepth, ElementPropertiesType.cellProperties));
                    docWriter.writeParaRun(lastParagraphProperties2, this.tableDepth, state);

                    if (state.cellDepth == paragraphEnd)
                    {
                        state._rowProps = range.getTableProperties(paragraphStart, this.tableDepth,
                            ElementPropertiesType.tableRowProperties);

                        if (this.tableDepth == 1)
                            docWriter.writeChar('\u0007');
                        else
                            docWriter.writeChar('\r');

                        docWriter.writeTableRun(lastParagraphProperties2, this.tableDepth, state);
                        state.rowsWritten++;
                        state.clearProperties();
                        state.cellDepth = -1;
                    }
                    state.rowDepth = -1;

                    if (state.nestingLevel == paragraphEnd)
                    {
                        this.tableStack.pop();
                        this.tableDepth--;
                    }
                }
                else
                {
                    docWriter.writeCharRun(lastParagraphProperties2, this.tableDepth);
                }
            }

            if (this.writingSections)
            {
                int before = this.progress;
                reportProgress(paragraphEnd, this.sectionTextEnd);
                if (before != this.progress)
                    checkCanceled();
            }

            paragraphStart = paragraphEnd;
        }

        if (lastParagraphProperties != null && lastParagraphProperties2 != null)
        {
            lastParagraphProperties2.applyTo(lastParagraphProperties);
        }
    }

    private void writeStoryParagraph(DocumentHost story, int paragraphIndex)
            throws ExportCanceledException, IOException
    {
        this.currentFibEntries = this.bookmarkFibEntries;

        if (paragraphIndex < story.getDocumentCount())
        {
            ElementRangeSink paragraph = story.getSubDocument(paragraphIndex);

            this.paragraphOffset = 0;
            for (int j = 0; j < paragraphIndex; j++)
                this.paragraphOffset += story.getSubDocument(j).getLength();

            this.bookmarkStarts = paragraph.getFieldsIterator();
            this.bookmarkEndIterator = null;
            this.annotationStarts = null;

            this.advanceBookmarkStarts(paragraph);
            this.writeParagraphRange(paragraph, 0, paragraph.getLength(), '\r',
                null);
        }
    }

    private void writeNoteStory(DocumentHost story, SparseIntArray depthTable, PropertyRecordTable shapeRefTable,
            ShortRecordTable offsetTable) throws ExportCanceledException, IOException
    {
        if (!assertionsDisabled && story.getDocumentCount() <= 0)
            throw new AssertionError();

        this.sectionBase = docWriter.getCharCount();

        final int startPos = docWriter.getCharCount();

        this.paragraphOffset = 0;

        for (int paragraphIndex = 0; paragraphIndex < story.getDocumentCount(); paragraphIndex++)
        {
            ElementRangeSink paragraph = story.getSubDocument(paragraphIndex);
            ElementProperties writeProps = story.getSubDocumentProperties(paragraphIndex);

            if (writeProps != null)
            {
                IntProperty property = (IntProperty) writeProps.getProperty(1801);

                int shapeId;
                if (property != null)
                {
                    shapeId = escherWriter.findShapeIdByTextboxId(
                            property.getValue(), shapeRefTable == footnoteFileRefTable);
                }
                else
                {
                    shapeId = escherWriter.getShapeIdForSink(paragraph,
                            shapeRefTable == footnoteFileRefTable);
                    property = (IntProperty) story.getSubDocumentProperties(paragraphIndex).getProperty(1801);
                }

                escherWriter.registerGroupShape(shapeRefTable.getCount(), shapeId,
                        shapeRefTable == footnoteFileRefTable);

                com.fenlerel.office.word.convert.doc.model.TextboxInfo fileRef = new com.fenlerel.office.word.convert.doc.model.TextboxInfo(shapeId);

                if (shapeId == -1 && property != null && super.importer != null
                        && super.importer instanceof DocImporter)
                {
                    final DocImporter docImporter = (DocImporter) super.importer;
                    com.fenlerel.office.word.convert.doc.model.TextboxInfo anotherFileRef = docImporter.findTextboxKey(property.getValue(),
                            depthTable == footnoteOffsets);
                    if (anotherFileRef != null)
                        fileRef = anotherFileRef;
                }

                shapeRefTable.addPosition(docWriter.getCharCount() - startPos);
                offsetTable.addPosition(docWriter.getCharCount() - startPos);

                bookmarkStarts = paragraph.getFieldsIterator();
                bookmarkEndIterator = null;
                annotationStarts = null;

                final int charCount = paragraph.getLength();

                this.advanceBookmarkStarts(paragraph);
                this.writeParagraphRange(paragraph, 0, charCount, '\r',
                    null);

                this.reportProgress(paragraphIndex, story.getDocumentCount());

                checkCanceled();

                shapeRefTable.addItem(fileRef);
                offsetTable.addItem(new com.fenlerel.office.word.convert.doc.model.ShortPropertyRecord((short) paragraphIndex));

                paragraphOffset += story.getSubDocument(paragraphIndex).getLength();
            }
        }

        shapeRefTable.addPosition(docWriter.getCharCount() - startPos);
        offsetTable.addPosition(docWriter.getCharCount() - startPos);

        shapeRefTable.addItem(new com.fenlerel.office.word.convert.doc.model.TextboxInfo());
        offsetTable.addItem(new com.fenlerel.office.word.convert.doc.model.ShortPropertyRecord((short) 0xffff));

        docWriter.writeChar('\r');
        docWriter.writeCharProps(null);
        docWriter.writeCharRun(null, 0);

        docWriter.updateFileInfoBlock();
    }

    private void writeDrawingShape(ElementProperties properties, Drawing provider)
            throws IOException
    {
        dataStream.seek(OLEOutputStream2.SeekType.end, 0);
        final int dataWriteBase = (int)dataStream.position();

        final IntProperty imageIdProp = (IntProperty) provider.getProperty(DrawingProperties.IMAGE_ID);
        if (imageIdProp != null)
        {
            final IntProperty widthProp = (IntProperty) provider.getProperty(DrawingProperties.WIDTH);
            final IntProperty heightProp = (IntProperty) provider.getProperty(DrawingProperties.HEIGHT);

            final ReplaceableImageSource replaceableSource = (ReplaceableImageSource) this._wordDocument.acquireImageSource(
                imageIdProp.getValue());
            ImageInfo imageInfo = null;

            // read info
            try
            {
                imageInfo = imageSource.readInfo(replaceableSource);
            }
            catch (Exception e)
            {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
            }

            if (!assertionsDisabled && replaceableSource == null)
                throw new AssertionError();

            final IImageSource source = replaceableSource.getSource();

            if (source instanceof DocImage)
            {
                final DocImage originalImage = (DocImage)source;

                final DocImage image = DocImage.create(this.dataStream,source,
                        imageInfo,widthProp.getValue(),heightProp.getValue(),originalImage._picture.getImageId());

                this.docWriter.writeChar('\u0001');
                this.docWriter.writeTableProps(properties, dataWriteBase);

                // add image to map
                this.imageMap.put(replaceableSource,image);
            }
            else if (source instanceof DocDrawing)
            {
                final DocDrawing drawingSource = (DocDrawing)source;

                if (this.currentShapes != null)
                {
                this.docWriter.writeChar('\b');
                this.currentShapes.addPosition(this.docWriter.getCharCount()-(this.sectionBase+1));
                this.currentShapes.addData(drawingSource._spa);
                this.docWriter.writeTableProps(properties,0);
                }
            }
            else if (source instanceof DocOLEImage)
            {
                final DocOLEImage oleImage = (DocOLEImage)source;

                this.docWriter.writeChar('\u0001');
                this.docWriter.writeSectionProps(properties, oleImage.getDataOffset());
            }
            else
            {
                lastImageId++;
                final int imageId = lastImageId;

                // nothing is written for a source without a MIME type
                if (source.getMimeType()!= null)
                {
                    DocImage image = null;

                    if (widthProp==null || heightProp==null)
                    {
                        image = DocImage.create(this.dataStream, source, imageInfo, 0, 0,
                                imageId);
                    }
                    else
                    {
                        image = DocImage.create(this.dataStream, source, imageInfo, widthProp.getValue(), heightProp.getValue(),
                                imageId);
                    }

                    if (image!=null)
                    {
                        this.docWriter.writeChar('\u0001');
                        this.docWriter.writeTableProps(properties, dataWriteBase);

                        // add image to map
                        this.imageMap.put(replaceableSource,image);
                    }
                }
            }

            // release the image source
            this._wordDocument.releaseImageSource(imageIdProp.getValue());
        }
    }

    private void writeVectorShape(ElementProperties properties, VectorGraphic shape)
            throws IOException
    {
        final boolean isFootnote = (currentShapes == shapeFibEntries);
        final Integer shapeId = escherWriter.assignShapeId(shape.getShape(), isFootnote);
        if (!assertionsDisabled && shapeId == null)
            throw new AssertionError();

        final SPA currentShape = new SPA();
        currentShape.setShapeId(shapeId);
        com.fenlerel.office.word.convert.doc.escher.document.EscherDocumentWriter.applyShapeToSpa(shape, currentShape);

        final IntProperty shapeProperty = (IntProperty) shape.getProperty(GraphicsProperties.shapeId);
        if (shapeProperty != null)
            this.currentOffsets.append(shapeProperty.getValue(), currentShape.getShapeId());

        docWriter.writeChar('\b');
        currentShapes.addPosition(docWriter.getCharCount() - (this.sectionBase+1));
        currentShapes.addData(currentShape);
        docWriter.writeTableProps(properties, 0);
        final BooleanProperty filledProperty = (BooleanProperty) shape.getShape().getProperty(GraphicsProperties.filled);

        if (filledProperty!=null && filledProperty.getBooleanValue())
        {
            MFPF mfpf = new MFPF(100);
            PICMID border = new PICMID(currentShape.getWidth(),currentShape.getHeight(),1000,1000);
            OfficeArtInlineSpContainer shapeContainer = new OfficeArtInlineSpContainer();
            shapeContainer._shape = com.fenlerel.office.word.convert.doc.escher.document.EscherDocumentWriter.createSimpleShapeContainer(shape.getShape(), shapeId.intValue());
            int picfSize = 68 + shapeContainer._shape.getDataSize()+1;

            PICF picf = new PICF(picfSize, mfpf, border,(short)0);
            PICFAndOfficeArtData picfAndShape = new PICFAndOfficeArtData(picf, 0, null, shapeContainer);
            dataStream.seek(OLEOutputStream2.SeekType.end, 0);
            final int dataWriteBase = (int) dataStream.position();
            picfAndShape.write(dataStream);
            docWriter.writeChar('\u0001');
            docWriter.writeTableProps(properties, dataWriteBase);
        }
    }

    private void writeDocument() throws IOException
    {
        tableStream.seek(OLEOutputStream2.SeekType.begin, 0);

        this.writeEncryptionHeader();
        this.writeFileTable();
        this.writeFieldTables();
        this.writeStyleRefs();
        this.writeSectionOffsets();
        this.writeSubdocFields();
        this.writeRevisionTable();
        this.writeHeaderFooterRefs();
        this.writeDocProperties();
        this.writeBookmarkIndexes();
        this.writeBookmarkTables();
        this.writeFlagsBlock();
        this.writeStyleSheet();
        this.writeDopRecord();
        this.writeSttbTable();
        this.writeFieldStore();
        this.writeAuthorTables();
        this.writeFootnoteTables();
        this.writeFontTable();
        this.writeCharStyles();
        this.writeListTables();
        this.writeDataTables();
        this.writeEndnoteTables();
    }

    private void writeEncryptionHeader() throws IOException
    {
        if (this.encryptor != null)
        {
            this.encryptor.writeTo(this.buffer, 0);
            this.tableStream.write(this.buffer, 0, 52);
        }
    }

    private void writeFootnoteTables() throws IOException
    {
        if (fieldWriter.getListTemplateCount() > 0)
        {
            fileInfoBlock.setField73Start((int) tableStream.position());
            int templateNamesEnd = fieldWriter.writeListTemplates(tableStream);
            fileInfoBlock.setField73End(templateNamesEnd);

            fileInfoBlock.setField74Start((int) tableStream.position());
            int listGuidsEnd = fieldWriter.writeListOverrides(tableStream);
            fileInfoBlock.setField74End(listGuidsEnd);

            fileInfoBlock.setField91Start((int) tableStream.position());
            int templatesEnd2 = fieldWriter.writeListTemplateHeader(tableStream);
            fileInfoBlock.setField91End(templatesEnd2);
        }
    }

    private void writeAuthorTables() throws IOException
    {
        if (!this.commentRanges.isEmpty())
        {
            com.fenlerel.office.word.convert.doc.model.FontInfoRecord authorTable = new com.fenlerel.office.word.convert.doc.model.FontInfoRecord();
            com.fenlerel.office.word.convert.doc.model.PositionRecord authorIndexTable = new com.fenlerel.office.word.convert.doc.model.PositionRecord();
            CountedRecord authorOffsetTable = new CountedRecord();

            final IndexedValue[] ranges = new IndexedValue[commentRanges.size()];
            int commentRangesCount = 0;

            for (int i = 0; i < commentRanges.size(); i++)
            {
                CommentRange range = commentRanges.get(i);

                authorTable.addPosition(range.endPos);

                com.fenlerel.office.word.convert.doc.model.NamedRange authorBlock = new com.fenlerel.office.word.convert.doc.model.NamedRange();

                if (range.authorName != null)
                    authorBlock.name = range.authorName;
                else
                    authorBlock.name = "AUTH";

                if (range.start == range.end)
                    authorBlock.end = 0xffffffff;
                else
                    authorBlock.end = i + 1;
                authorBlock.start = range.authorIndex;
                authorTable.addItem(authorBlock);

                if (range.start != range.end)
                {
                    authorIndexTable.addPosition(range.start);
                    authorIndexTable.addValue(0);

                    ranges[commentRangesCount] = new IndexedValue(commentRangesCount, range.end);
                    commentRangesCount++;
                }
            }

            authorIndexTable.addPosition(docWriter.getCharCount());
            authorTable.addPosition(docWriter.getCharCount());

            Arrays.sort(ranges, 0, commentRangesCount, new OffsetComparator());

            int r;

            for (r = 0; r < commentRangesCount; r++)
            {
                authorOffsetTable.addPosition(ranges[r].value);
                authorIndexTable.setPositionAt(ranges[r].index, r);
            }
            authorOffsetTable.addPosition(docWriter.getCharCount());

            fileInfoBlock.setField5Start((int) tableStream.position());
            int commentTableEnd = commentTable.write(tableStream);
            fileInfoBlock.setField5End(commentTableEnd);

            fileInfoBlock.setField4Start((int) tableStream.position());
            int authorTableEnd = authorTable.write(tableStream);
            fileInfoBlock.setField4End(authorTableEnd);

            fileInfoBlock.setField42Start((int) tableStream.position());
            int authorIndexTableEnd = authorIndexTable.write(tableStream);
            fileInfoBlock.setField42End(authorIndexTableEnd);

            fileInfoBlock.setField43Start((int) tableStream.position());
            int offsetTableEnd = authorOffsetTable.write(tableStream);
            fileInfoBlock.setField43End(offsetTableEnd);

            writeStringTable();

            fileInfoBlock.setField37Start((int) tableStream.position());

            tableStream.writeShort((short) 0xffff);
            tableStream.writeShort((short) commentRangesCount);
            tableStream.writeShort((short) 10);
            int versionMarkLength = 6;

            for (int i = 0; i < commentRanges.size(); i++)
            {
                CommentRange range = commentRanges.get(i);

                if (range.start != range.end)
                {
                    tableStream.writeShort((short) 0);
                    tableStream.writeShort((short) 0x100);
                    tableStream.writeDword(i + 1);
                    tableStream.writeDword(0xffffffff);

                    versionMarkLength += 12;
                }
            }

            fileInfoBlock.setField37End(versionMarkLength);
        }
    }

    private void writeDataTables() throws IOException
    {
        if (this.shapeFibEntries.getLength() > 0 || this.pictureFibEntries.getLength() > 0)
        {
            if (this.shapeFibEntries.getLength() > 0)
            {
                fileInfoBlock.setField40Start((int) tableStream.position());
                int shapeFibEntriesEnd = this.shapeFibEntries.write(tableStream);
                fileInfoBlock.setField40End(shapeFibEntriesEnd);
            }

            if (this.pictureFibEntries.getLength() > 0)
            {
                fileInfoBlock.setField41Start((int) tableStream.position());
                int pictureFibEntriesEnd = this.pictureFibEntries.write(tableStream);
                fileInfoBlock.setField41End(pictureFibEntriesEnd);
            }

            fileInfoBlock.setField50Start((int) tableStream.position());
            int escherRecordEnd = this.escherWriter.buildRecordHolder().writeDrawings(tableStream, wordStream);
            fileInfoBlock.setField50End(escherRecordEnd);
        }
    }

    private void writeStringTable() throws IOException
    {
        if (this.stringTable.size() > 0)
        {
            fileInfoBlock.setField36Start((int) tableStream.position());
            int stringTableEnd = this.stringTable.write(tableStream);
            fileInfoBlock.setField36End(stringTableEnd);
        }
    }

    private void writeBookmarkTables() throws IOException
    {
        if (!assertionsDisabled && !this.pendingBookmarks.isEmpty())
            throw new AssertionError();

        if (this.bookmarkNames.getLength() > 0)
        {
            fileInfoBlock.setField21Start((int) tableStream.position());
            int bookmarkNamesEnd = this.bookmarkNames.write(tableStream);
            fileInfoBlock.setField21End(bookmarkNamesEnd);

            fileInfoBlock.setField22Start((int) tableStream.position());
            int bookmarkNameTableEnd = this.bookmarkNameTable.write(tableStream);
            fileInfoBlock.setField22End(bookmarkNameTableEnd);

            fileInfoBlock.setField23Start((int) tableStream.position());
            int bookmarkEndTableEnd = this.bookmarkEndTable.write(tableStream);
            fileInfoBlock.setField23End(bookmarkEndTableEnd);
        }
    }

    private void writeBookmarkIndexes() throws IOException
    {
        if (!this.sectionFibEntries.isEmpty())
        {
            fileInfoBlock.setField16Start((int) tableStream.position());
            int sectionFibEntriesEnd = this.writeIndexList(this.sectionFibEntries);
            fileInfoBlock.setField16End(sectionFibEntriesEnd);
        }

        if (!this.headerFibEntries.isEmpty())
        {
            fileInfoBlock.setField18Start((int) tableStream.position());
            int headerFibEntriesEnd = this.writeIndexList(this.headerFibEntries);
            fileInfoBlock.setField18End(headerFibEntriesEnd);
        }

        if (!this.footerFibEntries.isEmpty())
        {
            fileInfoBlock.setField48Start((int) tableStream.position());
            int footerFibEntriesEnd = this.writeIndexList(this.footerFibEntries);
            fileInfoBlock.setField48End(footerFibEntriesEnd);
        }

        if (!this.annotationFibEntries.isEmpty())
        {
            fileInfoBlock.setField19Start((int) tableStream.position());
            int annotationFibEntriesEnd = this.writeIndexList(this.annotationFibEntries);
            fileInfoBlock.setField19End(annotationFibEntriesEnd);
        }

        if (!this.bookmarkFibEntries.isEmpty())
        {
            fileInfoBlock.setField17Start((int) tableStream.position());
            int bookmarkFibEntriesEnd = this.writeIndexList(this.bookmarkFibEntries);
            fileInfoBlock.setField17End(bookmarkFibEntriesEnd);
        }

        if (!this.footnoteFibEntries.isEmpty())
        {
            fileInfoBlock.setField57Start((int) tableStream.position());
            int footnoteFibEntriesEnd = this.writeIndexList(this.footnoteFibEntries);
            fileInfoBlock.setField57End(footnoteFibEntriesEnd);
        }

        if (!this.endnoteFibEntries.isEmpty())
        {
            fileInfoBlock.setField59Start((int) tableStream.position());
            int endnoteFibEntriesEnd = this.writeIndexList(this.endnoteFibEntries);
            fileInfoBlock.setField59End(endnoteFibEntriesEnd);
        }
    }

    private void writeSectionOffsets() throws IOException
    {
        fileInfoBlock.setField11Start((int) tableStream.position());
        for (int i = 0; i < this.shapeOffsets.size(); i++)
        {
            tableStream.writeDword(this.shapeOffsets.get(i));
        }
        final int shapeOffsetListSize = this.shapeOffsets.size() * 4;
        fileInfoBlock.setField11End(shapeOffsetListSize);
    }

    private void writeFieldTables() throws IOException
    {
        if (this.footnoteRefs != null)
        {
            fileInfoBlock.setField2Start((int) tableStream.position());
            int shortArrayRecordEnd = this.footnoteRefs.write(tableStream);
            fileInfoBlock.setField2End(shortArrayRecordEnd);
        }

        if (this.endnoteRefs != null)
        {
            fileInfoBlock.setField3Start((int) tableStream.position());
            int countedRecordEnd = this.endnoteRefs.write(tableStream);
            fileInfoBlock.setField3End(countedRecordEnd);
        }
    }

    private void writeHeaderFooterRefs() throws IOException
    {
        if (this.footerRefs != null)
        {
            fileInfoBlock.setField46Start((int) tableStream.position());
            int shortArrayRecordEnd = this.footerRefs.write(tableStream);
            fileInfoBlock.setField46End(shortArrayRecordEnd);
        }

        if (this.headerRefs != null)
        {
            fileInfoBlock.setField47Start((int) tableStream.position());
            int countedRecordEnd = this.headerRefs.write(tableStream);
            fileInfoBlock.setField47End(countedRecordEnd);
        }
    }

    private void writeEndnoteTables() throws IOException
    {
        if (footnoteFileRefTable != null)
        {
            fileInfoBlock.setField56Start((int) tableStream.position());
            int footnoteFileRefTableEnd = footnoteFileRefTable.write(tableStream);
            fileInfoBlock.setField56End(footnoteFileRefTableEnd);

            fileInfoBlock.setField75Start((int) tableStream.position());
            int positionListEnd = this.footnoteFileOffsets.write(tableStream);
            fileInfoBlock.setField75End(positionListEnd);
        }

        if (endnoteFileRefTable != null)
        {
            fileInfoBlock.setField58Start((int) tableStream.position());
            int endnoteFileRefTableEnd = this.endnoteFileRefTable.write(tableStream);
            fileInfoBlock.setField58End(endnoteFileRefTableEnd);

            fileInfoBlock.setField76Start((int) tableStream.position());
            int positionListEnd = this.endnoteFileOffsets.write(tableStream);
            fileInfoBlock.setField76End(positionListEnd);
        }
    }

    private void writeFieldStore() throws IOException
    {
        fileInfoBlock.setField33Start((int) tableStream.position());
        int fieldTableEnd = this.docWriter.charPosMap.write(tableStream);
        fileInfoBlock.setField33End(fieldTableEnd);
    }

    private void writeSttbTable() throws IOException
    {
        fileInfoBlock.setField32Start((int) tableStream.position());
        int sttbTableEnd = SttbWriter.write(tableStream, this._wordDocument);
        fileInfoBlock.setField32End(sttbTableEnd);
    }

    private void writeDopRecord() throws IOException
    {
        fileInfoBlock.setField31Start((int) tableStream.position());
        int dopRecordEnd = documentProperties.write(tableStream, fileInfoBlock.getVersion());
        fileInfoBlock.setField31End(dopRecordEnd);
    }

    private void writeFlagsBlock() throws IOException
    {
        fileInfoBlock.setField24Start((int) tableStream.position());

        byte[] data = { (byte) 0xff, 0x40 };

        tableStream.write(data);
        fileInfoBlock.setField24End(2);
    }

    private void writeFontTable() throws IOException
    {
        byte[] data =
        {
            (byte) 0xff, (byte) 0xff, 0x01, 0x00, 0x00, 0x00, 0x07, 0x00, 0x55, 0x00, 0x6e,
            0x00, 0x6b, 0x00, 0x6e, 0x00, 0x6f, 0x00, 0x77, 0x00, 0x6e, 0x00
        };

        fileInfoBlock.setField51Start((int) tableStream.position());
        tableStream.write(data);
        fileInfoBlock.setField51End(data.length);
    }

    private void writeStyleSheet() throws IOException
    {
        byte[] data =
        {
            0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x78, (byte) 0xa6, 0x4e, 0x01, 0x01, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00
        };

        fileInfoBlock.setField30Start((int) tableStream.position());
        tableStream.write(data);
        fileInfoBlock.setField30End(data.length);
    }

    private void writeListTables() throws IOException
    {
        byte[] data =
        {
            (byte)-1,(byte)-1,1,0,8,0,0,0,0,0,0,0,0,0,0,0,

            (byte)-1,(byte)-1,1,0,0,0,0,0,(byte)-1,(byte)-1,0,0,2,0,(byte)-1,(byte)-1,
            0,0, 0,0,(byte)-1,(byte)-1,0,0,2,0,(byte)-1,(byte)-1,0,0, 0,0
        };

        fileInfoBlock.setField94Start((int) tableStream.position());
        tableStream.write(data);
        fileInfoBlock.setField94End(data.length);
    }

    private void writeCharStyles() throws IOException
    {
        fileInfoBlock.setField86Start((int) tableStream.position());

        int styleTableEnd = docWriter.fibWriter.write(tableStream);
        fileInfoBlock.setField86End(styleTableEnd);
    }

    private void writeSubdocFields() throws IOException
    {
        fileInfoBlock.setField12Start((int) tableStream.position());

        int shortArrayRecordEnd = docWriter.charBinTable.write(tableStream);
        fileInfoBlock.setField12End(shortArrayRecordEnd);
    }

    private void writeRevisionTable() throws IOException
    {
        fileInfoBlock.setField13Start((int) tableStream.position());

        int countedRecordEnd = docWriter.paraBinTable.write(tableStream);
        fileInfoBlock.setField13End(countedRecordEnd);
    }

    private void writeStyleRefs() throws IOException
    {
        fileInfoBlock.setField6Start((int) tableStream.position());

        int styleRefsEnd = docWriter.pageIndexer.write(tableStream);
        fileInfoBlock.setField6End(styleRefsEnd);
    }

    private void writeDocProperties() throws IOException
    {
        fileInfoBlock.setField15Start((int) tableStream.position());

        int propertiesEnd = com.fenlerel.office.word.convert.doc.model.FontTableIo.writeFonts(tableStream, _wordDocument);
        fileInfoBlock.setField15End(propertiesEnd);
    }

    private void writeFileTable() throws IOException
    {
        fileInfoBlock.setField0And1Start((int) tableStream.position());

        int fileEntriesEnd = fileInfoWriter.writeStyleSheet(tableStream, this._wordDocument);
        fileInfoBlock.setField0And1End(fileEntriesEnd);
    }

    private void writeEndnoteSection() throws ExportCanceledException, IOException
    {
        final DocumentHost endnote = _wordDocument.getHeaderTextBoxes();

        if (endnote.getDocumentCount() != 0)
        {
            this.endnoteFileRefTable = new PropertyRecordTable();
            this.endnoteFileOffsets = new ShortRecordTable();
            this.currentFibEntries = this.endnoteFibEntries;

            final int startPos = docWriter.getCharCount();

            writeNoteStory(endnote, endnoteOffsets, this.endnoteFileRefTable, this.endnoteFileOffsets);

            this.fileInfoBlock.setLong10(docWriter.getCharCount() - startPos);
        }
    }

    private void writeFootnoteSection() throws ExportCanceledException, IOException
    {
        final DocumentHost footnote = _wordDocument.getTextBoxes();

        if (footnote.getDocumentCount() != 0)
        {
            this.footnoteFileRefTable = new PropertyRecordTable();
            this.footnoteFileOffsets = new ShortRecordTable();
            this.currentFibEntries = this.footnoteFibEntries;

            final int startPos = docWriter.getCharCount();

            writeNoteStory(footnote, footnoteOffsets, this.footnoteFileRefTable, this.footnoteFileOffsets);

            fileInfoBlock.setLong9(docWriter.getCharCount() - startPos);
        }
    }

    private void writeHeaderSection() throws ExportCanceledException, IOException
    {
        DocumentHost header = _wordDocument.getEndnotes();

        this.headerRefs = new CountedRecord();

        this.currentFibEntries = this.footerFibEntries;
        this.sectionBase = docWriter.getCharCount();

        final int startPos = docWriter.getCharCount();

        footerRefs = this.writeRangeSection(header, this.bookmarkRanges, this.headerRefs);

        fileInfoBlock.setLong8(docWriter.getCharCount() - startPos);
    }

    private void writeCommentSection() throws ExportCanceledException, IOException
    {
        final DocumentHost annotation = _wordDocument.getComments();

        this.commentTable = new CountedRecord();
        this.currentFibEntries = this.annotationFibEntries;
        this.sectionBase = docWriter.getCharCount();

        final int startPos = docWriter.getCharCount();

        if (annotation.getDocumentCount() != 0)
        {
            this.writingComments = true;

            HashMap<String, Integer> processedAnnotations = new HashMap<String, Integer>();

            commentTable.addPosition(0);

            for (int i = 0; i < this.commentRanges.size(); i++)
            {
                CommentRange range = this.commentRanges.get(i);

                final ElementRangeSink paragraph = annotation.getSubDocument(range.sourceIndex);
                final ElementProperties paragraphProperties = annotation.getSubDocumentProperties(range.sourceIndex);

                if (paragraphProperties != null)
                {
                    final StringProperty initials = (StringProperty) paragraphProperties.getProperty(1400);

                    if (initials != null)
                    {
                        final String initialsValue = initials.getValue();

                        // each distinct value is added once and its index reused
                        final Integer knownIndex = processedAnnotations.get(initialsValue);
                        if (knownIndex == null)
                        {
                            int authorIndex = stringTable.addString(initialsValue);
                            range.authorIndex = authorIndex;

                            processedAnnotations.put(initialsValue, authorIndex);
                        }
                        else
                        {
                            range.authorIndex = knownIndex;
                        }
                    }

                    final StringProperty author = (StringProperty) paragraphProperties.getProperty(1401);

                    if (author != null)
                        range.authorName = author.getValue();
                }

                final int paragraphTextLength = paragraph.getLength();

                this.paragraphOffset = 0;

                for (int j = 0; j < range.sourceIndex; j++)
                    this.paragraphOffset += annotation.getSubDocument(j).getLength();

                this.bookmarkStarts = paragraph.getFieldsIterator();
                this.bookmarkEndIterator = null;
                this.annotationStarts = null;

                this.advanceBookmarkStarts(paragraph);

                docWriter.writeChar('\u0005'); // Annotation start mark
                docWriter.writeParaProps(new SpanProperties(), true);

                this.writeParagraphRange(paragraph, 0, paragraphTextLength,
                    '\r', null);

                this.reportProgress(i, this.commentRanges.size());

                checkCanceled();

                this.commentTable.addPosition(docWriter.getCharCount() - startPos);
            }

            docWriter.writeChar('\r');
            docWriter.writeCharProps(null);
            docWriter.writeCharRun(null, 0);

            this.commentTable.addPosition(docWriter.getCharCount() - startPos);

            docWriter.updateFileInfoBlock();

            this.writingComments = false;

            fileInfoBlock.setLong7(docWriter.getCharCount() - startPos);
        }
    }

    private void writeShapeSection() throws ExportCanceledException, IOException
    {
        this.currentShapes = pictureFibEntries;
        this.currentOffsets = endnoteOffsets;

        final int startPos = docWriter.getCharCount();

        this.sectionBase = docWriter.getCharCount();

        SpanProperties dummySpanProperties = new SpanProperties();
        ParagraphProperties dummyParagraphProperties = new ParagraphProperties();
        this.shapeOffsets.add(0);

        writeSpecialChar('\u0003', dummyParagraphProperties,
            dummySpanProperties);
        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);
        writeSpecialChar('\u0004', dummyParagraphProperties,
            dummySpanProperties);
        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);
        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);

        writeSpecialChar('\u0003', dummyParagraphProperties,
            dummySpanProperties);
        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);
        writeSpecialChar('\u0004', dummyParagraphProperties,
            dummySpanProperties);
        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);

        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);

        for (int section = 0; section < this.sectionCount; section++)
        {
            for (int shape = 0; shape < 6; shape++)
            {
                this.writeTableProperty(section, shape);
                this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);
            }
        }

        this.shapeOffsets.add(this.docWriter.getCharCount() - startPos);

        docWriter.writeChar('\r');
        docWriter.writeParaProps(dummySpanProperties, false);
        docWriter.writeCharRun(dummyParagraphProperties, 0);

        docWriter.updateFileInfoBlock();

        this.fileInfoBlock.setLong5(this.docWriter.getCharCount() - startPos);

        this.currentShapes = null;
    }

    private void writeFootnoteRefs() throws ExportCanceledException, IOException
    {
        final DocumentHost footnoteRefsArray = _wordDocument.getFootnotes();

        this.endnoteRefs = new CountedRecord();
        this.currentFibEntries = this.headerFibEntries;
        this.sectionBase = docWriter.getCharCount();

        final int startPos = docWriter.getCharCount();

        footnoteRefs = this.writeRangeSection(footnoteRefsArray,
                this.fieldRanges, this.endnoteRefs);

        fileInfoBlock.setLong4(docWriter.getCharCount() - startPos);
    }

    private int writeMainText() throws ExportCanceledException, IOException
    {
        int startPos = 0;

        final ElementRangeSink paragraph = _wordDocument.getTextDocument();

        final int paragraphTextLength = paragraph.getLength();

        this.currentShapes = this.shapeFibEntries;
        this.currentOffsets = this.footnoteOffsets;

        this.paragraphOffset = 0;

        this.sectionBase = 0;
        this.currentFibEntries = this.sectionFibEntries;

        this.bookmarkStarts = paragraph.getFieldsIterator();
        this.bookmarkEndIterator = paragraph.getCommentsIterator();
        this.annotationStarts = paragraph.getBookmarksIterator();

        this.advanceBookmarkStarts(paragraph);
        this.advanceBookmarkEnds(paragraph);
        this.advanceAnnotations(paragraph);

        this.sectionCount = 0;
        this.writingSections = true;
        this.sectionTextEnd = paragraphTextLength;

        this.lastSectionParagraphProps = new ParagraphProperties();

        while (startPos < paragraphTextLength)
        {
            int length = paragraph.getElementLength(startPos, ElementPropertiesType.sectionProperties);
            int endPos = startPos + length;

            ElementProperties sectionProperties = paragraph.getProperties(startPos,
                    ElementPropertiesType.sectionProperties);

            if (endPos == paragraphTextLength)
            {
                writeParagraphRange(paragraph, startPos, endPos, '\r',
                    this.lastSectionParagraphProps);
            }
            else
            {
                writeParagraphRange(paragraph, startPos, endPos, '\f',
                    this.lastSectionParagraphProps);
            }

            this.docWriter.writePictureProps(sectionProperties);
            this.sectionProperties.add(sectionProperties);

            this.sectionCount++;
            startPos = endPos;
        }

        docWriter.updateFileInfoBlock();

        this.currentShapes = null;

        return docWriter.getCharCount();
    }

    private void endCommentSpan()
    {
        this.openCommentRanges.pop().endPos = docWriter.getCharCount() - 1;
        this.inCommentSpan = false;
    }

    private void addBookmarkRange(int pos, ElementProperties spanProperties, boolean isLast)
    {
        IntProperty prop = (IntProperty) spanProperties.getProperty(SpanProperties.ENDNOTE_ID);
        if (prop != null)
        {
            int index = prop.getValue();
            this.bookmarkRanges.add(pos, index, isLast);
        }
    }

    private void writeBookmarkStart(ElementProperties properties)
    {
        int pos = docWriter.getCharCount();

        this.pendingBookmarks.put(properties, this.bookmarkNameTable.getLength() + 1);

        this.bookmarkNameTable.addPosition(pos);
        this.bookmarkNameTable.addItem(new com.fenlerel.office.word.convert.doc.model.CharEndRecord(0));

        String bookmarkName;

        StringProperty bookmarkProperty = (StringProperty) properties.getProperty(400);
        if (bookmarkProperty != null)
            bookmarkName = bookmarkProperty.getValue();
        else
            bookmarkName = "bookmark";

        BooleanProperty hiddenBookmarkProperty = (BooleanProperty) properties.getProperty(401);
        if (hiddenBookmarkProperty != null && hiddenBookmarkProperty.getBooleanValue() && !bookmarkName.startsWith("_"))
            bookmarkName = "_" + bookmarkName;

        this.bookmarkNames.addString(bookmarkName);
    }

    private void writeBookmarkEnd(ElementProperties properties)
    {
        final Integer position = this.pendingBookmarks.get(properties);

        if (!assertionsDisabled && position == null)
            throw new AssertionError();

        if (position != null)
        {
            int pos = docWriter.getCharCount();
            int bookmarkId = this.bookmarkEndTable.getLength() + 1;
            this.bookmarkEndTable.addPosition(pos);
            this.bookmarkNameTable.setItem(position,
                new com.fenlerel.office.word.convert.doc.model.CharEndRecord(bookmarkId));
            pendingBookmarks.remove(properties);
        }
    }

    private void writeTableProperty(int itemIndex, int shapeIndex)
            throws ExportCanceledException, IOException
    {
        IntProperty property = null;

        final ElementProperties sectionProperties = this.sectionProperties.get(itemIndex);
        final DocumentHost range;

        if (shapeIndex == 0)
        {
            property = (IntProperty) sectionProperties.getProperty(320);
            range = _wordDocument.getHeaders();
        }
        else if (shapeIndex == 1)
        {
            property = (IntProperty) sectionProperties.getProperty(319);
            range = _wordDocument.getHeaders();
        }
        else if (shapeIndex == 2)
        {
            property = (IntProperty) sectionProperties.getProperty(323);
            range = _wordDocument.getFooters();
        }
        else if (shapeIndex == 3)
        {
            property = (IntProperty) sectionProperties.getProperty(322);
            range = _wordDocument.getFooters();
        }
        else if (shapeIndex == 4)
        {
            property = (IntProperty) sectionProperties.getProperty(321);
            range = _wordDocument.getHeaders();
        }
        else if (shapeIndex == 5)
        {
            property = (IntProperty) sectionProperties.getProperty(324);
            range = _wordDocument.getFooters();
        }
        else
        {
            range = null;
        }

        if (property != null)
        {
            if (!assertionsDisabled && range == null)
                throw new AssertionError();

            this.writeStoryParagraph(range, property.getValue());
        }
    }

    private int writeFieldData(String urlBase, String bookmark) throws IOException
    {
        boolean hasBookmark = ((bookmark != null) ? (bookmark.length() > 0) : false);
        boolean hasUrlBase = ((urlBase != null) ? (urlBase.length() > 0) : false);

        dataStream.seek(OLEOutputStream2.SeekType.end, 0);
        final int dataStartPos = (int) dataStream.position();

        boolean isRelative = (hasBookmark && !hasUrlBase);

        byte[] section1 =
        {
            0x00, 0x00, 0x00, 0x00, 0x44, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00
        };

        dataStream.write(section1);

        int subFlags = 0;

        if (hasBookmark)
            subFlags = subFlags | 0x08;
        dataStream.writeByte((byte) subFlags);

        byte[] urlGuid =
        { (byte) 0xd0, (byte) 0xc9, (byte) 0xea, 0x79, (byte) 0xf9, (byte) 0xba, (byte) 0xce,
                0x11, (byte) 0x8c, (byte) 0x82, 0x00, (byte) 0xaa, 0x00, 0x4b, (byte) 0xa9,
                0x0b };
        dataStream.write(urlGuid);

        dataStream.writeDword(2);

        int linkFlags = (isRelative ? 0 : 1);

        if (!hasBookmark)
            linkFlags = linkFlags | 0x02;

        if (hasBookmark)
            linkFlags = linkFlags | 0x08;

        dataStream.writeDword(linkFlags);

        if (hasUrlBase)
        {
            byte[] urlBaseGuid =
            { (byte) 0xe0, (byte) 0xc9, (byte) 0xea, 0x79, (byte) 0xf9, (byte) 0xba,
                    (byte) 0xce, 0x11, (byte) 0x8c, (byte) 0x82, 0x00, (byte) 0xaa, 0x00,
                    0x4b, (byte) 0xa9, 0x0b };

            dataStream.write(urlBaseGuid);
            int urlBaseLength = (urlBase.length() + 1) * 2;
            dataStream.writeDword(urlBaseLength);

            byte[] urlBaseCharacters = urlBase.getBytes("UTF-16LE");
            dataStream.write(urlBaseCharacters);
            dataStream.writeShort((short) 0); // null termination
        }

        if (hasBookmark)
        {
            final int bookmarkRecordLength = bookmark.length() + 1;
            dataStream.writeDword(bookmarkRecordLength);

            byte[] bookmarkField = bookmark.getBytes("UTF-16LE");

            dataStream.write(bookmarkField);
            dataStream.writeShort((short) 0); // null termination
        }

        int dataLength = (int) dataStream.position() - dataStartPos;
        dataStream.seek(OLEOutputStream2.SeekType.begin, dataStartPos);
        dataStream.writeDword(dataLength);

        return dataStartPos;
    }

    private void writeField(ElementProperties spanProperties) throws IOException
    {
        String fieldText = null;

        StringProperty fieldString = (StringProperty) spanProperties.getProperty(700);
        if (fieldString != null)
            fieldText = fieldString.getValue();

        if (fieldText == null)
            fieldText = "";

        byte fieldCode = FieldCodes.getFieldType(fieldText);

        int startPos = docWriter.getCharCount();

        docWriter.writeChar('\u0013');

        SpanProperties fieldStartProperties = new SpanProperties();
        docWriter.writeListProps(fieldStartProperties);

        this.addFieldEntry(startPos, (byte) 19, fieldCode);

        for (int i = 0; i < fieldText.length(); i++)
            docWriter.writeChar(fieldText.charAt(i));

        if (fieldText.length() > 0)
            docWriter.writeParaProps(fieldStartProperties, false);

        if (fieldCode == 88)
        {
            FieldCodeParser parser = new FieldCodeParser();
            parser.parse(fieldText);

            int dataPointer = writeFieldData(parser.getUrlBase(), parser.getBookmark());

            docWriter.writeChar('\u0001');

            docWriter.writeSpanProps(fieldStartProperties, dataPointer);
        }

        this.addFieldEntry(docWriter.getCharCount(), (byte) 20, (byte) 0xff);

        docWriter.writeChar('\u0014');
        docWriter.writeFrameProps(fieldStartProperties, spanProperties);
        this.sectionDepthCounter++;
    }

    private void writeSpanFlags(ElementProperties spanProperties) throws IOException
    {
        final int pos = docWriter.getCharCount();
        byte flags = FibEntry.bit128.setByteBoolean((byte) 0, true);

        BooleanProperty prop = (BooleanProperty) spanProperties.getProperty(701);
        if (prop != null)
            flags = FibEntry.bit16.setByteBoolean(flags, prop.getBooleanValue());

        prop = (BooleanProperty) spanProperties.getProperty(702);
        if (prop != null)
            flags = FibEntry.bit4.setByteBoolean(flags, prop.getBooleanValue());

        if (sectionDepthCounter > 1)
            flags = FibEntry.bit64.setByteBoolean(flags, true);

        addFieldEntry(pos, (byte) 21, flags);

        SpanProperties fieldEndProperies = new SpanProperties();

        docWriter.writeChar('\u0015');
        docWriter.writeListProps(fieldEndProperies);

        sectionDepthCounter--;
    }

    private void writeCommentStart(ElementProperties spanProperties)
    {
        final CommentRange commentRange = new CommentRange();

        commentRange.start = docWriter.getCharCount();
        this.commentRanges.add(commentRange);
        this.commentRangeMap.put(spanProperties, commentRange);
    }

    private void copyPreservedEntries(OleFileWriter writer) throws IOException
    {
        if (importer != null)
        {
            final WordDocumentFile docFile = importer.getDocumentFile();
            final HashSet<String> entryNames = new HashSet<String>();
            entryNames.add("0Table");
            entryNames.add("1Table");
            entryNames.add("WordDocument");
            entryNames.add("Data");
            docFile.copyEntriesExcept(writer, entryNames);
        }
    }

    private void writeCommentEnd(ElementProperties paragraphProperties)
    {
        final CommentRange range = this.commentRangeMap.get(paragraphProperties);
        if (range != null)
        {
            final IntProperty commentProperty = (IntProperty) paragraphProperties.getProperty(1300);
            if (commentProperty != null)
            {
                range.end = docWriter.getCharCount();
                range.sourceIndex = commentProperty.getValue();
                this.inCommentSpan = true;

                this.openCommentRanges.push(range);
            }
            else if (!assertionsDisabled)
            {
                throw new AssertionError();
            }
        }
    }

    private void writeWordArt(ElementProperties properties) throws IOException
    {
        IntProperty prop = (IntProperty) properties.getProperty(SpanProperties.GRAPHIC_ID);
        if (!assertionsDisabled && prop == null)
            throw new AssertionError();

        DocWordArt wordArt = this.wordArts.get(prop.getValue());

        if (!assertionsDisabled && wordArt == null)
            throw new AssertionError();

        this.dataStream.seek(OLEOutputStream2.SeekType.end, 0);
        final int dataWriteBase = (int) this.dataStream.position();
        wordArt.writeTo(this.dataStream);

        this.docWriter.writeChar('\u0001');
        this.docWriter.writeTableProps(properties, dataWriteBase);
    }

    private int writeIndexList(ArrayList<FibEntry> list) throws IOException
    {
        for (int i = 0; i < list.size(); i++)
            tableStream.writeDword(list.get(i).cp);

        tableStream.writeDword(docWriter.getCharCount()); // final position

        for (int i = 0; i < list.size(); i++)
        {
            tableStream.writeByte(list.get(i).flagsByte1);
            tableStream.writeByte(list.get(i).flagsByte2);
        }

        return list.size() * 4 + 2 * list.size() + 4;
    }

    @Override
    public void setTargetFile(File docFile) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(docFile, "r");
        PoiDocumentStream dataStream;
        try
        {
            final WordDocumentFile docDocument = new WordDocumentFile(file);

            try
            {
                docDocument.setPassword(this._wordDocument.getPassword());
            }
            catch (PasswordInvalidException e)
            {
                if (!assertionsDisabled)
                    throw new AssertionError();

                throw new FileCorruptedException();
            }

            dataStream = docDocument.getDataStream();
        }
        catch (POIException e)
        {
            if (!assertionsDisabled)
                throw new AssertionError();

            return;
        }

        for (int i = 0; i < this._wordDocument.getImageSourceCount(); i++)
        {
            final IImageSource source = this._wordDocument.acquireImageSource(i);

            final DocImage image = this.imageMap.get(source);
            if (image != null)
            {
                image.attachTo(dataStream);
                this._wordDocument.releaseImageSource(i);
                this._wordDocument.setImageSource(i, image);
            }
            else
            {
                this._wordDocument.releaseImageSource(i);
            }
        }
    }

    @Override
    protected void exportDocument() throws OOXMLCanceledException, ExportCanceledException,
            IOException
    {
        final OleFileWriter writer = new OleFileWriter(this.outputFile.getPath());

        String password = _wordDocument.getPassword();

        if (password == null)
        {
            this.encryptor = null;
            tableStream = new OLEOutputStream2(writer.createStream("1Table"));
            wordStream = new OLEOutputStream2(writer.createStream("WordDocument"));
            dataStream = new OLEOutputStream2(writer.createStream("Data"));
        }
        else
        {
            this.encryptor = new com.fenlerel.office.crypto.Rc4Verifier();
            final com.fenlerel.office.crypto.Rc4PasswordEncryptor.KeyBlock keyBlock = new com.fenlerel.office.crypto.Rc4PasswordEncryptor(
                    password, this.encryptor).getKeyBlock();

            tableStream = new EncryptingOleOutputStream(writer.createStream("1Table"), keyBlock,
                52);
            wordStream = new EncryptingOleOutputStream(writer.createStream("WordDocument"),
                keyBlock, 68);
            dataStream = new EncryptingOleOutputStream(writer.createStream("Data"), keyBlock, 0);
        }

        try
        {
            escherWriter = new com.fenlerel.office.word.convert.doc.escher.document.EscherDocumentWriter(
                this._wordDocument, imageSource);

            if (super.importer != null && super.importer instanceof DocImporter)
            {
                importer = (DocImporter)super.importer;
                this.lastImageId = importer.getLastImageId();
                this.wordArts = importer.getWordArts();
            }
            else
            {
                for (int i = 0; i < this._wordDocument.getImageSourceCount(); i++)
                {
                    final ReplaceableImageSource imageSource = (ReplaceableImageSource) this._wordDocument.acquireImageSource(i);
                    final IImageSource source = imageSource.getSource();

                    if (source instanceof DocImage)
                    {
                        final DocImage image = (DocImage) source;
                        final int imageId = image.getImageId();
                        if (imageId > lastImageId)
                            this.lastImageId = imageId;
                    }
                    this._wordDocument.releaseImageSource(i);
                }
            }

            this.setProgress(800);

            fileInfoBlock = new FileInformationBlock(FIBAbstractType.WordVersion.word2003);
            fileInfoBlock.setDefaults();

            documentProperties = new DocumentProperties();

            ElementProperties documentProperties = _wordDocument.getDocumentProperties();
            if (documentProperties != null)
            {
                this.documentProperties.setWidowControl(documentProperties.getBoolean(604, false));
            }

            if (this.encryptor != null)
            {
                this.fileInfoBlock.setEncrypted(true);
                this.fileInfoBlock.setEncryptionHeaderSize(52);
            }

            this.fileInfoBlock.write(wordStream);

            fileInfoWriter = new DocStyleSheetWriter(_wordDocument.getStyles());

            fieldWriter = new ListTable(_wordDocument, fileInfoWriter.slotByStyleId);
            fileInfoWriter.initFormatters(fieldWriter);

            docWriter = new DocBlockWriter(wordStream, dataStream, fileInfoWriter.slotByStyleId, _wordDocument.getStyles(), fieldWriter);
            docWriter.init();

            this.tableDepth = 0;

            final int sectionTextLength = writeMainText();

            setProgress(830);

            writeFootnoteRefs();

            setProgress(860);

            writeShapeSection();

            setProgress(890);

            writeCommentSection();

            setProgress(920);

            writeHeaderSection();
            writeFootnoteSection();
            writeEndnoteSection();

            docWriter.writeChar('\r');
            docWriter.writeParaProps(new SpanProperties(), false);

            if (this.lastSectionParagraphProps != null)
                docWriter.writeCharRun(this.lastSectionParagraphProps, 0);
            else
                docWriter.writeCharRun(new ParagraphProperties(), 0);

            docWriter.finish();

            if (this.footnoteRefs != null)
                this.footnoteRefs.addIndex(docWriter.getCharCount());

            if (this.footerRefs != null)
                this.footerRefs.addIndex(docWriter.getCharCount());

            docWriter.pageIndexer.setLastPosition(docWriter.getCharCount());

            bookmarkNameTable.addPosition(docWriter.getCharCount());
            bookmarkEndTable.addPosition(docWriter.getCharCount());

            this.shapeFibEntries.addPosition(docWriter.getCharCount());
            this.pictureFibEntries.addPosition(docWriter.getCharCount());
            if (this.footnoteFileRefTable != null)
                this.footnoteFileRefTable.addPosition(docWriter.getCharCount());
            if (this.endnoteFileRefTable != null)
                this.endnoteFileRefTable.addPosition(docWriter.getCharCount());

            if (this.footnoteFileOffsets != null)
                this.footnoteFileOffsets.addPosition(docWriter.getCharCount());
            if (this.endnoteFileOffsets != null)
                this.endnoteFileOffsets.addPosition(docWriter.getCharCount());

            if (!assertionsDisabled && this.sectionDepthCounter != 0)
                throw new AssertionError();

            if (!assertionsDisabled && !this.openCommentRanges.isEmpty())
                throw new AssertionError();

            if (!assertionsDisabled && !this.tableStack.isEmpty())
                throw new AssertionError();

            setProgress(999);

            writeDocument();

            wordStream.seek(OLEOutputStream2.SeekType.end, 0);

            fileInfoBlock.setLong0((int) wordStream.position());
            fileInfoBlock.setLong3(sectionTextLength);

            final int WORD_DAT_PADDING = 1024;
            final byte[] padding = new byte[WORD_DAT_PADDING];

            dataStream.seek(OLEOutputStream2.SeekType.end, 0);
            dataStream.write(padding);

            wordStream.seek(OLEOutputStream2.SeekType.begin, 0);

            fileInfoBlock.write(wordStream);

            copyPreservedEntries(writer);

            setProgress(1000);
        }
        finally
        {
            writer.close();
        }
    }

    protected void advanceBookmarkStarts(ElementRangeSink range)
    {
        if (this.bookmarkStarts.hasNext())
        {
            this.nextBookmarkStartPos = this.paragraphOffset + bookmarkStarts.remaining();
            this.currentBookmarkStart = this.bookmarkStarts.next();
        }
        else
        {
            this.nextBookmarkStartPos = Integer.MAX_VALUE;
            this.currentBookmarkStart = null;
        }
    }

    protected void advanceBookmarkEnds(ElementRangeSink range)
    {
        if (this.bookmarkEndIterator != null)
        {
            if (this.bookmarkEndIterator.hasNext())
            {
                this.nextBookmarkEndPos = this.paragraphOffset + this.bookmarkEndIterator.remaining();
                this.bookmarkEnds = this.bookmarkEndIterator.next();
            }
            else
            {
                this.nextBookmarkEndPos = Integer.MAX_VALUE;
                this.bookmarkEnds = null;
            }
        }
    }

    protected void advanceAnnotations(ElementRangeSink range)
    {
        if (this.annotationStarts != null)
        {
            if (this.annotationStarts.hasNext())
            {
                this.nextAnnotationPos = this.paragraphOffset + this.annotationStarts.remaining();
                this.currentAnnotation = this.annotationStarts.next();
            }
            else
            {
                this.nextAnnotationPos = Integer.MAX_VALUE;
                this.currentAnnotation = null;
            }
        }
    }

    @Override
    public boolean isCompatible(com.fenlerel.office.word.convert.Converter restorer)
    {
        if (restorer instanceof com.fenlerel.office.word.convert.Importer)
            return ((com.fenlerel.office.word.convert.Importer)restorer).getImportType() == getFormatId();
        else
            return (restorer instanceof DocImageRestorer);
    }

    @Override
    public com.fenlerel.office.word.convert.Converter createConverter()
    {
        return new DocImageRestorer();
    }

    static class CommentRange
    {
        int start;
        int end;
        int endPos;
        int sourceIndex;
        int authorIndex;
        String authorName;
    }

    static class OffsetComparator implements Comparator
    {
        public int compare(IndexedValue o1, IndexedValue o2)
        {
            return o1.value - o2.value;
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return this.compare((IndexedValue) lhs, (IndexedValue) rhs);
        }
    }

    static class IndexedValue
    {
        int index;
        int value;

        public IndexedValue(int index, int value)
        {
            this.index = index;
            this.value = value;
        }
    }
}

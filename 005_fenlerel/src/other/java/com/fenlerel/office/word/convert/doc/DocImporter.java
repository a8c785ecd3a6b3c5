/*
 * Converts a binary Word document, opened through an OLE reader, into the document model.
 * loadContent reads the file information block and, from the offsets and sizes it gives, the piece
 * table, property tables, fonts, styles, bookmarks, notes and drawings. processRange then walks
 * each text part one character at a time, buffering text and writing spans, paragraphs, fields,
 * tables, bookmarks and annotations into the editor held in contentWriter. Parts are imported as
 * footnotes, comments, endnotes, textboxes, textbox content, headers/footers and finally main
 * text, each with a tracker callback that marks where one item ends. The main text goes last
 * because it reads the id tables the earlier parts fill.
 */
package com.fenlerel.office.word.convert.doc;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.convert.doc.escher.document.EscherShapeReader;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.model.CharEndRecord;
import com.fenlerel.office.word.convert.doc.model.CharPositionMap;
import com.fenlerel.office.word.convert.doc.model.CharacterRun;
import com.fenlerel.office.word.convert.doc.model.DocumentProperties;
import com.fenlerel.office.word.convert.doc.model.EscherRecordHolder;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.convert.doc.model.FixedSizeRecord;
import com.fenlerel.office.word.convert.doc.model.FontInfoRecord;
import com.fenlerel.office.word.convert.doc.model.FontTableIo;
import com.fenlerel.office.word.convert.doc.model.IntTable;
import com.fenlerel.office.word.convert.doc.model.NamedRange;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.model.ParagraphState;
import com.fenlerel.office.word.convert.doc.model.PieceTableRecord;
import com.fenlerel.office.word.convert.doc.model.PositionRecord;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.doc.model.OffsetList;
import com.fenlerel.office.word.convert.doc.model.SpaList;
import com.fenlerel.office.word.convert.doc.model.SectionPropertiesReader;
import com.fenlerel.office.word.convert.doc.model.PositionList;
import com.fenlerel.office.word.convert.doc.model.PositionEntry;
import com.fenlerel.office.word.convert.doc.model.SizedShortRecord;
import com.fenlerel.office.word.convert.doc.model.StringTable;
import com.fenlerel.office.word.convert.doc.model.StringTable2;
import com.fenlerel.office.word.convert.doc.model.StyleSheetReader;
import com.fenlerel.office.word.convert.doc.model.PropertyRecordTable;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.TableFormatRecord;
import com.fenlerel.office.word.convert.doc.model.TextboxInfo;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.ElementPropertiesSource;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.HeaderFooterProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.NoteProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;

/**
 * Readers created during loading (piece table reader, section reader, font and style readers,
 * annotation table) receive this importer and call back into it for styles, lists, element ids and
 * the document being built.
 */
public class DocImporter extends ImporterBase implements DocConverterContext
    {
    private static final long serialVersionUID = 284699491601804067L;
    /**
     * Along with _fib, _lastImageID and _wordArts, one of the few instance fields not marked
     * transient, so it is kept by Java serialization of the importer; all the other fields hold
     * state for a single run.
     */
    DocumentProperties _dop;
    /**
     * Read from the start of tableStream by detectEncryption, cleared there for encrypted files,
     * and rebuilt by loadContent once a password is set. Every table offset and part length used
     * during import comes from it.
     */
    FileInformationBlock _fib;
    /**
     * Opened read-only by open or detectEncryption and released by close.
     */
    transient RandomAccessFile docFile;
    /**
     * Current table nesting depth in the writer; processRange opens or closes tables until it
     * equals the paragraph's _tableLevel, pushing or popping tableStack once per level.
     */
    transient int tableLevel;
    /**
     * Table walked by CommentTracker to find where each comment ends, using positions relative to
     * the start of the comments part.
     */
    transient OffsetList commentPlc;
    /**
     * Textbox table for main-document textboxes; importTextboxes and importMainText point
     * activeRangeTable at it.
     */
    transient PropertyRecordTable mainRangePlc;
    /**
     * Textbox table used for textbox content and headers/footers; importTextboxContent and
     * importHeaders point activeRangeTable at it.
     */
    transient PropertyRecordTable textboxRangePlc;
    /**
     * Shape anchor table used for floating shapes in the main text; null when its FIB size is 0.
     */
    transient SpaList stylePlc;
    /**
     * Shape anchor table used for floating shapes in headers/footers; null when its FIB size is 0.
     */
    transient SpaList listRangePlc;
    /**
     * Anchor table consulted for character 8 in the current part: stylePlc in the main text,
     * listRangePlc in headers/footers and null elsewhere, which leaves floating shapes out. Its
     * positions are relative to the start of the part.
     */
    transient SpaList activeRangePlc;
    /**
     * Positions of footnote reference marks, queried with absolute character positions; its
     * current index selects the id in footnoteIds.
     */
    transient SizedShortRecord footnoteRefPlc;
    /**
     * Table walked by FootnoteTracker to find where each footnote ends, in positions relative to
     * the footnote part.
     */
    transient OffsetList footnotePlc;
    /**
     * Table walked by EndnoteTracker to find where each endnote ends, in positions relative to the
     * endnote part.
     */
    transient OffsetList endnotePlc;
    /**
     * Positions of endnote reference marks, queried with absolute character positions; its current
     * index selects the id in endnoteIds.
     */
    transient SizedShortRecord endnoteRefPlc;
    /**
     * tableStream is taken from its getWordDocumentStream and mainStream from its getTableStream;
     * the FIB, text and section records are read from the former, every FIB-addressed table from
     * the latter.
     */
    protected transient WordDocumentReader oleFile;
    protected transient DocumentStream tableStream;
    protected transient DocumentStream mainStream;
    /**
     * objectPoolStream and drawingStream each come from a separate getDataStream call and are both
     * null when the file has no data stream.
     */
    protected transient DocumentStream objectPoolStream;
    protected transient DocumentStream drawingStream;
    /**
     * Read from the offset of FIB field 33; its piece table feeds textReader.
     */
    transient PieceTableRecord pieceTable;
    /**
     * Drives section handling: SectionTracker ends a section where this list has an entry, and
     * endSectionAt reads each entry's section record.
     */
    transient PositionList paragraphRuns;
    /** Contains the escher subtrees for shapes anchored in the document */
    transient EscherRecordHolder escherHolder;
    /** Reads the escher shape data */
    transient EscherShapeReader drawingReader;
    /**
     * Null until loadContent reads it; getStyleIndex returns -1 while it is null.
     */
    transient StyleSheetReader styleSheet;
    /**
     * Points at textboxKeysMain or textboxKeysNotes depending on the part; addTextbox fills it and
     * the shape reader resolves textboxes through it.
     */
    transient HashMap<TextboxInfo, Integer> textboxKeyMap;
    /**
     * Either mainRangePlc or textboxRangePlc; TextboxTracker walks it and addTextbox takes its nth
     * item as the key of the nth textbox.
     */
    transient PropertyRecordTable activeRangeTable;
    /**
     * Bookmark names indexed like bookmarkStarts; all three bookmark tables are read only when
     * each has a positive FIB size.
     */
    transient StringTable2 bookmarkNames;
    transient FixedSizeRecord bookmarkStarts;
    transient TableFormatRecord bookmarkEnds;
    /**
     * bookmarkStartIndex and bookmarkEndIndex are cursors into bookmarkStarts and bookmarkEnds;
     * processRange resets them to 0 and applyBookmarks only moves them forward.
     */
    transient int bookmarkStartIndex;
    transient int bookmarkEndIndex;
    /**
     * Header/footer range table walked by HeaderFooterTracker; its index modulo 6 decides the
     * container and header case in addHeaderFooter.
     */
    transient OffsetList headerRangePlc;
    /**
     * Read from FIB field 42; applyEditRanges begins an annotation at each of its offsets, and
     * findEditRangeId matches the low 16 bits of its positions against an edit range index.
     */
    transient PositionRecord sectionTable;
    /**
     * Offsets at which applyEditRanges ends annotations; walked with editRangeIndex.
     */
    transient OffsetList editRangePlc;
    /**
     * addComment takes its nth NamedRange for the nth comment, and annotation lookups turn a slot
     * or a character position into an index into noteIds through it.
     */
    transient FontInfoRecord noteTable;
    /**
     * Maps an index in sectionTable to the slot looked up in noteTable.
     */
    transient IntTable noteIndexMap;
    /**
     * Cursors into sectionTable and editRangePlc, reset by processRange and only advanced by
     * applyEditRanges.
     */
    transient int sectionIndex;
    transient int editRangeIndex;
    /**
     * Optional strings looked up by a NamedRange start; when absent, comments get no 1400
     * property.
     */
    transient StringTable noteTextTable;
    /**
     * Built only when the FIB gives a nonzero offset; errors while building or applying it do not
     * stop the import.
     */
    transient ListTable annotationTable;
    /**
     * The number of characters appended to the purely textual content
     * yet to be written.
     */
    transient int pendingTextCount;
    /**
     * Characters and objects written for the current paragraph; reset per paragraph and used to
     * decide whether a paragraph, cell or row has content to close.
     */
    transient int charCount;
    /**
     * Reads characters, spans and paragraphs from the piece table; its characterPosition is the
     * position just after the last character read.
     */
    transient PieceTableReader textReader;
    /**
     * Number of chars in textBuffer not yet appended, from 0 to 512; appendChar flushes when it
     * reaches 512.
     */
    transient int bufferLength;
    /**
     * Nesting level of field instructions being collected; 0 means characters go to the text
     * buffer. beginField raises it, a separator at depth 1 sets it to 0 and endField lowers nested
     * levels.
     */
    transient int fieldDepth;
    /**
     * Set by a field separator and cleared by endField; at depth 2 appendChar keeps characters
     * only while it is set.
     */
    transient boolean inFieldResult;
    /**
     * Editor receiving output; each import method sets it for its part, and within the header part
     * it switches between the two header/footer containers.
     */
    transient DocumentEditor contentWriter;
    transient SectionPropertiesReader sectionReader;
    /*
     * Progress reporting
     */
    transient int totalProgress;
    /**
     * Characters processed across all parts; advanceProgress scales it against totalProgress to a
     * value from 0 to 1000.
     */
    transient int doneProgress;
    /**
     * First of the two containers for headers/footers
     */
    private transient ElementPropertiesSource firstNotesContainer;
    /**
     * Second of the two containers for headers/footers
     */
    private transient ElementPropertiesSource secondNotesContainer;
    /**
     * Highest image id seen so far; it only grows, through setLastImageId and the escher group
     * size in readEscherRecords.
     */
    int _lastImageID = 0;

    /**
     * The text is accumulated here.
     */
    transient char[] textBuffer = new char[512];

    /**
     * The current phase of the import.
     */
    transient int phase = 0;

    /*
     * state
     */

    /**
     * This flag is set when the first section is written.
     */
    transient boolean sectionWritten = false;
    /**
     * Maps a style sheet index to the id of the element properties registered for it; read by
     * getCharStyleIndex, which returns -1 for an unknown index.
     */
    transient SparseIntArray elementIds = new SparseIntArray();
    /**
     * Maps a list style index to the id returned by document.addListProperties.
     */
    transient SparseIntArray listIds = new SparseIntArray();
    /**
     * Maps a level key to list properties ids; getListLevel reads it with a key one below the
     * level it is asked for.
     */
    transient SparseIntArray listOverrideIds = new SparseIntArray();
    /**
     * A field begun while fieldDepth is 0, including one inside another field's result, pushes its
     * own entry; fields nested in an instruction only raise fieldDepth.
     */
    transient Stack<FieldState> fieldStack = new Stack<FieldState>();
    /**
     * Open bookmarks keyed by the index of their end entry, so applyBookmarks can close them; it
     * must be empty once loadContent finishes.
     */
    transient SparseArray<BookmarkProperties> bookmarkProps = new SparseArray<BookmarkProperties>();
    /**
     * footnoteIds, endnoteIds and noteIds hold the editor ids of footnotes, endnotes and comments
     * in the order their ranges finish; the main text indexes them by reference position.
     */
    transient IntArrayList footnoteIds = new IntArrayList();
    transient IntArrayList endnoteIds = new IntArrayList();
    transient IntArrayList noteIds = new IntArrayList();
    /**
     * A mapping from PLC textbox info to document model textbox keys
     */
    transient HashMap<TextboxInfo, Integer> textboxKeysMain = new HashMap<TextboxInfo, Integer>();
    /**
     * A mapping from textbox info to document model textbox keys for headers
     * and footers
     */
    transient HashMap<TextboxInfo, Integer> textboxKeysNotes = new HashMap<TextboxInfo, Integer>();
    /**
     * Ids of annotations begun by applyEditRanges; applyNoteReference removes an id when its mark
     * is reached, or begins and ends an annotation in place when the id is absent.
     */
    transient TreeSet<Integer> bookmarkIdSet = new TreeSet<Integer>();
    /**
     * One context per open table level, holding the row, cell and table properties collected for
     * it.
     */
    transient Stack<TableContext> tableStack = new Stack<TableContext>();
    /**
     * Three maps per array, one per header case 0..2, from section index to a header/footer id:
     * mainSectionFlags for the first container and mainSectionValues for the second. endSectionAt
     * copies them into section properties.
     */
    transient SparseIntArray[] mainSectionFlags = new SparseIntArray[3];
    transient SparseIntArray[] mainSectionValues = new SparseIntArray[3];
    {
    // Fills all three slots of both arrays so addHeaderFooter and endSectionAt never meet a null
    // map.
    for (int i = 0; i <= 2; ++i)
        {
        mainSectionFlags[i] = new SparseIntArray();
        mainSectionValues[i] = new SparseIntArray();
        }
    }

    /**
     * Keyed by the element id returned from document.addElement for each inserted word art shape.
     */
    HashMap<Integer, DocWordArt> _wordArts = new HashMap<Integer, DocWordArt>();

    public DocImporter()
        {
        }

    /**
     * Reopens the file for a model given as header, applies its stored password and takes the
     * streams again. It then hands the drawing stream to every DocImage among the header's images,
     * unwrapping ReplaceableImageSource first, and refreshes each image so it can be read from the
     * reopened file.
     */
    @Override
    @SneakyThrows
    public void open(File inputFile, DocumentModel header)
        {
        super.open(inputFile, header);
        docFile = new RandomAccessFile(this.inputFile, "r");
        oleFile = new WordDocumentReader(docFile);
        try
            {
            oleFile.setPassword(header.getPassword());
            }
        catch (PasswordInvalidException e)
            {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            // A stored password that no longer works is reported as a corrupted file rather than
            // as a password error.
            throw new FileCorruptedException();
            }
        try
            {
            // A missing data stream is not an error; pictures then receive a null drawing stream.
            objectPoolStream = oleFile.getDataStream();
            drawingStream = oleFile.getDataStream();
            }
        catch (POIFSFileNotFoundException e)
            {
            // the file has no data stream
            objectPoolStream = null;
            drawingStream = null;
            }
        tableStream = oleFile.getWordDocumentStream();
        mainStream = oleFile.getTableStream();

        // apply drawing data retrieved from data stream to the DocImages from the Doc
        for (int i = 0; i < header.getImageCount(); i++)
            {
            IImageSource imageSource = header.getImage(i);
            if (imageSource instanceof ReplaceableImageSource)
                imageSource = ((ReplaceableImageSource) imageSource).getSource();
            if (imageSource instanceof DocImage)
                {
                ((DocImage) imageSource).applyDrawingData(drawingStream);
                }
            header.refreshImage(i);
            }
        }

    /**
     * @see com.fenlerel.office.word.convert.ImporterBase#detectEncryption()
     */
    @Override
    @SneakyThrows
    protected boolean detectEncryption()
        {
        // Reads only the FIB from the start of the word document stream, enough to decide whether
        // a password is needed before importing.
        docFile = new RandomAccessFile(inputFile, "r");
        oleFile = new WordDocumentReader(docFile);
        tableStream = oleFile.getWordDocumentStream();
        _fib = new FileInformationBlock(tableStream);
        boolean obfuscated = _fib.isObfuscated();
        if (obfuscated)
            throw new UnsupportedCryptographyException();
        boolean isEncrypted = _fib.isEncrypted();
        if (isEncrypted)
            {
            // loadContent sets the password and then takes a fresh stream and FIB, so the ones
            // read here are dropped.
            _fib = null;
            tableStream = null;
            }
        return isEncrypted;
        }

    /**
     * @see com.fenlerel.office.word.convert.ImporterBase#doImport()
     */
    @Override
    protected void doImport()
        {
        // An EOFStreamException means a read ran past the stream's data; it is reported as an
        // unsupported format.
        try
            {
            loadContent();
            }
        catch (EOFStreamException e)
            {
            throw new UnsupportedFileFormatException(e);
            }
        }

    protected void loadContent()
        {
        // A null reply from the listener cancels the import; otherwise the password is applied to
        // the reader, stored on the model, and the stream and FIB are read again.
        if (_encrypted)
            {
            String password = listener.requestPassword();
            if (password == null)
                throw new ImportCanceledException();
            oleFile.setPassword(password);
            document.setPassword(password);
            tableStream = oleFile.getWordDocumentStream();
            _fib = new FileInformationBlock(tableStream);
            }
        mainStream = oleFile.getTableStream();
        try
            {
            objectPoolStream = oleFile.getDataStream();
            drawingStream = oleFile.getDataStream();
            }
        catch (POIFSFileNotFoundException e)
            {
            // the file has no data stream
            objectPoolStream = null;
            drawingStream = null;
            }
        try
            {
            // Any runtime failure while reading the rest of the FIB becomes
            // FileCorruptedException, so no offset is taken from a partly read block.
            _fib.load(tableStream);
            }
        catch (RuntimeException e)
            {
            throw new FileCorruptedException(e);
            }

        // read property lists and tries
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart31());
        _dop = new DocumentProperties(mainStream, _fib.getVersion());
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart33());

        // read the piece table
        pieceTable = new PieceTableRecord(mainStream);

        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart12());
        CharPositionMap cpList0 = new CharPositionMap(mainStream, _fib.getFieldEnd12());
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart13());
        CharPositionMap cpList1 = new CharPositionMap(mainStream, _fib.getFieldEnd13());

        // The reader gets the piece table, the two character position maps read just above and the
        // object pool stream for embedded data.
        textReader = new PieceTableReader(tableStream, this, pieceTable.getPieceTable(),
            cpList0, cpList1, objectPoolStream);
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart6());
        paragraphRuns = new PositionList(mainStream, _fib.getFieldEnd6());
        sectionReader = new SectionPropertiesReader(this);
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart40());
        // The seek happens even when the table is absent; only the construction depends on a
        // positive size.
        if (_fib.getFieldEnd40() > 0)
            stylePlc = new SpaList(mainStream, _fib.getFieldEnd40());
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart41());
        if (_fib.getFieldEnd41() > 0)
            listRangePlc = new SpaList(mainStream, _fib.getFieldEnd41());
        // Drawings must be read before applyDocumentProperties, which takes values from shape 0 of
        // the drawing reader.
        escherHolder = readEscherRecords();
        drawingReader = new EscherShapeReader(escherHolder, document);
        applyDocumentProperties();

        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart15());
        if (_fib.getFieldEnd15() > 0)
            FontTableIo.readFonts(mainStream, this);

        // The annotation table takes FIB start 73 as its offset and FIB start 74 as its size, and
        // is read only when that offset and the end of field 73 are both nonzero. Failures are
        // printed when DebugFlags.DEBUG is on and trip the assertion when assertions are enabled.
        int annotationTableOffset = _fib.getFieldStart73();
        int annotationTableSize = _fib.getFieldStart74();
        if (annotationTableOffset != 0 && _fib.getFieldEnd73() != 0)
            {
            try
                {
                annotationTable = new ListTable(mainStream, annotationTableOffset, annotationTableSize);
                annotationTable.applyToDocument(this);
                }
            catch (Exception e)
                {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
                assert false;
                }
            }

        // Styles are read after fonts and the annotation table, and resolvePendingStarts runs only
        // once the style sheet exists.
        styleSheet = new StyleSheetReader();
        mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart1());
        styleSheet.readStyles(mainStream, objectPoolStream, this);

        if (annotationTable != null)
            annotationTable.resolvePendingStarts(this);

        // setting up the default text style
        ParagraphProperties pProperties = new ParagraphProperties();
        SpanProperties cProperties = new SpanProperties();
        cProperties.putProperty(SpanProperties.fontSize, IntProperty.create(24));
        document.setDefaultSpanProperties(cProperties);
        document.setDefaultParagraphProperties(pProperties);

        // Bookmarks need names, starts and ends together; if any size is 0 none is read and
        // applyBookmarks returns at once.
        if (_fib.getFieldEnd21() > 0 && _fib.getFieldEnd22() > 0 && _fib.getFieldEnd23() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart21());
            bookmarkNames = new StringTable2(mainStream);
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart22());
            bookmarkStarts = new FixedSizeRecord(mainStream, _fib.getFieldEnd22());
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart23());
            bookmarkEnds = new TableFormatRecord(mainStream, _fib.getFieldEnd23());
            }
        if (_fib.getFieldEnd2() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart2());
            footnoteRefPlc = new SizedShortRecord(mainStream, _fib.getFieldEnd2());
            }
        if (_fib.getFieldEnd3() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart3());
            footnotePlc = new OffsetList(mainStream, _fib.getFieldEnd3());
            }
        if (_fib.getFieldEnd46() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart46());
            endnoteRefPlc = new SizedShortRecord(mainStream, _fib.getFieldEnd46());
            }
        if (_fib.getFieldEnd47() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart47());
            endnotePlc = new OffsetList(mainStream, _fib.getFieldEnd47());
            }
        if (_fib.getFieldEnd36() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart36());
            noteTextTable = new StringTable(mainStream, _fib.getFieldEnd36());
            }
        if (_fib.getFieldEnd5() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart5());
            commentPlc = new OffsetList(mainStream, _fib.getFieldEnd5());
            }
        if (_fib.getFieldEnd42() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart42());
            sectionTable = new PositionRecord(mainStream, _fib.getFieldEnd42());
            }
        if (_fib.getFieldEnd43() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart43());
            editRangePlc = new OffsetList(mainStream, _fib.getFieldEnd43());
            }
        if (_fib.getFieldEnd4() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart4());
            noteTable = new FontInfoRecord(mainStream, _fib.getFieldEnd4());
            }
        if (_fib.getFieldEnd37() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart37());
            noteIndexMap = new IntTable(mainStream, _fib.getFieldEnd37());
            }
        if (_fib.getFieldEnd11() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart11());
            headerRangePlc = new OffsetList(mainStream, _fib.getFieldEnd11());
            }
        if (_fib.getFieldEnd56() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart56());
            mainRangePlc = new PropertyRecordTable(mainStream, _fib.getFieldEnd56());
            }
        if (_fib.getFieldEnd58() > 0)
            {
            mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart58());
            textboxRangePlc = new PropertyRecordTable(mainStream, _fib.getFieldEnd58());
            }
        // done reading the document information from the file

        // check for user cancel operation
        checkCanceled();

        /*
         * The progress reported is proportional to the total size of the text in
         * all the parts of this document.
         */
        totalProgress = _fib.getLong3() + _fib.getLong4() + _fib.getLong5() + _fib.getLong7() + _fib.getLong8()
            + _fib.getLong10() + _fib.getLong9();
        // Clamped to 1 so advanceProgress never divides by zero when every part is empty. Example:
        // parts of 900 and 100 characters give 1000, and after 250 characters the reported value
        // is 250.
        if (totalProgress <= 0)
            totalProgress = 1;

        // import footnotes and comments
        importFootnotes();
        // Parts run in their file order except headers, which come just before the main text. The
        // main text goes last because it reads footnoteIds, endnoteIds, noteIds, the textbox key
        // maps and the header/footer section maps filled here.
        importComments();

        // import endnotes
        importEndnotes();

        // import textboxes and their contents
        importTextboxes();
        importTextboxContent();

        // import headers
        importHeaders();

        // import main document
        importMainText();
        // 1000 is the full scale used by advanceProgress.
        reportProgress(1000);
        document.setImportFinished(true);
        firstNotesContainer = null;
        secondNotesContainer = null;
        // Every opened bookmark must have been closed, and importMainText closes any fields left
        // open, so both structures should be empty here.
        assert(bookmarkProps.size() == 0);
        assert(fieldStack.empty());
        }

    /**
     * Builds the model's document properties from the DOP: 604 is set to true when
     * isBackgroundDisplayed, and 606 copies the stroke properties of shape 0 when a drawing
     * exists. The model class is fully qualified because the DOP class of the same simple name is
     * imported.
     */
    private void applyDocumentProperties()
        {
        com.fenlerel.office.word.documentModel.properties.DocumentProperties docProps =
            new com.fenlerel.office.word.documentModel.properties.DocumentProperties();
        if (_dop.isBackgroundDisplayed())
            docProps.putProperty(604, BooleanProperty.TRUE);
        Shape mainShape = getMainShape();
        if (mainShape != null)
            docProps.putProperty(606, (ContainerProperty) mainShape.getProperties().getPropertyIfSet(GraphicsProperties.strokeProps));

        document.setDocumentProperties(docProps);
        }


    /**
     * Releases per-run state after the base class reset by setting these references to null;
     * docFile is left for close.
     */
    @Override
    public void reset2() throws IOException
        {
        super.reset2();
        pieceTable = null;
        paragraphRuns = null;
        stylePlc = null;
        listRangePlc = null;
        styleSheet = null;
        elementIds = null;
        listIds = null;
        listOverrideIds = null;
        footnoteIds = null;
        endnoteIds = null;
        bookmarkNames = null;
        bookmarkStarts = null;
        bookmarkEnds = null;
        footnoteRefPlc = null;
        footnotePlc = null;
        endnoteRefPlc = null;
        endnotePlc = null;
        commentPlc = null;
        sectionTable = null;
        editRangePlc = null;
        noteTable = null;
        bookmarkIdSet = null;
        noteIds = null;
        annotationTable = null;
        fieldStack = null;
        textReader = null;
        textBuffer = null;
        contentWriter = null;
        sectionReader = null;
        bookmarkProps = null;
        tableStack = null;
        escherHolder = null;
        }

    /**
     * <code>close</code> closes the current file.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException
        {
        // Setting docFile to null makes a second call do nothing.
        if (docFile != null)
            {
            docFile.close();
            docFile = null;
            }
        }

	/**
	 * Checks if the user has performed a cancel operation and if true
	 * raises the ImportCanceledException. This is called routinely throughout conversion.
	 */
	public void checkCanceled()
		{
		// processRange calls this every 100 character positions, so a cancel stops the import
		// inside a part.
		if (isCanceled())
			throw new ImportCanceledException();
		}

    @Override
    public DocumentModelHost getDocument()
        {
        return document;
        }

    @Override
    public int getStyleIndex(int id)
        {
        // the style sheet is missing if loading the styles failed
        return styleSheet == null ? -1 : styleSheet.getStyleId(id);
        }

    @Override
    public Style getStyle(int id)
        {
        return styleSheet.getStyle(id);
        }

    @Override
    public int getProgressValue()
        {
        return 1;
        }

    /**
     * Registers props with the document and records styleId to the new element id; append suits
     * keys that arrive in increasing order and also accepts others.
     */
    @Override
    public void applyElementProperties(ElementProperties props, int styleId)
        {
        int itemId = document.addElementProperties(props);
        elementIds.append(styleId, itemId);
        }

////////////////////////////////////////////////////////////////
//				  importing main text                         //
////////////////////////////////////////////////////////////////

    private void importMainText()
        {
        // Phase 7 marks main-text handling in processRange and insertCellMark. The main part
        // resolves textboxes through mainRangePlc and textboxKeysMain, floating shapes through
        // stylePlc, and ends sections through a SectionTracker.
        phase = 7;
        activeRangeTable = mainRangePlc;
        textboxKeyMap = textboxKeysMain;
        contentWriter = document.getMainTextEditor();
        DocCallback[] callbacks = new DocCallback[1];
        callbacks[0] = new SectionTracker();
        activeRangePlc = stylePlc;
        int mainTextSize = _fib.getLong3();
        // The main text covers positions 0 up to long3.
        if (mainTextSize > 0)
            {
            processRange(0, mainTextSize, callbacks);
            }
        else
            {
            // this is an empty file
            appendChar('\n');
            // An empty main text still produces one empty paragraph with default properties.
            flushText(null);
            endParagraph(new ParagraphState());
            }

        // Fields still open at the end of the text are closed, leaving fieldStack empty.
        while (!fieldStack.empty())
            endField();
        // the last section is written here unless it was already written
        // and the section list ends before the main text does
        if (paragraphRuns.getLast() < _fib.getLong3() && sectionWritten)
            ; // do nothing
        else
            {
            // With section entries, the last one supplies the final section's properties; with
            // none, one section with default properties is written.
            if (paragraphRuns.getLength() > 0)
                {
                endSectionAt((PositionEntry) paragraphRuns.getItem(paragraphRuns.getLength() - 1),
                    paragraphRuns.getLength() - 1);
                }
            else
                {
                // create a new section with default options
                SectionProperties sectionProperties = new SectionProperties();
                contentWriter.setSectionProperties(sectionProperties);
                contentWriter.endSection();
                }
            }
        activeRangePlc = null;

        contentWriter.undo();
        }

    private void finishSection()
        {
        // SectionTracker has already moved the list past the section that ended, hence the minus
        // one; indexes out of range are ignored.
        int sectionId = paragraphRuns.getCurrentIndex() - 1;
        if (sectionId >= 0 && sectionId < paragraphRuns.getLength())
            {
            endSectionAt((PositionEntry) paragraphRuns.getItem(sectionId), sectionId);
            }
        }

    /**
     * Finishes the current section, obtaining the section properties from the given position entry. After that, it ends the
     * section in the currently opened writer stream.
     * @param entry
     * @param sectionId the index of the section
     */
    private void endSectionAt(PositionEntry entry, int sectionId)
        {
        // A -1 from the per-case maps means no header/footer was recorded for this section,
        // leaving the property unset. Example: mainSectionFlags[0] mapping section 1 to 17 puts 17
        // under firstHeaderFooterIds[0] for section 1.
        assert(entry != null);
        SectionProperties props = getSectionProperties(entry);
        for (int i = 0; i <= 2; ++i)
            {
            int flag = mainSectionFlags[i].get(sectionId, -1);
            if (flag != -1)
                props.putProperty(SectionProperties.firstHeaderFooterIds[i], IntProperty.create(flag));
            int val = mainSectionValues[i].get(sectionId, -1);
            if (val != -1)
                props.putProperty(SectionProperties.secondHeaderFooterIds[i], IntProperty.create(val));
            }

        contentWriter.setSectionProperties(props);
        contentWriter.endSection();
        sectionWritten = true;
        }

////////////////////////////////////////////////////////////////
//				   importing notes                            //
////////////////////////////////////////////////////////////////
    private void importFootnotes()
        {
        // Footnote text spans long4 characters right after the long3 characters of main text.
        // Example: long3 = 100 and long4 = 20 give positions 100 to 120, and a tracker anchored at
        // 100 turns them into offsets 0 to 20 in footnotePlc.
        phase = 1;
	    contentWriter = document.getFootnotesEditor();
        int start = _fib.getLong3();
        int end = start + _fib.getLong4();
        if (start < end)
            {
            processRange(start, end, new DocCallback[]
                {new FootnoteTracker(start),});
            }
        contentWriter.undo();
        }

    /**
     * Called when the end of a footnote range is reached; adds a new footnote.
     */
    public void addFootnote()
        {
        // Each finished footnote range becomes a NoteProperties entry with property 1500 set to 0;
        // its id is appended so the nth footnote's id is footnoteIds[n], which processRange looks
        // up by the current index of footnoteRefPlc.
        ElementPropertiesSource cw = (ElementPropertiesSource) contentWriter;
        int id;
        NoteProperties noteProperties = new NoteProperties();
        noteProperties.putProperty(1500, IntProperty.create(0));
        id = cw.getPropertyValue(noteProperties);
        footnoteIds.add(id);
        }

    public void addHeaderFooter()
        {
        // Called when a header/footer range ends. Ranges come in groups of six; the position
        // within the group picks the container and the header case, and the group number picks the
        // section.
        HeaderFooterProperties properties = new HeaderFooterProperties();
        OffsetList headerInfo = headerRangePlc;
        // The tracker has already moved past the range just finished, hence the minus one.
        int currentRange = headerInfo.getCurrentIndex() - 1;

        // ranges 0, 1 and 4 of every group of six go to the first container
        boolean special = false;
        switch (currentRange % 6)
            {
            case 0:
            case 1:
            case 4:
                special = true;
                break;
            default:
                special = false;
            }
        ElementPropertiesSource container =
            special ? firstNotesContainer : secondNotesContainer;
        // Ranges 0 to 5 get an entry but are tied to no section. Example: range 13 gives section
        // 13 / 6 - 1 = 1 and 13 % 6 = 1, so header case 0 in the first container, stored in
        // mainSectionFlags[0] under section 1.
        if (currentRange > 5)
            {
            int section = (currentRange / 6) - 1;
            int headerCase;
            switch (currentRange % 6)
                {
                case 0:
                case 2:
                    headerCase = 1;
                    break;
                case 1:
                case 3:
                    headerCase = 0;
                    break;
                case 4:
                case 5:
                    headerCase = 2;
                    break;
                default:
                    headerCase = 0;
                    break;
                }
            properties.putProperty(1600, IntProperty.create(headerCase));
            int id = container.getPropertyValue(properties);
            // there is a header/footer definition
            if (special)
                mainSectionFlags[headerCase].put(section, id);
            else
                mainSectionValues[headerCase].put(section, id);
            }
        else
            {
            // this is a dummy header/footer
            container.getPropertyValue(properties);
            }

        // skip the following ranges that start at the same offset,
        // then direct all output to the container of the last of them
        int currentIndex = headerInfo.getCurrentIndex();
        // Example: ranges 7, 8 and 9 all starting at offset 40 leave currentIndex at 9, and 9 % 6
        // = 3 selects the second container for the text that follows.
        int startOfRange = headerInfo.getOffset(currentIndex);
        while (true)
            {
            if (currentIndex + 1 < headerInfo.getLength())
                if (headerInfo.getOffset(currentIndex + 1) == startOfRange)
                    {
                    ++currentIndex;
                    continue;
                    }
            break;
            }
        switch (currentIndex % 6)
            {
            case 0:
            case 1:
            case 4:
                contentWriter = firstNotesContainer;
                break;
            default:
                contentWriter = secondNotesContainer;
                break;
            }
        }

    private void importHeaders()
        {
        // Header text starts after main text and footnotes at long3 + long4 and runs for long5
        // characters. Textboxes resolve through textboxRangePlc and textboxKeysNotes, floating
        // shapes through listRangePlc, and output starts in the first container.
        phase = 2;
        activeRangeTable = textboxRangePlc;
        textboxKeyMap = textboxKeysNotes;
        firstNotesContainer = document.getFirstHeaderFooterEditor();
        secondNotesContainer = document.getSecondHeaderFooterEditor();
        contentWriter = firstNotesContainer;
        int soffset = _fib.getLong3() + _fib.getLong4();
        int eoffset = soffset + _fib.getLong5();
        if (soffset < eoffset)
            {
            activeRangePlc = listRangePlc;
            processRange(soffset, eoffset, new DocCallback[]
                {new HeaderFooterTracker(soffset),});
            activeRangePlc = null;
            }
        contentWriter.undo();
        }

    private void importComments()
        {
        // Comments start after the header part at long3 + long4 + long5 and run for long7
        // characters.
        phase = 3;
        contentWriter = document.getCommentsEditor();
        int soffset = _fib.getLong3() + _fib.getLong4() + _fib.getLong5();
        int eoffset = soffset + _fib.getLong7();
        if (soffset < eoffset)
            processRange(soffset, eoffset, new DocCallback[]
                {new CommentTracker(soffset),});
        contentWriter.undo();
        }

    public void addComment()
        {
        // Property 1401 takes the NamedRange name and 1400 the text found at its start, when that
        // text is known.
        ElementPropertiesSource cw = (ElementPropertiesSource)contentWriter;
        CommentDocumentProperties properties = new CommentDocumentProperties();
        // The nth finished comment uses the nth noteTable item, since noteIds grows by one per
        // comment.
        NamedRange nr = (NamedRange)noteTable.getItem(noteIds.size());
        properties.putProperty(1401, new StringProperty(nr.name));
        String comment = getCommentText(nr.start);
        if (comment != null)
           properties.putProperty(1400, new StringProperty(comment));
        int id = cw.getPropertyValue(properties);
        this.noteIds.add(id);
        }

    /**
     * Returns null when the file has no note text table.
     */
    private String getCommentText(int offset)
        {
        if (this.noteTextTable != null)
            return noteTextTable.getString(offset);
        else
            return null;
        }

    private void importEndnotes()
        {
        // Endnotes start after the comment part at long3 + long4 + long5 + long7 and run for long8
        // characters.
        phase = 4;
        contentWriter = document.getEndnotesEditor();
        int soffset = _fib.getLong3() + _fib.getLong4() + _fib.getLong5() + _fib.getLong7();
        int eoffset = soffset + _fib.getLong8();
        if (soffset < eoffset)
            processRange(soffset, eoffset, new DocCallback[]
                {new EndnoteTracker(soffset),});
        contentWriter.undo();
        }

    public void addEndnote()
        {
        // Mirrors addFootnote: the nth finished endnote's id becomes endnoteIds[n], matched later
        // by the current index of endnoteRefPlc.
        ElementPropertiesSource cw = (ElementPropertiesSource) contentWriter;
        NoteProperties noteProperties = new NoteProperties();
        noteProperties.putProperty(1500, IntProperty.create(0));
        int id = cw.getPropertyValue(noteProperties);
        endnoteIds.add(id);
        }

////////////////////////////////////////////////////////////////
//				   importing textboxes                        //
////////////////////////////////////////////////////////////////
    public void addTextbox()
        {
        // The key is the item of activeRangeTable whose index equals the number of textboxes
        // already mapped, so textboxes are keyed in the order their ranges finish. Property 1801
        // is put on the properties after they are passed to getPropertyValue.
        TextboxInfo key = (TextboxInfo)activeRangeTable.getItem(textboxKeyMap.size());
        ElementPropertiesSource cw = (ElementPropertiesSource)contentWriter;
        TextboxProperties properties = new TextboxProperties();
        int id = cw.getPropertyValue(properties);

        properties.putProperty(1801, IntProperty.create(id));
        textboxKeyMap.put(key, id);
        }

    private void importTextboxes()
        {
        // Main-document textboxes follow the endnotes at long3 + long4 + long5 + long7 + long8 and
        // run for long9 characters.
        phase = 5;
        contentWriter = document.getTextboxesEditor();
        textboxKeyMap = textboxKeysMain;
        activeRangeTable = mainRangePlc;
        int soffset = _fib.getLong3() + _fib.getLong4() + _fib.getLong5() + _fib.getLong7() + _fib.getLong8();
        int eoffset = soffset + _fib.getLong9();
        if (soffset < eoffset)
            processRange(soffset, eoffset, new DocCallback[]
                {new TextboxTracker(soffset)});
        contentWriter.undo();
        }

    private void importTextboxContent()
        {
        // Textbox content for headers/footers follows the main textboxes and runs for long10
        // characters, keyed into textboxKeysNotes.
        phase = 6;
        contentWriter = document.getTextboxContentEditor();
        textboxKeyMap = textboxKeysNotes;
        activeRangeTable = textboxRangePlc;
        int soffset = _fib.getLong3() + _fib.getLong4() + _fib.getLong5() + _fib.getLong7() + _fib.getLong8() + _fib.getLong9();
        int eoffset = soffset + _fib.getLong10();
        if (soffset < eoffset)
            processRange(soffset, eoffset, new DocCallback[]
                {new TextboxTracker(soffset),});
        contentWriter.undo();
        }
////////////////////////////////////////////////////////////////
//				  importing content                           //
////////////////////////////////////////////////////////////////

    /**
     * <code>processRange</code> takes a range of characters and extracts the paragraphs, spans and named ranges,
     * which are loaded into a document editor.
     * @param start Inclusive index of the first character to import.
     * @param end Noninclusive index of the last character to import.
     * @param callbacks An array of callback objects.
     */
    private void processRange(int start, int end, DocCallback[] callbacks)
        {
        // Each outer pass reads one paragraph; inner loops read its spans and then characters,
        // dispatching control characters to fields, pictures, shapes, notes and tables. After each
        // character, trackers, note references, shape anchors, bookmarks and annotations are
        // advanced to the new position; after each paragraph, callbacks may finish an item and
        // table cells or rows are closed.
        ParagraphState paragraph;
        assert(start < end);
        assert(callbacks != null);
        // Counts characters appended since the last flushText; a new part starts with none.
        pendingTextCount = 0;
        // skip to the beginning of the range
        textReader.seek(start);
        // onRangeEnd positions each tracker's table at the start of the part.
        for (int i = 0; i < callbacks.length; ++i)
            callbacks[i].onRangeEnd(start);

        // go back to the beginning of the range and trigger annotation events
        bookmarkStartIndex = 0;
        bookmarkEndIndex = 0;
        sectionIndex = 0;
        editRangeIndex = 0;
        // Bookmark and annotation events that fall exactly on the start position are emitted
        // before any text.
        applyBookmarks(start);
        applyEditRanges(start);
        // The note reference tables use absolute positions, while activeRangePlc is rewound to 0
        // and later advanced with positions relative to start.
        if (footnoteRefPlc != null)
            footnoteRefPlc.seek(start);
        if (endnoteRefPlc != null)
            endnoteRefPlc.seek(start);

        // and rewind the style list
        if (activeRangePlc != null)
            activeRangePlc.seek(0);

        while (textReader.characterPosition < end)
            {
            try
                {
                // NoMorePiecesException means the piece table ran out before end; what was
                // imported so far is kept and the method returns.
                textReader.endParagraph();
                }
            catch (NoMorePiecesException e)
                {
                // tell the user we obtained a bad file and imported what we could
                System.out.println("Warning: bad format detected. Imported partially.");
                return;
                }
            paragraph = textReader.getParagraph();
            // A paragraph the reader could not supply gets default state.
            if (paragraph == null)
                paragraph = new ParagraphState();
            // now produce the paragraph style
            ParagraphStyle paragraphStyle = resolveParagraphStyle(paragraph);
            // Example: tableLevel 0 and a paragraph at level 2 call beginTable twice and push
            // contexts for levels 1 and 2; a later paragraph at level 0 pops both, writing each
            // table's properties before endTable.
            if (paragraph._tableLevel != tableLevel)
                {
                if (paragraph._tableLevel > tableLevel)
                    while (paragraph._tableLevel > tableLevel)
                        {
                        contentWriter.beginTable();
                        TableContext ti = new TableContext();
                        ++tableLevel;
                        ti._level = tableLevel;
                        tableStack.push(ti);
                        }
                else
                    {
                    while (paragraph._tableLevel < tableLevel)
                        {
                        TableContext ti = tableStack.pop();
                        contentWriter.setTableProperties(ti.tableProperties);
                        contentWriter.endTable();
                        --tableLevel;
                        }
                    }
                }
            // The reader applies its current paragraph properties to the innermost table context;
            // a row-end paragraph marks the row end first.
            if (paragraph.afterTable && !tableStack.isEmpty())
                {
                TableContext ti = tableStack.peek();
                if (paragraph.tableRowEnd)
                    {
                    ti.markRowEnd();
                    }
                textReader.applyParagraphProperties(tableStack.peek());
                }
            charCount = 0;
            CharacterRun span = null;

            // the boolean variable below indicates there was
            // a character that closed the current paragraph
            // (with or without an actual carriage return)
            boolean endCharacterSeen = false;
            // The outer loop reads spans while the paragraph lasts; when no span end can be found,
            // the position jumps to end so both loops stop.
            while (textReader.isParagraphChanged())
                {
                // first use the cp list to find the next span
                // that way, we start up the whole paragraph processing thing
                boolean f = textReader.isSpanEnd();
                if (!f)
                    {
                    // fallback to prevent bad endless loops
                    textReader.characterPosition = end;
                    break;
                    }
                span = null;
                while (textReader.isSpanChanged() && textReader.isParagraphChanged())
                    {
                    char c = textReader.getChar();
                    int i;
                    // Trackers learn the new position before anything else, so their tables are
                    // current when isFlagSet is checked after the paragraph.
                    for (i = 0; i < callbacks.length; ++i)
                        callbacks[i].onRangeStart(textReader.characterPosition);
                    // check for cancel
                    if (textReader.characterPosition % 100 == 0)
                        checkCanceled();
                    // The span is converted once per run, on its first character, using the
                    // paragraph style for inherited properties.
                    if (span == null)
                        span = textReader.convertSpan(paragraphStyle);
                    // A special span replaces the stored character with its specialChar before the
                    // switch.
                    if (span.special)
                        c = span.specialChar;
                    // record progress
                    advanceProgress(1);
                    endCharacterSeen = false;
                    BooleanProperty prop = (BooleanProperty) span.spanProperties.getPropertyIfSet(SpanProperties.noProof);
                    boolean noProof = prop != null ? prop.getValue() : false;
                    // With noProof set on the span, the character is not written; only a 7 outside
                    // a row end still counts as closing the cell.
                    if (noProof)
                        {
                        if (c == 7 && !paragraph.tableRowEnd)
                            endCharacterSeen = true;
                        }
                    else
                        switch (c)
                            {
                            // Pictures are inserted only outside field instructions; any buffered
                            // text is written first so it keeps its own span.
                            case 0x0001:
                                if (fieldDepth == 0)
                                    {
                                    if (pendingTextCount > 0)
                                        flushText(span);
                                    insertPicture(span);
                                    }
                                break;
                            // A reference mark at the position just read goes into the buffer as a
                            // private-use character and is flushed with its note id further down.
                            // Other 0x02 characters become special text in the footnote (phase 1)
                            // and endnote (phase 4) parts.
                            case 0x0002:
                                if (footnoteRefPlc != null && footnoteRefPlc.isFlagSet(textReader.characterPosition - 1))
                                    {
                                    appendChar('\uE004');
                                    }
                                else if (endnoteRefPlc != null && endnoteRefPlc.isFlagSet(textReader.characterPosition - 1))
                                    {
                                    appendChar('\uE003');
                                    }
                                else
                                    {
                                    if (pendingTextCount > 0)
                                        flushText(span);
                                    if (phase == 1)
                                        insertText("\uE006", span);
                                    else if (phase == 4)
                                        insertText("\uE007", span);
                                    else
                                        appendChar(c);
                                    }
                                break;
                            case 0x0003:
                                appendChar(c);
                                break;
                            // In the comments part the mark only flushes pending text; elsewhere
                            // the comment anchored at the position just read is closed or created
                            // by applyNoteReference.
                            case 0x0005:
                                // annotation mark
                                if (phase == 3)
                                    {
                                    if (pendingTextCount > 0)
                                        flushText(span);
                                    }
                                else
                                    applyNoteReference(textReader.characterPosition - 1, paragraphStyle);
                                break;
                            // Outside a row end, 7 ends the cell and writes a newline; at a row
                            // end it only counts as content.
                            case 0x0007:
                                if (!paragraph.tableRowEnd)
                                    {
                                    appendChar('\n');
                                    endCharacterSeen = true;
                                    }
                                else
                                    ++charCount;
                                break;
                            // Floating shapes, like pictures, are inserted only outside field
                            // instructions.
                            case 0x0008:
                                if (fieldDepth == 0)
                                    {
                                    if (pendingTextCount > 0)
                                        flushText(span);
                                    insertFloatingShape(span, start);
                                    }
                                break;
                            case 0x000b:
                                {
                                if (pendingTextCount > 0)
                                    flushText(span);
                                insertText("\uE002", span); // line break
                                break;
                                }
                            // Handled by insertCellMark, which in the main text tells section
                            // boundaries apart from other breaks.
                            case 0x000c:
                                insertCellMark(paragraphStyle);
                                break;
                            // At a row end 13 only counts; otherwise it is written as a newline
                            // and may end the paragraph below.
                            case 0x000d:
                                if (paragraph.tableRowEnd)
                                    ++charCount;
                                else
                                    {
                                    // carriage return should appear
                                    // verbatim
                                    appendChar('\n');
                                    }
                                break;
                            case 0x000e:
                                insertAnnotationMark(paragraphStyle);
                                break;
                            // 0x13, 0x14 and 0x15 begin a field, separate its instruction from its
                            // result, and end it.
                            case 0x0013:
                                if (pendingTextCount > 0)
                                    flushText(span);
                                beginField();
                                break;
                            case 0x0014:
                                addFieldSeparator(span);
                                break;
                            case 0x0015:
                                endField();
                                break;
                            case 0x001e:
                                // non-breaking hyphen
                                appendChar('\u2011');
                                break;
                            case 0x001f:
                                if (pendingTextCount > 0)
                                    flushText(span);
                                insertText("\uE00B", span); // optional hyphen
                                break;
                            // This case does the same as the default.
                            case 0x0028:
                                appendChar(c);
                                break;
                            default:
                                appendChar(c);
                                }
                    // if there are any end-of-span events to trigger,
                    // trigger them
                    if (footnoteRefPlc != null)
                        {
                        // For a 0x02 mark, the character buffered by the switch is flushed with a
                        // copy of the span carrying the footnote id and the special-character
                        // flag; any other character at a reference position puts the id on the
                        // span itself. Indexes beyond footnoteIds are ignored.
                        if (footnoteRefPlc.isFlagSet(textReader.characterPosition - 1))
                            {
                            int findex = footnoteRefPlc.getCurrentIndex();
                            if (findex >= 0 && findex < footnoteIds.size())
                                {
                                int id = footnoteIds.get(findex);
                                if (c == 0x0002)
                                    {
                                    CharacterRun tspan = (CharacterRun)span.clone();
                                    tspan.spanProperties.putProperty(SpanProperties.footnoteReference, IntProperty.create(id));
                                    tspan.spanProperties.putProperty(SpanProperties.specialCharacter, BooleanProperty.TRUE);
                                    flushText(tspan);
                                    }
                                else
                                    span.spanProperties.putProperty(SpanProperties.footnoteReference, IntProperty.create(id));
                                }
                            }
                        // Moves the table's current index up to the new position so the next
                        // lookup sees the next reference.
                        footnoteRefPlc.advanceTo(textReader.characterPosition);
                        }
                    if (endnoteRefPlc != null)
                        {
                        // Same handling as footnotes, with endnoteIds and the endnote reference
                        // property.
                        if (endnoteRefPlc.isFlagSet(textReader.characterPosition - 1))
                            {
                            int findex = endnoteRefPlc.getCurrentIndex();
                            if (findex >= 0 && findex < this.endnoteIds.size())
                                {
                                int id = endnoteIds.get(findex);
                                if (c == 0x0002)
                                    {
                                    CharacterRun tspan = (CharacterRun)span.clone();
                                    tspan.spanProperties.putProperty(SpanProperties.endnoteReference, IntProperty.create(id));
                                    tspan.spanProperties.putProperty(SpanProperties.specialCharacter, BooleanProperty.TRUE);
                                    flushText(tspan);
                                    }
                                else
                                    span.spanProperties.putProperty(SpanProperties.endnoteReference, IntProperty.create(id));
                                }
                            }
                        endnoteRefPlc.advanceTo(textReader.characterPosition);
                        }
                    // Shape anchors are relative to the part, so the start is subtracted.
                    if (activeRangePlc != null)
                        activeRangePlc.advanceTo(textReader.characterPosition - start);
                    // Bookmarks and annotations are applied at the position after each character.
                    applyBookmarks(textReader.characterPosition);
                    applyEditRanges(textReader.characterPosition);

                    // A carriage return outside a row end ends the paragraph at once when
                    // isParagraphChanged still reports true, with any buffered text written first.
                    if (textReader.isParagraphChanged() && !paragraph.tableRowEnd && c == 13)
                        {
                        if (pendingTextCount > 0)
                            flushText(span);
                        endParagraph(paragraph);
                        }
                    }
                // Whatever the span left in the buffer is written with the span's properties
                // before the next span begins.
                if (pendingTextCount > 0)
                    flushText(span);
                }
            // Outside row ends, a paragraph that produced characters is ended with its properties.
            if (!paragraph.tableRowEnd && charCount > 0)
                {
                endParagraph(paragraph);
                }
            // process callbacks
            for (int i = 0; i < callbacks.length; ++i)
                {
                // A tracker whose table marks the current position finishes its item, such as a
                // note, comment, textbox, header/footer or section.
                if (callbacks[i].isFlagSet(textReader.characterPosition))
                    callbacks[i].onFinish();
                }
            if (paragraph.tableRowEnd)
                {
                // Row properties are written only for a row with content; the context's row end is
                // recorded either way.
                TableContext ti = tableStack.peek();
                if (charCount > 0)
                    {
                    contentWriter.setRowProperties(ti.rowProperties);
                    contentWriter.clearSelection();
                    }
                ti.endRow();
                }
            else if (endCharacterSeen || paragraph.inTableCell)
                {
                // A cell is closed in the writer only when it has content, but the context's cell
                // count moves on either way.
                if (!tableStack.isEmpty())
                    {
                    TableContext ti = tableStack.peek();
                    if (charCount > 0)
                        {
                        CellProperties props = ti.getCellProperties();
                        contentWriter.setCellProperties(props);
                        contentWriter.endCell();
                        }
                    ti.endCell();
                    }
                else
                    System.out.println(
                        "Warning: bad format detected. Some tables may not be displayed correctly.");
                }
            }
        }

////////////////////////////////////////////////////////////////
//				callback processing						   //
////////////////////////////////////////////////////////////////

    private void advanceProgress(int amount)
        {
        // Example: totalProgress 400 and doneProgress 100 report 100 * 1000 / 400 = 250.
        doneProgress += amount;
        reportProgress(doneProgress * 1000 / totalProgress);
        }

    private void insertPicture(CharacterRun span)
        {
        // Without a styleIndex no picture data can be located; an empty DocImage is inserted
        // instead, after an assertion when assertions are enabled.
        if (span.styleIndex == -1)
            {
            assert false;
            insertImage(span, null);
            }
        else
            try
                {
                // The styleIndex is passed with the object pool stream to locate the picture
                // record. Embedded image data becomes an image; without it, a shape whose options
                // include property 192 becomes word art, and any other picture is left out.
                PICFAndOfficeArtData picture = new PICFAndOfficeArtData(objectPoolStream, span.styleIndex);
                if (picture._picture.imageData != null)
                    insertImage(span, picture);
                else
                    {
                    OfficeArtFOPT fopt = picture._picture._shape.getOptions();
                    if (fopt != null && fopt.getProperty(192) != null)
                        {
                        insertWordArt(span, picture);
                        }
                    }
                }
            catch (Throwable e)
                {
                // Any failure while reading the picture drops it and import goes on.
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
                }
        }

    private void insertFloatingShape(CharacterRun span, int startCP)
        {
        // Shapes need both an anchor table for this part and loaded escher data.
        if (activeRangePlc != null)
            {
            if (escherHolder != null)
                {
                // The anchor is looked up at the offset of the character just read within the
                // part. Example: start 100 and characterPosition 106 give 106 - 101 = 5.
                if (activeRangePlc.isFlagSet(textReader.characterPosition - (startCP + 1)))
                    {
                    SPA shapeRef = (SPA) activeRangePlc.getMatching(textReader.characterPosition - (startCP + 1));
                    // 1 tells the shape reader the shape sits in a header/footer container, 0
                    // otherwise.
                    int inRange = contentWriter == firstNotesContainer || contentWriter == secondNotesContainer ? 1 : 0;
                    Element drawing = drawingReader.createShape(inRange,
                        shapeRef, textboxKeyMap, activeRangeTable);
                    // Null results and shape templates are not inserted.
                    if (drawing != null && !(drawing instanceof ShapeTemplate))
                        {
                        VectorGraphic graphic = new VectorGraphic((Shape) drawing, 1);
                        SpanProperties spanProps = (SpanProperties)span.spanProperties.copy();
                        spanProps.putProperty(SpanProperties.elementId, IntProperty.create(document.addElement(graphic)));
                        contentWriter.setSpanProperties(spanProps);
                        contentWriter.append("\uE005"); // the drawing object character
                        contentWriter.redo();
                        ++charCount;
                        }
                    }
                }
            }
        }

    private void insertWordArt(CharacterRun span, PICFAndOfficeArtData picture)
        {
        // The shape is built from the picture's own escher data, its wrapType set to 0, and the
        // element id keyed in _wordArts with the picture data.
        Element drawing = drawingReader.createShape(picture);
        if (drawing != null)
            {
            VectorGraphic graphic = new VectorGraphic((Shape) drawing, 1);
            GraphicsProperties gp = (GraphicsProperties) drawing.getProperties();
            gp.putProperty(GraphicsProperties.wrapType, IntProperty.create(0));
            drawing.setProperties(gp);
            int id = document.addElement(graphic);
            _wordArts.put(id, new DocWordArt(picture));
            SpanProperties spanProps = (SpanProperties)span.spanProperties.copy();
            spanProps.putProperty(SpanProperties.elementId, IntProperty.create(id));
            contentWriter.setSpanProperties(spanProps);
            contentWriter.append("\uE005"); // the drawing object character
            contentWriter.redo();
            ++charCount;
            }
        }

    private void insertImage(CharacterRun span, PICFAndOfficeArtData pictureData)
        {
        // A null pictureData gives an empty DocImage.
        DocImage source;
        if (pictureData != null)
            source = new DocImage(pictureData, drawingStream, pictureData.streamOffset);
        else
            source = new DocImage();
        SizeProperty size = source.getImageSize();
        // Without a size nothing is inserted or counted.
        if (size == null)
            {
            assert false;
            }
        else
            {
            setLastImageId(source.getFormat());
            int imageIndex = document.addImage(source);
            Drawing drawing = new Drawing();
            DrawingProperties dProp = new DrawingProperties();

            // The drawing refers to the image by its index in the document and takes the image's
            // own width and height.
            dProp.putProperty(DrawingProperties.imageIndex, IntProperty.create(imageIndex));
            dProp.putProperty(DrawingProperties.wrapType, IntProperty.create(0));
            dProp.putProperty(DrawingProperties.width, IntProperty.create(size.getWidth()));
            dProp.putProperty(DrawingProperties.height, IntProperty.create(size.getHeight()));
            drawing.setProperties(dProp);
            SpanProperties tspan = (SpanProperties)span.spanProperties.copy();
            tspan.putProperty(SpanProperties.elementId, IntProperty.create(document.addElement(drawing)));
            ++charCount;
            contentWriter.setSpanProperties(tspan);
            // insert the special character that
            // means Element
            contentWriter.append("\uE005");
            contentWriter.redo();
            }
        }

    /**
     * This method is triggered each time a position in the piece table is
     * reached. Depending on the value of that position, some bookmarks may
     * end or begin. For any bookmarks ending or starting here, the
     * contentWriter object is told to begin or end them.
     * @param position The position in the main document portion.
     */
    private void applyBookmarks(int position)
        {
        // Both tables are sorted by offset; the cursors move forward past entries below position,
        // then every start and end exactly at position is emitted. Example: starts at 10 and 10
        // with ends at 15 and 20 begin two bookmarks at 10, end the first at 15 and the second at
        // 20.
        if (bookmarkStarts == null || bookmarkStarts.getLength() == 0)
            return;
        if (bookmarkStartIndex <= bookmarkStarts.getLength() && bookmarkEndIndex <= bookmarkEnds.getLength())
            {
            do
                {
                if (bookmarkStarts.getOffset(bookmarkStartIndex) >= position)
                    {
                    do
                        {
                        if (bookmarkEnds.getOffset(bookmarkEndIndex) >= position)
                            {
                            // found something to process
                            boolean begin = bookmarkStarts.getOffset(bookmarkStartIndex) == position;
                            boolean end = bookmarkEnds.getOffset(bookmarkEndIndex) == position;
                            if (begin || end)
                                {
                                // Buffered text is written first so it lands before the bookmark
                                // boundary.
                                flushBuffer();
                                if (begin)
                                    {
                                    int i;
                                    i = bookmarkStartIndex;
                                    do
                                        {
                                        if (bookmarkStarts.getOffset(i) != position)
                                            break;
                                        // Names are indexed like starts; a name beginning with '_'
                                        // also gets property 401.
                                        String name = bookmarkNames.getString(i);
                                        if (name != null)
                                            {
                                            BookmarkProperties properties = new BookmarkProperties();
                                            properties.putProperty(400, new StringProperty(name));
                                            if (name.length() > 0 && name.charAt(0) == '_')
                                                properties.putProperty(401, BooleanProperty.TRUE);
                                            contentWriter.beginBookmark(properties);
                                            CharEndRecord bs = (CharEndRecord)
                                                bookmarkStarts.getItem(i);
                                            // Keyed by the end entry index so the end loop below
                                            // can find the properties to close.
                                            bookmarkProps.append(bs.getEndIndex(), properties);
                                            }
                                        ++i;
                                        } while (i < bookmarkStarts.getLength() + 1);
                                    }
                                if (end)
                                    {
                                    int i;
                                    i = bookmarkEndIndex;
                                    do
                                        {
                                        if (bookmarkEnds.getOffset(i) != position)
                                            break; // nothing more to report
                                        // Ends with no stored properties, such as those whose
                                        // start had no name, are skipped.
                                        BookmarkProperties properties = bookmarkProps.get(i);
                                        if (properties != null)
                                            {
                                            contentWriter.endBookmark(properties);
                                            bookmarkProps.delete(i);
                                            }
                                        ++i;
                                        } while (i < bookmarkEnds.getLength() + 1);
                                    }
                                return;
                                } // otherwise, nothing to process anyway
                            else
                                return; // the index is already greater.
                            }
                        else
                            ++bookmarkEndIndex;
                        } while (bookmarkEndIndex <= bookmarkEnds.getLength());
                    return;
                    }
                ++bookmarkStartIndex;
                } while (bookmarkStartIndex <= bookmarkStarts.getLength());
            }
        }

    private void applyEditRanges(int position)
        {
        // sectionTable offsets begin annotations and editRangePlc offsets end them; each cursor
        // moves forward while its offset is below position, stopping at the last entry.
        if (sectionTable == null || sectionTable.getLength() == 0)
            return;
        if (sectionIndex <= sectionTable.getLength())
            {
            while (sectionTable.getOffset(sectionIndex) < position && sectionIndex != sectionTable.getLength() - 1)
                ++sectionIndex;
            while (editRangePlc.getOffset(editRangeIndex) < position && editRangeIndex != editRangePlc.getLength() - 1)
                ++editRangeIndex;
            boolean begin = sectionTable.getOffset(sectionIndex) == position;
            boolean end = editRangePlc.getOffset(editRangeIndex) == position;
            if (begin || end)
                {
                // Buffered text is written first so it lands before the annotation boundary.
                flushBuffer();
                int i;
                if (begin)
                    {
                    i = sectionIndex;
                    while (i < sectionTable.getLength())
                        {
                        if (sectionTable.getOffset(i) != position)
                            break; // no more to report

                        // A begin whose comment id cannot be resolved is skipped, after an
                        // assertion when assertions are enabled.
                        int noteId = resolveFootnoteRef(i);
                        if (noteId == -1)
                            assert false;
                        else
                            {
                            contentWriter.beginAnnotation(noteId);
                            // mark that these notes are opened
                            bookmarkIdSet.add(new Integer(noteId));
                            }
                        ++i;
                        }
                    }
                if (end)
                    {
                    i = editRangeIndex;
                    while (i < editRangePlc.getLength())
                        {
                        if (editRangePlc.getOffset(i) != position)
                            break; // no more to report
                        // An end is closed only when its annotation was begun; otherwise it is
                        // skipped.
                        int noteId = findEditRangeId(i);
                        if (noteId == -1)
                            assert false;
                        else
                            {
                            Integer noteIdObj = new Integer(noteId);
                            if (bookmarkIdSet.contains(noteIdObj))
                                {
                                contentWriter.endAnnotation(noteId);
                                }
                            else
                                assert false;
                            }
                        ++i;
                        }
                    }
                }
            }
        }

    private int resolveFootnoteRef(int footnoteNumber)
        {
        // Resolves through two tables: noteIndexMap turns the entry index into a slot, noteTable
        // turns the slot into a comment index, and noteIds gives its id. Any miss returns -1.
        int fctSlot = noteIndexMap.getValue(footnoteNumber);
        int fcd = noteTable.indexOfFontId(fctSlot);
        if (fcd != -1 && fcd >= 0 && fcd < this.noteIds.size())
            {
            int id = noteIds.get(fcd);
            return id;
            }
        else
            return -1;
        }

    private int findEditRangeId(int cp)
        {
        for (int arrayIndex = 0; arrayIndex < sectionTable.getLength(); ++arrayIndex)
            {
            // Only the low 16 bits of a position take part. Example: 0x00010003 & 0xFFFF = 3
            // matches edit range index 3.
            if ((sectionTable.getPositionAt(arrayIndex) & 0xFFFF) == cp)
                {
                int fctSlot = noteIndexMap.getValue(arrayIndex);
                int fcd = noteTable.indexOfFontId(fctSlot);
                if (fcd == -1)
                    {
                    assert false;
                    return -1;
                    }
                else if (fcd >= 0 && fcd < this.noteIds.size())
                    {
                    int id = noteIds.get(fcd);
                    return id;
                    }
                }
            }
        return -1;
        }

    private void applyNoteReference(int charPos, ParagraphStyle paragraphStyle)
        {
        // The comment index comes from the mark's character position in noteTable; out-of-range
        // results are skipped.
        if (noteTable != null)
            {
            int fcd = noteTable.indexOfInt(charPos);
            if (fcd == -1)
                assert false;
            else if (fcd >= 0 && fcd < noteIds.size())
                {
                int id = noteIds.get(fcd);
                Integer entry = new Integer(id);
                if (bookmarkIdSet.contains(entry))
                    bookmarkIdSet.remove(entry);
                else
                    // the note was not opened: open and close it here
                    {
                    contentWriter.beginAnnotation(id);
                    contentWriter.endAnnotation(id);
                    }
                }
            else
                assert false;
            }
        }

    /**
     * Reads the section properties for the given PositionEntry. An entry
     * with the value -1 gives default section properties.
     * @param entry A position entry.
     * @return The section properties for the given PositionEntry object.
     */
    private SectionProperties getSectionProperties(PositionEntry entry)
        {
        // The entry's cp is a position in tableStream; -1 gives default properties without
        // touching the stream.
        SectionProperties props;
        if (entry.getCp() == -1)
            props = new SectionProperties();
        else
            {
            synchronized (tableStream)
                {
                // The stream position and limit are saved and restored so callers reading
                // tableStream elsewhere are not disturbed.
                long shift = tableStream.position();
                tableStream.seek(IOLEDataStream.SeekType.begin, entry.getCp());

                // The record starts with its byte length, and the limit keeps the section reader
                // inside it. Example: length 20 read at 1000 gives a limit of 1024.
                int length = tableStream.readInt();
                tableStream.setLimit(tableStream.position() + length);
                try
                    {
                    props = sectionReader.readSection(tableStream);
                    }
                finally
                    {
                    tableStream.refreshLimit();
                    }
                tableStream.seek(IOLEDataStream.SeekType.begin, shift);
                }
            }
        return props;
        }

    /**
     * <code>insertAnnotationMark</code> inserts the private mark character
     * with the properties of the current span.
     */
    private void insertAnnotationMark(ParagraphStyle paragraphStyle)
        {
        // The span is converted here from the reader's current state, before buffered text is
        // flushed with it.
        CharacterRun span = textReader.convertSpan(paragraphStyle);
        if (pendingTextCount > 0)
            flushText(span);
        insertText("\uE001", span);
        }

    /**
     * Handles a page break character. In the main text, a break that is not at a
     * section boundary is inserted as a private mark character; otherwise a new line is appended.
     * @param paragraphStyle the style of the containing paragraph.
     */
    private void insertCellMark(ParagraphStyle paragraphStyle)
        {
        // In the main text, a 0x0c at a position where paragraphRuns has a current entry becomes a
        // newline; elsewhere in the main text it becomes a special character. Other parts always
        // get a newline.
        if (phase == 7)
            {
            if (paragraphRuns.isCurrent(textReader.characterPosition))
                appendChar('\n');
            else
                {
                CharacterRun span = textReader.convertSpan(paragraphStyle);
                if (pendingTextCount > 0)
                    flushText(span);
                insertText("\uE000", span);
                }
            }
        else
            appendChar('\n');
        }

    private void endField()
        {
        // An end with no open field is ignored.
        if (fieldStack.empty())
            ;
        else
            {
            inFieldResult = false;
            // At depth 0 or 1 this ends the outermost field, first writing its properties if no
            // separator did; deeper levels only drop one level.
            if (fieldDepth <= 1)
                {
                // the field doesn't have a separator yet. so we have to write a separator before ending it
                if (!fieldStack.peek().dirty)
                    addFieldSeparator((CharacterRun) null);
                fieldStack.pop();
                contentWriter.endField();
                }
            else
                --fieldDepth;
            }
        }

    /**
     * Writes the field properties of the field currently being defined, if the
     * field depth is at most 1, and flips the inFieldResult flag.
     * @param span A span object which provides the character style for
     * the field, or null
     */
    private void addFieldSeparator(CharacterRun span)
        {
        // Property 700 holds the instruction text collected by appendChar, and the span's
        // styleIndex is kept as unknown field data. Setting fieldDepth to 0 sends the result text
        // to the normal buffer. Example: 0x13 PAGE 0x14 3 0x15 writes a field with text PAGE whose
        // result is 3.
        if (!fieldStack.empty())
            {
            inFieldResult = true;
            if (fieldDepth <= 1)
                {
                fieldDepth = 0;
                FieldState state = fieldStack.peek();
                FieldProperties properties = new FieldProperties();
                state.dirty = true;
                properties.putProperty(700, new StringProperty(state.text));
                if (span != null && span.styleIndex != -1)
                    {
                    properties.putProperty(1, new SimpleUnknownDataProperty(
                        DocUnknownDataIds.FIELD_DATA, span.styleIndex, 0));
                    }
                contentWriter.addField(properties);
                }
            }
        }

    /**
     * Writes the given text with the properties of span, marked as special characters.
     * @param text the literal string to insert
     * @param span the span object that contains the properties to apply
     */
    private void insertText(String text, CharacterRun span)
        {
        // Callers flush buffered text first, so the special text cannot be merged with ordinary
        // characters.
        assert(pendingTextCount == 0);
        charCount += text.length();
        if (span.spanProperties == null)
            span.spanProperties = new SpanProperties();
        SpanProperties tspan = (SpanProperties) span.spanProperties.copy();
        tspan.putProperty(SpanProperties.specialCharacter, BooleanProperty.TRUE);
        contentWriter.setSpanProperties(tspan);
        contentWriter.append(text);
        contentWriter.redo();
        }

    /**
     * Resolve a paragraph style from the properties of the paragraph
     * object.
     * @param paragraph The paragraph state object from which to extract
     * the stylesheet index, if any.
     * @return A paragraph style object to use for resolving inherited
     * paragraph
     * properties.
     */
    private ParagraphStyle resolveParagraphStyle(ParagraphState paragraph)
        {
        // Property 0 of the paragraph selects the style; a missing style or one whose type is not
        // 0 falls back to the default paragraph style.
        ParagraphStyle paragraphStyle;
        // use default style
        if (paragraph == null)
            paragraphStyle = styleSheet.getDefaultParagraphStyle();
        else
            {
            IntProperty styleProperty = (IntProperty) paragraph.paragraphProps.getPropertyIfSet(0);
            // style is literal
            if (styleProperty != null)
                {
                Style style = styleSheet.getStyle(styleProperty.getValue());
                if (style == null || style.getType() != 0)
                    {
                    paragraphStyle = styleSheet.getDefaultParagraphStyle();
                    }
                else
                    paragraphStyle = (ParagraphStyle) style;
                }
            else
                paragraphStyle = styleSheet.getDefaultParagraphStyle();
            }
        return paragraphStyle;
        }

    /**
     * Ends a Word paragraph by adding the paragraph properties and ending the paragraph in writer.
     */
    private void endParagraph(ParagraphState paragraph)
        {
        // Buffered characters are written first so they belong to this paragraph.
        flushBuffer(); // flush any pending characters
        contentWriter.setParagraphProperties(paragraph.paragraphProps);
        contentWriter.endParagraph();
        }

    /**
     * Flushes the pending text to the document.
     */
    private void flushText(CharacterRun span)
        {
        // Span properties are set after the buffer is written; a null span keeps whatever
        // properties the writer already has.
        flushBuffer();
        if (span != null)
            contentWriter.setSpanProperties(span.spanProperties);
        contentWriter.redo();
        pendingTextCount = 0;
        }

    /**
     * The buffer is wrapped, not copied into a new array, and bufferLength returns to 0.
     */
    private void flushBuffer()
        {
        if (bufferLength > 0)
            {
            contentWriter.append(
                CharBuffer.wrap(textBuffer, 0, bufferLength));
            }
        bufferLength = 0;
        }

    /**
     * Appends a character to the current buffer, or to the code of the
     * field being defined. The buffer is flushed to the content writer
     * when it is full.
     * @param c The character to be appended.
     */
    private void appendChar(char c)
        {
        // Inside a field, characters at depth 1 always join the instruction text, and at depth 2
        // only while inFieldResult is set; deeper levels drop them. A depth above 0 with no open
        // field throws BadWordFormatException.
        if (fieldDepth > 0)
            {
            if (fieldStack.empty())
                throw new BadWordFormatException();
            if (inFieldResult && fieldDepth
                == 2 || fieldDepth == 1)
                {
                FieldState fieldState = fieldStack
                    .peek();
                fieldState.text = fieldState.text + c;
                }
            }
        else
            {
            // Example: the 512th char fills the buffer, which is appended at once and restarts at
            // 0.
            textBuffer[bufferLength] = c;
            ++bufferLength;
            if (bufferLength == 512)
                flushBuffer();
            ++pendingTextCount;
            }
        ++charCount;
        }

    /**
     * <code>beginField</code> increases the field depth and, for a field
     * at depth 1, pushes a new FieldState object to the stack.
     */
    private void beginField()
        {
        // start a new field
        ++fieldDepth;
        // Only a field begun at depth 0 gets a FieldState; one begun inside an instruction just
        // raises the depth.
        if (fieldDepth == 1)
            {
            FieldState fieldState = new FieldState();
            fieldStack.push(fieldState);
            }
        }

    /**
     * Records the document's id for a list style index; getListId later looks it up.
     */
    @Override
    public void applyList(ListProperties props, int styleId)
        {
        int listId = document.addListProperties(props);
        listIds.append(styleId, listId);
        }

    /**
     * Records the id for list properties under listId; getListLevel reads these entries.
     */
    @Override
    public void applyListLevel(ListProperties list, int listId)
        {
        int id = document.addListProperties(list);
        listOverrideIds.append(listId, id);
        }

    /**
     * SparseIntArray.get returns 0 for an index that was never recorded.
     */
    @Override
    public int getListId(int listIndex)
        {
        return listIds.get(listIndex);
        }

    /**
     * Levels are 1-based here: level 3 reads key 2, and a missing key gives -1.
     */
    @Override
    public int getListLevel(int listLevel)
        {
        assert(listLevel != 0);
        return listOverrideIds.get(listLevel - 1, -1);
        }

    @Override
    public int getCharStyleIndex(int i)
        {
        return elementIds.get(i, -1);
        }

    @Override
    public FileInformationBlock getFileInformationBlock()
        {
        return _fib;
        }

    public int getLastImageId()
        {
        int imageID = _lastImageID;
        return imageID;
        }

    /**
     * Keeps the larger of the current and given ids, so the value never decreases.
     */
    public void setLastImageId(int id)
        {
        if (_lastImageID < id)
            _lastImageID = id;
        }

    public WordDocumentReader getOleFile()
        {
        return oleFile;
        }

    /**
     * Each tracker follows the protocol used by processRange: onRangeEnd positions its table at
     * the part start, onRangeStart advances it to each new position, and isFlagSet followed by
     * onFinish completes an item. Positions are made relative by subtracting the part's start
     * offset.
     */
    class FootnoteTracker implements DocCallback
        {
        int anchorOffset;

        public FootnoteTracker(int anchorOffset)
            {
            this.anchorOffset = anchorOffset;
            }

        @Override
        public void onFinish()
            {
            addFootnote();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return footnotePlc.isFlagSet(cp - anchorOffset);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            footnotePlc.advanceTo(newPosition - anchorOffset);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            footnotePlc.seek(newPosition - anchorOffset);
            }
        }

    /**
     * onRangeEnd throws UnsupportedFileFormatException when the file has comment text but no
     * comment table.
     */
    class CommentTracker implements DocCallback
        {
        int anchorOffset;

        public CommentTracker(int anchorOffset)
            {
            this.anchorOffset = anchorOffset;
            }

        @Override
        public void onFinish()
            {
            addComment();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return commentPlc.isFlagSet(cp - anchorOffset);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            commentPlc.advanceTo(newPosition - anchorOffset);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            if (commentPlc == null)
                throw new UnsupportedFileFormatException();
            commentPlc.seek(newPosition - anchorOffset);
            }
        }

    class EndnoteTracker implements DocCallback
        {
        int anchorOffset;

        public EndnoteTracker(int anchorOffset)
            {
            this.anchorOffset = anchorOffset;
            }

        @Override
        public void onFinish()
            {
            addEndnote();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return endnotePlc.isFlagSet(cp - anchorOffset);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            endnotePlc.advanceTo(newPosition - anchorOffset);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            endnotePlc.seek(newPosition - anchorOffset);
            }
        }

    /**
     * Advances with advanceToExact, and on positioning chooses the starting container with the
     * same group-of-six rule as addHeaderFooter, after skipping ranges that share the same start
     * offset.
     */
    class HeaderFooterTracker implements DocCallback
        {
        int anchorOffset;

        public HeaderFooterTracker(int anchorOffset)
            {
            this.anchorOffset = anchorOffset;
            }

        @Override
        public void onFinish()
            {
            addHeaderFooter();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return headerRangePlc.isFlagSet(cp - anchorOffset);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            headerRangePlc.advanceToExact(newPosition - anchorOffset);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            headerRangePlc.seek(newPosition - anchorOffset);
            int currentIndex = headerRangePlc.getCurrentIndex();
            while (true)
                {
                if (currentIndex + 1 < headerRangePlc.getLength())
                    if (headerRangePlc.getOffset(currentIndex + 1) == newPosition - anchorOffset)
                        {
                        ++currentIndex;
                        continue;
                        }
                break;
                }
            switch (currentIndex % 6)
                {
                case 0:
                case 1:
                case 4:
                    contentWriter = firstNotesContainer;
                    break;
                default:
                    contentWriter = secondNotesContainer;
                }
            }
        }

    /**
     * Walks whichever textbox table activeRangeTable holds for the current part.
     */
    class TextboxTracker implements DocCallback
        {
        int anchorOffset;

        public TextboxTracker(int anchorOffset)
            {
            this.anchorOffset = anchorOffset;
            }

        @Override
        public void onFinish()
            {
            addTextbox();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return activeRangeTable.isFlagSet(cp - anchorOffset);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            activeRangeTable.advanceTo(newPosition - anchorOffset);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            activeRangeTable.seek(newPosition - anchorOffset);
            }
        }

    public EscherRecordHolder readEscherRecords()
        {
        // Returns null when the FIB has no drawing table or reading it fails; drawingReader is
        // still created with that null holder.
        EscherRecordHolder holder = null;
        try
            {
            if (_fib.getFieldEnd50() > 0)
                {
                mainStream.seek(IOLEDataStream.SeekType.begin, _fib.getFieldStart50());
                // The limit confines the escher parser to this table and is removed in the finally
                // block even when parsing fails.
                mainStream.setLimit(mainStream.position() + _fib.getFieldEnd50());
                try
                    {
                    _graphicsCanNotBeLoaded = false;
                    holder = new EscherRecordHolder(mainStream, tableStream);
                    // The holder's group size raises _lastImageID so ids given to new images stay
                    // above it.
                    if (_lastImageID < holder.getGroupSize())
                        _lastImageID = holder.getGroupSize();
                    }
                catch (Throwable e)
                    {
                    // Any parsing failure sets _graphicsCanNotBeLoaded and leaves the holder null
                    // instead of stopping the import.
                    _graphicsCanNotBeLoaded = true;
                    e.printStackTrace();
                    }
                finally
                    {
                    mainStream.refreshLimit();
                    }
                }
            }
        catch (IOException e)
            {
            e.printStackTrace();
            assert false;
            }
        return holder;
        }

    public HashMap<Integer, DocWordArt> getWordArts()
        {
        return _wordArts;
        }

    /**
     * Reverse lookup by linear scan: returns the first key in the chosen map whose value equals
     * id, or null.
     */
    public TextboxInfo findTextboxKey(int id, boolean mainText)
        {
        HashMap<TextboxInfo, Integer> textboxKeys = mainText ? textboxKeysMain : textboxKeysNotes;
        if (textboxKeys != null)
            {
            for (Iterator<Map.Entry<TextboxInfo, Integer>> iterator = textboxKeys.entrySet().iterator(); iterator.hasNext(); )
                {
                Map.Entry<TextboxInfo, Integer> entry = iterator.next();
                if (entry.getValue().intValue() == id)
                    return entry.getKey();
                }
            }
        return null;
        }

    /**
     * Shape 0 of the drawing reader; null when no escher data was loaded.
     */
    public Shape getMainShape()
        {
        if (escherHolder != null && drawingReader != null)
            return (Shape) drawingReader.getShape(0);
        else
            return null;
        }

    /**
     * Unlike the other trackers it works in absolute positions, and isFlagSet ignores its argument
     * and checks the reader's current position in paragraphRuns.
     */
    class SectionTracker implements DocCallback
        {
        @Override
        public void onFinish()
            {
            finishSection();
            }

        @Override
        public boolean isFlagSet(int cp)
            {
            return paragraphRuns.isCurrent(textReader.characterPosition);
            }

        @Override
        public void onRangeStart(int newPosition)
            {
            paragraphRuns.advanceTo(newPosition);
            }

        @Override
        public void onRangeEnd(int newPosition)
            {
            paragraphRuns.seek(newPosition);
            }
        }
    }

/*
 * Serializes the in-memory word document into a compound file with WordDocument, 1Table and Data
 * streams, encrypting them when a password is set. doExport writes a placeholder FIB, then appends
 * each story through one DocBlockWriter: main text, footnotes, separator and per-section stories,
 * comments, endnotes and two shape-text stories. writeRange walks paragraph, span and table runs
 * while emitMarkersAt merges field, comment and bookmark events from iterator cursors, collecting
 * positions on the instance. writeFibTables then writes those tables into 1Table, recording each
 * offset and size in the FIB, which is rewritten at offset 0. Per-story state must be set before
 * every writeRange.
 */
package com.fenlerel.office.word.convert.doc;

import android.util.Log;
import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.crypto.CryptoApiCipher;
import com.fenlerel.office.crypto.CryptoApiEncryptor;
import com.fenlerel.office.crypto.CryptoApiHeader;
import com.fenlerel.office.crypto.Rc4Encryptor;
import com.fenlerel.office.crypto.Rc4Header;
import com.fenlerel.office.crypto.StreamCipher;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.Importer;
import com.fenlerel.office.word.convert.OutputSink;
import com.fenlerel.office.word.convert.ProgressExporter;
import com.fenlerel.office.word.convert.doc.escher.document.EscherDocumentWriter;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtInlineSpContainer;
import com.fenlerel.office.word.convert.doc.model.CharEndRecord;
import com.fenlerel.office.word.convert.doc.model.DocumentProperties;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.convert.doc.model.FixedSizeRecord;
import com.fenlerel.office.word.convert.doc.model.FontInfoRecord;
import com.fenlerel.office.word.convert.doc.model.FontTableIo;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.MFPF;
import com.fenlerel.office.word.convert.doc.model.NamedRange;
import com.fenlerel.office.word.convert.doc.model.OffsetList;
import com.fenlerel.office.word.convert.doc.model.PICF;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.model.PICMID;
import com.fenlerel.office.word.convert.doc.model.PositionRecord;
import com.fenlerel.office.word.convert.doc.model.PropertyRecordTable;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.doc.model.ShortPropertyRecord;
import com.fenlerel.office.word.convert.doc.model.ShortRecordTable;
import com.fenlerel.office.word.convert.doc.model.SizedShortRecord;
import com.fenlerel.office.word.convert.doc.model.SpaList;
import com.fenlerel.office.word.convert.doc.model.StringTable;
import com.fenlerel.office.word.convert.doc.model.StringTable2;
import com.fenlerel.office.word.convert.doc.model.StringTableWriter;
import com.fenlerel.office.word.convert.doc.model.TableFormatRecord;
import com.fenlerel.office.word.convert.doc.model.TextboxInfo;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ExtendedIterator;
import com.fenlerel.office.word.documentModel.implementation.IndexedIterator;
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
import com.fenlerel.office.word.fields.HyperlinkFieldParser;
import com.fenlerel.olewriter.OLEOutputFile;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import org.apache.poi.POIException;
import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

/**
 * Exports Word document model to a Word file.
 */
public class DocExporter extends ProgressExporter
{
    /**
     * Table stream named "1Table"; writeFibTables fills it from offset 0 after all text is
     * written, and each block's offset is read from its position().
     */
    OLEOutputStream2 tableStream;

    /**
     * Single writer shared by every story; its getCharCount() is the global character position
     * from which all recorded offsets in this class are derived.
     */
    DocBlockWriter contentWriter;
    /**
     * Built from the document and the style map; supplies the list blocks written by
     * writeSectionTables and is handed to the StyleSheet and the DocBlockWriter.
     */
    ListTable sectionWriter;
    StyleSheet docStructure;

    /**
     * Kept equal to the size of tableStack: writeRange increments it on each push and decrements
     * it on each pop.
     */
    int tableDepth;
    /**
     * Target list for addDescriptor; every story writer assigns it before writing so that field
     * markers land in that story's list.
     */
    ArrayList<DescriptorEntry> currentEntries;
    /**
     * Receives relativeHeight-to-spid pairs in writeVectorGraphic; writeMainText points it at
     * headerShapeIds and writeFieldTable at textboxShapeIds.
     */
    SparseIntArray shapeIdMap;
    int sectionCount;
    /**
     * Set by recordCommentEnd and cleared by closeAnnotation; while true, writeRange emits comment
     * reference characters and closes open comments.
     */
    boolean inAnnotation;
    /**
     * True only inside the loop of writeComments, where it stops writeRange from closing comments
     * after each character.
     */
    boolean annotationPass;

    OLEOutputStream2 wordDocStream;
    OLEOutputStream2 dataStream;

    DocImporter importer;
    /**
     * Largest image id in use; writeDrawing takes the next value for each image whose source is
     * not a DocImage, DocDrawing or DocOLEImage.
     */
    int _lastImageID;
    /**
     * Taken from the importer; stays null without one, in which case WordArt shapes write nothing
     * in writeRange.
     */
    HashMap<Integer, DocWordArt> _wordArts;

    /**
     * Offsets of each comment inside the comment story, filled by writeComments and written by
     * writeCommentTables.
     */
    OffsetList annotationTable;
    /**
     * Created in writeHeaders and writeTextboxes only when their navigator has ranges; null
     * otherwise, which doExport and writeTextboxTables check before use.
     */
    PropertyRecordTable headerRefs;
    PropertyRecordTable textboxRefs;
    ShortRecordTable headerRefTable;
    ShortRecordTable textboxRefTable;
    /**
     * Anchor list for shapes of the story being written; null outside writeMainText and
     * writeFieldTable, which makes writeRange skip vector graphics and writeDrawing skip
     * DocDrawing shapes.
     */
    SpaList activeGraphicStream;
    // If set, processing main document text and range processor tracks section properties
    boolean trackSections;
    /**
     * Collects shapes and anchors while text is written; writeDrawingTables serializes it after
     * all text.
     */
    EscherDocumentWriter escherWriter;
    /**
     * Result of writeMarkers; null when no footnote was referenced, so its table and its terminal
     * entry in doExport are skipped.
     */
    SizedShortRecord footnoteRefs;
    OffsetList footnoteTable;
    OffsetList endnoteTable;
    SizedShortRecord endnoteRefs;

    /**
     * Three cursors over field, annotation and bookmark runs. Each position field holds charOffset
     * plus the iterator's relative position of the pending run, or Integer.MAX_VALUE once
     * exhausted so it no longer matches.
     */
    IndexedIterator<ElementProperties> startRuns;
    ExtendedIterator<ElementProperties> startRun;
    int startPos;
    IndexedIterator<ElementProperties> fieldRuns;
    ExtendedIterator<ElementProperties> fieldRun;
    int fieldPos;
    IndexedIterator<ElementProperties> endRuns;
    ExtendedIterator<ElementProperties> endRun;
    int endPos;
    /**
     * Combined length of the ranges before the current one in its navigator; emitMarkersAt
     * compares cursor positions with charOffset + pos.
     */
    int charOffset;
    /**
     * Global character count where the current story begins; descriptors and shape anchors store
     * positions relative to it.
     */
    int storyStart;
    /**
     * Main text length, used only as the progress denominator in writeRange.
     */
    int documentLength;
    /**
     * Receives a copy of the last paragraph properties of each main-text section and formats the
     * final paragraph mark written in doExport.
     */
    ParagraphProperties defaultParagraph;
    /**
     * Number of fields begun but not ended; when above 1 at an end, the end descriptor gets flag
     * bit 64, and doExport asserts it is back to 0.
     */
    int openFieldDepth = 0;
    /**
     * At most one of encryptionInfo and encryptedDocument is set during an export; encryptionSize
     * is the byte count of the header at the start of the table stream, 52 for the RC4 header or
     * the CryptoApi header's own size.
     */
    private Rc4Header encryptionInfo = null;
    private CryptoApiHeader encryptedDocument = null;
    private int encryptionSize = 52;
    BitmapProvider imageLoader;
    FileInformationBlock _fib;
    DocumentProperties _dop;
    /**
     * One TableState per open nested table, innermost on top.
     */
    Stack<TableState> tableStack;

    /**
     * Reference positions of footnotes or endnotes.
     */
    static class MarkerList
    {
        /**
         * Parallel lists read by the same index: starts holds the global position of the run's
         * last written character, ends the note range index, and flags whether the run wrote no
         * reference character.
         */
        IntArrayList starts;
        IntArrayList ends;
        ArrayList<Boolean> flags;

        public MarkerList()
        {
            starts = new IntArrayList();
            ends = new IntArrayList();
            flags = new ArrayList<Boolean>();
        }

        /**
         * All three lists grow together, so size(), taken from starts, is valid for each.
         */
        public void add(int start, int end, boolean flag)
        {
            starts.add(start);
            ends.add(end);
            flags.add(flag);
        }

        public int getStart(int index)
        {
            return starts.get(index);
        }

        public int getEnd(int index)
        {
            return ends.get(index);
        }

        public boolean getFlag(int index)
        {
            return flags.get(index);
        }

        public int size()
        {
            return starts.size();
        }
    }
    /**
     * Footnote references collected by writeRange from runs with FOOTNOTE_ID; endMarks holds the
     * same for ENDNOTE_ID.
     */
    MarkerList startMarks;
    MarkerList endMarks;
    /**
     * Story offsets built by writeFieldTable and written as 4-byte integers by writeOffsetTable.
     */
    IntArrayList offsetList;
    /**
     * Field descriptor lists, one per story; writeStoryEntries writes each non-empty one at its
     * own FIB field pair.
     */
    ArrayList<DescriptorEntry> mainStoryEntries;
    ArrayList<DescriptorEntry> footnoteEntries;
    ArrayList<DescriptorEntry> endnoteEntries;
    ArrayList<DescriptorEntry> commentEntries;
    ArrayList<DescriptorEntry> textboxEntries;
    ArrayList<DescriptorEntry> headerEntries;
    ArrayList<DescriptorEntry> headerTextboxEntries;
    /**
     * writeHeaders passes headerShapeIds and writeTextboxes passes textboxShapeIds; writeStory
     * compares the map with headerShapeIds to pick the flag for findTextboxKey.
     */
    SparseIntArray headerShapeIds;
    SparseIntArray textboxShapeIds;
    /**
     * Start positions with one CharEndRecord each, names in the same order, and end positions;
     * doExport appends the final character count to the starts and ends.
     */
    FixedSizeRecord bookmarkStarts;
    StringTable2 bookmarkNames;
    TableFormatRecord bookmarkEnds;
    /**
     * Bookmarks started but not ended, keyed by their properties; the value is the index later
     * passed to bookmarkStarts.setItem.
     */
    HashMap<ElementProperties, Integer> openBookmarks;

    // A comment start/end pair
    static class CommentRange
    {
        /**
         * Global character count when the comment start marker was met; _end holds the same at its
         * end marker, and equal values mark a comment without a reference range.
         */
        int _start;
        int _end;
        /**
         * Position of the last character written when the comment was closed, normally its 0x5
         * reference character.
         */
        int markEnd;
        /**
         * Range index of the comment text in the comments navigator, taken from property 1300.
         */
        int paragraphIndex;
        /**
         * Index returned by authorTable.addString; stays 0 when the comment has no author
         * property.
         */
        int authorIndex;
        String initials;
    }

    /**
     * Comments in the order their start markers were met; writeComments writes their texts in this
     * order and writeCommentTables numbers them from 1 by it.
     */
    ArrayList<CommentRange> comments;
    HashMap<ElementProperties, CommentRange> commentByProps;
    /**
     * Comments whose end marker was met but that closeAnnotation has not yet closed.
     */
    Stack<CommentRange> openComments;
    /**
     * One entry per main-text section, in order; writeTableBorder reads them by section index.
     */
    ArrayList<ElementProperties> sectionProps;
    /**
     * Images written to the Data stream, keyed by their model source; restoreImages swaps each
     * key's image for the written copy.
     */
    HashMap<IImageSource, DocImage> imagesBySource;
    StringTable authorTable;
    SpaList mainShapeAnchors;
    SpaList headerShapeAnchors;

    /**
     * Sets up the collections that accumulate export state; doExport does not clear them, so one
     * instance holds the state of one export. The image loader must be non-null.
     */
    public DocExporter(BitmapProvider imageLoader)
    {
        assert imageLoader != null;
        this.imageLoader = imageLoader;
        tableStack = new Stack<TableState>();
        startMarks = new MarkerList();
        endMarks = new MarkerList();
        offsetList = new IntArrayList();
        mainStoryEntries = new ArrayList<DescriptorEntry>();
        footnoteEntries = new ArrayList<DescriptorEntry>();
        endnoteEntries = new ArrayList<DescriptorEntry>();
        commentEntries = new ArrayList<DescriptorEntry>();
        textboxEntries = new ArrayList<DescriptorEntry>();
        headerEntries = new ArrayList<DescriptorEntry>();
        headerTextboxEntries = new ArrayList<DescriptorEntry>();
        headerShapeIds = new SparseIntArray();
        textboxShapeIds = new SparseIntArray();
        bookmarkStarts = new FixedSizeRecord();
        bookmarkNames = new StringTable2();
        bookmarkEnds = new TableFormatRecord();
        openBookmarks = new HashMap<ElementProperties, Integer>();
        comments = new ArrayList<CommentRange>();
        commentByProps = new HashMap<ElementProperties, CommentRange>();
        openComments = new Stack<CommentRange>();
        sectionProps = new ArrayList<ElementProperties>();
        imagesBySource = new HashMap<IImageSource, DocImage>();
        authorTable = new StringTable();
        mainShapeAnchors = new SpaList();
        headerShapeAnchors = new SpaList();
    }

    /**
     * Runs the whole export; the OLE file is closed in the finally block whether the steps finish
     * or throw, and progress moves from 800 to 1000 between stories.
     */
    @Override
    protected void doExport()
    {
        final OLEOutputFile oleFile = new OLEOutputFile(outputFile.getPath());
        try
        {
        // forward is true only when the source is a DocImporter whose file reports isRc4Encrypted;
        // with a password it selects the CryptoApi cipher instead of the RC4 one.
        boolean forward = false;
        if (target != null && target instanceof DocImporter)
        {
            importer = (DocImporter) target;
            forward = importer.getOleFile().isRc4Encrypted();
        }
        // Without a password the three streams are plain and the FIB is not flagged as encrypted.
        String password = _wordDocument.getPassword();
        if (password == null)
        {
            encryptionInfo = null;
            encryptedDocument = null;
            tableStream = new OLEOutputStream2(oleFile.createStream("1Table"));
            wordDocStream = new OLEOutputStream2(oleFile.createStream("WordDocument"));
            dataStream = new OLEOutputStream2(oleFile.createStream("Data"));
        }
        else
        {
            StreamCipher streamSource;
            if (forward)
            {
                final CryptoApiEncryptor.Session enc = CryptoApiEncryptor.create(password);
                encryptedDocument = enc.getHeader();
                encryptionSize = encryptedDocument.getSize();
                streamSource = new CryptoApiCipher(enc.getKey());
            }
            else
            {
                encryptionInfo = new Rc4Header();
                streamSource = new Rc4Encryptor(password, encryptionInfo).createCipher();
            }
            // All three streams share one cipher; the last argument differs per stream:
            // encryptionSize for the table stream, whose first bytes writeEncryptionHeader fills,
            // 68 for WordDocument and 0 for Data.
            tableStream = new SectorOutputStream(oleFile.createStream("1Table"),
                    streamSource, encryptionSize);
            wordDocStream = new SectorOutputStream(oleFile.createStream("WordDocument"),
                    streamSource, 68);
            dataStream = new SectorOutputStream(oleFile.createStream("Data"),
                    streamSource, 0);
        }
            escherWriter = new EscherDocumentWriter(_wordDocument, imageLoader);
            // With an importer, the last image id and WordArt data come from the source; otherwise
            // the highest getFormat() value among DocImage sources seeds _lastImageID, so new
            // images get larger ids, and each image is released after the check.
            if (importer != null)
            {
                _lastImageID = importer.getLastImageId();
                _wordArts = importer.getWordArts();
            }
            else
            {
                for (int i = 0; i < _wordDocument.getImageCount(); i++)
                {
                    ReplaceableImageSource rImS = (ReplaceableImageSource) _wordDocument.getImageSource(i);
                    IImageSource is = rImS.getSource();
                    if (is instanceof DocImage)
                    {
                        final int id = ((DocImage) is).getFormat();
                        if (id > _lastImageID)
                            _lastImageID = id;
                    }
                    _wordDocument.releaseImage(i);
                }
            }
            advanceProgress(800);
            _fib = new FileInformationBlock(FIBAbstractType.WordVersion.word2003);
            _fib.fillDefaults();
            _dop = new DocumentProperties();
            // Fill document properties
            ElementProperties dp = _wordDocument.getDocumentProperties();
            // Property 604 of the document properties sets the glossary flag, false when absent.
            if (dp != null)
                _dop.setGlossaryDocument(dp.getBooleanProperty(604, false));
            if (encryptionInfo != null || encryptedDocument != null)
            {
                _fib.setEncrypted(true);
                _fib.setEncryptionHeaderSize(encryptionSize);
            }
            // Placeholder write that reserves the FIB's bytes at the start of WordDocument; the
            // same object is written again over them at the end, once all fields are set.
            _fib.write(wordDocStream);
            int pos;
            // The style map must exist before ListTable and DocBlockWriter read it, and the list
            // table is attached to the StyleSheet before writeDocumentTable writes it.
            docStructure = new StyleSheet(_wordDocument.getStyles());
            sectionWriter = new ListTable(_wordDocument, docStructure.styleMap);
            docStructure.setListTable(sectionWriter);
            contentWriter = new DocBlockWriter(
                    wordDocStream, dataStream,
                    docStructure.styleMap,
                    _wordDocument.getStyles(),
                    sectionWriter);
            contentWriter.init();
            // Number of currently open nested tables
            tableDepth = 0;
            // Write content
            pos = writeMainText(); // main text
            advanceProgress(830);
            // Story order fixes each story's character range; later tables store offsets relative
            // to their story's start, and each story length goes to its own FIB long: footnotes 4,
            // field table 5, comments 7, endnotes 8, the two shape stories 9 and 10.
            writeFootnotes(); // footnotes
            advanceProgress(860);
            writeFieldTable();
            advanceProgress(890);
            writeComments(); // comments
            advanceProgress(920);
            writeEndnotes(); // endnotes
            writeHeaders();
            writeTextboxes();
            // Final paragraph mark after all stories, formatted from defaultParagraph, which
            // writeMainText filled from the last section's final paragraph.
            contentWriter.writeChar('\r');
            contentWriter.writeParaProps(new SpanProperties(), false);
            if (defaultParagraph != null)
                contentWriter.writeCharRun(defaultParagraph, 0);
            else
                contentWriter.writeCharRun(new ParagraphProperties(), 0);
            contentWriter.finish();
            // Every position table ends with an entry at the final character count; these are
            // added only after the last character is written so the terminal value covers all
            // stories.
            if (footnoteRefs != null)
            {
                footnoteRefs.addIndex(contentWriter.getCharCount());
            }
            if (endnoteRefs != null)
            {
                endnoteRefs.addIndex(contentWriter.getCharCount());
            }
            contentWriter.pageIndexer.addIndex(contentWriter.getCharCount()); // add last piece
            bookmarkStarts.add(contentWriter.getCharCount());
            bookmarkEnds.add(contentWriter.getCharCount());
            mainShapeAnchors.add(contentWriter.getCharCount());
            headerShapeAnchors.add(contentWriter.getCharCount());
            if (headerRefs != null)
            {
                headerRefs.add(contentWriter.getCharCount());
            }
            if (textboxRefs != null)
            {
                textboxRefs.add(contentWriter.getCharCount());
            }
            if (headerRefTable != null)
            {
                headerRefTable.add(contentWriter.getCharCount());
            }
            if (textboxRefTable != null)
            {
                textboxRefTable.add(contentWriter.getCharCount());
            }
            // All fields, comments and tables opened during writing must be closed by now.
            assert openFieldDepth == 0;
            assert openComments.isEmpty();
            assert tableStack.isEmpty();

            advanceProgress(999);

            // write FIB tables
            writeFibTables();

            // rewrite fib
            wordDocStream.seek(OLEOutputStream2.SeekType.END, 0);

            // Long0 gets the WordDocument stream size, read by seeking to its end.
            _fib.setLong0((int) wordDocStream.position());
            _fib.setLong3(pos);
            // Appends 1024 zero bytes to the end of the Data stream.
            byte[] buffer = new byte[1024];
            dataStream.seek(OLEOutputStream2.SeekType.END, 0);
            dataStream.write(buffer);
            // Second FIB write, over the placeholder, now carrying all offsets and sizes set by
            // writeFibTables.
            wordDocStream.seek(OLEOutputStream2.SeekType.BEGIN, 0);
            _fib.write(wordDocStream);
            registerStreams(oleFile);  // Copy original streams to new file
            reportProgress(1000);
        } finally
        {
            oleFile.close();
        }
    }

    /**
     * Copies every entry of the source compound file except both table streams, WordDocument and
     * Data, which this export wrote itself; does nothing without an importer.
     */
    private void registerStreams(OLEOutputFile oleFile)
    {
        if (importer != null)
        {
            WordDocumentReader reader = importer.getOleFile();
            HashSet<String> ignores = new HashSet<String>();
            ignores.add("0Table");
            ignores.add("1Table");
            ignores.add("WordDocument");
            ignores.add("Data");
            reader.copyEntries(oleFile, ignores);
        }
    }

    /**
     * Re-reads the file just written, using the document's password, and replaces each image
     * source found in imagesBySource with its DocImage after applying the new Data stream; other
     * sources are only released. A rejected password becomes FileCorruptedException, a
     * POIException returns with no change, and any other throwable is rethrown unchecked.
     */
    @Override
    public void restoreImages(File imageFile)
    {
        try
        {
            final RandomAccessFile raf = new RandomAccessFile(imageFile, "r");
            final DocumentStream dataStream;
            try
            {
                final WordDocumentReader oleFile = new WordDocumentReader(raf);
                try
                {
                    oleFile.setPassword(_wordDocument.getPassword());
                } catch (PasswordInvalidException e)
                {
                    // Should never happen.
                    assert false;
                    throw new FileCorruptedException();
                }
                dataStream = oleFile.getDataStream();
            } catch (POIException e)
            {
                assert false;
                return;
            }
            for (int i = 0; i < _wordDocument.getImageCount(); i++)
            {
                IImageSource imS = _wordDocument.getImageSource(i);
                DocImage docImage = imagesBySource.get(imS);
                if (docImage != null)
                {
                    docImage.applyDrawingData(dataStream);
                    _wordDocument.releaseImage(i);
                    _wordDocument.setImageSource(i, docImage);
                }
                else
                {
                    _wordDocument.releaseImage(i);
                }
            }
        } catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Accepts an Importer sink only when its progress value equals getVersion(), and any
     * DocImageRestorer sink.
     */
    @Override
    public boolean startExport(OutputSink outputSink)
    {
        return
                outputSink instanceof Importer ?
                        ((Importer) outputSink).getProgressValue() == getVersion() :
                        outputSink instanceof DocImageRestorer;
    }

    /**
     * Constant 1, compared with the importer's progress value in startExport.
     */
    public int getVersion()
    {
        return 1;
    }

    /**
     * Each writer below stores its block's start, tableStream.position(), with setFieldStartN and
     * its byte count with setFieldEndN, so the offsets follow the order of these calls; the
     * encryption header comes first, at offset 0.
     */
    private void writeFibTables()
    {
        tableStream.seek(OLEOutputStream2.SeekType.BEGIN, 0);

        // Write encryption header
        writeEncryptionHeader();
        writeDocumentTable();
        writeFootnoteRefs();
        writeFormattingTables();
        writeOffsetTable();
        writeParagraphProps();
        writeTableProps();
        writeEndnoteRefs();
        writeFileTableStyles();
        writeStoryEntries();
        // bookmarks
        writeBookmarkTables();
        writeFormatFlags();
        writeDocumentSettings();
        // Document properties
        writeDocumentProperties();
        writeFontTable();
        writeStyles();
        writeCommentTables();
        writeSectionTables();
        writeFontNames();
        writeListFormats();
        writeListOverrides();
        writeDrawingTables();
        writeTextboxTables();
    }

    private void writeEncryptionHeader()
    {
        // Writes exactly encryptionSize bytes: the RC4 header is serialized into a buffer of that
        // size, and the CryptoApi header into an array whose size set encryptionSize in doExport.
        // Nothing is written without a password.
        byte[] buffer = null;
        if (encryptionInfo != null)
        {
            buffer = new byte[encryptionSize];
            encryptionInfo.write(buffer, 0);
        }
        else
        if (encryptedDocument != null)
        {
            final ByteArrayOutputStream bbos = new ByteArrayOutputStream();
            encryptedDocument.write(bbos);
            buffer = bbos.toByteArray();
        }

        if (buffer != null)
            tableStream.write(buffer, 0, encryptionSize);
    }

    /**
     * Writes the three list blocks back to back, only when the list table has abstract lists; each
     * write returns its byte count.
     */
    private void writeSectionTables()
    {
        if (sectionWriter.getAbstractListCount() > 0)
        {
            _fib.setFieldStart73((int) tableStream.position());
            int size = sectionWriter.writeAbstractLists(tableStream);
            _fib.setFieldEnd73(size);
            _fib.setFieldStart74((int) tableStream.position());
            size = sectionWriter.writeListOverrides(tableStream);
            _fib.setFieldEnd74(size);
            _fib.setFieldStart91((int) tableStream.position());
            size = sectionWriter.writeListPlaceholder(tableStream);
            _fib.setFieldEnd91(size);
        }
    }

    /**
     * Builds the comment tables from comments in their stored order; a comment whose start equals
     * its end gets an author entry with end -1 but no position or mark entry, while referenced
     * comments are counted by refCount and their marks sorted by end position.
     */
    private void writeCommentTables()
    {
        if (!comments.isEmpty())
        {
            // Write annotation positions
            FontInfoRecord annotationAuthors = new FontInfoRecord();
            PositionRecord annotationPositions = new PositionRecord();
            OffsetList annotationMarks = new OffsetList(); // array of offsets for comments
            IndexedValue[] markers = new IndexedValue[comments.size()];
            int refCount = 0;
            for (int i = 0; i < comments.size(); i++)
            {
                CommentRange range = comments.get(i);
                // Each comment contributes its markEnd and a NamedRange holding the initials or
                // "AUTH", the author index as start, and its 1-based number or -1 as end.
                annotationAuthors.add(range.markEnd);
                NamedRange nameRange = new NamedRange();
                if (range.initials != null)
                {
                    nameRange.name = range.initials;
                }
                else
                {
                    nameRange.name = "AUTH"; // Use default string
                }
                if (range._start == range._end)
                {
                    // Range does not have a reference in text (collapsed or
                    // detached comment)
                    nameRange.end = -1;
                }
                else
                {
                    nameRange.end = i + 1; // Range reference end of comment text
                }
                nameRange.start = range.authorIndex;
                annotationAuthors.addItem(nameRange);
                // Only referenced comments get a start position, with a placeholder index that the
                // sorting loop below fills in.
                if (range._start != range._end)
                {
                    annotationPositions.add(range._start);
                    annotationPositions.addPosition(0);
                    markers[refCount] = new IndexedValue(refCount, range._end);
                    refCount++;  // Track number of comments with references.
                }
            }
            // Finish file marks with document end marker
            annotationPositions.add(contentWriter.getCharCount());
            annotationAuthors.add(contentWriter.getCharCount());
            // Write sorted marks
            Arrays.sort(markers, 0, refCount, new ValueComparator());
            // Sorting by end links each start entry to its mark. Example: referenced comments 0
            // and 1 ending at 50 and 20 sort to (1,20),(0,50), so marks are 20, 50 and start
            // entries 0 and 1 get 1 and 0.
            for (int i = 0; i < refCount; i++)
            {
                annotationMarks.add(markers[i]._value);
                // Setup mark index for matching position
                annotationPositions.setPositionAt(markers[i]._index, i);
            }
            // Finish block with content end
            annotationMarks.add(contentWriter.getCharCount());
            int size;
            _fib.setFieldStart5((int) tableStream.position());
            size = annotationTable.write(tableStream);
            _fib.setFieldEnd5(size);
            _fib.setFieldStart4((int) tableStream.position());
            size = annotationAuthors.write(tableStream);
            _fib.setFieldEnd4(size);
            _fib.setFieldStart42((int) tableStream.position());
            size = annotationPositions.write(tableStream);
            _fib.setFieldEnd42(size);
            _fib.setFieldStart43((int) tableStream.position());
            size = annotationMarks.write(tableStream);
            _fib.setFieldEnd43(size);
            writeAuthorTable();
            _fib.setFieldStart37((int) tableStream.position());
            // Hand-built block for field pair 37: three shorts (-1, refCount, 10), then 12 bytes
            // per referenced comment holding 0, 0x100, its 1-based number and -1; two referenced
            // comments give 6 + 24 = 30 bytes.
            tableStream.writeShort((short) -1);
            tableStream.writeShort((short) refCount);
            tableStream.writeShort((short) 10);

            size = 2 * 3; // Base record size
            for (int i = 0; i < comments.size(); i++)
            {
                CommentRange range = comments.get(i);
                if (range._start != range._end)
                {
                    size += 3 * 4;
                    tableStream.writeShort((short) 0);
                    tableStream.writeShort((short) 0x100);
                    tableStream.writeInt(i + 1);
                    tableStream.writeInt(-1);
                }
            }
            _fib.setFieldEnd37(size);
        }
    }

    /**
     * Anchor lists are written only when non-empty; the Escher data is always written, and its
     * writer receives both the table stream and the WordDocument stream.
     */
    private void writeDrawingTables()
    {
        // Save filled shape anchors
        if (mainShapeAnchors.getLength() > 0 ||
            headerShapeAnchors.getLength() > 0)
        {
            int size;
            if (mainShapeAnchors.getLength() > 0)
            {
                _fib.setFieldStart40((int) tableStream.position());
                size = mainShapeAnchors.write(tableStream);
                _fib.setFieldEnd40(size);
            }
            if (headerShapeAnchors.getLength() > 0)
            {
                _fib.setFieldStart41((int) tableStream.position());
                size = headerShapeAnchors.write(tableStream);
                _fib.setFieldEnd41(size);
            }
        }
        // Save escher data
        _fib.setFieldStart50((int) tableStream.position());
        int size = escherWriter.toEscherRecords().write(tableStream, wordDocStream);
        _fib.setFieldEnd50(size);
    }

    private void writeAuthorTable()
    {
        if (authorTable.size() > 0)
        {
            _fib.setFieldStart36((int) tableStream.position());
            int size = authorTable.write(tableStream);
            _fib.setFieldEnd36(size);
        }
    }

    /**
     * Requires every bookmark to be closed. Starts and ends are written only when names exist;
     * their terminal entries come from doExport.
     */
    private void writeBookmarkTables()
    {
        assert openBookmarks.isEmpty();
        int size;
        if (bookmarkNames.getLength() > 0)
        {
            _fib.setFieldStart21((int) tableStream.position());
            size = bookmarkNames.write(tableStream);
            _fib.setFieldEnd21(size);
            _fib.setFieldStart22((int) tableStream.position());
            size = bookmarkStarts.write(tableStream);
            _fib.setFieldEnd22(size);
            _fib.setFieldStart23((int) tableStream.position());
            size = bookmarkEnds.write(tableStream);
            _fib.setFieldEnd23(size);
        }
    }

    /**
     * Writes each story's descriptor list at its own field pair; an empty list leaves its fields
     * unset.
     */
    private void writeStoryEntries()
    {
        if (!mainStoryEntries.isEmpty())
        {
            _fib.setFieldStart16((int) tableStream.position());
            int size = writeEntries(mainStoryEntries);
            _fib.setFieldEnd16(size);
        }
        if (!footnoteEntries.isEmpty())
        {
            _fib.setFieldStart18((int) tableStream.position());
            int size = writeEntries(footnoteEntries);
            _fib.setFieldEnd18(size);
        }
        if (!endnoteEntries.isEmpty())
        {
            _fib.setFieldStart48((int) tableStream.position());
            int size = writeEntries(endnoteEntries);
            _fib.setFieldEnd48(size);
        }
        if (!commentEntries.isEmpty())
        {
            _fib.setFieldStart19((int) tableStream.position());
            int size = writeEntries(commentEntries);
            _fib.setFieldEnd19(size);
        }
        if (!textboxEntries.isEmpty())
        {
            _fib.setFieldStart17((int) tableStream.position());
            int size = writeEntries(textboxEntries);
            _fib.setFieldEnd17(size);
        }
        if (!headerEntries.isEmpty())
        {
            _fib.setFieldStart57((int) tableStream.position());
            int size = writeEntries(headerEntries);
            _fib.setFieldEnd57(size);
        }
        if (!headerTextboxEntries.isEmpty())
        {
            _fib.setFieldStart59((int) tableStream.position());
            int size = writeEntries(headerTextboxEntries);
            _fib.setFieldEnd59(size);
        }
    }

    /**
     * Writes N story-relative positions plus a closing int equal to the final global character
     * count, then N type/value byte pairs; the returned size is 4(N+1) + 2N = 6N + 4, so three
     * entries take 22 bytes.
     */
    private int writeEntries(ArrayList<DescriptorEntry> entries)
    {
        int index;
        for (index = 0; index < entries.size(); index++)
            tableStream.writeInt(entries.get(index).position);

        tableStream.writeInt(contentWriter.getCharCount());

        for (index = 0; index < entries.size(); index++)
        {
            tableStream.writeByte(entries.get(index).typeCode);
            tableStream.writeByte(entries.get(index).typeValue);
        }
        return entries.size() * 6 + 4;
    }

    /**
     * Always written, at four bytes per entry; two sections give 8 + 12 = 20 entries and 80 bytes.
     */
    private void writeOffsetTable()
    {
        _fib.setFieldStart11((int) tableStream.position());
        for (int index = 0; index < offsetList.size(); index++)
        {
            tableStream.writeInt(offsetList.get(index));
        }
        _fib.setFieldEnd11(offsetList.size() * 4);
    }

    /**
     * footnoteTable is created in writeFootnotes even when no note is written, so it is written
     * whenever that method ran; the reference record only when writeMarkers returned one.
     */
    private void writeFootnoteRefs()
    {
        int size;
        if (footnoteRefs != null)
        {
            _fib.setFieldStart2((int) tableStream.position());
            size = footnoteRefs.write(tableStream);
            _fib.setFieldEnd2(size);
        }
        if (footnoteTable != null)
        {
            _fib.setFieldStart3((int) tableStream.position());
            size = footnoteTable.write(tableStream);
            _fib.setFieldEnd3(size);
        }
    }

    /**
     * Same pattern as writeFootnoteRefs for the endnote story, at field pairs 46 and 47.
     */
    private void writeEndnoteRefs()
    {
        int size;
        if (endnoteRefs != null)
        {
            _fib.setFieldStart46((int) tableStream.position());
            size = endnoteRefs.write(tableStream);
            _fib.setFieldEnd46(size);
        }
        if (endnoteTable != null)
        {
            _fib.setFieldStart47((int) tableStream.position());
            size = endnoteTable.write(tableStream);
            _fib.setFieldEnd47(size);
        }
    }

    /**
     * Each PropertyRecordTable is created together with its ShortRecordTable, so both of a pair
     * are written whenever the first exists.
     */
    private void writeTextboxTables()
    {
        int size;
        if (headerRefs != null)
        {
            _fib.setFieldStart56((int) tableStream.position());
            size = headerRefs.write(tableStream);
            _fib.setFieldEnd56(size);

            _fib.setFieldStart75((int) tableStream.position());
            size = headerRefTable.write(tableStream);
            _fib.setFieldEnd75(size);
        }
        if (textboxRefs != null)
        {
            _fib.setFieldStart58((int) tableStream.position());
            size = textboxRefs.write(tableStream);
            _fib.setFieldEnd58(size);

            _fib.setFieldStart76((int) tableStream.position());
            size = textboxRefTable.write(tableStream);
            _fib.setFieldEnd76(size);
        }
    }

    /**
     * Writes the DocBlockWriter's charPosMap as the block for field pair 33.
     */
    private void writeStyles()
    {
        _fib.setFieldStart33((int) tableStream.position());
        int size = contentWriter.charPosMap.write(tableStream);
        _fib.setFieldEnd33(size);
    }

    private void writeFontTable()
    {
        _fib.setFieldStart32((int) tableStream.position());
        int size = StringTableWriter.writeAssociatedStrings(tableStream, _wordDocument);
        _fib.setFieldEnd32(size);
    }

    private void writeDocumentProperties()
    {
        _fib.setFieldStart31((int) tableStream.position());
        int size = _dop.write(tableStream, _fib.getVersion());
        _fib.setFieldEnd31(size);
    }

    /**
     * Fixed two-byte block for field pair 24.
     */
    private void writeFormatFlags()
    {
        _fib.setFieldStart24((int) tableStream.position());
        tableStream.write(new byte[]{
            (byte) 0xff, (byte) 0x40});
        _fib.setFieldEnd24(2);
    }

    /**
     * Constant block for field pair 51; its length is recorded as the size.
     */
    private void writeFontNames()
    {
        final byte[] buffer = new byte[]{
            (byte) 0xff, (byte) 0xff, 0x01, 0x00, 0x00, 0x00, 0x07, 0x00,
            'U', 0x00, 'n', 0x00, 'k', 0x00, 'n', 0x00, 'o', 0x00, 'w', 0x00, 'n', 0x00
        };
        _fib.setFieldStart51((int) tableStream.position());
        tableStream.write(buffer);
        _fib.setFieldEnd51(buffer.length);
    }

    /**
     * Constant 36-byte block for field pair 30.
     */
    private void writeDocumentSettings()
    {
        final byte[] buffer = new byte[]{
            0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x78, (byte) 0xa6, 0x4e, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        _fib.setFieldStart30((int) tableStream.position());
        tableStream.write(buffer);
        _fib.setFieldEnd30(buffer.length);
    }

    /**
     * Constant 48-byte block for field pair 94.
     */
    private void writeListOverrides()
    {
        final byte[] buffer = new byte[]{
            (byte) 0xff, (byte) 0xff, 0x01, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, 0x00, 0x00,
            0x02, 0x00, (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x00, 0x00,
            (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x02, 0x00, (byte) 0xff, (byte) 0xff,
            0x00, 0x00, 0x00, 0x00
        };
        _fib.setFieldStart94((int) tableStream.position());
        tableStream.write(buffer);
        _fib.setFieldEnd94(buffer.length);
    }

    private void writeListFormats()
    {
        _fib.setFieldStart86((int) tableStream.position());
        int size = contentWriter.fibWriter.write(tableStream);
        _fib.setFieldEnd86(size);
    }

    private void writeParagraphProps()
    {
        _fib.setFieldStart12((int) tableStream.position());
        int size = contentWriter.charBinTable.write(tableStream);
        _fib.setFieldEnd12(size);
    }

    private void writeTableProps()
    {
        _fib.setFieldStart13((int) tableStream.position());
        int size = contentWriter.paraBinTable.write(tableStream);
        _fib.setFieldEnd13(size);
    }

    /**
     * pageIndexer already ends with the final character count added in doExport.
     */
    private void writeFormattingTables()
    {
        _fib.setFieldStart6((int) tableStream.position());
        int size = contentWriter.pageIndexer.write(tableStream);
        _fib.setFieldEnd6(size);
    }

    private void writeFileTableStyles()
    {
        _fib.setFieldStart15((int) tableStream.position());
        int size = FontTableIo.writeFonts(tableStream, _wordDocument);
        _fib.setFieldEnd15(size);
    }

    private void writeDocumentTable()
    {
        _fib.setFieldStart1((int) tableStream.position());
        int size = docStructure.write(tableStream, _wordDocument);
        _fib.setFieldEnd1(size);
    }

    /**
     * Writes the ranges of getHeaderTextboxes() as one story, with descriptors in
     * headerTextboxEntries and shape ids in textboxShapeIds, and the story length in long10.
     * getStartPos() serves as the range count, so zero skips the story and leaves textboxRefs
     * null.
     */
    private void writeTextboxes()
    {
        DocumentRangeNavigator doc = _wordDocument.getHeaderTextboxes();
        if (doc.getStartPos() != 0)
        {
            textboxRefs = new PropertyRecordTable();
            textboxRefTable = new ShortRecordTable();
            currentEntries = headerTextboxEntries;
            int start = contentWriter.getCharCount();
            writeStory(doc, textboxShapeIds, textboxRefs, textboxRefTable);
            _fib.setLong10(contentWriter.getCharCount() - start);
        }
    }

    /**
     * Same as writeTextboxes for the ranges of getTextboxes(), using headerRefs, headerEntries and
     * headerShapeIds with the length in long9; writeStory recognizes this call by shapeRefs ==
     * headerRefs.
     */
    private void writeHeaders()
    {
        DocumentRangeNavigator doc;
        doc = _wordDocument.getTextboxes();
        if (doc.getStartPos() != 0)
        {
            headerRefs = new PropertyRecordTable();
            headerRefTable = new ShortRecordTable();
            currentEntries = headerEntries;
            int start = contentWriter.getCharCount();
            writeStory(doc, headerShapeIds, headerRefs, headerRefTable);
            _fib.setLong9(contentWriter.getCharCount() - start);
        }
    }

    /**
     * Writes each range that has properties as one entry of a shape-text story, adding its
     * story-relative start to both tables before the text and its key and index after it; the
     * tables close with an offset, an empty TextboxInfo and -1, then a final paragraph mark.
     * Example: ranges writing 12 and 8 characters give offsets 0, 12 and a closing 20.
     */
    private void writeStory(
            DocumentRangeNavigator doc,
            SparseIntArray shapeIds,
            PropertyRecordTable shapeRefs,
            ShortRecordTable shapeRefTable)
    {
        // Requires at least one range.
        assert doc.getStartPos() > 0;
        storyStart = contentWriter.getCharCount(); // Start position of current range
        int fileStart = contentWriter.getCharCount(); // Start offset in file of current range
        charOffset = 0; // Range character offset
        for (int i = 0; i < doc.getStartPos(); i++)
        {
            DocumentRangeEditor header = doc.getRange(i);
            ElementProperties props = doc.getPropertiesAtPos(i);
            if (props != null)
            {
                // Property 1801, when set, is resolved by escherWriter to a shape id; otherwise
                // the id is looked up from the range itself and 1801 is read again from the same
                // navigator position.
                IntProperty prop = (IntProperty) props.getPropertyIfSet(1801);
                int shapeId;
                if (prop != null)
                {
                    shapeId = escherWriter.findShapeId(prop.getValue(), shapeRefs == headerRefs);
                }
                else
                {
                    shapeId = escherWriter.findTextboxShapeId(header, shapeRefs == headerRefs);
                    prop = (IntProperty) doc.getPropertiesAtPos(i).getPropertyIfSet(1801);
                }
                // The layout index is shapeRefs.getCount() before this range's offset is added.
                escherWriter.setShapeLayoutIndex(shapeRefs.getCount(), shapeId, shapeRefs == headerRefs);
                // The key built from the shape id is replaced by the imported file's key when the
                // id is -1, property 1801 is set and the source DocImporter has a key for it.
                TextboxInfo textboxKey = new TextboxInfo(shapeId);
                // Without a shape id, reuse the key of the imported document
                if (shapeId == -1 && prop != null && target != null &&
                        target instanceof DocImporter)
                {
                    TextboxInfo key = ((DocImporter) target).findTextboxKey(
                            prop.getValue(),
                            shapeIds == headerShapeIds);
                    if (key != null)
                        textboxKey = key;
                }
                shapeRefs.add(contentWriter.getCharCount() - fileStart);
                shapeRefTable.add(contentWriter.getCharCount() - fileStart);
                // Only the field iterator is attached; startRuns and endRuns are nulled so
                // advanceStartRun and advanceEndRun leave their cursors untouched for this range.
                fieldRuns = header.getFields();
                startRuns = null;
                endRuns = null;
                int docLength = header.getTextLength();
                advanceFieldRun(header);
                writeRange(header, 0, docLength, '\r', null);
                super.updateProgress(i, doc.getStartPos());
                throwIfCanceled();
                // Key and index are added after the text so each pairs with the offset added
                // before it.
                shapeRefs.addItem(textboxKey);
                shapeRefTable.addItem(new ShortPropertyRecord((short) i));
                // Move offset in document
                charOffset += doc.getRange(i).getTextLength();
            }
        }
        shapeRefs.add(contentWriter.getCharCount() - fileStart);
        shapeRefTable.add(contentWriter.getCharCount() - fileStart);
        // Add closing records
        shapeRefs.addItem(new TextboxInfo());
        shapeRefTable.addItem(new ShortPropertyRecord((short) -1));
        // Write terminal characters
        contentWriter.writeChar('\r');
        contentWriter.writeCharProps(null);
        contentWriter.writeCharRun(null, 0);
        // Each story writer calls this once it has written its last character.
        contentWriter.updateFileInfoBlock();
    }

    /**
     * Writes the endnotes referenced from endMarks as one story; storyStart is set first so field
     * descriptors are relative to this story, and the story length goes to long8.
     */
    private void writeEndnotes()
    {
        DocumentRangeNavigator endnotes = _wordDocument.getEndnotes();
        endnoteTable = new OffsetList();
        currentEntries = endnoteEntries;
        storyStart = contentWriter.getCharCount();
        int fileStart = contentWriter.getCharCount();
        endnoteRefs = writeMarkers(endnotes, endMarks, endnoteTable);
        _fib.setLong8(contentWriter.getCharCount() - fileStart);
    }

    /**
     * Writes the text of every recorded comment, each preceded by an 0x5 reference character, as
     * one story, and resolves author indices and initials. With no comments it returns before
     * writing anything, leaving annotationTable empty and long7 unset.
     */
    private void writeComments()
    {
        DocumentRangeNavigator comments = _wordDocument.getComments();
        annotationTable = new OffsetList();
        currentEntries = commentEntries;
        storyStart = contentWriter.getCharCount();
        int fileStart = contentWriter.getCharCount();
        int commentCount = this.comments.size();
        if (commentCount == 0)
            return;
        annotationPass = true;
        // Authors are deduplicated: the first comment by an author adds the string and later ones
        // reuse its index.
        HashMap<String, Integer> authorIndices = new HashMap<String, Integer>();
        // The table starts at 0 and gets the story offset after each comment, then one more after
        // the terminal mark; comments writing 10 and 6 characters give 0, 10, 16, 17.
        annotationTable.add(0);
        for (int i = 0; i < commentCount; i++)
        {
            CommentRange commentRef = this.comments.get(i);
            DocumentRangeEditor comment = comments.getRange(commentRef.paragraphIndex);
            ElementProperties props = comments.getPropertiesAtPos(commentRef.paragraphIndex);
            if (props != null)
            {
                // Find and remember comment author and initials
                StringProperty prop = (StringProperty) props.getPropertyIfSet(1400);
                if (prop != null)
                {
                    String author = prop.getValue();
                    Integer authorIndex = authorIndices.get(author);
                    if (authorIndex == null)
                    {
                        authorIndex = authorTable.addString(author);
                        authorIndices.put(author, authorIndex);
                    }
                    commentRef.authorIndex = authorIndex;
                }
                prop = (StringProperty) props.getPropertyIfSet(1401);
                if (prop != null)
                {
                    commentRef.initials = prop.getValue();
                }
            }
            // charOffset becomes the combined length of the ranges before this comment's range,
            // which emitMarkersAt adds to positions inside the range.
            int docLength = comment.getTextLength();
            charOffset = 0;
            for (int j = 0; j < commentRef.paragraphIndex; j++)
                charOffset += comments.getRange(j).getTextLength();
            fieldRuns = comment.getFields();
            startRuns = null;
            endRuns = null;
            advanceFieldRun(comment);
            // Write comment reference
            contentWriter.writeChar((char) 0x5);

            // hasRef is true for the reference character.
            contentWriter.writeParaProps(new SpanProperties(), true);
            writeRange(comment, 0, docLength, '\r', null);
            super.updateProgress(i, this.comments.size());
            throwIfCanceled();
            // Update annotation reference table
            annotationTable.add(contentWriter.getCharCount() - fileStart);
        }
        // Write terminal characters
        contentWriter.writeChar('\r');
        contentWriter.writeCharProps(null);
        contentWriter.writeCharRun(null, 0);
        annotationTable.add(contentWriter.getCharCount() - fileStart);
        contentWriter.updateFileInfoBlock();
        // Cleared so later stories close comments per character again.
        annotationPass = false;
        _fib.setLong7(contentWriter.getCharCount() - fileStart);
    }

    /**
     * Writes four separator blocks and then six header or footer slots per section as one story,
     * recording in offsetList the story offset before the first block and after each one; shapes
     * go to headerShapeAnchors and textboxShapeIds while it runs.
     */
    private void writeFieldTable()
    {
        activeGraphicStream = headerShapeAnchors;
        shapeIdMap = textboxShapeIds;
        int fileStart = contentWriter.getCharCount();
        storyStart = contentWriter.getCharCount();
        SpanProperties props = new SpanProperties();
        ParagraphProperties testParagraph = new ParagraphProperties();
        // Each separator block is three characters, so the first entries are 0, 3, 6, 6, 9, 12,
        // 12; the repeated values give zero-length entries.
        offsetList.add(0);
        writeSeparator((char) 0x3, testParagraph, props);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        writeSeparator((char) 0x4, testParagraph, props);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        writeSeparator((char) 0x3, testParagraph, props);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        writeSeparator((char) 0x4, testParagraph, props);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        offsetList.add(contentWriter.getCharCount() - fileStart);
        // Six stories per section
        for (int i = 0; i < sectionCount; i++)
        {
            // A slot whose section property is unset writes nothing, so its offset repeats the
            // previous one; with one more offset before the terminal mark the list holds 8 + 6 ×
            // sectionCount entries.
            for (int j = 0; j < 6; j++)
            {
                writeTableBorder(i, j);
                offsetList.add(contentWriter.getCharCount() - fileStart);
            }
        }
        offsetList.add(contentWriter.getCharCount() - fileStart);
        // Write terminal characters.
        contentWriter.writeChar('\r');
        contentWriter.writeParaProps(props, false);
        contentWriter.writeCharRun(testParagraph, 0);
        contentWriter.updateFileInfoBlock();
        _fib.setLong5(contentWriter.getCharCount() - fileStart);
        activeGraphicStream = null;
    }

    /**
     * Maps slots 0..5 to a section property holding a range index: slots 0, 1 and 4 read 320, 319
     * and 321 and use the headers, slots 2, 3 and 5 read 323, 322 and 324 and use the footers. An
     * unset property writes nothing. sectionProps must hold sectionIndex.
     */
    private void writeTableBorder(int sectionIndex, int index)
    {
        // Write story referenced from section properties
        IntProperty prop = null;
        DocumentRangeNavigator props = null;
        ElementProperties sProps = sectionProps.get(sectionIndex);
        if (index == 0)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(320);
            props = _wordDocument.getHeaders();
        }
        else if (index == 1)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(319);
            props = _wordDocument.getHeaders();
        }
        else if (index == 2)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(323);
            props = _wordDocument.getFooters();
        }
        else if (index == 3)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(322);
            props = _wordDocument.getFooters();
        }
        else if (index == 4)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(321);
            props = _wordDocument.getHeaders();
        }
        else if (index == 5)
        {
            prop = (IntProperty) sProps.getPropertyIfSet(324);
            props = _wordDocument.getFooters();
        }
        if (prop != null)
        {
            assert (props != null);
            writeStoryEntry(props, prop.getValue());
        }
    }

    /**
     * Writes one header or footer range with its field markers, adding descriptors to
     * textboxEntries; an index at or past the range count writes nothing. storyStart is not
     * changed, so descriptors stay relative to the story begun in writeFieldTable.
     */
    private void writeStoryEntry(
            DocumentRangeNavigator entries,
            int index)
    {
        currentEntries = textboxEntries;
        if (index < entries.getStartPos())
        {
            DocumentRangeEditor textbox = entries.getRange(index);
            charOffset = 0;
            for (int i = 0; i < index; i++)
                charOffset += entries.getRange(i).getTextLength();
            fieldRuns = textbox.getFields();
            startRuns = null;
            endRuns = null;
            advanceFieldRun(textbox);
            writeRange(textbox, 0, textbox.getTextLength(), '\r', null);
        }
    }

    /**
     * Writes three characters, the value and two paragraph marks, each followed by its properties
     * and the marks by paragraph runs.
     */
    private void writeSeparator(char value, ElementProperties paragraph, ElementProperties span)
    {
        // Write separator block
        contentWriter.writeChar(value);
        contentWriter.writeParaProps(span, true);
        contentWriter.writeChar('\r');
        contentWriter.writeParaProps(span, false);
        contentWriter.writeCharRun(paragraph, 0);
        contentWriter.writeChar('\r');
        contentWriter.writeParaProps(span, false);
        contentWriter.writeCharRun(paragraph, 0);
    }

    /**
     * Same as writeEndnotes for footnotes taken from startMarks, with the length in long4.
     */
    private void writeFootnotes()
    {
        // Save all footnotes with references
        DocumentRangeNavigator footnotes = _wordDocument.getFootnotes();
        footnoteTable = new OffsetList();
        currentEntries = footnoteEntries;
        storyStart = contentWriter.getCharCount();
        int fileStart = contentWriter.getCharCount();
        footnoteRefs = writeMarkers(footnotes, startMarks, footnoteTable);
        _fib.setLong4(contentWriter.getCharCount() - fileStart);
    }

    /**
     * Writes one note range per recorded reference, in the order references were met, as one
     * story, so a note referenced twice is written twice. Returns null when the navigator has no
     * ranges or no reference was recorded. table gets 0, the offset after each note and one after
     * the terminal mark, as in writeComments.
     */
    private SizedShortRecord writeMarkers(
            DocumentRangeNavigator footnotes,
            MarkerList markList,
            OffsetList table)
    {
        SizedShortRecord result = null;
        assert footnotes != null;
        if (footnotes.getStartPos() == 0 || markList.size() == 0)
        {
            return result;
        }
        table.add(0);
        int fileStart = contentWriter.getCharCount();
        int validMarkers = 0; // Number of valid markers
        for (int i = 0; i < markList.size(); i++)
        {
            int index = markList.getEnd(i);
            DocumentRangeEditor footnote = footnotes.getRange(index);
            int docLength = footnote.getTextLength();
            charOffset = 0;
            for (int j = 0; j < index; j++)
                charOffset += footnotes.getRange(j).getTextLength();
            fieldRuns = footnote.getFields();
            // All three iterators are attached here, unlike in writeStory and writeComments.
            startRuns = footnote.getAnnotations();
            endRuns = footnote.getBookmarks();
            advanceFieldRun(footnote);
            advanceStartRun(footnote);
            advanceEndRun(footnote);
            writeRange(footnote, 0, docLength, '\r', null);
            super.updateProgress(i, markList.size());
            throwIfCanceled();
            // Update reference table
            table.add(contentWriter.getCharCount() - fileStart);
            validMarkers++;  // Track number of marks with references.
        }
        // Write terminal characters
        contentWriter.writeChar('\r');
        contentWriter.writeCharProps(null);
        contentWriter.writeCharRun(null, 0);
        table.add(contentWriter.getCharCount() - fileStart);
        contentWriter.updateFileInfoBlock();

        if (validMarkers > 0)
        {
            result = new SizedShortRecord(markList.size());
            for (int i = 0; i < markList.size(); i++)
            {
                int footnoteIndex = markList.getStart(i);
                if (markList.getFlag(i))
                {
                    result.setValueAt(footnoteIndex, (short) 0);
                }
                else
                {
                    result.setValueAt(footnoteIndex, (short) 1);
                }
            }
        }
        return result;
    }

    /**
     * Writes the main text section by section and returns the character count at its end. Example:
     * sections of 60 and 40 characters are written as ranges 0..60 ending in 0xc and 60..100
     * ending in '\r', and sectionCount becomes 2.
     */
    private int writeMainText()
    {
        DocumentRangeEditor mainDocument = _wordDocument.getMainText();
        int docLength = mainDocument.getTextLength();
        // During main text, shapes go to mainShapeAnchors and their order ids to headerShapeIds.
        activeGraphicStream = mainShapeAnchors;
        shapeIdMap = headerShapeIds;
        charOffset = 0;
        storyStart = 0;
        currentEntries = mainStoryEntries;
        fieldRuns = mainDocument.getFields();
        startRuns = mainDocument.getAnnotations();
        endRuns = mainDocument.getBookmarks();
        advanceFieldRun(mainDocument);
        advanceStartRun(mainDocument);
        advanceEndRun(mainDocument);
        int curSection = 0;
        this.sectionCount = 0;
        this.trackSections = true;
        documentLength = docLength;
        defaultParagraph = new ParagraphProperties();
        while (curSection < docLength)
        {
            int sectionLength = mainDocument.getRunLength(curSection, ElementPropertiesType.sectionProperties);
            ElementProperties sProps = mainDocument.getProperties(curSection,
                    ElementPropertiesType.sectionProperties);
            if (curSection + sectionLength == docLength)
            {
                writeRange(mainDocument, curSection, curSection + sectionLength, '\r', defaultParagraph);
            }
            else
            {
                // Write section break
                writeRange(mainDocument, curSection, curSection + sectionLength, (char) 0xc, defaultParagraph);
            }
            // Write section properties
            contentWriter.writePictureProps(sProps);
            // Section properties follow the section's last character; sectionProps keeps them for
            // writeFieldTable.
            sectionProps.add(sProps);
            sectionCount++;

            curSection += sectionLength;
        }
        contentWriter.updateFileInfoBlock();
        activeGraphicStream = null;
        return contentWriter.getCharCount();
    }

    /**
     * Writes characters startPos..endPos of a range paragraph by paragraph, each paragraph as span
     * runs clipped to its end, then closes the paragraph as a plain run or as a table cell and
     * row. The range's last character is replaced by lastBreak, and a given defaultParagraph
     * receives a copy of the last paragraph's properties.
     */
    private void writeRange(
            DocumentRangeEditor document,
            int startPos,
            int endPos,
            char lastBreak,
            ParagraphProperties defaultParagraph)
    {
        // text holds only this slice, so characters are read at index i - startPos.
        CharSequence text = document.getText(startPos, endPos - startPos);
        ElementProperties pProps = null;
        int pos = startPos;
        while (pos < endPos)
        {
            pProps = document.getProperties(pos, ElementPropertiesType.paragraphProperties);
            int length = document.getRunLength(pos, ElementPropertiesType.paragraphProperties);

            // A negative depth, which the code treats as an empty table, counts as depth 0.
            int newTableDepth = document.getTableDepth(pos);
            if (newTableDepth < 0)
            {
                newTableDepth = 0;
                // Empty table exists in document
                if (DebugFlags.DEBUG)
                {
                    Log.v("DocExporter", "Empty table found");
                }
            }
            // In TableState, tableStartCp is the absolute position where the current cell ends,
            // tableDepth where the current row ends and _tableEnd where the table ends; -1 means
            // the cell or row was closed and is recomputed at this paragraph.
            if (newTableDepth == tableDepth && tableDepth > 0)
            {
                assert !tableStack.empty();
                TableState state = tableStack.peek();
                if (state.tableStartCp == -1)
                {
                    state.tableStartCp = pos +
                            document.getLengthAtDepth(pos, tableDepth, ElementPropertiesType.cellProperties);
                    if (state.tableDepth == -1)
                        state.tableDepth = pos +
                                document.getLengthAtDepth(pos, tableDepth, ElementPropertiesType.tableRowProperties);
                }
            }
            else if (newTableDepth > tableDepth)
            {
                // Open new table levels
                do
                {
                    // One TableState is pushed per level entered, so entering two levels at once
                    // pushes two states.
                    tableDepth++;
                    TableState newState = new TableState();
                    newState.tableStartCp = pos +
                            document.getLengthAtDepth(pos, tableDepth, ElementPropertiesType.cellProperties);
                    newState.tableDepth = pos +
                            document.getLengthAtDepth(pos, tableDepth, ElementPropertiesType.tableRowProperties);
                    newState._tableEnd = pos +
                            document.getLengthAtDepth(pos, tableDepth, ElementPropertiesType.tableProperties);
                    newState._tableProps =
                            document.getPropertiesAtDepth(pos, tableDepth, ElementPropertiesType.tableProperties);
                    tableStack.push(newState);
                } while (newTableDepth > tableDepth);
            }
            else if (newTableDepth < tableDepth)
            {
                // tableDepth is lowered only where a paragraph ends its table, further down; a
                // drop here has no handling.
                assert false;
            }
            // Write all runs in one paragraph
            int p = pos;
            while (p < pos + length)
            {
                int sLength = document.getRunLength(p,
                        ElementPropertiesType.spanProperties);
                // A span running past the paragraph is clipped; its rest is read again in the next
                // paragraph.
                if (p + sLength > pos + length)
                {
                    // Correct length
                    sLength = pos + length - p;
                }
                ElementProperties props = document.getProperties(p,
                        ElementPropertiesType.spanProperties);
                int charPos = p; // Character position relative to document
                // Only DRAWING_ID runs produce drawings: an inline Drawing with wrap type 0, or a
                // VectorGraphic when an anchor list is active, where shape type 9 with wrap type 0
                // becomes WordArt when WordArt data exists. A drawing run emits markers only at
                // its first position and writes no text.
                IntProperty drawing =
                        (IntProperty) props.getPropertyIfSet(SpanProperties.DRAWING_ID);
                IntProperty textboxRef =
                        (IntProperty) props.getPropertyIfSet(SpanProperties.TEXTBOX_ID);
                if (drawing != null)
                {
                    GraphicElement element = _wordDocument.getGraphic(drawing.getValue());
                    if (element instanceof Drawing &&
                            element.getWrapType() == 0)
                    {
                        emitMarkersAt(p, document);
                        writeDrawing(props, (Drawing) element);
                    }
                    else if (element instanceof VectorGraphic && activeGraphicStream != null)
                    {
                        emitMarkersAt(p, document);
                        IntProperty wrapType =
                                (IntProperty) ((VectorGraphic) element).getShape().getProperty(GraphicsProperties.SHAPE_PROPERTY_WRAP_TYPE);
                        if (((VectorGraphic) element).getShape().getType() == 9 &&
                                wrapType.getValue() == 0)
                        {
                            if (_wordArts != null && _wordArts.size() > 0)
                                writeWordArt(props);
                        }
                        else
                        {
                            writeVectorGraphic(props, (VectorGraphic) element);
                        }
                    }
                }
                else if (textboxRef == null)
                {
                    // Reached only for runs without TEXTBOX_ID, so a run with TEXTBOX_ID and no
                    // DRAWING_ID writes no characters; hasRef records whether this run wrote a
                    // reference character.
                    boolean hasRef = false; // true if drawing, picture or textbox reference exists
                    // Write all characters from one run
                    for (int i = charPos; i < charPos + sLength; i++)
                    {
                        // Markers are emitted before the character, so fields begin, comments
                        // start and bookmarks open at it.
                        emitMarkersAt(i, document);
                        char c = text.charAt(i - startPos);
                        if (inAnnotation && c != '\ue00a')
                        {
                            while (!openComments.empty())
                            {
                                contentWriter.writeChar((char) 0x5);
                                contentWriter.writeParaProps(props, true);
                                closeAnnotation();
                            }
                        }
                        // The range's last character is replaced by lastBreak whatever it is, e.g.
                        // 0xc for a non-final section.
                        if (i == endPos - 1)
                        {
                            contentWriter.writeChar(lastBreak);
                        }
                        else if (c == '\n')
                        {
                            // A newline followed by the cell's end becomes a cell terminator, 0x7
                            // at depth 1 or '\r' when nested; with tableStartCp 15, a '\n' at 14
                            // ends the cell.
                            if (tableDepth > 0)
                            {
                                TableState state = tableStack.peek();
                                if (state.tableStartCp == i + 1)
                                {
                                    // End of cell
                                    if (tableDepth == 1)
                                    {
                                        // Table cell terminator
                                        contentWriter.writeChar((char) 0x7);
                                    }
                                    else
                                    {
                                        // Nested cell terminator
                                        contentWriter.writeChar('\r');
                                    }
                                }
                                else
                                {
                                    contentWriter.writeChar('\r');
                                }
                            }
                            else
                            {
                                contentWriter.writeChar('\r');
                            }
                        }
                        else if (c == '\ue004')
                        {
                            contentWriter.writeChar((char) 0x2);
                            hasRef = true;
                        }
                        else if (c == '\ue006')
                        {
                            contentWriter.writeChar((char) 0x2);
                            hasRef = true;
                        }
                        else if (c == '\ue003')
                        {
                            contentWriter.writeChar((char) 0x2);
                            hasRef = true;
                        }
                        else if (c == '\ue007')
                        {
                            contentWriter.writeChar((char) 0x2);
                            hasRef = true;
                        }
                        else if (c == '\ue00a')
                        {
                            contentWriter.writeChar((char) 0x5);
                            hasRef = true;
                        }
                        else if (c == '\ue000')
                        {
                            contentWriter.writeChar((char) 0xc);
                        }
                        else if (c == '\ue002')
                        {
                            contentWriter.writeChar((char) 0xb);
                        }
                        else if (c == '\ue001')
                        {
                            contentWriter.writeChar((char) 0xe);
                        }
                        else if (c == '\u2011') // non-breaking hyphen
                        {
                            contentWriter.writeChar((char) 0x1e);
                        }
                        else if (c == '\ue00b')
                        {
                            contentWriter.writeChar((char) 0x1f);
                        }
                        else
                        {
                            contentWriter.writeChar(c);
                        }
                        // Outside writeComments, an open comment is closed at this character,
                        // except at the run's last character, where the check after the loop
                        // closes it.
                        if (!annotationPass && inAnnotation && i != charPos + sLength - 1)
                        {
                            contentWriter.writeParaProps(props, hasRef);
                            closeAnnotation();
                        }
                    }
                    // A run with FOOTNOTE_ID or ENDNOTE_ID records a reference at the position of
                    // its last written character, flagged true when the run wrote no reference
                    // character.
                    if (props.getPropertyIfSet(SpanProperties.FOOTNOTE_ID) != null)
                    {
                        recordStartMark(contentWriter.getCharCount() - 1, props, !hasRef);
                    }
                    else if (props.getPropertyIfSet(SpanProperties.ENDNOTE_ID) != null)
                    {
                        recordEndMark(contentWriter.getCharCount() - 1, props, !hasRef);
                    }
                    contentWriter.writeParaProps(props, hasRef);
                }
                if (!annotationPass && inAnnotation)
                {
                    closeAnnotation();
                }
                p += sLength;
            }
            // Outside tables the paragraph gets a plain run; inside, a paragraph ending exactly at
            // the cell end closes the cell, and if the row ends there too the row terminator and
            // table run follow; reaching the table's end pops its state.
            if (tableDepth == 0)
            {
                contentWriter.writeCharRun(pProps, tableDepth);
            }
            else
            {
                assert !tableStack.empty();
                TableState state = tableStack.peek();
                if (state.tableStartCp == pos + length)
                {
                    state.addProperties(document.getPropertiesAtDepth(pos, tableDepth,
                                                      ElementPropertiesType.cellProperties));
                    contentWriter.writeParaRun(pProps, tableDepth, state);
                    if (state.tableDepth == pos + length)
                    {
                        state._rowProps = document.getPropertiesAtDepth(pos, tableDepth,
                                ElementPropertiesType.tableRowProperties);
                        if (tableDepth == 1)
                            contentWriter.writeChar((char) 0x7);
                        else
                            contentWriter.writeChar('\r');
                        contentWriter.writeTableRun(pProps, tableDepth, state);
                        state.clearProperties();
                        state.tableDepth = -1;
                    }
                    // Reset so the next paragraph at this depth recomputes the next cell's end.
                    state.tableStartCp = -1;
                    if (state._tableEnd == pos + length)
                    {
                        // Close current table level
                        tableStack.pop();
                        tableDepth--;
                    }
                }
                else
                {
                    contentWriter.writeCharRun(pProps, tableDepth);
                }
            }
            // Cancellation is checked only when the reported progress value changed, not on every
            // paragraph.
            if (trackSections)
            {
                int lastProgress = this.lastProgress;
                super.updateProgress(pos + length, documentLength);
                if (lastProgress != this.lastProgress)
                    throwIfCanceled();
            }
            pos += length;
        }
        // pProps stays null when the range is empty, so nothing is copied then.
        if (defaultParagraph != null && pProps != null)
            pProps.copyTo(defaultParagraph);
    }

    /**
     * Moves the field cursor to its next pending run, or parks fieldPos at Integer.MAX_VALUE when
     * none is left; unlike the other two cursors, fieldRuns must be non-null.
     */
    protected void advanceFieldRun(DocumentRangeEditor document)
    {
        if (fieldRuns.hasNext())
        {
            fieldPos = charOffset + fieldRuns.getRelativePosition();
            fieldRun = fieldRuns.next();
        }
        else
        {
            fieldPos = Integer.MAX_VALUE;
            fieldRun = null;
        }
    }

    /**
     * Same as advanceFieldRun for annotation runs; a null iterator leaves startPos and startRun
     * unchanged, as advanceEndRun does for bookmarks.
     */
    protected void advanceStartRun(DocumentRangeEditor document)
    {
        if (startRuns != null)
        {
            if (startRuns.hasNext())
            {
                startPos = charOffset + startRuns.getRelativePosition();
                startRun = startRuns.next();
            }
            else
            {
                startPos = Integer.MAX_VALUE;
                startRun = null;
            }
        }
    }

    protected void advanceEndRun(DocumentRangeEditor document)
    {
        if (endRuns != null)
        {
            if (endRuns.hasNext())
            {
                endPos = charOffset + endRuns.getRelativePosition();
                endRun = endRuns.next();
            }
            else
            {
                endPos = Integer.MAX_VALUE;
                endRun = null;
            }
        }
    }

    /**
     * The FOOTNOTE_ID value becomes the range index writeMarkers writes; index is a global
     * character position.
     */
    private void recordStartMark(int index, ElementProperties props, boolean main)
    {
        IntProperty prop = (IntProperty) props.getPropertyIfSet(SpanProperties.FOOTNOTE_ID);
        if (prop != null)
        {
            int value = prop.getValue();
            startMarks.add(index, value, main);
        }
    }

    private void recordEndMark(int index, ElementProperties props, boolean main)
    {
        IntProperty prop = (IntProperty) props.getPropertyIfSet(SpanProperties.ENDNOTE_ID);
        if (prop != null)
        {
            int value = prop.getValue();
            endMarks.add(index, value, main);
        }
    }

    /**
     * For each cursor whose position equals charOffset + pos, drains all items there: section-end
     * alone opens, run-end alone closes, both open and close at once, neither is ignored. Fields
     * are handled first, then comments, then bookmarks; each matched cursor then advances to its
     * next position.
     */
    protected void emitMarkersAt(int pos, DocumentRangeEditor document)
    {
        boolean startFields = false;
        boolean annotations = false;
        boolean bookmarks = false;
        if (fieldPos == charOffset + pos)
        {
            assert (fieldRun != null);
            ElementProperties temp;
            while (fieldRun.hasNext())
            {
                // Both flags are read before next(), for the item that call returns.
                boolean endOfRun = fieldRun.isEndOfRun();
                boolean matchedSection = fieldRun.isEndOfSection();
                temp = fieldRun.next();
                if (!matchedSection && endOfRun)
                {
                    writeFieldEnd(temp);
                }
                else
                {
                    if (matchedSection && endOfRun)
                    {
                        writeFieldBegin(temp);
                        writeFieldEnd(temp);
                    }
                    else
                    {
                        if (matchedSection && !endOfRun)
                        {
                            writeFieldBegin(temp);
                        }
                    }
                }
            }
            startFields = true;
        }
        if (startRun != null)
        {
            if (startPos == charOffset + pos)
            {
                ElementProperties temp;
                while (startRun.hasNext())
                {
                    boolean endOfRun =
                            startRun.isEndOfRun();
                    boolean matchedSection = startRun.isEndOfSection();
                    temp = startRun.next();
                    if (!matchedSection && endOfRun)
                    {
                        recordCommentEnd(temp);
                    }
                    else
                    {
                        if (matchedSection && endOfRun)
                        {
                            recordCommentStart(temp);
                            recordCommentEnd(temp);
                        }
                        else
                        {
                            if (matchedSection && !endOfRun)
                            {
                                recordCommentStart(temp);
                            }
                        }
                    }
                }
                annotations = true;
            }
        }
        if (endRun != null)
        {
            if (endPos == charOffset + pos)
            {
                ElementProperties temp;
                while (endRun.hasNext())
                {
                    boolean endOfRun = endRun.isEndOfRun();
                    boolean matchedSection = endRun.isEndOfSection();
                    temp = endRun.next();
                    if (!matchedSection && endOfRun)
                    {
                        // Write end of bookmark
                        writeBookmarkEnd(temp);
                    }
                    else
                    {
                        if (matchedSection && endOfRun)
                        {
                            writeBookmarkStart(temp);
                            // Write bookmark end
                            writeBookmarkEnd(temp);
                        }
                        else
                        {
                            if (matchedSection && !endOfRun)
                            {
                                // Write start of bookmark
                                writeBookmarkStart(temp);
                            }
                        }
                    }
                }
                bookmarks = true;
            }
        }
        if (bookmarks)
        {
            advanceEndRun(document);
        }
        if (startFields)
        {
            advanceFieldRun(document);
        }
        if (annotations)
        {
            advanceStartRun(document);
        }
    }

    /**
     * Takes the name from property 400, or "bookmark"; when property 401 is true the name gets a
     * leading underscore unless it has one, so "toc" becomes "_toc". The CharEndRecord(0)
     * placeholder is replaced when the end is written.
     */
    private void writeBookmarkStart(ElementProperties props)
    {
        // Add new bookmark to generated bookmarks
        int start = contentWriter.getCharCount();
        // Keyed by the properties object; writeBookmarkEnd finds the start through the same key.
        openBookmarks.put(props, bookmarkStarts.getLength() + 1);
        bookmarkStarts.add(start);
        bookmarkStarts.addItem(new CharEndRecord(0));
        String bookmark;
        StringProperty prop = (StringProperty)
                props.getPropertyIfSet(400);
        if (prop != null)
            bookmark = prop.getValue();
        else
            bookmark = "bookmark";
        BooleanProperty hidden = (BooleanProperty)
                props.getPropertyIfSet(401);
        if (hidden != null && hidden.getValue() && !bookmark.startsWith("_"))
            bookmark = "_" + bookmark;
        bookmarkNames.addString(bookmark);
    }

    /**
     * An end whose start was not seen is ignored after the assertion. Example: with
     * bookmarkEnds.getLength() at 0, the start's record becomes CharEndRecord(1).
     */
    private void writeBookmarkEnd(ElementProperties props)
    {
        Integer matchedIndex = openBookmarks.get(props);
        assert matchedIndex != null;
        if (matchedIndex != null)
        {
            // Reference the end from the matching bookmark start
            int start = contentWriter.getCharCount();
            int matchReference = bookmarkEnds.getLength() + 1; // Count starts from one
            bookmarkEnds.add(start);
            bookmarkStarts.setItem(matchedIndex, new CharEndRecord(matchReference));
            openBookmarks.remove(props); // Close bookmark
        }
    }

    /**
     * Writes the begin part of a field: 0x13, the code text from property 700 (empty when absent),
     * an optional hyperlink data reference and the 0x14 separator, with descriptors for 0x13 and
     * 0x14. The field result follows as ordinary range text until writeFieldEnd.
     */
    private void writeFieldBegin(ElementProperties temp)
    {
        StringProperty prop = (StringProperty) temp.getPropertyIfSet(700);
        String code = null;
        if (prop != null)
            code = prop.getValue();
        if (code == null)
            code = "";
        // cmd is stored as the begin descriptor's value; 88 is the value handled as a hyperlink
        // below.
        byte cmd = FieldCodes.getFieldType(code);
        // Write field begin mark
        int fStart = contentWriter.getCharCount();
        contentWriter.writeChar((char) 0x13);
        SpanProperties props = new SpanProperties();
        contentWriter.writeListProps(props);
        // Save descriptor start entry
        addDescriptor(fStart, (byte) 0x13, cmd);
        // Write field code
        for (int i = 0; i < code.length(); i++)
        {
            contentWriter.writeChar(code.charAt(i));
        }
        if (code.length() > 0)
            contentWriter.writeParaProps(props, false);
        // The 0x01 character refers to the hyperlink data through its Data stream offset.
        if (cmd == 88)
        {
            HyperlinkFieldParser parser = new HyperlinkFieldParser();
            parser.parse(code);
            int dataPos = writeHyperlinkData(parser.getAddress(), parser.getBookmark());
            // Write OLE reference code
            contentWriter.writeChar((char) 0x01);
            contentWriter.writeSpanProps(props, dataPos);
        }
        // Save descriptor separator entry
        addDescriptor(contentWriter.getCharCount(), (byte) 0x14, (byte) -1);
        // Write field code separator
        contentWriter.writeChar((char) 0x14);
        contentWriter.writeFrameProps(props, temp);
        openFieldDepth++;
    }

    /**
     * Appends a hyperlink record to the Data stream and returns its start. After a 68-byte header
     * whose first int is patched with the record size come a byte (8 with a bookmark, else 0), a
     * 16-byte identifier, version 2 and flags: 0x1 unless bookmark-only, 0x2 without bookmark, 0x8
     * with one; address alone gives 0x3, address and bookmark 0x9, bookmark alone 0x8.
     */
    private int writeHyperlinkData(String address, String bookmark)
    {
        try
        {
            dataStream.seek(OLEOutputStream2.SeekType.END, 0);
            int start = (int) dataStream.position();
            int bookmarkLength = bookmark != null ? bookmark.length() : 0;
            int linkLength = address != null ? address.length() : 0;
            boolean bookmarkOnly = linkLength == 0 && bookmarkLength > 0;
            final byte[] guid = {
                (byte) 0xd0, (byte) 0xc9, (byte) 0xea, 0x79,
                (byte) 0xf9, (byte) 0xba, (byte) 0xce, 0x11,
                (byte) 0x8c, (byte) 0x82, 0x00, (byte) 0xaa,
                0x00, 0x4b, (byte) 0xa9, 0x0b
            };
            // Header; the size field is rewritten at the end
            dataStream.write(new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x44, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
            });
            int length = bookmarkLength > 0 ? 0x08 : 0;
            dataStream.writeByte((byte) length);
            dataStream.write(guid);
            // Version
            dataStream.writeInt(2);
            // Flags
            length = 0;
            if (!bookmarkOnly)
                length |= 0x1;
            if (bookmarkLength == 0)
                length |= 0x2;
            if (bookmarkLength > 0)
                length |= 0x8;
            dataStream.writeInt(length);
            // Address
            if (linkLength > 0)
            {
                dataStream.write(new byte[]{
                    (byte) 0xe0, (byte) 0xc9, (byte) 0xea, 0x79,
                    (byte) 0xf9, (byte) 0xba, (byte) 0xce, 0x11,
                    (byte) 0x8c, (byte) 0x82, 0x00, (byte) 0xaa,
                    0x00, 0x4b, (byte) 0xa9, 0x0b
                });
                // The address length is a byte count including the 2-byte terminator: "ab" gives
                // 6, then 4 text bytes and 2 zero bytes; UTF-16LE yields two bytes per char value,
                // matching it.
                dataStream.writeInt((linkLength + 1) * 2);
                final byte[] buffer = address.getBytes("UTF-16LE");
                dataStream.write(buffer);
                dataStream.writeShort((short) 0);
            }
            // Bookmark
            if (bookmarkLength > 0)
            {
                // The bookmark length counts characters, not bytes, including the terminator.
                dataStream.writeInt(bookmarkLength + 1);
                final byte[] buffer = bookmark.getBytes("UTF-16LE");
                dataStream.write(buffer);
                dataStream.writeShort((short) 0);
            }
            // The position is left just after the patched size; the Data stream writers in this
            // class seek to the end before appending.
            int dataSize = (int) dataStream.position() - start;
            dataStream.seek(OLEOutputStream2.SeekType.BEGIN, start);
            dataStream.writeInt(dataSize);
            return start;
        } catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * The end descriptor's value is a flag byte: bit 128 always, bits 16 and 4 from properties 701
     * and 702, and bit 64 when nested, i.e. openFieldDepth above 1 before the decrement. A nested
     * field with 701 true gives 128 + 16 + 64 = 208, stored as byte -48.
     */
    private void writeFieldEnd(ElementProperties temp)
    {
        int fStart = contentWriter.getCharCount();
        // Save descriptor end entry
        byte mask = DescriptorEntry.flagBit128.setByteBoolean((byte) 0, true);
        BooleanProperty prop = (BooleanProperty) temp.getPropertyIfSet(701);
        if (prop != null)
            mask = DescriptorEntry.flagBit16.setByteBoolean(mask, prop.getValue());
        prop = (BooleanProperty) temp.getPropertyIfSet(702);
        if (prop != null)
            mask = DescriptorEntry.flagBit4.setByteBoolean(mask, prop.getValue());
        if (openFieldDepth > 1)
            mask = DescriptorEntry.flagBit64.setByteBoolean(mask, true);
        addDescriptor(fStart, (byte) 0x15, mask);
        SpanProperties spanProp = new SpanProperties();
        // Write field terminator and reset all properties to defaults
        contentWriter.writeChar((char) 0x15);
        contentWriter.writeListProps(spanProp);
        openFieldDepth--;
    }

    /**
     * Positions are stored relative to storyStart, so each story's list counts from its own start.
     */
    private void addDescriptor(int position, byte type, byte value)
    {
        currentEntries.add(new DescriptorEntry(position - storyStart, type, value));
    }

    /**
     * Comments are numbered later by the order in which this adds them.
     */
    private void recordCommentStart(ElementProperties temp)
    {
        // Add new comment to generated comment list
        CommentRange range = new CommentRange();
        range._start = contentWriter.getCharCount();
        comments.add(range);
        commentByProps.put(temp, range);
    }

    /**
     * An end for an unknown start is ignored; property 1300 gives the comment's range index and
     * sets inAnnotation so writeRange writes its reference character.
     */
    private void recordCommentEnd(ElementProperties temp)
    {
        // Merge property to opened comment
        CommentRange range = commentByProps.get(temp);
        if (range != null)
        {
            IntProperty prop = (IntProperty) temp.getPropertyIfSet(1300);
            if (prop != null)
            {
                range._end = contentWriter.getCharCount();
                range.paragraphIndex = prop.getValue();
                inAnnotation = true;
                openComments.push(range);
            }
            else
            {
                assert false;
            }
        }
    }

    /**
     * Pops the newest open comment and stores the position of the last written character as its
     * markEnd.
     */
    private void closeAnnotation()
    {
        CommentRange range = openComments.pop();
        range.markEnd = contentWriter.getCharCount() - 1;
        inAnnotation = false;
    }

    /**
     * Writes a floating shape as an 0x08 character anchored through an SPA whose id comes from
     * escherWriter, in the main or header list depending on activeGraphicStream. A hidden shape
     * also gets a placeholder picture in the Data stream, referenced by an 0x01 character with its
     * offset.
     */
    private void writeVectorGraphic(ElementProperties temp, VectorGraphic vg)
    {
        Integer shapeId = escherWriter.createChildAnchor(
                vg.getShape(),
                activeGraphicStream == mainShapeAnchors);
        assert shapeId != null;
        dataStream.seek(OLEOutputStream2.SeekType.END, 0);
        SPA spa = new SPA();
        spa.setSpid(shapeId);
        EscherDocumentWriter.populateSpa(vg, spa);

        // map shape order to shape id
        IntProperty orderProp = (IntProperty) vg.getProperty(GraphicsProperties.relativeHeight);
        if (orderProp != null)
            shapeIdMap.append(orderProp.getValue(), spa.getSpid());

        // Write picture entry
        contentWriter.writeChar((char) 0x08);
        // The anchor is the story-relative position of the 0x08 just written: with storyStart 0
        // and a count of 41 afterward, it is 40.
        activeGraphicStream.add(contentWriter.getCharCount() - (storyStart + 1));
        activeGraphicStream.addItem(spa);
        contentWriter.writeTableProps(temp, 0);
        BooleanProperty isHidden = (BooleanProperty) vg.getShape().getProperty(GraphicsProperties.SHAPE_PROPERTY_IS_HIDDEN);
        if (isHidden != null && isHidden.getValue())
        {
            final MFPF mfpf = new MFPF(100);
            PICMID goalSize = new PICMID(spa.getXaRight(), spa.getYaBottom(), 1000, 1000);
            OfficeArtInlineSpContainer rgb = new OfficeArtInlineSpContainer();
            rgb._shape = EscherDocumentWriter.createPlaceholderContainer(vg.getShape(),
                    shapeId.intValue());
            int cbDO = rgb._shape.getDataSize() + 0x44 + 1;
            final PICF header = new PICF(cbDO, mfpf, goalSize, (short) 0);
            PICFAndOfficeArtData pic = new PICFAndOfficeArtData(header, 0, null, rgb);
            // The stream was seeked to its end above, so picPos is where pic.write starts.
            int picPos = (int) dataStream.position();
            pic.write(dataStream);
            contentWriter.writeChar((char) 0x01);
            contentWriter.writeTableProps(temp, picPos);
        }
    }

    /**
     * Requires a drawing id present in _wordArts. Writes at the end of the Data stream.
     */
    private void writeWordArt(ElementProperties temp)
    {
        IntProperty graphicRef = (IntProperty)
                temp.getPropertyIfSet(SpanProperties.DRAWING_ID);
        assert graphicRef != null;
        DocWordArt wordArt = _wordArts.get(graphicRef.getValue());
        assert wordArt != null;

        dataStream.seek(OLEOutputStream2.SeekType.END, 0);
        // picPos is where this WordArt's data starts and is passed along with the 0x01 character.
        int picPos = (int) dataStream.position();
        wordArt.write(dataStream);

        contentWriter.writeChar((char) 0x01);
        contentWriter.writeTableProps(temp, picPos);
    }

    /**
     * Appends an inline picture to the Data stream and writes its reference; nothing happens
     * without IMAGE_INDEX. A DocImage or new image writes 0x01 with the Data offset, a DocDrawing
     * an anchored 0x08 with its stored SPA, a DocOLEImage 0x01 with its OLE id. Written images go
     * to imagesBySource for restoreImages, and the model image is released at the end.
     */
    private void writeDrawing(ElementProperties temp, Drawing drawing)
    {
        // Write picture reference
        dataStream.seek(OLEOutputStream2.SeekType.END, 0);
        int drawingStart = (int) dataStream.position();
        // 1. Write header
        IntProperty imageIndex = (IntProperty) drawing.getProperty(
                DrawingProperties.IMAGE_INDEX);
        if (imageIndex != null)
        {
            IntProperty width = (IntProperty) drawing.getProperty(
                    DrawingProperties.IMAGE_WIDTH);
            IntProperty height = (IntProperty) drawing.getProperty(
                    DrawingProperties.IMAGE_HEIGHT);
            ReplaceableImageSource imS =
                    (ReplaceableImageSource) _wordDocument.getImageSource(imageIndex.getValue());
            ImageInfo imageInfo = null;
            // A failure reading image info is ignored, and createImage then receives null.
            try
            {
                imageInfo = imageLoader.getImageInfo(imS);
            } catch (Exception e)
            {
                if (DebugFlags.DEBUG)
                {
                    e.printStackTrace();
                }
            }
            // 2. Copy content
            assert (imS != null);
            IImageSource is = imS.getSource();
            // An image from the source file keeps its picture id and the drawing's width and
            // height.
            if (is instanceof DocImage)
            {
                DocImage docImage = DocImage.createImage(
                        dataStream,
                        is,
                        imageInfo,
                        width.getValue(),
                        height.getValue(),
                        ((DocImage) is)._picture.getPictureId());
                contentWriter.writeChar((char) 0x01);
                contentWriter.writeTableProps(temp, drawingStart);
                // Remember image reference
                imagesBySource.put(imS, docImage);
            }
            else if (is instanceof DocDrawing)
            {
                DocDrawing dImg = (DocDrawing) is;
                if (activeGraphicStream != null)
                {
                contentWriter.writeChar((char) 0x08);
                activeGraphicStream.add(contentWriter.getCharCount() - (storyStart + 1));
                activeGraphicStream.addItem(dImg._spa);
                contentWriter.writeTableProps(temp, 0);
                }
            }
            else if (is instanceof DocOLEImage)
            {
                DocOLEImage oleImage = (DocOLEImage) is;
                contentWriter.writeChar((char) 0x01);
                contentWriter.writeSectionProps(temp, oleImage.getOleId());
            }
            else
            {
                // Generate new id for the image
                int newId = _lastImageID + 1;
                // The new id is taken before the MIME type check, so an image that is not written
                // still consumes an id.
                _lastImageID = newId;
                if (is.getMimeType() != null)
                {
                    DocImage docImage;
                    if (width != null && height != null)
                    {
                        docImage = DocImage.createImage(
                                dataStream,
                                is,
                                imageInfo,
                                width.getValue(),
                                height.getValue(),
                                newId);
                    }
                    else
                    {
                        docImage = DocImage.createImage(
                                dataStream,
                                is,
                                imageInfo,
                                0, 0, // Use image natural size
                                newId);
                    }
                    // A null result writes no character and records nothing.
                    if (docImage != null)
                    {
                        contentWriter.writeChar((char) 0x01);
                        contentWriter.writeTableProps(temp, drawingStart);
                        imagesBySource.put(imS, docImage);
                    }
                }
            }
            _wordDocument.releaseImage(imageIndex.getValue()); // Release image
        }
    }

    /**
     * The DocImageRestorer returned here is the sink startExport accepts without a version check.
     */
    @Override
    public OutputSink getOutputSink()
    {
        return new DocImageRestorer();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so checked
        // exceptions pass without a throws clause; callers write throw sneakyThrow(e) though it
        // never returns.
        throw (T) thrown;
    }


    /**
     * Pairs a referenced comment's number with its end position so sorting keeps the link back to
     * its start entry.
     */
    static class IndexedValue
    {
        int _index;
        int _value;

        public IndexedValue(int index, int value)
        {
            _index = index;
            _value = value;
        }
    }


    /**
     * Raw Comparator ordering IndexedValue items by ascending _value.
     */
    static class ValueComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareValues((IndexedValue) o1, (IndexedValue) o2);
        }

        public int compareValues(IndexedValue a, IndexedValue b)
        {
            return a._value - b._value;
        }
    }


    /**
     * One field marker: position relative to its story, the marker character 0x13, 0x14 or 0x15 as
     * typeCode, and the field type or end flags as typeValue; writeEntries serializes these lists.
     */
    static class DescriptorEntry
    {
        int position;
        byte typeCode;
        byte typeValue;
        /**
         * Each BitField masks one bit of a flag byte; writeFieldEnd sets end flags through them.
         */
        public static BitField flagBit1 = BitFieldFactory.getInstance(1);
        public static BitField flagBit2 = BitFieldFactory.getInstance(2);
        public static BitField flagBit4 = BitFieldFactory.getInstance(4);
        public static BitField flagBit8 = BitFieldFactory.getInstance(8);
        public static BitField flagBit16 = BitFieldFactory.getInstance(16);
        public static BitField flagBit32 = BitFieldFactory.getInstance(32);
        public static BitField flagBit64 = BitFieldFactory.getInstance(64);
        public static BitField flagBit128 = BitFieldFactory.getInstance(128);

        public DescriptorEntry(int position, byte type, byte value)
        {
            this.position = position;
            typeCode = type;
            typeValue = value;
        }
    }
}

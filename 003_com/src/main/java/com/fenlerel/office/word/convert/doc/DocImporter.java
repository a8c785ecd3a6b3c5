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
import com.fenlerel.office.word.convert.doc.escher.document.EscherShapeConverter;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.model.TextboxInfo;
import com.fenlerel.office.word.convert.doc.model.PropertyRecordTable;
import com.fenlerel.office.word.convert.doc.model.TableFormatRecord;
import com.fenlerel.office.word.convert.doc.model.CharEndRecord;
import com.fenlerel.office.word.convert.doc.model.FixedSizeRecord;
import com.fenlerel.office.word.convert.doc.model.StringTable2;
import com.fenlerel.office.word.convert.doc.model.NamedRange;
import com.fenlerel.office.word.convert.doc.model.CountedRecord;
import com.fenlerel.office.word.convert.doc.model.DocumentProperties;
import com.fenlerel.office.word.convert.doc.model.EscherRecordHolder;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.convert.doc.model.FontTableCodec;
import com.fenlerel.office.word.convert.doc.model.CharPositionMap;
import com.fenlerel.office.word.convert.doc.model.IntArrayRecord;
import com.fenlerel.office.word.convert.doc.model.IntTable;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.model.ParagraphState;
import com.fenlerel.office.word.convert.doc.model.FontInfoRecord;
import com.fenlerel.office.word.convert.doc.model.SpaList;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.doc.model.PositionEntry;
import com.fenlerel.office.word.convert.doc.model.SectionPropertiesReader;
import com.fenlerel.office.word.convert.doc.model.ShortArrayRecord;
import com.fenlerel.office.word.convert.doc.model.CharacterRun;
import com.fenlerel.office.word.convert.doc.model.StringTable;
import com.fenlerel.office.word.convert.doc.model.StyleSheet;
import com.fenlerel.office.word.convert.doc.model.PositionList;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.TextInfoSink;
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

import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;

public class DocImporter extends ImporterBase implements ConverterContext
{
    public DocImporter() {
		super();

        _lastImageID = 0;
        charBuffer = new char[BUFSIZE];
        currentStory = 0;
        sectionsWritten = false;
		elementIds = new SparseIntArray();
		listIdsByIndex = new SparseIntArray();
		listOverrideIds = new SparseIntArray();
        fieldStack = new Stack<FieldState>();
        bookmarkProps = new SparseArray<BookmarkProperties>();
        noteIds = new IntArrayList();
        endnoteIds = new IntArrayList();
        mappedIds = new IntArrayList();
        textboxKeys = new HashMap<TextboxInfo, Integer>();
        altTextboxKeys = new HashMap<TextboxInfo, Integer>();
        pendingMarks = new TreeSet<Integer>();
        tableStack = new Stack<TableStateTracker>();
        sectionHeaderIds = new SparseIntArray[3];
        sectionFooterIds = new SparseIntArray[3];
        for (int i = 0; i <= 2; i++) {
            sectionHeaderIds[i] = new SparseIntArray();
            sectionFooterIds[i] = new SparseIntArray();
        }
    	_wordArts    = new HashMap<Integer, DocWordArt>();
    }

	private SectionProperties readSectionProperties(PositionEntry desc) throws EOFStreamException {
		if (desc.getCp() == -1)
			return new SectionProperties();

		SectionProperties ret;
		synchronized (wordDocStream) {
			long pos = wordDocStream.position();
			wordDocStream.seek(IOLEDataStream.SeekType.begin, desc.getCp());
			int len = wordDocStream.getShort();
			if (len < 0) {
				wordDocStream.seek(IOLEDataStream.SeekType.begin, pos);
				return new SectionProperties();
			}
			wordDocStream.setLength(wordDocStream.position() + len);
			try {
				ret = sectionReader.read(wordDocStream);
			} finally {
				wordDocStream.resetLength();
			}
			wordDocStream.seek(IOLEDataStream.SeekType.begin, pos);
		}
		return ret;
	}

    private ParagraphStyle resolveParagraphStyle(ParagraphState node) {
        ParagraphStyle style;
        if (node == null)
            style = styleSheet.getDefaultParagraphStyle();
        else {
            IntProperty prop;
            prop = (IntProperty)node.paragraphProps.getProperty(0);
            if (prop != null) {
                Style temp = styleSheet.getStyle(prop.getValue());
                //fall back to the default paragraph style if the style is missing or not a paragraph style
                if (temp != null && temp.getType() == 0)
                    style = (ParagraphStyle)temp;
                else
                    style = styleSheet.getDefaultParagraphStyle();
            }
            else
                style = styleSheet.getDefaultParagraphStyle();
        }
        return style;
    }

    private void processRange(int start, int end, PieceHandler[] sinks) throws ImportCanceledException, EOFStreamException {
        assert start < end;
        assert sinks != null;

        pendingChars = 0;
        charReader.seek(start);

        for (int s = 0; s < sinks.length; s++)
            sinks[s].clearMark(start);

        bookmarkStartIdx = 0;
        bookmarkEndIdx = 0;

        listStart = 0;
        listStart2 = 0;

        //apply the bookmarks that should apply at the beginning of the range
        applyBookmarks(start);
        //apply the comment ranges that should apply at the beginning of the range
        applyListMarks(start);

        //position the footnote references at the beginning of the range
        if (footnoteRefs != null)
            footnoteRefs.seek(start);

        //same for endnote references
        if (footerRefs != null)
            footerRefs.seek(start);

        if (layoutMarks != null)
            layoutMarks.seek(0);

        while (charReader.characterPosition < end) {
            try {
                charReader.endParagraph();
            }
            catch (NoMorePiecesException e) {
                System.out.println("Warning: bad format detected. Imported partially.");
                return;
            }

            ParagraphState attr = charReader.getParagraph();
            if (attr == null)
                attr = new ParagraphState();

            ParagraphStyle style = resolveParagraphStyle(attr);

            if (attr._tableLevel != tableDepth) {
                if (attr._tableLevel > tableDepth) {
                    while (attr._tableLevel > tableDepth) {
                        writer.startTable(null);

                        TableStateTracker state = new TableStateTracker();
                        state.cellCount = ++tableDepth;

                        tableStack.push(state);
                    }
                }
                else {
                    while (attr._tableLevel < tableDepth) {
                        TableStateTracker state = tableStack.pop();
                        writer.setTableProperties(state.tableProperties);
                        writer.endTable();

                        tableDepth--;
                    }
                }
            }

            if (attr.afterTable && !tableStack.isEmpty()) {
                TableStateTracker state = tableStack.peek();

                if (attr.tableRowEnd)
                    state.popCell();

                charReader.applyParagraphProperties(tableStack.peek());
            }

            pendingCount = 0;
            boolean hadEndl = false;

            while (charReader.isParagraphChanged()) {
                if (!charReader.isSpanEnd()) {
                    //no more runs: stop reading this range
                    charReader.characterPosition = end;
                    break;
                }
                CharacterRun span = null;

                while (charReader.isSpanChanged() && charReader.isParagraphChanged()) {
                    char chr = charReader.getChar();

                    for (int s = 0; s < sinks.length; s++)
                        sinks[s].setMark(charReader.characterPosition);

                    if ((charReader.characterPosition % 100) == 0)
                        checkCanceled();

                    if (span == null)
                        span = charReader.convertSpan(style);

                    if (span.special)
                        chr = span.specialChar;

                    advanceProgress(1);

                    hadEndl = false;

                    boolean hidden = false;
                    BooleanProperty pHidden = (BooleanProperty)span.spanProperties.getProperty(SpanProperties.HIDDEN);
                    if (pHidden != null)
                        hidden = pHidden.getValue();

                    if (hidden) {
                        //a hidden cell mark still ends the cell
                        if (chr == TABLE_MARK && !attr.tableRowEnd)
                            hadEndl = true;
                    }
                    else {
                        switch (chr) {
                        case '\u0001':
                            if (fieldDepth == 0) {
                                if (pendingChars > 0)
                                    flushSpan(span);

                                insertPicture(span);
                            }
                            break;
                        case AUTONUMBER_REFERENCE:
                            if (footnoteRefs != null && footnoteRefs.isAt(charReader.characterPosition - 1))
                                appendChar('\ue004');
                            else if (footerRefs != null && footerRefs.isAt(charReader.characterPosition - 1))
                                appendChar('\ue003');
                            else {
                                if (pendingChars > 0)
                                    flushSpan(span);

                                if (currentStory == 1)
                                    insertSpecialText(AUTONUMBER_CHAR, span);
                                else if (currentStory == 4)
                                    insertSpecialText(ENDNOTE_NUMBER_CHAR, span);
                                else
                                    appendChar(chr);
                            }
                            break;
                        case '\u0003':
                            appendChar(chr);
                            break;
                        case '\u0005':
                            if (currentStory == 3) {
                                if (pendingChars > 0)
                                    flushSpan(span);
                            }
                            else
                                applySectionBreak(charReader.characterPosition - 1, style);
                            break;
                        case TABLE_MARK:
                            if (!attr.tableRowEnd) {
                                appendChar('\n');
                                hadEndl = true;
                            }
                            else
                                pendingCount++;
                            break;
                        case PIXIES_ANCHOR:
                            if (fieldDepth == 0) {
                                if (pendingChars > 0)
                                    flushSpan(span);

                                insertShape(span, start);
                            }
                            break;
                        case LINE_WITHOUT_PARAGRAPH_MARK:
                            if (pendingChars > 0)
                                flushSpan(span);
                            insertSpecialText("\ue002", span);
                            break;
                        case SECTION_MARK:
                            handleSectionBreak(style);
                            break;
                        case PARAGRAPH_MARK:
                            if (!attr.tableRowEnd)
                                appendChar('\n');
                            else
                                pendingCount++;
                            break;
                        case '\u000e':
                            insertSpecialChar(style);
                            break;
                        case FIELD_BEGIN_MARK:
                            if (pendingChars > 0)
                                flushSpan(span);
                            beginField();
                            break;
                        case FIELD_SEPARATOR_MARK:
                            fieldSeparator(span);
                            break;
                        case FIELD_END_MARK:
                            endField();
                            break;
                        case REQUIRED_HYPHEN:
                            appendChar('\u2011');
                            break;
                        case '\u001f':
                            if (pendingChars > 0)
                                flushSpan(span);
                            insertSpecialText("\ue00b", span);
                            break;
                        case '(':
                            appendChar(chr);
                            break;
                        default:
                            appendChar(chr);
                        }
                    }

                    if (footnoteRefs != null) {
                        if (footnoteRefs.isAt(charReader.characterPosition - 1)) {
                            int fnIndex = footnoteRefs.getCurrentIndex();
                            if (fnIndex >= 0 && fnIndex < noteIds.size()) {
                                int footnoteId = noteIds.get(fnIndex);

                                if (chr == AUTONUMBER_REFERENCE) {
                                    CharacterRun runStyle = (CharacterRun)span.clone();
                                    runStyle.spanProperties.setProperty(SpanProperties.FOOTNOTE_REFERENCE,
                                        IntProperty.valueOf(footnoteId));
                                    runStyle.spanProperties.setProperty(SpanProperties.SPECIAL_CHARACTER, BooleanProperty.TRUE);
                                    flushSpan(runStyle);
                                }
                                else
                                    span.spanProperties.setProperty(SpanProperties.FOOTNOTE_REFERENCE,
                                        IntProperty.valueOf(footnoteId));
                            }
                        }

                        footnoteRefs.advanceTo(charReader.characterPosition);
                    }

                    if (footerRefs != null) {
                        if (footerRefs.isAt(charReader.characterPosition - 1)) {
                            int footIndex = footerRefs.getCurrentIndex();
                            if (footIndex >= 0 && footIndex < endnoteIds.size()) {
                                int footerId = endnoteIds.get(footIndex);

                                if (chr == AUTONUMBER_REFERENCE) {
                                    CharacterRun runStyle = (CharacterRun)span.clone();
                                    runStyle.spanProperties.setProperty(SpanProperties.ENDNOTE_REFERENCE,
                                        IntProperty.valueOf(footerId));
                                    runStyle.spanProperties.setProperty(SpanProperties.SPECIAL_CHARACTER, BooleanProperty.TRUE);
                                    flushSpan(runStyle);
                                }
                                else
                                    span.spanProperties.setProperty(SpanProperties.ENDNOTE_REFERENCE,
                                        IntProperty.valueOf(footerId));
                            }
                        }

                        footerRefs.advanceTo(charReader.characterPosition);
                    }

                    if (layoutMarks != null)
                        layoutMarks.advanceTo(charReader.characterPosition - start);

                    //apply any bookmarks that might start or end here
                    applyBookmarks(charReader.characterPosition);

                    //apply any comment ranges that might start or end here
                    applyListMarks(charReader.characterPosition);

                    if (charReader.isParagraphChanged() && !attr.tableRowEnd &&
                        chr == PARAGRAPH_MARK) {

                        if (pendingChars > 0)
                            flushSpan(span);

                        endParagraph(attr);
                    }
                }

                if (pendingChars > 0)
                    flushSpan(span);
            }

            if (!attr.tableRowEnd && pendingCount > 0)
                endParagraph(attr);

            //let the handlers finish the entries that end here
            for (int s = 0; s < sinks.length; s++) {
                if (sinks[s].isMarked(charReader.characterPosition))
                    sinks[s].onEndOfData();
            }

            if (attr.tableRowEnd) {
                //end of a table row
                if (!tableStack.isEmpty()) {
                    TableStateTracker state = tableStack.peek();

                    if (pendingCount > 0) {
                        writer.setTableRowProperties(state.tableRowProperties);
                        writer.endRow();
                    }

                    state.reset();
                }
            }
            else if (hadEndl || attr.inTableCell) {
                if (!tableStack.isEmpty()) {
                    TableStateTracker state = tableStack.peek();

                    if (pendingCount > 0) {
                        CellProperties cellProps = state.currentCell();

                        writer.setCellProperties(cellProps);
                        writer.endCell();
                    }

                    state.pushCell();
                }
                else {
                    System.out.println("Warning: bad format detected. Some tables may not be displayed correctly.");
                }
            }
        }
    }

    private void applySectionBreak(int charPos, ParagraphStyle style) {
        if (listIdMap == null)
            return;

        int mark = listIdMap.indexOfInt(charPos);
        if (mark == -1)
            assert false;
        else if (mark >= 0 && mark < mappedIds.size()) {
            int id = mappedIds.get(mark);

            Integer nid = new Integer(id);
            if (pendingMarks.contains(nid))
                pendingMarks.remove(nid);
            else {
                writer.beginCommentRange(id);
                writer.endCommentRange(id);
            }
        }
        else
            assert false;
    }

    private void applySection(PositionEntry section, int sectionIndex)
		throws EOFStreamException {
        assert section != null;

        //read in the section's sprm content
        SectionProperties props = readSectionProperties(section);

        for (int i = 0; i <= 2; i++) {
            int headerId = sectionHeaderIds[i].get(sectionIndex, -1);
            if (headerId != -1)
                props.setProperty(SectionProperties.headerIntIds[i], IntProperty.valueOf(headerId));
            int footerId = sectionFooterIds[i].get(sectionIndex, -1);
            if (footerId != -1)
                props.setProperty(SectionProperties.footerIntIds[i], IntProperty.valueOf(footerId));
        }

        writer.setSectionProperties(props);
        writer.endSection();

        sectionsWritten = true;
    }

    private void insertPicture(CharacterRun attr)
    {
        int docOff = attr.styleIndex;

        if (docOff == -1)
        {
            assert false;

            insertImage(attr, null);
        }
        else
        {
            try {
                PICFAndOfficeArtData picfData = new PICFAndOfficeArtData(dataStream, docOff);

                if (picfData._picture.blipData != null)
                    insertImage(attr, picfData);
                else {
                    OfficeArtFOPT options = picfData._picture._shape.getOptions();
                    if (options != null && options.getOption(192) != null)
                        insertWordArt(attr, picfData);
                }
            }
            catch (Throwable t) {
              if (DebugFlags.DEBUG)
                  t.printStackTrace();
            }
        }
    }

    private void insertShape(CharacterRun attr, int rangeStart) {
		if (layoutMarks == null || escherRecords == null ||
		    !layoutMarks.isAt(charReader.characterPosition - (rangeStart + 1)))
            return;

        SPA spa = (SPA)layoutMarks.getEntryAt(charReader.characterPosition - (rangeStart + 1));

        int hostId = 0;

        if (writer == textSinkMain || writer == textSinkAlt)
            hostId = 1;

        Element element = shapeConverter.convert(hostId, spa, currentKeys, currentBlips);

        if ((element == null) || (element instanceof ShapeTemplate))
            return;

        VectorGraphic vg = new VectorGraphic((Shape)element, 1);

        SpanProperties cloned = (SpanProperties)attr.spanProperties.copy();
        int id = _document.addGraphic(vg);
        cloned.setProperty(SpanProperties.GRAPHIC_ID, IntProperty.valueOf(id));

        writer.setSpanProperties(cloned);
        writer.appendText(FILLER_IMAGE);
        writer.endRun();

        pendingCount++;
    }

    private void insertWordArt(CharacterRun attr, PICFAndOfficeArtData picfData) {
        Element        element;
        VectorGraphic  vg;

        element = shapeConverter.convertPicture(picfData);

        if (element != null)
        {
            vg = new VectorGraphic((Shape)element, 1);

            GraphicsProperties gp = (GraphicsProperties)element.getProperties();

            gp.setProperty(GraphicsProperties.lineJoin,
              IntProperty.valueOf(0));

            element.setProperties(gp);

            int                   id  = _document.addGraphic(vg);
            DocWordArt            dwa = new DocWordArt(picfData);

            _wordArts.put(id, dwa);

            SpanProperties cloned = (SpanProperties)attr.spanProperties.copy();
            cloned.setProperty(SpanProperties.GRAPHIC_ID, IntProperty.valueOf(id));

            writer.setSpanProperties(cloned);
            writer.appendText(FILLER_IMAGE);
            writer.endRun();

            pendingCount++;
        }
    }

    private void insertSpecialChar(ParagraphStyle style) {
        CharacterRun attr = charReader.convertSpan(style);
        if (pendingChars > 0)
            flushSpan(attr);

        insertSpecialText("\ue001", attr);
    }

    private void insertSpecialText(String text, CharacterRun attr) {
        assert pendingChars == 0;
        pendingCount += text.length();

        if (attr.spanProperties == null)
            attr.spanProperties = new SpanProperties();

        SpanProperties cloned = (SpanProperties)attr.spanProperties.copy();
        cloned.setProperty(SpanProperties.SPECIAL_CHARACTER, BooleanProperty.TRUE);
        writer.setSpanProperties(cloned);
        writer.appendText(text);
        writer.endRun();
    }

    private void finishSection() throws EOFStreamException {
        int sectionIndex = sectionSink.getCurrentIndex() - 1;
        if (sectionIndex < 0 ||
            sectionIndex >= sectionSink.getLength())
            return;

        applySection((PositionEntry)sectionSink.getEntry(sectionIndex),
		             sectionIndex);
    }

    private void importFootnotes() throws ImportCanceledException, EOFStreamException {
        currentStory = 1;
        writer = _document.getFootnoteSink();

        int start = _fib.getMainTextLength();
        int end = _fib.getFootnoteTextLength() + start;

        if (start < end)
            processRange(start, end, new PieceHandler[] {
                new FootnoteRangeHandler(start)
            });

        writer.closeTextInfo();
    }

    private void importMainText() throws ImportCanceledException, EOFStreamException {
        currentStory = 2;
        currentBlips = textboxBlipsAlt;
        currentKeys = altTextboxKeys;
        textSinkMain = _document.getHeaderSink();
        textSinkAlt = _document.getFooterSink();
        writer = textSinkMain;

        int start = _fib.getMainTextLength() +
                    _fib.getFootnoteTextLength();
        int end = _fib.getHeaderTextLength() + start;

        if (start < end) {
            layoutMarks = headerFooterPlcf2;

            processRange(start, end, new PieceHandler[] {
                new HeaderFooterRangeHandler(start)
            });

            layoutMarks = null;
        }

        writer.closeTextInfo();
    }

    private void importComments() throws ImportCanceledException, EOFStreamException {
        currentStory = 3;
        writer = _document.getCommentSink();

        int start = _fib.getMainTextLength() +
                    _fib.getFootnoteTextLength() +
                    _fib.getHeaderTextLength();
        int end = _fib.getCommentTextLength() + start;
        if (start < end)
            processRange(start, end, new PieceHandler[] {
                new CommentRangeHandler(start)
            });
        writer.closeTextInfo();
    }

    private void importEndnotes() throws ImportCanceledException, EOFStreamException {
        currentStory = 4;
        writer = _document.getEndnoteSink();

        int start = _fib.getMainTextLength() +
                    _fib.getFootnoteTextLength() +
                    _fib.getHeaderTextLength() +
                    _fib.getCommentTextLength();
        int end = _fib.getEndnoteTextLength() + start;

        if (start < end)
            processRange(start, end, new PieceHandler[] {
                new NoteRangeHandler(start)
            });

        writer.closeTextInfo();
    }

    private void importTextboxes() throws ImportCanceledException, EOFStreamException {
        currentStory = 5;
        writer = _document.getTextboxSink();
        currentKeys = textboxKeys;
        currentBlips = textboxBlips;

        int start = _fib.getMainTextLength() +
                    _fib.getFootnoteTextLength() +
                    _fib.getHeaderTextLength() +
                    _fib.getCommentTextLength() +
                    _fib.getEndnoteTextLength();
        int end = _fib.getTextboxTextLength() + start;

        if (start < end)
            processRange(start, end, new PieceHandler[] {
                new TextboxRangeHandler(start)
            });

        writer.closeTextInfo();
    }

    private void importTextboxAlt() throws ImportCanceledException, EOFStreamException {
        currentStory = 6;
        writer = _document.getTextboxAltSink();
        currentKeys = altTextboxKeys;
        currentBlips = textboxBlipsAlt;

        int start = _fib.getMainTextLength() +
                    _fib.getFootnoteTextLength() +
                    _fib.getHeaderTextLength() +
                    _fib.getCommentTextLength() +
                    _fib.getEndnoteTextLength() +
                    _fib.getTextboxTextLength();
        int end = _fib.getHeaderTextboxTextLength() + start;

        if (start < end)
            processRange(start, end, new PieceHandler[] {
                new TextboxRangeHandler(start)
            });

        writer.closeTextInfo();
    }

    private void endField()
    {
        if (fieldStack.empty())
            return;

        fieldInside = false;

        if (fieldDepth <= 1) {
            if (!fieldStack.peek().hasResult)
                fieldSeparator(null);

            fieldStack.pop();

            writer.endField();
        }
        else
            fieldDepth--;
    }

    private void beginField()
    {
        fieldDepth++;
        if (fieldDepth == 1)
        {
            fieldStack.push(new FieldState());
        }
    }

    private void flushText() {
        if (bufferLen > 0)
            writer.appendText(CharBuffer.wrap(charBuffer, 0, bufferLen));
        bufferLen = 0;
    }

    private void applyDocumentProperties() {
        DocumentProperties src = _dop;
        com.fenlerel.office.word.documentModel.properties.DocumentProperties props
            = new com.fenlerel.office.word.documentModel.properties.DocumentProperties();

        if (src.hasDocumentFlag())
            props.setProperty(604, BooleanProperty.TRUE);

        _document.setDocumentProperties(props);
    }

    private void importMainStory() throws ImportCanceledException, EOFStreamException {
        currentStory = 7;
        currentBlips = textboxBlips;
        currentKeys = textboxKeys;

        writer = _document.getMainSink();

        PieceHandler[] handlers = { new SectionRangeHandler() };

        layoutMarks = headerFooterPlcf1;
        int rangeEnd = _fib.getMainTextLength();
        if (rangeEnd > 0)
            processRange(0, rangeEnd, handlers);
        else {
            //add an empty paragraph instead
            appendChar('\n');
            flushSpan(null);
            endParagraph(new ParagraphState());
        }

        //if the document contained unbalanced field marks, unwind them
        while (!fieldStack.empty())
            endField();

        //apply the last section if it was not written yet
        if (sectionSink.getLastIndex() >= _fib.getMainTextLength() || !sectionsWritten) {
            if (sectionSink.getLength() > 0) {
                applySection((PositionEntry)sectionSink.getEntry(sectionSink.getLength() - 1),
                    sectionSink.getLength() - 1);
            }
            else {
                writer.setSectionProperties(new SectionProperties());
                writer.endSection();
            }
        }

        layoutMarks = null;

        writer.closeTextInfo();
    }

    private void endParagraph(ParagraphState attr) {
        flushText();
        writer.setParagraphProperties(attr.paragraphProps);
        writer.endParagraph();
    }

    private void fieldSeparator(CharacterRun attr)
    {
        if (fieldStack.empty())
            return;

        fieldInside = true;

        if (fieldDepth <= 1) {
            fieldDepth = 0;

            FieldState st = fieldStack.peek();

            FieldProperties fprops = new FieldProperties();
            st.hasResult = true;

            fprops.setProperty(700, new StringProperty(st.text));

            if ((attr != null) && (attr.styleIndex != -1)) {
                fprops.setProperty(
                    1,
                    new SimpleUnknownDataProperty(
                        DataPropertyConstants.unknownDataFirst,
                        attr.styleIndex,
                        0));
            }

            writer.beginField(fprops);
        }
    }

    private void handleSectionBreak(ParagraphStyle style)
    {
        if (currentStory != 7)
            return;

        if (sectionSink.isAt(charReader.characterPosition))
            appendChar('\n');
        else {
            CharacterRun attr = charReader.convertSpan(style);
            if (pendingChars > 0)
                flushSpan(attr);
            insertSpecialText("\ue000", attr);
        }
    }

    private void insertImage(CharacterRun attr, PICFAndOfficeArtData picfData)
    {
        DocImage docImage;

        if (picfData != null)
            docImage = new DocImage(picfData, pictureStream, picfData.blipOffset);
        else
            docImage = new DocImage();

        SizeProperty imgSize = docImage.getSize();
        if (imgSize == null) {
            assert false;
            return;
        }

        updateLastImageId(docImage.getImageId());

        int id = _document.addImage(docImage);

        Drawing drawing = new Drawing();
        DrawingProperties dgProps = new DrawingProperties();

        dgProps.setProperty(DrawingProperties.IMAGE_ID, IntProperty.valueOf(id));
        dgProps.setProperty(DrawingProperties.PLACEMENT, IntProperty.valueOf(0));
        dgProps.setProperty(DrawingProperties.WIDTH, IntProperty.valueOf(imgSize.getWidth()));
        dgProps.setProperty(DrawingProperties.HEIGHT, IntProperty.valueOf(imgSize.getHeight()));

        drawing.setProperties(dgProps);

        SpanProperties cloned = (SpanProperties)attr.spanProperties.copy();
        cloned.setProperty(SpanProperties.GRAPHIC_ID,
            IntProperty.valueOf(_document.addGraphic(drawing)));

        pendingCount++;
        writer.setSpanProperties(cloned);
        writer.appendText(FILLER_IMAGE);
        writer.endRun();
    }

    private void flushSpan(CharacterRun attr)
    {
        flushText();

        //attr may be null if there are no pending characters
        if (attr != null)
            writer.setSpanProperties(attr.spanProperties);

        writer.endRun();

        pendingChars = 0;
    }

    private void advanceProgress(int amount) {
        progressTotal += amount;
        long percentage = ((long)progressTotal * 1000L) / (long)totalChars;

        setProgress((int)percentage);
    }

    private String getStringEntry(int idx) {
        if (stringTable == null)
            return null;
        return stringTable.getString(idx);
    }

    private void applyBookmarks(int currentPos) {
        if (bookmarkStarts == null)
            return;
        if (bookmarkStarts.getLength() == 0)
            return;

        if ((bookmarkStartIdx > bookmarkStarts.getLength()) ||
            (bookmarkEndIdx > bookmarkEnds.getLength()))
            return;

        while (bookmarkStarts.getPosition(bookmarkStartIdx) < currentPos) {
            bookmarkStartIdx++;

            if (bookmarkStartIdx > bookmarkStarts.getLength())
                return;
        }

        while (bookmarkEnds.getPosition(bookmarkEndIdx) < currentPos) {
            bookmarkEndIdx++;

            if (bookmarkEndIdx > bookmarkEnds.getLength())
                return;
        }

        boolean startsHere = bookmarkStarts.getPosition(bookmarkStartIdx) == currentPos;
        boolean endsHere = bookmarkEnds.getPosition(bookmarkEndIdx) == currentPos;

        if (startsHere || endsHere) {
            //the bookmarks should apply to the current run so the run
            //has to be terminated here
            flushText();

            if (startsHere) {
                for (int i = bookmarkStartIdx; i < bookmarkStarts.getLength() + 1; i++) {
                    if (bookmarkStarts.getPosition(i) != currentPos)
                        break;
                    String bookmarkName = bookmarkNames.getString(i);
                    if (bookmarkName != null) {
                        BookmarkProperties props = new BookmarkProperties();
                        props.setProperty(400, new StringProperty(bookmarkName));
                        if (bookmarkName.length() > 0 && bookmarkName.charAt(0) == '_')
                            props.setProperty(401, BooleanProperty.TRUE);
                        writer.startBookmark(props);

                        CharEndRecord entry = (CharEndRecord)bookmarkStarts.getEntry(i);
                        //remember where the bookmark meets its end
                        bookmarkProps.append(entry.getEndIndex(), props);
                    }
                }
            }

            if (endsHere) {
                for (int i = bookmarkEndIdx; i < bookmarkEnds.getLength() + 1; i++) {
                    if (bookmarkEnds.getPosition(i) != currentPos)
                        break;
                    BookmarkProperties props = bookmarkProps.get(i);
                    if (props != null) {
                        writer.endBookmark(props);
                        bookmarkProps.delete(i);
                    }
                }
            }
        }
    }

    private void applyListMarks(int currentPos) {
        if (listIds == null || listIds.getLength() == 0)
            return;

        if (listStart > listIds.getLength())
            return;

        while ((listIds.getPosition(listStart) < currentPos) &&
               (listStart != listIds.getLength() - 1))
            listStart++;

        while ((listIds2.getPosition(listStart2) < currentPos) &&
               (listStart2 != listIds2.getLength() - 1))
            listStart2++;

        boolean isStart = listIds.getPosition(listStart) == currentPos;
        boolean isEnd = listIds2.getPosition(listStart2) == currentPos;

        if (isStart || isEnd) {
            flushText();

            if (isStart) {
                for (int i = listStart; i < listIds.getLength(); i++) {
                    if (listIds.getPosition(i) != currentPos)
                        break;
                    int id = resolveListId(i);

                    if (id == -1)
                        assert false;
                    else {
                        writer.beginCommentRange(id);
                        pendingMarks.add(new Integer(id));
                    }
                }
            }

            if (isEnd) {
                for (int i = listStart2; i < listIds2.getLength(); i++) {
                    if (listIds2.getPosition(i) != currentPos)
                        break;
                    int id = findListId(i);

                    if (id == -1)
                    {
                        assert false;
                        continue;
                    }

                    Integer nid = new Integer(id);

                    if (pendingMarks.contains(nid))
                        writer.endCommentRange(id);
                    else
                        assert false;
                }
            }
        }
    }

    private int resolveListId(int listIndex) {
        int realIdx = listLevelMap.getValue(listIndex);
        int id = listIdMap.indexOfFontId(realIdx);

        if (id == -1)
            return -1;
        if (id >= 0 && id < mappedIds.size())
            return mappedIds.get(id);
        return -1;
    }

    private int findListId(int oldIdx) {
        for (int i = 0; i < listIds.getLength(); i++) {
            if ((listIds.getValue(i) & 65535) == oldIdx) {
                int realIdx = listLevelMap.getValue(i);
                int id = listIdMap.indexOfFontId(realIdx);

                if (id == -1) {
                    assert false;
                    return -1;
                }

                if (id >= 0 && id < mappedIds.size())
                    return mappedIds.get(id);
            }
        }
        return -1;
    }

    private void appendChar(char c) {
        if (fieldDepth > 0) {
            if (fieldStack.empty())
                throw new BadWordFormatException();

            //collect the text of the outermost field
            if (fieldInside && fieldDepth == 2 || fieldDepth == 1) {
                FieldState st = fieldStack.peek();
                st.text += c;
            }
        } else {
            charBuffer[bufferLen] = c;
            bufferLen++;

            if (bufferLen == BUFSIZE)
                flushText();

            pendingChars++;
        }

        pendingCount++;
    }

    @Override
    public void applyElementProperties(ElementProperties props, int docIndex) {
        int internalId = _document.getDocument().addFontProperties(props);
        elementIds.append(docIndex, internalId);
    }

    @Override
    public void applyListProperties(ListProperties props, int stsdId) {
        int internalId = _document.addList(props);
        listIdsByIndex.append(stsdId, internalId);
    }

    @Override
    public void reopen(File file, DocumentModel mainDocument) throws IOException {
        super.reopen(file, mainDocument);

        wordFile = new RandomAccessFile(sourceFile, "r");
        wordDocumentFile = new WordDocumentFile(wordFile);

        try {
            wordDocumentFile.setPassword(mainDocument.getPassword());
        } catch (PasswordInvalidException e) {
          if (DebugFlags.DEBUG)
              e.printStackTrace();
            throw new FileCorruptedException();
        }

        try {
            dataStream = wordDocumentFile.getDataStream();
            pictureStream = wordDocumentFile.getDataStream();
        } catch (POIFSFileNotFoundException exc) {
            dataStream = null;
			pictureStream = null;
        }
        wordDocStream = wordDocumentFile.getWordDocumentStream();
        tableStream = wordDocumentFile.getTableStream();

        for (int i = 0; i < mainDocument.getImageSourceCount(); i++) {
            IImageSource source = mainDocument.acquireImageSource(i);
            if (source instanceof ReplaceableImageSource) {
                source = ((ReplaceableImageSource)source).getSource();
            }
            if (source instanceof DocImage) {
                ((DocImage)source).setStream(pictureStream);
            }
            mainDocument.releaseImageSource(i);
        }
    }

    @Override
	protected void importDocument() throws ImportCanceledException, IOException {
        try {
            importContent();
        }
        catch (EOFStreamException e) {
            throw new UnsupportedFileFormatException(e);
        }
    }

    @Override
    public int getImportType() {
        return 1;
    }

    @Override
    protected boolean detectEncryption() throws IOException {
        wordFile = new RandomAccessFile(sourceFile, "r");
        wordDocumentFile = new WordDocumentFile(wordFile);
        wordDocStream = wordDocumentFile.getWordDocumentStream();
        _fib = new FileInformationBlock(wordDocStream);

        if (_fib.usesUnsupportedEncryption()) {
            throw new UnsupportedCryptographyException();
        }

        boolean encrypted = _fib.isEncrypted();
        if (encrypted) {
            _fib = null;
            wordDocStream = null;
        }
        return encrypted;
    }

    //the footnote-related calls from the callbacks
    public void registerFootnote() {
        TextInfoSink sink = (TextInfoSink)writer;
        NoteProperties props = new NoteProperties();

        props.setProperty(1500, IntProperty.valueOf(0));

        int noteId = sink.startTextInfo(props);

        noteIds.add(noteId);
    }

    //the header-footer-related calls from the callbacks
    public void processHeaderFooter() {
        HeaderFooterProperties props = new HeaderFooterProperties();

        int headerNo = headerFooterRefs.getCurrentIndex() - 1;

        int story = headerNo % 6;
        boolean isHeader = story == 0 || story == 1 || story == 4;

        TextInfoSink sink = isHeader ? textSinkMain : textSinkAlt;
        int targetIndex = 0;
        if (headerNo > 5) {
            headerNo = headerNo / 6 - 1;

            if (story == 0 || story == 2)
                targetIndex = 1;
            else if (story == 1 || story == 3)
                targetIndex = 0;
            else if (story == 4 || story == 5)
                targetIndex = 2;

            props.setProperty(1600, IntProperty.valueOf(targetIndex));
            int headerId = sink.startTextInfo(props);
            if (isHeader)
                sectionHeaderIds[targetIndex].put(headerNo, headerId);
            else
                sectionFooterIds[targetIndex].put(headerNo, headerId);
        }
        else {
            sink.startTextInfo(props);
        }

        //skip to the last story that starts at the same position
        int searchIndex = headerFooterRefs.getCurrentIndex();
        int position = headerFooterRefs.getPosition(searchIndex);
        while (searchIndex + 1 < headerFooterRefs.getLength()) {
            if (headerFooterRefs.getPosition(searchIndex + 1) != position)
                break;
            searchIndex++;
        }

        story = searchIndex % 6;
        isHeader = story == 0 || story == 1 || story == 4;
        writer = isHeader ? textSinkMain : textSinkAlt;
    }

    //the comment-related calls from the callbacks
    public void registerComment() {
        TextInfoSink sink = (TextInfoSink)writer;
        CommentDocumentProperties props = new CommentDocumentProperties();

        NamedRange comment = (NamedRange)listIdMap.getEntry(mappedIds.size());
        props.setProperty(1401, new StringProperty(comment.name));
        String author = getStringEntry(comment.start);
        if (author != null)
            props.setProperty(1400, new StringProperty(author));

        int commentId = sink.startTextInfo(props);
        mappedIds.add(commentId);
    }

    //the endnote-related calls from the callbacks
    public void registerNote() {
        TextInfoSink sink = (TextInfoSink)writer;
        NoteProperties props = new NoteProperties();

        props.setProperty(1500, IntProperty.valueOf(0));

        int noteId = sink.startTextInfo(props);
        endnoteIds.add(noteId);
    }

    //the textbox-related calls from the callbacks
    public void registerTextbox() {
        TextboxInfo key = (TextboxInfo)currentBlips.getEntry(currentKeys.size());
        TextInfoSink sink = (TextInfoSink)writer;
        TextboxProperties props = new TextboxProperties();
        int boxId = sink.startTextInfo(props);
        props.setProperty(1801, IntProperty.valueOf(boxId));
        currentKeys.put(key, boxId);
    }

	@Override
	public FileInformationBlock getFileInformationBlock() {
		return _fib;
	}

    public int getLastImageId() {return _lastImageID;}

    public WordDocumentFile getDocumentFile() {return wordDocumentFile;}

	public EscherRecordHolder readEscherRecords() {
		EscherRecordHolder ret = null;
		try {
			if (_fib.getEscherDataLength() <= 0)
				return null;

			tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getEscherDataOffset());
			tableStream.setLength(tableStream.position() + _fib.getEscherDataLength());

			try {
				_graphicsCanNotBeLoaded = false;

				ret = new EscherRecordHolder(tableStream, wordDocStream);

                if (_lastImageID < ret.getDrawingGroupSize())
                    _lastImageID = ret.getDrawingGroupSize();
			}
			catch (Throwable t) {
				_graphicsCanNotBeLoaded = true;
				t.printStackTrace();
			}
			finally {
				tableStream.resetLength();
			}
			return ret;
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
			assert false;
			return ret;
		}
	}

    public HashMap<Integer, DocWordArt>  getWordArts() {return _wordArts;}

	protected void importContent() throws ImportCanceledException, IOException {
        if (_encrypted) {
            boolean abort = true;
            String password = listener.requestPassword();
            if (password != null) {
                abort = false;
                wordDocumentFile.setPassword(password);
                _document.setPassword(password);
                wordDocStream = wordDocumentFile.getWordDocumentStream();
                _fib = new FileInformationBlock(wordDocStream);
            }
            if (abort)
                throw new ImportCanceledException();
        }

        tableStream = wordDocumentFile.getTableStream();
        try {
            dataStream = wordDocumentFile.getDataStream();
            pictureStream = wordDocumentFile.getDataStream();
        } catch (POIFSFileNotFoundException exc) {
            dataStream = null;
            pictureStream = null;
        }
        _document.beginImport();

		try {
			_fib.load(wordDocStream);
		} catch(RuntimeException ex) {
			throw new FileCorruptedException(ex);
		}

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getDocumentPropertiesOffset());
        _dop = new DocumentProperties(tableStream, _fib.getDocumentPropertiesLength());
        applyDocumentProperties();

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getPieceTableOffset());
        mainDocument = new com.fenlerel.office.word.convert.doc.model.PieceTableReader(tableStream);

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCharacterBinTableOffset());
        CharPositionMap characterBins = new CharPositionMap(tableStream,
            _fib.getCharacterBinTableLength());

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getParagraphBinTableOffset());
        CharPositionMap paragraphBins = new CharPositionMap(tableStream,
            _fib.getParagraphBinTableLength());

        charReader = new PieceTableReader(wordDocStream, this,
            mainDocument.getPieceTable(), characterBins, paragraphBins,
            dataStream);

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getSectionTableOffset());
        sectionSink = new PositionList(tableStream, _fib.getSectionTableLength());
        sectionReader = new SectionPropertiesReader(this);

        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getMainShapeAnchorsOffset());
        if (_fib.getMainShapeAnchorsLength() > 0)
            headerFooterPlcf1 = new SpaList(tableStream, _fib.getMainShapeAnchorsLength());
        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getHeaderShapeAnchorsOffset());
        if (_fib.getHeaderShapeAnchorsLength() > 0)
            headerFooterPlcf2 = new SpaList(tableStream, _fib.getHeaderShapeAnchorsLength());

		escherRecords = readEscherRecords();

		shapeConverter = new EscherShapeConverter(escherRecords, _document);

		tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getFontTableOffset());
        if (_fib.getFontTableLength() > 0) {
            FontTableCodec.readFontTable(tableStream, this);
        }

        int listTablePos = _fib.getListTableOffset();
        int listOverridesPos = _fib.getListOverridesOffset();

        if (listTablePos != 0 && _fib.getListTableLength() != 0) {
            try	{
                listTable = new ListTable(tableStream, listTablePos, listOverridesPos);
                listTable.resolveLevelIds(this);
            }
            catch (Exception e) {
              if (DebugFlags.DEBUG)
                  e.printStackTrace();
                assert false;
            }
        }

        styleSheet = new StyleSheet();
        tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getStyleSheetOffset());

        styleSheet.readStyles(tableStream, dataStream, this);

        if (listTable != null)
        {
            listTable.applyToDocument(this);
        }

        SpanProperties defaultRun = new SpanProperties();
        defaultRun.setProperty(SpanProperties.FONT_SIZE, IntProperty.valueOf(24));
        int standardFont = mapFontIndex(styleSheet.getStandardAsciiFont());
        if (standardFont != -1)
            defaultRun.setProperty(SpanProperties.FONT_INDEX, IntProperty.valueOf(standardFont));
        _document.setDefaultSpanProperties(defaultRun);
        ParagraphProperties defaultPara = new ParagraphProperties();
        _document.setDefaultParagraphProperties(defaultPara);

        if (_fib.getBookmarkNamesLength() > 0 && _fib.getBookmarkStartsLength() > 0 && _fib.getBookmarkEndsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getBookmarkNamesOffset());
            bookmarkNames = new StringTable2(tableStream);

            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getBookmarkStartsOffset());
            bookmarkStarts = new FixedSizeRecord(tableStream, _fib.getBookmarkStartsLength());

            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getBookmarkEndsOffset());
            bookmarkEnds = new TableFormatRecord(tableStream, _fib.getBookmarkEndsLength());
        }

        if (_fib.getFootnoteRefsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getFootnoteRefsOffset());
            footnoteRefs = new ShortArrayRecord(tableStream, _fib.getFootnoteRefsLength());
        }
        if (_fib.getFootnoteTextsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getFootnoteTextsOffset());
            footnoteTexts = new CountedRecord(tableStream, _fib.getFootnoteTextsLength());
        }
        if (_fib.getEndnoteRefsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getEndnoteRefsOffset());
            footerRefs = new ShortArrayRecord(tableStream, _fib.getEndnoteRefsLength());
        }
        if (_fib.getEndnoteTextsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getEndnoteTextsOffset());
            endnoteRefs = new CountedRecord(tableStream, _fib.getEndnoteTextsLength());
        }
        if (_fib.getCommentAuthorsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentAuthorsOffset());
            stringTable = new StringTable(tableStream, _fib.getCommentAuthorsLength());
        }
        if (_fib.getCommentTextsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentTextsOffset());
            commentRefs = new CountedRecord(tableStream, _fib.getCommentTextsLength());
        }
        if (_fib.getCommentRangeStartsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentRangeStartsOffset());
            listIds = new IntArrayRecord(tableStream, _fib.getCommentRangeStartsLength());
        }
        if (_fib.getCommentRangeEndsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentRangeEndsOffset());
            listIds2 = new CountedRecord(tableStream, _fib.getCommentRangeEndsLength());
        }
        if (_fib.getCommentRefsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentRefsOffset());
            listIdMap = new FontInfoRecord(tableStream, _fib.getCommentRefsLength());
        }
        if (_fib.getCommentRangeTagsLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getCommentRangeTagsOffset());
            listLevelMap = new IntTable(tableStream, _fib.getCommentRangeTagsLength());
        }
        if (_fib.getHeaderStoriesLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getHeaderStoriesOffset());
            headerFooterRefs = new CountedRecord(tableStream, _fib.getHeaderStoriesLength());
        }
        if (_fib.getTextboxesLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getTextboxesOffset());
            textboxBlips = new PropertyRecordTable(tableStream, _fib.getTextboxesLength());
        }
        if (_fib.getHeaderTextboxesLength() > 0) {
            tableStream.seek(IOLEDataStream.SeekType.begin, _fib.getHeaderTextboxesOffset());
            textboxBlipsAlt = new PropertyRecordTable(tableStream, _fib.getHeaderTextboxesLength());
        }

        checkCanceled();

        totalChars = _fib.getMainTextLength() + _fib.getFootnoteTextLength() +
            _fib.getHeaderTextLength() + _fib.getCommentTextLength() +
            _fib.getEndnoteTextLength() + _fib.getHeaderTextboxTextLength() +
            _fib.getTextboxTextLength();
        if (totalChars <= 0)
            totalChars = 1;

        importFootnotes();
        importComments();
        importEndnotes();
        importTextboxes();
        importTextboxAlt();
        importMainText();
        importMainStory();

        setProgress(1000);

        _document.setModified(false);

        textSinkMain = null;
        textSinkAlt = null;

        assert bookmarkProps.size() == 0;
        assert fieldStack.empty();
    }

    @Override
    public DocumentElements getDocument() {
        return _document;
    }

    @Override
    public void applyListOverride(ListProperties props, int stsdId) {
        int internalId = _document.addList(props);
        listOverrideIds.append(stsdId, internalId);
    }

    @Override
    public void close() throws IOException	{
        if (wordFile != null)
        {
            wordFile.close();
            wordFile = null;
        }
    }

    @Override
    public void dispose() throws IOException {
        super.dispose();

        mainDocument = null;
        sectionSink = null;
        headerFooterPlcf1 = null;
        headerFooterPlcf2 = null;
        styleSheet = null;
        elementIds = null;
        listIdsByIndex = null;
        listOverrideIds = null;
        noteIds = null;
        endnoteIds = null;
        bookmarkNames = null;
        bookmarkStarts = null;
        bookmarkEnds = null;
        footnoteRefs = null;
        footnoteTexts = null;
        footerRefs = null;
        endnoteRefs = null;
        commentRefs = null;
        listIds = null;
        listIds2 = null;
        listIdMap = null;
        pendingMarks = null;
        mappedIds = null;
        listTable = null;
        fieldStack = null;
        charReader = null;
        charBuffer = null;
        writer = null;
        sectionReader = null;
        bookmarkProps = null;
        tableStack = null;
        escherRecords = null;
    }

    @Override
    public int mapStyleIndex(int index) {
        return styleSheet == null ? -1 : styleSheet.getStyleId(index);
    }

    @Override
    public int getListId(int index) {
        return listIdsByIndex.get(index);
    }

    @Override
    public int mapListIndex(int index) {
        assert index != 0;
        return listOverrideIds.get(index - 1, -1);
    }

    @Override
    public int mapFontIndex(int index) {
        return elementIds.get(index, -1);
    }

    public void updateLastImageId(int imageId) {
        if (_lastImageID < imageId)
            _lastImageID = imageId;
    }

    public TextboxInfo findTextboxKey(int textboxId, boolean mainStory) {
        HashMap<TextboxInfo, Integer> keys;
        if (mainStory)
            keys = textboxKeys;
        else
            keys = altTextboxKeys;

        if (keys != null) {
            Iterator<Map.Entry<TextboxInfo, Integer>> iterator = keys.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TextboxInfo, Integer> entry = iterator.next();
                if (entry.getValue().intValue() == textboxId)
                    return entry.getKey();
            }
        }
        return null;
    }

    public void checkCanceled() throws ImportCanceledException {
        if (isCanceled())
            throw new ImportCanceledException();
    }

    public int getFormatId() {
        return 1;
    }

    private static final long serialVersionUID = 284699491601804067L;

    DocumentProperties _dop;
    FileInformationBlock _fib;
    transient com.fenlerel.office.word.convert.doc.model.PieceTableReader mainDocument;

    transient RandomAccessFile wordFile;
    protected transient WordDocumentFile wordDocumentFile;
    protected transient PoiDocumentStream wordDocStream;
    protected transient PoiDocumentStream tableStream;
    protected transient PoiDocumentStream dataStream;
	protected transient PoiDocumentStream pictureStream;

    //format-specific structures loaded from the Table and WordDocument streams
    transient EscherRecordHolder escherRecords;
    transient EscherShapeConverter shapeConverter;
    transient StyleSheet styleSheet;
    transient HashMap<TextboxInfo, Integer> currentKeys;
    transient PropertyRecordTable currentBlips;
    transient PropertyRecordTable textboxBlips;
    transient PropertyRecordTable textboxBlipsAlt;

    private transient TextInfoSink textSinkMain;
    private transient TextInfoSink textSinkAlt;

    transient char[] charBuffer;
    transient int bufferLen;
    transient int fieldDepth;

    transient DocumentWriter writer;
    transient PieceTableReader charReader;

    transient int progressTotal;
    transient int totalChars;

    //import state
    transient boolean fieldInside;
    transient int pendingChars;
    transient int pendingCount;
    transient int currentStory;
    transient int tableDepth;

	//highest image id seen so far
	int _lastImageID;

	transient SectionPropertiesReader sectionReader;
    transient ShortArrayRecord footnoteRefs;
    transient ShortArrayRecord footerRefs;
    transient CountedRecord footnoteTexts;
    transient CountedRecord endnoteRefs;
    transient CountedRecord commentRefs;
    transient StringTable stringTable;

    transient int listStart;
    transient int listStart2;
    transient IntArrayRecord listIds;

    transient SpaList layoutMarks;
    transient PositionList sectionSink;
    transient SpaList headerFooterPlcf1;
    transient SpaList headerFooterPlcf2;
    transient CountedRecord headerFooterRefs;
    transient CountedRecord listIds2;
    transient FontInfoRecord listIdMap;
    transient IntTable listLevelMap;
    transient ListTable listTable;
    transient SparseIntArray elementIds;
    transient SparseIntArray listIdsByIndex;
    transient SparseIntArray listOverrideIds;
    transient Stack<FieldState> fieldStack;
    transient StringTable2 bookmarkNames;
    transient FixedSizeRecord bookmarkStarts;
    transient TableFormatRecord bookmarkEnds;
    transient SparseArray<BookmarkProperties> bookmarkProps;
    transient IntArrayList noteIds;
    transient IntArrayList endnoteIds;
    transient IntArrayList mappedIds;
    transient HashMap<TextboxInfo, Integer> textboxKeys;
    transient HashMap<TextboxInfo, Integer> altTextboxKeys;
    transient TreeSet<Integer> pendingMarks;
    transient Stack<TableStateTracker> tableStack;
    transient int bookmarkStartIdx;
    transient int bookmarkEndIdx;
    transient SparseIntArray[] sectionHeaderIds;
    transient SparseIntArray[] sectionFooterIds;
    transient boolean sectionsWritten;
    HashMap<Integer,DocWordArt>                _wordArts;

    class FootnoteRangeHandler implements PieceHandler {
        int rangeStart;

        public FootnoteRangeHandler(int s) {
            rangeStart = s;
        }

        @Override
        public void onEndOfData() {
            registerFootnote();
        }

        @Override
        public boolean isMarked(int pos) {
            return footnoteTexts.isAt(pos - rangeStart);
        }

        @Override
        public void setMark(int pos) {
            footnoteTexts.advanceTo(pos - rangeStart);
        }

        @Override
        public void clearMark(int pos) {
            footnoteTexts.seek(pos - rangeStart);
        }
    }

    class HeaderFooterRangeHandler implements PieceHandler {
        int rangeStart;

        public HeaderFooterRangeHandler(int s) {
            rangeStart = s;
        }

        @Override
        public void onEndOfData() {
            processHeaderFooter();
        }

        @Override
        public boolean isMarked(int pos) {
            return headerFooterRefs.isAt(pos - rangeStart);
        }

        @Override
        public void setMark(int pos) {
            headerFooterRefs.advanceToLast(pos - rangeStart);
        }

        @Override
        public void clearMark(int pos) {
            headerFooterRefs.seek(pos - rangeStart);

            //pick the sink of the last story that starts at this position
            int boundary = headerFooterRefs.getCurrentIndex();
            while (boundary + 1 < headerFooterRefs.getLength()) {
                if (headerFooterRefs.getPosition(boundary + 1) != pos - rangeStart)
                    break;
                boundary++;
            }

            int story = boundary % 6;
            boolean isHeader = story == 0 || story == 1 || story == 4;

            writer = isHeader ? textSinkMain : textSinkAlt;
        }
    }

    class CommentRangeHandler implements PieceHandler {
        int rangeStart;

        public CommentRangeHandler(int s) {
            rangeStart = s;
        }

        @Override
        public void onEndOfData() {
            registerComment();
        }

        @Override
        public boolean isMarked(int pos) {
            return commentRefs.isAt(pos - rangeStart);
        }

        @Override
        public void setMark(int pos) {
            commentRefs.advanceTo(pos - rangeStart);
        }

        @Override
        public void clearMark(int pos) {
            if (commentRefs == null)
                throw new UnsupportedFileFormatException();
            commentRefs.seek(pos - rangeStart);
        }
    }

    class NoteRangeHandler implements PieceHandler {
        int rangeStart;

        public NoteRangeHandler(int s) {
            rangeStart = s;
        }

        @Override
        public void onEndOfData() {
            registerNote();
        }

        @Override
        public boolean isMarked(int pos) {
            return endnoteRefs.isAt(pos - rangeStart);
        }

        @Override
        public void setMark(int pos) {
            endnoteRefs.advanceTo(pos - rangeStart);
        }

        @Override
        public void clearMark(int pos) {
            endnoteRefs.seek(pos - rangeStart);
        }
    }

    class SectionRangeHandler implements PieceHandler {
        @Override
        public void onEndOfData() throws EOFStreamException {
            finishSection();
        }

        @Override
        public boolean isMarked(int pos) {
            return sectionSink.isAt(charReader.characterPosition);
        }

        @Override
        public void setMark(int pos) {
            sectionSink.advanceTo(pos);
        }

        @Override
        public void clearMark(int pos) {
            sectionSink.seek(pos);
        }
    }

    class TextboxRangeHandler implements PieceHandler {
        int rangeStart;

        public TextboxRangeHandler(int s) {
            rangeStart = s;
        }

        @Override
        public void onEndOfData() {
            registerTextbox();
        }

        @Override
        public boolean isMarked(int pos) {
            return currentBlips.isAt(pos - rangeStart);
        }

        @Override
        public void setMark(int pos) {
            currentBlips.advanceTo(pos - rangeStart);
        }

        @Override
        public void clearMark(int pos) {
            currentBlips.seek(pos - rangeStart);
        }
    }

    private final static int BUFSIZE=512;

    private static final String FILLER_IMAGE = "\uE005";
    private static final String AUTONUMBER_CHAR = "\uE006";
    private static final String ENDNOTE_NUMBER_CHAR = "\uE007";
    private static final char AUTONUMBER_REFERENCE = 2;
    private static final char TABLE_MARK = 7;
    private static final char PIXIES_ANCHOR = 8;
    private static final char LINE_WITHOUT_PARAGRAPH_MARK = 11;
    private static final char SECTION_MARK = 12;
    private static final char PARAGRAPH_MARK = 13;
    private static final char FIELD_BEGIN_MARK = 19;
    private static final char FIELD_SEPARATOR_MARK = 20;
    private static final char FIELD_END_MARK = 21;
    private static final char REQUIRED_HYPHEN = 30;
}

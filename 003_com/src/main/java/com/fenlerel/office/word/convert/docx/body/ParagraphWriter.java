/*
 * Writes one paragraph of the document model as a WordprocessingML p element. Paragraph properties
 * come first, followed by runs of text, breaks, symbols, tabs, note references, math and graphics,
 * with field, comment and bookmark markers placed between them. writeParagraph sets the character
 * range from a start index and the paragraph element length. writeContent then walks that range in
 * chunks, cutting at span boundaries and at the next marker positions. Three NestedIterator
 * sources taken from the ElementRangeSink supply marker groups: each group's position sits in a
 * next...Pos field, and writeChanges writes the group and moves on once the walk reaches that
 * exact position.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.drawing.PictureDrawingWriter;
import com.fenlerel.office.word.convert.docx.math.MathBlockWriter;
import com.fenlerel.office.word.convert.docx.shapes.SizeWriter;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.MarkedIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.IOException;
import java.util.HashMap;

/**
 * One instance serves many paragraphs: the marker sources, the current groups and the bookmark id
 * map persist between writeParagraph calls, so a pending group waits until some paragraph's walk
 * hits its exact position.
 */
public class ParagraphWriter extends ElementWriter {
    public static final byte[][] headerTagSets = {DocxTagNames.absoluteTag, DocxTagNames.leftTag, DocxTagNames.centerTag, DocxTagNames.centerTag, DocxTagNames.rightTag, DocxTagNames.insideTag};
    public static final byte[][] footerTagSets = {DocxTagNames.baselineTag, DocxTagNames.topTag, DocxTagNames.bottomTag, DocxTagNames.outsideTag};
    public static final byte[][] runTagSets = {DocxTagNames.marginTag, DocxTagNames.pageTag, DocxTagNames.textTag, DocxTagNames.charTag};
    public static final byte[][] listTagSets = {DocxTagNames.marginTag, DocxTagNames.pageTag, DocxTagNames.textTag, DocxTagNames.lineTag};
    /**
     * Current group from the source returned by getCommentsIterator, and the absolute position
     * where it is written; the position is Integer.MAX_VALUE when the source is exhausted.
     */
    protected MarkedIterator<ElementProperties> spanPropsIterator;
    protected int nextSpanPropsPos;
    /**
     * Current group from the source returned by getFieldsIterator and its absolute position, with
     * Integer.MAX_VALUE when there is none.
     */
    protected MarkedIterator<ElementProperties> fieldIterator;
    protected int nextFieldPos;
    /**
     * Current group from the source returned by getBookmarksIterator and its absolute position,
     * with Integer.MAX_VALUE when there is none.
     */
    protected MarkedIterator<ElementProperties> drawingIterator;
    protected int nextDrawingPos;
    /**
     * When a paragraph's end equals this value, writeContent attaches the section properties read
     * at sectionEnd - 1.
     */
    protected int sectionEnd;
    /**
     * _start and end bound the paragraph being written, with end exclusive; writeParagraph sets
     * them.
     */
    protected int _start = -1;
    protected int end = -1;
    protected int _pos = -1;
    /**
     * Added to both the source positions and the walk positions before they are compared, so
     * marker positions and text positions share one base.
     */
    protected int offset = 0;
    protected ElementRangeSink document;
    protected ParagraphPropertiesWriter paragraphPropertiesWriter;
    protected DrawingWriter vectorGraphicWriter;
    protected MathBlockWriter mathWriter;
    protected SizeWriter vectorShapeWriter;
    protected PictureDrawingWriter drawingWriter;
    /**
     * Bookmark ids handed out by writeStringRef, keyed by the group's properties so writeRefEnd
     * can emit the matching end id; propsCounter supplies the next id.
     */
    protected HashMap<ElementProperties, Integer> propsIds;
    protected int propsCounter;
    /**
     * Marker sources fetched from the document; setDocument and setOffset refetch them, which
     * restarts each source.
     */
    protected NestedIterator<ElementProperties> fieldPropsSource;
    protected NestedIterator<ElementProperties> spanPropsSource;
    protected NestedIterator<ElementProperties> drawingPropsSource;

    /**
     * With a null document the three sources stay null, so setDocument must run before any init
     * method or write, or they would dereference null.
     */
    public ParagraphWriter(DocxExportContext context, ElementRangeSink document) {
        super("p".getBytes(), context);
        this.document = document;
        this.paragraphPropertiesWriter = new ParagraphPropertiesWriter(context);
        this.vectorGraphicWriter = new DrawingWriter(context);
        this.mathWriter = new MathBlockWriter(context);
        this.vectorShapeWriter = new SizeWriter(context);
        this.drawingWriter = new PictureDrawingWriter(context);
        this.propsIds = new HashMap<>();
        this.propsCounter = 0;
        if (document != null) {
            this.fieldPropsSource = this.document.getFieldsIterator();
            this.spanPropsSource = this.document.getCommentsIterator();
            this.drawingPropsSource = this.document.getBookmarksIterator();
            initFieldIterator();
            initSpanPropsIterator();
            initDrawingIterator();
        }
    }

    /**
     * Writes a sym element naming the font from SYMBOL_FONT and the char as hex bytes; without
     * properties or without that property nothing is written, so the char is dropped from the
     * output.
     */
    private void writeSymbol(XmlWriter writer, char c, ElementProperties properties) throws IOException {
        if (properties != null) {
            IntProperty symbolProp = (IntProperty) properties.getProperty(SpanProperties.SYMBOL_FONT);
            if (symbolProp != null) {
                writer.writeOpenTagName(DocxTagNames.symTag);
                byte[] symbolFontName = this.context.getEncodedText(symbolProp.getValue());
                writer.writeRawAttr(DocxTagNames.fontTag, symbolFontName);
                writer.writeRawAttr(DocxTagNames.charTag, DocumentView.charToHexBytes(c));
                writer.writeEmptyTagEnd();
            }
        }
    }

    /**
     * Writes through the shared MathBlockWriter only when the math object is a
     * HorizontalMathContainer and the context reports pending content; any other case writes
     * nothing.
     */
    private void writeMath(XmlWriter writer, int id) throws OOXMLCanceledException, IOException {
        MathBox mathBox = this.context.getDocumentModel().getMathObject(id);
        if ((mathBox instanceof HorizontalMathContainer) && this.context.hasPendingContent()) {
            this.mathWriter.setContainer((HorizontalMathContainer) mathBox);
            this.mathWriter.writeElement(writer);
            return;
        }
        assert false;
    }

    /**
     * The single PictureDrawingWriter is reused for every picture, so setDrawing must come before
     * each writeElement.
     */
    private void writeDrawing(XmlWriter writer, Drawing layout, ElementProperties props) throws OOXMLCanceledException, IOException {
        this.drawingWriter.setDrawing(layout);
        this.drawingWriter.writeElement(writer);
    }

    private void writeVectorDrawing(XmlWriter writer, VectorGraphic layout, ElementProperties props) throws OOXMLCanceledException, IOException {
        this.vectorGraphicWriter.setGraphic(layout);
        this.vectorGraphicWriter.writeElement(writer);
    }

    /**
     * Looks up the layout by the GRAPHIC_ID value, which must be present, since getValue is called
     * without a null check. A Drawing goes to the picture writer; a VectorGraphic of type 1 goes
     * to the DrawingWriter and one of type 2 to the SizeWriter. Any other layout writes nothing.
     */
    private void writeGraphic(XmlWriter writer, ElementProperties props) throws OOXMLCanceledException, IOException {
        IntProperty graphicProperty = (IntProperty) props.getProperty(SpanProperties.GRAPHIC_ID);
        DrawingLayout layout = this.context.getDocumentModel().getGraphic(graphicProperty.getValue());
        if (layout instanceof Drawing) {
            writeDrawing(writer, (Drawing) layout, props);
        } else if (layout instanceof VectorGraphic) {
            if (((VectorGraphic) layout).getType() == 1) {
                writeVectorDrawing(writer, (VectorGraphic) layout, props);
            } else if (((VectorGraphic) layout).getType() == 2) {
                writeVectorShape(writer, (VectorGraphic) layout, props);
            } else {
                assert false;
            }
        } else {
            assert false;
        }
    }

    /**
     * Non-empty properties need the writer to be a DocumentView, or the cast throws.
     */
    private void writeBytesElement(XmlWriter writer, ElementProperties properties, byte[] tag) throws OOXMLCanceledException, IOException {
        writer.writeStartTag(DocxTagNames.rTag);
        if (!(properties == null || properties.isEmpty())) {
            ((DocumentView) writer).writeRunProperties(properties);
        }
        writer.writeEmptyTag(tag);
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * For example, footnote 3 with a custom mark gives the tag with a customMarkFollows value of 1
     * and an id of 3, in that attribute order; without a custom mark only the id is written.
     */
    private void writeNumberedTag(XmlWriter writer, byte[] tag, int number, boolean customDescription) throws IOException {
        writer.writeOpenTagName(tag);
        if (customDescription) {
            writer.writeIntAttr(DocxTagNames.customMarkFollowsTag, 1);
        }
        writer.writeIntAttr(DocxTagNames.idTag, number);
        writer.writeEmptyTagEnd();
    }

    private void writeVectorShape(XmlWriter writer, VectorGraphic layout, ElementProperties props) throws OOXMLCanceledException, IOException {
        this.vectorShapeWriter.setGraphic(layout);
        this.vectorShapeWriter.writeElement(writer);
    }

    /**
     * Starts a bookmark named by the string property 400; props must be non-null and non-empty.
     * The first call writes id 0, the next id 1, and so on, since propsCounter only grows.
     */
    private void writeStringRef(XmlWriter writer, ElementProperties props) throws IOException {
        assert (props == null || props.isEmpty()) ? false : true;
        StringProperty nameProperty = (StringProperty) props.getProperty(400);
        assert nameProperty != null;
        // The id is remembered under these properties so that writeRefEnd, called later with equal
        // properties, writes the same id.
        this.propsIds.put(props, Integer.valueOf(this.propsCounter));
        writer.writeOpenTagName(DocxTagNames.bookmarkStartTag);
        writer.writeIntAttr(DocxTagNames.idTag, this.propsCounter);
        writer.writeStringAttr(DocxTagNames.nameTag, nameProperty.getValue());
        writer.writeEmptyTagEnd();
        this.propsCounter++;
    }

    /**
     * Closes the bookmark opened by writeStringRef for equal properties. With no recorded id
     * nothing is written, and the mapping is removed either way, so a second end for the same
     * properties also writes nothing.
     */
    private void writeRefEnd(XmlWriter writer, ElementProperties props) throws IOException {
        assert (props == null || props.isEmpty()) ? false : true;
        Integer id = this.propsIds.get(props);
        assert id != null;
        if (id != null) {
            writer.writeOpenTagName(DocxTagNames.bookmarkEndTag);
            writer.writeIntAttr(DocxTagNames.idTag, id.intValue());
            writer.writeEmptyTagEnd();
        }
        this.propsIds.remove(props);
    }

    /**
     * Used for a comment group that is both first and last at its position. It writes no range
     * start or end, only a run styled with the comment reference style that holds a
     * commentReference carrying the int property 1300 as id.
     */
    private void writeSectionBlock(XmlWriter writer, ElementProperties props) throws IOException {
        assert (props == null || props.isEmpty()) ? false : true;
        IntProperty sectionProp = (IntProperty) props.getProperty(1300);
        assert sectionProp != null;
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeStartTag(DocxTagNames.rPrTag);
        writer.writeEmptyBytesElement(DocxTagNames.rStyleTag, DocxTagNames.commentReferenceStyle);
        writer.writeClosingTag(DocxTagNames.rPrTag);
        writer.writeOpenTagName(DocxTagNames.commentReferenceTag);
        writer.writeIntAttr(DocxTagNames.idTag, sectionProp.getValue());
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * Writes only a commentRangeStart whose id is the int property 1300; writeChanges uses it for
     * a group that is last but not first.
     */
    private void writeIntBlock(XmlWriter writer, ElementProperties props) throws IOException {
        assert (props == null || props.isEmpty()) ? false : true;
        IntProperty intProp = (IntProperty) props.getProperty(1300);
        assert intProp != null;
        writer.writeOpenTagName(DocxTagNames.commentRangeStartTag);
        writer.writeIntAttr(DocxTagNames.idTag, intProp.getValue());
        writer.writeEmptyTagEnd();
    }

    /**
     * Writes a commentRangeEnd and then a run holding a commentReference, both with the same id
     * from property 1300; writeChanges uses it for a group that is first but not last.
     */
    private void writeIntBlockWithTrailer(XmlWriter writer, ElementProperties properties) throws IOException {
        assert (properties == null || properties.isEmpty()) ? false : true;
        IntProperty intProp = (IntProperty) properties.getProperty(1300);
        assert intProp != null;
        writer.writeOpenTagName(DocxTagNames.commentRangeEndTag);
        writer.writeIntAttr(DocxTagNames.idTag, intProp.getValue());
        writer.writeEmptyTagEnd();
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeOpenTagName(DocxTagNames.commentReferenceTag);
        writer.writeIntAttr(DocxTagNames.idTag, intProp.getValue());
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * Writes a run holding a fldChar of type separate; writeChanges emits it right after a field's
     * begin and instruction runs when the entry is last but not first.
     */
    protected void writeEndBlock(XmlWriter writer) throws IOException {
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeOpenTagName(DocxTagNames.fldCharTag);
        writer.writeRawAttr(DocxTagNames.fldCharTypeTag, DocxTagNames.separateTag);
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * Writes a run holding a fldChar of type end, used for field entries that are first, whether
     * or not they are also last.
     */
    protected void writeEndBlockAlt(XmlWriter writer) throws IOException {
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeOpenTagName(DocxTagNames.fldCharTag);
        writer.writeRawAttr(DocxTagNames.fldCharTypeTag, DocxTagNames.endTag);
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * Emits every marker due at offset + pos. Fields come first, then comments, then bookmarks. A
     * source takes part only when its stored position equals that value exactly, and then its
     * whole current group is drained.
     */
    protected void writeChanges(int pos, XmlWriter writer) throws IOException {
        boolean needNewDrawingIterator = false;
        boolean needNewFieldIterator = false;
        boolean needNewSpanPropsIterator = false;
        ElementProperties properties;
        if (this.nextFieldPos == this.offset + pos) {
            assert this.fieldIterator != null;
            needNewFieldIterator = true;
            while (this.fieldIterator.hasNext()) {
                boolean isFirst = this.fieldIterator.isFirst();
                boolean isLast = this.fieldIterator.isLast();
                properties = this.fieldIterator.next();
                // Field entries: first only writes an end; first and last writes begin,
                // instruction and end; last only writes begin, instruction and separate. An entry
                // with neither flag is consumed without output.
                if (!isLast && isFirst) {
                    writeEndBlockAlt(writer);
                } else if (isLast && isFirst) {
                    writeGraphicBlockStart(writer, properties);
                    writeEndBlockAlt(writer);
                } else if (isLast && !isFirst) {
                    writeGraphicBlockStart(writer, properties);
                    writeEndBlock(writer);
                }
            }
        }
        if (this.nextSpanPropsPos == this.offset + pos) {
            assert this.spanPropsIterator != null;
            needNewSpanPropsIterator = true;
            while (this.spanPropsIterator.hasNext()) {
                boolean isFirst2 = this.spanPropsIterator.isFirst();
                boolean isLast2 = this.spanPropsIterator.isLast();
                properties = this.spanPropsIterator.next();
                // Comment entries: first only writes the range end plus reference run, first and
                // last writes a styled reference run, and last only writes the range start.
                if (!isLast2 && isFirst2) {
                    writeIntBlockWithTrailer(writer, properties);
                } else if (isLast2 && isFirst2) {
                    writeSectionBlock(writer, properties);
                } else if (isLast2 && !isFirst2) {
                    writeIntBlock(writer, properties);
                }
            }
        }
        if (this.nextDrawingPos == this.offset + pos) {
            assert this.drawingIterator != null;
            needNewDrawingIterator = true;
            while (this.drawingIterator.hasNext()) {
                boolean isFirst3 = this.drawingIterator.isFirst();
                boolean isLast3 = this.drawingIterator.isLast();
                properties = this.drawingIterator.next();
                // Bookmark entries: first only writes the end, first and last writes start then
                // end, and last only writes the start, which must precede its end for the id
                // lookup to succeed.
                if (!isLast3 && isFirst3) {
                    writeRefEnd(writer, properties);
                } else if (isLast3 && isFirst3) {
                    writeStringRef(writer, properties);
                    writeRefEnd(writer, properties);
                } else if (isLast3 && !isFirst3) {
                    writeStringRef(writer, properties);
                }
            }
        }
        // Each drained group is replaced by its source's next group, which also moves the target
        // position; a source whose group did not fire keeps waiting at its old position.
        if (needNewDrawingIterator) {
            initDrawingIterator();
        }
        if (needNewFieldIterator) {
            initFieldIterator();
        }
        if (needNewSpanPropsIterator) {
            initSpanPropsIterator();
        }
    }

    /**
     * Needs offset < end, because charAt(end - 1) is read. Text that begins or ends with a space,
     * for example " a" or "a ", gets xml:space="preserve" so the edge spaces survive.
     */
    protected void writeText(XmlWriter writer, CharSequence characters, int offset, int end) throws IOException {
        writer.writeOpenTagName(DocxTagNames.tTag);
        if (characters.charAt(offset) == ' ' || characters.charAt(end - 1) == ' ') {
            writer.writeAttribute(OoxmlAttributes.XML_NAMESPACE, OoxmlAttributes.SPACE, OoxmlAttributes.PRESERVE);
        }
        writer.writeTagEnd();
        writer.writeEscaped(characters, offset, end);
        writer.writeClosingTag(DocxTagNames.tTag);
    }

    /**
     * The next group's position is offset plus the source's remaining() value. When the source is
     * empty the position becomes Integer.MAX_VALUE, so the equality check never fires and the
     * chunk clipping in writeContent never shortens a span.
     */
    protected void initFieldIterator() {
        if (this.fieldPropsSource.hasNext()) {
            this.nextFieldPos = this.offset + this.fieldPropsSource.remaining();
            this.fieldIterator = this.fieldPropsSource.next();
            return;
        }
        this.nextFieldPos = Integer.MAX_VALUE;
        this.fieldIterator = null;
    }

    protected void initSpanPropsIterator() {
        if (this.spanPropsSource.hasNext()) {
            this.nextSpanPropsPos = this.offset + this.spanPropsSource.remaining();
            this.spanPropsIterator = this.spanPropsSource.next();
            return;
        }
        this.nextSpanPropsPos = Integer.MAX_VALUE;
        this.spanPropsIterator = null;
    }

    protected void initDrawingIterator() {
        if (this.drawingPropsSource.hasNext()) {
            this.nextDrawingPos = this.offset + this.drawingPropsSource.remaining();
            this.drawingIterator = this.drawingPropsSource.next();
            return;
        }
        this.nextDrawingPos = Integer.MAX_VALUE;
        this.drawingIterator = null;
    }

    /**
     * Returns the exclusive end, so a caller can pass it back as the next paragraph's index.
     */
    public int writeParagraph(int index, XmlWriter writer) throws OOXMLCanceledException, IOException {
        assert this.document != null;
        this._start = index;
        // For example, an index of 10 and a paragraph length of 6 give end 16, covering chars 10
        // to 15; the last of these is the paragraph mark.
        this.end = this.document.getElementLength(index, ElementPropertiesType.paragraphProperties) + index;
        assert this._start != this.end;
        this._pos = index;
        writeElement(writer);
        return this.end;
    }

    /**
     * The tag becomes the break type attribute. As in writeBytesElement, the writer must be a
     * DocumentView when there are properties.
     */
    protected void writeTextElement(XmlWriter writer, ElementProperties properties, byte[] tag) throws OOXMLCanceledException, IOException {
        writer.writeStartTag(DocxTagNames.rTag);
        if (!(properties == null || properties.isEmpty())) {
            ((DocumentView) writer).writeRunProperties(properties);
        }
        writer.writeOpenTagName(DocxTagNames.brTag);
        writer.writeRawAttr(DocxTagNames.typeTag, tag);
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    @Override
    public void writeContent(XmlWriter writer) throws OOXMLCanceledException, IOException {
        ElementProperties properties;
        assert this._start < this.end && this._start >= 0;
        assert this.document != null;
        ElementProperties sectionProperties = null;
        // Section properties are attached only when this paragraph closes the section and is not
        // the document's last, and they are read from the section's final char.
        if (this.end == this.sectionEnd && this.end != this.document.getLength()) {
            sectionProperties = this.document.getProperties(this.sectionEnd - 1, ElementPropertiesType.sectionProperties);
        }
        ElementProperties paragraphProperties = this.document.getProperties(this._start, ElementPropertiesType.paragraphProperties);
        // The run properties of the final char, which is the paragraph mark, are handed to the
        // properties writer along with the paragraph's own properties.
        ElementProperties lastRunProperties = this.document.getProperties(this.end - 1, ElementPropertiesType.spanProperties);
        this.paragraphPropertiesWriter.setProperties(paragraphProperties, lastRunProperties, sectionProperties);
        // pPr is written only if at least one of the three property sets holds something.
        if (!paragraphProperties.isEmpty() || (lastRunProperties != null && !lastRunProperties.isEmpty()) || (sectionProperties != null && !sectionProperties.isEmpty())) {
            this.paragraphPropertiesWriter.writeElement(writer);
        }
        int i = this._start;
        // characters is indexed relative to _start, so position i is read at i - _start.
        CharSequence characters = this.document.getText(this._start, this.end - this._start);
        while (i < this.end) {
            writeChanges(i, writer);
            // A chunk ends at the earliest of the span end, the paragraph end and the three marker
            // positions. For example, at i 10 with a span running to 18 and a bookmark due at 14,
            // j is 14; the next pass starts at 14 and writeChanges emits the bookmark there.
            int j = this.document.getElementLength(i, ElementPropertiesType.spanProperties) + i;
            if (j > this.end) {
                j = this.end;
            }
            if (j > this.nextDrawingPos) {
                j = this.nextDrawingPos;
            }
            if (j > this.nextSpanPropsPos) {
                j = this.nextSpanPropsPos;
            }
            if (j > this.nextFieldPos) {
                j = this.nextFieldPos;
            }
            // the paragraph mark at the end is not written as text
            int endPoint = j;
            // Only the chunk that reaches end is shortened; for example, with end 20 and j 20,
            // endPoint is 19.
            if (j == this.end) {
                endPoint = j - 1;
            }
            // A chunk holding only the paragraph mark writes nothing, but i still advances to j.
            if (endPoint > i) {
                properties = this.document.getProperties(i, ElementPropertiesType.spanProperties);
                BooleanProperty complexFieldProp = (BooleanProperty) properties.getProperty(SpanProperties.SPECIAL_CHARACTER);
                IntProperty footnoteRefProp = (IntProperty) properties.getProperty(SpanProperties.FOOTNOTE_REFERENCE);
                IntProperty endNoteRefProp = (IntProperty) properties.getProperty(SpanProperties.ENDNOTE_REFERENCE);
                IntProperty mathProp = (IntProperty) properties.getProperty(SpanProperties.MATH_ID);
                // A flagged special char that carries no note or math reference is always a
                // one-char span. The code maps its value either to a br of the matching type or to
                // an empty element inside a run.
                if (complexFieldProp != null && complexFieldProp.getValue() && footnoteRefProp == null && endNoteRefProp == null && mathProp == null) {
                    assert j - i == 1;
                    switch (characters.charAt(i - this._start)) {
                        case '\ue000':
                            writeTextElement(writer, properties, DocxTagNames.pageTag);
                            break;
                        case '\ue001':
                            writeTextElement(writer, properties, DocxTagNames.columnTag);
                            break;
                        case '\ue002':
                            writeTextElement(writer, properties, DocxTagNames.textWrappingTag);
                            break;
                        case '\ue006':
                            writeBytesElement(writer, properties, DocxTagNames.footnoteRefTag);
                            break;
                        case '\ue007':
                            writeBytesElement(writer, properties, DocxTagNames.endnoteRefTag);
                            break;
                        case '\ue008':
                            writeBytesElement(writer, properties, DocxTagNames.separatorTag);
                            break;
                        case '\ue009':
                            writeBytesElement(writer, properties, DocxTagNames.continuationSeparatorTag);
                            break;
                        case '\ue00a':
                            writeBytesElement(writer, properties, DocxTagNames.annotationRefTag);
                            break;
                        case '\ue00b':
                            writeBytesElement(writer, properties, DocxTagNames.softHyphenTag);
                            break;
                        default:
                            assert false;
                            break;
                    }
                } else if (mathProp != null) {
                    writeMath(writer, mathProp.getValue());
                } else {
                    // Ordinary run: every remaining chunk, including note references and graphics,
                    // is wrapped in one r element with its run properties.
                    writer.writeStartTag(DocxTagNames.rTag);
                    if (!(properties == null || properties.isEmpty())) {
                        ((DocumentView) writer).writeRunProperties(properties);
                    }
                    // Both bounds are relative to _start; for example, _start 10, i 12 and
                    // endPoint 15 give prevPos 2 and e 5.
                    int e = endPoint - this._start;
                    int prevPos = i - this._start;
                    boolean skipContent;
                    // A note reference is written from the first char of the chunk; only one of
                    // the two note properties is expected to be set.
                    if (!(footnoteRefProp == null && endNoteRefProp == null)) {
                        assert footnoteRefProp == null || endNoteRefProp == null;
                        char c = characters.charAt(prevPos);
                        // automatic note numbers are marked by these characters; anything else is a custom mark
                        boolean customMark = c != '\ue004' && c != '\ue003';
                        if (footnoteRefProp != null) {
                            writeNumberedTag(writer, DocxTagNames.footnoteReferenceTag, footnoteRefProp.getValue(), customMark);
                        } else {
                            writeNumberedTag(writer, DocxTagNames.endnoteReferenceTag, endNoteRefProp.getValue(), customMark);
                        }
                        // An automatic mark char is not written as text, while a custom mark's
                        // text follows the reference inside the same run.
                        skipContent = !customMark;
                    } else if (((IntProperty) properties.getProperty(SpanProperties.GRAPHIC_ID)) != null) {
                        writeGraphic(writer, properties);
                        skipContent = true;
                    } else {
                        skipContent = false;
                    }
                    if (!skipContent) {
                        int prevPos2;
                        int curPos = prevPos;
                        // Scans the chunk and splits the text around chars that need their own
                        // elements; curPos marks the start of text not yet written.
                        for (prevPos2 = prevPos; prevPos2 < e; prevPos2++) {
                            char test = characters.charAt(prevPos2);
                            // 61440 is 0xF000, so this matches every char from U+F000 to U+FFFF
                            // and sends it to writeSymbol instead of the text.
                            if ((61440 & test) == 61440) {
                                if (prevPos2 > curPos) {
                                    writeText(writer, characters, curPos, prevPos2);
                                }
                                writeSymbol(writer, test, properties);
                                curPos = prevPos2 + 1;
                            } else if (test == '\u2011') {
                                if (prevPos2 > curPos) {
                                    writeText(writer, characters, curPos, prevPos2);
                                }
                                writer.writeEmptyTag(DocxTagNames.noBreakHyphenTag);
                                curPos = prevPos2 + 1;
                            } else if (test == '\t') {
                                if (prevPos2 > curPos) {
                                    writeText(writer, characters, curPos, prevPos2);
                                }
                                writer.writeEmptyTag(DocxTagNames.tabTag);
                                curPos = prevPos2 + 1;
                            }
                        }
                        // Flushes whatever text remains after the last special char; with none
                        // found, this writes the whole chunk in one t element.
                        if (prevPos2 > curPos) {
                            writeText(writer, characters, curPos, prevPos2);
                        }
                    }
                    writer.writeClosingTag(DocxTagNames.rTag);
                }
            }
            // i jumps to j rather than endPoint, so the paragraph mark is never visited as a chunk
            // start.
            i = j;
        }
        // Flushes markers positioned at the paragraph mark, which the loop reaches only if a chunk
        // starts there.
        writeChanges(this.end - 1, writer);
    }

    /**
     * Replaces the document and restarts all three marker sources from their beginning at the
     * current offset.
     */
    public void setDocument(ElementRangeSink document) {
        this.document = document;
        this.fieldPropsSource = this.document.getFieldsIterator();
        this.spanPropsSource = this.document.getCommentsIterator();
        this.drawingPropsSource = this.document.getBookmarksIterator();
        initFieldIterator();
        initSpanPropsIterator();
        initDrawingIterator();
    }

    /**
     * Writes a run with a fldChar of type begin, then a run with instrText under
     * xml:space="preserve". The instruction text comes from string property 700 and is left empty
     * when that property or its value is absent.
     */
    protected void writeGraphicBlockStart(XmlWriter writer, ElementProperties properties) throws IOException {
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeOpenTagName(DocxTagNames.fldCharTag);
        writer.writeRawAttr(DocxTagNames.fldCharTypeTag, DocxTagNames.beginTag);
        writer.writeEmptyTagEnd();
        writer.writeClosingTag(DocxTagNames.rTag);
        writer.writeStartTag(DocxTagNames.rTag);
        writer.writeOpenTagName(DocxTagNames.instrTextTag);
        writer.writeAttribute(OoxmlAttributes.XML_NAMESPACE, OoxmlAttributes.SPACE, OoxmlAttributes.PRESERVE);
        writer.writeTagEnd();
        StringProperty linkProp = (StringProperty) properties.getProperty(700);
        if (!(linkProp == null || linkProp.getValue() == null)) {
            writer.writeText(linkProp.getValue());
        }
        writer.writeClosingTag(DocxTagNames.instrTextTag);
        writer.writeClosingTag(DocxTagNames.rTag);
    }

    /**
     * Needs a document already set. It refetches the three sources and recomputes every target
     * position with the new offset, so it must come before the paragraphs that rely on it.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        this.fieldPropsSource = this.document.getFieldsIterator();
        this.spanPropsSource = this.document.getCommentsIterator();
        this.drawingPropsSource = this.document.getBookmarksIterator();
        initFieldIterator();
        initSpanPropsIterator();
        initDrawingIterator();
    }

    /**
     * Must be set before writing the paragraph that closes the section; otherwise the equality
     * check in writeContent does not attach its properties.
     */
    public void setSectionEnd(int sectionEnd) {
        this.sectionEnd = sectionEnd;
    }
}

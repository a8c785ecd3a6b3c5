/*
 * Writes one paragraph range of a document model as DOCX XML. writeRange fixes the character range
 * [_start, _end) from the paragraph run length and calls the inherited write, while writeRun
 * writes the paragraph properties and then walks the text run by run. Three iterators over
 * highlight, field and revision marker groups are kept one step ahead: each caches its next
 * absolute position (offset plus relative position) and its properties, so the run loop can cut
 * runs at marker positions and writeMarkersAt can write the markers there. Inside a run, special
 * characters, symbol characters, tabs, non-breaking hyphens, graphics, math and tagged values go
 * to helpers or to the sub-writers built in the constructor. A constructor document or setDocument
 * must come before writeRange, and setOffset restarts all three iterators.
 */
package com.fenlerel.office.word.convert.docx.runs;

import static com.fenlerel.office.OOXML.XmlByteConstants.SPACE_NAME;
import static com.fenlerel.office.OOXML.XmlByteConstants.SPACE_PREFIX;
import static com.fenlerel.office.OOXML.XmlByteConstants.SPACE_VALUE;
import static com.fenlerel.office.word.convert.docx.DocxAttributeValues.*;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.drawing.DrawingPictureWriter;
import com.fenlerel.office.word.convert.docx.runs.math.MathWriter;
import com.fenlerel.office.word.convert.docx.shape.VmlSizeWriter;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ExtendedIterator;
import com.fenlerel.office.word.documentModel.implementation.IndexedIterator;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.util.HashMap;

public class RunWriter extends ElementWriter
{
    public static final byte[][] startTags =
    {
        PARAGRAPH_START,
        FIELD_BEGIN,
        FIELD_SEPARATOR,
        FIELD_SEPARATOR,
        FIELD_END,
        HYPERLINK_START
    };

    public static final byte[][] endTags =
    {
        PARAGRAPH_END,
        SPAN_END,
        HIGHLIGHT_END,
        MOVE_END
    };

    public static final byte[][] paragraphTags =
    {
        PARAGRAPH_OPEN,
        BOOKMARK_START,
        REVISION_START,
        CHAR_ATTR
    };

    public static final byte[][] sectionTags =
    {
        PARAGRAPH_OPEN,
        BOOKMARK_START,
        REVISION_START,
        SECTION_END
    };

    /**
     * First position of the current paragraph range (inclusive), set by writeRange; -1 until then.
     * writeRun asserts that it is non-negative and below _end.
     */
    protected int _start = -1;

    /**
     * Exclusive end of the current range, computed by writeRange as _start plus the
     * paragraph-properties run length.
     */
    protected int _end = -1;

    protected int _pos = -1;

    /**
     * Supplied through setSectionEnd; when _end equals it and is not the document's text length,
     * writeRun attaches the section properties at sectionEnd - 1 to the paragraph.
     */
    protected int sectionEnd;

    /**
     * Added to every iterator relative position to get the absolute positions cached in the
     * NextPos fields; writeRun subtracts it again and writeMarkersAt adds it to a range position
     * before comparing.
     */
    protected int offset = 0;

    /**
     * Marker group waiting at fieldNextPos, drained element by element in writeMarkersAt; null
     * once the field iterator is exhausted.
     */
    protected ExtendedIterator<ElementProperties> fieldProps;

    /**
     * Absolute position of the pending field group, or Integer.MAX_VALUE when none is left, so it
     * never matches a position and never cuts a run.
     */
    protected int fieldNextPos;

    /**
     * Highlight and revision groups use the same pairing of cached group and absolute position as
     * the field group.
     */
    protected ExtendedIterator<ElementProperties> highlightProps;

    protected int highlightNextPos;

    protected ExtendedIterator<ElementProperties> revisionProps;

    protected int revisionNextPos;

    protected DocumentRangeEditor document;

    protected ParagraphWriter paragraphWriter;

    protected VectorWriter vectorWriter;

    protected MathWriter mathWriter;

    protected VmlSizeWriter shapeWriter;

    protected DrawingPictureWriter drawingWriter;

    /**
     * Maps the properties object of each open bookmark to the id written in its start element; an
     * entry is removed when the end is written, so a second end for the same properties writes
     * nothing.
     */
    protected HashMap<ElementProperties, Integer> bookmarkIds;

    /**
     * Next bookmark id; it only grows, and neither setDocument nor setOffset resets it, so ids
     * stay distinct across all ranges written by one writer.
     */
    protected int bookmarkCounter;

    /**
     * Source iterators, each consumed one group at a time through the matching advance method.
     */
    protected IndexedIterator<ElementProperties> highlightIter;

    protected IndexedIterator<ElementProperties> fieldIter;

    protected IndexedIterator<ElementProperties> revisionIter;

    public RunWriter(ExportContext context, DocumentRangeEditor document)
    {
        // The sub-writers below share this same context.
        super("p".getBytes(), context);

        this.document = document;

        paragraphWriter = new ParagraphWriter(context);
        vectorWriter = new VectorWriter(context);
        mathWriter = new MathWriter(context);
        shapeWriter = new VmlSizeWriter(context);
        drawingWriter = new DrawingPictureWriter(context);

        bookmarkIds = new HashMap<ElementProperties, Integer>();
        bookmarkCounter = 0;

        // With a null document the iterators stay null, and setDocument must be called before any
        // range is written.
        if (document != null)
        {
            highlightIter = this.document.getHighlightIterator();
            fieldIter = this.document.getFieldIterator();
            revisionIter = this.document.getRevisionIterator();

            // Priming caches the first group and its position for each iterator; writeRun and
            // writeMarkersAt read only these cached values.
            advanceHighlights();
            advanceFields();
            advanceRevisions();
        }
    }

    /**
     * Replaces the document and restarts all three iterators from their beginning, caching the
     * first group of each. The document must be non-null, and the current offset is applied to the
     * new positions.
     */
    public void setDocument(DocumentRangeEditor document)
    {
        this.document = document;

        highlightIter = this.document.getHighlightIterator();
        fieldIter = this.document.getFieldIterator();
        revisionIter = this.document.getRevisionIterator();

        advanceHighlights();
        advanceFields();
        advanceRevisions();
    }

    /**
     * Stores a new base offset and fetches the iterators again, so the pending groups are
     * recomputed from the start with the new offset; for example, offset 100 and a relative
     * position of 5 give a cached position of 105.
     */
    public void setOffset(int offset)
    {
        this.offset = offset;

        highlightIter = document.getHighlightIterator();
        fieldIter = document.getFieldIterator();
        revisionIter = document.getRevisionIterator();

        advanceHighlights();
        advanceFields();
        advanceRevisions();
    }

    /**
     * Caches the next highlight group with its absolute position, or Integer.MAX_VALUE and null
     * when exhausted; the position is read before next() moves the iterator on.
     */
    protected void advanceHighlights()
    {
        if (highlightIter.hasNext())
        {
            highlightNextPos = offset + highlightIter.getRelativePosition();
            highlightProps = highlightIter.next();
        }
        else
        {
            highlightNextPos = Integer.MAX_VALUE;
            highlightProps = null;
        }
    }

    /**
     * Same scheme as advanceHighlights, for field groups.
     */
    protected void advanceFields()
    {
        if (fieldIter.hasNext())
        {
            fieldNextPos = offset + fieldIter.getRelativePosition();
            fieldProps = fieldIter.next();
        }
        else
        {
            fieldNextPos = Integer.MAX_VALUE;
            fieldProps = null;
        }
    }

    /**
     * Same scheme as advanceHighlights, for revision groups.
     */
    protected void advanceRevisions()
    {
        if (revisionIter.hasNext())
        {
            revisionNextPos = offset + revisionIter.getRelativePosition();
            revisionProps = revisionIter.next();
        }
        else
        {
            revisionNextPos = Integer.MAX_VALUE;
            revisionProps = null;
        }
    }

    /**
     * Writes the paragraph properties, then splits [_start, _end) into runs at span-property
     * changes and at every pending marker position, writing markers before each run and once more
     * for the final character.
     */
    @Override
    public void writeRun(XmlWriter out)
    {
        // With assertions disabled, these preconditions are not checked.
        assert (_start < _end && _start >= 0);
        assert (document != null);

        ElementProperties sp = null;
        // Section properties are attached only when this paragraph ends exactly at the section end
        // and that end is not the end of the whole text.
        if (_end == sectionEnd && _end != document.getTextLength())
            sp = document.getProperties(sectionEnd - 1, ElementPropertiesType.sectionProperties);
        // Paragraph properties come from the first character and run properties from the last
        // character of the range; pp must be non-null, since isEmpty is called on it without a
        // check.
        ElementProperties pp = document.getProperties(_start, ElementPropertiesType.paragraphProperties);
        ElementProperties rp = document.getProperties(_end - 1, ElementPropertiesType.spanProperties);

        paragraphWriter.setProperties(pp, rp, sp);

        // The paragraph properties element is skipped when all three property sets are empty or
        // absent.
        if (!pp.isEmpty() || rp != null && !rp.isEmpty() || sp != null && !sp.isEmpty())
            paragraphWriter.write(out);

        int start = _start;

        // text starts at _start, so every index into it is a range position minus _start.
        CharSequence text = document.getText(_start, _end - _start);

        while (start < _end)
        {
            //write markers starting here
            writeMarkersAt(start, out);

            //find the end of the current run
            int len = document.getRunLength(start, ElementPropertiesType.spanProperties);
            // A run ends at the earliest of the span-properties run end, the range end, and the
            // next revision, field or highlight position, each turned back into a range position
            // by subtracting offset. Example: start 10, run length 8, _end 15 and a field at 12
            // give end 12, so the field markers are written at the top of the next pass.
            int end = start + len;
            if (end > _end)
                end = _end;
            if (revisionNextPos - offset < end)
                end = revisionNextPos - offset;
            if (fieldNextPos - offset < end)
                end = fieldNextPos - offset;
            if (highlightNextPos - offset < end)
                end = highlightNextPos - offset;

            // The final character of the range is never written as run content. When this leaves
            // textEnd equal to start, the pass writes nothing but still moves on.
            int textEnd = end;
            if (end == _end)
                textEnd--;

            if (textEnd > start)
            {
                ElementProperties props = document.getProperties(start, ElementPropertiesType.spanProperties);

                BooleanProperty allCapsProp = (BooleanProperty)props.getPropertyIfSet(SpanProperties.allCaps);

                IntProperty tp = (IntProperty)props.getPropertyIfSet(SpanProperties.textPosition);
                IntProperty em = (IntProperty)props.getPropertyIfSet(SpanProperties.emphasisMark);
                IntProperty tel = (IntProperty)props.getPropertyIfSet(SpanProperties.textEffect);
                // With allCaps true and none of textPosition, emphasisMark or textEffect set, the
                // run is expected to be one character whose code selects a standalone element; any
                // other code writes nothing.
                if (allCapsProp != null && allCapsProp.getValue() &&
                        tp == null && em == null && tel == null)
                {
                    assert (end - start == 1);
                    char ch = text.charAt(start - _start);
                    switch (ch)
                    {
                        // The first three codes write a run with a hyperlink-style element whose
                        // id attribute is the tag bytes.
                        case 0xe000:
                            writeTagWithBytes(out, props, BOOKMARK_START);
                            break;

                        case 0xe001:
                            writeTagWithBytes(out, props, FOOTNOTE_REF);
                            break;

                        case 0xe002:
                            writeTagWithBytes(out, props, ENDNOTE_REF);
                            break;

                        // These codes wrap the given empty element in a run carrying the run
                        // properties.
                        case 0xe006:
                            writeWrappedTag(out, props, BREAK);
                            break;

                        case 0xe007:
                            writeWrappedTag(out, props, PAGE_BREAK);
                            break;

                        case 0xe008:
                            writeWrappedTag(out, props, TAB);
                            break;

                        case 0xe009:
                            writeWrappedTag(out, props, PROOF_ERROR);
                            break;

                        case 0xe00a:
                            writeWrappedTag(out, props, FOOTNOTE_NUMBER);
                            break;

                        case 0xe00b:
                            writeWrappedTag(out, props, DATE);
                            break;

                        default:
                            assert (false);
                            break;
                    }
                }
                else
                {
                    // textEffect holds a math element id; math output replaces the run, and no run
                    // element is opened.
                    if (tel != null)
                    {
                        writeMath(out, tel.getValue());
                    }
                    else
                    {
                        // From here on, out must be a PropertiesWriter, because run properties are
                        // written through a cast.
                        out.startElement(RUN);

                        if (props != null && !props.isEmpty())
                            ((PropertiesWriter)out).writeRunProps(props);

                        // Both bounds index into text; rpEnd already excludes the range's final
                        // character when this run reaches _end.
                        int rpPos = start - _start;
                        int rpEnd = textEnd - _start;

                        boolean containsChars = true;
                        // A textPosition or emphasisMark run starts with one tagged value element.
                        // The run text is written after it, with the flag attribute set, unless
                        // the first character is 0xe003 or 0xe004.
                        if (tp != null || em != null)
                        {
                            assert (tp == null || em == null);

                            char ch = text.charAt(rpPos);
                            if (ch == 0xe004 || ch == 0xe003)
                                containsChars = false;
                            else
                                containsChars = true;

                            if (tp != null)
                                writeTaggedValue(out, POSITION_TAG, tp.getValue(), containsChars);
                            else
                                writeTaggedValue(out, CHAR_POSITION_TAG, em.getValue(), containsChars);
                        }
                        else
                        {
                            // An eastAsianLayout value is a graphic id, and the graphic replaces
                            // the run text.
                            IntProperty ea = (IntProperty)props.getPropertyIfSet(SpanProperties.eastAsianLayout);
                            if (ea != null)
                            {
                                writeGraphic(out, props);
                                containsChars = false;
                            }
                        }

                        // Splits the text into plain segments and flushes the pending segment
                        // before each character that needs its own element. Example: 'ab', a tab,
                        // then 'c' writes text 'ab', a tab element and text 'c'.
                        if (containsChars)
                        {
                            int st = rpPos;
                            int pos = rpPos;
                            while (pos < rpEnd)
                            {
                                char ch = text.charAt(pos);
                                // Code points 0xf000 to 0xf0ff become symbol elements; the symbol
                                // is dropped when the run has no charStyleId.
                                if ((ch & 0xff00) == 0xf000)
                                {
                                    if (pos > st)
                                        writeText(out, text, st, pos);
                                    writeSymbolChar(out, ch, props);
                                    st = pos + 1;
                                }
                                else if (ch == 0x2011)
                                {
                                    if (pos > st)
                                        writeText(out, text, st, pos);
                                    out.writeEmptyElement(NON_BREAK_HYPHEN);
                                    st = pos + 1;
                                }
                                else if (ch == 0x9)
                                {
                                    if (pos > st)
                                        writeText(out, text, st, pos);
                                    out.writeEmptyElement(TAB_CHAR);
                                    st = pos + 1;
                                }
                                pos++;
                            }
                            // Flushes the segment after the last special character, or the whole
                            // run if there was none.
                            if (pos > st)
                                writeText(out, text, st, pos);
                        }
                        out.endElement(RUN);
                    }
                }
            }
            // Even when nothing was written, the loop moves on, and the next pass first writes the
            // markers at the new start.
            start = end;
        }

        // Markers placed on the final character are written after the run content, unless a pass
        // starting at that character has already drained them.
        writeMarkersAt(_end - 1, out);
    }

    /**
     * Looks up the graphic by the eastAsianLayout value in the exporter's graphics store and hands
     * it to the drawing writer, to the vector writer for type 1 or to the shape writer for type 2;
     * other kinds write nothing. The caller must have checked that the property is set.
     */
    private void writeGraphic(XmlWriter out, ElementProperties properties)
    {
        IntProperty eaProp = (IntProperty)properties.getPropertyIfSet(
                SpanProperties.eastAsianLayout);
        GraphicElement graphic = exporter.getGraphicsStore().getGraphic(eaProp.getValue());

        if (graphic instanceof Drawing)
        {
            Drawing drawing = (Drawing) graphic;
            writeDrawing(out, drawing, properties);
        }
        else if (graphic instanceof VectorGraphic)
        {
            VectorGraphic vectorGraphic = (VectorGraphic) graphic;

            if (vectorGraphic.getType() == 1)
            {
                writeVectorGraphic(out, vectorGraphic, properties);
            }
            else if (vectorGraphic.getType() == 2)
            {
                writeShape(out, vectorGraphic, properties);
            }
            else
            {
                assert (false);
            }
        }
        else
        {
            assert (false);
        }
    }

    /**
     * Writes the math element with the given id only when it is a HorizontalMathContainer and the
     * exporter has math enabled; otherwise nothing is written.
     */
    private void writeMath(XmlWriter out, int mathId)
    {
        MathElement element = exporter.getGraphicsStore().getMathElement(mathId);
        if (element instanceof HorizontalMathContainer && exporter.isMathEnabled())
        {
            HorizontalMathContainer math = (HorizontalMathContainer) element;
            mathWriter.setContainer(math);
            mathWriter.write(out);
        }
        else
        {
            assert (false);
        }
    }

    /**
     * Hands the drawing to the shared drawing writer and writes it.
     */
    private void writeDrawing(XmlWriter out, Drawing drawing, ElementProperties properties)
    {
        drawingWriter.setDrawing(drawing);
        drawingWriter.write(out);
    }

    /**
     * Hands the graphic to the shared vector writer and writes it.
     */
    private void writeVectorGraphic(XmlWriter out,
                                    VectorGraphic vectorGraphic,
                                    ElementProperties properties)
    {
        vectorWriter.setGraphic(vectorGraphic);
        vectorWriter.write(out);
    }

    /**
     * Hands the graphic to the shared VML size writer and writes it.
     */
    private void writeShape(XmlWriter out,
                            VectorGraphic vectorGraphic,
                            ElementProperties properties)
    {
        shapeWriter.setShape(vectorGraphic);
        shapeWriter.write(out);
    }

    /**
     * Writes an empty element named by val, with VAL_ATTR set to pos; FLAG_ATTR=1 comes first when
     * hasText is true.
     */
    private void writeTaggedValue(XmlWriter out, byte[] val, int pos, boolean hasText)
    {
        out.startOpenElement(val);
        if (hasText)
            out.writeIntAttribute(FLAG_ATTR, 1);
        out.writeIntAttribute(VAL_ATTR, pos);
        out.endOpenEmptyElement();
    }

    /**
     * Wraps an empty tag in its own run and adds run properties only when they are non-empty, in
     * which case out must be a PropertiesWriter.
     */
    private void writeWrappedTag(XmlWriter out, ElementProperties properties, byte[] tag)
    {
        out.startElement(RUN);
        if (properties != null && !properties.isEmpty())
            ((PropertiesWriter)out).writeRunProps(properties);
        out.writeEmptyElement(tag);
        out.endElement(RUN);
    }

    /**
     * The font comes from the exporter using the charStyleId value, and the character is written
     * in hex through PropertiesWriter.toHexChar. With null properties or no charStyleId, nothing
     * is written for the character.
     */
    private void writeSymbolChar(XmlWriter out, char ch, ElementProperties properties)
    {
        if (properties != null)
        {
            IntProperty scp = (IntProperty)properties.getPropertyIfSet(SpanProperties.charStyleId);
            if (scp != null)
            {
                out.startOpenElement(SYMBOL_ELEM);

                byte[] fontName = exporter.getFontBytes(scp.getValue());
                out.writeBytesAttribute(FONT_ATTR, fontName);
                out.writeBytesAttribute(CHAR_ATTR, PropertiesWriter.toHexChar(ch));
                out.endOpenEmptyElement();
            }
        }
    }

    /**
     * Needs start < end, because it reads the first and last characters. The space namespace
     * attribute is added when either end is a space, as for ' ab' or 'ab ', but not for 'a b'.
     */
    protected void writeText(XmlWriter out, CharSequence text, int start, int end)
    {
        out.startOpenElement(TEXT_ELEM);
        if (text.charAt(start) == ' ' || text.charAt(end - 1) == ' ')
            out.writeNamespaceAttribute(SPACE_PREFIX, SPACE_NAME, SPACE_VALUE);
        out.endOpenElement();
        out.writeChars(text, start, end);
        out.endElement(TEXT_ELEM);
    }

    /**
     * Adds tags for hyperlinks, bookmarks and tracked changes at given position
     * @param pos relative pos in paragraph items array
     */
    protected void writeMarkersAt(int pos, XmlWriter out)
    {
        // Each group is matched against the absolute position offset + pos; advancing waits until
        // all three groups have been checked.
        boolean advanceHighlight = false, advanceField = false, advanceRevision = false;
        //1. Hyperlinks
        if (highlightNextPos == offset + pos)
        {
            assert (highlightProps != null);
            advanceHighlight = true;

            // The two flags choose the output: run end alone writes a field end; both write a
            // field begin with its instruction and then a field end; section end alone writes the
            // begin with instruction and then a separator. When neither is set, nothing is
            // written, but the element is still consumed.
            while (highlightProps.hasNext() == true)
            {
                boolean endOfRun = highlightProps.isEndOfRun();
                boolean endOfSection = highlightProps.isEndOfSection();
                ElementProperties props = highlightProps.next();
                if (!endOfSection && endOfRun)
                    writeDeleteEnd(out);
                else if (endOfSection && endOfRun)
                {
                    writeHyperlink(out, props);
                    writeDeleteEnd(out);
                }
                else if (endOfSection && !endOfRun)
                {
                    writeHyperlink(out, props);
                    writeInsertEnd(out);
                }
            }
        }

        //2. Revision marks
        if (fieldNextPos == offset + pos)
        {
            assert (fieldProps != null);
            advanceField = true;
            while (fieldProps.hasNext() == true)
            {
                boolean endOfRun = fieldProps.isEndOfRun();
                boolean endOfSection = fieldProps.isEndOfSection();
                ElementProperties props = fieldProps.next();

                // Run end alone gives a field revision pair, both flags give a choice-wrapped
                // revision run, and section end alone gives a bare revision element.
                if (!endOfSection && endOfRun)
                    writeFieldRevision(out, props);
                else if (endOfSection && endOfRun)
                    writeRevisionMark(out, props);
                else if (endOfSection && !endOfRun)
                    writeRevisionSimple(out, props);
            }
        }

        //3. Bookmarks
        if (revisionNextPos == offset + pos)
        {
            assert (revisionProps != null);
            advanceRevision = true;
            while (revisionProps.hasNext() == true)
            {
                boolean endOfRun = revisionProps.isEndOfRun();
                boolean endOfSection = revisionProps.isEndOfSection();
                ElementProperties props = revisionProps.next();

                // Run end alone closes a bookmark, both flags open and close it here, and section
                // end alone opens it; a close must find the id stored by an earlier open.
                if (!endOfSection && endOfRun)
                    writeBookmarkEnd(out, props);
                else if (endOfSection && endOfRun)
                {
                    writeBookmarkStart(out, props);
                    writeBookmarkEnd(out, props);
                }
                else if (endOfSection && !endOfRun)
                    writeBookmarkStart(out, props);
            }
        }

        // Each iterator moves on only after its group has been fully drained, so the cached
        // positions stay fixed while the writes above run.
        if (advanceRevision)
            advanceRevisions();
        if (advanceHighlight)
            advanceHighlights();
        if (advanceField)
            advanceFields();
    }


    /**
     * Records the current counter as this bookmark's id, writes it with the name from string
     * property 400 and then increments the counter; for example, the third start written gets id
     * 2.
     */
    private void writeBookmarkStart(XmlWriter out, ElementProperties properties)
    {
        assert (properties != null && !properties.isEmpty());
        StringProperty name = (StringProperty)properties.getPropertyIfSet(400);
        assert (name != null);
        bookmarkIds.put(properties, bookmarkCounter);

        out.startOpenElement(BOOKMARK_START_ELEM);
        out.writeIntAttribute(VAL_ATTR, bookmarkCounter);
        out.writeStringAttribute(BOOKMARK_NAME_ATTR, name.getValue());
        out.endOpenEmptyElement();

        bookmarkCounter++;
    }

    /**
     * Writes the end with the id recorded by writeBookmarkStart for the same properties key and
     * then forgets it; when no start was recorded, nothing is written.
     */
    private void writeBookmarkEnd(XmlWriter out, ElementProperties properties)
    {
        assert (properties != null && !properties.isEmpty());
        Integer id = bookmarkIds.get(properties);
        assert (id != null);
        if (id != null)
        {
            out.startOpenElement(BOOKMARK_END_ELEM);
            out.writeIntAttribute(VAL_ATTR, id);
            out.endOpenEmptyElement();
        }
        bookmarkIds.remove(properties);
    }

    /**
     * Writes a run holding an MC_CHOICE with an empty MC_FALLBACK, followed by a revision id
     * element carrying integer property 1300.
     */
    private void writeRevisionMark(XmlWriter out, ElementProperties properties)
    {
        assert (properties != null && !properties.isEmpty());
        IntProperty id = (IntProperty)properties.getPropertyIfSet(1300);
        assert (id != null);
        out.startElement(RUN);
        out.startElement(MC_CHOICE);
        out.writeEmptyElement(MC_FALLBACK);
        out.endElement(MC_CHOICE);

        out.startOpenElement(REVISION_ID_ELEM);
        out.writeIntAttribute(VAL_ATTR, id.getValue());
        out.endOpenEmptyElement();
        out.endElement(RUN);
    }

    /**
     * Writes only the bare revision element carrying property 1300.
     */
    private void writeRevisionSimple(XmlWriter out, ElementProperties properties)
    {
        assert (properties != null && !properties.isEmpty());
        IntProperty id = (IntProperty)properties.getPropertyIfSet(1300);
        assert (id != null);
        out.startOpenElement(REVISION_ELEM);
        out.writeIntAttribute(VAL_ATTR, id.getValue());
        out.endOpenEmptyElement();
    }

    /**
     * Writes the field revision element, then a run with a revision id element; both carry the
     * same property 1300 value.
     */
    private void writeFieldRevision(XmlWriter out, ElementProperties properties)
    {
        assert (properties != null && !properties.isEmpty());
        IntProperty id = (IntProperty)properties.getPropertyIfSet(1300);
        assert (id != null);
        out.startOpenElement(FIELD_REVISION_ELEM);
        out.writeIntAttribute(VAL_ATTR, id.getValue());
        out.endOpenEmptyElement();

        out.startElement(RUN);
        out.startOpenElement(REVISION_ID_ELEM);
        out.writeIntAttribute(VAL_ATTR, id.getValue());
        out.endOpenEmptyElement();
        out.endElement(RUN);
    }

    /**
     * Writes a run whose single hyperlink element carries tag as its id attribute bytes, with run
     * properties when they are non-empty.
     */
    protected void writeTagWithBytes(XmlWriter out, ElementProperties properties, byte[] tag)
    {
        out.startElement(RUN);
        if (properties != null && !properties.isEmpty())
            ((PropertiesWriter)out).writeRunProps(properties);
        out.startOpenElement(HYPERLINK_ELEM);
        out.writeBytesAttribute(HYPERLINK_ID_ATTR, tag);
        out.endOpenEmptyElement();
        out.endElement(RUN);
    }

    /**
     * Writes two runs: a field character of begin type, then an instruction element with space
     * preserved whose text is string property 700 when that is set and non-null, and empty
     * otherwise.
     */
    protected void writeHyperlink(XmlWriter out,
            ElementProperties pp)
    {
        out.startElement(RUN);
            out.startOpenElement(FIELD_CHAR_ELEM);
                out.writeBytesAttribute(FIELD_TYPE_ATTR, FIELD_BEGIN_VALUE);
            out.endOpenEmptyElement();
        out.endElement(RUN);
        out.startElement(RUN);
            out.startOpenElement(FIELD_INSTR_ELEM);
            out.writeNamespaceAttribute(SPACE_PREFIX, SPACE_NAME, SPACE_VALUE);
            out.endOpenElement();
            StringProperty url = (StringProperty)pp.getPropertyIfSet(700);
            if (url != null && url.getValue() != null)
                out.writeString(url.getValue());
            out.endElement(FIELD_INSTR_ELEM);
        out.endElement(RUN);
    }

    /**
     * Writes a run with a separate-type field character after the instruction written by
     * writeHyperlink.
     */
    protected void writeInsertEnd(XmlWriter out)
    {
        out.startElement(RUN);
            out.startOpenElement(FIELD_CHAR_ELEM);
                out.writeBytesAttribute(FIELD_TYPE_ATTR, FIELD_SEPARATE_VALUE);
            out.endOpenEmptyElement();
        out.endElement(RUN);
    }

    /**
     * Writes a run with an end-type field character.
     */
    protected void writeDeleteEnd(XmlWriter out)
    {
        out.startElement(RUN);
            out.startOpenElement(FIELD_CHAR_ELEM);
                out.writeBytesAttribute(FIELD_TYPE_ATTR, FIELD_END_VALUE);
            out.endOpenEmptyElement();
        out.endElement(RUN);
    }

    /**
     * writeRun compares _end with this value, so it must be current before the ranges of a section
     * are written.
     */
    public void setSectionEnd(int end)
    {
        sectionEnd = end;
    }

    /**
     * Sets the range to the paragraph run that starts at cp, calls the inherited write and returns
     * the exclusive end, so a caller can pass it in as the next cp. The run length must be
     * positive.
     */
    public int writeRange(int cp, XmlWriter out)
    {
        assert (document != null);

        _start = cp;
        // For example, cp 40 and a paragraph run length of 12 give the range [40, 52).
        _end = cp +
            document.getRunLength(cp, ElementPropertiesType.paragraphProperties);

        assert (_start != _end);

        _pos = cp;

        write(out);

        return _end;
    }

}

/*
 * Holds one text story of a larger document model: a text tree plus position-keyed trees of span,
 * paragraph, section and table property holders, and range trees for comments, bookmarks and
 * fields. Most editing methods build an undo command, apply it, hand it to the owning model
 * through executeCommand, append a binary log record tagged with this story's id and a type code,
 * and then refresh the main text range. executeRemoteCommand decodes those records by type code
 * and replays them through the same methods, in many cases with event sending turned off. Holders
 * are versioned: the trees call back into prepare, which seeks each holder to the model's current
 * version number. The model is held only weakly, and the undo and log paths skip their work once
 * it is gone.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.styles.DefaultStyles;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ITextTree;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.documentModel.TextLayout;
import com.fenlerel.office.word.documentModel.DocumentListener;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NullElementProperties;
import com.fenlerel.office.word.documentModel.properties.NullProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeWPrepare;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.fields.FieldCodeParser;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.View;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.poi.util.LittleEndian;

/**
 * Serves as the Preparator for its own span, paragraph and section trees; the tables tree uses the
 * inner TablePropertiesHolderPreparator, because its entries are TablePropertiesHolder rather than
 * PropertiesHolder.
 */
public class TextDocument implements ElementRangeSink, DocumentListener, ElementsTreeWPrepare.Preparator, Serializable
{
    private static final long serialVersionUID = -1293733032180857855L;

    /**
     * Layout attached through setTextListener; transient, so it is not saved and is cleared by
     * close.
     */
    transient TextLayout textListener;
    /**
     * Listener list, scratch buffer and output stream are transient; readObject recreates all
     * three, because default deserialization would leave them null.
     */
    transient ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>();
    /**
     * Shared 128-byte scratch for the fixed-size log records; each send overwrites it, and
     * writeLogRecord is given only the prefix just filled.
     */
    transient byte[] commandBuffer = new byte[128];
    transient ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    /**
     * Returned by getProperties when a tree has no holder at the position, for span and section
     * lookups as well as paragraph lookups.
     */
    ElementProperties _defaultProps = new ParagraphProperties();
    transient TextDocumentBase helper = null;
    /**
     * When non-null, every notifyMainText call turns into notifyTextChange over this range's start
     * and length; while null, notifyMainText does nothing.
     */
    transient LayoutResult _mainTextNotifyRange = null;
    /**
     * Weak reference, so this story does not keep the model alive; getDocument may return null,
     * and the log and undo methods test for that before writing.
     */
    transient WeakReference<DocumentModelImpl> documentRef;
    /**
     * Tags every log record written by this story and names its text temp file "txt" + id; it is
     * serialized, so attach reopens the same file name.
     */
    private int _id;

    /**
     * Character content; the element trees below are kept in step with it by shifting them on
     * insert and deleting their entries on delete.
     */
    ITextTree _text;
    IElementsTree<PropertiesHolder> _spansTree;
    IElementsTree<PropertiesHolder> _paragraphsTree;
    IElementsTree<PropertiesHolder> _sectionsTree;
    IElementsTree<TablePropertiesHolder> _tablesTree;
    RangesTree<ElementProperties> _comments;
    RangesTree<ElementProperties> _bookmarks;
    RangesTree<ElementProperties> _fields;

    /**
     * Returns null once the model has been collected; callers that dereference the result directly
     * need the model to still be reachable.
     */
    public DocumentModelImpl getDocument()
    {
        return documentRef.get();
    }

    protected int getDocumentVersion()
    {
        // Unlike the log senders, this does not check for a collected model, so it throws
        // NullPointerException if the reference is empty.
        return documentRef.get()._documentVersion;
    }

    /**
     * Reads one Java-serialized object from bytes offset through offset + count - 1. Unchecked
     * exceptions are rethrown unchanged; checked ones such as IOException or
     * ClassNotFoundException are wrapped in a RuntimeException. Both are printed first only when
     * DebugFlags.DEBUG is set, and the streams are closed in finally blocks either way.
     */
    protected static Object deserialize(byte[] data, int offset, int count)
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, count);
            try
            {
                ObjectInputStream ois = new ObjectInputStream(bais);
                try
                {
                    return ois.readObject();
                }
                finally
                {
                    ois.close();
                }
            }
            finally
            {
                bais.close();
            }
        }
        catch (RuntimeException t)
        {
			if (DebugFlags.DEBUG)
                t.printStackTrace();
            throw t;
        }
        catch (Exception e)
        {
			if (DebugFlags.DEBUG)
                e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * After the default fields are restored, documentRef is still null, so attach must run before
     * any method that uses the model.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        commandBuffer = new byte[128];
        outBuffer = new ByteArrayOutputStream();
        listeners = new ArrayList<TextChangeListener>();
    }

    /**
     * Writes an 8-byte record: the type at byte offsets 0 to 3 and the position at 4 to 7. Replay
     * cases 2 to 5 reject any other size. Nothing is written when the model is gone.
     */
    protected void sendTableEvent(int type, int pos)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            byte[] buffer = commandBuffer;
            LittleEndian.r(buffer, 0, type);
            LittleEndian.r(buffer, 4, pos);
            try
            {
                document.writeLogRecord(_id, buffer, 8);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a 4-byte record holding only the type code, taken from the shared scratch buffer.
     */
    protected void sendOneInt(int type)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            byte[] buffer = commandBuffer;
            LittleEndian.r(buffer, 0, type);
            try
            {
                document.writeLogRecord(_id, buffer, 4);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a 16-byte record of four values at offsets 0, 4, 8 and 12; replay cases 14 and 19
     * require exactly this size.
     */
    protected void sendFourInts(int type, int pos, int spos, int sposadd)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            byte[] buffer = commandBuffer;
            LittleEndian.r(buffer, 0, type);
            LittleEndian.r(buffer, 4, pos);
            LittleEndian.r(buffer, 8, spos);
            LittleEndian.r(buffer, 12, sposadd);
            try
            {
                document.writeLogRecord(_id, buffer, 16);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Layout: the type and the position come first, followed by the Java-serialized object, so
     * replay reads the position at offset 4 and deserializes from offset 8 (cases 6 and 21).
     */
    protected void notifyObject(int type, int pos, Object obj)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            // Reusing the one outBuffer works because closing the ObjectOutputStream also closes
            // the ByteArrayOutputStream under it, and closing that class has no effect; reset
            // empties it for the next record.
            outBuffer.reset();
            try
            {
                LittleEndian.c(outBuffer, type);
                LittleEndian.c(outBuffer, pos);
                ObjectOutputStream oos = new ObjectOutputStream(outBuffer);
                oos.writeObject(obj);
                oos.flush();
                oos.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            try
            {
                // toByteArray returns a copy whose length equals size(), so the whole record is
                // written.
                document.writeLogRecord(_id, outBuffer.toByteArray(), outBuffer.size());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Layout: the type is followed directly by the serialized object, which replay deserializes
     * from offset 4 (cases 15, 16, 17 and 25).
     */
    protected void notifyObjectChange(int type, Object obj)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            outBuffer.reset();
            try
            {
                LittleEndian.c(outBuffer, type);
                ObjectOutputStream oos = new ObjectOutputStream(outBuffer);
                oos.writeObject(obj);
                oos.flush();
                oos.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            try
            {
                document.writeLogRecord(_id, outBuffer.toByteArray(), outBuffer.size());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a 12-byte record of type, position and count. It is used for deletions (types 0, 13
     * and 20, whose replay checks size 12) and also for types 18, 23, 26 and 28, which carry two
     * ints of other meaning.
     */
    protected void notifyDeleteRange(int type, int pos, int count)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            byte[] buffer = commandBuffer;
            LittleEndian.r(buffer, 0, type);
            LittleEndian.r(buffer, 4, pos);
            LittleEndian.r(buffer, 8, count);
            try
            {
                document.writeLogRecord(_id,buffer, 12);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Layout: a 12-byte header of type, position and character count, followed by two bytes per
     * UTF-16 unit. For "ab" the record is 12 + 2 * 2 = 16 bytes. Replay of types 1 and 12 rebuilds
     * the text and rejects the record unless the bytes consumed equal its size.
     */
    protected void notifyText(int type, int pos, CharSequence text)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            int count = text.length();
            byte[] buffer = commandBuffer;
            // The shared buffer holds 58 characters, since 12 + 2 * 58 = 128. Longer text gets a
            // local array of exactly the needed size, and the field keeps its 128-byte buffer.
            if (buffer.length < 12 + 2 * count)
                buffer = new byte[12 + 2 * count];
            LittleEndian.r(buffer, 0, type);
            LittleEndian.r(buffer, 4, pos);
            LittleEndian.r(buffer, 8, count);
            int offset = 12;
            for (int i = 0; i < count; ++i)
            {
                // Each char is narrowed to short here and cast back to char on replay, so every
                // 16-bit unit survives unchanged.
                LittleEndian.a(buffer, offset, (short)text.charAt(i));
                offset += 2;
            }
            try
            {
                document.writeLogRecord(_id,buffer, offset);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Layout: type, start and end at offsets 0, 4 and 8, followed by the serialized data. Callers
     * differ in the third value: addSpanPropertiesInternal passes an end position, while
     * paragraph, comment, bookmark and field callers pass a length, and each replay case reads it
     * the same way its sender wrote it.
     */
    protected void notifyWithObject(int type, int start, int end, Object data)
    {
        DocumentModelImpl document = documentRef.get();
        if (null != document)
        {
            outBuffer.reset();
            try
            {
                LittleEndian.c(outBuffer, type);
                LittleEndian.c(outBuffer, start);
                LittleEndian.c(outBuffer, end);
                ObjectOutputStream oos = new ObjectOutputStream(outBuffer);
                oos.writeObject(data);
                oos.flush();
                oos.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            try
            {
                document.writeLogRecord(_id, outBuffer.toByteArray(), outBuffer.size());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * When loaded is false, builds a fresh story. It holds one "\n" character, an empty span
     * holder and an empty paragraph holder at position 0, and a section holder at 0 whose
     * properties set property 300 to 0. When loaded is true, the text, span, paragraph and section
     * trees are created empty. In both cases the constructor registers with the model and creates
     * the table, comment, bookmark and field trees.
     */
    public TextDocument(DocumentModelImpl document, int id, boolean loaded) throws IOException
    {
        this.documentRef = new WeakReference<DocumentModelImpl>(document);
        document.addDocumentListener(this);

        this._id = id;
        // The text is backed by the model's temp files under "txt" + id; attach reopens the file
        // under the same name after deserialization.
        this._text = new TextTree(document.tempFiles, "txt" + id, true);
        this._spansTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        this._paragraphsTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        this._sectionsTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        if (!loaded)
        {
            this._text.appendText("\n");
            EmptyProperties empty = EmptyProperties.empty;
            // Each holder is stamped with the model's version at creation, which is why the model
            // must be registered and reachable here.
            PropertiesHolder emptyHolder = new PropertiesHolder(empty, getDocumentVersion());
            this._spansTree.insert(emptyHolder, 0);
            emptyHolder = new PropertiesHolder(empty, getDocumentVersion());
            this._paragraphsTree.insert(emptyHolder, 0);
            SectionProperties sectionProps = new SectionProperties();
            sectionProps.setProperty(300, IntProperty.create(0));
            emptyHolder = new PropertiesHolder(sectionProps, getDocumentVersion());
            emptyHolder = new PropertiesHolder(emptyHolder, getDocumentVersion());
            this._sectionsTree.insert(emptyHolder, 0);
        }
        this._tablesTree = new ElementsTreeWPrepare<TablePropertiesHolder>(new TablePropertiesHolderPreparator());
        this._comments = new RangesTree<ElementProperties>(true);
        this._bookmarks = new RangesTree<ElementProperties>(true);
        this._fields = new RangesTree<ElementProperties>(true, false);
    }

    /**
     * Restores the three links to the model that deserialization does not bring back: the weak
     * reference, the listener registration and the temp-file-backed text. This must run before any
     * edit, because every log, undo and version call goes through documentRef.
     */
    void attach(DocumentModelImpl document) throws TempFilesManagerDeadException, FileNotFoundException
    {
        documentRef = new WeakReference<DocumentModelImpl>(document);
        document.addDocumentListener(this);
        ((TextTree) _text).load(document.tempFiles, "txt" + _id, true);
    }

    @Override
    public void prepare(Object object)
    {
        // Called by the span, paragraph and section trees for their entries, so the cast to
        // PropertiesHolder holds only for those trees; the tables tree has its own preparator.
        prepareHolder((PropertiesHolder) object);
    }

    public void prepareHolder(PropertiesHolder holder)
    {
        // Moves the holder to the model's current version number before the tree hands it out.
        holder.seekVersion(getDocumentVersion());
    }

    @Override
    public void addSpanProperties(int start, int count, ElementProperties argument)
    {
        // The public entry point logs the change (sendEvent true) and then refreshes the main text
        // range.
        addSpanPropertiesInternal(start, count, argument, true);
        notifyMainText();
    }
    
    void addSpanPropertiesInternal(int start, int count, ElementProperties argument, boolean sendEvent)
    {
        // count becomes an exclusive end: start 4 with count 3 gives end 7. The log carries start
        // and end, and replay case 7 turns them back into a count with p2 - p1.
        int end = start + count;
        AddSpanPropertiesUndoCommand command = new AddSpanPropertiesUndoCommand(this, start, end, argument);
        // The command is applied first and only then recorded, so the undo stack receives a
        // command whose change is already in the trees.
        command.apply();
        executeCommand(command);
        if (sendEvent)
            notifyWithObject(7, start, end, argument);
    }

    @Override
    public void addListener(TextChangeListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TextChangeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void addComment(RangesTree.Range<ElementProperties> range)
    {
        // Hands the comments tree's command for this range to the undo stack. The range's property
        // 1300 must hold a position of 0 or more; replay case 24 finds the same comment again
        // through findComment by matching that property.
        executeCommand(_comments.createRemoveCommand(range, this));
        int start = range._properties.getIntProperty(1300, -1);
        assert start >= 0;
        sendTableEvent(24, start);
        notifyMainText();
    }

    @Override
    public void deleteRange(int start, int count)
    {
        deleteText(start, count, true);
    }

    @Override
    public void appendText(CharSequence text)
    {
        // Goes straight to the text tree: no undo command, no log record, and the element trees
        // are not shifted.
        _text.appendText(text);
    }

    @Override
    public void setTextListener(TextLayout tv)
    {
        textListener = tv;
    }

    @Override
    public void insertParagraph(int position, ElementProperties properties)
    {
        addParagraph(position, properties, true);
        notifyMainText();
    }

    @Override
    public void insertTextAt(int index, CharSequence str)
    {
        // An empty string is ignored completely, with no undo entry, no log record and no main
        // text refresh.
        if (str.length() > 0)
        {
            insertTextInternal(index, str, true);
            notifyMainText();
        }
    }
    
    public void insertTextInternal(int index, CharSequence str, boolean sendEvent)
    {
        // The merge decision is computed against the tree state before the insert and passed to
        // the command that performs it.
        boolean shouldMerge = shouldMergeSpan(index);
        InsertTextUndoCommand command = new InsertTextUndoCommand();
        command.insertText(index, str, shouldMerge, this);
        executeCommand(command);

        // These properties are read after the insertion, at the index where the new text now
        // starts. Each clearing below is a separate span change made with sendEvent false, so only
        // the type 1 text record is logged. Replay of type 1 calls this method again, which
        // repeats the same clearing.
        ElementProperties spanProps = getProperties(index, ElementPropertiesType.spanProperties);
        if (spanProps.getBooleanProperty(SpanProperties.SPAN_BREAK, false))
        {
            SingleElementProperties prop = new SingleElementProperties(SpanProperties.SPAN_BREAK, NullProperty.NULL);
            addSpanPropertiesInternal(index, str.length(), prop, false);
        }
        if (spanProps.getIntProperty(SpanProperties.LINKED_REFERENCE, -1) != -1)
        {
            SingleElementProperties prop = new SingleElementProperties(SpanProperties.LINKED_REFERENCE, NullProperty.NULL);
            addSpanPropertiesInternal(index, str.length(), prop, false);
        }
        if (spanProps.getIntProperty(SpanProperties.LINKED_OBJECT, -1) != -1)
        {
            SingleElementProperties prop = new SingleElementProperties(SpanProperties.LINKED_OBJECT, NullProperty.NULL);
            addSpanPropertiesInternal(index, str.length(), prop, false);
        }
        if (spanProps.getIntProperty(0, -1) == getDocument().getStyles().getHyperlinkStyleId())
        {
            // The neighbouring character is checked: the one before the insert when the text
            // merged with the preceding span, otherwise the one just past the new text. For index
            // 10 and "abc", p is 9 when merged and 13 when not.
            int p = shouldMerge ? index - 1 : index + str.length();
            // If the neighbour carries a hyperlink field code and the insertion point does not,
            // property 0 is removed from the new text, so text typed beside a hyperlink field does
            // not keep its style id.
            if (hasFieldCodeAt(p) && !hasFieldCodeAt(index))
            {
                SingleElementProperties prop = new SingleElementProperties(0, NullProperty.NULL);
                addSpanPropertiesInternal(index, str.length(), prop, false);
            }
        }
        if (sendEvent)
            notifyText(1, index, str);
    }
    
    @Override
    public boolean shouldMergeSpan(int index)
    {
        boolean shouldMerge = false;
        // Returns true only when the index is past 0 and not at the start of its paragraph, the
        // preceding character's span has neither SPAN_BREAK nor LINKED_OBJECT, and no field covers
        // the index. Index 0 and every paragraph start give false.
        if (index > 0 && getParagraphStart(index, ElementPropertiesType.paragraphProperties) != index)
        {
            ElementProperties prevSpanProps = getProperties(index - 1, ElementPropertiesType.spanProperties);
            if (!prevSpanProps.getBooleanProperty(SpanProperties.SPAN_BREAK, false) && prevSpanProps.getIntProperty(SpanProperties.LINKED_OBJECT, -1) == -1 &&
                    !hasFieldAt(index))
                shouldMerge = true;
        }
        return shouldMerge;
    }

    public void deleteRangeSilently(int start, int count)
    {
        // Runs the same tree deletions as deleteRange but records no undo command, sends no
        // notifications and writes no log record.
        deleteText(start, count, false);
    }

    @Override
    public void applyFieldResult(ElementProperties properties, int position, LayoutResult bounds)
    {
        _fields.fillBounds(properties, position, bounds);
    }

    @Override
    public void insertDocumentPart(int start, int end, DocumentModelImpl argument)
    {
        // All of the work, including any undo recording and logging, happens inside
        // DocumentRangeCopier.
        new DocumentRangeCopier().copyRange(start, end, this, argument);
    }

    @Override
    public void insertTable(int index, int rowsCount, int cellsCount)
    {
        assert rowsCount > 0;
        assert cellsCount > 0;
        // The command is applied before it is recorded. The 16-byte type 14 record carries index,
        // row count and cell count, and replay case 14 calls this method again.
        InsertTableUndoCommand command = new InsertTableUndoCommand(this, index, rowsCount, cellsCount);
        command.apply();
        executeCommand(command);
        sendFourInts(14, index, rowsCount, cellsCount);
        notifyMainText();
    }

    @Override
    public void setTableProperties(ElementPropertiesType type, int start, int end, ElementProperties properties)
    {
        // Uses the first holder the tables tree yields when listed from end. The sub-holder
        // matching the requested type gets a new version, and the other two are left alone.
        TablePropertiesHolder holder = _tablesTree.listIterator(end).next();
        SetTableElementPropertiesCommand command = new SetTableElementPropertiesCommand(this, start, end - start, holder);
        switch (type)
        {
        case tableProperties:
            assert holder._tablePropertiesHolder != null;
            ((PropertiesHolder) holder._tablePropertiesHolder).addVersion(properties, getDocumentVersion());
            break;
        case tableRowProperties:
            assert holder._rowPropertiesHolder != null;
            ((PropertiesHolder) holder._rowPropertiesHolder).addVersion(properties, getDocumentVersion());
            break;
        case cellProperties:
            assert holder._cellPropertiesHolder != null;
            ((PropertiesHolder) holder._cellPropertiesHolder).addVersion(properties, getDocumentVersion());
            break;
        default:
            assert false;
            break;
        }
        command.redo();
        executeCommand(command);
        // The element type and the properties travel together as one serialized array; replay case
        // 27 reads slot 0 as the type and slot 1 as the properties.
        Object[] data = new Object[3];
        data[0] = type;
        data[1] = properties;
        notifyWithObject(27, start, end, data);
        notifyMainText();
    }

    @Override
    public void changeListIndent(int start, int end, int offset)
    {
        // The third argument works as a length: the last position covered is start + end - 1,
        // which must not exceed the text length.
        assert end > 0;
        assert start + end <= getLength();
        // startOf returns the position of the mark that ends the paragraph holding the last
        // covered character, and prevOf(start) + 1 is the first character of the paragraph holding
        // start. The command spans from the first to the last of these.
        int paragraphEnd = _paragraphsTree.startOf(start + end - 1);
        assert paragraphEnd != -1;
        int version = getDocumentVersion();
        int paragraphStart = _paragraphsTree.prevOf(start) + 1;
        SetParagraphPropertiesCommand command = new SetParagraphPropertiesCommand(this, paragraphStart, paragraphEnd - paragraphStart + 1);
        ElementsTreeIterator<PropertiesHolder> iterator = _paragraphsTree.listIterator(start);
        ParagraphPropertiesReader paragraphProps = new ParagraphPropertiesReader();
        // Visits every paragraph from the one at start through the one ending at paragraphEnd,
        // reading each paragraph's effective list settings through the reader.
        int position = -1;
        do
        {
            assert iterator.hasNext();
            position = iterator.nextPosition();
            PropertiesHolder holder = iterator.next();
            paragraphProps.update(getDocument(), this, position);
            if (paragraphProps.getListId() >= 0)
            {
                // The new level is clamped to 0..8. For example, level 7 with offset 3 gives 8,
                // and level 1 with offset -3 gives 0. Only paragraphs whose level actually changes
                // get a new version.
                int level = paragraphProps.getListLevel() + offset;
                if (level < 0)
                    level = 0;
                else if (level > 8)
                    level = 8;
                if (level != paragraphProps.getListLevel())
                {
                    ParagraphProperties properties = new ParagraphProperties();
                    // Writes the new level as property 210; property 200 is set to NULL in the
                    // same version only when the paragraph already has it.
                    properties.setProperty(210, IntProperty.create(level));
                    if (null != paragraphProps.getProperty(200))
                        properties.setProperty(200, NullProperty.NULL);
                    holder.addVersion(properties, version);
                    command.addClearHolder(holder);
                }
            }
        } while (position < paragraphEnd);
        command.redo();
        executeCommand(command);
        // The record carries start, the length and the offset, and replay case 19 passes them back
        // here.
        sendFourInts(19, start, end, offset);
    }

    /**
     * Collects flags for a list indent change over the given range:
     * 2 - a paragraph outside a list, 4 - a list paragraph, 8 - a list level that stays within 0..8.
     */
    @Override
    public int getListIndentFlags(int start, int end, int offset, ParagraphPropertiesReader paragraphProps)
    {
        // The flags are OR-ed across every visited paragraph. A mix of list and non-list
        // paragraphs at level 3 with offset +1 gives 2 | 4 | 8 = 14. Here end is exclusive, so the
        // last character is end - 1.
        int flags = 0;
        assert start < end;
        assert end <= getLength();
        try
        {
            int paragraphEnd = _paragraphsTree.startOf(end - 1);
            ElementsTreeIterator<PropertiesHolder> iterator = _paragraphsTree.listIterator(start);
            // A reader supplied by the caller is used as passed; a null argument gets a fresh one.
            if (paragraphProps == null)
                paragraphProps = new ParagraphPropertiesReader();
            int position;
            do
            {
                assert iterator.hasNext();
                position = iterator.nextPosition();
                iterator.next();
                paragraphProps.update(getDocument(), this, position);
                if (paragraphProps.getListId() >= 0)
                {
                    flags |= 4;
                    int level = paragraphProps.getListLevel() + offset;
                    if (level >= 0 && level <= 8)
                        flags |= 8;
                }
                else
                {
                    flags |= 2;
                }
            } while (position < paragraphEnd);
        }
        catch (Throwable e)
        {
            // the flags collected so far are returned
        }
        return flags;
    }

    @Override
    public int getTableElementLength(int position, int level, ElementPropertiesType type)
    {
        // Walks the table holders after position and stops at the first one that carries
        // properties of the given type at a table level no deeper than level. The result is that
        // holder's distance from position, for example 12 - 5 = 7. If none is found, the element
        // runs to the end of the text.
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(position + 1);
        while (iterator.hasNext())
        {
            int p = iterator.nextPosition();
            TablePropertiesHolder holder = iterator.next();
            assert holder != null;
            if (holder.hasProperties(type) && holder._tableLevel <= level)
                return p - position;
        }
        return _text.getLength() - position;
    }

    @Override
    public int findTableElementStart(int position, int level, ElementPropertiesType type)
    {
        // Walks backwards from position. A holder applicable to the type at exactly level returns
        // at once, and a deeper one is remembered as a candidate. The walk stops after passing a
        // cell above level, or a table at or above level, once a candidate greater than 0 exists.
        // It returns -1 when nothing matched.
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(position + 1);
        int result = -1;
        while (iterator.hasPrevious())
        {
            TablePropertiesHolder holder = iterator.previous();
            if (holder.isApplicable(type))
            {
                int holderLevel = holder.getLevel();
                if (holderLevel == level)
                    return iterator.nextPosition();
                if (holderLevel > level)
                    result = iterator.nextPosition();
            }
            if ((holder.hasProperties(ElementPropertiesType.cellProperties) && holder._tableLevel < level
                    || holder.hasProperties(ElementPropertiesType.tableProperties) && holder._tableLevel <= level) && result > 0)
                break;
        }
        return result;
    }

    @Override
    public int getElementLength(int position, ElementPropertiesType type)
    {
        // startOf gives the position of the mark ending the element that contains position, and
        // the length counts that mark. Position 4 in an element ending at 9 gives 6; a negative
        // result means the element runs to the end of the text.
        int end = getTree(type).startOf(position);
        return end >= 0 ? end - position + 1 : _text.getLength() - position;
    }

    @Override
    public void insertTextNotify(int index, CharSequence str)
    {
        DocumentModelImpl document = documentRef.get();
        // Extends the InsertTextUndoCommand that the model's current compound command already
        // holds, which must exist, so a series of inserts undoes as one. Every tree is then
        // shifted by the inserted length: spans from index - 1, tables from index + 1, and the
        // rest from index.
        InsertTextUndoCommand command = document.currentUndoCommand.getCommand(InsertTextUndoCommand.class);
        assert command != null;
        int shift = str.length();
        command._length += shift;
        command._textTreeUndoCommand = _text.insertTextUndoable(index, str, command._textTreeUndoCommand);
        _paragraphsTree.shiftFrom(index, shift);
        _sectionsTree.shiftFrom(index, shift);
        _spansTree.shiftFrom(index - 1, shift);
        _tablesTree.shiftFrom(index + 1, shift);
        _comments.insertSpace(index, shift);
        _bookmarks.insertSpace(index, shift);
        _fields.insertSpace(index, shift);
        notifyInsertRange(index, shift);
        notifyText(12, index, str);
        // If the same compound command is adding span properties, its end is moved by the inserted
        // length so the span change keeps covering the grown text.
        AddSpanPropertiesUndoCommand spi = document.currentUndoCommand.getCommand(AddSpanPropertiesUndoCommand.class);
        if (null != spi)
            spi._endPos += shift;
        notifyMainText();
    }

    @Override
    public NestedIterator<ElementProperties> getCommentsIterator()
    {
        return _comments.iterator();
    }

    @Override
    public int getTableLevel(int position)
    {
        // Looks at the nearest table holder before position. A cell-applicable holder gives its
        // own level. Otherwise it must close a table, and the level is one less than that table's
        // level, so closing a level-2 table gives 1. With no holder before, the level is 0.
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(position + 1);
        int level = -1;
        if (iterator.hasPrevious())
        {
            TablePropertiesHolder previous = iterator.previous();
            if (previous.isApplicable(ElementPropertiesType.cellProperties))
                level = previous.getLevel();
            else
            {
                assert previous.hasProperties(ElementPropertiesType.tableProperties);
                level = previous._tableLevel - 1;
            }
        }
        else
        {
            level = 0;
        }
        return level;
    }

    @Override
    public NestedIterator<ElementProperties> getFieldsIterator()
    {
        return _fields.iterator();
    }

    @Override
    public void insertField(int start, int anchorlen, String instruction)
    {
        FieldProperties fieldRun = new FieldProperties();
        // The instruction goes through FieldCodeParser before it is stored as property 700. The
        // span styling and the field are recorded and logged as two separate steps (types 7 and
        // 11).
        String parsedInstruction = FieldCodeParser.buildInstruction(instruction);
        fieldRun.setProperty(700, new StringProperty(parsedInstruction));
        SpanProperties spanRpi = new SpanProperties();
        // the built-in "Hyperlink" style, made when the document has none (as a table's "Table Grid")
        spanRpi.setProperty(0, IntProperty.create(DefaultStyles.getOrCreateStyleId("Hyperlink", documentRef.get())));
        // The style is wrapped with View.FIELD_MASK before it is applied over the anchor text.
        addSpanProperties(start, anchorlen, new NullElementProperties(spanRpi, View.FIELD_MASK));
        addFieldProperties(start, anchorlen, fieldRun);
        notifyMainText();
    }

    @Override
    public void insertSectionRange(int start, int end)
    {
        insertSection(start, end, true);
        notifyMainText();
    }

    public void insertSection(int pos, int len, boolean undoable)
    {
        AddSectionUndoCommand command = new AddSectionUndoCommand();
        // The holder is inserted into the tree inside createSection, and the command receives it
        // together with the position for undo. The second argument reaches createSection as its
        // type and is written there as property 300.
        PropertiesHolder propertiesHolder = createSection(pos, len);
        command._textDocument = this;
        command._properties = propertiesHolder;
        command._position = pos;
        // The changed range runs from the start of the section containing pos to the end of the
        // section containing pos + 1, or to pos when that is the last character. The ++ turns that
        // end into an exclusive one, so start 0 with a section end of 20 reports 21 characters.
        int start = _sectionsTree.prevOf(pos) + 1;
        int end = pos + 1 < _text.getLength() ? _sectionsTree.startOf(pos + 1) : pos;
        ++end;
        executeCommand(command);
        notifyParagraphsChanged(start, end - start);
        if (undoable)
            notifyDeleteRange(18, pos, len);
    }

    PropertiesHolder createSection(int position, int type)
    {
        // The new holder starts as a copy of the section properties in force at position.
        SectionProperties properties = new SectionProperties();
        getProperties(position, ElementPropertiesType.sectionProperties).copyTo(properties);
        PropertiesHolder holder = new PropertiesHolder(properties, getDocumentVersion());
        // The holder at position is fetched before the insert and then receives a new version with
        // property 300 set to the given type.
        PropertiesHolder previousHolder = _sectionsTree.get(position);
        _sectionsTree.insert(holder, position);
        previousHolder.addVersion(new SingleElementProperties(300, IntProperty.create(type)), getDocumentVersion());
        return holder;
    }

    @Override
    public TextLayout getTextListener()
    {
        return textListener;
    }

    @Override
    public void changeListProperties(int position, ElementProperties properties)
    {
        DocumentModelImpl document = getDocument();
    	ParagraphPropertiesReader paragraphProps = new ParagraphPropertiesReader();
        // Reads the list id and level of the paragraph at position; that paragraph must belong to
        // a list. The command applies the change to that list level, and the record carries the
        // position and the serialized properties.
        paragraphProps.update(document, this, position);
        int listId = paragraphProps.getListId();
        int level = paragraphProps.getListLevel();
        assert listId >= 0;
        ChangeListPropsUndoCommand command = new ChangeListPropsUndoCommand(this, listId, level, properties);
        command.redo();
        executeCommand(command);
        notifyObject(21, position, properties);
    }

    @Override
    public void addBookmarkProperties(int position, int length, ElementProperties properties)
    {
        // Records the bookmark range position through position + length, passing null to the tree
        // where comments and fields pass this. The log holds the length, which replay case 10
        // passes back.
        executeCommand(_bookmarks.createAddCommand(position, position + length, properties, null));
        notifyWithObject(10, position, length, properties);
        notifyMainText();
    }

    public void addFieldProperties(int position, int length, ElementProperties properties)
    {
        // Fields are added through the same kind of tree command as comments; the type 11 record
        // carries position and length.
        executeCommand(_fields.createAddCommand(position, position + length, properties, this));
        notifyWithObject(11, position, length, properties);
        notifyMainText();
    }

    @Override
    public void undoViewState(Serializable argument)
    {
        // Records the view state for undo and logs it as a bare object of type 16; replay
        // deserializes the object and calls this method.
        UndoViewStateCommand command = new UndoViewStateCommand();
        command._textDocument = this;
        command._viewState = argument;
        executeCommand(command);
        notifyObjectChange(16, argument);
    }

    @Override
    public void redoViewState(Serializable argument)
    {
        RedoViewStateCommand command = new RedoViewStateCommand();
        command._textDocument = this;
        command._viewState = argument;
        executeCommand(command);
        notifyObjectChange(17, argument);
    }

    @Override
    public void changeGraphic(int start, int count, HashMap<Integer, Property> properties)
    {
        // The graphic is looked up in the model by start. The start, the count and the property
        // map are logged in that order inside one list, and replay case 25 unpacks them in the
        // same order.
        ChangeGraphicCommand command = new ChangeGraphicCommand(this, documentRef.get().getGraphic(start), count, properties);
        command.redo();
        executeCommand(command);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(Integer.valueOf(start));
        list.add(Integer.valueOf(count));
        list.add(properties);
        notifyObjectChange(25, list);
        notifyMainText();
    }

    @Override
    public void setParagraphProperties(int start, int length, ElementProperties properties)
    {
        assert length > 0;
        assert start + length <= getLength();
        // The covered characters are start through start + length - 1. paragraphEnd is the mark of
        // the last covered paragraph, and paragraphStart is the first character of the first
        // covered paragraph.
        int paragraphEnd = _paragraphsTree.startOf(start + length - 1);
        assert paragraphEnd != -1;
        int version = getDocumentVersion();
        int paragraphStart = _paragraphsTree.prevOf(start) + 1;
        // The command's range is widened by one character on each side when possible. With marks
        // at 9 and 19, a text length of 30, start 12 and length 3, the start becomes 9 and the
        // count becomes 19 - 9 + 1 = 11, then 12 because 19 < 29. The command therefore spans
        // 9..20.
        if (paragraphStart > 0)
            --paragraphStart;
        int paragraphCount = paragraphEnd - paragraphStart + 1;
        if (paragraphEnd < _text.getLength() - 1)
            ++paragraphCount;
        SetParagraphPropertiesCommand command = new SetParagraphPropertiesCommand(this, paragraphStart, paragraphCount);
        ElementsTreeIterator<PropertiesHolder> iterator = _paragraphsTree.listIterator(start);
        int position = -1;
        do
        {
            assert iterator.hasNext();
            position = iterator.nextPosition();
            PropertiesHolder holder = iterator.next();
            // Every visited paragraph receives the new version, whatever properties it already
            // has.
            holder.addVersion(properties, version);
            command.addClearHolder(holder);
        } while (position < paragraphEnd);
        command.redo();
        executeCommand(command);
        // The third logged value is the length, which replay case 8 passes back unchanged.
        notifyWithObject(8, start, length, properties);
        notifyMainText();
    }

    public TextDocumentBase getHelper()
    {
        // Created on first use; being transient, it is rebuilt lazily after deserialization.
        if (helper == null)
            helper = new TextDocumentBase(this);
        return helper;
    }

    public void notifyListeners()
    {
        // The next methods fan one event out to every registered listener in registration order;
        // none of them log or touch the undo stack.
        for (TextChangeListener listener : listeners)
            listener.documentChanged();
    }

    @Override
    public void onBeforeChange()
    {
        for (TextChangeListener listener : listeners)
            listener.changeStarted();
    }

    @Override
    public void onAfterChange()
    {
        for (TextChangeListener listener : listeners)
            listener.changeFinished();
    }

    public void notifyInsertRange(int start, int count)
    {
        // Takes a character range; the deletion counterpart below forwards its range to
        // textDeleted.
        for (TextChangeListener listener : listeners)
            listener.textInserted(start, count);
    }

    public void notifyDeleteParagraphs(int start, int count)
    {
        for (TextChangeListener listener : listeners)
            listener.textDeleted(start, count);
    }

    public void notifyRangeChanged(int start, int count)
    {
        for (TextChangeListener listener : listeners)
            listener.rangeChanged(start, count);
    }

    @Override
    public void notifyParagraphsChanged(int start, int count)
    {
        for (TextChangeListener listener : listeners)
            listener.paragraphsChanged(start, count);
    }

    @Override
    public RangesTree.Range<ElementProperties> findField(ElementProperties properties, int position)
    {
        return _fields.getRange(properties, position);
    }

    @Override
    public DocumentModel getTextModel()
    {
        return getDocument();
    }

    @Override
    public ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int position)
    {
        return _tablesTree.listIterator(position + 1);
    }

    public void notifyMainText()
    {
        // Each call records a NotifyTextUndoCommand and logs type 26 through notifyTextChange, so
        // an edit that calls this several times records several of them.
        if (null != _mainTextNotifyRange)
            notifyTextChange(_mainTextNotifyRange.getStart(), _mainTextNotifyRange.getLength(), true);
    }

    @Override
    public int pasteDocument(DocumentModelImpl argument, int position)
    {
        PasteDocumentUndoCommand command = new PasteDocumentUndoCommand();
        // The returned position comes from the paste command, which does the copying before the
        // command is recorded; the model is then marked as needing a restart.
        int pos = command.pasteDocument(argument, this, position);
        executeCommand(command);
        getDocument().markRestartPending();
        notifyMainText();
        return pos;
    }

    @Override
    public CharSequence getText(int position, int length)
    {
        return _text.getText(position, length);
    }

    @Override
    public Object getCommentsTree()
    {
        return _comments;
    }

    @Override
    public boolean hasBookmarks()
    {
        // True as soon as the bookmark tree holds any range.
        return !_bookmarks.isEmpty();
    }

    @Override
    public Collection<RangesTree.Range<ElementProperties>> getBookmarks()
    {
        return _bookmarks.getRanges();
    }

    @Override
    public Object getFieldsTree()
    {
        return _fields;
    }

    protected IElementsTree<TablePropertiesHolder> getTablesTree()
    {
        return _tablesTree;
    }

    public IElementsTree<PropertiesHolder> getSpansTree()
    {
        return _spansTree;
    }

    @Override
    public int getTableEnd(int position)
    {
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(position + 1);
        // Returns the position of the next table holder after position, or the text length when
        // there is none.
        return iterator.hasNext() ? iterator.nextPosition() : _text.getLength();
    }

    @Override
    public int getTableStart(int position)
    {
        // Returns the position of the nearest table holder at or before position: previous() steps
        // back over it, and nextPosition() then reports that holder's position. With no such
        // holder the result is 0.
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(position + 1);
        int start;
        if (iterator.hasPrevious())
        {
            iterator.previous();
            start = iterator.nextPosition();
        }
        else
        {
            start = 0;
        }
        return start;
    }

    @Override
    public int getCommentIndex(int position)
    {
        return _comments.countRangesAt(position);
    }

    @Override
    public FlaggedListIterator<ElementProperties> getCommentsCursor(int position)
    {
        return _comments.cursorAt(position);
    }

    @Override
    public FlaggedListIterator<ElementProperties> getFieldsCursor(int position)
    {
        return _fields.cursorAt(position);
    }

    public void addParagraph(int position, ElementProperties properties, boolean undoable)
    {
        AddParagraphUndoCommand command = new AddParagraphUndoCommand();
        // The holder is inserted into the tree before the command is recorded; the command keeps
        // it and the position for undo.
        PropertiesHolder propertiesHolder = createParagraphHolder(position, properties);
        command._textDocument = this;
        command._properties = propertiesHolder;
        command._position = position;
        // The changed range runs from the start of the paragraph containing position to the end of
        // the paragraph containing position + 1, or to position at the end of the text, and the
        // count includes that end. For start 5 and end 14 the count is 10.
        int start = _paragraphsTree.prevOf(position) + 1;
        int end = position + 1 < _text.getLength() ? _paragraphsTree.startOf(position + 1) : position;
        executeCommand(command);
        notifyParagraphsChanged(start, end - start + 1);
        // Only the undoable path logs type 6; replay case 6 calls this method with undoable false.
        if (undoable)
            notifyObject(6, position, properties);
    }

    PropertiesHolder createParagraphHolder(int position, ElementProperties properties)
    {
        PropertiesHolder holder = new PropertiesHolder(properties, getDocumentVersion());
        _paragraphsTree.insert(holder, position);
        return holder;
    }

    protected void executeCommand(UndoCommand command)
    {
        // Callers have already applied the command, so when the model is gone the change stays in
        // the trees and simply has no undo entry.
        DocumentModelImpl document = documentRef.get();
        if (null != document)
            document.addUndoCommand(command);
    }

    @Override
    public RangesTree.Range<ElementProperties> findComment(final int position)
    {
        assert position >= 0;
        // Matches the comment whose property 1300 equals position; a comment without that property
        // reads as -1 and never matches, because the asserted position is 0 or more.
        return _comments.findRange(new RangesTree.RangeMatcher()
        {
            @Override
            public boolean matches(Object arg0)
            {
                return matchesProperties((ElementProperties)arg0);
            }
            public boolean matchesProperties(ElementProperties commentProperties)
            {
                int pos = commentProperties.getIntProperty(1300, -1);
                return position == pos;
            }
        });
    }

    @Override
    public LayoutResult getMainTextRange()
    {
        return _mainTextNotifyRange;
    }

    @Override
    public ElementsTreeIterator<PropertiesHolder> getIterator(int start, ElementPropertiesType paragraphProperties)
    {
        return getTree(paragraphProperties).listIterator(start);
    }

    @Override
    public void clearParagraphFlags(int start, int end)
    {
        // The second argument is used as a length, as in changeListIndent, and the paragraphs are
        // visited the same way.
        assert end > 0;
        assert start + end <= getLength();
        int paragraphEnd = _paragraphsTree.startOf(start + end - 1);
        assert paragraphEnd != -1;
        int version = getDocumentVersion();
        int paragraphStart = _paragraphsTree.prevOf(start) + 1;
        SetParagraphPropertiesCommand command = new SetParagraphPropertiesCommand(this, paragraphStart, paragraphEnd - paragraphStart + 1);
        ElementsTreeIterator<PropertiesHolder> iterator = _paragraphsTree.listIterator(start);
        ParagraphPropertiesReader paragraphProps = new ParagraphPropertiesReader();
        int position = -1;
        ParagraphProperties properties = new ParagraphProperties();
        // List paragraphs get property 209 set to -1 and property 210 cleared in one new version,
        // while paragraphs outside a list are left unchanged. The type 20 record holds start and
        // the length, which replay passes back here.
        properties.setProperty(209, IntProperty.create(-1));
        properties.setProperty(210, Property.NULL);
        do
        {
            assert iterator.hasNext();
            position = iterator.nextPosition();
            PropertiesHolder holder = iterator.next();
            paragraphProps.update(getDocument(), this, position);
            if (paragraphProps.getListId() >= 0)
            {
                holder.addVersion(properties, version);
                command.addClearHolder(holder);
            }
        } while (position < paragraphEnd);
        command.redo();
        executeCommand(command);
        notifyDeleteRange(20, start, end);
    }

    @Override
    public int getLength()
    {
        return _text.getLength();
    }

    @Override
    public ElementProperties getProperties(int position, ElementPropertiesType properties)
    {
        // Only span, paragraph and section types are allowed; any other type makes getTree throw
        // IllegalArgumentException.
        ElementProperties holder = getTree(properties).get(position);
        return holder == null ? _defaultProps : holder;
    }

    @Override
    public void setCommentRange(int position, int length, ElementProperties properties)
    {
        // Same pattern as bookmarks, except that the tree command receives this; the type 9 record
        // carries the length.
        executeCommand(_comments.createAddCommand(position, position + length, properties, this));
        notifyWithObject(9, position, length, properties);
        notifyMainText();
    }

    @Override
    public int getParagraphStart(int position, ElementPropertiesType paragraphProperties)
    {
        // prevOf gives the mark ending the previous element, so adding 1 yields the first
        // character of the element; a prevOf of -1 gives 0.
        return getTree(paragraphProperties).prevOf(position) + 1;
    }

    @Override
    public void setMainTextRange(LayoutResult textRange)
    {
        _mainTextNotifyRange = textRange;
    }

    @Override
    public NestedIterator<ElementProperties> getBookmarksIterator()
    {
        return _bookmarks.iterator();
    }

    @Override
    public ElementProperties getTableProperties(int start, int startingTableLevel, ElementPropertiesType propertiesType)
    {
        // Scans forward from start for holders that carry the requested type. One at
        // startingTableLevel is returned, and one at a shallower level ends the scan. Failing
        // that, cell, row and table types fall back to their class defaults, and only other types
        // reach the exception.
        ElementsTreeIterator<TablePropertiesHolder> iterator = _tablesTree.listIterator(start + 1);
        while (iterator.hasNext())
        {
            TablePropertiesHolder holder = iterator.next();
            if (!holder.hasProperties(propertiesType))
                continue;
            if (holder._tableLevel == startingTableLevel)
                return holder.getProperties(propertiesType);
            else if (holder._tableLevel < startingTableLevel)
                break;
        }
        if (propertiesType == ElementPropertiesType.cellProperties)
            return CellProperties.defaults;
        else if (propertiesType == ElementPropertiesType.tableRowProperties)
            return TableRowProperties.defaultRowProperties;
        else if (propertiesType == ElementPropertiesType.tableProperties)
            return TableProperties.defaultTableProperties;
        throw new IllegalArgumentException("Position is not in table.");
    }

    @Override
    public void removeComment(RangesTree.Range<ElementProperties> range)
    {
        // Counts how many entries the fields cursor at the range start yields before the range's
        // own properties. That count is logged with type 23, so replay can skip the same number of
        // entries and reach the same one.
        FlaggedListIterator<ElementProperties> iterator = _fields.cursorAt(range._startPosition);
        int offset = 0;
        while (iterator.next() != range.getProperties())
            ++offset;
        notifyDeleteRange(23, range._startPosition, offset);
        removeField(range);
        notifyMainText();
    }

    @Override
    public void removeRangeUndoable(int pos, int count)
    {
        // Merges consecutive backward deletions, for example repeated backspace. If the current
        // compound command already deletes text starting exactly at pos + count, this deletion is
        // folded into it. After an earlier delete starting at 10, a call with pos 9 and count 1
        // moves the start to 9 and grows the length by 1. Any other case becomes a plain
        // deleteRange.
        DeleteTextUndoCommand command = getDocument().currentUndoCommand.getCommand(DeleteTextUndoCommand.class);
        if (command != null && pos + count == command._start)
        {
            command._textTreeUndoCommand = _text.deleteTextUndoable(pos, count, command._textTreeUndoCommand);
            // The tree helpers run before _start is moved, because each one asserts that pos +
            // count equals the parent's current start.
            command._spanTreeUndoCommand = deleteSpans(_spansTree, pos, count, command);
            // oldPars ends up as the number of paragraph restore entries added by this step alone;
            // a positive value triggers the paragraphs-changed notice below.
            int oldPars = 0;
            if (null != command._paragraphsTreeUndoCommand)
                oldPars = command._paragraphsTreeUndoCommand._restoreObjects.size();
            command._paragraphsTreeUndoCommand = deleteParagraphs(_paragraphsTree, pos, count, command);
            if (null != command._paragraphsTreeUndoCommand)
                oldPars = command._paragraphsTreeUndoCommand._restoreObjects.size() - oldPars;
            command._sectionTreeUndoCommand = deleteSections(_sectionsTree, pos, count, command);
            // On this merge path the table tree must not have been touched before or now;
            // deleteTables does not take a parent command to merge into.
            assert command._tableTreeUndoCommand == null;
            command._tableTreeUndoCommand = deleteTables(_tablesTree, pos, count);
            assert command._tableTreeUndoCommand == null;
            command._start = pos;
            command._length += count;
            command._commentsTreeUndoCommand = _comments.createDeleteCommand(pos, count, command._commentsTreeUndoCommand);
            command._bookmarksTreeUndoCommand = _bookmarks.createDeleteCommand(pos, count, command._bookmarksTreeUndoCommand);
            command._fieldsTreeUndoCommand = _fields.createDeleteCommand(pos, count, command._fieldsTreeUndoCommand);

            notifyDeleteParagraphs(pos, count);
            if (oldPars > 0)
                notifyParagraphsChanged(pos, _paragraphsTree.startOf(pos) - pos + 1);
            // Logged as type 13, so replay goes through this merging path again rather than
            // through plain deletion.
            notifyDeleteRange(13, pos, count);
        }
        else
        {
            deleteRange(pos, count);
        }
    }

    @Override
    public NestedIterator<ElementProperties> getFieldsIteratorRange(int begin, int length)
    {
        return _fields.iteratorRange(begin, length);
    }

    public void close()
    {
        try
        {
            // After close, the span, paragraph and section trees are null, so the object must not
            // be edited again.
            outBuffer.close();
        }
        catch (IOException e)
        {
			if (DebugFlags.DEBUG)
                e.printStackTrace();
        }
        listeners.clear();
        textListener = null;
        _spansTree = null;
        _paragraphsTree = null;
        _sectionsTree = null;
    }

    void executeRemoteCommand(byte[] commandBuffer, int size)
    {
        // Dispatches on the type code in the first four bytes. Fixed-size records are checked
        // against size and rejected with "bad command", while object records deserialize whatever
        // follows their header. A type with no case is ignored.
        int type = LittleEndian.ae(commandBuffer);
        switch (type)
        {
        case 1:
        case 12:
        {
            int pos = LittleEndian.Q(commandBuffer, 4);
            int count = LittleEndian.Q(commandBuffer, 8);
            StringBuilder builder = new StringBuilder(count);
            int offset = 12;
            for (int i = 0; i < count; ++i)
            {
                builder.append((char)LittleEndian.O(commandBuffer, offset));
                offset += 2;
            }
            if (offset != size)
                throw new RuntimeException("bad command");
            // Type 12 goes to insertTextNotify, which merges into the current insert command and
            // logs type 12 again. Type 1 goes to insertTextInternal with sending turned off.
            if (type == 12)
                insertTextNotify(pos, builder);
            else
                insertTextInternal(pos, builder, false);
            break;
        }
        case 0:
        case 13:
        case 20:
        {
            int pos = LittleEndian.Q(commandBuffer, 4);
            int count = LittleEndian.Q(commandBuffer, 8);
            if (12 != size)
                throw new RuntimeException("bad command");
            // Type 0 goes to deleteRange, which records and logs again as type 0; type 13 merges
            // through removeRangeUndoable, and type 20 clears list flags.
            if (type == 20)
                clearParagraphFlags(pos, count);
            else if (type == 13)
                removeRangeUndoable(pos, count);
            else
                deleteRange(pos, count);
            break;
        }
        case 2:
        {
            int p = LittleEndian.Q(commandBuffer, 4);
            if (8 != size)
                throw new RuntimeException("bad command");
            // Table boundary records are replayed with undoable false, so they are applied and
            // recorded for undo but not logged again.
            startTable(p, false);
            break;
        }
        case 3:
        {
            int p = LittleEndian.Q(commandBuffer, 4);
            if (8 != size)
                throw new RuntimeException("bad command");
            endTable(p, false);
            break;
        }
        case 4:
        {
            int p = LittleEndian.Q(commandBuffer, 4);
            if (8 != size)
                throw new RuntimeException("bad command");
            endTableRow(p, false);
            break;
        }
        case 5:
        {
            int p = LittleEndian.Q(commandBuffer, 4);
            if (8 != size)
                throw new RuntimeException("bad command");
            endCell(p, false);
            break;
        }
        case 6:
        {
            int p = LittleEndian.Q(commandBuffer, 4);
            ElementProperties properties = (ElementProperties)deserialize(commandBuffer, 8, size - 8);
            addParagraph(p, properties, false);
            break;
        }
        case 7:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            ElementProperties properties = (ElementProperties)deserialize(commandBuffer, 12, size - 12);
            // The type 7 record holds an end position, so the count is recovered as p2 - p1.
            addSpanPropertiesInternal(p1, p2 - p1, properties, false);
            break;
        }
        case 8:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            ElementProperties properties = (ElementProperties)deserialize(commandBuffer, 12, size - 12);
            // The type 8 record holds a length, which is passed on unchanged.
            setParagraphProperties(p1, p2, properties);
            break;
        }
        case 9:
        case 10:
        case 11:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            ElementProperties properties = (ElementProperties)deserialize(commandBuffer, 12, size - 12);
            if (type == 9)
                setCommentRange(p1, p2, properties);
            else if (type == 10)
                addBookmarkProperties(p1, p2, properties);
            else if (type == 11)
                addFieldProperties(p1, p2, properties);
            else
                throw new RuntimeException("bad command");
            break;
        }
        case 15:
        {
            String str = (String)deserialize(commandBuffer, 4, size - 4);
            // Type 15 carries only the bookmark name, so the range is found again by name.
            addBookmark(findBookmark(str));
            break;
        }
        case 14:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            int p3 = LittleEndian.Q(commandBuffer, 12);
            if (16 != size)
                throw new RuntimeException("bad command");
            insertTable(p1, p2, p3);
            break;
        }
        case 16:
        {
            Object obj = deserialize(commandBuffer, 4, size - 4);
            undoViewState((Serializable)obj);
            break;
        }
        case 17:
        {
            Object obj = deserialize(commandBuffer, 4, size - 4);
            redoViewState((Serializable)obj);
            break;
        }
        case 18:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            insertSection(p1, p2, false);
            break;
        }
        case 19:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            int p3 = LittleEndian.Q(commandBuffer, 12);
            if (16 != size)
                throw new RuntimeException("bad command");
            changeListIndent(p1, p2, p3);
            break;
        }
        case 21:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            ElementProperties properties = (ElementProperties)deserialize(commandBuffer, 8, size - 8);
            changeListProperties(p1, properties);
            break;
        }
        case 23:
        {
            int pos = LittleEndian.Q(commandBuffer, 4);
            int offset = LittleEndian.Q(commandBuffer, 8);
            // Skips the logged number of field entries at pos and then takes the next one,
            // mirroring the count that removeComment recorded.
            FlaggedListIterator<ElementProperties> iterator = _fields.cursorAt(pos);
            while (offset > 0)
            {
                iterator.next();
                --offset;
            }
            removeField(_fields.getRange(iterator.next(), pos));
            break;
        }
        case 24:
        {
            int pos = LittleEndian.Q(commandBuffer, 4);
            addComment(findComment(pos));
            break;
        }
        case 25:
        {
            ArrayList<Object> list = (ArrayList<Object>)deserialize(commandBuffer, 4, size - 4);
            changeGraphic((Integer)list.get(0), (Integer)list.get(1), (HashMap<Integer, Property>)list.get(2));
            break;
        }
        case 27:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            // Slot 0 of the array is the element type and slot 1 the properties, as
            // setTableProperties packed them.
            Object[] data = (Object[])deserialize(commandBuffer, 12, size - 12);
            setTableProperties((ElementPropertiesType)data[0], p1, p2, (ElementProperties)data[1]);
            break;
        }
        case 26:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            // Replayed with sendEvent false, so it is recorded for undo but not logged again.
            notifyTextChange(p1, p2, false);
            break;
        }
        case 28:
        {
            int p1 = LittleEndian.Q(commandBuffer, 4);
            int p2 = LittleEndian.Q(commandBuffer, 8);
            notifyTableResize(p1, p2, false);
            break;
        }
        }
    }

    public void notifyTextChange(int pos, int pageCount, boolean sendEvent)
    {
        // The command targets the model's main text document, which need not be this story. It is
        // applied, then recorded, and logged as type 26 only when sendEvent is true.
        NotifyTextUndoCommand command = new NotifyTextUndoCommand(((TextDocument)getDocument().getTextDocument()), pos, pageCount);
        command.redo();
        executeCommand(command);
        if (sendEvent)
            notifyDeleteRange(26, pos, pageCount);
    }

    public void notifyTableResize(int pos, int pageCount, boolean sendEvent)
    {
        // Same sequence as notifyTextChange, but with the table-resize command and log type 28.
        NotifyTableResizeUndoCommand command = new NotifyTableResizeUndoCommand(((TextDocument)getDocument().getTextDocument()), pos, pageCount);
        command.redo();
        executeCommand(command);
        if (sendEvent)
            notifyDeleteRange(28, pos, pageCount);
    }

    @Override
    public RangesTree.Range<ElementProperties> findBookmark(final String name)
    {
        return _bookmarks.findRange(new RangesTree.RangeMatcher()
        {
            @Override
            public boolean matches(Object arg0)
            {
                return matchesProperties((ElementProperties)arg0);
            }
            public boolean matchesProperties(ElementProperties propertyNames)
            {
                // Compares the name with property 400, which counts as "" when the bookmark does
                // not have it.
                return propertyNames.getStringProperty(400, "").equals(name);
            }
        });
    }

    @Override
    public void addBookmark(RangesTree.Range<ElementProperties> range)
    {
        // Logs only the bookmark's property 400. Replay finds the range by that name, so with
        // duplicate names replay acts on whichever range findRange picks.
        executeCommand(_bookmarks.createRemoveCommand(range, null));
        notifyObjectChange(15, range._properties.getStringProperty(400, ""));
        notifyMainText();
    }

    private void endCell(int position, boolean undoable)
    {
        // Each end marker gets a fresh default properties object of its kind, and the command is
        // applied before it is recorded. The undoable flag controls only the 8-byte log record.
        CellProperties properties = new CellProperties();
        EndTableElementUndoCommand command = new EndTableElementUndoCommand(this, position, properties,
                ElementPropertiesType.cellProperties);
        command.redo();
        executeCommand(command);
        if (undoable)
            sendTableEvent(5, position);
    }

    private void endTableRow(int position, boolean undoable)
    {
        TableRowProperties properties = new TableRowProperties();
        EndTableElementUndoCommand command = new EndTableElementUndoCommand(this, position, properties,
                ElementPropertiesType.tableRowProperties);
        command.redo();
        executeCommand(command);
        if (undoable)
            sendTableEvent(4, position);
    }

    private void endTable(int position, boolean undoable)
    {
        TableProperties properties = new TableProperties();
        EndTableElementUndoCommand command = new EndTableElementUndoCommand(this, position, properties,
                ElementPropertiesType.tableProperties);
        command.redo();
        executeCommand(command);
        if (undoable)
            sendTableEvent(3, position);
    }

    private void startTable(int position, boolean undoable)
    {
        // Applies and records a table start at position; only undoable calls log type 2.
        StartTableUndoCommand command = new StartTableUndoCommand(this, position);
        command.redo();
        executeCommand(command);
        if (undoable)
            sendTableEvent(2, position);
    }

    private void removeField(RangesTree.Range<ElementProperties> range)
    {
        executeCommand(_fields.createRemoveCommand(range, this));
    }

    public boolean hasFieldCodeAt(int position)
    {
        // True if any field reached from the cursor at position has a property 700 that, after
        // trimming, starts with FieldProperties.hyperlinkFieldCode. A field without that property
        // reads as "" and does not match.
        FlaggedListIterator<ElementProperties> iterator = _fields.cursorAt(position);
        while (iterator.hasNext())
        {
            ElementProperties field = iterator.next();
            if (field.getStringProperty(700, "").trim().startsWith(FieldProperties.hyperlinkFieldCode))
                return true;
        }
        return false;
    }

    private boolean hasFieldAt(int position)
    {
        return _fields.isCoveredAt(position);
    }

    private DeleteTablesUndoCommand deleteTables(IElementsTree<TablePropertiesHolder> tree, int pos, int count)
    {
        DeleteTablesUndoCommand undoCommand = null;
        // prevLevel tracks the nesting depth while the deleted holders are walked, starting from
        // the level at pos. tableBegin is the depth the walk must end at.
        int prevLevel = getTableLevel(pos);
        int tableBegin = prevLevel;

        ElementsTreeIterator<TablePropertiesHolder> iterator = tree.listIterator(pos);
        TablePropertiesHolder beginsAtPos = null;
        // When a holder sits exactly at pos and applies to tables, tableBegin becomes the level
        // just before pos (0 at the start of the text). That holder is kept aside as beginsAtPos
        // so its begin level can be adjusted afterwards.
        if (iterator.hasNext() && iterator.nextPosition() == pos)
        {
            beginsAtPos = iterator.next();
            if (beginsAtPos.isApplicable(ElementPropertiesType.tableProperties))
            {
                if (pos > 0)
                    tableBegin = getTableLevel(pos - 1);
                else
                    tableBegin = 0;
                assert tableBegin <= prevLevel;
            }
            else
            {
                beginsAtPos = null;
            }
        }

        // The deleted window is positions pos + 1 through pos + count, one past the text
        // positions, like most table lookups here that use position + 1.
        int upperPos = pos + 1;
        int lowerPos = upperPos + count;
        TablePropertiesHolder h = null;
        while (iterator.hasNext())
        {
            int p = iterator.nextPosition();
            if (p >= lowerPos)
                break;
            h = iterator.next();
            // A table-end holder lowers the depth, a holder that opens a table sets the depth to
            // its own level, and any other holder must lie inside a table. Every holder in the
            // window is saved for undo.
            if (h.hasProperties(ElementPropertiesType.tableProperties))
            {
                --prevLevel;
                assert prevLevel >= tableBegin + (beginsAtPos == null ? 0 : 1);
            }
            else if (h.isApplicable(ElementPropertiesType.tableProperties))
            {
                int level = h.getLevel();
                assert level > prevLevel;
                prevLevel = level;
            }
            else
            {
                assert prevLevel > tableBegin;
            }
            if (null == undoCommand)
                undoCommand = new DeleteTablesUndoCommand(upperPos, count);
            undoCommand.addRestoreEntry(h, p);
        }
        assert h == null || h.hasProperties(ElementPropertiesType.tableProperties);

        tree.deleteRange(upperPos, lowerPos);

        if (beginsAtPos != null)
        {
            assert prevLevel > tableBegin;
            int bl = beginsAtPos.getLevel();
            // If the table starting at pos now begins deeper than the depth reached, its begin
            // level is lowered to that depth and the difference is saved for undo. For example, a
            // begin level of 3 against a depth of 2 stores 1.
            if (prevLevel < bl)
            {
                if (null == undoCommand)
                    undoCommand = new DeleteTablesUndoCommand(upperPos, count);
                undoCommand.setBeginsAtStart(bl - prevLevel);
                beginsAtPos.setBeginElementLevel(prevLevel);
            }
            else
            {
                assert prevLevel == bl;
            }
        }
        else
        {
            assert prevLevel == tableBegin;
        }
        return undoCommand;
    }
    
    private void deleteText(int pos, int count, boolean undoable)
    {
        // Each structure deletes its share of pos..pos + count - 1 and returns its own undo piece,
        // null when it had nothing to restore, and all the pieces go into one command. The trees
        // change even when undoable is false.
        DeleteTextUndoCommand command = new DeleteTextUndoCommand(this, pos, count);
        command._textTreeUndoCommand = _text.deleteTextUndoable(pos, count, null);
        command._spanTreeUndoCommand = deleteSpans(_spansTree, pos, count, null);
        command._paragraphsTreeUndoCommand = deleteParagraphs(_paragraphsTree, pos, count, null);
        command._sectionTreeUndoCommand = deleteSections(_sectionsTree, pos, count, null);
        command._tableTreeUndoCommand = deleteTables(_tablesTree, pos, count);
        command._commentsTreeUndoCommand = _comments.createDeleteCommand(pos, count, null);
        command._bookmarksTreeUndoCommand = _bookmarks.createDeleteCommand(pos, count, null);
        command._fieldsTreeUndoCommand = _fields.createDeleteCommand(pos, count, null);
        if (undoable)
        {
            executeCommand(command);
            notifyDeleteParagraphs(pos, count);
            if (command._paragraphsTreeUndoCommand != null)
                notifyParagraphsChanged(pos, _paragraphsTree.startOf(pos) - pos + 1);
            notifyDeleteRange(0, pos, count);
            notifyMainText();
        }
    }

    private DeleteSectionsUndoCommand deleteSections(
          final IElementsTree<PropertiesHolder> tree, final int pos, final int count, DeleteTextUndoCommand parentCommand)
    {
        assert parentCommand == null || pos + count == parentCommand._start;
        DeleteSectionsUndoCommand undoCommand = null;
        // When merging, the section command inherited from the parent is moved to start at pos and
        // given the combined length. With an earlier 3-character delete at 10 and now pos 9 with
        // count 1, preCount is 4 and the start is 9.
        int preCount = count;
        if (parentCommand != null)
        {
            preCount += parentCommand._length;
            if (parentCommand._sectionTreeUndoCommand != null)
            {
                undoCommand = parentCommand._sectionTreeUndoCommand;
                undoCommand._start = pos;
                undoCommand._length = preCount;
            }
        }

        int lowerPos = pos + count;
        ElementsTreeIterator<PropertiesHolder> iterator = tree.listIterator(pos);
        while (iterator.hasNext())
        {
            int p = iterator.nextPosition();
            if (p >= lowerPos)
                break;
            if (null == undoCommand)
                undoCommand = new DeleteSectionsUndoCommand(pos, preCount);
            undoCommand.addRestoreEntry(iterator.next(), p);
        }

        // If any section boundary lies in the range, listeners are told about the span from the
        // start of the affected section up to pos + count before the entries are removed.
        if (tree.countRange(pos, pos + count) > 0)
        {
            final int sectionStart = getParagraphStart(pos, ElementPropertiesType.sectionProperties);
            notifyParagraphsChanged(sectionStart, pos + count - sectionStart);
        }

        tree.deleteRange(pos, pos + count);
        return undoCommand;
    }

    private DeleteParagraphsCommand deleteParagraphs(
            final IElementsTree<PropertiesHolder> tree, final int pos, final int count, DeleteTextUndoCommand parentCommand)
    {
        // In a merge, the earlier restore entries are set aside and appended after this step's
        // entries. Since this deletion lies before the earlier one, the entries stay in position
        // order.
        ArrayList objectsToRestore = null;
        IntArrayList positionsToRestore = null;
        assert parentCommand == null || pos + count == parentCommand._start;
        int preCount = count;
        DeleteParagraphsCommand undoCommand = null;
        if (parentCommand != null)
        {
            preCount += parentCommand._length;
            if (parentCommand._paragraphsTreeUndoCommand != null)
            {
                undoCommand = parentCommand._paragraphsTreeUndoCommand;
                undoCommand._start = pos;
                undoCommand._length = preCount;
            }
        }

        ElementsTreeIterator<PropertiesHolder> iterator = tree.listIterator(pos);
        assert iterator.hasNext();
        int lowerPos = pos + count;
        int position = iterator.nextPosition();
        // When no paragraph holder lies in the range, only the deleteRange below runs.
        if (position >= lowerPos)
            ;
        else
        {
            PropertiesHolder holder = iterator.next();
            if (undoCommand == null)
            {
                undoCommand = new DeleteParagraphsCommand(pos, preCount);
            }
            else
            {
                objectsToRestore = undoCommand._restoreObjects;
                positionsToRestore = undoCommand._restorePositions;
                undoCommand._restoreObjects = new ArrayList<>();
                undoCommand._restorePositions = new IntArrayList();
            }
            undoCommand.addRestoreEntry(holder, position);
            assert iterator.hasNext();
            for (;;)
            {
                position = iterator.nextPosition();
                if (position >= lowerPos)
                    break;
                undoCommand.addRestoreEntry(iterator.next(), position);
                assert iterator.hasNext();
            }
            // On a first deletion, the holder just past the range is also saved. Its restore
            // position adds back the length deleted by earlier merged steps: preCount - count is 0
            // on its own, or 3 after a merged 3-character delete. In a merge, that holder was
            // already saved by the earlier step.
            if (objectsToRestore == null)
            {
                undoCommand.addRestoreEntry(iterator.next(), preCount - count + position);
            }
            else
            {
                assert objectsToRestore.size() > 0;
                int restoreCount = objectsToRestore.size();
                for (int i = 0; i < restoreCount; ++i)
                    undoCommand.addRestoreEntry((PropertiesHolder) objectsToRestore.get(i), positionsToRestore.get(i));
            }
            // The first removed holder is inserted at the position of the first holder past the
            // range before the range is cleared.
            tree.insert(holder, position);
        }

        tree.deleteRange(pos, lowerPos);
        return undoCommand;
    }

    private IElementsTree<PropertiesHolder> getTree(ElementPropertiesType paragraphProperties)
    {
        IElementsTree<PropertiesHolder> tree;
        // The tables tree is not reachable here; table lookups go through the table methods
        // instead.
        if (paragraphProperties == ElementPropertiesType.spanProperties)
            tree = _spansTree;
        else if (paragraphProperties == ElementPropertiesType.paragraphProperties)
            tree = _paragraphsTree;
        else if (paragraphProperties == ElementPropertiesType.sectionProperties)
            tree = _sectionsTree;
        else
            throw new IllegalArgumentException("No tree for this element type.");
        return tree;
    }

    private DeleteSpansCommand deleteSpans(final IElementsTree<PropertiesHolder> tree, final int pos, final int count, DeleteTextUndoCommand parentCommand)
    {
        assert parentCommand == null || pos + count == parentCommand._start;
        int preCount = count;
        int lowerPos = pos + count;
        DeleteSpansCommand undoCommand = null;
        if (null != parentCommand)
        {
            preCount += parentCommand._length;
            if (parentCommand._spanTreeUndoCommand != null)
            {
                undoCommand = parentCommand._spanTreeUndoCommand;
                undoCommand._start = pos;
                undoCommand._length = preCount;
                // In a merge where the earlier step had kept its first holder, that holder was
                // reinserted at the earlier pos - 1, which is this call's pos + count - 1.
                // Lowering lowerPos by one keeps it out of the restore entries a second time.
                if (undoCommand._firstSpanSet)
                {
                    undoCommand._firstSpanSet = false;
                    lowerPos--;
                }
            }
        }
        PropertiesHolder firstHolder = null;

        ElementsTreeIterator<PropertiesHolder> iterator;
        // The span holder just before the range is looked up as well. If the first holder at or
        // after pos - 1 falls inside the range, it is kept, saved as the first restore entry, and
        // reinserted at pos - 1 after the deletion. A holder exactly at pos - 1 is stepped over
        // and left in place.
        if (pos > 0)
        {
            iterator = tree.listIterator(pos - 1);
            int position = iterator.nextPosition();
            if (position >= pos && position < pos + count)
            {
                firstHolder = iterator.next();
                if (null == undoCommand)
                    undoCommand = new DeleteSpansCommand(pos, preCount);
                undoCommand.addFirstRestoreEntry(firstHolder, position);
            }
            else if (position == pos - 1)
            {
                iterator.next();
            }
        }
        else
        {
            iterator = tree.listIterator(pos);
        }
        while (iterator.hasNext())
        {
            int p = iterator.nextPosition();
            if (p >= lowerPos)
                break;
            PropertiesHolder h = iterator.next();
            if (null == undoCommand)
                undoCommand = new DeleteSpansCommand(pos, preCount);
            undoCommand.addRestoreEntry(h, p);
        }

        tree.deleteRange(pos, pos + count);
        if (firstHolder != null)
            tree.insert(firstHolder, pos - 1);

        return undoCommand;
    }

    /**
     * Inner, non-static class, so each instance belongs to this TextDocument, and Java
     * serialization writes that outer object along with it.
     */
    class TablePropertiesHolderPreparator implements ElementsTreeWPrepare.Preparator, Serializable
    {
        private static final long serialVersionUID = 1506600696468972662L;

        @Override
        public void prepare(Object object)
        {
            prepareHolder((TablePropertiesHolder) object);
        }

        public void prepareHolder(TablePropertiesHolder holder)
        {
            // Reads the version through the model's getDocumentVersion method rather than the
            // outer helper, so the model must still be reachable.
            holder.seekVersion(TextDocument.this.getDocument().getDocumentVersion());
        }
    }
}

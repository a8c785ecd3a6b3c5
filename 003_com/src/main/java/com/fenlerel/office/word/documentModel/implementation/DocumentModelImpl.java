/*
 * Keeps a word-processing document model recoverable after a crash by pairing the in-memory text
 * documents with an append-only operation log and a small state file, both in temp storage. Each
 * edit runs inside an undo group (beginUndoGroup, then the edits, then endCommand). Every step is
 * appended to the current log and fsynced; the inactive slot of the state file is then rewritten
 * to point at the log end and made active. A checkpoint serializes the whole model to the start of
 * the other log file and switches to that file. On reopening, loadState reads the active slot,
 * deserializes that checkpoint and replays the records up to the recorded position with logging
 * turned off.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.util.Log;
import android.util.SparseIntArray;

import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.undoredo.CombinedUndoCommand;
import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentListener;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentOwner;
import com.fenlerel.office.word.documentModel.DocumentStore;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.PasswordProvider;
import com.fenlerel.office.word.documentModel.exceptions.OldStateFileException;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/*
 * Log record types: 0 text operation, 1 group begin, 2 group end, 3 undo, 4 redo,
 * 5 checkpoint marker, 6 add list, 7 document properties, 8 add style,
 * 9 add image source, 10 insert graphic.
 * States: 0 normal, 1 recovering, 2 corrupted.
 */
public class DocumentModelImpl implements DocumentModel {

    /**
     * Scratch buffer that bufferFor hands out for log bodies of up to 128 bytes; its content is
     * only valid until the next call that reuses it.
     */
    private final byte[] smallBuffer = new byte[128];
    long creationTime;
    TempFileManager tempFiles;

    ElementProperties documentProperties;
    FontsList fontsList = new FontsList();
    private Styles styles = new Styles();
    private Styles synchronizedStyles = new Styles();
    protected ArrayList<ElementProperties> elementPropertiesList = new ArrayList<ElementProperties>();

    TextDocument textDocument;
    IndexedTextDocument footnotes;
    IndexedTextDocument headers;
    IndexedTextDocument comments;
    IndexedTextDocument endnotes;
    IndexedTextDocument textBoxes;
    IndexedTextDocument footers;
    IndexedTextDocument headerTextBoxes;

    RandomAccessFile stateFile;
    RandomAccessFile logFile;
    /**
     * Once this is 2, setState ignores further changes and writeStateHeader stops writing.
     */
    int state = 0;
    /**
     * Selects log0.bin (0) or log1.bin (1) as the current log; saveCheckpoint sets it to 1 minus
     * its value.
     */
    int currentLogIndex;
    /**
     * Counts the undo groups applied: beginUndoGroup and redo add one, and undo subtracts one. It
     * is stored in each log record's trailer and in checkpoint markers.
     */
    int _documentVersion = 0;
    /**
     * Version at the last save. hasUnsavedChanges compares it with _documentVersion, and
     * beginUndoGroup sets it to -1 when a new edit reaches the same number after undos.
     */
    int savedVersion = 0;

    /**
     * Set by markRestartPending. The next endCommand clears it and takes a checkpoint on a
     * background thread instead of a plain log sync.
     */
    boolean restartPending;

    /**
     * Group opened by beginUndoGroup and pushed by endCommand; addUndoCommand needs it to be
     * non-null.
     */
    CombinedUndoCommand currentUndoCommand = null;
    UndoStack undoStack;

    private String savedPassword;
    private String password;
    ArrayList<DocumentListener> listeners = new ArrayList<DocumentListener>();
    volatile DocumentModel.UndoListener undoListener;
    /**
     * True while loadCheckpoint replays the log, so the replayed undo, redo and group calls don't
     * append or sync records.
     */
    private boolean replaying = false;

    ArrayList<ReplaceableImageSource> imageSources = new ArrayList<ReplaceableImageSource>();
    /**
     * Per-image acquire counts keyed by image index; its monitor also guards imageSources and
     * pendingReads.
     */
    SparseIntArray imageRefCounts = new SparseIntArray();
    /**
     * Total number of images acquired and not yet released, across all indexes; setImageSource
     * waits for it to reach 0.
     */
    int pendingReads = 0;
    private volatile Converter converter;
    private int secondaryTaskCount = 0;
    private int primaryTaskCount = 0;
    private ArrayList<DrawingLayout> graphics = new ArrayList<DrawingLayout>();
    private int maxGraphicsId = 0;
    private ArrayList<MathBox> mathObjects = new ArrayList<MathBox>();
    private boolean loadedFromCheckpoint;
    private DocumentOwner documentOwner;
    public StatusListener statusListener;
    /**
     * State file format version read by loadState; loadCheckpoint reads footers, header text
     * boxes, graphics and math objects only when it is above 0.
     */
    private int formatVersion;
    DocumentModelHelper helper;

    public DocumentModelImpl(TempFileManager tempFiles, DocumentOwner documentOwner, boolean forImport) throws IOException {
        this(tempFiles, documentOwner, forImport, true);
    }

    /**
     * Reopens the temp-file state when loadState succeeds. Otherwise it builds a fresh document: a
     * new state file, log0.bin as the current log and, unless importing, default fonts, styles and
     * subdocuments followed by a first checkpoint. Any IOException closes the files that were
     * opened, marks the model corrupted and is rethrown.
     */
    public DocumentModelImpl(TempFileManager tempFiles, DocumentOwner documentOwner, boolean forImport, boolean loadDefaultStyles) throws IOException {
        this.tempFiles = tempFiles;
        this.documentOwner = documentOwner;
        loadedFromCheckpoint = false;

        try {
            if (loadState(loadDefaultStyles)) {
                return;
            }

            currentUndoCommand = null;
            undoStack = new UndoStack();

            textDocument = new TextDocument(this, 0, forImport);

            stateFile = this.tempFiles.createFile("state.bin");
            // Room for the 4-byte active-slot index plus the two 1024-byte header slots that
            // writeStateHeader alternates between.
            stateFile.setLength(4 + 1024 * 2);
            // Marks slot 0 as active although no header has been written to it yet; the first
            // syncLog writes slot 1 and switches to it.
            stateFile.writeInt(0);
            stateFile.getFD().sync();

            creationTime = System.currentTimeMillis();

            currentLogIndex = 0;
            logFile = this.tempFiles.createFile(logFileName(currentLogIndex));
            // For an import, subdocument setup and the first checkpoint are skipped here.
            if (!forImport) {
                initializeDocuments(true);
                // This checkpoint goes to log1.bin, makes it current and deletes log0.bin.
                saveCheckpoint();
            }
        } catch (IOException e) {
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (IOException ee) {
                    // ignored
                }
                logFile = null;
            }
            if (stateFile != null) {
                try {
                    stateFile.close();
                } catch (IOException ee) {
                    // ignored
                }
                stateFile = null;
            }
            setState(2);
            throw e;
        }
    }

    /**
     * Returns the text document recorded in a group's view-state command, or null when there is no
     * group or the group has no such command.
     */
    private static ElementRangeSink documentOf(CombinedUndoCommand command) {
        if (command == null) {
            return null;
        }
        UndoViewStateCommand viewStateCommand = command.getCommand(UndoViewStateCommand.class);
        return viewStateCommand == null ? null : viewStateCommand._textDocument;
    }

    /**
     * Writes the header into the slot that is not active, then flips the 4-byte index at offset 0
     * to that slot and fsyncs, so an interrupted write leaves the previous slot active. The header
     * holds format 2, the current log index, the log's write position and the password, written as
     * an empty string when there is none. Example: with slot 0 active it writes at offset 4 + 1024
     * = 1028 and then stores 1 at offset 0.
     */
    private void writeStateHeader() throws IOException {
        // Skipped when there is no state file or once the model is corrupted.
        if (stateFile == null || state == 2) {
            return;
        }
        try {
            stateFile.seek(0);
            int lastActiveCheckpoint = stateFile.readInt();
            // Any value other than 0 or 1 means the state file is damaged.
            if (lastActiveCheckpoint != 0 && lastActiveCheckpoint != 1) {
                throw new IOException("Unexpected read!");
            }
            int checkpoint = 1 - lastActiveCheckpoint;
            stateFile.seek(4 + checkpoint * 1024);
            // state file format version
            stateFile.writeInt(2);
            stateFile.writeInt(currentLogIndex);
            stateFile.writeInt((int) logFile.getFilePointer());
            String stringPassword = password == null ? "" : password;
            stateFile.writeUTF(stringPassword);

            stateFile.seek(0);
            stateFile.writeInt(checkpoint);

            stateFile.getFD().sync();
        } catch (IOException e) {
            setState(2);
            throw e;
        }
    }

    /**
     * Fsyncs the log before writing the header, so the header's position only covers data already
     * on disk; does nothing during replay.
     */
    private void syncLog() throws IOException {
        if (replaying) {
            return;
        }
        FileDescriptor fd;
        try {
            fd = logFile.getFD();
            fd.sync();
        } catch (IOException e) {
            setState(2);
            throw e;
        }
        writeStateHeader();
    }

    /**
     * Syncs the log and writes the state header that points to its end, so the recovery state
     * holds every edit so far (before an export, or when the activity saves its state). A failure
     * marks the document corrupted (state 2), as syncLog does.
     */
    public void flush() {
        if (logFile == null) {
            return;
        }
        try {
            syncLog();
        } catch (IOException e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one record at the file pointer and reapplies it. Every record is a type, a size, a
     * body of that many bytes, then a 12-byte trailer of size, version and type. Replay reads the
     * leading type and size and skips the trailer, which leaves the pointer at the next record.
     */
    private void replayLogEntry() throws IOException {
        int type = logFile.readInt();

        if (type == 0) {
            // the size includes the 4-byte document index
            int size = logFile.readInt();
            int index = logFile.readInt();
            // Example: a stored size of 40 means 36 bytes of operation data after the index, which
            // fit in the 128-byte shared buffer.
            byte[] buf = bufferFor(size - 4);
            logFile.read(buf, 0, size - 4);
            logFile.skipBytes(12);

            TextDocument doc = documentForIndex(index);
            doc.executeRemoteCommand(buf, size - 4);
        } else if (type == 1) {
            int size = logFile.readInt();
            assert(size == 0);
            logFile.skipBytes(12);
            beginUndoGroup();
        } else if (type == 2) {
            int size = logFile.readInt();
            assert(size == 0);
            logFile.skipBytes(12);
            endCommand();
        } else if (type == 3) {
            int size = logFile.readInt();
            assert(size == 0);
            logFile.skipBytes(12);
            undo();
        } else if (type == 4) {
            int size = logFile.readInt();
            assert(size == 0);
            logFile.skipBytes(12);
            redo();
        } else if (type == 5) {
            int size = logFile.readInt();
            assert(size == 0);
            logFile.skipBytes(4);
            int version = logFile.readInt();
            logFile.skipBytes(4);
            while (version < _documentVersion) {
                undo();
            }
        } else if (type == 6) {
            ElementProperties prop = (ElementProperties) readLogObject(logFile);
            addList(prop);
        } else if (type == 7) {
            ElementProperties prop = (ElementProperties) readLogObject(logFile);
            setDocumentProperties(prop);
        } else if (type == 8) {
            Integer styleId = (Integer) readLogObject(logFile);
            addStyleRef(styleId);
        } else if (type == 9) {
            IImageSource imgSource = (IImageSource) readLogObject(logFile);
            addImageSource(imgSource);
        } else if (type == 10) {
            DrawingLayout drawingLayout = (DrawingLayout) readLogObject(logFile);
            addGraphicAndLog(drawingLayout);
        } else {
            throw new IOException("Bad log format.");
        }
    }

    /**
     * Rewinds the log before a new undo group that follows undos. Walking back from the end
     * through each record's trailer, it passes every record whose version is above
     * _documentVersion and stops at a checkpoint marker. The pointer is left at the end of the
     * last record kept, so the next writes overwrite the undone groups and their undo records.
     * Example: at version 3 after undoing groups 5 and 4, it passes both undo records and both
     * groups and stops at the end of group 3.
     */
    private void updateLogVersion() throws IOException {
        if (replaying) {
            return;
        }

        // walks back over the trailing size/version/type of each record
        long pointer = logFile.getFilePointer();
        logFile.seek(pointer - 12);
        int bodySize = logFile.readInt();
        int version = logFile.readInt();
        int type = logFile.readInt();
        while (version > _documentVersion && type != 5) {
            // Moves to the start of the record just read: 8 bytes of type and size, the body, and
            // its 12-byte trailer.
            pointer -= 8 + bodySize + 12;
            logFile.seek(pointer - 12);
            bodySize = logFile.readInt();
            version = logFile.readInt();
            type = logFile.readInt();
        }
        // Only a checkpoint marker can stop the walk with a higher version. Its version is
        // rewritten to the current one so that replay undoes back to it, and the pointer returns
        // to the marker's end.
        if (version > _documentVersion) {
            assert(type == 5);
            logFile.seek(pointer - 8);
            logFile.writeInt(_documentVersion);
            logFile.skipBytes(4);
        }
    }

    /**
     * True when password and savedPassword differ; two nulls count as equal.
     */
    private boolean isPasswordChanged() {
        if ((password == null && savedPassword == null)
                || (password != null && password.equals(savedPassword))) {
            return false;
        }
        return true;
    }

    /**
     * Serializes obj with Java serialization and appends it as a record of the given type. A
     * failure marks the model corrupted and is rethrown unchecked.
     */
    private void logObject(int type, Object obj) {
        if (replaying) {
            return;
        }

        ByteArrayOutputStream bytesBuf = new ByteArrayOutputStream();
        bytesBuf.reset();
        ObjectOutputStream infoBuf;
        try {
            infoBuf = new ObjectOutputStream(bytesBuf);
            infoBuf.writeObject(obj);
            infoBuf.flush();
            infoBuf.close();
            writeLogEntry(type, bytesBuf.toByteArray(), bytesBuf.size());
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a record body written by logObject and skips its trailer; an unknown class or a null
     * object yields an IOException.
     */
    private Object readLogObject(RandomAccessFile in) throws IOException {
        int size = in.readInt();
        byte[] buf = bufferFor(size);
        in.read(buf, 0, size);
        in.skipBytes(12);
        ByteArrayInputStream bytesStream = new ByteArrayInputStream(buf, 0, size);
        Object o = null;
        ObjectInputStream inputStream = new ObjectInputStream(bytesStream);
        try {
            o = inputStream.readObject();
        } catch (ClassNotFoundException e) {
            // ignore
        } finally {
            inputStream.close();
        }
        if (o == null) {
            throw new IOException("Bad log format.");
        }
        return o;
    }

    /**
     * Returns the shared 128-byte buffer when it is large enough, otherwise a new array of exactly
     * size bytes.
     */
    private byte[] bufferFor(int size) {
        if (size <= smallBuffer.length) {
            return smallBuffer;
        }
        return new byte[size];
    }

    /**
     * Maps a record's document index to its text document: 0 main text, 1 headers, 2 comments, 3
     * footnotes, 4 endnotes, 5 text boxes, 6 footers, 7 header text boxes. These match the indexes
     * the lazy getters pass; any other index gives null.
     */
    private TextDocument documentForIndex(int index) {
        TextDocument doc;
        if (index == 0) {
            doc = textDocument;
        } else if (index == 3) {
            doc = footnotes;
        } else if (index == 1) {
            doc = headers;
        } else if (index == 2) {
            doc = comments;
        } else if (index == 4) {
            doc = endnotes;
        } else if (index == 5) {
            doc = textBoxes;
        } else if (index == 6) {
            doc = footers;
        } else if (index == 7) {
            doc = headerTextBoxes;
        } else {
            doc = null;
        }
        return doc;
    }

    /**
     * Restores the model from the checkpoint at the start of the current log, in the order
     * saveCheckpoint wrote it, then replays records up to lastLogPosition. It returns false on a
     * stream-format or other non-I/O failure so the caller can start a new document. A plain
     * IOException marks the model corrupted and is rethrown.
     */
    private boolean loadCheckpoint(int lastLogPosition) throws IOException {
        try {
            replaying = true;

            logFile.seek(0);
            FileInputStream fis = new FileInputStream(logFile.getFD());
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(bis);

            creationTime = ois.readLong();
            _documentVersion = ois.readInt();
            savedVersion = ois.readInt();
            documentProperties = (ElementProperties) ois.readObject();
            fontsList = (FontsList) ois.readObject();
            elementPropertiesList = (ArrayList<ElementProperties>) ois.readObject();
            styles = (Styles) ois.readObject();
            textDocument = (TextDocument) ois.readObject();
            // Deserialized documents are reattached to this model; the subdocuments may be null
            // when they were never created.
            textDocument.attach(this);
            footnotes = (IndexedTextDocument) ois.readObject();
            if (footnotes != null) {
                footnotes.attach(this);
            }
            headers = (IndexedTextDocument) ois.readObject();
            if (headers != null) {
                headers.attach(this);
            }
            comments = (IndexedTextDocument) ois.readObject();
            if (comments != null) {
                comments.attach(this);
            }
            endnotes = (IndexedTextDocument) ois.readObject();
            if (endnotes != null) {
                endnotes.attach(this);
            }
            textBoxes = (IndexedTextDocument) ois.readObject();
            if (textBoxes != null) {
                textBoxes.attach(this);
            }
            // formatVersion comes from the state header that loadState has just read.
            if (formatVersion > 0) {
                footers = (IndexedTextDocument) ois.readObject();
                if (footers != null) {
                    footers.attach(this);
                }
                headerTextBoxes = (IndexedTextDocument) ois.readObject();
                if (headerTextBoxes != null) {
                    headerTextBoxes.attach(this);
                }
                graphics = (ArrayList<DrawingLayout>) ois.readObject();
                mathObjects = (ArrayList<MathBox>) ois.readObject();
            }
            // The checkpoint stores the saved password while the state header holds the current
            // one; an empty string means none.
            String stringPassword = ois.readUTF();
            savedPassword = stringPassword;
            if (savedPassword != null && savedPassword.length() == 0) {
                savedPassword = null;
            }

            imageSources = (ArrayList<ReplaceableImageSource>) ois.readObject();
            // Reference counts are not stored in the checkpoint, so each restored image starts at
            // 0.
            for (int i = 0; i < imageSources.size(); i++) {
                imageRefCounts.append(i, 0);
            }
            converter = (Converter) ois.readObject();
            undoStack = (UndoStack) ois.readObject();

            // The buffered stream has read ahead of what was consumed, so the end of the
            // checkpoint is the file length minus the bytes it still reports as available.
            long pos = logFile.length() - bis.available();
            // The streams are left open: they share the log's descriptor, and closing them would
            // close the log (as in saveCheckpoint).
            logFile.seek(pos);

            // Bytes beyond the position recorded in the header are not replayed.
            while (logFile.getFilePointer() < lastLogPosition) {
                replayLogEntry();
            }

            assert(logFile.getFilePointer() == lastLogPosition);
            return true;
        } catch (ObjectStreamException e) {
            e.printStackTrace();
        } catch (IOException e) {
            setState(2);
            throw e;
        } catch (Exception e) {
            // ignored
        } finally {
            replaying = false;
        }
        return false;
    }

    private String logFileName(int index) {
        return index == 0 ? "log0.bin" : "log1.bin";
    }

    public int getImageSourceCount() {
        return imageSources.size();
    }

    /**
     * Keeps maxGraphicsId at the highest z-order seen and returns the graphic's position in the
     * list.
     */
    public int addGraphic(DrawingLayout graphic) {
        maxGraphicsId = Math.max(maxGraphicsId, graphic.getZOrder());
        graphics.add(graphic);
        return graphics.size() - 1;
    }

    public int addMathObject(MathBox box) {
        mathObjects.add(box);
        return mathObjects.size() - 1;
    }

    @Override
    public void setImageSource(int index, IImageSource imageSource) {
        // Waits until no image source is held through acquireImageSource; the notifyAll in
        // releaseImageSource wakes it to check again.
        synchronized (imageRefCounts) {
            while (pendingReads != 0) {
                try {
                    imageRefCounts.wait();
                } catch (InterruptedException e) {
                    // ignored
                }
            }
            imageSources.get(index).setSource(imageSource);
        }
    }

    /**
     * Asks for the password only when one is set: a null answer cancels, and a different string is
     * rejected.
     */
    public void checkPassword(PasswordProvider callbacks) throws CanceledException {
        if (password != null) {
            String stringPassword = callbacks.requestPassword();
            if (stringPassword == null) {
                throw new CanceledException();
            }
            if (!stringPassword.equals(password)) {
                throw new PasswordInvalidException();
            }
        }
    }

    @Override
    public void replaceGraphic(DrawingLayout oldGraphic, DrawingLayout newGraphic) {
        // Replaces in place, so the indexes returned by addGraphic stay valid for the other
        // graphics.
        int index = graphics.indexOf(oldGraphic);

        if (index != -1) {
            graphics.remove(index);
            graphics.add(index, newGraphic);
        } else {
            assert(false);
        }
    }

    void setFontsList(FontsList fontsList) {
        this.fontsList = fontsList;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setUndoListener(DocumentModel.UndoListener undoListener) {
        // Opens an undo group before registering the listener; canUndo reports true while a
        // listener is set.
        beginUndoGroup();
        this.undoListener = undoListener;
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    @Override
    public int addFontProperties(ElementProperties properties) {
        return fontsList.addFontProperties(properties);
    }

    public void setDocumentProperties(ElementProperties properties) {
        documentProperties = properties;

        logObject(7, properties);
    }

    @Override
    public int addList(ElementProperties properties) {
        // Runs the command now and records it in the open undo group, which must exist. The
        // returned index is the last entry of elementPropertiesList after the command has run.
        CreateListUndoCommand command = new CreateListUndoCommand(textDocument, properties);
        command.redo();
        addUndoCommand(command);

        logObject(6, properties);
        return elementPropertiesList.size() - 1;
    }

    public void resetFonts() {
        fontsList.addDefaultFonts();
    }

    public void refreshStyles() {
        styles.loadDefaultStyles(this, getHelper());
    }

    @Override
    public DocumentOwner getDocumentOwner() {
        return documentOwner;
    }

    @Override
    public DocumentStore getAssetSource() {
        return documentOwner;
    }

    /**
     * Returns the position among all bookmarks, counting those without properties, of the first
     * one whose property 400 equals name, or -1 if none does.
     */
    @Override
    public int findBookmarkId(String name) {
        int index = 0;
        for (RangesTree.Range<ElementProperties> bookmark : textDocument.getBookmarks()) {
            ElementProperties properties = bookmark.getProperties();
            if (properties != null && name.equals(properties.getStringProperty(400, null))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public String getSavedPassword() {
        return savedPassword;
    }

    @Override
    public TempFileManager getTempFiles() {
        return tempFiles;
    }

    @Override
    public int getMaxGraphicsId() {
        return maxGraphicsId;
    }

    @Override
    public ArrayList<DrawingLayout> getGraphics() {
        return graphics;
    }

    @Override
    public int getDocumentVersion() {
        return _documentVersion;
    }

    @Override
    public boolean isStateNormal() {
        return state == 0;
    }

    @Override
    public Styles getStyles() {
        return styles;
    }

    @Override
    public Styles getSynchronizedStyles() {
        // Takes the same lock that the background load in updateStyles holds, so this waits for
        // that load to finish.
        synchronized (synchronizedStyles) {
            return synchronizedStyles;
        }
    }

    @Override
    public ElementRangeSink getTextDocument() {
        return textDocument;
    }

    /**
     * Each of these getters creates its subdocument on first use with a fixed index; a creation
     * failure marks the model corrupted and is rethrown unchecked.
     */
    @Override
    public DocumentHost getEndnotes() {
        if (endnotes == null) {
            try {
                endnotes = new IndexedTextDocument(this, 4);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return endnotes;
    }

    @Override
    public DocumentHost getComments() {
        if (comments == null) {
            try {
                comments = new IndexedTextDocument(this, 2);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return comments;
    }

    @Override
    public DocumentHost getFootnotes() {
        if (footnotes == null) {
            try {
                footnotes = new IndexedTextDocument(this, 3);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return footnotes;
    }

    @Override
    public DocumentHost getHeaders() {
        if (headers == null) {
            try {
                headers = new IndexedTextDocument(this, 1);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return headers;
    }

    @Override
    public DocumentHost getFooters() {
        if (footers == null) {
            try {
                footers = new IndexedTextDocument(this, 6);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return footers;
    }

    @Override
    public DocumentHost getHeaderTextBoxes() {
        if (headerTextBoxes == null) {
            try {
                headerTextBoxes = new IndexedTextDocument(this, 7);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return headerTextBoxes;
    }

    @Override
    public DocumentHost getTextBoxes() {
        if (textBoxes == null) {
            try {
                textBoxes = new IndexedTextDocument(this, 5);
            } catch (IOException e) {
                setState(2);
                throw new RuntimeException(e);
            }
        }
        return textBoxes;
    }

    @Override
    public void notifyBeforeChangeListeners() {
        notifyBeforeChange();
    }

    @Override
    public void notifyAfterChangeListeners() {
        notifyAfterChange();
    }

    @Override
    public ElementProperties getDocumentProperties() {
        return documentProperties;
    }

    @Override
    public int getFontCount() {
        return fontsList.getSize();
    }

    @Override
    public String[] getFontNames() {
        return fontsList.getFontNames();
    }

    @Override
    public int getElementPropertiesCount() {
        return elementPropertiesList.size();
    }

    /**
     * Calls onRelease only while an undo group is open, and drops the listener either way.
     */
    @Override
    public void releaseUndoListener() {
        if (undoListener != null && currentUndoCommand != null) {
            undoListener.onRelease();
        }
        undoListener = null;
    }

    @Override
    public boolean isStateRecovering() {
        return state == 1;
    }

    /**
     * Bit 1 is set while any primary task runs and bit 2 while any secondary task runs; beginTask
     * and endTask keep the counters.
     */
    @Override
    public synchronized int getRunningTaskFlags() {
        int flags = 0;
        if (secondaryTaskCount > 0) {
            flags |= 2;
        }
        if (primaryTaskCount > 0) {
            flags |= 1;
        }
        return flags;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public DocumentModelHelper getHelper() {
        if (helper == null) {
            helper = new DocumentModelHelper(this);
        }
        return helper;
    }

    public boolean isLoadedFromCheckpoint() {
        return loadedFromCheckpoint;
    }

    /**
     * State 0 until the editor or the clipboard opener marks the document loaded with state 1
     * (2 marks it corrupted).
     */
    public boolean isStateLoading() {
        return state == 0;
    }

    public int getState() {
        return state;
    }

    /**
     * Counts a primary task before the thread starts, so the flag shows at once. A failed
     * checkpoint marks the model corrupted, and the task is ended either way.
     */
    void startAsyncSave() {
        beginTask(1);
        new Thread() {
            public void run() {
                try {
                    saveCheckpoint();
                } catch (Throwable e) {
                    setState(2);
                }
                endTask(1);
            }
        }.start();
    }

    /**
     * Writes the whole model as a Java-serialized snapshot to the start of the other log file and
     * appends a checkpoint marker. It then makes that file the current log and syncs, which points
     * the state header at it; only after that is the old log closed and deleted. Until the header
     * switches, the old log and header stay valid. On failure the new file is closed if it never
     * became current, and the model is marked corrupted.
     */
    void saveCheckpoint() throws IOException {
        long _time0 = 0;
        if (DebugFlags.DEBUG) {
            Log.v("WordDocument", "saveCheckpointState");
            _time0 = System.currentTimeMillis();
        }

        RandomAccessFile newLogFile = null;
        try {
            System.gc();

            int newLogIndex = 1 - currentLogIndex;
            newLogFile = tempFiles.createFile(logFileName(newLogIndex));
            newLogFile.setLength(0);

            FileOutputStream fos = new FileOutputStream(newLogFile.getFD());
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeLong(creationTime);
            oos.writeInt(_documentVersion);
            oos.writeInt(savedVersion);
            oos.writeObject(documentProperties);
            oos.writeObject(fontsList);
            oos.writeObject(elementPropertiesList);
            oos.writeObject(styles);
            oos.writeObject(textDocument);
            oos.writeObject(footnotes);
            oos.writeObject(headers);
            oos.writeObject(comments);
            oos.writeObject(endnotes);
            oos.writeObject(textBoxes);
            oos.writeObject(footers);
            oos.writeObject(headerTextBoxes);
            oos.writeObject(graphics);
            oos.writeObject(mathObjects);
            String stringPassword = savedPassword == null ? "" : savedPassword;
            oos.writeUTF(stringPassword);
            oos.writeObject(imageSources);
            oos.writeObject(converter);
            oos.writeObject(undoStack);
            // The streams share the log file's descriptor: flushed, not closed, so the log stays open.
            oos.flush();

            // The object stream wrote through the same descriptor, so the pointer is moved past
            // its bytes before the marker is written.
            newLogFile.seek(newLogFile.length());
            // Checkpoint marker: type 5 with an empty body, then a trailer of size 0, the current
            // version and type 5, 20 bytes in all.
            newLogFile.writeInt(5);
            newLogFile.writeInt(0);
            newLogFile.writeInt(0);
            newLogFile.writeInt(_documentVersion);
            newLogFile.writeInt(5);

            RandomAccessFile oldLogFile = logFile;
            int oldLogIndex = currentLogIndex;
            logFile = newLogFile;
            currentLogIndex = newLogIndex;

            syncLog();
            oldLogFile.close();
            tempFiles.deleteFile(logFileName(oldLogIndex));
        } catch (IOException e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
            // Closes the new file only if the swap had not happened; after the swap it is the
            // current log.
            if (newLogFile != null && newLogFile != logFile) {
                try {
                    newLogFile.close();
                } catch (IOException ee) {
                    // ignored
                }
            }
            setState(2);
            throw e;
        }
        if (DebugFlags.DEBUG) {
            long _time1 = System.currentTimeMillis();
            Log.v("WordDocument", "end of saveCheckpointState for " + (_time1 - _time0) / 1000 + "sec");
        }
    }

    protected void notifyBeforeChange() {
        for (DocumentListener listener : listeners) {
            listener.onBeforeChange();
        }
    }

    protected void notifyAfterChange() {
        for (DocumentListener listener : listeners) {
            listener.onAfterChange();
        }
    }

    int getFontCountInternal() {
        return fontsList.getSize();
    }

    void markRestartPending() {
        restartPending = true;
    }

    /**
     * Counts as unsaved when the version has moved since the last save or the password differs
     * from the saved one.
     */
    public boolean hasUnsavedChanges() {
        return _documentVersion != savedVersion || isPasswordChanged();
    }

    /**
     * Records the current version and password as saved, then checkpoints so that the recovery
     * state carries them.
     */
    public void markSaved() throws IOException {
        savedVersion = _documentVersion;
        savedPassword = password;
        saveCheckpoint();
    }

    public Converter getConverter() {
        return converter;
    }

    public int getGraphicsCount() {
        return graphics.size();
    }

    /**
     * Prefers the open group, otherwise the group on top of the undo stack.
     */
    public ElementRangeSink getCurrentUndoDocument() {
        return documentOf(currentUndoCommand != null ? currentUndoCommand : (CombinedUndoCommand) undoStack.peekUndo());
    }

    public ElementRangeSink getRedoDocument() {
        return documentOf((CombinedUndoCommand) undoStack.peekRedo());
    }

    int addElementProperties(ElementProperties properties) {
        elementPropertiesList.add(properties);
        return elementPropertiesList.size() - 1;
    }

    /**
     * Appends a text-operation record whose body is docIndex followed by the data. Example: 36
     * data bytes make a 60-byte record: 4 type, 4 size, 4 index, 36 data, 12 trailer.
     */
    public void writeLogRecord(int docIndex, byte[] record, int size) throws IOException {
        if (replaying) {
            return;
        }

        // text operation record; the size covers the document index and the data
        try {
            logFile.writeInt(0);
            logFile.writeInt(size + 4);
            logFile.writeInt(docIndex);
            logFile.write(record, 0, size);
            logFile.writeInt(size + 4);
            logFile.writeInt(_documentVersion);
            logFile.writeInt(0);
        } catch (IOException e) {
            setState(2);
            throw e;
        }
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    void setStyles(Styles styles) {
        this.styles = styles;
    }

    /**
     * Logs the graphic before adding it; replay calls this method again with logging off.
     */
    @Override
    public int addGraphicAndLog(DrawingLayout graphic) {
        logObject(10, graphic);

        return addGraphic(graphic);
    }

    /**
     * Writes the type, the size, the body and a trailer of size, version and type; the trailer
     * lets updateLogVersion walk the log backwards. A record with no body is 20 bytes.
     */
    protected void writeLogEntry(int type, byte[] record, int size) throws IOException {
        if (replaying) {
            return;
        }

        try {
            logFile.writeInt(type);
            logFile.writeInt(size);
            if (size > 0) {
                logFile.write(record, 0, size);
            }
            logFile.writeInt(size);
            logFile.writeInt(_documentVersion);
            logFile.writeInt(type);
        } catch (IOException e) {
            setState(2);
            throw e;
        }
    }

    /**
     * Adds to the group opened by beginUndoGroup; with no open group, currentUndoCommand is null.
     */
    public void addUndoCommand(UndoCommand command) {
        currentUndoCommand.add(command);
    }

    /**
     * Subdocuments are created through their getters first, because the initNewline calls below
     * use the fields directly.
     */
    public void initializeDocuments(boolean loadDefaultStyles) {
        fontsList.addDefaultFonts();
        if (loadDefaultStyles) {
            refreshStyles();
        }
        styles.ensureDefaults(this);

        getFootnotes();
        getHeaders();
        getComments();
        getEndnotes();
        getTextBoxes();
        getFooters();
        getHeaderTextBoxes();

        footnotes.initNewline();
        headers.initNewline();
        comments.initNewline();
        endnotes.initNewline();
        textBoxes.initNewline();
        footers.initNewline();
        headerTextBoxes.initNewline();
    }

    /**
     * Reopens a document from state.bin, whose active slot gives the current log, the position to
     * replay to and the password. Returns false when there is no state file, no log, or the
     * checkpoint fails to load, in the last case after resetting the fields so a new document can
     * be built. A format below 2 deletes the state file and throws OldStateFileException.
     */
    public boolean loadState(boolean loadDefaultStyles) throws IOException {
        stateFile = tempFiles.openFile("state.bin");
        if (stateFile == null) {
            return false;
        }
        if (loadDefaultStyles) {
            // Built-in table styles are loaded synchronously here, before the checkpoint is read.
            updateStyles(false);
        }
        stateFile.seek(0);
        int lastActiveCheckpoint = stateFile.readInt();
        if (lastActiveCheckpoint != 0 && lastActiveCheckpoint != 1) {
            throw new IOException("Unexpected read!");
        }
        stateFile.seek(4 + lastActiveCheckpoint * 1024);
        int loadedFormatVersion = formatVersion = stateFile.readInt();
        if (loadedFormatVersion < 2) {
            stateFile.close();
            tempFiles.deleteFile("state.bin");
            stateFile = null;
            throw new OldStateFileException();
        }
        currentLogIndex = stateFile.readInt();
        int lastLogPosition = stateFile.readInt();
        String stringPassword = stateFile.readUTF();
        password = stringPassword;
        if (password != null && password.length() == 0) {
            password = null;
        }

        logFile = tempFiles.openFile(logFileName(currentLogIndex));
        if (logFile == null) {
            stateFile.close();
            stateFile = null;
            return false;
        }

        // A failed load resets the passwords, versions, fonts, styles, subdocuments, graphics,
        // images and converter to the values a new document starts with.
        if (!loadCheckpoint(lastLogPosition)) {
            logFile.close();
            logFile = null;
            stateFile.close();
            stateFile = null;
            password = null;
            savedPassword = null;
            _documentVersion = 0;
            savedVersion = 0;
            documentProperties = null;
            fontsList = new FontsList();
            elementPropertiesList = new ArrayList<ElementProperties>();
            styles = new Styles();
            footnotes = null;
            headers = null;
            comments = null;
            endnotes = null;
            textBoxes = null;
            footers = null;
            headerTextBoxes = null;
            graphics = new ArrayList<DrawingLayout>();
            maxGraphicsId = 0;
            mathObjects = new ArrayList<MathBox>();
            imageSources = new ArrayList<ReplaceableImageSource>();
            imageRefCounts.clear();
            converter = null;
            return false;
        }

        loadedFromCheckpoint = true;
        return true;
    }

    /**
     * Loads built-in table styles into synchronizedStyles, on a new thread that holds its lock
     * when asyncUpdate is set. Exceptions raised on the calling thread are only printed in debug
     * builds.
     */
    public void updateStyles(boolean asyncUpdate) {
        try {
            if (asyncUpdate) {
                new Thread() {
                    public void run() {
                        synchronized (synchronizedStyles) {
                            synchronizedStyles.loadBuiltInTableStyles(DocumentModelImpl.this);
                        }
                    }
                }.start();
            } else {
                synchronizedStyles.loadBuiltInTableStyles(this);
            }
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    void setElementProperties(int index, ElementProperties properties) {
        elementPropertiesList.set(index, properties);
    }

    /**
     * Logs the source before storing it, so replay adds it again at the next index; each new image
     * starts with a count of 0.
     */
    @Override
    public int addImageSource(IImageSource imageSource) {
        logObject(9, imageSource);

        synchronized (imageRefCounts) {
            int index = imageSources.size();

            imageSources.add(new ReplaceableImageSource(imageSource));
            imageRefCounts.append(index, 0);

            return index;
        }
    }

    /**
     * Like addImageSource but without a log record, so replay does not recreate it.
     */
    public int addImageSourceUnlogged(IImageSource imageSource) {
        synchronized (imageRefCounts) {
            int index = imageSources.size();

            imageSources.add(new ReplaceableImageSource(imageSource));
            imageRefCounts.append(index, 0);

            return index;
        }
    }

    /**
     * Stores the new password in the state header at once; the checkpoint keeps the saved password
     * until markSaved.
     */
    public void setPassword(String password) throws IOException {
        this.password = password;
        writeStateHeader();
    }

    @Override
    public int indexOfFontName(String name) {
        return fontsList.indexOfFontName(name);
    }

    /**
     * Sets both passwords, so the password does not count as changed.
     */
    void setSavedPassword(String _savedPassword) {
        password = _savedPassword;
        savedPassword = _savedPassword;
    }

    @Override
    public ElementProperties getFontProperties(int index) {
        return fontsList.getFontProperties(index);
    }

    @Override
    public String getFontNameAt(int index) {
        return fontsList.getFontNameAt(index);
    }

    /**
     * An out-of-range index, including a negative one, yields ListProperties.defaultList instead
     * of failing.
     */
    @Override
    public ElementProperties getElementProperties(int index) {
        if (index < 0 || index >= elementPropertiesList.size()) {
            return ListProperties.defaultList;
        }
        return elementPropertiesList.get(index);
    }

    /**
     * Counts one hold on the image and one pending read. Each call must be matched by
     * releaseImageSource, or setImageSource keeps waiting.
     */
    @Override
    public IImageSource acquireImageSource(int index) {
        synchronized (imageRefCounts) {
            int refCount = imageRefCounts.get(index);
            imageRefCounts.put(index, refCount + 1);
            pendingReads++;
        }

        return imageSources.get(index);
    }

    @Override
    public void releaseImageSource(int index) {
        synchronized (imageRefCounts) {
            int refCount = imageRefCounts.get(index);
            imageRefCounts.put(index, refCount - 1);
            pendingReads--;
            imageRefCounts.notifyAll();
        }
    }

    /**
     * taskKind is a bit mask: 1 counts a primary task, 2 a secondary one and 3 both; the listener
     * then gets the new flags.
     */
    @Override
    public synchronized void beginTask(int taskKind) {
        if ((taskKind & 2) != 0) {
            secondaryTaskCount++;
        }
        if ((taskKind & 1) != 0) {
            primaryTaskCount++;
        }
        if (statusListener != null) {
            statusListener.onStateChanged(getRunningTaskFlags());
        }
    }

    @Override
    public synchronized void endTask(int taskKind) {
        if ((taskKind & 2) != 0) {
            secondaryTaskCount--;
        }
        if ((taskKind & 1) != 0) {
            primaryTaskCount--;
        }
        if (statusListener != null) {
            statusListener.onStateChanged(getRunningTaskFlags());
        }
    }

    @Override
    public DrawingLayout getGraphic(int index) {
        assert(index >= 0 && index < graphics.size());

        return graphics.get(index);
    }

    @Override
    public MathBox getMathObject(int index) {
        if (index < 0 || index >= mathObjects.size()) {
            assert(false);
            return null;
        }

        return mathObjects.get(index);
    }

    /**
     * Links the style chain from the synchronized style set into the document through an undo
     * command in the open group, then logs the reference. Returns the index of the style with the
     * same name in the document styles.
     */
    @Override
    public int addStyleRef(int ref) {
        String name = getSynchronizedStyles().getStyle(ref).getName();

        AddStyleCommand command = new AddStyleCommand();
        command.linkStyleChain(this, ref);
        addUndoCommand(command);

        logObject(8, ref);

        return getStyles().indexOfStyle(name);
    }

    /**
     * closeAction 1 checkpoints first, and 0 deletes the current log and the state file after
     * closing; other values only close.
     */
    public void close(int closeAction) throws IOException {
        undoListener = null;
        // 1: save a checkpoint before closing, 0: delete the temp files
        if (closeAction == 1) {
            saveCheckpoint();
        }
        stateFile.close();

        logFile.close();
        undoStack.clear();
        textDocument.close();
        if (footnotes != null) {
            footnotes.close();
        }
        if (headers != null) {
            headers.close();
        }
        if (comments != null) {
            comments.close();
        }
        if (endnotes != null) {
            endnotes.close();
        }
        if (textBoxes != null) {
            textBoxes.close();
        }
        if (footers != null) {
            footers.close();
        }
        if (headerTextBoxes != null) {
            headerTextBoxes.close();
        }
        if (converter != null) {
            converter.close();
        }

        if (closeAction == 0) {
            tempFiles.deleteFile(logFileName(currentLogIndex));
            tempFiles.deleteFile("state.bin");
        }

        listeners.clear();
        converter = null;
    }

    /**
     * Corrupted (2) is final; leaving state 0 notifies the listeners of each text document that
     * exists.
     */
    public synchronized void setState(int newState) {
        if (state == 2) {
            return;
        }
        int oldState = state;
        state = newState;
        if (oldState != state && oldState == 0) {
            if (textDocument != null) {
                textDocument.notifyListeners();
            }
            if (footnotes != null) {
                footnotes.notifyListeners();
            }
            if (headers != null) {
                headers.notifyListeners();
            }
            if (comments != null) {
                comments.notifyListeners();
            }
            if (endnotes != null) {
                endnotes.notifyListeners();
            }
            if (textBoxes != null) {
                textBoxes.notifyListeners();
            }
            if (footers != null) {
                footers.notifyListeners();
            }
            if (headerTextBoxes != null) {
                headerTextBoxes.notifyListeners();
            }
        }
    }

    void setFontCount(int fontCount) {
        fontsList.setSize(fontCount);
    }

    void setElementPropertiesList(ArrayList<ElementProperties> elementPropertiesList) {
        this.elementPropertiesList = elementPropertiesList;
    }

    /**
     * The undo record is logged with the version before the decrement, then the group is undone
     * and the log synced.
     */
    @Override
    public void undo() {
        assert(canUndo());

        releaseUndoListener();
        try {
            writeLogEntry(3, null, 0);
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }

        notifyBeforeChange();
        undoStack.undo();
        _documentVersion--;
        notifyAfterChange();

        try {
            syncLog();
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike undo, the group is reapplied first and the redo record carries the version after the
     * increment, so both records carry the version of the group concerned.
     */
    public void redo() {
        assert(canRedo());

        notifyBeforeChange();
        undoStack.redo();
        _documentVersion++;
        notifyAfterChange();
        try {
            writeLogEntry(4, null, 0);
            syncLog();
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean canUndo() {
        return undoListener != null || undoStack.canUndo();
    }

    @Override
    public boolean canRedo() {
        return undoStack.canRedo();
    }

    /**
     * Opens a new undo group. It rewinds any undone records from the log and syncs the shorter
     * header if the end moved, drops the redo history, bumps the version and logs a group-begin
     * record.
     */
    @Override
    public void beginUndoGroup() {
        releaseUndoListener();
        assert(currentUndoCommand == null);

        try {
            long logEnd = logFile.getFilePointer();
            updateLogVersion();
            if (logFile.getFilePointer() != logEnd) {
                syncLog();
            }
            undoStack.clearRedo();
            _documentVersion++;
            // Example: saved at 5 and undone to 4, a new edit reaches 5 with different content, so
            // savedVersion becomes -1 and the document still counts as changed.
            if (_documentVersion == savedVersion) {
                savedVersion = -1;
            }

            currentUndoCommand = new CombinedUndoCommand();
            writeLogEntry(1, null, 0);
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
        notifyBeforeChange();
    }

    @Override
    public boolean isInUndoGroup() {
        return currentUndoCommand != null;
    }

    /**
     * Closes the open group: pushes it, logs a group-end record and notifies listeners, then
     * either syncs or, when a restart is pending, checkpoints on a background thread.
     */
    @Override
    public void endCommand() {
        assert(currentUndoCommand != null);

        undoStack.push(currentUndoCommand);
        currentUndoCommand = null;
        try {
            writeLogEntry(2, null, 0);
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
        notifyAfterChange();
        try {
            if (restartPending) {
                restartPending = false;
                startAsyncSave();
            } else {
                syncLog();
            }
        } catch (IOException e) {
            setState(2);
            throw new RuntimeException(e);
        }
    }

    /**
     * Receives the value of getRunningTaskFlags whenever a task begins or ends.
     */
    public interface StatusListener {
        void onStateChanged(int newState);
    }
}

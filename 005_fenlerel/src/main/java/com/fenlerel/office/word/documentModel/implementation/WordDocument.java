/*
 * Holds an editable word-processing document model and keeps it restorable from temporary files
 * through a write-ahead log. Each edit runs as a transaction between startTransaction and
 * endTransaction. Its changes collect in a CombinedUndoCommand for the undo stack, while records
 * describing them are appended to the current log file; the log is synced, and then the small
 * state file is pointed at the log's new end. A checkpoint serializes the whole model into the
 * other of two log files. On construction, loadState deserializes that snapshot and replays the
 * records after it with logging suppressed. The class also holds fonts, list properties, styles,
 * graphic and math elements, reference-counted image sources, password state and busy counters.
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
import com.fenlerel.office.word.convert.doc.DocImporter;
import com.fenlerel.office.word.documentModel.AssetOpener;
import com.fenlerel.office.word.documentModel.DocumentLayoutListener;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentModelListener;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;
import com.fenlerel.office.word.documentModel.exceptions.OldStateFileException;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Log records address text documents by index: main 0, header 1, comment 2, footnote 3, endnote 4,
 * textbox 5, frame 6, aux 7.
 */
public class WordDocument implements DocumentModel
{
  /**
   * Set by markCheckpointPending; the next endTransaction clears it and starts a background
   * checkpoint instead of only syncing the log.
   */
  boolean checkpointPending;
  /**
   * Raised by each startTransaction and redo and lowered by each undo; it is written into every
   * log record trailer and into the snapshot.
   */
  int _documentVersion = 0;
  /**
   * Version at the last commitCheckpoint, or -1 once a new edit has reused that number, so that
   * hasUnsavedChanges compares unequal.
   */
  int savedVersion = 0;
  /**
   * Non-null only between startTransaction and endTransaction; addCommand appends to it.
   */
  CombinedUndoCommand currentCommand = null;
  TextDocument mainText;
  /**
   * The seven secondary text documents are created lazily by their getters and stay null until
   * then, or when the snapshot held null.
   */
  IndexedTextDocument footnoteText;
  IndexedTextDocument headerText;
  IndexedTextDocument commentText;
  IndexedTextDocument endnoteText;
  IndexedTextDocument textboxText;
  IndexedTextDocument frameText;
  IndexedTextDocument auxText;
  FontsList fonts = new FontsList();
  /**
   * password is the current one, written into the state-file slot; savedPassword is the one at the
   * last commit, written inside the snapshot.
   */
  private String password;
  private String savedPassword;
  public StateListener stateListener;
  /**
   * Set only by startTransactionWithListener; cleared by clearModelListenerIfNeeded, which
   * startTransaction and undo call, and by closeDocument.
   */
  volatile DocumentModel.DocumentModelListenerAdapter modelListener;
  /**
   * Shared read buffer that bufferFor hands out for payloads of up to 128 bytes.
   */
  private final byte[] smallBuffer = new byte[128];
  private volatile Converter outputSink;
  /**
   * Counters behind the two bits of getBusyState: busyFlag2Count drives bit 0x2 and busyFlag1Count
   * drives bit 0x1.
   */
  private int busyFlag2Count = 0;
  private int busyFlag1Count = 0;
  ElementProperties documentProperties;
  private Styles styles = new Styles();
  /**
   * Built-in table styles filled by loadTableStyles and read by importBackgroundStyle; the object
   * doubles as its own lock.
   */
  private Styles backgroundStyles = new Styles();
  UndoStack undoStack;
  /**
   * stateFile is state.bin; logFile is log0.bin or log1.bin, as chosen by logIndex.
   */
  RandomAccessFile stateFile;
  RandomAccessFile logFile;
  /**
   * Set when a fresh document is built and carried through each snapshot.
   */
  long creationTime;
  int logIndex;
  protected ArrayList<ElementProperties> listPropertiesList = new ArrayList<>();
  DocumentBuilderImpl builder;
  /**
   * Delegates with withTableStyles set, so a restore loads built-in table styles before replaying
   * the log.
   */
  public WordDocument(TempFileManager tempFiles, AssetOpener assetOpener, boolean skipInitialization)
  {
    this(tempFiles, assetOpener, skipInitialization, true);
  }

  public WordDocument(TempFileManager tempFiles, AssetOpener assetOpener, boolean skipInitialization, boolean withTableStyles)
  {
    this.tempFiles = tempFiles;
    this.assetOpener = assetOpener;
    this.loadedFromState = false;
    try
    {
      // loadState returns false when there is no state.bin, its log file is gone, or the snapshot
      // cannot be deserialized; only then is a new empty document built.
      if (!loadState(withTableStyles))
      {
        // Every field is reset because a failed snapshot read may already have assigned some of
        // them.
        this.currentCommand = null;
        this._documentVersion = 0;
        this.savedVersion = 0;
        this.password = null;
        this.savedPassword = null;
        this.documentProperties = null;
        this.fonts = new FontsList();
        this.listPropertiesList = new ArrayList<>();
        this.styles = new Styles();
        this.footnoteText = null;
        this.headerText = null;
        this.commentText = null;
        this.endnoteText = null;
        this.textboxText = null;
        this.frameText = null;
        this.auxText = null;
        this.graphicElements = new ArrayList<>();
        this.layoutElements = new ArrayList<>();
        this.imageSources = new ArrayList<>();
        this.imageRefCounts = new SparseIntArray();
        this.outputSink = null;
        this.undoStack = new UndoStack();
        // The main text is document index 0, the index that getTextDocument and replayed type 0
        // records use for it.
        this.mainText = new TextDocument(this, 0, skipInitialization);
        this.stateFile = this.tempFiles.createFile("state.bin");
        // a header int selecting the current slot, followed by two 1024-byte slots
        this.stateFile.setLength(2052L);
        // The header selects slot 0 and is synced before any log file exists.
        this.stateFile.writeInt(0);
        this.stateFile.getFD().sync();
        this.creationTime = System.currentTimeMillis();
        this.logIndex = 0;
        // A fresh document starts logging in log0.bin.
        this.logFile = this.tempFiles.createFile(logFileName(this.logIndex));
        // With skipInitialization, neither the secondary documents nor an initial checkpoint are
        // created here.
        if (!skipInitialization)
        {
          initializeDocuments(true);
          saveCheckpointState();
        }
      }
    }
    catch (IOException e)
    {
      // On an I/O failure the state file is closed and dropped and the document gets the final
      // state 2. The IOException then propagates unchecked through sneakyThrow.
      if (this.stateFile != null)
      {
        try
        {
          this.stateFile.close();
        }
        catch (IOException closeError)
        {
          // the original error is rethrown below
        }
        this.stateFile = null;
      }
      setDocumentState(2);
      throw sneakyThrow(e);
    }
  }

  public void addDefaultFonts()
  {
    this.fonts.addDefaultFonts();
  }

  public void loadStyles()
  {
    this.styles.loadDefaultStyles(this, getDocumentBuilder());
  }

  public void initializeDocuments(boolean withStyles)
  {
    addDefaultFonts();
    if (withStyles)
      loadStyles();
    // ensureDefaults runs whether or not the default styles were loaded.
    this.styles.ensureDefaults(this);
    // The getters create each missing secondary document, so all seven fields are non-null before
    // addSentinels is called. Calling addSentinels first on a fresh document would throw
    // NullPointerException.
    getFootnoteText();
    getHeaderText();
    getCommentText();
    getEndnoteText();
    getTextboxText();
    getFrameText();
    getAuxText();
    this.footnoteText.addSentinels();
    this.headerText.addSentinels();
    this.commentText.addSentinels();
    this.endnoteText.addSentinels();
    this.textboxText.addSentinels();
    this.frameText.addSentinels();
    this.auxText.addSentinels();
  }

  // mode 1 saves a checkpoint before closing, mode 0 deletes the state files
  public void closeDocument(int mode)
  {
    try
    {
      this.modelListener = null;
      if (mode == 1)
        saveCheckpointState();
      this.stateFile.close();
      this.logFile.close();
      this.undoStack.clear();
      this.mainText.close();
      if (this.footnoteText != null)
        this.footnoteText.close();
      if (this.headerText != null)
        this.headerText.close();
      if (this.commentText != null)
        this.commentText.close();
      if (this.endnoteText != null)
        this.endnoteText.close();
      if (this.textboxText != null)
        this.textboxText.close();
      if (this.frameText != null)
        this.frameText.close();
      if (this.auxText != null)
        this.auxText.close();
      if (this.outputSink != null)
        this.outputSink.close();
      // Mode 0 deletes only the current log and state.bin; each completed checkpoint has already
      // deleted the other log. Modes other than 0 and 1 neither checkpoint nor delete.
      if (mode == 0)
      {
        this.tempFiles.deleteFile(logFileName(this.logIndex));
        this.tempFiles.deleteFile("state.bin");
      }
      this.layoutListeners.clear();
      this.outputSink = null;
    }
    catch (IOException e)
    {
      throw sneakyThrow(e);
    }
  }

  public DocumentBuilderImpl getDocumentBuilder()
  {
    if (this.builder == null)
      this.builder = new DocumentBuilderImpl(this);
    return this.builder;
  }

  public boolean loadState(boolean withTableStyles)
  {
    try
    {
      this.stateFile = this.tempFiles.openFile("state.bin");
      if (this.stateFile == null)
        return false;
      // Table styles load synchronously here because replayed type 8 records import from the
      // background styles.
      if (withTableStyles)
        loadTableStyles(false);
      // The header int names the active slot. Each slot starts 4 bytes in and holds format
      // version, log index, log length and password, so slot 1 starts at offset 1028.
      this.stateFile.seek(0L);
      int slot = this.stateFile.readInt();
      if ((slot != 0) && (slot != 1))
        throw new IOException("Unexpected read!");
      int offset = slot * 1024 + 4;
      this.stateFile.seek(offset);
      this.formatVersion = this.stateFile.readInt();
      // saveStateFile writes version 2; a slot with a lower value, including an all-zero slot,
      // makes the file get deleted and reported with OldStateFileException.
      if (this.formatVersion < 2)
      {
        this.stateFile.close();
        this.tempFiles.deleteFile("state.bin");
        this.stateFile = null;
        throw new OldStateFileException();
      }
      this.logIndex = this.stateFile.readInt();
      int logLength = this.stateFile.readInt();
      String storedPassword = this.stateFile.readUTF();
      // An empty string in the slot stands for no password, matching how saveStateFile writes
      // null.
      this.password = (storedPassword != null) && (storedPassword.length() == 0) ? null : storedPassword;
      this.logFile = this.tempFiles.openFile(logFileName(this.logIndex));
      if (this.logFile == null)
      {
        this.stateFile.close();
        this.stateFile = null;
        return false;
      }
      // The snapshot is read and records are replayed up to logLength, the log end recorded by the
      // last saveStateFile. On false, both files are closed so the constructor can create new
      // ones.
      if (!loadCheckpointState(logLength))
      {
        this.logFile.close();
        this.logFile = null;
        this.stateFile.close();
        this.stateFile = null;
        return false;
      }
      this.loadedFromState = true;
      return true;
    }
    catch (IOException e)
    {
      throw sneakyThrow(e);
    }
  }

  public boolean isLoadedFromState()
  {
    return this.loadedFromState;
  }

  public boolean isEditable()
  {
    return this.documentState == 1;
  }

  public synchronized void setDocumentState(int state)
  {
    // State 2, set after I/O failures throughout this class, is final: later calls change nothing.
    if (this.documentState == 2)
      return;
    int previousState = this.documentState;
    this.documentState = state;
    // Text document observers are notified only on the first change away from state 0, such as 0
    // to 1 or 0 to 2. Going from 1 to 0, or setting the same state again, notifies nobody.
    if ((previousState == state) || (previousState != 0))
      return;
    if (this.mainText != null)
      this.mainText.notifyAllObservers();
    if (this.footnoteText != null)
      this.footnoteText.notifyAllObservers();
    if (this.headerText != null)
      this.headerText.notifyAllObservers();
    if (this.commentText != null)
      this.commentText.notifyAllObservers();
    if (this.endnoteText != null)
      this.endnoteText.notifyAllObservers();
    if (this.textboxText != null)
      this.textboxText.notifyAllObservers();
    if (this.frameText != null)
      this.frameText.notifyAllObservers();
    if (this.auxText != null)
      this.auxText.notifyAllObservers();
  }

  public int getDocumentState()
  {
    return this.documentState;
  }

  public void redo()
  {
    assert canRedo();
    notifyLayoutStart();
    this.undoStack.redo();
    this._documentVersion++;
    notifyLayoutEnd();
    try
    {
      // Redo applies first and then logs type 4 with the raised version; replaying that record
      // calls redo again.
      writeRecord(4, null, 0);
      syncLog();
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void undo()
  {
    assert canUndo();
    clearModelListenerIfNeeded();
    try
    {
      // The type 3 record is written before undoing, so its trailer holds the version before the
      // decrement. truncateLogForVersion therefore treats the undo as newer than the resulting
      // version and steps over it.
      writeRecord(3, null, 0);
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
    notifyLayoutStart();
    this.undoStack.undo();
    this._documentVersion--;
    notifyLayoutEnd();
    try
    {
      syncLog();
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean canRedo()
  {
    return this.undoStack.canRedo();
  }

  @Override
  public boolean canUndo()
  {
    // A pending listener transaction also counts as undoable, even when the stack is empty.
    return (this.modelListener != null) || (this.undoStack.canUndo());
  }

  @Override
  public DocumentRangeNavigator getHeaderText()
  {
    if (this.headerText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        // Index 1 must match the mapping in getTextDocument, which routes logged type 0 records;
        // the other getters follow the same rule with their own index.
        this.headerText = new IndexedTextDocument(this, 1);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.headerText;
  }

  @Override
  public DocumentRangeNavigator getFrameText()
  {
    if (this.frameText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.frameText = new IndexedTextDocument(this, 6);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.frameText;
  }

  @Override
  public DocumentRangeNavigator getAuxText()
  {
    if (this.auxText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.auxText = new IndexedTextDocument(this, 7);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.auxText;
  }

  @Override
  public DocumentRangeNavigator getCommentText()
  {
    if (this.commentText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.commentText = new IndexedTextDocument(this, 2);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.commentText;
  }

  @Override
  public DocumentRangeNavigator getFootnoteText()
  {
    if (this.footnoteText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.footnoteText = new IndexedTextDocument(this, 3);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.footnoteText;
  }

  @Override
  public DocumentRangeNavigator getEndnoteText()
  {
    if (this.endnoteText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.endnoteText = new IndexedTextDocument(this, 4);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.endnoteText;
  }

  @Override
  public DocumentRangeNavigator getTextboxText()
  {
    if (this.textboxText == null)
      try
      {
        // the constructor may throw IOException without declaring it
        if (false)
          throw (IOException) null;
        this.textboxText = new IndexedTextDocument(this, 5);
      }
      catch (IOException e)
      {
        setDocumentState(2);
        throw new RuntimeException(e);
      }
    return this.textboxText;
  }

  @Override
  public DocumentRangeEditor getMainText()
  {
    return this.mainText;
  }

  @Override
  public Styles getStyles()
  {
    return this.styles;
  }

  public void loadTableStyles(boolean inBackground)
  {
    if (inBackground)
    {
      try
      {
        // The background thread fills the styles while holding their lock, so getBackgroundStyles
        // blocks while that load is in progress.
        Thread loader = new Thread()
        {
          @Override
          public void run()
          {
            synchronized (WordDocument.this.backgroundStyles)
            {
              WordDocument.this.backgroundStyles.loadBuiltInTableStyles(WordDocument.this);
            }
          }
        };
        loader.start();
        return;
      }
      catch (Exception e)
      {
        // A failure to start the thread is printed only in debug builds, and the styles then stay
        // unloaded.
        if (DebugFlags.DEBUG)
          e.printStackTrace();
      }
      return;
    }
    try
    {
      // The foreground load runs without taking the lock.
      this.backgroundStyles.loadBuiltInTableStyles(this);
    }
    catch (Exception e)
    {
      if (DebugFlags.DEBUG)
        e.printStackTrace();
    }
  }

  @Override
  public Styles getBackgroundStyles()
  {
    // Synchronizing here waits for a background loadTableStyles run that holds the same object.
    synchronized (this.backgroundStyles)
    {
      return this.backgroundStyles;
    }
  }

  @Override
  public ElementProperties getDocumentProperties()
  {
    return this.documentProperties;
  }

  public void setDocumentProperties(ElementProperties properties)
  {
    this.documentProperties = properties;
    // The type 7 record lets replay restore the properties; during replay, writeObjectRecord
    // writes nothing.
    writeObjectRecord(7, properties);
  }

  @Override
  public void startTransaction()
  {
    clearModelListenerIfNeeded();
    assert this.currentCommand == null;
    try
    {
      // The log is first cut back to the current version, so the records of undone transactions
      // are overwritten by the new ones.
      truncateLogForVersion();
      this.undoStack.clearRedo();
      // For example, saved at 3, undo to 2, then a new edit reaches 3 again with other content;
      // savedVersion becomes -1, so hasUnsavedChanges stays true.
      this._documentVersion++;
      // the saved version can no longer be reached
      if (this._documentVersion == this.savedVersion)
        this.savedVersion = -1;
      this.currentCommand = new CombinedUndoCommand();
      // The type 1 record carries the new version; replay calls startTransaction on it.
      writeRecord(1, null, 0);
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
    notifyLayoutStart();
  }

  @Override
  public void startTransactionWithListener(DocumentModel.DocumentModelListenerAdapter listener)
  {
    startTransaction();
    // The listener is set after startTransaction because startTransaction clears it.
    this.modelListener = listener;
  }

  public void addCommand(UndoCommand command)
  {
    // This needs an open transaction; outside one, currentCommand is null and this throws
    // NullPointerException.
    this.currentCommand.add(command);
  }

  @Override
  public void endTransaction()
  {
    assert this.currentCommand != null;
    // The combined command goes onto the undo stack before the type 2 record is logged and layout
    // listeners hear that the change is over.
    this.undoStack.push(this.currentCommand);
    this.currentCommand = null;
    try
    {
      writeRecord(2, null, 0);
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
    notifyLayoutEnd();
    try
    {
      // A pending checkpoint replaces the plain sync: the background saveCheckpointState syncs its
      // new log and rewrites the state file itself.
      if (this.checkpointPending)
      {
        this.checkpointPending = false;
        checkpointInBackground();
      }
      else
      {
        syncLog();
      }
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
  }

  /**
   * Told when each transaction, undo, redo and explicit layout change starts and ends; cleared by
   * closeDocument.
   */
  ArrayList<DocumentLayoutListener> layoutListeners = new ArrayList<>();

  public void addLayoutListener(DocumentLayoutListener listener)
  {
    this.layoutListeners.add(listener);
  }

  // writes the log position into the inactive slot, then switches to that slot
  private void saveStateFile()
    throws IOException
  {
    // Nothing is written when there is no state file or once the document is in state 2.
    if ((this.stateFile == null) || (this.documentState == 2))
      return;
    try
    {
      this.stateFile.seek(0L);
      int slot = this.stateFile.readInt();
      if ((slot != 0) && (slot != 1))
        throw new IOException("Unexpected read!");
      // For example, active slot 0 means writing at offset 1028, and active slot 1 means offset 4.
      int offset = (1 - slot) * 1024 + 4;
      this.stateFile.seek(offset);
      this.stateFile.writeInt(2);
      this.stateFile.writeInt(this.logIndex);
      // The log length is the log's current file pointer, where the next record would go;
      // loadState replays up to exactly this offset.
      this.stateFile.writeInt((int) this.logFile.getFilePointer());
      String currentPassword = this.password;
      this.stateFile.writeUTF(currentPassword == null ? "" : currentPassword);
      // The header is switched and synced only after the inactive slot is fully written, so the
      // slot that was active stays intact until then.
      this.stateFile.seek(0L);
      this.stateFile.writeInt(1 - slot);
      this.stateFile.getFD().sync();
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw e;
    }
  }

  private void syncLog()
    throws IOException
  {
    // During replay nothing is synced and the state file is not rewritten.
    if (this.replaying)
      return;
    try
    {
      // The log is synced before the state file is made to point past its new records.
      this.logFile.getFD().sync();
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw e;
    }
    saveStateFile();
  }

  public void appendRecord(int documentIndex, byte[] data, int length)
    throws IOException
  {
    if (this.replaying)
      return;
    try
    {
      // A type 0 record stores length + 4 because the document index counts as payload. For
      // example, 10 data bytes give a stored length of 14 and a 34-byte record, matching the
      // length + 20 step in truncateLogForVersion.
      this.logFile.writeInt(0);
      this.logFile.writeInt(length + 4);
      this.logFile.writeInt(documentIndex);
      this.logFile.write(data, 0, length);
      this.logFile.writeInt(length + 4);
      this.logFile.writeInt(this._documentVersion);
      this.logFile.writeInt(0);
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw e;
    }
  }

  // record layout: type, length, payload, length, document version, type
  protected void writeRecord(int type, byte[] data, int length)
    throws IOException
  {
    if (this.replaying)
      return;
    try
    {
      this.logFile.writeInt(type);
      this.logFile.writeInt(length);
      if (length > 0)
        this.logFile.write(data, 0, length);
      // The 12-byte trailer (length, version, type) lets truncateLogForVersion read records
      // backward from the end; a record with no payload is 20 bytes long.
      this.logFile.writeInt(length);
      this.logFile.writeInt(this._documentVersion);
      this.logFile.writeInt(type);
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw e;
    }
  }

  private void replayLogEntry()
    throws IOException
  {
    // Called only while replaying, so the methods it calls apply their change without logging it
    // again.
    int type = this.logFile.readInt();
    if (type == 0)
    {
      int length = this.logFile.readInt();
      int documentIndex = this.logFile.readInt();
      // bufferFor may return the shared 128-byte buffer, so the remote command must use the data
      // before the next record is read.
      byte[] buffer = bufferFor(length - 4);
      this.logFile.read(buffer, 0, length - 4);
      // Skips the trailer, then hands the data to the text document named by the record.
      this.logFile.skipBytes(12);
      getTextDocument(documentIndex).executeRemoteCommand(buffer, length - 4);
    }
    else if (type == 1)
    {
      int length = this.logFile.readInt();
      assert length == 0;
      this.logFile.skipBytes(12);
      startTransaction();
    }
    else if (type == 2)
    {
      int length = this.logFile.readInt();
      assert length == 0;
      this.logFile.skipBytes(12);
      endTransaction();
    }
    else if (type == 3)
    {
      int length = this.logFile.readInt();
      assert length == 0;
      this.logFile.skipBytes(12);
      undo();
    }
    else if (type == 4)
    {
      int length = this.logFile.readInt();
      assert length == 0;
      this.logFile.skipBytes(12);
      redo();
    }
    else if (type == 5)
    {
      int length = this.logFile.readInt();
      assert length == 0;
      // Skips the length and reads the version from the trailer.
      this.logFile.skipBytes(4);
      int version = this.logFile.readInt();
      this.logFile.skipBytes(4);
      // truncateLogForVersion may have lowered this version below the snapshot's. Undo repeats
      // until they match; for example, a snapshot at 7 and a record version of 5 mean two undos.
      while (version < this._documentVersion)
        undo();
    }
    else if (type == 6)
    {
      // Types 6 to 10 carry one serialized object, which readObjectRecord reads after the type
      // int.
      createList((ElementProperties) readObjectRecord(this.logFile));
    }
    else if (type == 7)
    {
      setDocumentProperties((ElementProperties) readObjectRecord(this.logFile));
    }
    else if (type == 8)
    {
      importBackgroundStyle((Integer) readObjectRecord(this.logFile));
    }
    else if (type == 9)
    {
      addImage((IImageSource) readObjectRecord(this.logFile));
    }
    else if (type == 10)
    {
      addGraphic((GraphicElement) readObjectRecord(this.logFile));
    }
    else
    {
      throw new IOException("Bad log format.");
    }
  }

  // walks back over records newer than the current version and marks the last checkpoint with it
  private void truncateLogForVersion()
    throws IOException
  {
    if (this.replaying)
      return;
    // The file pointer must sit at the end of the last record, where every log write and replay
    // leaves it.
    long position = this.logFile.getFilePointer();
    this.logFile.seek(position - 12L);
    int length = this.logFile.readInt();
    int version = this.logFile.readInt();
    int type = this.logFile.readInt();
    // For example, at version 4 after undoing version 5, the undo record and version 5's start and
    // end records all carry 5 and are stepped over; version 4's end record stops the walk. The
    // checkpoint record after the snapshot always stops it too, so the walk never reads snapshot
    // bytes.
    while ((version > this._documentVersion) && (type != 5))
    {
      // length + 20 is one whole record: 8 header bytes, the payload and the 12-byte trailer.
      position -= length + 20;
      this.logFile.seek(position - 12L);
      length = this.logFile.readInt();
      version = this.logFile.readInt();
      type = this.logFile.readInt();
    }
    // If the walk stopped at a checkpoint newer than the current version, that checkpoint's
    // version is lowered so replay undoes the snapshot back to this version.
    if (version > this._documentVersion)
    {
      assert type == 5;
      // position - 8 is the checkpoint's version field; after the write and the skip, the pointer
      // is back at the record's end.
      this.logFile.seek(position - 8L);
      this.logFile.writeInt(this._documentVersion);
      this.logFile.skipBytes(4);
    }
    // The pointer now marks the end of the kept records. saveStateFile stores it as the log
    // length, so later bytes are ignored on load and overwritten by the next writes.
    saveStateFile();
  }

  private boolean hasPasswordChanged()
  {
    // Two null passwords count as unchanged.
    if (this.password == null)
      return this.savedPassword != null;
    return !this.password.equals(this.savedPassword);
  }

  private byte[] bufferFor(int size)
  {
    return size <= 128 ? this.smallBuffer : new byte[size];
  }

  /**
   * Returns null for an index outside 0 to 7 or for a secondary document that has not been created
   * yet.
   */
  private TextDocument getTextDocument(int index)
  {
    if (index == 0)
      return this.mainText;
    if (index == 1)
      return this.headerText;
    if (index == 2)
      return this.commentText;
    if (index == 3)
      return this.footnoteText;
    if (index == 4)
      return this.endnoteText;
    if (index == 5)
      return this.textboxText;
    if (index == 6)
      return this.frameText;
    if (index == 7)
      return this.auxText;
    return null;
  }

  private String logFileName(int index)
  {
    // Any index other than 0 maps to log1.bin; logIndex only ever holds 0 or 1 here.
    if (index == 0)
      return "log0.bin";
    return "log1.bin";
  }

  protected void notifyLayoutStart()
  {
    for (DocumentLayoutListener listener : this.layoutListeners)
      listener.onLayoutStart();
  }

  protected void notifyLayoutEnd()
  {
    for (DocumentLayoutListener listener : this.layoutListeners)
      listener.onLayoutEnd();
  }

  public int ensureFont(String name)
  {
    return this.fonts.indexOfFontName(name);
  }

  @Override
  public int addFont(ElementProperties properties)
  {
    return this.fonts.addFontProperties(properties);
  }

  @Override
  public String getFontName(int index)
  {
    return this.fonts.getFontName(index);
  }

  @Override
  public ElementProperties getFontProperties(int index)
  {
    return this.fonts.getFontProperties(index);
  }

  @Override
  public int getFontCount()
  {
    return this.fonts.getSize();
  }

  @Override
  public int indexOfFontName(String name)
  {
    return this.fonts.indexOfFontName(name);
  }

  @Override
  public String[] getSortedFontNames()
  {
    return this.fonts.getFontNames();
  }

  @Override
  public int createList(ElementProperties properties)
  {
    // The command is applied at once and also joins the open transaction, so this must run between
    // startTransaction and endTransaction. The type 6 record lets replay run createList again.
    CreateListUndoCommand command = new CreateListUndoCommand(this.mainText, properties);
    command.redo();
    addCommand(command);
    writeObjectRecord(6, properties);
    // Returns the last index in listPropertiesList after the command has run.
    return this.listPropertiesList.size() - 1;
  }

  @Override
  public ElementProperties getListProperties(int index)
  {
    // Out-of-range indexes, including -1, fall back to ListProperties.defaultList instead of
    // throwing.
    if ((index < 0) || (index >= this.listPropertiesList.size()))
      return ListProperties.defaultList;
    return this.listPropertiesList.get(index);
  }

  void setListProperties(int index, ElementProperties properties)
  {
    this.listPropertiesList.set(index, properties);
  }

  @Override
  public int getListCount()
  {
    return this.listPropertiesList.size();
  }

  int addListProperties(ElementProperties properties)
  {
    this.listPropertiesList.add(properties);
    return this.listPropertiesList.size() - 1;
  }

  @Override
  public void beginLayoutChange()
  {
    notifyLayoutStart();
  }

  @Override
  public void endLayoutChange()
  {
    notifyLayoutEnd();
  }

  @Override
  public void clearModelListenerIfNeeded()
  {
    // The listener hears onInterrupted only while a transaction is open; either way it is then
    // dropped.
    if ((this.modelListener != null) && (this.currentCommand != null))
      this.modelListener.onInterrupted();
    this.modelListener = null;
  }

  void setStyles(Styles styles)
  {
    this.styles = styles;
  }

  void setListPropertiesList(ArrayList<ElementProperties> list)
  {
    this.listPropertiesList = list;
  }

  void setFonts(FontsList fonts)
  {
    this.fonts = fonts;
  }

  int getFontsSize()
  {
    return this.fonts.getSize();
  }

  void setFontsSize(int size)
  {
    this.fonts.setSize(size);
  }

  void markCheckpointPending()
  {
    this.checkpointPending = true;
  }

  private Object readObjectRecord(RandomAccessFile file)
    throws IOException
  {
    // Expects the type int to have been read already; it reads length and payload, skips the
    // 12-byte trailer, then deserializes.
    int length = file.readInt();
    byte[] buffer = bufferFor(length);
    file.read(buffer, 0, length);
    file.skipBytes(12);
    ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, 0, length);
    Object result = null;
    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
    try
    {
      result = objectStream.readObject();
    }
    catch (ClassNotFoundException e)
    {
      // reported below as a bad record
    }
    finally
    {
      objectStream.close();
    }
    // A missing class and a serialized null both end as a bad-format IOException.
    if (result == null)
      throw new IOException("Bad log format.");
    return result;
  }

  public boolean hasUnsavedChanges()
  {
    // For example, saved at version 3: one undo gives 2 and reports changes, and a redo back to 3
    // reports none unless the password differs from savedPassword.
    return (this._documentVersion != this.savedVersion) || (hasPasswordChanged());
  }

  @Override
  public int getDocumentVersion()
  {
    return this._documentVersion;
  }

  /**
   * Count of images acquired but not yet released, across all indexes; replaceImageSource waits
   * for it to reach 0.
   */
  int activeImageReads = 0;
  ArrayList<ReplaceableImageSource> imageSources = new ArrayList<>();
  /**
   * Per-index acquire counts; this object is also the lock and wait/notify monitor for all image
   * fields.
   */
  SparseIntArray imageRefCounts = new SparseIntArray();
  private AssetOpener assetOpener;
  private boolean loadedFromState;
  /**
   * True while loadCheckpointState runs; log writes, syncs and log truncation are skipped then.
   */
  private boolean replaying = false;
  /**
   * isLoading reports 0 and canEdit reports 1; 2 is final once set (see setDocumentState).
   */
  int documentState = 0;
  private ArrayList<GraphicElement> graphicElements = new ArrayList<>();
  /**
   * Largest page index of any element added through addGraphicElement.
   */
  private int maxPageIndex = 0;
  private ArrayList<MathElement> layoutElements = new ArrayList<>();
  /**
   * Read from the active state slot; loadCheckpointState reads frame and aux texts and both
   * element lists only when it is above 0.
   */
  private int formatVersion;
  TempFileManager tempFiles;

  void checkpointInBackground()
  {
    // Busy bit 0x1 stays raised for the whole save. Because every Throwable is caught, endBusy
    // always runs, and a failure leaves the document in state 2.
    beginBusy(1);
    new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          WordDocument.this.saveCheckpointState();
        }
        catch (Throwable e)
        {
          WordDocument.this.setDocumentState(2);
        }
        WordDocument.this.endBusy(1);
      }
    }.start();
  }

  // writes a full snapshot into the other log file and continues logging there
  void saveCheckpointState()
  {
    long startTime;
    if (DebugFlags.DEBUG)
    {
      Log.v("WordDocument", "saveCheckpointState");
      startTime = System.currentTimeMillis();
    }
    else
    {
      startTime = 0L;
    }
    RandomAccessFile newLogFile = null;
    try
    {
      System.gc();
      // The snapshot goes into the log file that is not current, so the current log stays valid
      // until the switch below.
      int newIndex = 1 - this.logIndex;
      newLogFile = this.tempFiles.createFile(logFileName(newIndex));
      newLogFile.setLength(0L);
      FileOutputStream fileStream = new FileOutputStream(newLogFile.getFD());
      BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
      ObjectOutputStream objectStream = new ObjectOutputStream(bufferedStream);
      // This write order must match the read order in loadCheckpointState, field by field.
      objectStream.writeLong(this.creationTime);
      objectStream.writeInt(this._documentVersion);
      objectStream.writeInt(this.savedVersion);
      objectStream.writeObject(this.documentProperties);
      objectStream.writeObject(this.fonts);
      objectStream.writeObject(this.listPropertiesList);
      objectStream.writeObject(this.styles);
      objectStream.writeObject(this.mainText);
      objectStream.writeObject(this.footnoteText);
      objectStream.writeObject(this.headerText);
      objectStream.writeObject(this.commentText);
      objectStream.writeObject(this.endnoteText);
      objectStream.writeObject(this.textboxText);
      objectStream.writeObject(this.frameText);
      objectStream.writeObject(this.auxText);
      objectStream.writeObject(this.graphicElements);
      objectStream.writeObject(this.layoutElements);
      // The snapshot stores savedPassword, while the state-file slot stores the current password.
      String storedPassword = this.savedPassword;
      objectStream.writeUTF(storedPassword == null ? "" : storedPassword);
      objectStream.writeObject(this.imageSources);
      objectStream.writeObject(this.outputSink);
      objectStream.writeObject(this.undoStack);
      objectStream.flush();
      objectStream.close();
      bufferedStream.close();
      fileStream.flush();
      fileStream.close();
      // Records are appended after the snapshot bytes. The first is a type 5 checkpoint record, 20
      // bytes with no payload, holding the snapshot's version.
      newLogFile.seek(newLogFile.length());
      // checkpoint record
      newLogFile.writeInt(5);
      newLogFile.writeInt(0);
      newLogFile.writeInt(0);
      newLogFile.writeInt(this._documentVersion);
      newLogFile.writeInt(5);
      // The fields switch before syncLog so saveStateFile writes the new log index and length;
      // only then is the old log closed and deleted.
      RandomAccessFile oldLogFile = this.logFile;
      int oldIndex = this.logIndex;
      this.logFile = newLogFile;
      this.logIndex = newIndex;
      syncLog();
      oldLogFile.close();
      this.tempFiles.deleteFile(logFileName(oldIndex));
    }
    catch (IOException e)
    {
      if (DebugFlags.DEBUG)
        e.printStackTrace();
      // Once the switch has happened, the new file is the live log and stays open.
      if ((newLogFile != null) && (newLogFile != this.logFile))
      {
        try
        {
          newLogFile.close();
        }
        catch (IOException closeError)
        {
          // the original error is rethrown below
        }
      }
      setDocumentState(2);
      throw sneakyThrow(e);
    }
    if (DebugFlags.DEBUG)
      Log.v("WordDocument", "end of saveCheckpointState for " + (System.currentTimeMillis() - startTime) / 1000L + "sec");
  }

  @SuppressWarnings("unchecked")
  private boolean loadCheckpointState(int logLength)
    throws IOException
  {
    try
    {
      // replaying suppresses logging while the snapshot is restored and records are re-executed;
      // the finally block resets it.
      this.replaying = true;
      this.logFile.seek(0L);
      FileInputStream fileStream = new FileInputStream(this.logFile.getFD());
      BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
      ObjectInputStream objectStream = new ObjectInputStream(bufferedStream);
      this.creationTime = objectStream.readLong();
      this._documentVersion = objectStream.readInt();
      this.savedVersion = objectStream.readInt();
      this.documentProperties = (ElementProperties) objectStream.readObject();
      this.fonts = (FontsList) objectStream.readObject();
      this.listPropertiesList = (ArrayList<ElementProperties>) objectStream.readObject();
      this.styles = (Styles) objectStream.readObject();
      this.mainText = (TextDocument) objectStream.readObject();
      // Each deserialized text document is attached to this model again through setDocument.
      this.mainText.setDocument(this);
      this.footnoteText = (IndexedTextDocument) objectStream.readObject();
      if (this.footnoteText != null)
        this.footnoteText.setDocument(this);
      this.headerText = (IndexedTextDocument) objectStream.readObject();
      if (this.headerText != null)
        this.headerText.setDocument(this);
      this.commentText = (IndexedTextDocument) objectStream.readObject();
      if (this.commentText != null)
        this.commentText.setDocument(this);
      this.endnoteText = (IndexedTextDocument) objectStream.readObject();
      if (this.endnoteText != null)
        this.endnoteText.setDocument(this);
      this.textboxText = (IndexedTextDocument) objectStream.readObject();
      if (this.textboxText != null)
        this.textboxText.setDocument(this);
      if (this.formatVersion > 0)
      {
        this.frameText = (IndexedTextDocument) objectStream.readObject();
        if (this.frameText != null)
          this.frameText.setDocument(this);
        this.auxText = (IndexedTextDocument) objectStream.readObject();
        if (this.auxText != null)
          this.auxText.setDocument(this);
        this.graphicElements = (ArrayList<GraphicElement>) objectStream.readObject();
        this.layoutElements = (ArrayList<MathElement>) objectStream.readObject();
      }
      String storedPassword = objectStream.readUTF();
      this.savedPassword = (storedPassword != null) && (storedPassword.length() == 0) ? null : storedPassword;
      this.imageSources = (ArrayList<ReplaceableImageSource>) objectStream.readObject();
      // Reference counts start at 0 for every restored image source.
      for (int index = 0; index < this.imageSources.size(); index++)
        this.imageRefCounts.append(index, 0);
      this.outputSink = (Converter) objectStream.readObject();
      this.undoStack = (UndoStack) objectStream.readObject();
      // the log records start right after the snapshot
      long logPosition = this.logFile.length() - bufferedStream.available();
      objectStream.close();
      bufferedStream.close();
      fileStream.close();
      this.logFile.seek(logPosition);
      // Replay stops at logLength from the state slot, so bytes written after the last
      // saveStateFile are ignored.
      while (this.logFile.getFilePointer() < logLength)
        replayLogEntry();
      assert this.logFile.getFilePointer() == logLength;
      return true;
    }
    catch (ObjectStreamException e)
    {
      // A corrupt or incompatible snapshot returns false, so the constructor builds a new
      // document. Other I/O errors set state 2 and propagate, and any other exception also returns
      // false.
      e.printStackTrace();
      return false;
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw e;
    }
    catch (Exception e)
    {
      // any other failure makes the checkpoint unusable
    }
    finally
    {
      this.replaying = false;
    }
    return false;
  }

  @Override
  public boolean canEdit()
  {
    return this.documentState == 1;
  }

  @Override
  public boolean isLoading()
  {
    return this.documentState == 0;
  }

  @Override
  public synchronized void beginBusy(int flags)
  {
    // Counters nest: for example, two beginBusy(1) calls and one endBusy(1) leave bit 0x1 set. The
    // listener hears the combined state after each change.
    if ((flags & 0x2) != 0)
      this.busyFlag2Count++;
    if ((flags & 0x1) != 0)
      this.busyFlag1Count++;
    if (this.stateListener != null)
      this.stateListener.onStateChanged(getBusyState());
  }

  @Override
  public synchronized void endBusy(int flags)
  {
    if ((flags & 0x2) != 0)
      this.busyFlag2Count--;
    if ((flags & 0x1) != 0)
      this.busyFlag1Count--;
    if (this.stateListener != null)
      this.stateListener.onStateChanged(getBusyState());
  }

  @Override
  public synchronized int getBusyState()
  {
    // For example, both counters positive give 3.
    int state = this.busyFlag2Count > 0 ? 2 : 0;
    return (this.busyFlag1Count > 0 ? 1 : 0) | state;
  }

  public void setStateListener(StateListener listener)
  {
    this.stateListener = listener;
  }

  public Converter getOutputSink()
  {
    return this.outputSink;
  }

  public void setOutputSink(Converter outputSink)
  {
    this.outputSink = outputSink;
  }

  public void setPassword(String password)
    throws IOException
  {
    // Clearing the password while the output sink is a DocImporter also removes encryption from
    // its OLE file.
    if ((password == null) && (this.outputSink != null) && ((this.outputSink instanceof DocImporter)))
      ((DocImporter) this.outputSink).getOleFile().removeEncryption();
    this.password = password;
    // The new password is written into a fresh state slot at once, without waiting for the next
    // log sync.
    saveStateFile();
  }

  void setPasswordAndSave(String password)
  {
    // Sets both values, so hasPasswordChanged is false afterwards; nothing is written to the state
    // file.
    this.password = password;
    this.savedPassword = password;
  }

  @Override
  public String getPassword()
  {
    return this.password;
  }

  @Override
  public String getSavedPassword()
  {
    return this.savedPassword;
  }

  public void checkPassword(DocumentModelListener passwordProvider)
  {
    // Checks only when a password is set: getStatusText supplies the entry, null throws
    // CanceledException and a mismatch throws PasswordInvalidException.
    if (this.password != null)
    {
      String entered = passwordProvider.getStatusText();
      if (entered == null)
        throw new CanceledException();
      if (!entered.equals(this.password))
        throw new PasswordInvalidException();
    }
  }

  public void commitCheckpoint()
  {
    // The current version and password are marked saved before snapshotting, so the snapshot
    // carries savedVersion equal to the version and hasUnsavedChanges turns false.
    this.savedVersion = this._documentVersion;
    this.savedPassword = this.password;
    saveCheckpointState();
  }

  @Override
  public TempFileManager getTempFiles()
  {
    return this.tempFiles;
  }

  public int addGraphicElement(GraphicElement element)
  {
    // Returns the new element's index; maxPageIndex grows to cover its page.
    this.maxPageIndex = Math.max(this.maxPageIndex, element.getPageIndex());
    this.graphicElements.add(element);
    return this.graphicElements.size() - 1;
  }

  @Override
  public int getMaxPageIndex()
  {
    return this.maxPageIndex;
  }

  @Override
  public void replaceGraphicElement(GraphicElement oldElement, GraphicElement newElement)
  {
    // The new element keeps the old one's index, found with equals; an unknown element changes
    // nothing.
    int index = this.graphicElements.indexOf(oldElement);
    if (index != -1)
    {
      this.graphicElements.remove(index);
      this.graphicElements.add(index, newElement);
    }
    else
    {
      assert false;
    }
  }

  @Override
  public GraphicElement getGraphicElement(int index)
  {
    assert (index >= 0) && (index < this.graphicElements.size());
    return this.graphicElements.get(index);
  }

  @Override
  public ArrayList<GraphicElement> getGraphicElements()
  {
    return this.graphicElements;
  }

  public int getGraphicElementCount()
  {
    return this.graphicElements.size();
  }

  private static DocumentModelCore documentOf(CombinedUndoCommand command)
  {
    if (command == null)
      return null;
    // Finds the UndoViewStateCommand inside the combined command and returns its text document, or
    // null when either is missing.
    UndoViewStateCommand viewStateCommand = (UndoViewStateCommand) command.findCommand(UndoViewStateCommand.class);
    if (viewStateCommand == null)
      return null;
    return viewStateCommand._textDocument;
  }

  public DocumentModelCore getUndoTarget()
  {
    // The open transaction takes precedence over the top of the undo stack.
    CombinedUndoCommand command = this.currentCommand;
    if (command == null)
      command = (CombinedUndoCommand) this.undoStack.peekUndo();
    return documentOf(command);
  }

  public DocumentModelCore getRedoTarget()
  {
    CombinedUndoCommand command = (CombinedUndoCommand) this.undoStack.peekRedo();
    return documentOf(command);
  }

  public int addLayoutElement(MathElement element)
  {
    this.layoutElements.add(element);
    return this.layoutElements.size() - 1;
  }

  @Override
  public MathElement getLayoutElement(int index)
  {
    if ((index >= 0) && (index < this.layoutElements.size()))
      return this.layoutElements.get(index);
    // With assertions off, an out-of-range index returns null.
    assert false;
    return null;
  }

  @Override
  public int importBackgroundStyle(int styleId)
  {
    // Applies the style chain for styleId into the document styles as part of the open transaction
    // and logs the id as type 8. It returns the style's index in the document styles, found by
    // name.
    String name = getBackgroundStyles().getStyle(styleId).getName();
    AddStyleCommand command = new AddStyleCommand();
    command.applyStyleChain(this, styleId);
    addCommand(command);
    writeObjectRecord(8, Integer.valueOf(styleId));
    return getStyles().indexOfStyle(name);
  }

  @Override
  public AssetOpener getAssetOpener()
  {
    return this.assetOpener;
  }

  public int addImageSource(IImageSource source)
  {
    synchronized (this.imageRefCounts)
    {
      // The index equals the list size before adding, so images are numbered 0, 1, 2 in adding
      // order; list and count change under one lock.
      int index = this.imageSources.size();
      this.imageSources.add(new ReplaceableImageSource(source));
      this.imageRefCounts.append(index, 0);
      return index;
    }
  }

  @Override
  public int addImage(IImageSource source)
  {
    // Logged as type 9 before the source is stored; replay calls addImage again with logging
    // suppressed. addGraphic does the same with type 10.
    writeObjectRecord(9, source);
    return addImageSource(source);
  }

  @Override
  public int addGraphic(GraphicElement element)
  {
    writeObjectRecord(10, element);
    return addGraphicElement(element);
  }

  @Override
  public IImageSource acquireImageSource(int index)
  {
    synchronized (this.imageRefCounts)
    {
      // Each acquire must be paired with releaseImageSource for the same index, or
      // replaceImageSource waits indefinitely.
      this.imageRefCounts.put(index, this.imageRefCounts.get(index) + 1);
      this.activeImageReads++;
    }
    return this.imageSources.get(index);
  }

  @Override
  public void releaseImageSource(int index)
  {
    synchronized (this.imageRefCounts)
    {
      this.imageRefCounts.put(index, this.imageRefCounts.get(index) - 1);
      this.activeImageReads--;
      // notifyAll wakes replaceImageSource waiters so they recheck the count.
      this.imageRefCounts.notifyAll();
    }
  }

  @Override
  public void replaceImageSource(int index, IImageSource source)
  {
    synchronized (this.imageRefCounts)
    {
      // Waits until no image at any index is acquired; interrupts do not end the wait.
      while (this.activeImageReads != 0)
      {
        try
        {
          this.imageRefCounts.wait();
        }
        catch (InterruptedException e)
        {
          // keep waiting until no image is being read
        }
      }
      // The ReplaceableImageSource at the index is kept, and only its inner source is swapped.
      this.imageSources.get(index).setSource(source);
    }
  }

  public int getImageSourceCount()
  {
    return this.imageSources.size();
  }

  @Override
  public int getImageCount()
  {
    return this.imageSources.size();
  }

  private void writeObjectRecord(int type, Object value)
  {
    // Serializes the value into memory and writes it as one record of the given type. A failure
    // sets state 2 and is rethrown unchecked.
    if (this.replaying)
      return;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byteStream.reset();
    try
    {
      ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
      objectStream.writeObject(value);
      objectStream.flush();
      objectStream.close();
      writeRecord(type, byteStream.toByteArray(), byteStream.size());
    }
    catch (IOException e)
    {
      setDocumentState(2);
      throw new RuntimeException(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at call sites, and the erased cast lets the original
    // checked exception pass unchanged. Callers write throw sneakyThrow(e) so the compiler sees
    // the branch end.
    throw (T) thrown;
  }

  public interface StateListener
  {
    /**
     * Receives the getBusyState bits after each beginBusy and endBusy.
     */
    void onStateChanged(int state);
  }
}

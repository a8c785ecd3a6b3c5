/*
 * Holds a loaded slide show's records together with its slides, notes, master sheets and extra
 * sheets. It also keeps a command log and a two-slot state file in temp storage, so that
 * recoverState can replay edits. The constructors first resolve core records by slide id and build
 * the sheet objects, then wire placeholders and sound shapes. Later edits add, remove, reorder or
 * duplicate slides, keeping the slide list, the slide array, the last do_ record and the last bd
 * record in step. Saving and synced sheet reads coordinate through the saving flag on this
 * object's monitor, and one optional listener hears about changes.
 */
package org.apache.poi.hslf.b;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fenlerel.office.OOXML.geometry.ShapeHandle;
import com.fenlerel.office.OOXML.geometry.ShapePath;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.media.PropertyBase;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.SlideExporter;
import com.fenlerel.office.powerpoint.PictureImage;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.commands.CommandFactory;
import com.fenlerel.office.powerpoint.commands.PersistentCommand;
import com.fenlerel.office.powerpoint.commands.PowerPointUndoCommand;
import com.fenlerel.office.powerpoint.drawing.SlideDrawerQueue;
import com.fenlerel.office.powerpoint.printing.PdfSlideExporter;
import com.fenlerel.office.powerpoint.printing.StreamSlideExporter;
import com.fenlerel.office.powerpoint.save.ole.ProgressStream;
import com.fenlerel.office.powerpoint.timingtree.AnimationTreeBuilder;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.tempFiles.TempFileManager2;
import com.fenlerel.util.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.poi.hslf.b_2;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.ak;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.au;
import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.r;
import org.apache.poi.hslf.model.s;
import org.apache.poi.hslf.model.u;
import org.apache.poi.hslf.model.v;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.aa;
import org.apache.poi.hslf.record.ad;
import org.apache.poi.hslf.record.al;
import org.apache.poi.hslf.record.ao;
import org.apache.poi.hslf.record.as;
import org.apache.poi.hslf.record.av;
import org.apache.poi.hslf.record.bc;
import org.apache.poi.hslf.record.bd;
import org.apache.poi.hslf.record.bh;
import org.apache.poi.hslf.record.bj;
import org.apache.poi.hslf.record.bk;
import org.apache.poi.hslf.record.bm;
import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bt;
import org.apache.poi.hslf.record.bv;
import org.apache.poi.hslf.record.bw;
import org.apache.poi.hslf.record.by;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.do_;
import org.apache.poi.hslf.record.dr;
import org.apache.poi.hslf.record.q;
import org.apache.poi.hslf.record.x;
import org.apache.poi.hslf.record.z;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public final class j {
    /**
     * Temp-file names given to tempFileFactory. recoverState looks for both files by these names,
     * and closeFiles deletes them when asked to.
     */
    private static final String STATE_FILE = "state.bin";
    private static final String LOG_FILE = "log.bin";
    /**
     * When this is null, createStateFiles and recoverState do nothing, and resetState only clears
     * dirty; the path helpers near the end use it directly.
     */
    private TempFileManager2 tempFileFactory;
    private b_2 slideShowRecords;
    /**
     * Top-level records from slideShowRecords. They are reread after every insert or remove,
     * because the placement code scans this array for the last bd and do_ records.
     */
    private bk[] records;
    /**
     * Filled once by loadCoreRecords: position n holds the record matched to the n-th smallest
     * slide id, and coreRecordIndex maps each slide id to that position.
     */
    private bk[] coreRecords;
    private Hashtable<Integer, Integer> coreRecordIndex;
    private POILogger logger = POILogFactory.getLogger(getClass());
    private org.apache.poi.hslf.record.k documentRecord;
    private ak[] masterSheets;
    private au[] titleSheets;
    private org.apache.poi.hslf.model.l[] extraSheets;
    private aj[] slides;
    private r[] notes;
    private m pictureStore;
    private d fontStore;
    private al environment;
    private r notesMaster;
    /**
     * Null until openState runs; writeStateFile checks for that and does nothing while it is null.
     */
    private RandomAccessFile stateFile;
    /**
     * The command log, whose file pointer marks the live end; writeStateFile stores that pointer,
     * not the file length, as the log size.
     */
    private RandomAccessFile logFile;
    /**
     * Number of entries at the log tail that have been undone but not yet cut away. beginLogEntry
     * raises it, endLogEntry lowers it, and truncateLog consumes it.
     */
    private int logEntryCount;
    UndoStack undoStack;
    /**
     * Either 0 or 1, naming the slot written last; writeStateFile flips it before each write.
     */
    private int activeStateSlot;
    /**
     * Set only while recoverState replays, so that recordCommand and the undo counters do not
     * write back into the files being read.
     */
    private boolean replaying;
    private a listener;
    private SlideExporter exporter;
    private k[] soundData;
    /**
     * Allocated on the first getMediaPlayer call, sized to the sound count, with one cached player
     * per sound index.
     */
    private PropertyBase.PlayerSlot[] mediaPlayers;
    private boolean dirty;
    private String password;
    /**
     * Set by saveTo and cleared by reloadFrom; getSyncedSheet waits on the monitor while it is
     * true.
     */
    private volatile boolean saving;
    /**
     * Built in the constructor from the document record's directory; saveTo, getSyncedSheet,
     * getSaveIdMap and swapDocumentRefs all go through it.
     */
    private h slideShowBackend;
    private SlideDrawerQueue shapeRenderPool;
    private e slideRenderer;
    private int currentSlide = 0;

    /**
     * Callbacks fired after edits. Every call site checks for a null listener first, so running
     * without one is allowed.
     */
    public interface a {
        void onSheetChanged(w shape);

        void onSheetUpdated(w shape);

        /**
         * Gets the shape with the old and new heights exactly as passed to notifyShapeChanged.
         */
        void onShapeChanged(at shape, int oldHeight, int newHeight);

        void onSlideTimingChanged(int slideIdx);

        void onSlideAdded(int slideIdx);

        void onSlideAccessed(int slideIdx);

        void onSlideRemoved(int slideIdx);

        /**
         * Gets the same array given to reorderSlides: entry i is the old index of the slide now at
         * position i.
         */
        void onSlidesReordered(int[] order);

        void onChanged();
    }

    /**
     * Order matters here. Child records are linked to their parents first. loadCoreRecords must
     * run before loadSlidesAndNotes, because it finds documentRecord, and the backend needs that
     * record's directory. createPlaceholderShapes needs the master and title sheets already built.
     * A missing document record makes loadSlidesAndNotes throw before any of the later setup runs.
     */
    public j(b_2 source, TempFileManager2 tempFactory, boolean addPlaceholder) {
        tempFileFactory = tempFactory;
        pictureStore = new m();
        fontStore = new d();
        saving = false;
        undoStack = new UndoStack();
        slideShowRecords = source;
        records = slideShowRecords.getRecords();
        int length = records.length;
        for (int i = 0; i < length; i++) {
            linkGroupChildren(records[i]);
        }
        loadCoreRecords();
        loadSlidesAndNotes();
        slideShowBackend = new h(documentRecord.getDirectory(), slideShowRecords);
        if (addPlaceholder) {
            createPlaceholderShapes();
        }
        shapeRenderPool = new SlideDrawerQueue();
        for (aj slide : slides) {
            bindSoundShapes(slide);
        }
        slideRenderer = new e(tempFactory, fontStore);
    }

    public String getUndoLog() {
        return undoStack.toString();
    }

    /**
     * Opens the records through b_2.open, then runs the main constructor; dirty and password keep
     * their default values.
     */
    public j(SlideResourceProvider provider, String sourcePath, TempFileManager2 factory, boolean addPlaceholders) {
        this(b_2.open(provider, sourcePath, factory), factory, addPlaceholders);
    }

    /**
     * Unlike the provider constructor, this one clears dirty and keeps the password, so that
     * writeStateFile and applyPassword can use it.
     */
    public j(RandomAccessFile source, String pswd, TempFileManager2 factory, boolean addPlaceholder) {
        this(new b_2(source, pswd), factory, addPlaceholder);
        dirty = false;
        password = pswd;
    }

    public void setListener(a listener) {
        this.listener = listener;
    }

    /**
     * Shuts the render queue and leaves shapeRenderPool null, so getShapeRenderer returns null
     * afterwards and a second call would fail at shutdown. Errors from closing files are swallowed
     * and printed only under the debug flag. Only a keepFlags of 1 deletes the state and log temp
     * files; any other value leaves them for a later recoverState.
     */
    public void closeFiles(int keepFlags) {
        shapeRenderPool.shutdown();
        shapeRenderPool = null;
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException e) {
                if (DebugFlags.printStackTraces) {
                    e.printStackTrace();
                }
            }
        }
        if (stateFile != null) {
            try {
                stateFile.close();
            } catch (IOException e) {
                if (DebugFlags.printStackTraces) {
                    e.printStackTrace();
                }
            }
        }
        if (keepFlags == 1 && tempFileFactory != null) {
            tempFileFactory.deleteTempFile(STATE_FILE);
            tempFileFactory.deleteTempFile(LOG_FILE);
        }
    }

    /**
     * Marks the document clean. When temp files are in use, it also empties the log, zeroes the
     * undone-entry count, clears the undo stack and writes a fresh state slot. With a factory
     * present, openState must have run first, since logFile is used directly.
     */
    @SneakyThrows
    public void resetState() {
        dirty = false;
        if (tempFileFactory != null) {
            logFile.setLength(0L);
            logFile.seek(0L);
            logEntryCount = 0;
            undoStack.clear();
            writeStateFile();
        }
    }

    /**
     * Reuses existing temp files when recoverState succeeds and otherwise starts new ones. Call it
     * before recording commands, because the log and state writers do nothing while their files
     * are null.
     */
    public void openState() {
        if (!recoverState()) {
            createStateFiles();
        }
    }

    /**
     * activeStateSlot starts at 1, so the first writeStateFile flips to slot 0. The log file is
     * created before that write because writeStateFile reads the log pointer.
     */
    private void createStateFiles() {
        if (tempFileFactory != null) {
            stateFile = tempFileFactory.createTempFile(STATE_FILE);
            activeStateSlot = 1;
            logEntryCount = 0;
            logFile = tempFileFactory.createTempFile(LOG_FILE);
            writeStateFile();
        }
    }

    @SneakyThrows
    public boolean recoverState() {
        if (tempFileFactory == null) {
            return false;
        }
        stateFile = tempFileFactory.openTempFile(STATE_FILE);
        if (stateFile == null) {
            return false;
        }
        stateFile.seek(0);
        int stateIndex = stateFile.readInt();
        if (stateIndex != 0 && stateIndex != 1) {
            stateFile.close();
            stateFile = null;
            return false;
        }
        int i;
        activeStateSlot = stateIndex;
        // Slot data starts at slot*1024+4, after the header int in bytes 0 to 3: slot 0 is read
        // from offset 4 and slot 1 from offset 1028.
        stateFile.seek(((activeStateSlot * 1024) + 2) + 2);
        int rest = stateFile.readInt();
        // writeStateFile writes an int 0 first in every slot.
        assert rest == 0;
        int logSize = stateFile.readInt();
        logEntryCount = stateFile.readInt();
        String currentPswd = stateFile.readUTF();
        // A non-empty stored string becomes the password. An empty one, which writeStateFile
        // stores for a null password, becomes null.
        if (currentPswd == null || currentPswd.length() != 0) {
            password = currentPswd;
        } else {
            password = null;
        }
        dirty = stateFile.readBoolean();
        logFile = tempFileFactory.openTempFile(LOG_FILE);
        if (logFile == null) {
            stateFile.close();
            stateFile = null;
            return false;
        }
        replaying = true;
        try {
            replayLog(logSize);
            // Replay left the log pointer at logSize. Each call undoes one command, and because
            // replaying is set, the count is not raised a second time.
            for (i = 0; i < logEntryCount; i++) {
                beginLogEntry();
            }
            return true;
        } finally {
            replaying = false;
        }
    }

    /**
     * Reads entries from the start up to fileSize, the log size saved in the state slot, so any
     * bytes past it are ignored. For each entry, the command id picks the class through
     * CommandFactory and the command loads its own payload; the length ints before and after the
     * payload are read and discarded. Each command is pushed through recordCommand, and the
     * pointer ends at fileSize, which becomes the live end for later writes.
     */
    private void replayLog(int fileSize) throws IOException {
        logFile.seek(0);
        while (((long) fileSize) > logFile.getFilePointer()) {
            int type = logFile.readInt();
            logFile.readInt();
            PersistentCommand command = CommandFactory.create(type);
            command.load(this, logFile);
            logFile.readInt();
            recordCommand((PowerPointUndoCommand) command);
        }
    }

    // Each log entry is: command id, payload length, payload, payload length again.
    @SneakyThrows
    private void writeCommandToLog(PowerPointUndoCommand command) {
        if (logFile != null) {
            int type = command.getCommandId();
            logFile.writeInt(type);
            // posBefore is the offset of the length placeholder; the zero written next is
            // overwritten once the payload size is known.
            int posBefore = (int) logFile.getFilePointer();
            logFile.writeInt(0);
            command.save(logFile);
            // Example: the type takes bytes 0 to 3 and the placeholder sits at 4 (posBefore 4). A
            // 20-byte payload ends at 28, so the length is 28-4-4 = 20; the trailer goes at 4+4+20
            // = 28 and the pointer ends at 32.
            int length = (((int) logFile.getFilePointer()) - posBefore) - 4;
            logFile.seek((long) posBefore);
            logFile.writeInt(length);
            logFile.seek((((long) posBefore) + 4) + ((long) length));
            logFile.writeInt(length);
            // The log is synced first; writeStateFile then records the pointer, now just past the
            // trailer, as the new log size.
            logFile.getFD().sync();
            writeStateFile();
        }
    }

    // Drops the undone entries from the end of the log, walking back by the trailing lengths.
    @SneakyThrows
    private void truncateLog() {
        if (logFile != null) {
            // Starts from the current pointer, which must be the live end of the log. The trailer
            // at pos-4 holds the payload length, and a whole entry spans length+12 bytes. Example:
            // with pos 100 and a trailer of 20, the entry began at 100-20-12 = 68.
            int pos = (int) logFile.getFilePointer();
            while (logEntryCount > 0) {
                logFile.seek((long) (pos - 4));
                pos = (((pos - logFile.readInt()) - 4) - 4) - 4;
                logEntryCount--;
            }
            logFile.seek((long) pos);
            // setLength discards the cut bytes. logEntryCount is now 0, but the state file only
            // sees that on the next writeStateFile.
            logFile.setLength((long) pos);
        }
    }

    // The state file keeps two 1024-byte slots; each write goes to the other slot and the header names it.
    @SneakyThrows
    private void writeStateFile() {
        if (stateFile != null) {
            stateFile.seek(0);
            // 1 & (slot+1) turns 0 into 1 and 1 into 0; the header naming the new slot is written
            // before the slot body.
            activeStateSlot = 1 & (activeStateSlot + 1);
            stateFile.writeInt(activeStateSlot);
            int base = (activeStateSlot * 1024) + 2;
            stateFile.seek(((long) base) + 2);
            stateFile.writeInt(0);
            // The log pointer is stored as the log size, so recovery replays only up to the live
            // end even if the file is longer.
            int length = (int) logFile.getFilePointer();
            stateFile.writeInt(length);
            stateFile.writeInt(logEntryCount);
            String currentPswd = password;
            // A null password is stored as an empty string, and recoverState turns it back into
            // null.
            if (currentPswd == null) {
                currentPswd = "";
            }
            stateFile.writeUTF(currentPswd);
            stateFile.writeBoolean(dirty);
            // Every command write, undo, redo and password change ends here, and the sync runs
            // before the call returns.
            stateFile.getFD().sync();
        }
    }

    /**
     * Walks a bm record and its nested bm children depth-first, setting each bc child's parent to
     * the bm that directly holds it. Records that are not bm are ignored, so it can be called on
     * every top-level record.
     */
    private void linkGroupChildren(bk containerRecord) {
        if (containerRecord instanceof bm) {
            bm con = (bm) containerRecord;
            bk[] kids = con.getChildRecords();
            int numKids = kids.length;
            for (int k = 0; k < numKids; k++) {
                bk child = kids[k];
                if (child instanceof bc) {
                    ((bc) child).setParent(con);
                }
                if (child instanceof bm) {
                    linkGroupChildren(child);
                }
            }
        }
    }

    /**
     * Builds coreRecords in three passes. First, each bd record is read in order, and for each
     * slide id it lists, its offset map entry replaces any earlier one, so the last bd naming an
     * id wins. Second, the ids are sorted and numbered densely. Third, each bh record whose
     * getRefId equals an id's recorded offset is stored at that id's index, and a bj record also
     * takes the slide id.
     */
    private void loadCoreRecords() {
        Hashtable<Integer, Integer> mostRecentCoreRecordsBySlideId = new Hashtable();
        for (int i = 0; i < records.length; i++) {
            if (records[i] instanceof bd) {
                bd ppb = (bd) records[i];
                int[] ids = ppb.getSlideIds();
                for (int rawSlideId : ids) {
                    Integer slideId = Integer.valueOf(rawSlideId);
                    if (mostRecentCoreRecordsBySlideId.containsKey(slideId)) {
                        mostRecentCoreRecordsBySlideId.remove(slideId);
                    }
                }
                Hashtable<Integer, Integer> thisSetOfMoves = ppb.getOffsetMap();
                for (int rawSlideId : ids) {
                    Integer slideId = Integer.valueOf(rawSlideId);
                    mostRecentCoreRecordsBySlideId.put(slideId, thisSetOfMoves.get(slideId));
                }
            }
        }
        coreRecords = new bk[mostRecentCoreRecordsBySlideId.size()];
        coreRecordIndex = new Hashtable();
        int[] slideIDs = new int[coreRecords.length];
        Enumeration<Integer> ksIE = mostRecentCoreRecordsBySlideId.keys();
        for (int n = 0; n < slideIDs.length; n++) {
            slideIDs[n] = ((Integer) ksIE.nextElement()).intValue();
        }
        // Example: ids 7, 1 and 3 sort to 1, 3, 7 and get indices 0, 1, 2, so the record for id 7
        // lands at coreRecords[2].
        Arrays.sort(slideIDs);
        for (int n = 0; n < slideIDs.length; n++) {
            coreRecordIndex.put(Integer.valueOf(slideIDs[n]), Integer.valueOf(n));
        }
        for (int i = 0; i < records.length; i++) {
            if (records[i] instanceof bh) {
                bh pr = (bh) records[i];
                Integer saveId = pr.getRefId();
                for (int n = 0; n < slideIDs.length; n++) {
                    Integer thisSlideId = Integer.valueOf(slideIDs[n]);
                    Integer offset = (Integer) mostRecentCoreRecordsBySlideId.get(thisSlideId);
                    if (offset.equals(saveId)) {
                        int id = ((Integer) coreRecordIndex.get(thisSlideId)).intValue();
                        if (pr instanceof bj) {
                            ((bj) records[i]).setId(thisSlideId);
                        }
                        coreRecords[id] = records[i];
                    }
                }
            }
        }
        // If several core records have the Document type, the last one wins and its font
        // collection becomes environment. If none does, documentRecord stays null and
        // loadSlidesAndNotes throws.
        for (int l = 0; l < coreRecords.length; l++) {
            if (!(coreRecords[l] == null || coreRecords[l].getRecordType() != RecordTypes.Document.typeID)) {
                documentRecord = (org.apache.poi.hslf.record.k) coreRecords[l];
                environment = documentRecord.getEnvironmentContainer().getFontCollection();
            }
        }
    }

    private bk findRecordForAtom(bw.a slideAtomsSet) {
        return findRecordByRef(slideAtomsSet.getSlideId().getRefId());
    }

    /**
     * Returns null and logs at level 7 when refId has no core index; callers then get null, which
     * fails their instanceof checks.
     */
    private bk findRecordByRef(int refId) {
        Integer index = (Integer) coreRecordIndex.get(Integer.valueOf(refId));
        if (index != null) {
            return coreRecords[index.intValue()];
        }
        this.logger.log(7, "We tried to look up a reference to a core record, but there was no core ID for reference ID " + refId);
        return null;
    }

    /**
     * Resolves each master, notes and slide list entry through findRecordForAtom. Master entries
     * go into titleSheets when the record is a bt, or into masterSheets when it is the record
     * package's au; other record types are dropped silently. Notes entries that are not av are
     * logged and skipped, but a slide entry that is not bt throws FileCorruptedException.
     * masterSheets and titleSheets stay null when there is no master list.
     */
    private void loadSlidesAndNotes() {
        if (documentRecord == null) {
            throw new CorruptPowerPointFileException("The PowerPoint file didn't contain a Document Record in its PersistPtr blocks. It is probably corrupt.");
        }
        bw masterListWithText = documentRecord.getMasterList();
        bw slidesListWithText = documentRecord.getSlideList();
        bw notesListWithText = documentRecord.getNotesList();
        if (masterListWithText != null) {
            bw.a[] masterSets = masterListWithText.getEntries();
            ArrayList<ak> masters = new ArrayList();
            ArrayList<au> titleMasters = new ArrayList();
            for (int i = 0; i < masterSets.length; i++) {
                bk masterRecord = findRecordForAtom(masterSets[i]);
                int sheetNo = masterSets[i].getSlideId().getIdentifier();
                if (masterRecord instanceof bt) {
                    au title = new au((bt) masterRecord, sheetNo);
                    title.setSlideShow(this);
                    titleMasters.add(title);
                } else if (masterRecord instanceof org.apache.poi.hslf.record.au) {
                    ak hs = new ak((org.apache.poi.hslf.record.au) masterRecord, sheetNo);
                    hs.setSlideShow(this);
                    masters.add(hs);
                }
            }
            masterSheets = new ak[masters.size()];
            masters.toArray(masterSheets);
            titleSheets = new au[titleMasters.size()];
            titleMasters.toArray(titleSheets);
        }
        // A notes master ref of 0 means there is none, and a ref that resolves to anything other
        // than an av is ignored.
        int notesRef = getDocumentRecord().getPageSize().getNotesMasterRef();
        if (notesRef != 0) {
            bk notesRecord = findRecordByRef(notesRef);
            if (notesRecord instanceof av) {
                notesMaster = new r((av) notesRecord);
                notesMaster.setSlideShow(this);
            }
        }
        av[] slideNotesRecords = new av[0];
        Hashtable<Integer, Integer> notesIdToIndex = new Hashtable();
        if (notesListWithText != null) {
            bw.a[] notesSets = notesListWithText.getEntries();
            ArrayList<av> tn = new ArrayList();
            for (int i = 0; i < notesSets.length; i++) {
                bk rec = findRecordForAtom(notesSets[i]);
                if (rec instanceof av) {
                    tn.add((av) rec);
                    // Maps the notes identifier to its position among the kept av records, so
                    // skipped entries do not shift later lookups.
                    notesIdToIndex.put(Integer.valueOf(notesSets[i].getSlideId().getIdentifier()), Integer.valueOf(tn.size() - 1));
                } else {
                    this.logger.log(7, "A Notes SlideAtomSet at " + i + " said its record was at refID " + notesSets[i].getSlideId().getRefId() + ", but that was actually a " + rec);
                }
            }
            slideNotesRecords = (av[]) tn.toArray(new av[tn.size()]);
        }
        bw.a[] slideAtomsSets = new bw.a[0];
        bt[] slidesRecords = new bt[0];
        if (slidesListWithText != null) {
            slideAtomsSets = slidesListWithText.getEntries();
            slidesRecords = new bt[slideAtomsSets.length];
            for (int i = 0; i < slideAtomsSets.length; i++) {
                bk slideRecord = findRecordForAtom(slideAtomsSets[i]);
                if (slideRecord instanceof bt) {
                    slidesRecords[i] = (bt) slideRecord;
                } else {
                    this.logger.log(7, "A Slide SlideAtomSet at " + i + " said its record was at refID " + slideAtomsSets[i].getSlideId().getRefId() + ", but that was actually a " + slideRecord);
                    throw new FileCorruptedException();
                }
            }
        }
        notes = new r[slideNotesRecords.length];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = new r(slideNotesRecords[i]);
            notes[i].setSlideShow(this);
        }
        slides = new aj[slidesRecords.length];
        for (int i = 0; i < slides.length; i++) {
            bw.a slideAtomsSet = slideAtomsSets[i];
            int sheetNo = slideAtomsSet.getSlideId().getIdentifier();
            r notesSheet = null;
            // A notes id of 0 means the slide has no notes; an id with no matching notes entry is
            // logged, and the slide gets null notes.
            int slideNotesId = slidesRecords[i].getSlideAtom().getNotesId();
            if (slideNotesId != 0) {
                Integer notesPos = (Integer) notesIdToIndex.get(Integer.valueOf(slideNotesId));
                if (notesPos != null) {
                    notesSheet = notes[notesPos.intValue()];
                } else {
                    this.logger.log(7, "Notes not found for noteId=" + slideNotesId);
                }
            }
            // Slide numbers are 1-based positions in the slide list.
            slides[i] = new aj(slidesRecords[i], notesSheet, slideAtomsSet, sheetNo, i + 1);
            slides[i].setSlideShow(this);
        }
    }

    /**
     * The listener hears onSlideAccessed after the sheet is fetched; an index outside slides
     * throws.
     */
    public w getSheet(int slideIdx) {
        w sheet = slides[slideIdx].getSheet();
        if (listener != null) {
            listener.onSlideAccessed(slideIdx);
        }
        return sheet;
    }

    /**
     * Registers the image with the backend through getSaveIdMap, then shrinks it to fit the page
     * in points while keeping its aspect ratio, capping width first and then height. Example: a
     * 1000x500 image on a 720x540 page has a ratio of 2, so width becomes 720 and height 360,
     * which already fits. The picture is placed at the origin and attached with setSheetPart.
     */
    public u addPicture(int slideIdx, int sheetId, PictureImage image) {
        int idx = getSaveIdMap(image);
        int width = image.getWidth();
        int height = image.getHeight();
        Point pt = getPageSizePoints();
        float si = ((float) width) / ((float) height);
        if (width > pt.x) {
            width = pt.x;
            height = (int) (((float) width) / si);
        }
        if (height > pt.y) {
            height = pt.y;
            width = (int) (((float) height) * si);
        }
        u src = new u(idx);
        src.setBounds(new RectF(0.0f, 0.0f, (float) width, (float) height));
        setSheetPart(slideIdx, src, sheetId);
        return src;
    }

    /**
     * After bg is installed as the slide's content, the backend record at its picture index is
     * removed.
     */
    public void setSlideBackground(int slideIdx, u bg) {
        setSheetContent(slideIdx, bg);
        slideShowBackend.removeRecord(bg.getPictureIndex());
    }

    /**
     * The index bound is checked only by an assert. The listener hears onSlideAccessed, but not
     * onSheetChanged as it does in setSheetContent.
     */
    public void setSheetPart(int slideIdx, w sheet, int sheetId) {
        assert slideIdx < slides.length;
        slides[slideIdx].setSheetPart(sheet, sheetId);
        if (listener != null) {
            listener.onSlideAccessed(slideIdx);
        }
    }

    public void setSheetContent(int slideIdx, w sheet) {
        assert slideIdx < slides.length;
        slides[slideIdx].setSheetContent(sheet);
        if (listener != null) {
            listener.onSheetChanged(sheet);
            listener.onSlideAccessed(slideIdx);
        }
    }

    /**
     * Casts the slide's extension to bv; a null result means the slide has no timing atom.
     */
    private bp getSlideTimingAtom(int slideIdx) {
        return ((bv) slides[slideIdx].getSlideExtension()).getTimingAtom();
    }

    /**
     * Returns -1 when there is no timing atom, the same value setSlideTiming accepts to clear one.
     */
    public int getSlideTimingStart(int slideIdx) {
        bp timing = getSlideTimingAtom(slideIdx);
        return timing == null ? -1 : (int) timing.getStartTime();
    }

    public int getSlideTimingEnd(int slideIdx) {
        bp timing = getSlideTimingAtom(slideIdx);
        return timing == null ? -1 : (int) timing.getEndTime();
    }

    /**
     * Either bound equal to -1 removes the timing atom. Otherwise the atom is created on first use
     * and both times are overwritten. The listener hears onSlideTimingChanged on both paths.
     */
    public void setSlideTiming(int slideIdx, int start, int end) {
        bv ts = (bv) slides[slideIdx].getSlideExtension();
        if (start == -1 || end == -1) {
            ts.clearTimingAtom();
            if (listener != null) {
                listener.onSlideTimingChanged(slideIdx);
            }
            return;
        }
        bp timing = getSlideTimingAtom(slideIdx);
        if (timing == null) {
            timing = new bp();
            ts.setTimingAtom(timing);
        }
        timing.setStartTime(start);
        timing.setEndTime(end);
        if (listener != null) {
            listener.onSlideTimingChanged(slideIdx);
        }
    }

    public aj[] getSlides() {
        return slides;
    }

    /**
     * Returns 0 before any slides are loaded.
     */
    public int getSlideCount() {
        return slides != null ? slides.length : 0;
    }

    public r[] getNotes() {
        return notes;
    }

    /**
     * Grows notes by one by copying the old entries; it also works while notes is still null.
     */
    public void addNotes(r slideNotes) {
        int index = notes != null ? notes.length : 0;
        r[] newNotes = new r[(index + 1)];
        if (notes != null) {
            System.arraycopy(notes, 0, newNotes, 0, notes.length);
        }
        newNotes[index] = slideNotes;
        notes = newNotes;
    }

    public r getNotesMaster() {
        return notesMaster;
    }

    /**
     * Returns 0 when there is no notes master, or when findShapeByType finds no shape of type 6
     * among its shapes.
     */
    public int getNotesMasterFontSize() {
        if (notesMaster == null) {
            return 0;
        }
        at tshape = notesMaster.findShapeByType(6, notesMaster.getShapes());
        return tshape != null ? tshape.getFontSize() : 0;
    }

    public ak[] getMasterSheets() {
        return masterSheets;
    }

    public au[] getTitleSheets() {
        return titleSheets;
    }

    public org.apache.poi.hslf.model.l[] getExtraSheets() {
        return extraSheets;
    }

    public f[] getFonts() {
        return slideShowRecords.getRecordSources();
    }

    public k[] getSoundData() {
        if (soundData == null) {
            soundData = k.loadAll(documentRecord);
        }
        return soundData;
    }

    /**
     * Master units are multiplied by 72/576 with integer truncation: 5760x4320 becomes 720x540,
     * and 5765 also gives 720.
     */
    public Point getPageSizePoints() {
        org.apache.poi.hslf.record.l pageSize = getDocumentRecord().getPageSize();
        return new Point(((int) pageSize.getWidthMaster()) * 72 / 576, ((int) pageSize.getHeightMaster()) * 72 / 576);
    }

    public int getPageWidthMaster() {
        return (int) getDocumentRecord().getPageSize().getWidthMaster();
    }

    public int getPageHeightMaster() {
        return (int) getDocumentRecord().getPageSize().getHeightMaster();
    }

    /**
     * Same conversion on the raw dimensions: the 4320x5760 raw size set by createDefaultMaster
     * gives 540x720.
     */
    public Point getPageSizeRaw() {
        org.apache.poi.hslf.record.l pageSize = getDocumentRecord().getPageSize();
        return new Point(((int) pageSize.getWidthRaw()) * 72 / 576, ((int) pageSize.getHeightRaw()) * 72 / 576);
    }

    /**
     * The inverse of getPageSizePoints: 720 points become 5760 master units. Only the master
     * dimensions change; the raw size is left alone.
     */
    public void setPageSize(Point size) {
        org.apache.poi.hslf.record.l pageSize = getDocumentRecord().getPageSize();
        pageSize.setWidthMaster((size.x * 576) / 72);
        pageSize.setHeightMaster((size.y * 576) / 72);
    }

    public al getFontCollection() {
        return environment;
    }

    public org.apache.poi.hslf.record.k getDocumentRecord() {
        return documentRecord;
    }

    /**
     * idx must be a permutation of slide positions, where idx[i] is the old index of the slide
     * placed at i. The slide array and the slide list entries are permuted together, and every
     * slide is renumbered from 1. The reorder is reported only when addUndo is set, so internal
     * moves made while inserting pass false.
     */
    public void reorderSlides(int[] idx, boolean addUndo) {
        assert idx.length == slides.length;
        bw slideList = documentRecord.getSlideList();
        bw.a[] slidesList = slideList.getEntries();
        bw.a[] newSlidesList = new bw.a[slidesList.length];
        aj[] newSlides = new aj[slides.length];
        for (int i = 0; i < idx.length; i++) {
            newSlidesList[i] = slidesList[idx[i]];
            newSlides[i] = slides[idx[i]];
            newSlides[i].setNumber(i + 1);
        }
        slides = newSlides;
        slideList.setEntries(newSlidesList);
        if (addUndo && listener != null) {
            listener.onSlidesReordered(idx);
        }
    }

    /**
     * Builds a reorder index that moves the last slide to slideIndex and shifts the slides from
     * slideIndex onward one place later. Example with 4 slides and slideIndex 1: [0, 3, 1, 2].
     */
    private int[] buildMoveIndex(int slideIndex) {
        int[] idx = new int[getSlideCount()];
        for (int i = 0; i < idx.length; i++) {
            if (i < slideIndex) {
                idx[i] = i;
            } else if (i == slideIndex) {
                idx[i] = getSlideCount() - 1;
            } else {
                idx[i] = i - 1;
            }
        }
        return idx;
    }

    public void notifySheetChanged(w shape) {
        if (listener != null) {
            listener.onSheetUpdated(shape);
        }
    }

    public void notifyShapeChanged(at shape, int oldHeight, int newHeight) {
        if (listener != null) {
            listener.onShapeChanged(shape, oldHeight, newHeight);
        }
    }

    public aj addSlide(boolean addToCollection, boolean addUndo) {
        return createSlide(addToCollection, addUndo, null);
    }

    /**
     * Picks an identifier one above the highest non-negative identifier in the slide list, or 256
     * when there is none, and appends a list entry for it. The slide is numbered slides.length+1
     * and copies tempSlide's extension and master when one is given. Its record's byte offset is
     * the summed size of the non-null records before it, and its ref id is one above the last do_
     * record's last slide id; the last bd then maps that ref to the offset.
     */
    private aj createSlide(boolean addToCollection, boolean addUndo, aj tempSlide) {
        bw slideList = documentRecord.getSlideListWritable();
        bw.a[] slidesList = slideList.getEntries();
        by max = null;
        for (int i = 0; i < slidesList.length; i++) {
            by idAtom = slidesList[i].getSlideId();
            if (idAtom.getIdentifier() >= 0) {
                if (max == null) {
                    max = idAtom;
                }
                if (max.getIdentifier() < idAtom.getIdentifier()) {
                    max = idAtom;
                }
            }
        }
        by slideId = new by();
        slideId.setIdentifier(max == null ? 256 : max.getIdentifier() + 1);
        slideList.addEntry(slideId);
        bw.a slideSetAtom = slideList.getEntries()[slideList.getEntries().length - 1];
        aj s = new aj(slideId.getIdentifier(), slideId.getRefId(), slides.length + 1, getDocumentRecord(), slideSetAtom);
        if (tempSlide != null) {
            s.setSlideExtension(tempSlide.getSlideExtension());
        }
        s.setSlideShow(this);
        s.onCreate();
        if (addToCollection) {
            aj[] newSlides = new aj[(slides.length + 1)];
            System.arraycopy(slides, 0, newSlides, 0, slides.length);
            newSlides[slides.length] = s;
            slides = newSlides;
            this.logger.log(3, "Added slide " + slides.length + " with ref " + slideId.getRefId() + " and identifier " + slideId.getIdentifier());
        }
        bt sl = s.getSlideRecord();
        int count = 0;
        int pos = 0;
        bd ptr = null;
        do_ usr = null;
        int lastOffsetLogged = 0;
        // psrPos is the index of the new slide's record; null records still advance count but add
        // no size.
        int psrPos = slideShowRecords.indexOfSlide(sl);
        records = slideShowRecords.getRecords();
        for (bk rec : records) {
            if (rec != null) {
                if (rec.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                    ptr = (bd) rec;
                }
                if (rec.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                    usr = (do_) rec;
                }
                // Example: records of sizes 100, 40 and 60 with psrPos 2 give pos 140.
                if (count == psrPos) {
                    pos = lastOffsetLogged;
                }
                lastOffsetLogged += rec.getSize();
            }
            count++;
        }
        // The loops assume at least one do_ and one bd record exist. Each new slide, notes or
        // master sheet takes the next value of the do_ record's counter and raises it.
        int newId = usr.getLastSlideId() + 1;
        slideId.setRefId(newId);
        sl.setId(newId);
        usr.setFlags((short) 1);
        usr.setLastSlideId(newId);
        sl.setOffset(pos);
        ptr.setSlideOffset(slideId.getRefId(), pos);
        this.logger.log(3, "New slide ended up at " + pos);
        if (tempSlide != null) {
            s.setMaster(tempSlide.getMaster());
        } else {
            // Without a template the first master sheet is used, so masterSheets must be
            // non-empty.
            s.setMaster(masterSheets[0]);
        }
        // Reported only when the slide joined the collection and an undo step is wanted.
        if (!(listener == null || !addUndo || !addToCollection)) {
            listener.onSlideAdded(slides.length - 1);
        }
        return s;
    }

    /**
     * Follows the same identifier and placement steps as createSlide, applied to the notes list.
     * That list is created with instance 2 and appended to the document when missing.
     * templateNotes replaces the new sheet's record before onCreate runs, and the do_ flags are
     * not touched here.
     */
    public r createNotes(boolean addToCollection, boolean addUndo, av templateNotes) {
        bw noteList = documentRecord.getNotesList();
        if (noteList == null) {
            noteList = new bw();
            noteList.setInstance(2);
            documentRecord.appendChild(noteList);
        }
        bw.a[] nrList = noteList.getEntries();
        by max = null;
        for (int i = 0; i < nrList.length; i++) {
            by idAtom = nrList[i].getSlideId();
            if (idAtom.getIdentifier() >= 0) {
                if (max == null) {
                    max = idAtom;
                }
                if (max.getIdentifier() < idAtom.getIdentifier()) {
                    max = idAtom;
                }
            }
        }
        by slideId = new by();
        slideId.setIdentifier(max == null ? 256 : max.getIdentifier() + 1);
        noteList.addEntry(slideId);
        r n = new r(slideId.getIdentifier(), slideId.getRefId(), getDocumentRecord(), false);
        if (templateNotes != null) {
            n.setNotesRecord(templateNotes);
        }
        n.setSlideShow(this);
        n.onCreate();
        if (addToCollection) {
            addNotes(n);
            this.logger.log(3, "Added note " + (notes.length - 1) + " with ref " + slideId.getRefId() + " and identifier " + slideId.getIdentifier());
        }
        av sl = n.getNotesRecord();
        int count = 0;
        int pos = 0;
        bd ptr = null;
        do_ usr = null;
        int lastOffsetLogged = 0;
        int psrPos = slideShowRecords.indexOfNotes(sl);
        records = slideShowRecords.getRecords();
        for (bk rec : records) {
            if (rec.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                ptr = (bd) rec;
            }
            if (rec.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                usr = (do_) rec;
            }
            if (count == psrPos) {
                pos = lastOffsetLogged;
            }
            lastOffsetLogged += rec.getSize();
            count++;
        }
        int newId = usr.getLastSlideId() + 1;
        slideId.setRefId(newId);
        sl.setId(newId);
        usr.setLastSlideId(newId);
        sl.setOffset(pos);
        ptr.setSlideOffset(slideId.getRefId(), pos);
        this.logger.log(3, "New NOTES slide ended up at " + pos);
        return n;
    }

    /**
     * Does nothing when a notes master ref already exists. Otherwise it places a new notes master
     * record the way createNotes does, stores its ref in the page size, sets the raw page size to
     * 4320 by 5760, and adds six text placeholders with indexes 0 to 5. Their anchors lie inside
     * that raw page: two in the top band (y 0 to 288), one area at y 432 to 2592, one text area at
     * y 2736 to 5328, and two in the bottom band (y 5471 to 5759).
     */
    public void createDefaultMaster() {
        org.apache.poi.hslf.record.l pageSize = documentRecord.getPageSize();
        if (pageSize.getNotesMasterRef() == 0) {
            r master = new r(0, 0, getDocumentRecord(), true);
            master.setSlideShow(this);
            master.onCreate();
            av sl = master.getNotesRecord();
            int count = 0;
            int pos = 0;
            bd ptr = null;
            do_ usr = null;
            int lastOffsetLogged = 0;
            int psrPos = slideShowRecords.indexOfNotes(sl);
            records = slideShowRecords.getRecords();
            for (bk rec : records) {
                if (rec.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                    ptr = (bd) rec;
                }
                if (rec.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                    usr = (do_) rec;
                }
                if (count == psrPos) {
                    pos = lastOffsetLogged;
                }
                lastOffsetLogged += rec.getSize();
                count++;
            }
            int newId = usr.getLastSlideId() + 1;
            sl.setId(newId);
            usr.setLastSlideId(newId);
            sl.setOffset(pos);
            ptr.setSlideOffset(newId, pos);
            this.logger.log(3, "New NOTES slide ended up at " + pos);
            pageSize.setNotesMasterRef(newId);
            pageSize.setWidthRaw(4320);
            pageSize.setHeightRaw(5760);
            v shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.getTextStyle().setAlignment(4);
            shape.setAnchor(new RectF(0.0f, 0.0f, 1872.0f, 288.0f));
            shape.setPlaceholderType(10);
            shape.setPlaceholderIndex(0);
            master.addShape(shape);
            shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.getTextStyle().setAlignment(4);
            shape.setText("\r");
            shape.setAnchor(new RectF(2447.0f, 0.0f, 4319.0f, 288.0f));
            shape.setPlaceholderType(7);
            shape.setPlaceholderIndex(1);
            master.addShape(shape);
            shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.setAnchor(new RectF(720.0f, 432.0f, 3600.0f, 2592.0f));
            shape.setPlaceholderType(5);
            shape.setPlaceholderIndex(2);
            master.addShape(shape);
            shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.getTextStyle().setAlignment(2);
            shape.setText("Click to edit master text styles\r");
            shape.setAnchor(new RectF(432.0f, 2736.0f, 3888.0f, 5328.0f));
            shape.setPlaceholderType(6);
            shape.setPlaceholderIndex(3);
            master.addShape(shape);
            shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.getTextStyle().setAlignment(4);
            shape.setAnchor(new RectF(0.0f, 5471.0f, 1872.0f, 5759.0f));
            shape.setPlaceholderType(9);
            shape.setPlaceholderIndex(4);
            master.addShape(shape);
            shape = new v();
            shape.setShapeType(1);
            shape.setWordWrap(false);
            shape.getTextStyle().setAlignment(4);
            shape.setText("\r");
            shape.setAnchor(new RectF(2447.0f, 5471.0f, 4319.0f, 5759.0f));
            shape.setPlaceholderType(8);
            shape.setPlaceholderIndex(5);
            master.addShape(shape);
            notesMaster = master;
        }
    }

    /**
     * Appends a slide without reporting it. Then, for each template shape that is an at with a
     * placeholder ref, it clears that template shape's own text body. Unless mapLayoutType returns
     * -1, it also adds a v placeholder copying the shape's id, bounds and alignment. Placeholder
     * indexes count up from 0 over the placeholders actually added. When addUndo is set, the
     * listener hears a single onSlideAdded for the last position.
     */
    public aj addSlideFromTemplate(p template, boolean addUndo) {
        aj newSlide = addSlide(true, false);
        newSlide.setMaster(template);
        int shapeId = 0;
        for (w shape : template.getShapes()) {
            if ((shape instanceof at) && ((at) shape).getPlaceholderRef() != null) {
                ((at) shape).getTextBody().clearBody();
                int transform = mapLayoutType(((at) shape).getPlaceholderRef().getPlaceholderId());
                if (transform != -1) {
                    v placeholder = new v();
                    placeholder.setPlaceholderType(transform);
                    placeholder.setPlaceholderIndex(shapeId);
                    placeholder.setShapeId(shape.getShapeId());
                    placeholder.setText("\r");
                    placeholder.setAnchor(((at) shape).getBounds());
                    placeholder.getTextStyle().setAlignment(((at) shape).getTextStyle().getAlignment());
                    placeholder.applyStyle();
                    newSlide.addShape(placeholder);
                    shapeId++;
                }
            }
        }
        if (addUndo && listener != null) {
            listener.onSlideAdded(slides.length - 1);
        }
        return newSlide;
    }

    /**
     * Indexes outside 0 to count-1 are ignored. The slide's record is removed from
     * slideShowRecords first, and the last do_ and bd records are then looked up in the refreshed
     * list. The slide array and slide list entries are rebuilt without the index, and the later
     * slides are renumbered.
     */
    public void removeSlide(int index) {
        bd ptr = null;
        if (index >= 0 && index < getSlideCount()) {
            bt sl = slides[index].getSlideRecord();
            slideShowRecords.removeSlide(sl);
            records = slideShowRecords.getRecords();
            bw slideList = documentRecord.getSlideList();
            bw.a[] slidesList = slideList.getEntries();
            do_ usr = null;
            for (bk rec : records) {
                if (rec.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                    usr = (do_) rec;
                }
                if (rec.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                    ptr = (bd) rec;
                }
            }
            // The user-edit atom's last slide id goes down by one when it is the removed slide's
            // ref, and the slide's ref is removed from the last persist-pointer block.
            if (slidesList[index].getSlideId().getRefId() == usr.getLastSlideId()) {
                usr.setLastSlideId(usr.getLastSlideId() - 1);
            }
            ptr.removeSlideRef(slidesList[index].getSlideId().getRefId());
            bw.a[] newSlidesList = new bw.a[(slidesList.length - 1)];
            aj[] newSlides = new aj[(slides.length - 1)];
            if (index > 0) {
                System.arraycopy(slides, 0, newSlides, 0, index);
                System.arraycopy(slidesList, 0, newSlidesList, 0, index);
            }
            // getSlideCount still reports the old count here, because slides is only replaced
            // below. Example: removing index 1 of 5 copies slide 0, then slides 2 to 4 into
            // positions 1 to 3.
            if (index < getSlideCount() - 1) {
                System.arraycopy(slides, index + 1, newSlides, index, (getSlideCount() - 1) - index);
                System.arraycopy(slidesList, index + 1, newSlidesList, index, (slidesList.length - 1) - index);
            }
            for (int i = index; i < newSlides.length; i++) {
                newSlides[i].setNumber(i + 1);
            }
            slides = newSlides;
            slideList.setEntries(newSlidesList);
            if (listener != null) {
                listener.onSlideRemoved(index);
            }
        }
    }

    /**
     * Inserts a new slide at position. The slide is appended blank or from the template without a
     * listener call, moved there with buildMoveIndex unless it is already last, and then reported
     * once as onSlideAdded(position).
     */
    public aj getSlideTimingNode(int position, p tempFile) {
        aj ret = tempFile == null ? addSlide(true, false) : addSlideFromTemplate(tempFile, false);
        if (position < getSlideCount() - 1) {
            reorderSlides(buildMoveIndex(position), false);
        }
        if (listener != null) {
            listener.onSlideAdded(position);
        }
        return ret;
    }

    /**
     * Puts slide at idx in both the slide list and the array, renumbers from idx, then inserts its
     * record at the given record position. The last do_ gets its flags set and its last slide id
     * raised by one, and the last bd maps slideId's ref to the record's getRefId.
     */
    public void insertSlideRecord(int idx, aj slide, by slideId, int position) {
        documentRecord.getSlideListWritable().insertEntry(idx, slideId);
        aj[] newSlides = new aj[(slides.length + 1)];
        if (idx > 0) {
            System.arraycopy(slides, 0, newSlides, 0, idx);
        }
        newSlides[idx] = slide;
        if (idx < slides.length) {
            System.arraycopy(slides, idx, newSlides, idx + 1, slides.length - idx);
        }
        for (int i = idx; i < newSlides.length; i++) {
            newSlides[i].setNumber(i + 1);
        }
        slides = newSlides;
        this.logger.log(3, "Inserted slide at" + idx + " with ref " + slideId.getRefId() + " and identifier " + slideId.getIdentifier());
        bt sl = slide.getSlideRecord();
        slideShowRecords.insertSlide(position, sl);
        records = slideShowRecords.getRecords();
        bd ptr = null;
        do_ usr = null;
        for (bk rec : records) {
            if (rec.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                ptr = (bd) rec;
            }
            if (rec.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                usr = (do_) rec;
            }
        }
        int newId = usr.getLastSlideId() + 1;
        usr.setFlags((short) 1);
        usr.setLastSlideId(newId);
        ptr.setSlideOffset(slideId.getRefId(), sl.getRefId());
        if (listener != null) {
            listener.onSlideAdded(idx);
        }
    }

    /**
     * Returns null for an out-of-range idx. The copy is created at the end with the source's
     * extension and master, its list entry copies the source entry, and it is moved to idx+1
     * unless idx is already last. When the source has notes, a new notes sheet is built from the
     * source notes record and attached to the slide now at idx+1.
     */
    public aj duplicateSlide(int idx) {
        if (idx < 0 || idx >= slides.length) {
            return null;
        }
        aj slide = createSlide(true, false, slides[idx]);
        bw slideList = documentRecord.getSlideList();
        bw.a[] slidesList = slideList.getEntries();
        // The new slide's entry is overwritten before the reorder, so the copied entry moves along
        // with the slide.
        slidesList[slidesList.length - 1].copyFrom(slidesList[idx]);
        if (idx < getSlideCount() - 1) {
            reorderSlides(buildMoveIndex(idx + 1), false);
        }
        r oldSlideNotes = slides[idx].getNotesSheet();
        if (oldSlideNotes != null) {
            slides[idx + 1].setNotesSheet(createNotes(true, false, oldSlideNotes.getNotesRecord()));
        }
        if (listener != null) {
            listener.onSlideAdded(idx + 1);
        }
        return slide;
    }

    /**
     * Returns null when idx is outside the slide list.
     */
    public by getSlideIdentifier(int idx) {
        bw slideList = this.documentRecord.getSlideList();
        return (idx < 0 || idx >= slideList.getEntries().length) ? null : slideList.getEntries()[idx].getSlideId();
    }

    /**
     * refId is used as a position in slides. The result is -1 outside the array; otherwise it is
     * the record index that slideShowRecords reports for that slide's record.
     */
    public int getSlideIndexOfRef(int refId) {
        if (refId < 0 || refId >= slides.length) {
            return -1;
        }
        return slideShowRecords.getSlideRefIndex(slides[refId].getSlideRecord());
    }

    /**
     * Maps a template placeholder id to the type used for new slide placeholders: 1 to 4 become 13
     * to 16, 7 to 10 become -1 (which addSlideFromTemplate skips), and any other value passes
     * through unchanged.
     */
    public static int mapLayoutType(int src) {
        switch (src) {
            case 1:
                return 13;
            case 2:
                return 14;
            case 3:
                return 15;
            case 4:
                return 16;
            case 7:
            case 8:
            case 9:
            case 10:
                return -1;
            default:
                return src;
        }
    }

    /**
     * Blocks while a save started by saveTo is in progress and wakes when reloadFrom calls
     * notifyAll. Interrupts are swallowed and the wait resumes, so only the saving flag ends it.
     */
    public synchronized g getSyncedSheet(int idx) {
        while (saving) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return slideShowBackend.getRecord(idx);
    }

    /**
     * The handle must be a g, since it is cast; the result is the index the backend assigns.
     */
    public int getSaveIdMap(ShapeHandle source) {
        return slideShowBackend.addRecord((g) source);
    }

    /**
     * Finds the first document child that is an ao with tag value 63. If there is none, a new ao
     * is made but not attached, and created tells the returned object so. isPpt12 compares the
     * first master sheet's name with the literal, so at least one master sheet must exist.
     */
    public org.apache.poi.hslf.model.f getDocumentInfo() {
        boolean created = false;
        boolean isPpt12 = "___PPT12".equals(getMasterSheets()[0].getMasterName());
        bk[] childrenRecords = documentRecord.getChildRecords();
        ao in = null;
        int i = 0;
        while (i < childrenRecords.length) {
            if ((childrenRecords[i] instanceof ao) && ((ao) childrenRecords[i]).getTagValue() == 63) {
                in = (ao) childrenRecords[i];
                break;
            }
            i++;
        }
        if (in == null) {
            in = new ao((short) 63);
            created = true;
        }
        return new org.apache.poi.hslf.model.f(in, this, created, isPpt12);
    }

    /**
     * Creates the ExObjList container right after the page size record when it is missing. The
     * next object id is the atom's counter plus one, which is stored back. Type 1 builds an x and
     * type 2 builds a q. The id and path are written into the movie's media atom, and the id is
     * returned.
     */
    public int addMovieRef(String path, int type) {
        z exObjListContainer = (z) documentRecord.findChild(RecordTypes.ExObjList.typeID);
        if (exObjListContainer == null) {
            exObjListContainer = new z();
            documentRecord.insertChildAfter(exObjListContainer, documentRecord.getPageSize());
        }
        aa refData = exObjListContainer.getAtom();
        int id = ((int) refData.getObjectIdCounter()) + 1;
        refData.setObjectIdCounter(id);
        x movie;
        switch (type) {
            case 1:
                movie = new x();
                break;
            case 2:
                movie = new q();
                break;
            default:
                throw new IllegalArgumentException("Unsupported Movie: " + type);
        }
        exObjListContainer.addExObject(movie);
        ad video = movie.getVideoContainer();
        video.getExMediaAtom().setObjectId(id);
        video.getExMediaAtom().setMediaFlags(15204352);
        video.getCString().setText(path);
        return id;
    }

    /**
     * Takes its id from the same counter as addMovieRef. The hyperlink record goes directly after
     * the counter atom, and the id is set on both the record's link atom and the link object.
     */
    public int addDocumentRef(org.apache.poi.hslf.model.g link) {
        z exObjListContainer = (z) documentRecord.findChild(RecordTypes.ExObjList.typeID);
        if (exObjListContainer == null) {
            exObjListContainer = new z();
            documentRecord.insertChildAfter(exObjListContainer, documentRecord.getPageSize());
        }
        aa refData = exObjListContainer.getAtom();
        int id = ((int) refData.getObjectIdCounter()) + 1;
        refData.setObjectIdCounter(id);
        org.apache.poi.hslf.record.v hyperlink = new org.apache.poi.hslf.record.v();
        hyperlink.getLinkAtom().setLinkId(id);
        hyperlink.setAddress(link.getAddress());
        hyperlink.setTitle(link.getTitle());
        exObjListContainer.insertAfterAtom(hyperlink, refData);
        link.setId(id);
        return id;
    }

    /**
     * Master identifiers here are negative: the new one is one above the highest negative
     * identifier, or Integer.MIN_VALUE when there is none. Example: -5 and -3 give -2. The record
     * is inserted after the last MainMaster record, or at the end when there is none, at the byte
     * offset where that master ends. It then takes the next ref id from the last do_ record, is
     * mapped in the last bd, and is appended to masterSheets.
     */
    public ak addMasterSheet() {
        bk rec;
        org.apache.poi.hslf.record.au temp = new org.apache.poi.hslf.record.au(getDocumentRecord());
        bw list = documentRecord.getMasterList();
        if (list == null) {
            list = new bw();
            list.setInstance(1);
            documentRecord.appendChild(list);
        }
        bw.a[] vals = list.getEntries();
        by max = null;
        for (bw.a val : vals) {
            by idAtom = val.getSlideId();
            if (idAtom.getIdentifier() < 0 && (max == null || max.getIdentifier() < idAtom.getIdentifier())) {
                max = idAtom;
            }
        }
        by id = new by();
        id.setIdentifier(max == null ? Integer.MIN_VALUE : max.getIdentifier() + 1);
        list.addEntry(id);
        temp.setId(id.getIdentifier());
        bd ptr = null;
        do_ usr = null;
        int pos = records.length;
        int lastOffsetLogged = 0;
        int masterOffset = 0;
        // The scan runs over records as they were before the insert, so pos and masterOffset
        // describe the old list; masterOffset stays 0 when there is no MainMaster.
        for (int i = 0; i < records.length; i++) {
            rec = records[i];
            if (records[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                ptr = (bd) records[i];
            }
            if (records[i].getRecordType() == RecordTypes.UserEditAtom.typeID) {
                usr = (do_) records[i];
            }
            lastOffsetLogged += rec.getSize();
            if (records[i].getRecordType() == RecordTypes.MainMaster.typeID) {
                pos = i + 1;
                masterOffset = lastOffsetLogged;
            }
        }
        slideShowRecords.insertMaster(pos, temp);
        records = slideShowRecords.getRecords();
        int newId = usr.getLastSlideId() + 1;
        id.setRefId(newId);
        usr.setLastSlideId(newId);
        temp.setOffset(masterOffset);
        ptr.setSlideOffset(id.getRefId(), masterOffset);
        ak ret = new ak(temp, temp.getMasterId());
        ret.setSlideShow(this);
        ret.onCreate();
        ak[] newMaster = new ak[(masterSheets.length + 1)];
        System.arraycopy(masterSheets, 0, newMaster, 0, masterSheets.length);
        newMaster[masterSheets.length] = ret;
        masterSheets = newMaster;
        return ret;
    }

    /**
     * The sheet id is the current extra-sheet count added to a fixed constant, so successive calls
     * get consecutive ids. extraSheets is created on first use, and no list entry or ref id is
     * assigned here.
     */
    public org.apache.poi.hslf.model.l addTitleSheet() {
        as temp = new as(getDocumentRecord());
        temp.setId((extraSheets != null ? extraSheets.length : 0) - 1879048192);
        org.apache.poi.hslf.model.l slideMasterInfo = new org.apache.poi.hslf.model.l(temp, temp.getMasterId());
        slideMasterInfo.setSlideShow(this);
        slideMasterInfo.onCreate();
        if (extraSheets != null) {
            org.apache.poi.hslf.model.l[] newExtra = new org.apache.poi.hslf.model.l[(extraSheets.length + 1)];
            System.arraycopy(extraSheets, 0, newExtra, 0, extraSheets.length);
            newExtra[extraSheets.length] = slideMasterInfo;
            extraSheets = newExtra;
        } else {
            extraSheets = new org.apache.poi.hslf.model.l[1];
            extraSheets[0] = slideMasterInfo;
        }
        return slideMasterInfo;
    }

    public void setCurrentSlide(int slideNo) {
        currentSlide = slideNo;
    }

    public int getCurrentSlide() {
        return currentSlide;
    }

    public void writeToStream(OutputStream out, Hashtable<Integer, Integer> undoMap) {
        slideShowRecords.writeToStream(out, undoMap);
    }

    public Hashtable<Integer, Integer> getSaveIdTable(ProgressStream stream) {
        return slideShowRecords.getSaveIdTable(stream);
    }

    public void writeEncrypted(OutputStream out) {
        slideShowRecords.writeEncrypted(out);
    }

    public void writeStream(OutputStream out) {
        slideShowRecords.writeStream(out);
    }

    public boolean isEncrypted() {
        return slideShowRecords.isEncrypted();
    }

    public boolean hasPassword() {
        return slideShowRecords.hasPassword();
    }

    /**
     * Reports whether the backend currently holds any records.
     */
    public boolean isBackendDirty() {
        return slideShowBackend.hasRecords();
    }

    /**
     * Sets saving before writing the backend records, which makes getSyncedSheet wait; the flag
     * stays set until reloadFrom clears it. The progress range uses the backend's computed size,
     * with 50 as the second argument.
     */
    public synchronized void saveTo(ProgressStream out) {
        saving = true;
        out.setRange(slideShowBackend.computeSize(), 50);
        slideShowBackend.writeRecords(out);
    }

    /**
     * Calls discardRedo and pushes the command. Outside replay it first cuts the undone entries
     * from the log tail and then appends this command, so the log keeps the same order as the undo
     * stack. The listener hears onChanged either way.
     */
    public void recordCommand(PowerPointUndoCommand command) {
        undoStack.discardRedo();
        undoStack.push(command);
        if (!replaying) {
            truncateLog();
            writeCommandToLog(command);
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    public PowerPointUndoCommand getLastUndoCommand() {
        return (PowerPointUndoCommand) undoStack.peek();
    }

    public boolean canUndo() {
        return undoStack.canUndo();
    }

    public boolean canRedo() {
        return undoStack.canRedo();
    }

    /**
     * Undoes the last command through beginLogEntry, which counts it as undone and writes the
     * state. It then calls discardRedo and, outside replay, cuts the undone entries out of the
     * log.
     */
    public void endCommand() {
        beginLogEntry();
        undoStack.discardRedo();
        if (!replaying) {
            truncateLog();
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Undoes one command. Outside replay it counts one more undone entry at the log tail and
     * persists the count; recoverState later undoes the same number of commands after replay.
     */
    public void beginLogEntry() {
        undoStack.undo();
        if (!replaying) {
            logEntryCount++;
            writeStateFile();
        }
    }

    /**
     * Redoes one command and, outside replay, counts one fewer undone entry before persisting the
     * state.
     */
    public void endLogEntry() {
        undoStack.redo();
        if (!replaying) {
            logEntryCount--;
            writeStateFile();
        }
    }

    public void setTimeout(int timeoutHigh) {
        slideShowRecords.setTimeout(timeoutHigh);
    }

    public void setFlags(short revisionCount) {
        slideShowRecords.setFlags(revisionCount);
    }

    /**
     * True when the log has any bytes before its pointer or the document is dirty; false when
     * there is no log file or an I/O error occurs.
     */
    public boolean hasPendingLog() {
        try {
            if (logFile != null) {
                return logFile.getFilePointer() > 0 || dirty;
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Pushes the current password, which may be null, to the record layer and to every non-null
     * slide.
     */
    public void applyPassword() {
        slideShowRecords.setPassword(password);
        if (slides != null) {
            int n = slides.length;
            for (int i = 0; i < n; i++) {
                if (slides[i] != null) {
                    slides[i].applyPassword();
                }
            }
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * Linear search that returns null when no master sheet has the id.
     */
    public ak getMasterById(int id) {
        for (int i = 0; i < masterSheets.length; i++) {
            if (masterSheets[i].getMasterId() == id) {
                return masterSheets[i];
            }
        }
        return null;
    }

    /**
     * Reloads the records, clears saving and wakes every thread waiting in getSyncedSheet.
     */
    public synchronized void reloadFrom(RandomAccessFile file, String sourcePath) {
        slideShowRecords.reloadFrom(file, sourcePath);
        saving = false;
        notifyAll();
    }

    public void swapDocumentRefs(g first, g second) {
        slideShowBackend.replaceRecord(first, second);
    }

    /**
     * Only a clean document can become dirty here, and only if the new password differs from the
     * old one; two nulls count as equal. A dirty document stays dirty. Example: a clean document
     * with password "a" stays clean when given "a" and becomes dirty when given null. The password
     * and flag are then written to the state file.
     */
    public void changePassword(String newPswd) {
        boolean changed = true;
        if (!dirty) {
            if (newPswd == null) {
                if (password == null) {
                    changed = false;
                }
                dirty = changed;
            } else {
                if (newPswd.equals(password)) {
                    changed = false;
                }
                dirty = changed;
            }
        }
        password = newPswd;
        writeStateFile();
    }

    /**
     * Changes the password without touching dirty, then persists it to the state file.
     */
    public void setPasswordNoDirty(String newPswd) {
        password = newPswd;
        writeStateFile();
    }

    /**
     * Returns false when a layout for master already has this name, ignoring case, and true
     * otherwise, including when there are no extra sheets. createPlaceholderShapes assigns a
     * layout only on true.
     */
    private boolean hasLayoutNamed(ak master, String name) {
        if (extraSheets == null) {
            return true;
        }
        for (org.apache.poi.hslf.model.l layout : getLayoutsFor(master)) {
            if (name.equalsIgnoreCase(layout.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the slide has no time tree; otherwise the tree is built with no parent
     * node.
     */
    public IAnimationNode getAnimationNode(int id, SlideResourceProvider packet) {
        db node = ((bv) slides[id].getSlideExtension()).getTimeTree();
        return node == null ? null : AnimationTreeBuilder.buildNode(null, node, slides[id], packet);
    }

    /**
     * For each VisualShapeOrSoundAtom record in the slide's time tree, stores the index of the
     * slide shape with the same shape id, as found by findShapeIndex. Slides without a time tree
     * are skipped.
     */
    private void bindSoundShapes(aj sop) {
        db tree = ((bv) sop.getSlideExtension()).getTimeTree();
        if (tree != null) {
            for (org.apache.poi.a_2 child : (List<org.apache.poi.a_2>) (List) tree.findChildren(RecordTypes.VisualShapeOrSoundAtom.typeID)) {
                dr shape = (dr) child;
                shape.setShapeIndex(sop.findShapeIndex(shape.getShapeId()));
            }
        }
    }

    /**
     * Returns null for an index outside the sound list. Each slot is created on first request from
     * the file that getSoundPath exports, so loop only affects that first creation and later calls
     * return the cached player.
     */
    public MediaPlayer getMediaPlayer(int soundIndex, boolean loop) {
        k[] sounds = getSoundData();
        PropertyBase.PlayerSlot ps = null;
        if (soundIndex < sounds.length && soundIndex >= 0) {
            if (mediaPlayers == null) {
                mediaPlayers = new PropertyBase.PlayerSlot[sounds.length];
            }
            if (mediaPlayers[soundIndex] != null) {
                ps = mediaPlayers[soundIndex];
            } else {
                mediaPlayers[soundIndex] = PropertyBase.createPlayer(getSoundPath(sounds[soundIndex], soundIndex), loop);
                ps = mediaPlayers[soundIndex];
            }
        }
        return ps;
    }

    /**
     * Clears slots whose player reports isReleasable, without calling release on them; a later
     * request creates a new player.
     */
    public void releaseFinishedPlayers() {
        if (mediaPlayers != null) {
            for (int i = 0; i < mediaPlayers.length; i++) {
                if (mediaPlayers[i] != null && mediaPlayers[i].isReleasable()) {
                    mediaPlayers[i] = null;
                }
            }
        }
    }

    /**
     * Releases every player and discards the array, so the next getMediaPlayer call allocates it
     * again.
     */
    public void releaseAllPlayers() {
        if (mediaPlayers != null) {
            for (int i = 0; i < mediaPlayers.length; i++) {
                if (mediaPlayers[i] != null) {
                    mediaPlayers[i].release();
                }
            }
            mediaPlayers = null;
        }
    }

    /**
     * First gives each title sheet with a null or empty name the default name for index 0, and
     * records the sheet id of its master. Then, for each master sheet and each index from
     * nameIndices, it assigns the layout through the namer when hasLayoutNamed returns true. The
     * index-0 default name is skipped for masters that already have a title sheet.
     */
    public void createPlaceholderShapes() {
        org.apache.poi.hslf.model.m namer = new org.apache.poi.hslf.model.m(this);
        Set<Integer> newPlayers = new HashSet();
        if (titleSheets != null) {
            for (au ts : titleSheets) {
                if (ts.getName() == null || ts.getName().equals("")) {
                    ts.setName(org.apache.poi.hslf.model.m.defaultName(0));
                }
                newPlayers.add(ts.getMaster().getSheetId());
            }
        }
        for (ak master : masterSheets) {
            for (int index : org.apache.poi.hslf.model.m.nameIndices()) {
                String layoutName = org.apache.poi.hslf.model.m.defaultName(index);
                if ((!newPlayers.contains(master.getSheetId()) || !layoutName.equals(org.apache.poi.hslf.model.m.defaultName(0))) && hasLayoutNamed(master, layoutName)) {
                    namer.assign(master, index);
                }
            }
        }
    }

    /**
     * Collects the extra sheets whose slide atom's master ref equals master's sheet id; the list
     * is empty when there are none.
     */
    public List<org.apache.poi.hslf.model.l> getLayoutsFor(p master) {
        List<org.apache.poi.hslf.model.l> matches = new LinkedList();
        if (extraSheets != null) {
            for (org.apache.poi.hslf.model.l layout : extraSheets) {
                if (master.getSheetId() == layout.getMasterRecord().getSlideAtom().getMasterRef()) {
                    matches.add(layout);
                }
            }
        }
        return matches;
    }

    /**
     * Returns null after closeFiles has run.
     */
    public SlideDrawerQueue getShapeRenderer() {
        return shapeRenderPool;
    }

    public void notifySheetUpdate(w sheet) {
        if (listener != null) {
            listener.onSheetUpdated(sheet);
        }
    }

    /**
     * Starts the PDF exporter as soon as it is built and keeps it in exporter so that cancelExport
     * can stop it.
     */
    public void exportToUri(Context context, Uri targetUri, PdfExportListener listener, SlideResourceProvider slideSource, DisplayMetrics metrics, TempFileManager2 tempFiles, Object range) {
        this.exporter = new PdfSlideExporter(context, targetUri, listener, this, slideSource, metrics, tempFiles);
        this.exporter.start();
    }

    public void exportToStream(Context context, OutputStream output, PdfExportListener listener, SlideResourceProvider slideSource, DisplayMetrics metrics, TempFileManager2 tempFiles, SlideExporter.PageRangeSource ranges) {
        this.exporter = new StreamSlideExporter(context, output, listener, this, slideSource, metrics, tempFiles, ranges);
        this.exporter.start();
    }

    /**
     * Cancels the running exporter and forgets it, so a second call does nothing.
     */
    public void cancelExport() {
        if (this.exporter != null) {
            this.exporter.cancel();
            this.exporter = null;
        }
    }

    /**
     * Fires onSlideAccessed after the shape is fetched.
     */
    public org.apache.poi.hslf.model.a_2 getShapeByIndex(int idx, int shapeIdx) {
        org.apache.poi.hslf.model.a_2 shape = slides[idx].getShapeAt(shapeIdx);
        if (listener != null) {
            listener.onSlideAccessed(idx);
        }
        return shape;
    }

    public void setSoundData(k entry, int idx) {
        entry.bindTo(documentRecord, idx);
    }

    public int getSoundCount() {
        return k.countSounds(documentRecord);
    }

    /**
     * Registers the entry with pictureStore and returns whatever addRef gives back.
     */
    public int addFontRef(l picture) {
        return pictureStore.addRef(picture);
    }

    public int addFontEntry(c font) {
        return fontStore.add(font);
    }

    public c[] getFontEntries() {
        return fontStore.toArray();
    }

    /**
     * Uses the shape's own path when it is set. Otherwise pictureStore resolves the media id under
     * the temp base directory, which needs a non-null factory.
     */
    public String getPicturePath(org.apache.poi.hslf.model.q shape) {
        String mediaPath = shape.getPath();
        if (mediaPath == null) {
            mediaPath = pictureStore.resolvePath(shape.getMediaId(), tempFileFactory.getBaseDir());
        }
        return mediaPath;
    }

    public String getSoundPath(k sound, int index) {
        return b.export(sound, tempFileFactory.getBaseDir(), index);
    }

    public org.apache.poi.hslf.model.q createPictureRef(int mediaId, int shapeId, org.apache.poi.hslf.model.z parent) {
        return new org.apache.poi.hslf.model.q(mediaId, false, shapeId, parent);
    }

    /**
     * An .avi extension, in any letter case, registers a type-2 movie ref and anything else a
     * type-1 ref; the returned shape refers to the new object id.
     */
    public org.apache.poi.hslf.model.q createMovieRef(String path, int shapeId, org.apache.poi.hslf.model.z parent) {
        int mediaId;
        if (".avi".equals(FileUtils.getExtension(path).toLowerCase())) {
            mediaId = addMovieRef(path, 2);
        } else {
            mediaId = addMovieRef(path, 1);
        }
        return new org.apache.poi.hslf.model.q(mediaId, true, shapeId, parent);
    }

    public l[] getPictures() {
        return pictureStore.getPictures();
    }

    /**
     * Queues the slide on the renderer created in the constructor.
     */
    public void renderSlide(s slide, Context context, float scale) {
        slideRenderer.queue(slide, context, scale);
    }

    public c getFontByName(String name) {
        return fontStore.findByPath(name);
    }

    /**
     * Adds the shape to the slide, then fires onSlideAccessed.
     */
    public org.apache.poi.hslf.model.e getShapeFromRect(int slideIndex, RectF bounds, ShapePath shapePath) {
        org.apache.poi.hslf.model.e shape = slides[slideIndex].addRectShape(bounds, shapePath);
        if (listener != null) {
            listener.onSlideAccessed(slideIndex);
        }
        return shape;
    }

    public a getListener() {
        return this.listener;
    }
}

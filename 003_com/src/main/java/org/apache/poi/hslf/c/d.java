/*
 * Keeps an opened HSLFSlideShow (ehh) in step with in-memory arrays built from its records: erC,
 * erD, erz, erA, erB and erF. The constructors index the persist pointer blocks into erw and erx,
 * resolve the lists held by the document record ery into those arrays, and call c(this) on each
 * object they build. Most additions and removals insert or remove a record through ehh, reload
 * egY, and patch the last UserEditAtom and PersistPtrIncrementalBlock so the record gets a persist
 * id and an offset; the listener erL is told afterwards when it is set. Commands go through
 * c(PowerPointUndoCommand) into the UndoStack dtJ and, when a TempFileManager was given, into an
 * append-only log plus a two-slot state file, which aRe replays to rebuild a session. Saving sets
 * erN, and Bc blocks until c(RandomAccessFile, String) clears it.
 */
package org.apache.poi.hslf.c;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.powerpoint.FilePicture;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.commands.CommandFactory;
import com.fenlerel.office.powerpoint.commands.CommandSerializer;
import com.fenlerel.office.powerpoint.commands.PowerPointUndoCommand;
import com.fenlerel.office.powerpoint.rendering.SlideDrawerQueue;
import com.fenlerel.office.powerpoint.pdfexport.SlidePdfExporter;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.office.powerpoint.timingtree.AnimationTreeBuilder;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.a_2;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.au;
import org.apache.poi.hslf.b.f;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.v;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.record.ExObjListAtom;
import org.apache.poi.hslf.record.aj;
import org.apache.poi.hslf.record.am;
import org.apache.poi.hslf.record.aq;
import org.apache.poi.hslf.record.as;
import org.apache.poi.hslf.record.at;
import org.apache.poi.hslf.record.ba;
import org.apache.poi.hslf.record.bb;
import org.apache.poi.hslf.record.bf;
import org.apache.poi.hslf.record.bh;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordContainer;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.bn;
import org.apache.poi.hslf.record.br;
import org.apache.poi.hslf.record.bt;
import org.apache.poi.hslf.record.bu;
import org.apache.poi.hslf.record.bw;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.dl;
import org.apache.poi.hslf.record.do_;
import org.apache.poi.hslf.record.k;
import org.apache.poi.util.l;
import org.apache.poi.util.m;

public final class d
{
  /**
   * Callbacks that d fires only when a listener was set through a(a). iZ gets the index of an
   * added item, ja the index of a removed one, jb the index whose shapes changed, jc the index
   * whose offsets X set, and c(int[]) the new order. Qe fires after c(PowerPointUndoCommand) and
   * after aRA.
   */
  public interface a
  {
    public abstract void c(w shape);

    public abstract void Qe();

    public abstract void ja(int slide);

    public abstract void c(int[] order);

    public abstract void b(w shape);

    public abstract void iZ(int slide);

    public abstract void jb(int slide);

    public abstract void jc(int slide);

    public abstract void a(org.apache.poi.hslf.b.at shape, int start, int end);
  }

  /**
   * Stored by Bd and returned by aRy; nothing else in d reads it.
   */
  private int erG = 0;
  private m eeJ = l.i(getClass());
  /**
   * Password written into each state slot as an empty string when null; aRe turns an empty stored
   * string back into null.
   */
  private String duh;
  private TempFileManager bqd;
  /**
   * Log file log.bin. b(PowerPointUndoCommand) appends entries, aRf trims them from the tail and
   * AR replays them; it stays null when no TempFileManager was given.
   */
  private RandomAccessFile dtW;
  /**
   * State file state.bin: an int at offset 0 names the current slot, and each of the two slots
   * starts at slot * 1024 + 4.
   */
  private RandomAccessFile dtV;
  private int erI;
  /**
   * Number of logged commands at the tail of dtW that are currently undone. wA raises it, wB
   * lowers it, and aRf drops that many entries and resets it to 0.
   */
  private int erH;
  /**
   * True only while aRe replays the log, so c, wA, wB and aRA change the undo stack without
   * writing to dtW or dtV.
   */
  private boolean erJ;
  UndoStack dtJ = new UndoStack();
  /**
   * Records found by aRg, indexed by the rank of their persist reference id among all known ids;
   * erx maps a reference id to that index.
   */
  private Record[] erw;
  private Hashtable<Integer, Integer> erx;
  /**
   * Top-level records of ehh. Each method that inserts or removes a record reloads this array
   * through aHU, since positions and offsets shift.
   */
  private Record[] egY;
  private k ery;
  /**
   * Set by kv when the password changes and stored in the state slot; asf reports pending work
   * while it is true. Only aRb and the RandomAccessFile constructor set it back to false.
   */
  private boolean erK;
  private org.apache.poi.hslf.b.aj[] erz;
  private r erF;
  private r[] erD;
  private org.apache.poi.hslf.b.l[] erB;
  private au[] erA;
  private aj erE;
  private ai[] erC;
  /**
   * Listener set by a(a); every callback is skipped while it is null.
   */
  private a erL;
  private b erM;
  /**
   * True from d(ProgressOutputStream) until c(RandomAccessFile, String); Bc waits while it is set.
   */
  private volatile boolean erN = false;
  private SlideDrawerQueue erO;
  private HSLFSlideShow ehh;
  private SlidePdfExporter erP;

  public d(AnimationContext context, String path, TempFileManager tempFiles, boolean addDefaultLayouts)
    throws IOException
  {
    this(HSLFSlideShow.a(context, path, tempFiles), tempFiles, addDefaultLayouts);
  }

  public d(RandomAccessFile file, String password, TempFileManager tempFiles, boolean addDefaultLayouts)
  {
    this(new HSLFSlideShow(file, password), tempFiles, addDefaultLayouts);
    // duh keeps the password so that arV can store it in the state slot and aKz can pass it back
    // to ehh.
    this.erK = false;
    this.duh = password;
  }

  public d(HSLFSlideShow document, TempFileManager tempFiles, boolean addDefaultLayouts)
  {
    this.bqd = tempFiles;
    this.ehh = document;
    // Order matters here. j links each ba child to its parent container. aRg must build erw and
    // erx and find ery before aRh resolves references through AS. erM then needs ery's drawing
    // group.
    this.egY = this.ehh.aHU();
    for (int i = 0; i < this.egY.length; i++)
      j(this.egY[i]);
    aRg();
    aRh();
    this.erM = new b(this.ery.getPPDrawingGroup(), document);
    // aRB reads erz and erA, which aRh has just filled.
    if (addDefaultLayouts)
      aRB();
    this.erO = new SlideDrawerQueue();
    for (ai slide : this.erC)
      e(slide);
  }

  // Re-executes the commands stored in the log up to the given position.
  private void AR(int length)
    throws IOException
  {
    // The log is read from the start up to length, which aRe takes from the state slot; any bytes
    // past it are ignored. Each entry is type, length, data, length, so both length ints are read
    // and discarded while command.load reads the data itself.
    this.dtW.seek(0L);
    while (this.dtW.getFilePointer() < length)
    {
      int type = this.dtW.readInt();
      this.dtW.readInt();
      CommandSerializer command = CommandFactory.createCommand(type);
      command.load(this, this.dtW);
      this.dtW.readInt();
      // c pushes the command onto dtJ. aRe sets erJ first, so the replay neither rewrites nor
      // truncates the log.
      c((PowerPointUndoCommand)command);
    }
  }

  /**
   * Returns null, after a level-7 log line, when refId is not among the ids aRg collected. A known
   * id whose record was not matched by offset also gives null.
   */
  private Record AS(int refId)
  {
    Record record = null;
    Integer coreId = this.erx.get(Integer.valueOf(refId));
    if (coreId != null)
      record = this.erw[coreId.intValue()];
    else
      this.eeJ.f(7, "We tried to look up a reference to a core record, but there was no core ID for reference ID " + refId);
    return record;
  }

  /**
   * Reads the bn child of the ai's container through aNw. AV, AW and X treat a null result as no
   * offsets set.
   */
  private bn AU(int index)
  {
    return ((bt)this.erC[index].aJZ()).aNw();
  }

  // Order that moves the last slide to the given position.
  private int[] AX(int index)
  {
    int[] order = new int[aRi()];
    for (int i = 0; i < order.length; i++)
      if (i < index)
        order[i] = i;
      else if (i == index)
        order[i] = (aRi() - 1);
      else
        order[i] = (i - 1);
    return order;
  }

  /**
   * Maps 1 to 4 onto 13 to 16, and 7 to 10 onto -1; any other value is returned unchanged, so 5
   * stays 5. a(p, boolean) skips shapes whose mapped type is -1.
   */
  public static int Bb(int type)
  {
    switch (type)
    {
    default:
      break;
    case 1:
      type = 13;
      break;
    case 2:
      type = 14;
      break;
    case 3:
      type = 15;
      break;
    case 4:
      type = 16;
      break;
    case 7:
    case 8:
    case 9:
    case 10:
      type = -1;
    }
    return type;
  }

  /**
   * The new identifier is one above the largest non-negative aNF in the slide list, or 256 when
   * there is none; ids 256 and 258 give 259. With a source, its container and master are copied.
   * Without one, the first entry of erz becomes the master, so erz must not be empty. The record
   * is then added to ehh and given the next persist id and its byte offset.
   */
  private ai a(boolean add, boolean notify, ai source)
  {
    bu slideList = this.ery.getOrCreateSlideSlideListWithText();
    bu.a[] entries = slideList.aNB();
    bw last = null;
    for (int i = 0; i < entries.length; i++)
    {
      bw identifier = entries[i].aNC();
      if (identifier.aNF() >= 0)
      {
        if (last == null)
          last = identifier;
        if (last.aNF() < identifier.aNF())
          last = identifier;
      }
    }
    bw newId = new bw();
    newId.zX(last == null ? 256 : last.aNF() + 1);
    slideList.a(newId);
    bu.a[] updated = slideList.aNB();
    // The number passed is erC.length + 1 whether or not add is true; it matches the new last
    // position only when add appends the object.
    ai slide = new ai(newId.aNF(), newId.aNE(), this.erC.length + 1, aRt(), updated[(updated.length - 1)]);
    if (source != null)
      slide.a(source.aJZ());
    slide.c(this);
    slide.onCreate();
    if (add)
    {
      ai[] slides = new ai[this.erC.length + 1];
      System.arraycopy(this.erC, 0, slides, 0, this.erC.length);
      slides[this.erC.length] = slide;
      this.erC = slides;
      this.eeJ.f(3, "Added slide " + this.erC.length + " with ref " + newId.aNE() + " and identifier " + newId.aNF());
    }
    br slideRecord = slide.aKw();
    int position = this.ehh.a(slideRecord);
    this.egY = this.ehh.aHU();
    int offset = 0;
    int slideOffset = 0;
    dl userEdit = null;
    bb persistPtr = null;
    // One pass keeps the last PersistPtrIncrementalBlock and UserEditAtom seen and sums record
    // sizes. slideOffset is the sum of the sizes before the inserted record, so sizes 100, 40 and
    // 60 with position 2 give 140.
    for (int i = 0; i < this.egY.length; i++)
    {
      Record record = this.egY[i];
      if (record == null)
        continue;
      persistPtr = record.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)record : persistPtr;
      if (record.getRecordType() == RecordTypes.UserEditAtom.typeID)
        userEdit = (dl)record;
      slideOffset = i == position ? offset : slideOffset;
      offset += record.getSize();
    }
    // persistId is one past MaxPersistWritten. It goes to the identifier, the record and the
    // UserEditAtom, and the pointer block maps the identifier's aNE to the offset.
    int persistId = userEdit.getMaxPersistWritten() + 1;
    newId.zW(persistId);
    slideRecord.zM(persistId);
    userEdit.setLastViewType((short)1);
    userEdit.setMaxPersistWritten(persistId);
    slideRecord.zy(slideOffset);
    persistPtr.eE(newId.aNE(), slideOffset);
    this.eeJ.f(3, "New slide ended up at " + slideOffset);
    if (source != null)
      slide.d(source.aIO());
    else
      slide.d(this.erz[0]);
    // Only an appended object triggers iZ, and always with the last index.
    if ((notify) && (this.erL != null) && (add))
      this.erL.iZ(this.erC.length - 1);
    return slide;
  }

  // True when no layout of the master already uses the name.
  private boolean a(org.apache.poi.hslf.b.aj master, String name)
  {
    // Returns true when erB is null. Names are compared ignoring case, and only layouts that
    // h(master) links to this master count.
    if (this.erB != null)
    {
      Iterator<org.apache.poi.hslf.b.l> iterator = h(master).iterator();
      while (iterator.hasNext())
      {
        org.apache.poi.hslf.b.l layout = iterator.next();
        if (name.equalsIgnoreCase(layout.getName()))
          return false;
      }
    }
    return true;
  }

  /**
   * Starts a fresh session when a TempFileManager exists: new state and log files, no undone
   * entries, and erI set to 1 so that the first arV flips it and writes slot 0.
   */
  private void aRd()
    throws IOException
  {
    if (this.bqd != null)
    {
      this.dtV = this.bqd.createFile("state.bin");
      this.erI = 1;
      this.erH = 0;
      this.dtW = this.bqd.createFile("log.bin");
      arV();
    }
  }

  // Drops the last erH entries from the end of the log.
  private void aRf()
    throws IOException
  {
    if (this.dtW != null)
    {
      // Walks back from the current log position using the trailing length of each entry. An entry
      // with L data bytes takes L + 12 bytes (type and two lengths), so with erH 2 and tail
      // entries of 20 and 8 data bytes the position drops by 20 and then by 32. The file is then
      // cut there, so the next entry overwrites the undone ones. The file pointer must sit at the
      // end of the last entry, as it does after b and AR.
      int position = (int)this.dtW.getFilePointer();
      while (this.erH > 0)
      {
        this.dtW.seek(position - 4);
        position -= this.dtW.readInt() + 12;
        this.erH -= 1;
      }
      this.dtW.seek(position);
      this.dtW.setLength(position);
    }
  }

  // Maps each persist reference to the record stored at its offset.
  private void aRg()
  {
    // For each id in each persist pointer block, the offset from the latest block wins, because a
    // later block removes the id and puts it again.
    Hashtable offsets = new Hashtable();
    for (int i = 0; i < this.egY.length; i++)
    {
      if (!(this.egY[i] instanceof bb)) {
        continue;
      }
      bb persistPtr = (bb)this.egY[i];
      int[] ids = persistPtr.getKnownSlideIDs();
      for (int j = 0; j < ids.length; j++)
      {
        Integer id = Integer.valueOf(ids[j]);
        if (offsets.containsKey(id))
          offsets.remove(id);
      }
      Hashtable entries = persistPtr.getSlideLocationsLookup();
      for (int j = 0; j < ids.length; j++)
      {
        Integer id = Integer.valueOf(ids[j]);
        offsets.put(id, entries.get(id));
      }
    }
    this.erw = new Record[offsets.size()];
    this.erx = new Hashtable<>();
    int[] refIds = new int[this.erw.length];
    Enumeration keys = offsets.keys();
    for (int i = 0; i < refIds.length; i++)
      refIds[i] = ((Integer)keys.nextElement()).intValue();
    // The core index is the rank of the id after sorting: ids 1, 3 and 7 map to 0, 1 and 2.
    Arrays.sort(refIds);
    for (int i = 0; i < refIds.length; i++)
      this.erx.put(Integer.valueOf(refIds[i]), Integer.valueOf(i));
    // Each bf record is placed at the core index of every id whose stored offset equals its aMA()
    // value; bh records also get that id through zM.
    for (int i = 0; i < this.egY.length; i++)
    {
      if (!(this.egY[i] instanceof bf)) {
        continue;
      }
      bf persistable = (bf)this.egY[i];
      Integer offset = persistable.aMA();
      for (int j = 0; j < refIds.length; j++)
      {
        Integer refId = Integer.valueOf(refIds[j]);
        if (!((Integer)offsets.get(refId)).equals(offset)) {
          continue;
        }
        int coreId = this.erx.get(refId).intValue();
        if ((persistable instanceof bh))
          ((bh)this.egY[i]).zM(refId);
        this.erw[coreId] = this.egY[i];
      }
    }
    // The Document record found here becomes ery. When several are present, the one with the
    // highest core index wins, and erE comes from its environment.
    for (int i = 0; i < this.erw.length; i++)
      if ((this.erw[i] != null) && (this.erw[i].getRecordType() == RecordTypes.Document.typeID))
      {
        this.ery = ((k)this.erw[i]);
        this.erE = this.ery.getEnvironment().aMm();
      }
  }

  private void aRh()
  {
    // aRg must have found ery first; without it the file is rejected.
    if (this.ery == null)
    {
      throw new CorruptPowerPointFileException("The PowerPoint file didn't contain a Document Record in its PersistPtr blocks. It is probably corrupt.");
    }
    bu masterList = this.ery.getMasterSlideListWithText();
    bu slideList = this.ery.getSlideSlideListWithText();
    bu notesList = this.ery.getNotesSlideListWithText();
    // In the master list, br entries become au objects in erA and as entries become aj objects in
    // erz; other record types are skipped. Both arrays stay null when the list is missing.
    if (masterList != null)
    {
      bu.a[] entries = masterList.aNB();
      ArrayList<org.apache.poi.hslf.b.aj> masters = new ArrayList<>();
      ArrayList<au> titleMasters = new ArrayList<>();
      for (int i = 0; i < entries.length; i++)
      {
        Record record = b(entries[i]);
        int slideId = entries[i].aNC().aNF();
        if ((record instanceof br))
        {
          au titleMaster = new au((br)record, slideId);
          titleMaster.c(this);
          titleMasters.add(titleMaster);
        }
        else if ((record instanceof as))
        {
          org.apache.poi.hslf.b.aj master = new org.apache.poi.hslf.b.aj((as)record, slideId);
          master.c(this);
          masters.add(master);
        }
      }
      this.erz = new org.apache.poi.hslf.b.aj[masters.size()];
      masters.toArray(this.erz);
      this.erA = new au[titleMasters.size()];
      titleMasters.toArray(this.erA);
    }
    // A notes master persist of 0 means there is none. Otherwise AS resolves it, and erF is set
    // only when the record is an at.
    int notesMasterRef = aRt().getDocumentAtom().getNotesMasterPersist();
    if (notesMasterRef != 0)
    {
      Record record = AS(notesMasterRef);
      if ((record instanceof at))
      {
        this.erF = new r((at)record);
        this.erF.c(this);
      }
    }
    // notesIndexById maps each notes entry's aNF to its index in erD. Entries that are not at
    // records are logged and left out, so the indexes count only the kept entries.
    Hashtable<Integer, Integer> notesIndexById = new Hashtable<>();
    at[] notesRecords;
    if (notesList == null)
    {
      notesRecords = new at[0];
    }
    else
    {
      bu.a[] entries = notesList.aNB();
      ArrayList<at> records = new ArrayList<>();
      for (int i = 0; i < entries.length; i++)
      {
        Record record = b(entries[i]);
        if ((record instanceof at))
        {
          records.add((at)record);
          notesIndexById.put(entries[i].aNC().aNF(), records.size() - 1);
        }
        else
        {
          this.eeJ.f(7, "A Notes SlideAtomSet at " + i + " said its record was at refID " + entries[i].aNC().aNE() + ", but that was actually a " + record);
        }
      }
      notesRecords = records.toArray(new at[records.size()]);
    }
    bu.a[] slideEntries = new bu.a[0];
    br[] slideRecords;
    if (slideList == null)
    {
      slideRecords = new br[0];
    }
    else
    {
      slideEntries = slideList.aNB();
      slideRecords = new br[slideEntries.length];
      // Unlike a notes entry, a slide entry that does not resolve to a br stops loading with
      // FileCorruptedException.
      for (int i = 0; i < slideEntries.length; i++)
      {
        Record record = b(slideEntries[i]);
        if (!(record instanceof br))
        {
          this.eeJ.f(7, "A Slide SlideAtomSet at " + i + " said its record was at refID " + slideEntries[i].aNC().aNE() + ", but that was actually a " + record);
          throw new FileCorruptedException();
        }
        slideRecords[i] = ((br)record);
      }
    }
    this.erD = new r[notesRecords.length];
    for (int i = 0; i < this.erD.length; i++)
    {
      this.erD[i] = new r(notesRecords[i]);
      this.erD[i].c(this);
    }
    this.erC = new ai[slideRecords.length];
    for (int i = 0; i < this.erC.length; i++)
    {
      bu.a entry = slideEntries[i];
      int slideId = entry.aNC().aNF();
      r notes = null;
      // A notes id of 0 means no notes. An id with no matching notes entry is logged, and the ai
      // gets null notes. Each ai is numbered i + 1.
      int notesId = slideRecords[i].aNv().aNs();
      if (notesId != 0)
      {
        Integer notesIndex = notesIndexById.get(notesId);
        if (notesIndex != null)
        {
          notes = this.erD[notesIndex.intValue()];
        }
        else
        {
          this.eeJ.f(7, "Notes not found for noteId=" + notesId);
        }
      }
      this.erC[i] = new ai(slideRecords[i], notes, entry, slideId, i + 1);
      this.erC[i].c(this);
    }
  }

  // Writes the state into the slot not used last time, then switches to it.
  private void arV()
    throws IOException
  {
    if (this.dtV != null)
    {
      // Slot 1 starts at 1 * 1024 + 4 = 1028. It holds a leading int 0, which aRe asserts, then
      // the log length, erH, the password as UTF ("" for null) and erK.
      this.erI = (this.erI + 1 & 0x1);
      int slotPosition = this.erI * 1024 + 4;
      this.dtV.seek(slotPosition);
      this.dtV.writeInt(0);
      // The log length is the current dtW position, so arV must run after the log entry it covers
      // is fully written.
      int logLength = (int)this.dtW.getFilePointer();
      this.dtV.writeInt(logLength);
      this.dtV.writeInt(this.erH);
      String password = this.duh == null ? "" : this.duh;
      this.dtV.writeUTF(password);
      this.dtV.writeBoolean(this.erK);
      // Forces the slot to disk before the index points to it, so a restore sees the last
      // completed call.
      this.dtV.getFD().sync();
      this.dtV.seek(0L);
      this.dtV.writeInt(this.erI);
      this.dtV.getFD().sync();
    }
  }

  /**
   * Resolves an entry's aNC().aNE() reference through AS; returns null when the reference is
   * unknown.
   */
  private Record b(bu.a entry)
  {
    return AS(entry.aNC().aNE());
  }

  // Log entry layout: type, length, data, length.
  private void b(PowerPointUndoCommand command)
    throws IOException
  {
    if (this.dtW != null)
    {
      int type = command.getType();
      this.dtW.writeInt(type);
      // A zero placeholder is written first because the size is known only after save. With
      // lengthPosition 100 and 20 data bytes the pointer ends at 124; 20 is written back at 100
      // and again at 124, leaving the pointer at 128.
      int lengthPosition = (int)this.dtW.getFilePointer();
      this.dtW.writeInt(0);
      command.save(this.dtW);
      int length = (int)(this.dtW.getFilePointer() - lengthPosition - 4L);
      this.dtW.seek(lengthPosition);
      this.dtW.writeInt(length);
      this.dtW.seek(lengthPosition + 4 + length);
      this.dtW.writeInt(length);
      // The log reaches disk before arV records its new length, so a stored length never points
      // past written data.
      this.dtW.getFD().sync();
      arV();
    }
  }

  private void e(ai slide)
  {
    // Runs only when the container has a cy record. For each VisualShapeOrSoundAtom child whose
    // aQd() is 1, the value from aQe() is looked up with slide.yS and passed to t.
    cy timing = ((bt)slide.aJZ()).aNz();
    if (timing != null)
      for (a_2 child : timing.as(RecordTypes.VisualShapeOrSoundAtom.typeID))
      {
        do_ target = (do_)child;
        if (target.aQd() != 1)
          continue;
        target.t(slide.yS(target.aQe()));
      }
  }

  /**
   * Recursive walk of the record tree: every ba child gets c(container) with its direct parent,
   * and nested containers are visited in turn. Records that are not containers are ignored.
   */
  private void j(Record record)
  {
    if (!(record instanceof RecordContainer)) {
      return;
    }
    RecordContainer container = (RecordContainer)record;
    Record[] children = container.getChildRecords();
    for (int i = 0; i < children.length; i++)
    {
      Record child = children[i];
      if ((child instanceof ba))
        ((ba)child).c(container);
      if ((child instanceof RecordContainer))
        j(child);
    }
  }

  /**
   * AT and eJ both fire jb after reading, so the listener treats that index as changed.
   */
  public w AT(int index)
  {
    w shapes = this.erC[index].aKb();
    if (this.erL != null)
      this.erL.jb(index);
    return shapes;
  }

  /**
   * AV reads aNp and AW reads aNo of the bn record, each as an int; -1 means no bn record exists.
   */
  public int AV(int index)
  {
    bn offsets = AU(index);
    return offsets == null ? -1 : (int)offsets.aNp();
  }

  public int AW(int index)
  {
    bn offsets = AU(index);
    return offsets == null ? -1 : (int)offsets.aNo();
  }

  /**
   * Copies the ai at index to the end through a(true, false, source), copies the slide-list entry
   * data from entries[index] into the new last entry, then moves the copy to index + 1. With 4
   * items and index 1, AX(2) is {0, 1, 4, 2, 3}; when index is the last one, the copy is already
   * at index + 1. Any notes are copied too and attached to the copy. An out-of-range index returns
   * null and changes nothing.
   */
  public ai AY(int index)
  {
    ai copy = null;
    if ((index >= 0) && (index < this.erC.length))
    {
      copy = a(true, false, this.erC[index]);
      bu.a[] entries = this.ery.getSlideSlideListWithText().aNB();
      entries[(entries.length - 1)].a(entries[index]);
      if (index < aRi() - 1)
        a(AX(index + 1), false);
      r notes = this.erC[index].aKx();
      if (notes != null)
      {
        r notesCopy = a(true, false, notes.aIY());
        this.erC[(index + 1)].a(notesCopy);
      }
      // iZ fires once here with the final position, because the inner calls pass notify false.
      if (this.erL != null)
        this.erL.iZ(index + 1);
    }
    return copy;
  }

  /**
   * Returns null for an index outside the slide list. The entry at index lines up with erC[index]
   * because a(int[], boolean) and jg change both together.
   */
  public bw AZ(int index)
  {
    bu slideList = this.ery.getSlideSlideListWithText();
    if ((index < 0) || (index >= slideList.aNB().length))
      return null;
    return slideList.aNB()[index].aNC();
  }

  /**
   * Returns -1 for an out-of-range index, otherwise the result of ehh.c for the ai's record.
   */
  public int Ba(int index)
  {
    return (index < 0) || (index >= this.erC.length) ? -1 : this.ehh.c(this.erC[index].aKw());
  }

  // Waits while a save is in progress.
  public synchronized org.apache.poi.hslf.c.a Bc(int index)
  {
    // erN is set by d(BinarySlideSaver.ProgressOutputStream) and cleared by c(RandomAccessFile, String), which wakes
    // waiters. Interrupts are ignored and the wait resumes.
    while (this.erN)
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    // The read runs with the lock held, so d(ProgressOutputStream), which is also synchronized,
    // cannot start while it is going on.
    return this.erM.getRecord(index);
  }

  public void Bd(int index)
  {
    this.erG = index;
  }

  /**
   * Linear search of erz by aJW(); returns null when no entry matches.
   */
  public org.apache.poi.hslf.b.aj Be(int id)
  {
    for (int i = 0; i < this.erz.length; i++)
      if (this.erz[i].aJW() == id)
        return this.erz[i];
    return null;
  }

  public ai[] SF()
  {
    return this.erC;
  }

  /**
   * Passing -1 for start or end removes the bn record through aNx. Otherwise a bn is created and
   * attached when missing, and both values are set. jc fires in either case.
   */
  public void X(int index, int start, int end)
  {
    bt container = (bt)this.erC[index].aJZ();
    if ((start == -1) || (end == -1))
      container.aNx();
    else
    {
      bn offsets = AU(index);
      if (offsets == null)
      {
        offsets = new bn();
        container.b(offsets);
      }
      offsets.zQ(start);
      offsets.zP(end);
    }
    if (this.erL != null)
      this.erL.jc(index);
  }

  public void Y(short value)
  {
    this.ehh.Y(value);
  }

  /**
   * Returns the index that erM assigns; a(int, int, FilePicture) passes it to the new u.
   */
  public int a(org.apache.poi.hslf.c.a picture)
  {
    return this.erM.addRecord(picture);
  }

  /**
   * Returns null when the ai has no cy record; otherwise it builds the node tree with no parent.
   */
  public IAnimationNode a(int index, AnimationContext context)
  {
    cy timing = ((bt)this.erC[index].aJZ()).aNz();
    return timing == null ? null : AnimationTreeBuilder.buildNode(null, timing, this.erC[index], context);
  }

  public Hashtable<Integer, Integer> a(BinarySlideSaver.ProgressOutputStream writer)
    throws IOException
  {
    return this.ehh.a(writer);
  }

  /**
   * Adds at the end, from master through a(p, boolean) or blank through l, then moves the new item
   * to index. With 3 items and index 1 the count becomes 4 and AX(1) is {0, 3, 1, 2}; an index at
   * or past the end leaves the item last. iZ fires once here, because the inner calls pass notify
   * false.
   */
  public ai a(int index, p master)
  {
    ai slide = master == null ? l(true, false) : a(master, false);
    if (index < aRi() - 1)
    {
      int[] order = AX(index);
      a(order, false);
    }
    if (this.erL != null)
      this.erL.iZ(index);
    return slide;
  }

  // Adds a slide with empty placeholders matching those of the master.
  public ai a(p master, boolean notify)
  {
    ai slide = l(true, false);
    slide.d(master);
    // placeholderIndex counts only the placeholders actually added, so a skipped shape leaves no
    // gap.
    int placeholderIndex = 0;
    w[] shapes = master.aJE();
    for (w shape : shapes)
    {
      if ((shape instanceof org.apache.poi.hslf.b.at))
      {
        org.apache.poi.hslf.b.at textShape = (org.apache.poi.hslf.b.at)shape;
        if (textShape.aLs() != null)
        {
          textShape.aJv().aGA();
          int type = Bb(textShape.aLs().aMW());
          // Shapes whose type maps to -1 in Bb get no placeholder.
          if (type != -1)
          {
            v placeholder = new v();
            placeholder.yH(type);
            placeholder.yI(placeholderIndex);
            placeholder.yZ(shape.sf());
            placeholder.setText("\r");
            placeholder.A(textShape.aIg());
            placeholder.getTextRun().zd(textShape.getTextRun().aKS());
            placeholder.aKs();
            slide.r(placeholder);
            placeholderIndex++;
          }
        }
      }
    }
    if ((notify) && (this.erL != null))
      this.erL.iZ(this.erC.length - 1);
    return slide;
  }

  /**
   * Same pattern as a(boolean, boolean, ai). It creates the notes list with zV(2) when absent,
   * picks an identifier one above the largest non-negative aNF (or 256), appends to erD through
   * b(r) when add is true, and gives the record the next persist id and the summed size of the
   * records before it as its offset.
   */
  public r a(boolean add, boolean notify, at source)
  {
    bu notesList = this.ery.getNotesSlideListWithText();
    if (notesList == null)
    {
      notesList = new bu();
      notesList.zV(2);
      this.ery.a(notesList);
    }
    bu.a[] entries = notesList.aNB();
    bw last = null;
    for (int i = 0; i < entries.length; i++)
    {
      bw identifier = entries[i].aNC();
      if (identifier.aNF() >= 0)
      {
        if (last == null)
          last = identifier;
        if (last.aNF() < identifier.aNF())
          last = identifier;
      }
    }
    bw newId = new bw();
    newId.zX(last == null ? 256 : last.aNF() + 1);
    notesList.a(newId);
    r notes = new r(newId.aNF(), newId.aNE(), aRt(), false);
    if (source != null)
      notes.a(source);
    notes.c(this);
    notes.onCreate();
    if (add)
    {
      b(notes);
      this.eeJ.f(3, "Added note " + (this.erD.length - 1) + " with ref " + newId.aNE() + " and identifier " + newId.aNF());
    }
    at notesRecord = notes.aIY();
    int position = this.ehh.a(notesRecord);
    this.egY = this.ehh.aHU();
    bb persistPtr = null;
    int notesOffset = 0;
    int offset = 0;
    dl userEdit = null;
    // The last PersistPtrIncrementalBlock and UserEditAtom in egY are the ones patched.
    for (int i = 0; i < this.egY.length; i++)
    {
      Record record = this.egY[i];
      persistPtr = this.egY[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)this.egY[i] : persistPtr;
      if (this.egY[i].getRecordType() == RecordTypes.UserEditAtom.typeID)
        userEdit = (dl)this.egY[i];
      notesOffset = i == position ? offset : notesOffset;
      offset = record.getSize() + offset;
    }
    int persistId = userEdit.getMaxPersistWritten() + 1;
    newId.zW(persistId);
    notesRecord.zM(persistId);
    userEdit.setMaxPersistWritten(persistId);
    notesRecord.zy(notesOffset);
    persistPtr.eE(newId.aNE(), notesOffset);
    this.eeJ.f(3, "New NOTES slide ended up at " + notesOffset);
    return notes;
  }

  public ai l(boolean add, boolean notify)
  {
    return a(add, notify, (ai)null);
  }

  // Inserts the picture scaled down to fit the page.
  public u a(int slideIndex, int position, FilePicture picture)
  {
    int pictureIndex = a(picture);
    int width = picture.getWidth();
    int height = picture.getHeight();
    Point pageSize = getPageSize();
    // Width is clamped first, then height, keeping the ratio. With a 720 x 540 page, 1440 x 900
    // becomes 720 x 450 and 600 x 1200 becomes 270 x 540; smaller pictures keep their size. The
    // shape is placed at the top-left corner.
    float ratio = (float)width / height;
    if (width > pageSize.x)
    {
      width = pageSize.x;
      height = (int)(width / ratio);
    }
    if (height > pageSize.y)
    {
      height = pageSize.y;
      width = (int)(height * ratio);
    }
    u shape = new u(pictureIndex);
    shape.y(new RectF(0.0F, 0.0F, width, height));
    a(slideIndex, shape, position);
    return shape;
  }

  /**
   * Reinserts an existing ai and identifier at index, and its record at position in ehh,
   * renumbering from index onward. No offset is computed: the pointer block maps the identifier's
   * aNE to the offset already in the record's aMA, and MaxPersistWritten is raised by one.
   */
  public void a(int index, ai slide, bw identifier, int position)
  {
    this.ery.getOrCreateSlideSlideListWithText().a(index, identifier);
    ai[] slides = new ai[this.erC.length + 1];
    if (index > 0)
      System.arraycopy(this.erC, 0, slides, 0, index);
    slides[index] = slide;
    if (index < this.erC.length)
      System.arraycopy(this.erC, index, slides, index + 1, this.erC.length - index);
    for (int i = index; i < slides.length; i++)
      slides[i].ci(i + 1);
    this.erC = slides;
    this.eeJ.f(3, "Inserted slide at" + index + " with ref " + identifier.aNE() + " and identifier " + identifier.aNF());
    br slideRecord = slide.aKw();
    this.ehh.a(position, slideRecord);
    this.egY = this.ehh.aHU();
    bb persistPtr = null;
    dl userEdit = null;
    for (int i = 0; i < this.egY.length; i++)
    {
      persistPtr = this.egY[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)this.egY[i] : persistPtr;
      userEdit = this.egY[i].getRecordType() == RecordTypes.UserEditAtom.typeID ? (dl)this.egY[i] : userEdit;
    }
    int persistId = userEdit.getMaxPersistWritten() + 1;
    userEdit.setLastViewType((short)1);
    userEdit.setMaxPersistWritten(persistId);
    persistPtr.eE(identifier.aNE(), slideRecord.aMA());
    if (this.erL != null)
      this.erL.iZ(index);
  }

  public void a(int index, w shape, int position)
  {
    assert (index < this.erC.length);
    this.erC[index].b(shape, position);
    if (this.erL != null)
      this.erL.jb(index);
  }

  /**
   * Removes shape through s; the listener gets c(shape) before jb(index).
   */
  public void a(int index, w shape)
  {
    assert (index < this.erC.length);
    this.erC[index].s(shape);
    if (this.erL != null)
    {
      this.erL.c(shape);
      this.erL.jb(index);
    }
  }

  /**
   * Removes the shape first, then the data at the shape's aJb index from erM.
   */
  public void a(int index, u picture)
  {
    a(index, (w)picture);
    this.erM.removeRecord(picture.aJb());
  }

  /**
   * order[i] is the old index of the item that ends at i, and each old index must appear once. The
   * slide list and erC are permuted the same way, and each item is renumbered to i + 1, so erC[i]
   * stays matched with list entry i.
   */
  public void a(int[] order, boolean notify)
  {
    assert (order.length == this.erC.length);
    bu slideList = this.ery.getSlideSlideListWithText();
    bu.a[] entries = slideList.aNB();
    bu.a[] reordered = new bu.a[entries.length];
    ai[] slides = new ai[this.erC.length];
    for (int i = 0; i < order.length; i++)
    {
      reordered[i] = entries[order[i]];
      slides[i] = this.erC[order[i]];
      slides[i].ci(i + 1);
    }
    this.erC = slides;
    slideList.a(reordered);
    if ((notify) && (this.erL != null))
      this.erL.c(order);
  }

  /**
   * Cancels and forgets an export started by a(Context, ...); does nothing when none is stored.
   */
  public void aBx()
  {
    if (this.erP != null)
    {
      this.erP.cancel();
      this.erP = null;
    }
  }

  public boolean aGC()
  {
    return this.ehh.aGC();
  }

  public boolean aGD()
  {
    return this.ehh.aGD();
  }

  /**
   * Hands duh to ehh, then calls aKz on each non-null ai.
   */
  public void aKz()
  {
    this.ehh.setPassword(this.duh);
    if (this.erC != null)
    {
      int count = this.erC.length;
      for (int i = 0; i < count; i++)
        if (this.erC[i] != null)
          this.erC[i].aKz();
    }
  }

  public aj aMm()
  {
    return this.erE;
  }

  public boolean aQs()
  {
    return this.erM.hasRecords();
  }

  /**
   * Undoes the last command and drops it for good. wA raises erH, clearRedo empties the redo side,
   * and aRf cuts every undone entry, this one included, from the log before arV records the
   * shorter log. During replay only the stack changes.
   */
  public void aRA()
    throws IOException
  {
    wA();
    this.dtJ.clearRedo();
    if (!this.erJ)
    {
      aRf();
      arV();
    }
    if (this.erL != null)
      this.erL.Qe();
  }

  // Adds the standard layouts each master is still missing.
  public void aRB()
  {
    org.apache.poi.hslf.b.m layouts = new org.apache.poi.hslf.b.m(this);
    Set masterIds = new HashSet();
    // Title masters with a null or empty name are named yu(0), and the aJX of each one's aIO is
    // collected.
    if (this.erA != null)
      for (au titleMaster : this.erA)
      {
        if ((titleMaster.getName() == null) || (titleMaster.getName().equals("")))
          titleMaster.setName(org.apache.poi.hslf.b.m.yu(0));
        masterIds.add(titleMaster.aIO().aJX());
      }
    for (org.apache.poi.hslf.b.aj master : this.erz)
    {
      for (int type : org.apache.poi.hslf.b.m.aIR())
      {
        String name = org.apache.poi.hslf.b.m.yu(type);
        // A master linked to a title master does not get the yu(0) layout again. Any other type is
        // added only when no layout of that master has the same name.
        if (((!masterIds.contains(master.aJX())) || (!name.equals(org.apache.poi.hslf.b.m.yu(0)))) && (a(master, name)))
          layouts.b(master, type);
      }
    }
  }

  public SlideDrawerQueue aRC()
  {
    return this.erO;
  }

  public String aRa()
  {
    return this.dtJ.toString();
  }

  /**
   * erK is cleared in every case. With a TempFileManager, the log is also emptied, erH and the
   * undo stack are reset, and a state slot pointing at the empty log is written.
   */
  public void aRb()
    throws IOException
  {
    this.erK = false;
    if (this.bqd != null)
    {
      this.dtW.setLength(0L);
      this.dtW.seek(0L);
      this.erH = 0;
      this.dtJ.clear();
      arV();
    }
  }

  /**
   * Restores from the temp files when possible; otherwise starts a fresh session with aRd.
   */
  public void aRc()
    throws IOException
  {
    if (!aRe())
      aRd();
  }

  // Restores the saved state and replays the command log.
  public boolean aRe()
    throws IOException
  {
    boolean restored;
    if (this.bqd == null)
    {
      restored = false;
    }
    else
    {
      this.dtV = this.bqd.openFile("state.bin");
      if (this.dtV == null)
      {
        restored = false;
      }
      else
      {
        this.dtV.seek(0L);
        // The header must name slot 0 or 1. Any other value closes the state file and reports
        // nothing restored, so aRc starts over.
        int slot = this.dtV.readInt();
        if ((slot == 0) || (slot == 1))
        {
          this.erI = slot;
          this.dtV.seek(slot * 1024 + 4);
          int marker = this.dtV.readInt();
          assert (marker == 0);
          int logLength = this.dtV.readInt();
          this.erH = this.dtV.readInt();
          String password = this.dtV.readUTF();
          // An empty stored password means none, matching arV writing "" for null.
          this.duh = (password != null) && (password.length() == 0) ? null : password;
          this.erK = this.dtV.readBoolean();
          this.dtW = this.bqd.openFile("log.bin");
          if (this.dtW == null)
          {
            this.dtV.close();
            this.dtV = null;
            restored = false;
          }
          else
          {
            // Replays every logged entry, then undoes erH of them again, since those tail entries
            // were undone when the state was saved. erJ keeps these calls from touching the files
            // and erH, and it is reset even if replay throws.
            this.erJ = true;
            try
            {
              AR(logLength);
              for (int i = 0; i < this.erH; i++)
                wA();
            }
            finally
            {
              this.erJ = false;
            }
            restored = true;
          }
        }
        else
        {
          this.dtV.close();
          this.dtV = null;
          restored = false;
        }
      }
    }
    return restored;
  }

  /**
   * Returns 0 when erC is null.
   */
  public int aRi()
  {
    return this.erC != null ? this.erC.length : 0;
  }

  public r[] aRj()
  {
    return this.erD;
  }

  public r aRk()
  {
    return this.erF;
  }

  /**
   * Returns the aLg of the shape that erF.a(6, ...) finds among the notes master's shapes, or 0
   * when there is no notes master or no match.
   */
  public int aRl()
  {
    int id = 0;
    if (this.erF != null)
    {
      org.apache.poi.hslf.b.at placeholder = this.erF.a(6, this.erF.aJE());
      if (placeholder != null)
        id = placeholder.aLg();
    }
    return id;
  }

  public org.apache.poi.hslf.b.aj[] getSlideMasters()
  {
    return this.erz;
  }

  public au[] getTitleMasters()
  {
    return this.erA;
  }

  public org.apache.poi.hslf.b.l[] getSlideLayouts()
  {
    return this.erB;
  }

  /**
   * Converts the document atom's slide size with integer math: 5760 x 4320 gives 720 x 540, and
   * 5761 also gives 720 because the division truncates. g(Point) multiplies by 8, so a size given
   * in points round-trips exactly.
   */
  public Point getPageSize()
  {
    org.apache.poi.hslf.record.l documentAtom = this.ery.getDocumentAtom();
    int width = (int)documentAtom.getSlideSizeX() * 72 / 576;
    int height = (int)documentAtom.getSlideSizeY() * 72 / 576;
    return new Point(width, height);
  }

  /**
   * aRq and aRr return the unconverted sizes.
   */
  public int aRq()
  {
    return (int)this.ery.getDocumentAtom().getSlideSizeX();
  }

  public int aRr()
  {
    return (int)this.ery.getDocumentAtom().getSlideSizeY();
  }

  /**
   * Same conversion as getPageSize, applied to the notes size; after aRu sets 4320 x 5760 this
   * gives 540 x 720.
   */
  public Point aRs()
  {
    org.apache.poi.hslf.record.l documentAtom = this.ery.getDocumentAtom();
    int width = (int)documentAtom.getNotesSizeX() * 72 / 576;
    int height = (int)documentAtom.getNotesSizeY() * 72 / 576;
    return new Point(width, height);
  }

  public k aRt()
  {
    return this.ery;
  }

  // Creates a notes master with default placeholders when the document has none.
  public void aRu()
  {
    org.apache.poi.hslf.record.l documentAtom = this.ery.getDocumentAtom();
    // Does nothing when a notes master persist is already set.
    if (documentAtom.getNotesMasterPersist() != 0)
      return;
    // The r is created with ids 0 and 0 and gets no list entry. Its record is inserted into ehh
    // and, as with added notes, placed at the summed size of the records before it and given the
    // next persist id.
    r notesMaster = new r(0, 0, aRt(), true);
    notesMaster.c(this);
    notesMaster.onCreate();
    at notesRecord = notesMaster.aIY();
    int position = this.ehh.a(notesRecord);
    this.egY = this.ehh.aHU();
    bb persistPtr = null;
    int notesOffset = 0;
    int offset = 0;
    dl userEdit = null;
    for (int i = 0; i < this.egY.length; i++)
    {
      Record record = this.egY[i];
      persistPtr = this.egY[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)this.egY[i] : persistPtr;
      if (this.egY[i].getRecordType() == RecordTypes.UserEditAtom.typeID)
        userEdit = (dl)this.egY[i];
      notesOffset = i == position ? offset : notesOffset;
      offset = record.getSize() + offset;
    }
    int persistId = userEdit.getMaxPersistWritten() + 1;
    notesRecord.zM(persistId);
    userEdit.setMaxPersistWritten(persistId);
    notesRecord.zy(notesOffset);
    persistPtr.eE(persistId, notesOffset);
    this.eeJ.f(3, "New NOTES slide ended up at " + notesOffset);
    // The new persist id becomes the notes master reference, which aRh reads on the next load.
    documentAtom.setNotesMasterPersist(persistId);
    documentAtom.setNotesSizeX(4320L);
    documentAtom.setNotesSizeY(5760L);
    // Six v placeholders follow, each with dB(1), eT(false) and a rectangle inside 4320 x 5760; yI
    // numbers them 0 to 5 in the order they are added.
    v placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.getTextRun().zd(4);
    placeholder.A(new RectF(0.0F, 0.0F, 1872.0F, 288.0F));
    placeholder.yH(10);
    placeholder.yI(0);
    notesMaster.r(placeholder);
    placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.getTextRun().zd(4);
    placeholder.setText("\r");
    placeholder.A(new RectF(2447.0F, 0.0F, 4319.0F, 288.0F));
    placeholder.yH(7);
    placeholder.yI(1);
    notesMaster.r(placeholder);
    placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.A(new RectF(720.0F, 432.0F, 3600.0F, 2592.0F));
    placeholder.yH(5);
    placeholder.yI(2);
    notesMaster.r(placeholder);
    placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.getTextRun().zd(2);
    placeholder.setText("Click to edit master text styles\r");
    placeholder.A(new RectF(432.0F, 2736.0F, 3888.0F, 5328.0F));
    placeholder.yH(6);
    placeholder.yI(3);
    notesMaster.r(placeholder);
    placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.getTextRun().zd(4);
    placeholder.A(new RectF(0.0F, 5471.0F, 1872.0F, 5759.0F));
    placeholder.yH(9);
    placeholder.yI(4);
    notesMaster.r(placeholder);
    placeholder = new v();
    placeholder.dB(1);
    placeholder.eT(false);
    placeholder.getTextRun().zd(4);
    placeholder.setText("\r");
    placeholder.A(new RectF(2447.0F, 5471.0F, 4319.0F, 5759.0F));
    placeholder.yH(8);
    placeholder.yI(5);
    notesMaster.r(placeholder);
    this.erF = notesMaster;
  }

  /**
   * Looks among ery's direct children for an am whose nW() is 63, creating a new one when none
   * exists, and tells f through created. ppt12 is true when the first master's aKf() equals
   * "___PPT12", so erz must hold at least one entry.
   */
  public f aRv()
  {
    boolean created = false;
    boolean ppt12 = "___PPT12".equals(getSlideMasters()[0].aKf());
    Record[] children = this.ery.getChildRecords();
    am tags = null;
    for (int i = 0; i < children.length; i++)
      if ((children[i] instanceof am) && (((am)children[i]).nW() == 63))
      {
        tags = (am)children[i];
        break;
      }
    if (tags == null)
    {
      tags = new am((short)63);
      created = true;
    }
    return new f(tags, this, created, ppt12);
  }

  /**
   * The identifier comes from a scan of the master list that keeps only negative ids higher than
   * the one kept before. With ids -5, -3 and 4 the scan keeps -3 and the new id is -2; with no
   * kept id it is Integer.MIN_VALUE. The record goes right after the last MainMaster record, at
   * the summed size of the records up to and including it. With no MainMaster record, it is
   * appended and the offset stays 0.
   */
  public org.apache.poi.hslf.b.aj aRw()
  {
    as masterRecord = new as(aRt());
    bu masterList = this.ery.getMasterSlideListWithText();
    if (masterList == null)
    {
      masterList = new bu();
      masterList.zV(1);
      this.ery.a(masterList);
    }
    bu.a[] entries = masterList.aNB();
    bw last = null;
    for (int i = 0; i < entries.length; i++)
    {
      bw identifier = entries[i].aNC();
      if ((identifier.aNF() >= 0) || ((last != null) && (last.aNF() >= identifier.aNF())))
        identifier = last;
      last = identifier;
    }
    bw newId = new bw();
    newId.zX(last == null ? Integer.MIN_VALUE : last.aNF() + 1);
    masterList.a(newId);
    masterRecord.zM(newId.aNF());
    int insertAt = this.egY.length;
    dl userEdit = null;
    bb persistPtr = null;
    int offset = 0;
    int masterOffset = 0;
    for (int i = 0; i < this.egY.length; i++)
    {
      Record record = this.egY[i];
      persistPtr = this.egY[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)this.egY[i] : persistPtr;
      userEdit = this.egY[i].getRecordType() == RecordTypes.UserEditAtom.typeID ? (dl)this.egY[i] : userEdit;
      offset += record.getSize();
      if (this.egY[i].getRecordType() != RecordTypes.MainMaster.typeID)
        continue;
      insertAt = i + 1;
      masterOffset = offset;
    }
    this.ehh.a(insertAt, masterRecord);
    this.egY = this.ehh.aHU();
    int persistId = userEdit.getMaxPersistWritten() + 1;
    newId.zW(persistId);
    userEdit.setMaxPersistWritten(persistId);
    masterRecord.zy(masterOffset);
    persistPtr.eE(newId.aNE(), masterOffset);
    org.apache.poi.hslf.b.aj master = new org.apache.poi.hslf.b.aj(masterRecord, masterRecord.aNk());
    master.c(this);
    master.onCreate();
    org.apache.poi.hslf.b.aj[] masters = new org.apache.poi.hslf.b.aj[this.erz.length + 1];
    System.arraycopy(this.erz, 0, masters, 0, this.erz.length);
    masters[this.erz.length] = master;
    this.erz = masters;
    return master;
  }

  /**
   * Creates a layout held only in erB; no record is added to ehh. Its id is the current layout
   * count minus 1879048192, so the first layout gets -1879048192 and the next -1879048191.
   */
  public org.apache.poi.hslf.b.l aRx()
  {
    aq layoutRecord = new aq(aRt());
    layoutRecord.zM((this.erB != null ? this.erB.length : 0) - 1879048192);
    org.apache.poi.hslf.b.l layout = new org.apache.poi.hslf.b.l(layoutRecord, layoutRecord.aNk());
    layout.c(this);
    layout.onCreate();
    if (this.erB != null)
    {
      org.apache.poi.hslf.b.l[] layouts = new org.apache.poi.hslf.b.l[this.erB.length + 1];
      System.arraycopy(this.erB, 0, layouts, 0, this.erB.length);
      layouts[this.erB.length] = layout;
      this.erB = layouts;
    }
    else
    {
      this.erB = new org.apache.poi.hslf.b.l[1];
      this.erB[0] = layout;
    }
    return layout;
  }

  public int aRy()
  {
    return this.erG;
  }

  /**
   * Peeks without popping; c pushes only PowerPointUndoCommand objects, which the cast relies on.
   */
  public PowerPointUndoCommand aRz()
  {
    return (PowerPointUndoCommand)this.dtJ.peekUndo();
  }

  public String apz()
  {
    return this.duh;
  }

  /**
   * True when the log holds any bytes or erK is set; false when there is no log file or
   * getFilePointer throws.
   */
  public boolean asf()
  {
    boolean pending = false;
    try
    {
      if (this.dtW != null)
        if ((this.dtW.getFilePointer() <= 0L) && (!this.erK))
          pending = false;
        else
          pending = true;
    }
    catch (IOException e)
    {
    }
    return pending;
  }

  /**
   * Creates the ExObjList after the document atom when missing. The list atom's ref id works as a
   * counter: 4 becomes 5, which is stored back, given to the new hyperlink record along with the
   * address and title, set on link and returned.
   */
  public int b(g link)
  {
    org.apache.poi.hslf.record.z objects = (org.apache.poi.hslf.record.z)this.ery.findFirstOfType(RecordTypes.ExObjList.typeID);
    if (objects == null)
    {
      objects = new org.apache.poi.hslf.record.z();
      this.ery.addChildAfter(objects, this.ery.getDocumentAtom());
      this.ery.a(objects);
    }
    ExObjListAtom listAtom = objects.aMu();
    int id = (int)listAtom.getRefId() + 1;
    listAtom.setRefId(id);
    org.apache.poi.hslf.record.v hyperlink = new org.apache.poi.hslf.record.v();
    hyperlink.aMp().jC(id);
    hyperlink.lT(link.getAddress());
    hyperlink.lU(link.getTitle());
    objects.addChildAfter(hyperlink, listAtom);
    link.setId(id);
    return id;
  }

  /**
   * Grows erD by one, copying the old entries; it also works while erD is still null.
   */
  public void b(r notes)
  {
    int count = 0;
    if (this.erD != null)
      count = this.erD.length;
    r[] allNotes = new r[count + 1];
    if (this.erD != null)
      System.arraycopy(this.erD, 0, allNotes, 0, this.erD.length);
    allNotes[count] = notes;
    this.erD = allNotes;
  }

  /**
   * b and u both forward to the listener's b(w).
   */
  public void b(w shape)
  {
    if (this.erL != null)
      this.erL.b(shape);
  }

  public void b(org.apache.poi.hslf.c.a oldPicture, org.apache.poi.hslf.c.a newPicture)
  {
    this.erM.replaceRecord(oldPicture, newPicture);
  }

  /**
   * Order matters. Redo is cleared and the command pushed; then aRf cuts the undone tail of the
   * log before b appends this entry, so the log matches the stack. During replay only the stack
   * changes. Qe fires either way.
   */
  public void c(PowerPointUndoCommand command)
    throws IOException
  {
    this.dtJ.clearRedo();
    this.dtJ.push(command);
    if (!this.erJ)
    {
      aRf();
      b(command);
    }
    if (this.erL != null)
      this.erL.Qe();
  }

  /**
   * Ends a save: passes file and password to ehh, clears erN and wakes threads waiting in Bc.
   */
  public synchronized void c(RandomAccessFile file, String password)
  {
    this.ehh.c(file, password);
    this.erN = false;
    notifyAll();
  }

  /**
   * Starts a save by setting erN, then writes erM's data with the writer's range set from its
   * total size and 50. erN stays set after this returns, so Bc blocks until c(RandomAccessFile,
   * String) is called.
   */
  public synchronized void d(BinarySlideSaver.ProgressOutputStream writer)
    throws IOException
  {
    this.erN = true;
    writer.setRange(this.erM.getRecordsSize(), 50);
    this.erM.writeTo(writer);
  }

  public org.apache.poi.hslf.b.AutoShape eJ(int slideIndex, int shapeIndex)
  {
    org.apache.poi.hslf.b.AutoShape shape = this.erC[slideIndex].yU(shapeIndex);
    if (this.erL != null)
      this.erL.jb(slideIndex);
    return shape;
  }

  /**
   * Inverse of getPageSize: 720 x 540 points become 5760 x 4320.
   */
  public void g(Point size)
  {
    org.apache.poi.hslf.record.l documentAtom = this.ery.getDocumentAtom();
    documentAtom.setSlideSizeX(size.x * 576 / 72);
    documentAtom.setSlideSizeY(size.y * 576 / 72);
  }

  /**
   * Collects, in erB order, the layouts whose record's aNv().aNr() equals master.aJX(); the list
   * is empty when erB is null.
   */
  public List<org.apache.poi.hslf.b.l> h(p master)
  {
    List<org.apache.poi.hslf.b.l> layouts = new LinkedList<>();
    if (this.erB != null)
    {
      for (org.apache.poi.hslf.b.l layout : this.erB)
      {
        if (master.aJX() != layout.aIU().aNv().aNr())
          continue;
        layouts.add(layout);
      }
    }
    return layouts;
  }

  public void h(org.apache.poi.hslf.b.at shape, int start, int end)
  {
    if (this.erL != null)
      this.erL.a(shape, start, end);
  }

  public void j(OutputStream stream)
    throws IOException
  {
    this.ehh.j(stream);
  }

  public void a(OutputStream stream, Hashtable<Integer, Integer> offsets)
    throws IOException
  {
    this.ehh.a(stream, offsets);
  }

  public void a(a listener)
  {
    this.erL = listener;
  }

  /**
   * Keeps the exporter in erP so that aBx can cancel it.
   */
  public void a(Context context, Uri uri, PdfExportListener listener, AnimationContext textContext, DisplayMetrics metrics, TempFileManager tempFiles)
  {
    this.erP = new SlidePdfExporter(context, uri, listener, this, textContext, metrics, tempFiles);
    this.erP.start3();
  }

  /**
   * Does nothing for an out-of-range index. Otherwise it removes the ai's record from ehh and
   * reloads egY before finding the last UserEditAtom and PersistPtrIncrementalBlock.
   */
  public void jg(int index)
  {
    bb persistPtr = null;
    if ((index < 0) || (index >= aRi()))
      return;
    br slideRecord = this.erC[index].aKw();
    this.ehh.b(slideRecord);
    this.egY = this.ehh.aHU();
    bu slideList = this.ery.getSlideSlideListWithText();
    bu.a[] entries = slideList.aNB();
    dl userEdit = null;
    for (int i = 0; i < this.egY.length; i++)
    {
      userEdit = this.egY[i].getRecordType() == RecordTypes.UserEditAtom.typeID ? (dl)this.egY[i] : userEdit;
      persistPtr = this.egY[i].getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID ? (bb)this.egY[i] : persistPtr;
    }
    // The persist counter drops by one only when the slide held the highest id, so a new slide
    // does not take an id still in use; the slide's pointer entry is removed before the list
    // shrinks.
    if (entries[index].aNC().aNE() == userEdit.getMaxPersistWritten())
      userEdit.setMaxPersistWritten(userEdit.getMaxPersistWritten() - 1);
    persistPtr.zL(entries[index].aNC().aNE());
    // Both arrays are rebuilt without the item at index. With 4 items and index 1, old item 0
    // stays, and old items 2 and 3 move to positions 1 and 2 and are renumbered 2 and 3.
    bu.a[] remaining = new bu.a[entries.length - 1];
    ai[] slides = new ai[this.erC.length - 1];
    if (index > 0)
    {
      System.arraycopy(this.erC, 0, slides, 0, index);
      System.arraycopy(entries, 0, remaining, 0, index);
    }
    if (index < aRi() - 1)
    {
      System.arraycopy(this.erC, index + 1, slides, index, aRi() - 1 - index);
      System.arraycopy(entries, index + 1, remaining, index, entries.length - 1 - index);
    }
    for (int i = index; i < slides.length; i++)
      slides[i].ci(i + 1);
    this.erC = slides;
    slideList.a(remaining);
    if (this.erL != null)
      this.erL.ja(index);
  }

  public void k(OutputStream stream)
    throws IOException
  {
    this.ehh.k(stream);
  }

  /**
   * Once erK is true it stays true until aRb. Otherwise it becomes true when the new password
   * differs from duh, either null after a non-null duh or a different string; setting the same
   * string leaves it false. The state slot is rewritten either way.
   */
  public void kv(String password)
    throws IOException
  {
    if (!this.erK)
      if (password == null)
        this.erK = (this.duh == null ? false : true);
      else
        this.erK = (!password.equals(this.duh));
    this.duh = password;
    arV();
  }

  /**
   * Sets the password without touching erK, then records it in the state slot.
   */
  public void ky(String password)
    throws IOException
  {
    this.duh = password;
    arV();
  }

  /**
   * Stops the drawer queue and sets erO to null, so aRC returns null afterwards. Close errors are
   * printed only when DebugFlags.verbose is set. closeMode 1 also deletes state.bin and log.bin;
   * other values keep them for aRe.
   */
  public void sc(int closeMode)
  {
    this.erO.shutdown();
    this.erO = null;
    if (this.dtW != null)
      try
      {
        this.dtW.close();
      }
      catch (IOException e)
      {
        if (DebugFlags.verbose)
          e.printStackTrace();
      }
    if (this.dtV != null)
      try
      {
        this.dtV.close();
      }
      catch (IOException e)
      {
        if (DebugFlags.verbose)
          e.printStackTrace();
      }
    if ((closeMode == 1) && (this.bqd != null))
    {
      this.bqd.deleteFile("state.bin");
      this.bqd.deleteFile("log.bin");
    }
  }

  public void u(w shape)
  {
    if (this.erL != null)
      this.erL.b(shape);
  }

  /**
   * Undoes on dtJ. Outside replay, erH grows by one and the state is saved, so aRe undoes this
   * entry again after its replay.
   */
  public void wA()
    throws IOException
  {
    this.dtJ.undo();
    if (!this.erJ)
    {
      this.erH += 1;
      arV();
    }
  }

  /**
   * Redoes on dtJ. Outside replay, erH shrinks by one and the state is saved.
   */
  public void wB()
    throws IOException
  {
    this.dtJ.redo();
    if (!this.erJ)
    {
      this.erH -= 1;
      arV();
    }
  }

  public boolean xl()
  {
    return this.dtJ.canUndo();
  }

  public boolean xm()
  {
    return this.dtJ.canRedo();
  }

  public void yq(int value)
  {
    this.ehh.yq(value);
  }
}

/*
 * Wraps a workbook record model (fye) together with the list of sheet objects built over it. It
 * loads that model from a POI file system stream, writes it back to an output stream, and manages
 * fonts, cell formats, names, charts and sheet order. Most sheet and name operations check the
 * index and then delegate to fye, keeping fCd in the same order as fye's sheets. Undo commands
 * live in an in-memory UndoStack. When a temp file manager is present and persistence is enabled,
 * they are also appended to log.bin, with a header in state.bin, so F can rebuild the history by
 * replaying the log. A listener of the nested interface is told about sheet, chart and dirty-state
 * changes, and calculation runs through a lazily created ac object.
 */
package org.apache.poi.hssf.usermodel;

import android.graphics.Rect;
import android.util.SparseArray;

import com.fenlerel.office.crypto.EncryptionData;
import com.fenlerel.office.crypto.PasswordVerifier;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.chart.biff.XlsExporter;
import com.fenlerel.office.excel.commands.CommandFactory;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.commands.StateCommand;
import com.fenlerel.office.excel.loader.BaseLoader;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.sort.RangeList;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.b_2;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;

public class at extends org.apache.poi.b
{
    /**
     * Logger used by the label conversion to trace entry and exit when its level 1 is enabled.
     */
    private static org.apache.poi.util.m dwm = org.apache.poi.util.l.n(at.class);
    /** Undo state file with two alternating header slots. */
    private RandomAccessFile csJ;
    /** Log of the executed undo commands. */
    private RandomAccessFile csK;
    /** Number of logged commands that are currently undone. */
    private int csL;
    /**
     * Cache of font wrappers keyed by font index, created on first use in dO.
     */
    private SparseArray<ab> fCe;
    /**
     * Filled lazily from fye.byd() on the first call to bSJ, then reused.
     */
    private v fCg;
    /**
     * Listener for structure and state changes; every notification is skipped while it is null.
     */
    private a fCj;
    /**
     * Created on the first call to bSL or bSM; detached and dropped in mG.
     */
    private ac fCk;
    /** Active header slot of the state file. */
    private int fhU;
    /** Set while the command log is being replayed. */
    private boolean fhV;
    /**
     * Passed to the record parsers during loading.
     */
    public BaseLoader.LoadListener fiC = null;
    /**
     * Plain flag set through jb and read through bSW; nothing else in this class reads it.
     */
    private boolean fCc = false;
    public int fCh = 0;
    /**
     * Returned by bSV; this class never changes it.
     */
    private RangeList fCi = new RangeList();
    /**
     * Holds the commands for undo and redo in memory; the log file mirrors it when persistence is
     * active.
     */
    private UndoStack csH = new UndoStack();
    /**
     * Set by bSR for workbooks with more than 20000 cells; its inverse is passed to iV when fCk is
     * created.
     */
    private boolean fCl = false;
    /** Whether the undo history is kept in temp files. */
    private boolean fCm = true;
    /**
     * Built from the temp file manager in each constructor and released, then set to null, in mG.
     */
    private DrawingContext fCn = null;
    /**
     * fCo is set to true and fCp and fCq are reset to -1 whenever a calculation run reports bRo.
     */
    public boolean fCo = false;
    public int fCp = -1;
    public int fCq = -1;
    /**
     * Passed to fCk before every calculation run in bSL and bSM.
     */
    private ac.b fCr = null;
    /**
     * Counter read by bSZ and incremented by bTa.
     */
    private int fCs = 0;
    /** Set once the VBA project file has been created. */
    private boolean fCt = false;
    public boolean bXl = false;
    private ar fCu = new ar();
    /**
     * Cache filled on the first call to bSF.
     */
    private k fCv = null;
    /**
     * The record model that most methods delegate to; it is null only if loading failed before it
     * was built.
     */
    private org.apache.poi.hssf.a.q fye;
    /**
     * Sheet objects in workbook order; index i here matches sheet index i in fye.
     */
    protected List<am> fCd;
    /**
     * Owns the temp files used for undo state, charts, tables and the VBA project; when it is
     * null, the persistence steps are skipped.
     */
    private TempFileManager2 bqP;
    /**
     * Records whether the file system nodes were kept in the base class.
     */
    private boolean fCf;
    /** Set when the document was changed outside the command log. */
    private boolean fhW;
    /** Document password. */
    private String eas;

	/**
	 * Builds around an existing record model without a file system, so super receives nulls and no
	 * sheets exist until some are added.
	 */
	protected at(org.apache.poi.hssf.a.q wb, TempFileManager2 manager, boolean usePersistUndo)
	{
		super((org.apache.poi.poifs.filesystem.b)null, (org.apache.poi.poifs.filesystem.k)null);
		fye = wb;
		fCd = new ArrayList<am>( 3 );
		bqP = manager;
		fCm = usePersistUndo;
		fCn = new DrawingContext(bqP);
	}

	/**
	 * Loads a workbook: it finds the workbook stream, decrypts and parses its records, builds fye,
	 * converts labels, then parses each sheet in turn. A cancelled loader makes the constructor
	 * return early at several points and leaves a partly built object. Any Throwable is rethrown
	 * unchanged through sneakyThrow.
	 */
	public at(org.apache.poi.poifs.filesystem.b fs, org.apache.poi.poifs.filesystem.k root, String password, boolean preserveNodes,
            BaseLoader loader, BaseLoader.LoadListener loadListener, TempFileManager2 manager, boolean usePersistUndo)
	{
		super(fs, root);
		try {
			fiC = loadListener;
			bqP = manager;
			fCm = usePersistUndo;
			fCn = new DrawingContext(bqP);
			String entryName = k(fs);
			fCf = preserveNodes;
			if(!preserveNodes) {
				// Without preserveNodes, the file system references inherited from the base are
				// dropped after the stream name is found.
				eUI = null;
				eUJ = null;
			}
			fCd = new ArrayList<am>( 3 );
			if(a(loader)) {
				return;
			}
			org.apache.poi.poifs.filesystem.d stream = fs.sn(entryName);
			fhW = false;
			eas = password;
			// Reads the raw record list, decrypting with the password when needed.
			List<Record> records = b_2.a(stream, password, fiC, 5000);
			ArrayList<NameRecord> names = new ArrayList<NameRecord>();
			IntHolder lastRecord = new IntHolder();
			// lastRecord receives the position of the last workbook-level record; sheet records
			// start right after it.
			fye = org.apache.poi.hssf.a.q.a(records, fiC, 5000, 7000, names, fCn, lastRecord);
			if(a(loader)) {
				return;
			}
			c(fye);
			int recOffset = lastRecord._value + 1;
			// Converts only the sheet part of the list, from recOffset onward.
			f(records, recOffset);
			// All sheet parsers share one charts.bin file, which the finally block closes even if
			// a sheet fails.
			RandomAccessFile chartsFile = bqP.createFile("charts.bin");
			try {
			org.apache.poi.hssf.a.l sheetRecords = new org.apache.poi.hssf.a.l(records, recOffset, fiC, 7000);
			int sheetNumber = 0;
			while(sheetRecords.hasNext()) {
				try {
					// Each sheet gets the name record whose bGj equals its number plus one; a(aa,
					// int) uses the same numbering when it writes filter names.
					org.apache.poi.hssf.a.n sheet = org.apache.poi.hssf.a.n.a(sheetRecords, chartsFile,
							c(sheetNumber + 1, names), fCn, this);
					fCd.add(new am(this, sheet));
					sheetNumber++;
					if(a(loader)) {
						return;
					}
				} catch(OutOfMemoryError e) {
					throw e;
				} catch(Throwable e) {
					e.printStackTrace();
					System.gc();
				}
			}
			} finally {
				chartsFile.close();
			}
			if(!a(loader)) {
				// The string table and sheet set-up run only for a load that was not cancelled.
				bSx();
				bTg();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Keeps the file system nodes and persists undo history.
	 */
	public at(org.apache.poi.poifs.filesystem.k root, String password, BaseLoader loader, BaseLoader.LoadListener loadListener, TempFileManager2 manager)
	{
		this(root, password, true, loader, loadListener, manager, true);
	}

	public at(org.apache.poi.poifs.filesystem.k root, String password, BaseLoader loader, BaseLoader.LoadListener loadListener,
            TempFileManager2 manager, boolean usePersistUndo)
	{
		this(root, password, true, loader, loadListener, manager, usePersistUndo);
	}

	/**
	 * Takes the file system from the root node.
	 */
	public at(org.apache.poi.poifs.filesystem.k root, String password, boolean preserveNodes, BaseLoader loader, BaseLoader.LoadListener loadListener,
            TempFileManager2 manager, boolean usePersistUndo)
	{
		this(root.KI(), root, password, preserveNodes, loader, loadListener, manager, usePersistUndo);
	}

	/**
	 * Creates an empty workbook record model.
	 */
	public at(TempFileManager2 manager, boolean usePersistUndo)
	{
		this(org.apache.poi.hssf.a.q.byf(), manager, usePersistUndo);
	}

	/**
	 * True when the file system has an entry named "Book"; any other entry does not count.
	 */
	public static boolean j(org.apache.poi.poifs.filesystem.b fs)
	{
		try {
			fs.so("Book");
			return true;
		} catch(POIFSFileNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the first workbook stream name present in fCw. If none is present, it throws
	 * POIFSFileNotFoundException, whose message depends on whether a "Book" entry exists.
	 */
	private static String k(org.apache.poi.poifs.filesystem.b fs)
	{
	    for(String entryName : fCw) {
	    	try {
	    		fs.so(entryName);
	    		return entryName;
	    	} catch(POIFSFileNotFoundException e) {
	    		// try the next name
	    	}
	    }
    	try {
    		fs.so("Book");
    	} catch(POIFSFileNotFoundException e) {
    		throw new POIFSFileNotFoundException(
    				"The supplied POIFSFileSystem does not contain a BIFF8 'Workbook' entry. " +
    		"Is it really an excel file?");
    	}
    	throw new POIFSFileNotFoundException("The supplied spreadsheet seems to be Excel 5.0/7.0 (BIFF5) format. "
    			+"POI only supports BIFF8 format (from Excel versions 97/2000/XP/2003)");
	}

    /**
     * Same search as k, but it returns null instead of throwing.
     */
    public static String l( org.apache.poi.poifs.filesystem.b filesystem )
    {
        for(String entryName : fCw) {
            try {
                filesystem.so(entryName);
                return entryName;
            } catch( POIFSFileNotFoundException e ) {
                // try the next name
            }
        }
        return null;
    }

    /** Names under which the workbook stream may be stored. */
    public static final String[] fCw = new String[] {
        "Workbook",
        "WORKBOOK",
    };

    /**
     * Reads records from the start of the workbook stream and skips those with the ids listed
     * first. The first record with id 47 supplies EncryptionData. It returns true only if
     * verification with the fixed password string fails, and false when any other record comes
     * first or the stream ends.
     */
    public static boolean i(org.apache.poi.poifs.filesystem.b fs)
    {
    	try {
	    	boolean result = false;
	    	InputStream stream = null;
	    	String entryName = k(fs);
	    	org.apache.poi.hssf.record.c is = null;
	    	try {
	    		stream = fs.sn(entryName);
	    		is = new org.apache.poi.hssf.record.c(stream);
	    		while(is.bHO()) {
	    			is.bHP();
	    			switch(is.bzs()) {
	    			// records that may precede the FILEPASS record
	    			case 134:
	    			case 225:
	    			case 312:
	    			case 404:
	    			case 405:
	    			case 406:
	    			case 2057:
	    				break;
	    			case 47:
	    				byte [] passData = is.bHS();
	    				EncryptionData ed = new EncryptionData(passData);
	    				try {
	    					new PasswordVerifier("VelvetSweatshop", ed, false);
	    				} catch (PasswordInvalidException e) {
	    					result = true;
	    				}
	    				return result;
	    			default:
	    				return result;
	    			}
	    		}
	    	} finally {
	    		if(is != null) {
	    			is.close();
	    		}
	    		if(stream != null){
	    			try {
						stream.close();
					} catch (IOException e) {
						if(DebugFlags.DEBUG) {
							e.printStackTrace();
						}
					}
	    		}
	    	}
	    	return result;
    	} catch(Throwable t) {
    		throw sneakyThrow(t);
    	}
    }

    /**
     * Calls GA on the shared string table once for each loaded sheet index. Errors and a missing
     * table are ignored.
     */
    private void bSx()
    {
        if(fye == null) {
            return;
        }
        try {
            org.apache.poi.hssf.a.h sst = fye.byU();
            if (sst == null) {
                return;
            }
            int n = bSy();
            for(int i=0; i<n; i++) {
                sst.GA(i);
            }
        } catch(Throwable e) {
        }
    }

    /**
     * Releases the calculation manager, the drawing context and both undo files. A reason of 1
     * with persistence active also deletes every temp file this class creates. The record model is
     * closed last.
     */
    public void mG(int reason)
    {
        if(fCk != null) {
        	// Detaches the calculation listener before the manager is dropped.
        	fCk.a(null);
        }
       	fCk = null;
        fCn.release();
        fCn = null;
		if(csK != null) {
			try { csK.close(); } catch(IOException e) {
				if(DebugFlags.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		if(csJ != null) {
			try { csJ.close(); } catch(IOException e) {
				if(DebugFlags.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		if((reason == 1) && (bqP != null) && fCm) {
			try {
				bqP.deleteFile("state.bin");
				bqP.deleteFile("log.bin");
				bqP.deleteFile("charts.bin");
				bqP.deleteFile("images.bin");
				bqP.deleteFile("chartsXLSX.bin");
				bqP.deleteFile("tables.bin");
			} catch(Throwable e) { }
		}
        bSH().close();
    }

	/**
	 * Empties the undo log and stack, clears fhW, and writes a fresh header, so amb reports clean.
	 * It needs csK open whenever persistence is on.
	 */
	public void bwb()
	{
		try {
		    fhW = false;
			if((bqP != null) && fCm) {
				csK.setLength(0);
				csK.seek(0);
				csL = 0;
                csH.clear();
				alZ();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void c(org.apache.poi.hssf.a.q wb)
	{
	    fye = wb;
	}

	/**
	 * Recovers a previous history if the files allow it, and otherwise starts new files.
	 */
	public void E(ExcelViewer viewer)
	{
		if(!F(viewer)) {
			bwd();
		}
	}

	private void bwd()
	{
		if((bqP == null) || !fCm) {
			return;
		}
		csJ = bqP.createFile("state.bin");
		// Set to 1 so that the first alZ flips to slot 0 and writes the header there.
		fhU = 1;
		csL = 0;
		csK = bqP.createFile("log.bin");
		alZ();
	}

	/**
	 * Restores the undo history from the state and log files.
	 * @return false if there is nothing to recover
	 */
	public boolean F(ExcelViewer viewer)
	{
		// On success csJ and csK stay open for further logging. Any failure to read is rethrown
		// through sneakyThrow.
		try {
			int logSize;
			if((bqP == null) || !fCm) {
				return false;
			}
			csJ = bqP.openFile("state.bin");
			if(csJ == null) {
				return false;
			}
			csJ.seek(0);
			int slot = csJ.readInt();
			// The first int names the active header slot; any value other than 0 or 1 means the
			// state file is unusable.
			switch(slot) {
			case 0:
			case 1:
				break;
			default:
				csJ.close();
				csJ = null;
				return false;
			}
			fhU = slot;
			// Slot headers start at byte 4 for slot 0 and byte 1028 for slot 1.
			csJ.seek((slot * 1024) + 4);
			int flags = csJ.readInt();
			assert flags == 0;
			logSize = csJ.readInt();
			csL = csJ.readInt();
			String passwd = csJ.readUTF();
			// writeUTF cannot take null, so alZ writes an empty string for a null password and
			// this line turns it back into null.
			eas = ((passwd != null) && (passwd.length() == 0)) ? (String)null : passwd;
			fhW = csJ.readBoolean();
			csK = bqP.openFile("log.bin");
			if(csK == null) {
				csJ.close();
				csJ = null;
				return false;
			}
			// fhV stops c and OL from writing to the files while the log is replayed.
			fhV = true;
			try {
				b(viewer, logSize);
				// Undoes the last csL replayed commands to restore the undone part of the history.
				// fhV keeps OL from counting them again.
				for(int i=0; i<csL; i++) {
					OL();
				}
			} finally {
				fhV = false;
			}
			return true;
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads entries up to logSize. It skips the size before and after each command's data and
	 * pushes each command through c, which does not re-log it while fhV is set.
	 */
	private void b(ExcelViewer viewer, int logSize) throws IOException
	{
		csK.seek(0);
		while(csK.getFilePointer() < logSize) {
			int commandId = csK.readInt();
	        csK.readInt();
			StateCommand command = CommandFactory.create(commandId);
			command.readState(viewer, this, csK);
	        csK.readInt();
			c((ExcelUndoCommand)command);
		}
	}

	/** Each log entry is: type id, size, command data, size. */
	private void b(ExcelUndoCommand command)
	{
		// With 20 bytes of command data, the entry spans 32 bytes: id, size 20, data, size 20. The
		// trailing copy lets bwf walk backwards.
		try {
			if(csK == null) {
				return;
			}
			int commandId = command.getTypeId();
			csK.writeInt(commandId);
			// Leaves a placeholder for the size, which is patched once writeState has run.
			int startOffset = (int)csK.getFilePointer();
			csK.writeInt(0);
			command.writeState(csK);
			int endOffset = (int)csK.getFilePointer();
			int commandSize = endOffset - startOffset - 4;
			csK.seek(startOffset);
			csK.writeInt(commandSize);
			csK.seek(endOffset);
			csK.writeInt(commandSize);
			// The log is synced before the header that points past the new entry is written.
			csK.getFD().sync();
			alZ();
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** Drops the undone commands from the end of the log. */
	private void bwf()
	{
		// Requires the file pointer to be at the end of the log. Example: entries with 20 and 8
		// data bytes end at 52; with csL 1 the size 8 is read at 48 and the log is cut to 32.
		try {
			if(csK == null) {
				return;
			}
			int lastOffset = (int)csK.getFilePointer();
			while(csL > 0) {
				csK.seek(lastOffset - 4);
				int commandSize = csK.readInt();
				lastOffset -= (commandSize + 12);
				csL--;
			}
			csK.seek(lastOffset);
			csK.setLength(lastOffset);
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** Writes the header into the other slot, then switches to it. */
	private void alZ()
	{
		// Writes the new slot index at offset 0, then fills that slot with flags 0, the log
		// length, csL, the password and fhW, and syncs.
		try {
			if(csJ != null) {
				csJ.seek(0);
				fhU = (fhU + 1) & 1;
				csJ.writeInt(fhU);
				int sbpos = (fhU * 1024) + 4;
				csJ.seek(sbpos);
				csJ.writeInt(0);
				// The log length is taken from csK's position, so csK must be positioned at the
				// end of the log.
				int logSize = (int)csK.getFilePointer();
				csJ.writeInt(logSize);
				csJ.writeInt(csL);
				String passwd = (eas == null) ? "" : eas;
				csJ.writeUTF(passwd);
				csJ.writeBoolean(fhW);
				csJ.getFD().sync();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

    /** Replaces LABEL records with LABELSST records that refer to the shared string table. */
    private void f(List<Record> records, int offset)
    {
        if ( dwm.Mf(1) )
            dwm.f( 1, "convertLabelRecords called" );
        // Replacing in place keeps the list size, so the index k stays valid.
        for (int k = offset; k < records.size();k++)
        {
            Record rec = records.get(k);

            // Records with id 516 are cast to LabelRecord. Their text is added to the shared
            // string table, and the new record keeps the row, column and format.
            if (rec.bzs() == 516)
            {
                LabelRecord oldrec = ( LabelRecord ) rec;

                records.remove(k);
                LabelSSTRecord newrec = new LabelSSTRecord();
                int              stringid = fye.a(new org.apache.poi.hssf.record.h(oldrec.getValue()));

                newrec.lO(oldrec.getRow());
                newrec.aA(oldrec.bBd());
                newrec.aQ(oldrec.bBe());
                newrec.Iv(stringid);
                records.add(k, newrec);
            }
        }
        if ( dwm.Mf(1) )
            dwm.f( 1, "convertLabelRecords exit" );
    }

    /**
     * Throws IllegalArgumentException unless k lies between 0 and the last sheet index; with no
     * sheets every index fails.
     */
    private void Lz(int k)
    {
        int bound = fCd.size() - 1;

        if (k < 0 || k > bound)
        {
            throw new IllegalArgumentException("Sheet index (" + k
                                               + ") is out of range (0.."
                                               + bound + ")");
        }
    }

    /**
     * Marks only the given sheet as selected and passes 1 to cZ on fye's window record.
     */
    public void LA(int sheetnum)
    {
        Lz(sheetnum);
        int nSheets = fCd.size();
        for (int i = 0; i < nSheets; i++)
        {
            LB(i).setSelected(i == sheetnum);
        }
        fye.bza().cZ((short) 1);
    }

    /**
     * sets a given sheet as the active one
     * @param sheetNum the sheet index (0-based)
     */

    public void setActiveSheet(int sheetNum)
    {
        Lz(sheetNum);
        int nSheets = fCd.size();
        for (int i = 0; i < nSheets; i++)
        {
            LB(i).id(i == sheetNum);
        }
        fye.bza().IX(sheetNum);
    }

    public int getActiveSheetIndex()
    {
        return fye.bza().getActiveSheetIndex();
    }

    /**
     * The duplicate name check comes before the index check; the listener then gets the new name.
     */
    public void G(int sheetIx, String name)
    {
        if (fye.aa(name, sheetIx))
        {
            throw new IllegalArgumentException(
                           "The workbook already contains a sheet with this name");
        }
        Lz(sheetIx);
        fye.G(sheetIx, name);
        if(fCj != null) {
        	fCj.gE(name);
        }
    }

    public String jj(int sheetIx) {
        Lz(sheetIx);
        return fye.jj(sheetIx);
    }

    public boolean Hb(int sheetIx)
    {
        Lz(sheetIx);
        return fye.Hb(sheetIx);
    }

    public boolean Hc(int sheetIx)
    {
        Lz(sheetIx);
        return fye.Hc(sheetIx);
    }

    public void ab(int sheetIx, boolean hidden)
    {
        Lz(sheetIx);
        fye.ab(sheetIx, hidden);
    }

    public void fv(int startSheet, int endSheet)
    {
        Lz(startSheet);
        fye.fv(startSheet, endSheet);
    }

    /**
     * returns the index of the sheet by its name
     *
     * @param name the sheet name
     * @return index of the sheet (0 based), or <tt>-1</tt> if not found
     */
    public int qW(String name)
    {
    	if(fye != null) {
    		int sheetIndex = fye.qW(name);
    		// Any negative result from fye becomes -1.
    		return (sheetIndex >= 0)? sheetIndex: -1;
    	}
        return -1;
    }

    /**
     * Compares by identity, not equality.
     */
    public int r(am sheetRef) {
        for(int i = 0; i < fCd.size(); i++) {
            if( fCd.get(i) == sheetRef ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes the sheet's position to fye.Hh; a sheet not in the list is ignored.
     */
    public void s(am sheetRef) {
        int index = r(sheetRef);
        if(index >= 0) {
        	if(fye != null) {
        		fye.Hh(index);
        	}
        }
    }

    /**
     * appends a sheet with a default name; the first sheet becomes selected and active
     * @param isChart
     */
	public am ja(boolean isChart)
	{
        am sheet = new am(this, isChart);
		fCd.add(sheet);
        fye.G((fCd.size() - 1), "Sheet" + (fCd.size() - 1));
        boolean makeSelected = (fCd.size() == 1);
        sheet.setSelected(makeSelected);
        sheet.id(makeSelected);
		return sheet;
	}

    /**
     * Like ja, but with the caller's name, no chart flag and no duplicate check.
     */
    public am rZ(String sheetName)
    {
        am sheet = new am(this, false);
        fCd.add(sheet);
        fye.G((fCd.size() - 1), sheetName);
        boolean makeSelected = (fCd.size() == 1);
        sheet.setSelected(makeSelected);
        sheet.id(makeSelected);
        return sheet;
    }

    /** Builds a sheet name from the base and a counter that is not used yet, at most 31 characters long. */
    private String b(String base, int nextNumber, boolean isChart)
    {
    	int openParenPos = base.lastIndexOf('(');
    	if((openParenPos > 0) && base.endsWith(")")) {
    		String numberString = base.substring(openParenPos + 1, base.length() - ")".length());
    		try {
    			nextNumber = 1 + Integer.parseInt(numberString.trim());
    			base = base.substring(0, openParenPos).trim();
    		}
    		catch(NumberFormatException e) {
    		}
    	}

    	while(true) {
    		String counter = Integer.toString(nextNumber++);
    		String suffix = isChart ? " (" + counter + ")" : " " + counter;
    		String name;
    		if ((base.length() + suffix.length()) < 31) {
				name = base + suffix;
    		}
    		else {
				name = base.substring(0, (31 - suffix.length())) + suffix;
    		}
    		if(fye.qW(name) == -1) {
    			return name;
    		}
    	}
    }

    /**
     * Checks the name against the index the new sheet will take, then registers the name and the
     * chart flag in fye.
     */
    public am B(String newSheetName, boolean isChart)
    {
        if(fye.aa(newSheetName, fCd.size()))
        {
            throw new IllegalArgumentException(
            "The workbook already contains a sheet of this name");
        }
        am sheet = new am(this, isChart);
		fCd.add(sheet);
        int sheetIndex = fCd.size() - 1;
        fye.G(sheetIndex, newSheetName);
        fye.aa(sheetIndex, isChart);
        boolean makeSelected = (fCd.size() == 1);
        sheet.setSelected(makeSelected);
        sheet.id(makeSelected);
        return sheet;
    }


	/**
	 * @return number of sheets
	 */
	public int bSy() {
		return fCd.size();
	}

	/**
	 * Snapshot of the sheet list, so later changes to fCd do not affect callers iterating it.
	 */
	private am[] bSz()
	{
		am[] result = new am[fCd.size()];
		fCd.toArray(result);
		return result;
	}

	public am LB(int index) {
		return fCd.get(index);
	}

	/**
	 * Compares case-insensitively and keeps scanning, so if several names match, the last one is
	 * returned; it returns null when none matches.
	 */
	public am sa(String name)
	{
	    am result = null;

	    for (int i = 0; i < fCd.size(); i++)
	    {
	        if (fye.jj(i).equalsIgnoreCase(name))
	        {
	            result = fCd.get(i);
	        }
	    }

	    return result;
	}

	public void byi()
	{
		fye.byi();
	}

	/**
	 * After removing the sheet, activity and selection pass to the sheet now at that index, or to
	 * the new last sheet. Example: removing index 2 of three sheets gives newIndex 1. Selection is
	 * moved only if no other sheet stays selected.
	 */
	public void al(int index, boolean beforeFirstSwitch) {
		Lz(index);
        boolean wasActive = LB(index).isActive();
        boolean wasSelected = LB(index).isSelected();
		fCd.remove(index);
		fye.ac(index, beforeFirstSwitch);
		int nSheets = fCd.size();
		if(nSheets < 1) {
			return;
		}
		int newIndex = index;
		if(newIndex >= nSheets) {
			newIndex = nSheets - 1;
		}
		if(wasActive) {
			setActiveSheet(newIndex);
		}
		if(wasSelected)
		{
			boolean hasSelectedSheet = false;
			for (int i=0; i < nSheets; i++)
			{
				if(LB(i).isSelected())
				{
					hasSelectedSheet = true;
					break;
				}
			}
			if(!hasSelectedSheet)
			{
				LA(newIndex);
			}
		}
		if(fCj != null) {
			fCj.hz(index);
		}
	}

	/**
	 * Indexes outside the current range are ignored without an error.
	 */
	public void fw(int oldIndex, int newIndex)
	{
		if((oldIndex < 0) || (newIndex < 0)) {
			return;
		}
		int numSheets = fCd.size();
		if((oldIndex >= numSheets) || (newIndex >= numSheets)) {
			return;
		}
        // Active and selected flags are read before the move and reapplied at the new position.
        am sheetRef = LB(oldIndex);
        boolean wasActive = sheetRef.isActive();
        boolean wasSelected = sheetRef.isSelected();
        fCd.remove(oldIndex);
        fCd.add(newIndex, sheetRef);
        fye.fw(oldIndex, newIndex);
        if(wasActive) {
        	setActiveSheet(newIndex);
        }
        if(wasSelected) {
        	LA(newIndex);
        }
        if(fCj != null) {
        	fCj.ad(oldIndex, newIndex);
        }
	}

	/**
	 * Index may equal the sheet count to append. A selected sheet inserted after the first switch
	 * increments the value read by bKN instead of replacing the selection.
	 */
	public void a(int index, String sheetName, am sheet, boolean beforeFirstSwitch, ArrayList<Integer> indexList)
    {
		if((index < 0) || (index > fCd.size())) {
			throw new IllegalArgumentException("Sheet index is out of range.");
		}
		fCd.add(index, sheet);

        fye.a(index, sheetName, indexList);
        if(sheet.isActive()) {
           	setActiveSheet(index);
        }
		if(sheet.isSelected()) {
			if(beforeFirstSwitch) {
				LA(index);
			}
			else {
		        fye.bza().cZ((short) (fye.bza().bKN() + 1));
			}
		}
    }

	/**
	 * @return true if the workbook has at least two sheets that are neither hidden nor very hidden.
	 */
	public boolean bSA() {
		// Stops at the second visible sheet. With one sheet or any error, the result is false.
		try {
			int sheetCount = fCd.size();
			if(sheetCount > 1) {
				int numVisibleSheets = 0;
				for(int i = 0; i < sheetCount; i++) {
					if(!Hb(i) && !Hc(i)) {
						numVisibleSheets++;
						if(numVisibleSheets > 1) {
							return true;
						}
					}
				}
			}
		} catch(Throwable e) {
		}
		return false;
	}

	/**
	 * Returns false when BoundSheetRecord rejects the name or when another sheet already uses it.
	 */
	public boolean ai(String name, int index)
	{
		try {
			BoundSheetRecord.hb(name);
		}
		catch(IllegalArgumentException e) {
			return false;
		}
		if(fye.aa(name, index)) {
			return false;
		}
		return true;
	}

    public void a(boolean remove, int eventId, short newFormat0)
    {
        if(fCj != null) {
        	fCj.a(remove, eventId, newFormat0);
        }
    }

    public void b(boolean leftToRight, boolean nameBox, boolean checkChart)
    {
        if(fCj != null) {
        	fCj.b(leftToRight, nameBox, checkChart);
        }
    }

    public void XM()
    {
    	if(fCj != null) {
    		fCj.XM();
    	}
    }

    public void XN()
    {
    	if(fCj != null) {
    		fCj.XN();
    	}
    }

    /**
     * Builds the font index from the font count less one. Example: with 5 fonts, 4 becomes 5. An
     * index of Short.MAX_VALUE is refused.
     */
    public ab bSB()
    {
    	fye.byg();
		short fontNumber = (short)(bSC() - 1);

        // font indexes above 3 are shifted by one
        if ( fontNumber > 3 )
            fontNumber++;

		if(fontNumber == Short.MAX_VALUE) {
			throw new IllegalArgumentException("Maximum number of fonts was exceeded");
		}
	    return dO(fontNumber);
	}

	/**
	 * Adds the font record to fye and returns its index with the same shift as bSB.
	 */
	public int c(FontRecord font)
	{
	    short fontNumber = (short)fye.c(font);

        // font indexes above 3 are shifted by one
        if ( fontNumber > 3 )
            fontNumber++;
        return fontNumber;
	}

	public short bSC()
	{
		return (short)fye.byh();
	}

    /**
     * Each index maps to one wrapper for the life of the cache, built from fye's record on first
     * request.
     */
    public ab dO(short idx)
    {
        if (fCe == null)
            fCe = new SparseArray<ab>();

        ab font = fCe.get(idx);
        if ( font == null )
        {
			FontRecord record = fye.GZ(idx);

            font = new ab( idx, record );
            fCe.put( idx, font );
        }

        return font;
    }

    public FontRecord dP(short idx)
	{
		return fye.GZ(idx);
	}

	/**
	 * Wraps a new format record at the last format index, count less one.
	 */
	public k bSD()
	{
		ExtendedFormatRecord xf = fye.byn();
		short formatIndex = (short) (bSG() - 1);
		return new k( formatIndex, xf, this );
	}

	public k g( ExtendedFormatRecord xf )
	{
	    short formatIndex = ( short )fye.b( xf );
        return new k( formatIndex, xf, this );
	}

	/**
	 * The default format has index -1 and is bound to fye, not to this wrapper.
	 */
	public k bSE()
	{
		ExtendedFormatRecord xf = fye.byo();
		return new k((short)-1, xf, fye);
	}

	public k bSF()
    {
    	k result;
    	if(fCv != null) {
    		result = fCv;
    	}
    	else {
    		fCv = bSE();
    		result = fCv;
    	}
    	return result;
    }

    /**
     * Copies the base format, then overlays the modifier. If the filter yields a new font, that
     * font is added and its index is set in the record. Otherwise the modifier's font flag is
     * cleared during the overlay so that no font is copied, and then restored. An equal existing
     * record is reused; otherwise the record is appended at the old count.
     */
    public k a(k baseFormat, k modifier, g filter)
    {
        ExtendedFormatRecord exRecord = fye.byo();
        exRecord.e(baseFormat.fyc);
        short fontIndex = -1;
        if(filter != null && modifier.bNH() && filter.YE()) {
            ab baseFont = baseFormat.l(this);
            if(baseFont != null) {
                FontRecord fontRecord = baseFont.bQZ();
                if(fontRecord != null) {
                    FontRecord newFont = filter.h(fontRecord);
                    if(newFont != null) {
                        fontIndex = (short)c(newFont);
                    }
                }
            }
        }

        boolean oldFlag = modifier.bNH();
        if(fontIndex < 0) {
        	modifier.iz(false);
        }
        exRecord.f(modifier.fyc);
        modifier.iz(oldFlag);
        if(fontIndex >= 0) {
            exRecord.bo(fontIndex);
            exRecord.hj(true);
        }

        short nOldFormats = bSG();
        for(short i=0; i<nOldFormats; i++)
        {
            ExtendedFormatRecord oldRecord = fye.Hf(i);
            if(oldRecord.equals(exRecord))
            {
                return new k(i, oldRecord, this);
            }
        }

        fye.c(exRecord);
        return new k(nOldFormats, exRecord, this);
    }

	/**
	 * Reuses the first equal record among all formats, or appends the prototype's own record.
	 */
	public k G(k proto)
    {
        short nOldFormats = bSG();
        ExtendedFormatRecord exRecord = proto.fyc;

        for(short i=0; i<nOldFormats; i++)
        {
            ExtendedFormatRecord oldRecord = fye.Hf(i);
            if(oldRecord.equals(exRecord))
            {
                return new k(i, oldRecord, this);
            }
        }

        fye.c(exRecord);
        return new k(nOldFormats, exRecord, this);
    }

	/**
	 * Returns the index of an equal existing font, or adds the font when fye reports a negative
	 * index.
	 */
	public int i(FontRecord fontRecord)
	{
		int n = fye.a(fontRecord);
		if(n < 0) {
			n = c(fontRecord);
		}
		return n;
	}

	/**
	 * Copies the prototype, searches all formats but the last, and otherwise appends the copy,
	 * returning the last index.
	 */
	public k H(k proto)
    {
        ExtendedFormatRecord exRecord = fye.byo();
        exRecord.e(proto.fyc);

        short nOldFormats = (short)(bSG() - 1);
        for(short i=0; i<nOldFormats; i++)
        {
            ExtendedFormatRecord oldRecord = fye.Hf(i);
            if(oldRecord.equals(exRecord))
            {
                return new k(i, oldRecord, this);
            }
        }

        fye.c(exRecord);
        nOldFormats = (short)(bSG() - 1);
		return new k(nOldFormats, exRecord, this);
    }

    /**
     * Stores the found or appended index in the prototype's fyd instead of returning a new object.
     * The search excludes the last format.
     */
    public void I(k proto)
    {
        short nOldFormats = (short)(bSG() - 1);

        for(short i=0; i<nOldFormats; i++)
        {
            ExtendedFormatRecord oldRecord = fye.Hf(i);
            if(oldRecord.equals(proto.fyc))
            {
                proto.fyd = i;
                return;
            }
        }

        fye.c(proto.fyc);
        proto.fyd = (short)(bSG() - 1);
    }

    public short bSG()
    {
        return (short)fye.bym();
    }

	public k dQ(short index)
	{
        ExtendedFormatRecord xf = fye.Hf( index );
	    return new k( index, xf, this );
	}

    /**
     * Each sheet first runs bxW and registers a hidden name for its filter range, ignoring
     * failures. Then the workbook part is written at offset, and each sheet is appended after it.
     * The return value is the end position.
     */
    public int a(OutputStream stream, int offset, byte[] buf, XlsExporter exporter)
    {
        am[] sheetArray = bSz();
        int numSheets = sheetArray.length;
        for(int i=0; i<numSheets; i++) {
			sheetArray[i].bSg().bxW();
            aa filter = sheetArray[i].bSg().getFilterManager();
            if(filter != null) {
	            NameRecord nameRecord = a(filter, i);
	            if(nameRecord != null) {
	        		try {
	        			fye.f(nameRecord);
	        		}
	        		catch (Throwable e) {
	        			// the filter name is not written
	        		}
	            }
            }
        }
		int position = fye.a(this, stream, offset, buf, exporter);
        for(int i=0; i<numSheets; i++) {
        	// fye.a is called with the position where sheet i starts, before its bytes are
        	// written.
        	fye.a(i, stream, position, buf);
			position += sheetArray[i].bSg().a(this, stream, position, buf,
                    exporter, i, numSheets, bqP);
        }
        exporter.setProgress(100);
        return position;
    }

    public String LC(int index)
	{
    	return fye.Hg(index).getString();
	}

    public org.apache.poi.hssf.record.h LD( int index)
    {
        return fye.Hg(index);
    }

    public int byq()
    {
        return fye.byq();
    }

    public int byp()
    {
        return fye.byp();
    }

    public org.apache.poi.hssf.a.q bSH()
    {
    	return fye;
    }

    public int bSI()
    {
    	return fye.bwU();
    }

    public NameRecord LE(int index)
    {
    	return fye.Gv(index);
    }

    public void Gw(int index)
    {
    	fye.Gw(index);
    }

    public NameRecord f(NameRecord name)
    {
    	return fye.f(name);
    }

    public int W(String nameName, int sheetIndex)
    {
    	return fye.W(nameName, sheetIndex);
    }

    public boolean X(String name, int sheetIndex)
    {
        return fye.X(name, sheetIndex);
    }

    public boolean ab(String name, int externSheetIndex)
    {
        if(name == null) {
            return false;
        }
        return fye.ab(name, externSheetIndex);
    }

    public v bSJ()
    {
        if(fCg == null) {
        	fCg = fye.byd();
		}
    	return fCg;
    }

    public ad bSK()
    {
        return fye.bzd();
    }

    /** Adds the chart on a new chart sheet. */
    public void z(l chart)
    {
        String sheetName = b("Chart", 1, false);
        am chartSheet = B(sheetName, true);
        chartSheet.gD(true);
        chart.ah(chartSheet.bSa(), chartSheet.UH());
        chartSheet.v(chart);
        if(fCj != null) {
        	fCj.hA(bSy() - 1);
        }
    }

    public void am(int index, boolean beforeFirstSwitch)
    {
        al(index, beforeFirstSwitch);
    }

    public void b(int index, l chart)
    {
        LB(index).y(chart);
        if(fCj != null) {
        	fCj.MW();
        }
    }

    /**
     * Only the first ChartDrawable in the new chart's drawing record is pointed at the new chart.
     */
    public void b(int index, l oldChart, l newChart)
    {
        LB(index).b(oldChart, newChart);
        if((newChart != null)) {
        	MSODrawingRecord msoRec = newChart.bPD();
        	if(msoRec != null) {
        		ArrayList<DrawingShape> shapeList = msoRec.bGf();
        		if(shapeList != null) {
        			int nShapes = shapeList.size();
        			for(int i=0; i<nShapes; i++) {
        				DrawingShape s = shapeList.get(i);
        				if(s != null) {
        					if(s instanceof ChartDrawable) {
        						((ChartDrawable)s).setChart(newChart);
        						break;
        					}
        				}
        			}
        		}
        	}
        }
        if(fCj != null) {
        	fCj.a(newChart);
        }
    }

    public int LF(int index)
	{
    	if(fye == null)
    		return -1;
		return fye.Gz(index);
	}

	public int iR(int externIndex)
	{
    	if(fye == null) {
			return -1;
		}
		return fye.iR(externIndex);
	}

	/**
	 * Pushing a command drops any redo history. Outside replay, the undone entries are cut from
	 * the log before the new one is written. The listener hears MX only when the document was
	 * clean before this command.
	 */
	public void c(ExcelUndoCommand command)
	{
		if(command == null) {
		    return;
		}
		csH.discardRedo();
		csH.push(command);
		// Read before the log is written, so it still reflects the state before this command.
		boolean wasDirty = amb();
		if(!fhV) {
			bwf();
			b(command);
		}

        if(fCj != null && !wasDirty) {
        	fCj.MX();
        }
	}

	public boolean Ps()
	{
		return csH.canUndo();
	}

	public boolean Pt()
	{
		return csH.canRedo();
	}

	/**
	 * Outside replay, each undo raises csL and rewrites the header, so a later recovery undoes the
	 * same count.
	 */
	public void OL()
	{
	    if(csH.canUndo()) {
	    	csH.undo();
	    	if(!fhV) {
	    		csL++;
	    		alZ();
	    	}
	    }
    }

	/**
	 * Outside replay, a redo lowers csL and rewrites the header.
	 */
	public void OM()
	{
	    if(csH.canRedo()) {
	    	csH.redo();
	    	if(!fhV) {
	    		csL--;
	    		alZ();
	    	}
	    }
    }

	public int axI()
	{
		 return csH.getUndoCount();
	}

	/**
	 * Dirty when the log holds any bytes or fhW is set; an I/O error counts as clean.
	 */
	public boolean amb()
	{
		try {
			return ((csK != null) && (csK.getFilePointer() > 0)) || fhW;
		} catch(IOException e) {
			return false;
		}
	}

    public DateFormat getDefaultDateFormat()
    {
    	return (fCj != null) ? fCj.getDefaultDateFormat() : null;
    }

    public void a(a newListener)
    {
    	fCj = newListener;
    }

    public void ai(Object arg)
    {
    	if(fCj != null) {
    		fCj.ai(arg);
    	}
    }

    /**
     * Reuses the manager without resetting it, attaches the calculation listener and runs bRk. It
     * then passes the manager to every sheet's d object and returns bRh.
     */
    public int bSL()
    {
    	if(fCk == null) {
    		fCk = new ac(this);
    		fCk.iV(!fCl);
    	}
    	fCk.a(fCr);
    	fCk.bRk();
    	if(fCk.bRo()) {
    	    fCo = true;
    	    fCp = -1;
    	    fCq = -1;
    	}
    	a(fCk);
    	int result = fCk.bRh();
    	return result;
    }

    /**
     * Same as bSL, but it calls bRj on an existing manager before running.
     */
    public int bSM()
    {
    	if(fCk == null) {
    		fCk = new ac(this);
    		fCk.iV(!fCl);
    	} else {
    		fCk.bRj();
    	}
    	fCk.a(fCr);
    	fCk.bRk();
    	if(fCk.bRo()) {
    	    fCo = true;
    	    fCp = -1;
    	    fCq = -1;
    	}
    	a(fCk);
    	int result = fCk.bRh();
    	return result;
    }

    public void bSN()
    {
    	if(fCk != null) {
    		a(fCk);
    	}
    }

    /**
     * Errors are printed and stop the remaining sheets.
     */
    private void a(ac manager)
    {
    	try {
    		int nSheets = bSy();
    		for(int i = 0; i<nSheets; i++) {
    			am sheet = LB(i);
    			if(sheet != null) {
    				d cf = sheet.bSl();
    				if(cf != null) {
    					cf.a(manager, i);
    					cf.o(sheet);
    				}
    			}
    		}
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }


    public void bSO()
	{
    	try {
    		int nSheets = bSy();
    		for(int i = 0; i<nSheets; i++) {
    			am sheet = LB(i);
    			if(sheet != null) {
    				d cf = sheet.bSl();
    				if(cf != null) {
    					cf.o(sheet);
    				}
    			}
    		}
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
	}

    public void bSP()
    {
    	if(fCk != null) {
    		fCk.bRj();
    	}
    }

    /**
     * Passes the cell to the manager, then to its sheet's d object with its row and column.
     */
    public void B(j cell)
	{
		if(fCk != null) {
			fCk.w(cell);
		}
		if(cell != null) {
			am sheet = cell.getSheet();
			if(sheet != null) {
				d cf = sheet.bSl();
				if(cf != null) {
					cf.a(cell.getRowIndex(), cell.getColumnIndex(), sheet);
				}
			}
		}
	}

    /**
     * Visits every cell through the row iterators; the cost grows with the number of cells.
     */
    public int bSQ()
    {
    	int count = 0;
    	for(int i=0; i<bSy(); i++) {
    		Iterator<ai> it = LB(i).bSf();
    		while(it.hasNext())
    		{
    			Iterator<j> itc = it.next().bRP();
    			while(itc.hasNext()) {
    				itc.next();
    				count++;
    			}
    		}
    	}
    	return count;
    }

    public void bSR()
    {
    	if(bSQ() > 20000) {
    		fCl = true;
    	}
    }

    public File sb(String fileName) {
		File result = null;
	    if(bqP != null) {
	    	result = bqP.getFile(fileName);
	    }
		return result;
	}

    public void sc( String fileName ) {
	    if(bqP != null) {
	    	bqP.deleteFile(fileName);
	    }
	}

	public TempFileManager2 bSS() {
		return bqP;
	}

    public void a(int sheet, l obj)
    {
        if(fye != null)
            fye.a(sheet, obj);
    }

    /**
     * Marks the document changed when the new password differs from the current one, including
     * null against non-null. Once set, fhW stays true. The header is rewritten either way.
     */
    public void oe(String password)
    {
		if(!fhW) {
		    if(password == null) {
		    	fhW = (eas != null);
			} else {
				fhW = !password.equals(eas);
			}
        }
        eas = password;
        alZ();
    }

    /**
     * Sets the password without touching fhW.
     */
    public void oh(String password)
    {
    	eas = password;
        alZ();
    }

    public String aRq()
    {
    	return eas;
    }

    /**
     * Opens chartsXLSX.bin positioned at its end for appending, or returns null on any failure.
     */
    public RandomAccessFile bST( )
    {
        RandomAccessFile ris = null;
        try
        {
            ris = bqP.createFile("chartsXLSX.bin");
            long end = ris.length();
            ris.seek(end);
        } catch (Throwable e)
        {
        	ris = null;
        }
        return ris ;
    }

    public RandomAccessFile bSU( )
    {
        RandomAccessFile ris = null;
        try {
            ris = bqP.createFile("tables.bin");
            long end = ris.length();
            ris.seek(end);
        } catch (Throwable e)
        {
        	ris = null;
        }
        return ris ;
    }

    private boolean a(BaseLoader loader)
    {
    	return (loader != null) ? loader.isCancelled() : false;
    }

    public RangeList bSV() {
    	return fCi;
	}

	public void jb(boolean dirty) {
		this.fCc = dirty;
	}

	public boolean bSW() {
		return fCc;
	}

    /**
     * Returns the first name whose bGj equals externIndex, or null.
     */
    private NameRecord c(int externIndex, ArrayList<NameRecord> names)
    {
    	if(names != null) {
    		int nNames = names.size();
    		for(int i=0; i<nNames; i++) {
    			NameRecord name = names.get(i);
    			if(name != null) {
    				if(name.bGj() == externIndex) {
    					return name;
    				}
    			}
    		}
    	}
    	return null;
    }

    /** Builds the hidden name record that holds the filter range of a sheet. */
    private NameRecord a(aa filterRange, int nSheet)
    {
    	if(filterRange == null) {
    		return null;
    	}
    	NameRecord result;
    	try {
    		result = new NameRecord();
    		result.ID(nSheet + 1);
    		short externIndex = (short)iR(nSheet);
    		result.cj(externIndex);
    		result.ci((short)33);
    		result.U((byte)0x0d);
    		int top = filterRange.bDa();
    		int bottom = filterRange.bDb();
    		int left = filterRange.bQI();
    		int right = filterRange.bLe();
    		org.apache.poi.hssf.record.formula.at[] ptgs = new org.apache.poi.hssf.record.formula.at[]{
        		    new org.apache.poi.hssf.record.formula.d(top, bottom, left, right, false, false, false, false, externIndex)
        		};
    		result.g(ptgs);
    	}
    	catch (Throwable e) {
    		result = null;
    	}
    	return result;
    }

    /**
     * Errors in one sheet skip only that sheet.
     */
    public void bSX()
    {
    	try {
    		int nSheets = bSy();
    		for(int i = 0; i<nSheets; i++) {
    			am sheet = LB(i);
    			if(sheet == null) {
    				continue;
    			}
    			try {
	    			aa filterRange = sheet.getFilterManager();
	    			if(filterRange != null) {
	    				filterRange.q(sheet);
	    				filterRange.a(this, sheet);
	    			}
    			}
    			catch (Throwable e) {
    				// continue with the next sheet
    			}
    		}
    	} catch (Throwable e) {
    	}
    }

	public void b(ac.b calcListener) {
    	this.fCr = calcListener;
    }

	/**
	 * Detaches the listener before Pc runs; errors are ignored.
	 */
	public void Pc()
	{
		try {
			if(fCk != null) {
				fCk.a(null);
				fCk.Pc();
			}
		} catch (Throwable e) {
		}
	}

	public DrawingContext bSY()
	{
		return fCn;
	}

	public int bSZ()
	{
		return fCs;
	}

	public void bTa()
	{
	    fCs++;
	}

	/**
	 * Calculates the bounds of a drawing object on a sheet in EMU (12700 per point).
	 *
	 * @param sheetIndex
	 *        The sheet index.
	 * @param shape
	 *        Drawing object.
	 * @return the bounds, or a default rectangle if the sheet or shape is missing.
	 */
    public Rect a(int sheetIndex, DrawingShape shape)
    {
    	Rect result = new Rect();
    	int nSheets = bSy();
    	if((sheetIndex >= 0) && (sheetIndex < nSheets) && (shape != null)) {
			try {
				am sheet = LB(sheetIndex);
				int col1 = shape.getCol1();
				int x = 0;
				int col;
				for (col = 0; col < col1; col++) {
					x += sheet.k(col, false);
				}
				int left = (int)(x * 6.1023F) / 256;
				if(!shape.isOffsetAbsolute()) {
					result.left = ((int)(sheet.k(col1, false) * 6.1023F / 256.0F * shape.getDx1() / 1024.0F) + left) * 12700;
				}
				else {
					result.left = left * 12700;
					result.left += shape.getDx1();
				}
				int col2 = shape.getCol2();
				for (; col < col2; col++) {
					x += sheet.k(col, false);
				}
				int right = (int)(x * 6.1023F) / 256;
				if(!shape.isOffsetAbsolute()) {
					result.right = (right + (int)(sheet.k(col2, false) * 6.1023F / 256.0F * shape.getDx2() / 1024.0F)) * 12700;
				}
				else {
					result.right = right * 12700;
					result.right += shape.getDx2();
				}
				int row1 = shape.getRow1();
				int y = 0;
				int row;
				for (row = 0; row < row1; row++) {
					y += sheet.i(row, false);
				}
				int top = y / 20;
				if(!shape.isOffsetAbsolute()) {
					result.top = (sheet.i(row1, false) / 20 * shape.getDy1() / 256 + top) * 12700;
				}
				else {
					result.top = top * 12700;
					result.top += shape.getDy1();
				}
				int row2 = shape.getRow2();
				for (; row < row2; row++) {
					y += sheet.i(row, false);
				}
				int bottom = y / 20;
				if(!shape.isOffsetAbsolute()) {
					result.bottom = (bottom + sheet.i(row2, false) / 20 * shape.getDy2() / 256) * 12700;
				}
				else {
					result.bottom = bottom * 12700;
					result.bottom += shape.getDy2();
				}
			} catch (Throwable t) {
				// 150 x 150 pt
				result.left = 0;
				// 1905000 is 150*12700, matching the 150 pt in the comment.
				result.right = result.left + 1905000;
				result.top = 0;
				result.bottom = result.top + 1905000;
			}
    	} else {
    		// 21 x 29.7 cm
    		result.left = 0;
            // 7556500 and 10693400 are 595 and 842 times 12700.
            result.right = 7556500 + result.left;
            result.top = 0;
            result.bottom = result.top + 10693400;
    	}
    	return result;
    }

    /**
     * fCt is set only after the file was created, so bTc opens it only after a successful bTb.
     */
    public RandomAccessFile bTb( )
    {
        RandomAccessFile ris = null;
        try {
            ris = bqP.createFile("vbaProject.bin");
            fCt = true;
        } catch (Throwable e)
        {
        	ris = null;
        }
        return ris ;
    }

    public RandomAccessFile bTc( )
    {
        RandomAccessFile ris = null;
        if(fCt) {
	        try {
	            ris = bqP.openFile("vbaProject.bin");
	        } catch (Throwable e) {
	        }
        }
        return ris ;
    }

    public void bTd() {
    	try {
    		int nSheets = bSy();
    		for(int i=0; i<nSheets; i++) {
    			am sheet = LB(i);
    			if(sheet == null) {
    				continue;
    			}
    			int nCharts = sheet.bSa();
    			for(int j=0; j<nCharts; j++) {
    				l chart = sheet.GK(j);
    				if(chart != null) {
    					chart.clearCache();
                        chart.bPJ();
    				}
    			}
    		}
    	} catch (Throwable e) {
    	}
    }

    public void bzb()
    {
    	fye.bzb();
    }

    public f bzc() {
    	return fye.bzc();
    }

    public void a(f log) {
    	fye.a(log);
    }

    /**
     * Gathers entries from every sheet's d object and returns null when none were added.
     */
    public f bTe() {
    	f log = new f();
    	int nSheets = bSy();
    	for(int i=0; i<nSheets; i++) {
    		am sheet = this.LB(i);
    		if(sheet != null) {
	    		d r = sheet.bSl();
	    		if(r != null) {
	    			r.b(log);
	    		}
    		}
    	}
    	return (log.bOy() > 0) ? log : null;
    }

    public void bTf() {
    	a(bTe());
    }

    public void gH(boolean recalc) {
    	if(fye != null) {
    		fye.gH(recalc);
    	}
    }

    public void bTg() {
    	if(fye != null) {
    		try {
    			org.apache.poi.hssf.a.h sst = fye.byU();
    			sst.i(this);
    		} catch (Throwable t) { }
    	}
    }

    public void bTh() {
    	if(fye != null) {
    		try {
    			org.apache.poi.hssf.a.h sst = fye.byU();
    			sst.j(this);
    		} catch (Throwable t) { }
    	}
    }

    /**
     * Counts names for which none of bGo, bGp or bGq holds; a name that fails to load is skipped.
     */
    public int bTi() {
		int nameCount = fye.bwU();
		int visibleCount = 0;
    	for(int i=0; i<nameCount; i++) {
    		try {
    			NameRecord name = fye.Gv(i);
    			if((name != null) && !name.bGo() && !name.bGp() && !name.bGq()) {
    				visibleCount++;
    			}
    		}
    		catch (Throwable t) { }
    	}
    	return visibleCount;
    }

    public ar bTj() {
    	return fCu;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

	/**
	 * Callbacks that this class sends to the single listener set through a(a).
	 */
	public interface a
	{
		void MW();
		void MX();
		void XM();
		void XN();
		void a(l chart);
		void a( boolean bremove, int formatOp, short value );
		void ad(int oldIndex, int newIndex);
		void ai(Object arg);
		void b(boolean leftToRight, boolean nameBox, boolean checkChart);
		void gE(String newName);
		DateFormat getDefaultDateFormat();
		void hA(int index);
		void hz(int index);
	}

}

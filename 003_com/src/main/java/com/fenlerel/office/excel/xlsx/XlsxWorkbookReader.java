/*
 * Reads an XLSX package into a workbook model in a fixed order: root relationships, workbook
 * relationships, the workbook part (which creates the workbook and its sheets), shared strings,
 * theme, styles, and then each sheet with its drawings, charts and comments. open must succeed
 * first. readWorkbook and readStructure then run the same sequence, and each stops at the first
 * step that returns false. Each step keeps its handler in a field that later steps read, so the
 * steps cannot be reordered. readWorkbook also reports progress and checks its task for
 * cancellation between steps.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.tempFiles.TempFileManager;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class XlsxWorkbookReader {
	
	/**
	 * Every parse step reads its part through this reader, so it is used from open until the last
	 * sheet's comments.
	 */
	protected ZipStreamReader packageReader;
    protected OfficeDocumentRelsHandler rootRels;
    protected an workbook;
    /**
     * Built on rootRels; it gives the paths of the shared strings, theme, styles and macro parts
     * and resolves each sheet's relationship ID.
     */
    protected WorkbookRelsHandler workbookParser;	    
    protected SharedStringsHandler sharedStrings;
    /**
     * Holds the parsed theme part, not drawing relationships; the styles handler and every chart
     * reader take it.
     */
    protected ThemeHandler drawingRels;
    /**
     * Created only by open and handed to the workbook handler; while it is null the read methods
     * refuse to start.
     */
    protected RelationsBuilder context;
    /**
     * Holds the parsed styles part, which each worksheet parser receives.
     */
    protected StylesSheetHandler drawingLoader;
    protected WorkbookLoader listener = null;
    /**
     * On a 0 to 10000 scale: readWorkbook sets 200, 500, 1000, 1200 and 2000 after its steps, the
     * sheets share 7500 units, and 10000 marks the end.
     */
    protected int progress = 0;
    private TempFileManager tempFiles;
    /**
     * Set from the content types by loadVbaFlag and copied to the workbook together with the macro
     * part.
     */
    private boolean keepVba = false;
    
    
    /**
     * Always stores the value; the loader is told only when setLoadTask has set one.
     */
    public void setProgress(int pos) {
    	progress = pos;
    	if (listener != null) {
    		listener.reportProgress(progress);
    	}
    	
    }
    
    public int getProgress() {
    	return progress;
    }
    
    public XlsxWorkbookReader() {
        packageReader = null;
        rootRels = null;
        workbook = null;
        workbookParser = null;
        sharedStrings = null;
        drawingRels = null;
        listener = null;
        progress = 0;
    }
    
    /**
     * Only setProgress reports to this loader; the task passed to readWorkbook is a separate
     * object, used for the cancellation checks.
     */
    public void setLoadTask(WorkbookLoader tltr) {
    	listener = tltr;
    }
    
    public an getWorkbook() {
    	return workbook;
    }
    
    /**
     * Must succeed before readWorkbook or readStructure, because both require packageReader and
     * context. A null path returns false and changes nothing. open may throw IOException.
     */
    public boolean open(String path, TempFileManager tempFiles) throws IOException {
        boolean retval = false;
        if (path != null) {
            packageReader = new ZipStreamReader();
        	packageReader.open(path);
            context = new RelationsBuilder();
            this.tempFiles = tempFiles;
            retval = true;
        }
        return retval;
    }
    
    /**
     * The root relationships give the workbook part's path and the base directory that the next
     * steps use.
     */
    protected boolean loadRootRels() {
    	rootRels = new OfficeDocumentRelsHandler();
    	return rootRels.parseStream(packageReader);
    }
    
    protected boolean loadWorkbookPart() {
    	if (rootRels == null) {
    		return false;
    	}
    	
    	// The base directory from the root relationships is set before parsing, so it is in place
    	// while the workbook relationships are read.
    	workbookParser = new WorkbookRelsHandler(rootRels);
    	String t = rootRels.getBaseDir();
    	workbookParser.setBasePath(t);
    	return workbookParser.parseStream(packageReader);    	   	
    }
    
    /**
     * Copies the macro part into a temp file of the workbook in 2000-byte chunks. Any failure
     * closes the entry and deletes the file, so a failed copy never fails the load.
     */
    protected void extractVbaProject() {
    	if ((workbookParser == null) || (workbook == null)) {
    		return;
    	}
    	
    	RandomAccessFile raFile = null;
    	try {
	    	String subfile = workbookParser.getVbaProjectPath();
	    	if (subfile == null) {
	    		return;
	    	}
	    	
	    	// When the entry cannot be opened nothing is copied, and the workbook gets no macro
	    	// part.
	    	if (packageReader.openEntry(subfile)) {
	    		raFile = new RandomAccessFile(workbook.ne("vbaProject.bin"), "rw");
	    		// Truncating first means no bytes from an earlier, longer file remain after the
	    		// new data.
	    		raFile.setLength(0);
	    		byte[] buf = new byte[2000];
	    		// Each write uses the count actually read; the loop ends when readBytes returns 0
	    		// or less.
	    		int bytesRead = packageReader.readBytes(buf, 2000);
	    		while (bytesRead > 0) {
	    			raFile.write(buf,0,bytesRead);
	    			bytesRead = packageReader.readBytes(buf, 2000);
	    		}
	    		
	    		// On success raFile is not closed here; it is handed to the workbook together with
	    		// the keepVba flag.
	    		packageReader.closeEntry();
	    		workbook.setVbaProject(raFile);
	    		workbook.bOY = keepVba;
	    	}
    	} catch (Throwable exc) {
    		try {
    			if (raFile != null) {
    				raFile.close();
    			}
    		} catch (Throwable exc2) {
    		}
    		try {
    			packageReader.closeEntry();
    			workbook.nf("vbaProject.bin");
    		} catch (Throwable exc2) {	    			
    		}
    	}    	
    }
    
    /**
     * keepVba is set only by loadVbaFlag, which only readWorkbook calls. extractVbaProject must
     * come after workbook is assigned, because it returns early on null.
     */
    protected boolean loadSheetsPart() {
    	Runtime.getRuntime().gc();
    	String workbookPath = rootRels.getOfficeDocumentPath();

    	// The handler parses the workbook part and creates the workbook with its sheets, using the
    	// relationship builder and temp files from open.
    	WorkbookHandler parser = new WorkbookHandler(workbookPath, context, tempFiles);
    	boolean retval = parser.parseStream(packageReader);
    	workbook = parser.getWorkbook();
    	// A null workbook fails the step even if the parse returned true; otherwise the macro part
    	// is copied and the parse result returned.
    	if (workbook == null) {
    		return false;
    	}
    	 
    	extractVbaProject();
    	return retval;
    }
    
    protected boolean loadSharedStringsPart() {
    	if (workbookParser == null) {
    		return false;
    	}
    	
    	String path = workbookParser.getSharedStringsPath();
    	sharedStrings = new SharedStringsHandler(path);
    	boolean result = sharedStrings.parseStream(packageReader);    	
    	// A workbook without a shared strings relationship still loads, because a null path forces
    	// success; sharedStrings is set either way, and loadSheet needs it.
    	if (path == null) {
    		result = true;
    	}
    	return result;

    }
    
    protected boolean loadDrawingRels() {    	
    	if (workbookParser == null) {
    		return false;
    	}
    	String path = workbookParser.getThemePath();
    	drawingRels = new ThemeHandler(path);
    	boolean retval =  drawingRels.parseStream(packageReader);
    	// A missing theme is likewise no failure, and drawingRels is still set, which
    	// loadDrawingsPart requires.
    	if (path == null) {
    		retval = true;
    	}
    	return retval;
    }
    
    protected boolean loadDrawingsPart() {
    	Runtime.getRuntime().gc();
    	if ((workbookParser == null) || (drawingRels == null)) {
    		return false;
    	}
    	
    	String path = workbookParser.getStylesPath();
    	// Unlike shared strings and theme, a missing styles part fails the whole read.
    	if (path == null) {
    		return false;
    	}
    	// The styles handler works on the workbook from loadSheetsPart and on the theme from
    	// loadDrawingRels.
    	drawingLoader =  new StylesSheetHandler(workbook, drawingRels, path);
    	return drawingLoader.parseStream(packageReader);
    }
    
    /**
     * Same sequence as readWorkbook, but without progress reports, cancellation or the macro flag.
     */
    public boolean readStructure() {
    	if ((packageReader == null) || (context == null)) {
    		return false;
    	}
    	
    	if (!loadRootRels()) {
    		return false;
    	}
    	
        if (!loadWorkbookPart()) {
            return false;
        }
        
        if (!loadSheetsPart()) {
        	return false;
        }
        
        if (!loadSharedStringsPart()) {
        	return false;
        }

        System.gc();
        
        if (!loadDrawingRels()) {
        	return false;
        }
                    
        if (!loadDrawingsPart()) {
        	return false;
        }
                        
        // A null task turns off the per-sheet cancellation check.
        if (!loadAllSheets(null)) {
        	return false;
        }        
        
        System.gc();        
        return true;
    }
    
    protected void loadVbaFlag() {
    	try {
    		ContentTypesHandler parser = new ContentTypesHandler();
    		parser.parseStream(packageReader);
    		keepVba = parser.isMacroEnabled();
    	} catch (Throwable exc) {
    		keepVba = false;
    	}    	
    }
    
    protected boolean loadAllSheets(WorkbookLoader task) {
    	boolean result = false;
    	// These fields are set by earlier steps; without them nothing is read.
    	if ((workbook == null) || (workbookParser == null) || (rootRels == null)) {    	
    		return false;
    	}
        
    	int sheetCount = workbook.bmh();
        for (int i = 0; i < sheetCount; ++i) {
        	// The check comes before each sheet, so a cancel stops between sheets and not inside
        	// one; it returns false, while a full pass returns true whatever the single sheets
        	// did.
        	if ((task != null) && task.isCancelled()) {
        		return result;
        	}
        	
        	aj mySheet = workbook.FP(i);
        	String t = mySheet.getID();
            // A sheet without an ID is skipped without ending the loop.
            if (t != null) {
                loadSheet(mySheet,t);
            }
            System.gc();
        }
        return true;    	
    }
    
    
    public boolean readWorkbook(WorkbookLoader task) {    	
        // result stays false at every cancellation check, so a cancelled read returns false just
        // like a failed step.
        boolean result = false;
        
        if ((packageReader == null) || (context == null)) {
        	return false;
        }
        
        // The content types are read first, so keepVba is known when loadSheetsPart copies the
        // macro part; a failure here only clears the flag.
        loadVbaFlag();

        if (!loadRootRels() || task.isCancelled()) {
        	return false;
        }
        
        if (!loadWorkbookPart() ) {
            return false;
        }
        setProgress(200);
        if (task.isCancelled()) {
        	return result;
        }
        
        if (!loadSheetsPart()) {
        	return false;
        }
        setProgress(500);
        if (task.isCancelled()) {
        	return result;
        }
        
        if (!loadSharedStringsPart()) {
        	return false;
        }
        setProgress(1000);
        if (task.isCancelled()) {
        	return result;
        }
        
        System.gc();
        
        if (!loadDrawingRels()) {
        	return false;
        }
        setProgress(1200);
        if (task.isCancelled()) { 
        	return result;
        }
        
        if (!loadDrawingsPart()) {
        	return false;
        }
        setProgress(2000);
        if (task.isCancelled()) {
        	return result;
        }
                
        System.gc();        
        
        if (!loadAllSheets(task)) {
        	return false;
        }
        setProgress(10000);
        if (task.isCancelled()) {        	
        	return result;
        }
        
        System.gc();
        result = true;
        return result;
    }
    
    /** Reads the chart part file n on its own; null when it cannot be read. */
    public org.apache.poi.hssf.usermodel.h readSheet(String n) {
        org.apache.poi.hssf.usermodel.h retval = null;
    	// Works only once loadDrawingRels has run; before that, or for a null name, it returns
    	// null without parsing, and any exception while parsing also gives null.
    	if ((n != null) && (drawingRels != null)) {
        	ChartReader cxh = new ChartReader(workbook, drawingRels);
            try {
            	if (cxh.parseFile(n)) {
            		retval = cxh.chartBuilder;
            	}
            } catch (Throwable ex) {
            }
            
        }
        return retval;
    }
        
    /**
     * Does nothing without shared strings. Each sheet gets 7500 / bmh() progress units: 3 sheets
     * give 2500 each, and integer division gives 0 beyond 7500 sheets. bmh() must not be zero
     * here.
     */
    protected void loadSheet(aj sheet, String relId) {
        if ((sheet != null) && (sharedStrings != null) && (relId != null)) {
        	// The relationship ID is resolved through the workbook relationships, and an unknown
        	// ID skips the sheet.
        	String path = workbookParser.findTarget(relId);
        	if (path != null) {
				// The sheet's own relationships are parsed before its cells; they give the drawing
				// targets and the comments path used afterwards.
				CommentsRelsHandler wrp = new CommentsRelsHandler(path);
				wrp.parseStream(packageReader);
            	// The parser gets this reader as its listener and the sheet's share of the
            	// progress scale.
            	WorksheetParser sxh = new WorksheetParser(workbook, sheet, sharedStrings, drawingLoader, path);       
        		int progressValue = 7500 / workbook.bmh();
        		sxh.setListener(this);
        		sxh.updateProgress(progressValue);
            	sxh.parseStream(packageReader);
            	System.gc();
            
					// Drawings and comments are guarded separately. A failure in one still lets
					// the other run.
					try {
						loadSheetDrawings(sxh, wrp, sheet);
					} catch (Throwable t) {
					}
				System.gc();
				
				// Comments are applied to the sheet after its cells and drawings; this catch takes
				// only Exception, while the drawing call catches any Throwable.
				String commentPath = wrp.getCommentsPath();
				if (commentPath != null) try {
					CommentsHandler cp = new CommentsHandler(commentPath);
					cp.parseStream(packageReader);
					cp.applyComments(sheet);
				} catch (Exception exc) {
				}
        	}
        }           
    }

    protected void loadSheetDrawings(WorksheetParser sxh, CommentsRelsHandler wrp, aj sheet) {
    	if ((sxh == null) || (wrp == null) || (sheet == null)) {
    		return;
    	}
    	
    	// A sheet without a drawing, or with one but no drawing relationship IDs, gets no charts.
    	boolean drawingPresent = sxh.hasDrawing();
    	if (!drawingPresent) {
    		return;
    	}
    	
    	int drawingRelCount = sxh.getDrawingRelCount();
    	if (drawingRelCount <= 0) {
    		return;
    	}
    	
    	for (int i = 0; i < drawingRelCount; ++i) {
    		String drawingRelId = sxh.getDrawingRelId(i);
    		loadDrawing(drawingRelId, wrp, sheet);
    	}
    	
    }
    
    /**
     * Reads the drawing part, then each chart it places. Charts without a place are skipped.
     */
    protected void loadDrawing(String drawingRelId, RelationsHandler rp, aj sheet) {
    	if (drawingRelId == null) {
    		return;
    	}
    	
    	// The drawing's ID is resolved through the sheet's relationships (rp), not the workbook's,
    	// and an unknown ID skips the drawing.
    	String drawingPath = rp.findTarget(drawingRelId);
    	if (drawingPath == null) {
    		return;
    	}
    	
    	// The drawing's own relationships are parsed first, because loadDrawingObject resolves
    	// each chart ID through them.
    	RelsPartHandler rPart = new RelsPartHandler(drawingPath);
    	rPart.parseStream(packageReader);
    	DrawingXmlParser dpp = new DrawingXmlParser(drawingPath, sheet, rPart);
    	dpp.parseStream(packageReader);
    	
    	// Chart references and anchors share the index i; a null anchor is passed on as it is.
    	int anchorCount = dpp.chartCount();
    	for (int i = 0; i < anchorCount; ++i) {
    		DrawingXmlParser.ChartRef ref = dpp.getChartRef(i);
    		DrawingXmlParser.CellAnchor anchorInfo = dpp.getChartAnchor(i);
    		if (ref != null) {
    			loadDrawingObject(rPart, sheet, ref, anchorInfo);
    		}
    	}    	
    }
    
    protected void loadDrawingObject(RelsPartHandler rPart, aj sheet, 
    								 DrawingXmlParser.ChartRef aRef,
    								 DrawingXmlParser.CellAnchor aInfo) {
    	if ((sheet == null) || (aRef == null)) {
    		return;
    	}
    	
    	// A chart ID that the drawing's relationships cannot resolve skips that chart only.
    	String path = rPart.findTarget(aRef.chartId);
    	if (path == null) {
    		return;
    	}
    
    	// The chart reader puts the chart on the sheet when the chart part ends; the chart's frame
    	// in the drawing then draws it.
    	ChartReader cxh = new ChartReader(workbook, sheet, path, drawingRels, aInfo);       
    	try {
        	// Only a successful parse links the chart to its shape; any Throwable, including a
        	// failed cast of the shape, leaves that chart unlinked while the other charts still
        	// load.
        	if (cxh.parseStream(packageReader)) {
        		((SheetObjectView) aRef.shape).setSheet(cxh.chartBuilder);
        	}
    	} catch (Throwable t) {
    		
    	}
    }
}

package com.fenlerel.office.excel.xlsx;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.tempFiles.TempFileManager2;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ap;
import org.apache.poi.hssf.usermodel.ar;
import org.apache.poi.hssf.usermodel.at;

/**
 * Loads an xlsx package in a fixed order: root rels, workbook rels, workbook, shared strings,
 * theme, styles, then each sheet. Each step reads fields set by the earlier ones. Reordering them
 * leaves those fields null, and the later step returns false.
 */
public class XlsxWorkbookLoader implements Positionable {
	
	protected ZipArchiveStream packageReader;
    protected RootRelsParser rootRels;
    protected at workbook;
    protected WorkbookRelsParser workbookParser;	    
    protected SharedStringsParser sharedStrings;
    protected ThemeParser drawingRels;
    protected OutlineBuilder context;
    protected XlsxStylesHandler drawingLoader;
    protected XlsxLoadTask listener = null;
    protected int progress = 0;
    private TempFileManager2 tempFiles;
    private boolean keepVba = false;
    
    
    /**
     * Progress runs from 0 to 10000. The load steps report fixed checkpoints, and the sheets share
     * 7500 of that range.
     */
    @Override
    public void setPosition(int pos) {
    	progress = pos;
    	if (listener != null) {
    		listener.reportProgress(progress);
    	}
    	
    }
    
    @Override
    public int getPosition() {
    	return progress;
    }
    
    public XlsxWorkbookLoader() {
        packageReader = null;
        rootRels = null;
        workbook = null;
        workbookParser = null;
        sharedStrings = null;
        drawingRels = null;
        listener = null;
        progress = 0;
    }
    
    public void setListener(XlsxLoadTask tltr) {
    	listener = tltr;
    }
    
    public at getWorkbook() {
    	return workbook;
    }
    
    /**
     * Must succeed before load or loadQuietly, because both require packageReader and context. A
     * null path returns false and changes nothing. openArchive may throw IOException.
     */
    public boolean open(String path, TempFileManager2 tempFiles) throws IOException {
        boolean retval = false;
        if (path != null) {
            packageReader = new ZipArchiveStream();
        	packageReader.openArchive(path);
            context = new OutlineBuilder();
            this.tempFiles = tempFiles;
            retval = true;
        }
        return retval;
    }
    
    protected boolean loadRootRels() {
    	rootRels = new RootRelsParser();
    	return rootRels.parseStream(packageReader);
    }
    
    protected boolean loadWorkbookPart() {
    	if (rootRels == null) {
    		return false;
    	}
    	
    	// Targets in the workbook rels are resolved against the directory of the office document
    	// part.
    	workbookParser = new WorkbookRelsParser(rootRels);
    	String t = rootRels.getOfficeDocumentDir();
    	workbookParser.setBaseDirectory(t);
    	return workbookParser.parseStream(packageReader);    	   	
    }
    
    /**
     * Copies the macro part into the file from bTb() in 2000-byte chunks. Any failure closes the
     * entry and calls sc with the part name. Errors there are swallowed, so a failed copy never
     * fails the load.
     */
    protected void extractVbaProject() {
    	if ((workbookParser == null) || (workbook == null)) {
    		return;
    	}
    	
    	try {
	    	String subfile = workbookParser.getVbaProjectPath();
	    	if (subfile == null) {
	    		return;
	    	}
	    	
	    	RandomAccessFile raFile = workbook.bTb();
	    	if (raFile != null) {
	    		if (packageReader.openEntry(subfile)) {
	    			byte[] buf = new byte[2000];
	    			int bytesRead = packageReader.readEntry(buf, 2000);
	    			while (bytesRead > 0) {
	    				raFile.write(buf,0,bytesRead);
	    				bytesRead = packageReader.readEntry(buf, 2000);
	    			}
	    			
	    			packageReader.closeEntry();
	    		}
	    	}
    	} catch (Throwable exc) {
    		try {
    			packageReader.closeEntry();
    			workbook.sc("vbaProject.bin");
    		} catch (Throwable exc2) {	    			
    		}
    	}    	
    }
    
    /**
     * keepVba is set only by loadVbaFlag, which only load calls. extractVbaProject must come after
     * workbook is assigned, because it returns early on null.
     */
    protected boolean loadSheetsPart() {
    	Runtime.getRuntime().gc();
    	String workbookPath = rootRels.getOfficeDocumentPath();

    	WorkbookParser parser = new WorkbookParser(workbookPath, context, tempFiles);
    	boolean retval = parser.parseStream(packageReader);
    	workbook = parser.getWorkbook();
    	
    	if (keepVba) {
    		workbook.bXl = true;
    	}
    	 
    	extractVbaProject();
    	return retval;
    }
    
    /**
     * A package without a shared strings part counts as success. A part that exists but fails to
     * parse does not.
     */
    protected boolean loadSharedStringsPart() {
    	if (workbookParser == null) {
    		return false;
    	}
    	
    	String path = workbookParser.getSharedStringsPath();
    	sharedStrings = new SharedStringsParser(path);
    	boolean result = sharedStrings.parseStream(packageReader);    	
    	if (path == null) {
    		result = true;
    	}
    	return result;

    }
    
    protected boolean loadDrawingRels() {    	
    	if (workbookParser == null) {
    		return false;
    	}
    	// As with shared strings, a missing theme part counts as success.
    	String path = workbookParser.getThemePath();
    	drawingRels = new ThemeParser(path);
    	boolean retval =  drawingRels.parseStream(packageReader);
    	if (path == null) {
    		retval = true;
    	}
    	return retval;
    }
    
    /**
     * Unlike the shared strings and theme parts, a missing styles part is a failure. drawingLoader
     * is handed to every sheet handler later, so this must run before loadAllSheets.
     */
    protected boolean loadDrawingsPart() {
    	Runtime.getRuntime().gc();
    	if ((workbookParser == null) || (drawingRels == null)) {
    		return false;
    	}
    	
    	String path = workbookParser.getStylesPath();
    	if (path == null) {
    		return false;
    	}
    	drawingLoader =  new XlsxStylesHandler(workbook, drawingRels, path);
    	return drawingLoader.parseStream(packageReader);
    }
    
    /**
     * Same sequence as load, but without progress reports, cancellation or the macro flag.
     */
    public boolean loadQuietly() {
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
                        
        if (!loadAllSheets(null)) {
        	return false;
        }        
        
        System.gc();        
        return true;
    }
    
    /**
     * Any failure while reading content types leaves keepVba false.
     */
    protected void loadVbaFlag() {
    	try {
    		ContentTypesParser parser = new ContentTypesParser();
    		parser.parseStream(packageReader);
    		keepVba = parser.isMacroEnabled();
    	} catch (Throwable exc) {
    		keepVba = false;
    	}    	
    }
    
    /**
     * Cancellation returns false. Sheets with a null id are skipped. Failures inside one sheet are
     * not reported, so the result is true once the loop completes.
     */
    protected boolean loadAllSheets(XlsxLoadTask task) {
    	boolean result = false;
    	if ((workbook == null) || (workbookParser == null) || (rootRels == null)) {    	
    		return false;
    	}
        
    	int sheetCount = workbook.bSy();
        for (int i = 0; i < sheetCount; ++i) {
        	if ((task != null) && task.isCancelled()) {
        		return result;
        	}
        	
        	am mySheet = workbook.LB(i);
        	String t = mySheet.getId();
            if (t != null) {
                loadSheet(mySheet,t);
            }
            System.gc();
        }
        return true;    	
    }
    
    
    /**
     * task is dereferenced and must not be null. Every cancellation check returns false, because
     * result is set true only at the end.
     */
    public boolean load(XlsxLoadTask task) {    	
        boolean result = false;
        
        if ((packageReader == null) || (context == null)) {
        	return false;
        }
        
        loadVbaFlag();

        if (!loadRootRels() || task.isCancelled()) {
        	return false;
        }
        
        if (!loadWorkbookPart() ) {
            return false;
        }
        setPosition(200);
        if (task.isCancelled()) {
        	return result;
        }
        
        if (!loadSheetsPart()) {
        	return false;
        }
        setPosition(500);
        if (task.isCancelled()) {
        	return result;
        }
        
        if (!loadSharedStringsPart()) {
        	return false;
        }
        setPosition(1000);
        if (task.isCancelled()) {
        	return result;
        }
        
        System.gc();
        
        if (!loadDrawingRels()) {
        	return false;
        }
        setPosition(1200);
        if (task.isCancelled()) { 
        	return result;
        }
        
        if (!loadDrawingsPart()) {
        	return false;
        }
        setPosition(2000);
        if (task.isCancelled()) {
        	return result;
        }
                
        System.gc();        
        
        if (!loadAllSheets(task)) {
        	return false;
        }
        setPosition(10000);
        if (task.isCancelled()) {        	
        	return result;
        }
        
        System.gc();
        result = true;
        return result;
    }
    
    public org.apache.poi.hssf.usermodel.l loadDrawingByName(String n) {
        org.apache.poi.hssf.usermodel.l retval = null;
    	if ((n != null) && (drawingRels != null)) {
        	ChartXmlHandler cxh = new ChartXmlHandler(workbook, drawingRels);
            try {
            	cxh.parseFile(n);
            	retval = cxh.drawing;
            } catch (Throwable ex) {
            }
            
        }
        return retval;
    }
        
    /**
     * Does nothing without shared strings. Each sheet gets 7500 / bSy() progress units: 3 sheets
     * give 2500 each, and integer division gives 0 beyond 7500 sheets. bSy() must not be zero
     * here.
     */
    protected void loadSheet(am sheet, String relId) {
        if ((sheet != null) && (sharedStrings != null) && (relId != null)) {
        	String path = workbookParser.findTarget(relId);
        	if (path != null) {
				WorksheetRelsParser wrp = new WorksheetRelsParser(path);
				wrp.parseStream(packageReader);
            	SheetXmlHandler sxh = new SheetXmlHandler(workbook, sheet, sharedStrings, drawingLoader, path, wrp);       
        		int progressValue = (int)(7500 / workbook.bSy());
        		sxh.attachProgress(this);
        		sxh.extendProgress(progressValue);
            	sxh.parseStream(packageReader);
            	System.gc();
            
					// Drawings, comments and tables are guarded separately. A failure in one still
					// lets the others run, and finishExternalRefs still runs.
					try {
						loadSheetDrawings(sxh, wrp, sheet);
					} catch (Throwable t) {
					}
				System.gc();
				
				String commentPath = wrp.getCommentsPath();
				if (commentPath != null) try {
					CommentsParser cp = new CommentsParser(commentPath);
					cp.parseStream(packageReader);
					cp.applyComments(sheet);
				} catch (Exception exc) {
				}
				
				try {
					ar tableRegistry = workbook.bTj();
					int tableCount = sxh.getTableRelCount();
					
					if (tableCount > 0) {
						for (int i = 0; i < tableCount; ++i) {
							String tblRelId = sxh.getTableRelId(i);
							if (tblRelId == null) {
								continue;
							}
							
							String tablePath = wrp.findTarget(tblRelId);
							if (tablePath == null) {
								continue;
							}
							
							try {
								ap xTable = new ap();
								try {
									TableParser parser = new TableParser(tablePath, xTable, workbook);
									parser.parseStream(packageReader);									
								} catch (Exception e) {
								}
								
								// A table whose header gave no positive id gets one more than
								// tableRegistry.bSq(). For example, 4 gives 5.
								int curId = xTable.bSn();
								if (curId <= 0) {
									curId = tableRegistry.bSq() + 1;
									xTable.Lx(curId);
								}
								
								// The raw part is copied whether or not the table is then added.
								copyPart(xTable, tablePath);
								
								if (xTable.bPb()) {
									boolean added = tableRegistry.a(xTable);
									// Only a table the registry accepted is linked to the sheet.
									if (added) {
										sheet.GW(xTable.bSn());
									}
								}
								
							} catch (Throwable t) {
								
							}
						}
					}
				} catch (Throwable t) {					
				}
             	sxh.finishExternalRefs();
        	}
        }           
    }

	/**
	 * Streams the raw bytes of a chart part into the file from bST() through mdl. Any failure
	 * calls bPJ on mdl.
	 */
	protected void copyLegacyPart(org.apache.poi.hssf.usermodel.l mdl, String path) {
		if ((path == null) || (mdl == null)) {
			return;
		}
		
		if (!packageReader.openEntry(path)) {
			return;
		}
		
		RandomAccessFile file = workbook.bST();
		if (file == null) {
			return;
		}
		
		byte[] buf = new byte[2000];
		try {
			mdl.l(file);
			// Seeded with 2000 so the loop reads at least once. An EOFException ends the copy like
			// a zero-byte read.
			int bytesRead = 2000;
			while (bytesRead > 0) {
				try {
					bytesRead = packageReader.readEntry(buf, 2000);
					if (bytesRead > 0) {
						mdl.O(buf, 0, bytesRead);
					}
				} catch (EOFException eofExc) {
					break;
				}
			}
		} catch (Throwable t) {
			mdl.bPJ();
		}
	}
    
    
    protected void loadSheetDrawings(SheetXmlHandler sxh, WorksheetRelsParser wrp, am sheet) {
    	if ((sxh == null) || (wrp == null) || (sheet == null)) {
    		return;
    	}
    	
    	boolean drawingPresent = sxh.isDrawingPresent();
    	if (!drawingPresent) {
    		return;
    	}
    	
    	// Each drawing relation is loaded independently. A null id is skipped inside loadDrawing.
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
     * rp may be the worksheet rels or a chart's rels, so this recurses through loadDrawingObject.
     * Anchors with a null ref are skipped, while their info may be null.
     */
    protected void loadDrawing(String drawingRelId, RelationshipsParser rp, am sheet) {
    	if (drawingRelId == null) {
    		return;
    	}
    	
    	String drawingPath = rp.findTarget(drawingRelId);
    	if (drawingPath == null) {
    		return;
    	}
    	
    	RelationshipPart rPart = new RelationshipPart(drawingPath);
    	rPart.parseStream(packageReader);
    	DrawingPartParser dpp = new DrawingPartParser(drawingPath, sheet, rPart);
    	dpp.parseStream(packageReader);
    	
    	int anchorCount = dpp.getAnchorCount();
    	for (int i = 0; i < anchorCount; ++i) {
    		DrawingPartParser.AnchorRef ref = dpp.getAnchorRef(i);
    		DrawingPartParser.AnchorInfo anchorInfo = dpp.getAnchorInfo(i);
    		if (ref != null) {
    			loadDrawingObject(rPart, sheet, ref, anchorInfo, drawingPath);
    		}
    	}    	
    }
    
    protected void loadDrawingObject(RelationshipPart rPart, am sheet, 
    								 DrawingPartParser.AnchorRef aRef,
    								 DrawingPartParser.AnchorInfo aInfo, String drawingPath) {
    	if ((sheet == null) || (aRef == null) || (drawingPath == null)) {
    		return;
    	}
    	
    	String path = rPart.findTarget(aRef.relId);
    	if (path == null) {
    		return;
    	}
    
    	ChartXmlHandler cxh = new ChartXmlHandler(workbook, sheet, path, drawingRels, aInfo);       
    	try {
        	cxh.parseStream(packageReader);
        	org.apache.poi.hssf.usermodel.l chart = cxh.drawing;
        	// A chart without a relation id keeps its raw part. Otherwise its related drawing is
        	// loaded through the chart's own rels.
        	if (false == cxh.hasRelationId()) {
        		copyLegacyPart(chart, path);
        	} else {
        		String chartRelId = cxh.getRelationId();
        		RelationshipPart crp = new RelationshipPart(path);
        		crp.parseStream(packageReader);
        		loadDrawing(chartRelId, crp, sheet);
        	}
    	
        	boolean showGridlines = sheet.UH();
        	// The chart shape is registered on the sheet only when UH() returns false.
        	if (!showGridlines) {
            	ShapeController formatting = sheet.Ub();
            	ChartDrawable cd = new ChartDrawable(chart);
            	cd.init(aRef.anchorData, false);
            	formatting.addChartShape(aRef.anchorData, cd);
            	sheet.a(chart, cd);
        	}   
    	} catch (Throwable t) {
    		
    	}
    }
    
	/**
	 * Same chunked copy as copyLegacyPart, into the file from bSU(). On failure the table's file
	 * is reset with a(null).
	 */
	protected void copyPart(ap table, String path) {
		if ((path == null) || (table == null)) {
			return;
		}
		
		if (!packageReader.openEntry(path)) {
			return;
		}
		
		RandomAccessFile file = workbook.bSU();
		if (file == null) {
			return;
		}
		
		byte[] buf = new byte[2000];
		try {
			table.a(file);
			int bytesRead = 2000;
			while (bytesRead > 0) {
				try {
					bytesRead = packageReader.readEntry(buf, 2000);
					if (bytesRead > 0) {
						table.P(buf, 0, bytesRead);
					}
				} catch (EOFException eofExc) {
					break;
				}
			}
		} catch (Throwable t) {
			try {
				table.a(null);
			} catch (Throwable t2) {}
		}
	}
	
}

/*
 * Writes a workbook as a zipped XLSX package. writeFile opens the zip, builds the part tree with
 * WorkbookPackageBuilder, then walks it depth first, creating a directory or file entry per node
 * and choosing a writer by the node's type code. One XmlWriter and one WriterContext are shared by
 * every part; createPartWriter resets the XmlWriter before each XML part and exportLeaf flushes it
 * afterwards. Progress is spread over the parts in proportion to their category weights and ends
 * at 100, and compact and strictMode only take effect when set before writeFile.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.excel.export.FileExporter;
import com.fenlerel.office.excel.export.WorkbookExporter;

import java.io.File;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;

public class XlsxExporter extends FileExporter {
	
	protected ZipPackageStream zipOutput = null;	
	protected XmlWriter xmlWriter = null;
    protected WorkbookPackageBuilder fileTree = null;
    
    protected WriterContext context = new WriterContext();
    
    // Progress
    protected int bytesWritten = 0;
    
    protected boolean compact = false;
    protected boolean strictMode = false;

	protected XlsxExporter(WorkbookExporter.ProgressListener2 listener, at workbook, String password, int cellCount) {
		super(listener, workbook, password, cellCount);
	}
	
	// Factory method for instantiation of right exporter specialization
	public static XlsxExporter create(WorkbookExporter.ProgressListener2 listener, at workbook, String password, int cellCount) {
		// A workbook whose aRq() returns non-null is handled by DecryptingSheetWriter; otherwise
		// the base exporter is used.
		return workbook.aRq() == null ? new XlsxExporter(listener, workbook, password, cellCount) : new DecryptingSheetWriter(listener, workbook, password, cellCount);
	}

	// Implement write functionality, control flow here
	@Override
	protected void writeFile(File file) {
		zipOutput = ZipPackageStream.open(file);
		// The zip stream is closed even when building or writing fails, while finish runs only
		// after every entry was exported.
		try {
		xmlWriter = new XmlWriter(zipOutput);
        fileTree = new WorkbookPackageBuilder();
        // compact decides whether the builder includes extension parts, and later also which
        // content types variant is written.
        fileTree.setIncludeExtensions(compact);
        fileTree.build(_workbook);
        exportEntries();
        zipOutput.finish();
		} finally {
        zipOutput.close();		
		}
	}
	
	protected void exportEntries() {
		PartNode root = fileTree.getRootFolder();
		if (root == null || !root.isDirectory())
			return;
		
		_workbook.bTf();
		
		// Calculate total categories
		int totalCategories = 0;
		
		ArrayList<PartNode> parts = fileTree.getParts();
		int count = parts.size();
		
		// The category weights of all parts are summed so that each part's share can be expressed
		// as a percentage of the whole.
		for (int i = 0; i < count; i++) {
			PartNode node = parts.get(i);			
			totalCategories = node != null ? (totalCategories + node.getCategory()) : totalCategories;				
		}
		
		String prefix = new String();		
		count = root.getChildCount();
		int progress1 = 0;
		bytesWritten = 0;
		for (int i = 0; i < count; i++) {
			PartNode node = root.getChild(i);	
			// Each top-level child gets its percentage of the total: a category of 5 out of 20
			// gives 25.
			progress1 = node != null ? (node.getCategory() * 100 / totalCategories) : 0;					
			exportEntry(node, prefix, totalCategories, progress1);
		}
		
		listener.setProgress(100);
	}
	
	protected void exportEntry(PartNode root, String prefix, int totalCategories, int progress) {
		if (root == null)
			return;
		
		String name = root.getName();		
		String prefixed = prefix + name;
		
		if (root.isDirectory()) {
			zipOutput.startDirectory(prefixed);
			
			int count = root.getChildCount();
			// Children are prefixed with this folder's path, so a file workbook.xml inside folder
			// xl becomes the entry xl/workbook.xml.
			String prefixNext = prefix + name + "/";
			int curProgress = 0;
			for (int i = 0; i < count; i++) {
				PartNode node = root.getChild(i);		
				
				if (node != null) {					
					curProgress = node.getCategory() * 100 / totalCategories;
				}				
				
				exportEntry(node, prefixNext, totalCategories, curProgress);
			}
		} else {
			// Leaf (Terminal/File) node
			zipOutput.startEntry(prefixed);
			exportLeaf(root, progress);					
			                           
			// Update progress			 
			bytesWritten += progress;
			// The leaf's percentage share is added to the running total, which is what the
			// listener is given.
			listener.setProgress(bytesWritten);			
		}
	}
	
	private void exportLeaf(PartNode part, int progress) {
        final int type = part.getType();		        
        // Strictly determine type
        if (type == 14) {
			SheetStorageCopier sWriter = new SheetStorageCopier(zipOutput, (ImageNode) part, _workbook);
			sWriter.writeContent();	
        } else if (type == 5) {        	
        	PartWriter writer = createPartWriter(context, part, progress);
        	
        	if (writer != null) {
        		// Charts are first rendered straight into the zip, and only if that returns false
        		// is the XML writer used.
        		if (writer instanceof ChartXmlWriter) {
        			ChartXmlWriter chartWriter = (ChartXmlWriter)writer;        			
        			if (!chartWriter.renderChartTo(zipOutput))
        				chartWriter.write(xmlWriter);        			
        		} else {
        			writer.write(xmlWriter);
        		}
        	} else {
        		xmlWriter.writeStartDocument();
        	}
        } else if (type == 15) {        	
        	BinaryWorkbookWriter bpWriter = new BinaryWorkbookWriter(zipOutput, _workbook);
			bpWriter.write();
        } else if (type == 16) {
        	DrawingExporter dwriter = new DrawingExporter(zipOutput, _workbook, (TableNode) part);
        	dwriter.write();
        } else {
        	PartWriter writer = createPartWriter(context, part, progress);
			
			if (writer != null) {				
				writer.write(xmlWriter);					
			} else {
				xmlWriter.writeStartDocument();
			}
        }
        
        // The XML writer is flushed before the zip stream so its buffered text lands in the
        // current entry before the next one starts.
        xmlWriter.flush();
        zipOutput.flush();			
	}
	
	private PartWriter createPartWriter(WriterContext context, PartNode part, int progress) {
		// Clears the shared writer's state so each XML part starts fresh.
		xmlWriter.reset();
		
		PartWriter writer = null;
		int type = part.getType();
		
		switch (type) {
		case 0:
			// compact takes precedence over strictMode when choosing the content types variant.
			if (this.compact)
				writer = new ContentTypesXmlWriter(context, (WorkbookNode)part, 1);
			else if (strictMode)
				writer = new ContentTypesXmlWriter(context, (WorkbookNode)part, 2);
			else
				writer = new ContentTypesXmlWriter(context, (WorkbookNode)part, 0);
			break;
		case 3:
			writer = new RelationshipsWriter(context, (RelationshipsPart)part);
			break;
		case 4:
			writer = new WorkbookXmlWriter(context, (OfficeDocumentNode)part);
			break;
		case 2:
			writer = new StyleSheetWriter(context, _workbook);
			break;
		case 8:
		case 12:
			// Worksheet and shared strings writers receive the listener, the running total and
			// this part's share so they can report progress while they write.
			writer = new WorksheetWriter(context, (SheetNode)part, _workbook, listener, bytesWritten, progress);
			break;
		case 9:
			writer = new SheetDrawingWriter(context, (DrawingNode)part, _workbook);
			break;
		case 11:
			writer = new CommentsXmlWriter(context, (CommentsNode)part);
			break;	
		case 10:
			writer = new SharedStringsWriter(context, _workbook, listener, bytesWritten, progress);
			break;
		case 13:
			writer = new CommentsVmlWriter(context, (VmlDrawingNode)part);
			break;
		case 5:
			writer = new ChartXmlWriter(context, (ChartNode) part, _workbook);
			break;
		case 7:
			writer = new DocPropsWriter(context);
			break;
		case 6:
			writer = new DocPropsWriter(context, (TitlePartsNode)part);
			break;	
		case 1:
			writer = new ThemeWriter(context);
			break;		
		default:
			writer = null;
			break;		
		}	
		
		return writer;		
	}
	
	/**
	 * Only affects an export when set before writeFile, since it is read when the part tree is
	 * built and when content types are written.
	 */
	public void setCompact(boolean compactType) {
	    compact = compactType;
	}

	public void setStrictMode(boolean strict) {
	    strictMode = strict;
	}
}

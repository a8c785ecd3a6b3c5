package com.fenlerel.office.excel.chart3;

import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.export.ExportTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.an;

public class ArchiveExporter extends ExportTask {
	protected BufferedZipOutputStream output = null;
	protected XmlWriter xmlWriter = null;
	protected XlsxPackageBuilder entryTree = null;
	protected ExportContext xmlHelper = new ExportContext();
	protected int completedProgress = 0;
	protected boolean flat = false;

	protected ArchiveExporter(ExportJob.ExportListener _listener, an _workbook, String filePath, int charset) {

		super(_listener, _workbook, filePath, charset);
	}

	/**
	 * A workbook whose apz() returns non-null gets EncryptedWorkbookWriter. Otherwise the plain
	 * exporter is used.
	 */
	public static ArchiveExporter create(ExportJob.ExportListener _listener, an _workbook, String filePath, int charset) {

		ArchiveExporter instance = null;

		if(_workbook.apz() == null) {

			instance = new ArchiveExporter(_listener, _workbook, filePath, charset);
		}
		else {

			instance = new EncryptedWorkbookWriter(_listener, _workbook, filePath, charset);
		}
		
		return instance;
	}

	private PartWriter createPartWriter(ExportContext _helper, PackageNode _data, int nextNodeProgress) {

		// The XML buffer is shared by all parts, so it is emptied before each new part.
		xmlWriter.clearBuffer();

		PartWriter writerCore = null;

		// An unknown type returns null, and writePart then writes only a document start for that
		// entry.
		switch(_data.getType()) {

		case 4: {

			writerCore = (new WorkbookWriter(_helper, (OfficeDocumentNode)_data));
			break;
		}

		case 1: {

			writerCore = new ThemeWriter(_helper);
			break;
		}

		case 10: {

			writerCore = new SharedStringsWriter(_helper, _workbook, listener, completedProgress, nextNodeProgress);
			break;
		}

		case 2: {

			writerCore = new StyleSheetWriter(_helper, _workbook);
			break;
		}

		case 8:	{

			writerCore = new SheetXmlWriter(_helper, (WorksheetNode)_data, _workbook, listener, completedProgress, nextNodeProgress);
			break;
		}

		case 6: {

			writerCore = new DocPropsWriter(_helper, (TitlesNode)_data);
			break;
		}

		case 7: {

			writerCore = new DocPropsWriter(_helper);
			break;
		}

		case 5: {

			writerCore = new ChartXmlWriter(_helper, (ChartNode)_data, _workbook);
			break;
		}

		case 9: {

			writerCore = new DrawingWriter(_helper, (DrawingNode)_data, _workbook);
			break;
		}

		case 0: {

			writerCore = new ContentTypesWriter(_helper, (WorkbookNode)_data, flat);
			break;
		}

		case 3: {

			writerCore = new RelationshipsWriter(_helper, (RelationshipCollection)_data);
			break;
		}

		case 13: {

			writerCore = new NoteShapesWriter(_helper, (VmlDrawingNode)_data);
			break;
		}

		case 11: {

			writerCore = new CommentsWriter(_helper, (CommentsNode)_data);
			break;
		}

		case 12:{

			writerCore = new SheetXmlWriter(_helper, (WorksheetNode)_data, _workbook, listener, completedProgress, nextNodeProgress);
			break;
		}

		default:

			break;
		}

		return writerCore;
	}

	/**
	 * Types 14 and 15 write bytes straight to output, bypassing xmlWriter. Type 5 may do the same
	 * through exportChart and falls back to XML when that returns false.
	 */
	private void writePart(PackageNode _data, int nextNodeProgress) throws IOException {

		/* decide which node is currently processing */
		if(_data.getType() == 14) {

			ImageStreamWriter imageWriter = new ImageStreamWriter(output, (ImageNode)_data, _workbook);
			imageWriter.writeContent();
		}
		/* chart writer gets a reference to the package stream */
		else if(_data.getType() == 5) {

			PartWriter chartWriter = createPartWriter(xmlHelper, _data, nextNodeProgress);

			if(chartWriter != null) {

				if(chartWriter instanceof ChartXmlWriter) {

					/* fall back to plain xml when the chart is not exported */
					if(((ChartXmlWriter)chartWriter).exportChart(output) == false) {

						chartWriter.writeXml(xmlWriter);
					}
				}
				else {

					chartWriter.writeXml(xmlWriter);
				}
			}
			else {

				xmlWriter.startDocument();
			}
		}
		/* raw binary part copied from the workbook */
		else if(_data.getType() == 15) {

			StreamCopier copier = new StreamCopier(output, _workbook);
			copier.copy();
		}
		else {

			/* create part writer */
			PartWriter writerCore = createPartWriter(xmlHelper, _data, nextNodeProgress);

			/* write part to archive */
			if(writerCore != null) {

				writerCore.writeXml(xmlWriter);
			}
			else {

				xmlWriter.startDocument();
			}
		}

		// xmlWriter goes first so its buffered text reaches output before output is flushed.
		xmlWriter.flush();
		output.flush();
	}

	/* write all parts of archive stream */
	protected void writeAll() throws IOException {

		PackageNode entryRoot = entryTree.getRoot();

		if(entryRoot == null || entryRoot.isFolder() == false) {

			return;
		}

		ArrayList<PackageNode> parts = entryTree.getParts();
		int length = parts.size();
		int globalLength = 0;

		for(int i = 0; i < length; i++) {

			PackageNode node = parts.get(i);

			if(node != null) {

				/* global total part length is sum of all parts weights */
				globalLength += node.getTypeCode();
			}
		}

		String path = new String();
		int size = entryRoot.getChildCount();

		/* calculate global length globalLength
		 * and local length nextLength */
		completedProgress = 0;
		int nextLength = 0;

		// iterate through root childs and write data
		for(int i = 0; i < size; i++) {

			PackageNode entry = entryRoot.getChild(i);

			if(entry != null) {

				nextLength = (entry.getTypeCode() * 100) / globalLength;
			}

			writeEntry(entry, path, globalLength, nextLength);
		}

		// Integer division can leave the summed shares below 100, so completion is reported
		// explicitly.
		listener.onPageProgress(100);
	}

	// recursive method for writing entries
	protected void writeEntry(PackageNode _parent, String _path, int globalLength, int nextNodeProgress) throws IOException {

		if(_parent != null) {

			String name = _parent.getName();
			String currPath = _path + name;

			// recursive construction and archivization
			if(_parent.isFolder() == true) {

				// create new directory with the current path
				output.putDirectoryEntry(currPath);

				// build child path
				int size = _parent.getChildCount();
				String childPath = _path + name + "/";

				// iterate through all childs
				for(int i = 0; i < size; i++){

					// get child entry from current & child path
					PackageNode csvChild = _parent.getChild(i);

					if(csvChild != null) {

						// Each child replaces the share passed for its folder with one computed
						// from its own weight.
						nextNodeProgress = (csvChild.getTypeCode() * 100) / globalLength;
					}

					writeEntry(csvChild, childPath, globalLength, nextNodeProgress);
				}
			}
			else {

				// create new entry from the current path
				output.putEntry(currPath);

				// write part to package
				writePart(_parent, nextNodeProgress);

				/* send progress */
				completedProgress += nextNodeProgress;
				listener.onPageProgress(completedProgress);
			}
		}
	}

	public void setFlat(boolean _value) {

		flat = _value;
	}

	/* creates OfficeOpenXML archive and save output stream to file */
	@Override
	protected void doExport(File _file) throws IOException{
		
		/* create output stream wrapper */
		output = BufferedZipOutputStream.open(_file);
		try {
		xmlWriter = new XmlWriter(output);

		entryTree = new XlsxPackageBuilder();
                // flat is read both here and by ContentTypesWriter, so setFlat must be called
                // before export.
                entryTree.setExtraParts(flat);
		entryTree.build(_workbook);
		writeAll();

		// finish writing archive
		output.finish();
		} finally {
		// and finally close underlying stream, also when writing failed
		output.close();
		}
	}
}

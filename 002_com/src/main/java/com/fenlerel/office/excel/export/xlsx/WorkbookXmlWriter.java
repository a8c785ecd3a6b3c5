/*
 * Writes the workbook part: the root element with the SpreadsheetML default namespace and the
 * relationships namespace bound to "r", followed by file version, workbook properties, one window
 * view, the sheet list and the defined names, in that order. Sheet entries are taken from the
 * OfficeDocumentNode's relationships, and names and formulas are read from its workbook. A failure
 * while reading a defined name drops only that name, so the written list may be shorter than the
 * workbook's name count.
 */
package com.fenlerel.office.excel.export.xlsx;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.at;

public class WorkbookXmlWriter extends PartWriter {
	
	private OfficeDocumentNode workbookInfo = null;
	private final String relationshipPrefix = "r";

	public WorkbookXmlWriter(WriterContext context, OfficeDocumentNode info) {
		super(context);
		workbookInfo = info;
	}

	@Override
	protected void write(XmlWriter writer) {
		writer.writeStartDocument();
				
		writer.startElement("workbook", "");	
		
		writer.addAttribute("xmlns", "", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		
		writer.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationshipPrefix);
		
		writer.closeStartTag();
		
		// Write content	
		writeFileVersion(writer);		
		writeWorkbookPr(writer);		
		writeBookViews(writer);		
		writeSheets(writer);		
		writeDefinedNames(writer);				
		
		writer.endElement();
	}
	
	private void writeFileVersion(XmlWriter writer) {
		writer.startElement("fileVersion", "");
		writer.addAttribute("appName", "", "xl");
		writer.addAttribute("lastEdited", "", "4");
		writer.addAttribute("lowestEdited", "", "4");
		writer.addAttribute("rupBuild", "", "4505");
		writer.endEmptyElement();		
	}	
	
	private void writeWorkbookPr(XmlWriter writer) {
		writer.startElement("workbookPr", "");		
		writer.addAttribute("defaultThemeVersion", "", "124226");		
		writer.endEmptyElement();
	}
	
	private void writeBookViews(XmlWriter writer) {
		writer.startElement("bookViews", "");				
		writer.closeStartTag();
		
			writer.startElement("workbookView", "");
			
				writer.addAttribute("xWindow", "", "120");
			    writer.addAttribute("yWindow", "", "75");
			    writer.addAttribute("windowWidth", "", "18960");
			    writer.addAttribute("windowHeight", "", "11580");
			    			
			writer.endEmptyElement();
		
		writer.endElement();
	}
	
	private void writeDefinedNames(XmlWriter writer) {		
		if (workbookInfo == null)
			return;
		
		at workbook = workbookInfo.workbook;
		if (workbook == null)
			return;
		
		// If reading the count fails it stays 0 and no definedNames element is written.
		int nameCount = 0;
		try {
			nameCount = workbook.bSI();
		} catch (Throwable e) {}
		
		if (nameCount <= 0)
			return;			
		
		writer.startElement("definedNames", "");	        				
		writer.closeStartTag();			
				
		for (int i = 0; i < nameCount; i++) {
			NameRecord name = null;
			
			try {
				name = workbook.LE(i);
			} catch (Throwable e) {}
			
			if (name == null) {
				continue;
			}
			
			String defName = null;
			String nameText = null;
			int localTab = 0;
			boolean hidden = false;
			boolean function = false;
			boolean vbProcedure = false;
			boolean xlm = false;
			
			try {				
				nameText = name.bGs();
				org.apache.poi.hssf.record.formula.at[] formula = name.bGu();
				if (nameText != null && formula != null) {
					// A name is kept only when both its text and its formula tokens are present;
					// otherwise defName stays null and the name is skipped below.
					defName = formulaText(workbook, formula);
				}
				
				localTab = name.bGj();
				hidden = name.bGn();
				function = name.bGo();
				vbProcedure = name.bGp();
				xlm = name.bGq();
			} catch (Throwable e) {
				// Any failure while reading one name clears both values so that this name alone is
				// skipped.
				nameText = null;
				defName = null;
			}			
			
			if (defName == null || nameText == null)
				continue;
			
			writer.startElement("definedName", "");
			
			writer.addAttribute("name", "", nameText);
			
			// A value of 0 means workbook scope and writes no localSheetId; a value of 3 becomes
			// localSheetId 2.
			if (localTab > 0) {
				// Sheet number is 1-based here, 0-based in XLSX
				localTab--;
				writer.addAttribute("localSheetId", "", localTab);
			}
			
			if (hidden) {
				writer.addAttribute("hidden", "", 1);
			}
			
			if (function) {
				writer.addAttribute("function", "", 1);
			}
			
			if (vbProcedure) {
				writer.addAttribute("vbProcedure", "", 1);
			}
			
			if (xlm) {
				writer.addAttribute("xlm", "", 1);
			}				
			
			writer.closeStartTag();
			
			writer.writeEscapedText(defName);
			writer.endElement();
		}		  	
	    
	    writer.endElement();
	}
	
	/**
	 * Renders the tokens as formula text; a failure or a null result gives "#NAME?", so a name
	 * whose formula cannot be rendered is still written.
	 */
	private String formulaText(at workbook, org.apache.poi.hssf.record.formula.at[] tokens) {
		String defName = null;
		
		try {
			defName = org.apache.poi.hssf.a.f.b(workbook, tokens);				
		} catch (Exception e) {}
		if (defName == null) {
			defName = "#NAME?";				
		}
		
		return defName;
	}
	
	/**
	 * Walks the relationships in order and writes a sheet for each part of type 8 or 12: rId is
	 * the relationship's position plus 1, while sheetId counts only sheet parts, so parts of types
	 * 8, 2, 12 give rId1 with sheetId 1 and rId3 with sheetId 2.
	 */
	private void writeSheets(XmlWriter writer) {		
		writer.startElement("sheets", "");
		writer.closeStartTag();
				
		if (workbookInfo != null) {
			RelationshipsPart rel = workbookInfo.relationships;
		
			int relCount = rel.getRelationshipCount();
			
			int rId = 0;	
			int sheetId = 0;
			
			while (rId < relCount) {
				PartNode part = rel.getRelationshipPart(rId);				
				
				if (part.getType() == 8 || part.getType() == 12) {
					writeSheet(writer, rId + 1, sheetId + 1, (SheetNode)part);											
					sheetId++;
				}
				rId++;
			}		
		}		
		
		writer.endElement();
	}
	
	private void writeSheet(XmlWriter writer, int id, int sheetId, SheetNode sheet) {
		if (sheet == null || workbookInfo.workbook == null)
			return;
		
		int sheetIx = sheet.getSheetIndex();	
		String name = workbookInfo.workbook.jj(sheetIx);
		
		// The name is escaped here, before it is passed to addAttribute.
		name = writer.escape(name);
		
		writer.startElement("sheet", "");
		
		writer.addAttribute("name", "", name);
		writer.addAttribute("sheetId", "", "" + sheetId);
		
		boolean hidden = workbookInfo.workbook.Hb(sheetIx);
		boolean veryHidden = workbookInfo.workbook.Hc(sheetIx);
		
		// When both flags are set, only "hidden" is written.
		if (hidden) {
			writer.addAttribute("state", "", "hidden");
		} else if (veryHidden) {
			writer.addAttribute("state", "", "veryHidden");
		}			
		
		writer.addAttribute("id", relationshipPrefix, "rId" + id);
		
		writer.endEmptyElement();
	}
}

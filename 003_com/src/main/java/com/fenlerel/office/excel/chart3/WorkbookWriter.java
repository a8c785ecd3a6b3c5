/*
 * Writes the main workbook part of a SpreadsheetML package from the workbook held by the node.
 * writeXml emits the root element with fixed file version, properties and window settings. It then
 * writes a sheet entry for each worksheet found in the node's relationships, followed by the
 * defined names with their formulas evaluated to text. Failures while reading or evaluating names
 * are swallowed, so a bad name is left out instead of stopping the export.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;

import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.hssf.usermodel.an;

public class WorkbookWriter extends PartWriter{

	private OfficeDocumentNode source = null;
	private final String relPrefix = "r";

	public WorkbookWriter(ExportContext _helper, OfficeDocumentNode _node){
		super(_helper);
		source = _node;
	}

        // evaluate string formula
        private String evaluateFormula(an workbook, as[] _formula) {

            String result = null;

            try {

                // Any exception leaves result null, and a null result becomes #NAME?, so the
                // caller always gets text back.
                result = org.apache.poi.hssf.a.e.b(workbook, _formula);

            } catch(Exception _e) {

            }

            if(result == null) {
                result = "#NAME?";
            }

            return result;
        }

	private void writeSheet(XmlWriter _writer, int _index, int _sheetId, WorksheetNode _node) throws IOException{

		if(_node != null && source.workbook != null){

			int sheetIndex = _node.getSheetIndex();
			String sheetName = source.workbook.fz(sheetIndex);
			String sheetId = new String() + _sheetId;
			// The relationship id uses the 1-based position in source.relations, while sheetId
			// counts only worksheets; with relations theme, sheet, styles, sheet, the two sheets
			// get rId2 with sheetId 1 and rId4 with sheetId 2.
			String id = "rId" + _index;

			_writer.startElement("sheet", "");
			_writer.addAttribute("name", "", sheetName);
			_writer.addAttribute("sheetId", "", sheetId);
			_writer.addAttribute("id", "r", id);
			_writer.endEmptyElement();
		}
	}

	private void writeFileVersion(XmlWriter _writer) throws IOException{

        // These attributes are constants and do not depend on the workbook's content.
        _writer.startElement("fileVersion", "");
        _writer.addAttribute("appName", "", "xl");
        _writer.addAttribute("lastEdited", "", "4");
        _writer.addAttribute("lowestEdited", "", "4");
        _writer.addAttribute("rupBuild", "", "4505");
        _writer.endEmptyElement();
	}

	private void writeWorkbookPr(XmlWriter _writer) throws IOException{

        _writer.startElement("workbookPr", "");
        _writer.addAttribute("defaultThemeVersion", "", "124226");
        _writer.endEmptyElement();
	}

	private void writeBookViews(XmlWriter _writer) throws IOException{

		_writer.startElement("bookViews", "");
		_writer.closeStartTag();

		_writer.startElement("workbookView", "");
		_writer.addAttribute("xWindow", "", "120");
		_writer.addAttribute("yWindow", "", "75");
		_writer.addAttribute("windowWidth", "", "18960");
		_writer.addAttribute("windowHeight", "", "11580");
		_writer.endEmptyElement();

		_writer.endElement();
	}

        private void writeDefinedNames(XmlWriter _writer) throws IOException {

            if(source == null) {
                return;
            }

            an workbook = source.workbook;

            if(workbook == null) {
                return;
            }

            int size = 0;

            try {

                // If the count cannot be read, size stays 0 and no definedNames element is written
                // at all.
                size = workbook.bmq();

            } catch(Throwable _t) {

            }

            if(size > 0) {

                _writer.startElement("definedNames", "");
                _writer.closeStartTag();

                for(int i = 0; i < size; i++) {

                    org.apache.poi.hssf.usermodel.z range = null;

                    try {

                        range = workbook.FS(i);

                    } catch(Throwable _t) {

                    }

                    if(range != null) {

                        String name = null;
                        String result = null;

                        try {

                            name = range.blg();
                            as[] formula = range.blh();

                            if(name != null && formula != null) {

                                result = evaluateFormula(workbook, formula);
                            }

                        } catch(Throwable _t) {

                        }

                        // Names whose lookup, formula or evaluation failed are skipped; the
                        // definedNames element is still closed even if every entry was skipped.
                        if(result != null && name != null) {

                            _writer.startElement("definedName", "");
                            _writer.addAttribute("name", "", name);
                            _writer.closeStartTag();
                            _writer.writeText(result);
                            _writer.endElement();
                        }
                    }
                }

                _writer.endElement();
            }

        }

	private void writeSheets(XmlWriter _writer) throws IOException{

		int sheetId = 0;

		_writer.startElement("sheets", "");
		_writer.closeStartTag();

		if(source != null){

			// write a sheet entry for each worksheet relationship
                        RelationshipCollection relations = source.relations;
			int size = relations.getRelationshipCount();

                        for(int i = 0; i < size; i++) {

                            PackageNode part = relations.getRelationshipPart(i);

                            // Types 8 and 12 are both cast to WorksheetNode, the same two types
                            // ArchiveExporter hands to SheetXmlWriter.
                            if(part.getType() == 8 || part.getType() == 12) {

                                WorksheetNode sheetNode = (WorksheetNode)part;
                                writeSheet(_writer, i + 1, sheetId + 1, sheetNode);

                                sheetId++;
                            }
                        }
		}

		// The sheets element is written even when source is null, in which case it stays empty.
		_writer.endElement();
	}

	@Override
	protected void writeXml(XmlWriter _writer) throws IOException {

		_writer.startDocument();

		_writer.startElement("workbook", "");
		// The default namespace is added as a plain attribute, while the r prefix is declared so
		// that sheet entries can write r:id.
		_writer.addAttribute("xmlns", "", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		_writer.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
		_writer.closeStartTag();

		// declare main document subelements
		writeFileVersion(_writer);
		writeWorkbookPr(_writer);
		writeBookViews(_writer);
		writeSheets(_writer);
                // Runs after writeSheets, so definedNames follows sheets inside the workbook
                // element.
                writeDefinedNames(_writer);

		_writer.endElement();
	}
}

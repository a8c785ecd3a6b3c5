/*
 * Parses the workbook part of a spreadsheet package into the object made by createWorkbook, which
 * getWorkbook returns afterwards. Tags are routed by state: the workbook start tag creates that
 * object, sheet elements inside sheets add sheets tagged with their relationship id, and
 * definedName elements inside definedNames gather attributes in nameBuilder and their text through
 * the base parser's text buffer. When a definedName closes, its name, scope, flags and formula
 * text become a NameRecord on the workbook. Errors while reading sheet states, name flags or
 * formulas are swallowed so parsing goes on.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.IOException;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.xml.sax.Attributes;

import com.fenlerel.tempFiles.TempFileManager2;

public class WorkbookParser extends BaseXmlParser {
	protected at workbook = null;

	// 0 - outside the workbook, 1 - workbook, 2 - sheets, 3 - other,
	// 4 - definedNames
	protected int state = 0;

	protected String path;

	protected OutlineBuilder nameBuilder;
	private TempFileManager2 tempFiles;

	public WorkbookParser(String path, OutlineBuilder nameBuilder,
			TempFileManager2 tempFiles) {
		this.path = path;
		this.nameBuilder = nameBuilder;
		this.tempFiles = tempFiles;
	}

	public at getWorkbook() {
		return workbook;
	}

	@Override
	protected boolean openSource() {
		boolean result = false;

		if (zipStream == null)
			result = false;
		else
			result = zipStream.openEntry(path);

		return result;
	}

	protected boolean startWorkbookElement(String uri, String localName,
			Attributes attrs) {
		if (localName.compareTo("sheets") == 0)
			state = 2;
		else if (localName.compareTo("definedNames") == 0)
			state = 4;
		else if (localName.compareTo("workbookPr") == 0)
			parseWorkbookPr(attrs);
		// ignore others

		return true;
	}

	protected boolean startSheetElement(String uri, String localName,
			Attributes attrs) {
		if (localName.compareTo("sheet") == 0)
			parseSheet(attrs);

		return true;
	}

	protected boolean startUnknownElement(String uri, String localName,
			Attributes attrs) {
		return true;
	}

	protected boolean startDefinedNameElement(String uri, String localName,
			Attributes attrs) {
		int index;

		if (localName.compareTo("definedName") == 0) {
			// Turns on text collection so the formula between the definedName tags lands in
			// textBuffer; endDefinedNameElement reads it and switches collection off.
			collectingText = true;

			index = attrs.getIndex("name");
			if (-1 != index) {
				String nameValue = attrs.getValue(index);
				nameBuilder.setName(nameValue);

				collectingText = true;
			}

			int scope = -1;

			index = attrs.getIndex("localSheetId");
			if (-1 != index) {
				String scopeValue = attrs.getValue(index);

				try {
					// localSheetId is read as a float and truncated, so "2" gives scope 2; if it
					// does not parse, setScope is not called.
					scope = (int) Float.parseFloat(scopeValue);
					nameBuilder.setScope(scope);
				} catch (Throwable t) {
				}
			}

			// Attributes map to builder calls as written: hidden to setHidden, function to
			// setCollapsed, vbProcedure to setSummaryBelow and xlm to setSummaryRight, each parsed
			// with false as fallback; a failure skips the remaining ones.
			try {
				index = attrs.getIndex("hidden");
				boolean bVal;
				if (-1 != index) {
					String value = attrs.getValue(index);
					bVal = parseBoolean(value, false);

					nameBuilder.setHidden(bVal);
				}

				index = attrs.getIndex("function");
				if (-1 != index) {
					String value = attrs.getValue(index);
					bVal = parseBoolean(value, false);

					nameBuilder.setCollapsed(bVal);
				}

				index = attrs.getIndex("vbProcedure");
				if (-1 != index) {
					String value = attrs.getValue(index);
					bVal = parseBoolean(value, false);

					nameBuilder.setSummaryBelow(bVal);
				}

				index = attrs.getIndex("xlm");
				if (-1 != index) {
					String value = attrs.getValue(index);
					bVal = parseBoolean(value, false);

					nameBuilder.setSummaryRight(bVal);
				}
			} catch (Throwable t) {
			}
		}
		return true;
	}

	protected boolean endWorkbookElement(String uri, String localName) {
		if (localName.compareTo("workbook") == 0)
			state = 0;

		return true;
	}

	protected boolean endSheetsElement(String uri, String localName) {
		if (localName.compareTo("sheets") == 0)
			state = 1;

		return true;
	}

	protected boolean endUnknownElement(String uri, String localName) {
		return true;
	}

	protected boolean endDefinedNameElement(String uri, String localName) {
		if (localName.compareTo("definedNames") == 0)
			state = 1;
		else if (localName.compareTo("definedName") == 0) {
			// The builder's values are read before commitGroup receives the text, so the record
			// uses what the start tag stored.
			String name = nameBuilder.getName();
			int scope = nameBuilder.getScope();
			boolean hidden = nameBuilder.isHidden();
			boolean collapsed = nameBuilder.isCollapsed();
			boolean summaryBelow = nameBuilder.isSummaryBelow();
			boolean summaryRight = nameBuilder.isSummaryRight();

			nameBuilder.commitGroup(textBuffer);

			addDefinedName(name, textBuffer, scope, hidden, collapsed,
					summaryBelow, summaryRight);

			// Clearing the buffer here keeps one name's formula text out of the next.
			resetText();
			collectingText = false;
		}
		return true;
	}

	private void addDefinedName(String name, String value, int scope,
			boolean hidden, boolean collapsed, boolean summaryBelow,
			boolean summaryRight) {
		// A name lacking a name attribute or text, or met before any workbook exists, is dropped
		// silently.
		if (name == null || value == null || workbook == null)
			return;

		try {
			org.apache.poi.hssf.record.formula.at polishedNotation[];

			try {
				polishedNotation = org.apache.poi.hssf.a.f.d(value,
						workbook, -1, -1, -1);
			} catch (Throwable e) {
				// in case of any exception - substitute with a fallback token
				final org.apache.poi.hssf.record.formula.t ref = org.apache.poi.hssf.record.formula.t.frX;

				polishedNotation = new org.apache.poi.hssf.record.formula.at[] { ref };
			}

			// The record takes the name, the parsed tokens, the scope and the four flags; any
			// failure while building or adding it is ignored, so that name is lost but parsing
			// continues.
			NameRecord name0 = new NameRecord();

			name0.rg(name);
			name0.h(polishedNotation);

			name0.ID(scope);
			name0.ch(hidden);

			name0.hC(collapsed);
			name0.hD(summaryBelow);
			name0.hE(summaryRight);

			workbook.f(name0);
		} catch (Throwable e) {
		}
	}

	@Override
	protected boolean handleStartTag(String uri, String localName,
			Attributes attrs) {
		boolean result = true;

		if (1 == state)
			result = startWorkbookElement(uri, localName, attrs);
		else if (2 == state)
			result = startSheetElement(uri, localName, attrs);
		else if (3 == state)
			result = startUnknownElement(uri, localName, attrs);
		else if (4 == state)
			result = startDefinedNameElement(uri, localName, attrs);
		else if (localName.compareTo("workbook") == 0) {
			state = 1;

			createWorkbook(attrs);
		}

		return result;
	}

	@Override
	protected boolean handleEndTag(String uri, String localName) {
		boolean result = true;

		if (1 == state)
			result = endWorkbookElement(uri, localName);
		else if (2 == state)
			result = endSheetsElement(uri, localName);
		else if (3 == state)
			result = endUnknownElement(uri, localName);
		else if (4 == state)
			result = endDefinedNameElement(uri, localName);

		return result;
	}

	protected void createWorkbook(Attributes attrs) {
		try {
			workbook = new at(tempFiles, true);
		} catch (IOException e) {
			// An I/O failure while creating the workbook is rethrown unchecked and stops the
			// parse.
			throw new RuntimeException(e);
		}
	}

	protected void parseSheet(Attributes attrs) {
		String id;

		if (workbook != null) {
			int index;

			index = attrs
					.getIndex(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships",
							"id");

			// A sheet without the relationships-namespace id attribute is skipped, so no sheet is
			// created for it.
			if (-1 != index) {
				String idValue = attrs.getValue(index);
				id = idValue;
			} else
				return;

			am sheet;

			index = attrs.getIndex("name");
			// Without a name attribute the sheet comes from ja(false); with one, the name is
			// passed to rZ.
			if (-1 == index) {
				sheet = workbook.ja(false);
			} else {
				String nameValue = attrs.getValue(index);
				sheet = workbook.rZ(nameValue);
			}

			try {
				index = attrs.getIndex("state");

				// hidden passes 1 and veryHidden passes 2 to fv for the sheet's tab index; any
				// other value, or none, leaves the sheet as created.
				if (index >= 0) {
					String value = attrs.getValue(index);

					if (value != null) {
						if (value.compareTo("hidden") == 0) {
							int tabIndex = workbook.r(sheet);

							workbook.fv(tabIndex, 1);
						} else if (value.compareTo("veryHidden") == 0) {
							int tabIndex = workbook.r(sheet);

							workbook.fv(tabIndex, 2);
						}
					}
				}
			} catch (Throwable t) {
			}

			// Runs even if reading the state failed, so each created sheet keeps its relationship
			// id.
			sheet.setID(id);
		}
	}

	private void parseWorkbookPr(Attributes attrs) {
		if (attrs != null) {
			org.apache.poi.hssf.a.q book = workbook.bSH();
			if (book != null) {
				int index = attrs.getIndex("date1904");
				if (index != -1) {
					String val1 = attrs.getValue(index);
					if (val1 != null) {
						// date1904 accepts "on" in any case, besides what parseBoolean accepts
						// with false as fallback; the result goes to gG on the object from bSH.
						val1 = val1.toLowerCase();
						boolean dtConvention = val1.equals("on") ? true
								: parseBoolean(val1, false);
						book.gG(dtConvention);
					}
				}
			}
		}
	}

}

/*
 * Reads a table part from the zip package and passes its attribute values to the ap object
 * supplied at construction. parseState is -1 before the table element, 0 inside table and 1 inside
 * tableColumns, and both tag handlers dispatch on it. The table element's attributes go to
 * readTableHeader, tableStyleInfo to readTableStyle, and each tableColumn to readTableColumn. Each
 * reader does nothing when the sheet is null and swallows any exception, so a bad attribute is
 * skipped without stopping the parse.
 */
package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.usermodel.ap;
import org.apache.poi.hssf.usermodel.at;
import org.xml.sax.Attributes;

public class TableParser extends BaseXmlParser {

	protected String tablePath;
	protected int parseState;
	protected ap sheet = null;
	protected at workbook = null;

	public TableParser(String path, ap t, at wb) {
		tablePath = path;
		parseState = -1;
		sheet = t;
		workbook = wb;
	}

	@Override
	protected boolean openSource() {
		boolean retval = false;
		try {
			// Any failure while opening the entry is caught and reported as false.
			retval = (zipStream == null) || (tablePath == null) ? false : zipStream
					.openEntry(tablePath);
		} catch (Throwable t) {
		}
		return retval;
	}

	/**
	 * A missing or non-numeric id falls back to 0. A missing name attribute passes null, while a
	 * present name whose value is null becomes an empty string.
	 */
	private void readTableColumn(Attributes attributes) {
		if (sheet != null) {
			try {
				int index = attributes.getIndex("id");
				int id = 0;
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						try {
							id = Integer.parseInt(t);
						} catch (Throwable t2) {
						} 
					}
				}
				String colName = null;
				index = attributes.getIndex("name");
				if (-1 != index) {
					colName = attributes.getValue(index);
					if (colName == null) {
						colName = "";
					}
				}
				
				sheet.L(id, colName);
			} catch (Throwable t) {
			}		
		}
	}
	
	private void readTableStyle(Attributes attributes) {
		if (sheet != null) {
			try {
				int index = attributes.getIndex("name");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						sheet.rX(t);
					}
				}
			} catch (Throwable t) {
			}
		}
	}	
	
	/**
	 * Each attribute is handled on its own, and a missing one is skipped. The id is forwarded only
	 * when positive, so 0 or an unparsable id is not passed to Lx.
	 */
	private void readTableHeader(Attributes attributes) {
		if (sheet != null) {
			try {
				int index = attributes.getIndex("id");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						int id = 0;
						try {
							id = Integer.parseInt(t);
						} catch (Throwable t2) {
						}
						if (id > 0) {
							sheet.Lx(id);
						}					
					}
				}
				
				index = attributes.getIndex("displayName"); 
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						sheet.setName(t);
					}
				}
				
				index = attributes.getIndex("name");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						sheet.rW(t);
					}
				}
				
				index = attributes.getIndex("ref");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						// The ref text is parsed together with workbook. When parsing gives a
						// result, its four bounds go to sheet.E in the order of the locals
						// rowFirst, rowLast, columnFirst, columnLast.
						org.apache.poi.hssf.b.b rng = org.apache.poi.hssf.b.b.b(t, workbook);
						if (rng != null) {   					
							int rowFirst = rng.bCd();
							int rowLast = rng.bDa();
							int columnFirst = rng.bCe();
							int columnLast = rng.bDb();
							sheet.E(rowFirst, rowLast, columnFirst, columnLast);
						}
					}
				}
				
				// headerRowCount and totalsRowCount are reduced to flags: any positive count such
				// as 1 or 2 passes true, while 0, a negative or an unparsable count passes
				// nothing.
				index = attributes.getIndex("headerRowCount");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						int id = 0;
						try {
							id = Integer.parseInt(t);
						} catch (Throwable t2) {
						}
						
						if (id > 0) {
							sheet.iY(true);
						}
					}
				}
				
				index = attributes.getIndex("totalsRowCount");
				if (-1 != index) {
					String t = attributes.getValue(index);
					if (t != null) {
						int id = 0;
						try {
							id = Integer.parseInt(t);
						} catch (Throwable t2) {
						}
						
						if (id > 0) {
							sheet.iZ(true);
						}
					}
				}

			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected boolean handleStartTag(String uri, String localName,
			Attributes attributes) {
		boolean retVal = true;

		// State checks run before the table test, so once inside a table any nested start tag goes
		// to startTable or startTableColumn instead.
		if (parseState == 0) {
			retVal = startTable(uri, localName, attributes);
		} else if (1 == parseState) {
			retVal = startTableColumn(uri, localName, attributes);
		} else if (localName.compareTo("table") == 0) {
			parseState = 0;
			readTableHeader(attributes);
		}

		return retVal;
	}

	protected boolean startTableColumn(String uri, String localName,
			Attributes attributes) {
		// While in state 1, only tableColumn starts are read; all other elements inside
		// tableColumns are ignored.
		if (localName.compareTo("tableColumn") == 0) {
			readTableColumn(attributes);
		}		
		return true;
	}

	@Override
	protected boolean handleEndTag(String uri, String localName) {
		boolean retVal = true;
		if (parseState == 0) {
			retVal = endTable(uri, localName);
		} else if (1 == parseState) {
			retVal = endTableColumns(uri, localName);
		}

		return retVal;
	}

	protected boolean endTable(String uri, String localName) {
		if (localName.compareTo("table") == 0) {
			// Returning to -1 means a later table element in the same part would be read again
			// from readTableHeader.
			parseState = -1;
		}
		return true;
	}

	protected boolean startTable(String uri, String localName,
			Attributes attributes) {
		if (localName.compareTo("tableColumns") == 0) {
			parseState = 1;
		} else if (localName.compareTo("tableStyleInfo") == 0) {
			readTableStyle(attributes);
		}
		return true;
	}

	protected boolean endTableColumns(String uri, String localName) {
		if (localName.compareTo("tableColumns") == 0) {
			// Closing tableColumns returns to state 0, so a tableStyleInfo after the columns is
			// still read.
			parseState = 0;
		}
		return true;
	}
}

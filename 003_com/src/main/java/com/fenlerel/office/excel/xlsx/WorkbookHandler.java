/*
 * Reads the workbook part and builds an an object from it. The workbook element creates it, each
 * sheet element adds a sheet carrying its relationship id, and workbookPr supplies the date1904
 * flag. Each definedName is registered both with nameSink and on the workbook. Tags are routed by
 * state: 0 before the workbook element, 1 inside it, 2 inside sheets and 4 inside definedNames,
 * and matching close tags return to 1 or 0. The result is fetched with getWorkbook after parsing.
 */
package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.xml.sax.Attributes;

import com.fenlerel.tempFiles.TempFileManager;

public class WorkbookHandler extends BaseSaxHandler
{
    protected String workbookPath;
    protected an workbook;
    protected int state;
    protected RelationsBuilder nameSink;
    private TempFileManager tempFiles;
    
    public WorkbookHandler(final String path, final RelationsBuilder nameSink, final TempFileManager tempFiles) {
        this.workbook = null;
        this.state = 0;
        this.workbookPath = path;
        this.nameSink = nameSink;
        this.tempFiles = tempFiles;
    }
    
    private void readDate1904(final Attributes attrs) {
        if (attrs != null) {
            // When bmp() returns null the flag is not applied.
            final org.apache.poi.hssf.a.p wb = this.workbook.bmp();
            if (wb != null) {
                final int date1904Index = attrs.getIndex("date1904");
                if (date1904Index != -1) {
                    String value = attrs.getValue(date1904Index);
                    if (value != null) {
                        value = value.toLowerCase();
                        // The value is lowercased first, so on, On and ON all count as true; any
                        // other text goes to parseBoolean with false as the default.
                        final boolean b = value.equals("on") ? true : this.parseBoolean(value, false);
                        wb.fD(b);
                    }
                }
            }
        }
    }
    
    private void setDefinedName(final String name, final String def) {
        if (name != null && def != null && this.workbook != null) {
            as[] ranges = null;
            try {
                // If the definition text cannot be parsed, any Throwable is caught and a
                // one-element array holding s.eAy is passed on instead.
                ranges = org.apache.poi.hssf.a.e.a(def, this.workbook);
            }
            catch (Throwable t) {
                ranges = new as[] { org.apache.poi.hssf.record.formula.s.eAy };
            }
            // Failures while creating or filling the name are swallowed, so one bad definition
            // does not stop the rest of the workbook from loading.
            try {
                final org.apache.poi.hssf.usermodel.z aName = this.workbook.bmr();
                if (aName != null) {
                    aName.nc(name);
                    aName.i(ranges);
                }
            }
            catch (Throwable t2) {}
        }
    }
    
    public an getWorkbook() {
        return this.workbook;
    }
    
    @Override
    protected boolean canParse() {
        // workbookPath comes from the constructor; canParse fails when no stream is set.
        return this.stream != null && this.stream.openEntry(this.workbookPath);
    }
    
    @Override
    protected boolean validateEndTag(final String uri, final String name) {
        boolean result = true;
        if (1 == this.state) {
            result = this.endWorkbook(uri, name);
        }
        else if (2 == this.state) {
            result = this.endSheets(uri, name);
        }
        else if (3 == this.state) {
            result = this.endNoop(uri, name);
        }
        else if (4 == this.state) {
            result = this.endDefinedNames(uri, name);
        }
        return result;
    }
    
    protected void createWorkbook(final Attributes attrs) {
        // Each workbook element starts a fresh object, replacing any earlier one.
        this.workbook = new an(this.tempFiles, true);
    }
    
    protected void readSheet(final Attributes attrs) {
        if (this.workbook != null) {
            // The sheet id must carry the officeDocument relationships namespace; a sheet element
            // without it is ignored and adds no sheet.
            final int idIndex = attrs.getIndex("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
            if (-1 == idIndex) {
                return;
            }
            final String id = attrs.getValue(idIndex);
            final int idx = attrs.getIndex("name");
            aj sheet;
            // Without a name attribute the sheet comes from hG(false); otherwise nd receives the
            // name.
            if (-1 == idx) {
                sheet = this.workbook.hG(false);
            }
            else {
                final String name = attrs.getValue(idx);
                sheet = this.workbook.nd(name);
            }
            sheet.setID(id);
        }
    }
    
    @Override
    protected boolean checkStartTag(final String uri, final String name, final Attributes attrs) {
        boolean result = true;
        if (1 == this.state) {
            result = this.handleWorkbookChild(uri, name, attrs);
        }
        else if (2 == this.state) {
            result = this.handleSheets(uri, name, attrs);
        }
        else if (3 == this.state) {
            result = this.handleNoop(uri, name, attrs);
        }
        else if (4 == this.state) {
            result = this.handleDefinedNames(uri, name, attrs);
        }
        else if (name.compareTo("workbook") == 0) {
            this.state = 1;
            this.createWorkbook(attrs);
        }
        return result;
    }
    
    protected boolean handleWorkbookChild(final String uri, final String name, final Attributes attrs) {
        // Elements other than sheets, definedNames and workbookPr are skipped, and since the state
        // stays 1 their children are also routed here.
        if (name.compareTo("sheets") == 0) {
            this.state = 2;
        }
        else if (name.compareTo("definedNames") == 0) {
            this.state = 4;
        }
        else if (name.compareTo("workbookPr") == 0) {
            this.readDate1904(attrs);
        }
        return true;
    }
    
    protected boolean handleSheets(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("sheet") == 0) {
            this.readSheet(attrs);
        }
        return true;
    }
    
    protected boolean handleNoop(final String uri, final String name, final Attributes attrs) {
        return true;
    }
    
    protected boolean handleDefinedNames(final String uri, final String name, final Attributes attrs) {
        if (name.compareTo("definedName") == 0) {
            // readingText is set even when the name attribute is missing, so the text is still
            // gathered and later passed on.
            this.readingText = true;
            final int nameIndex = attrs.getIndex("name");
            if (-1 != nameIndex) {
                final String definedName = attrs.getValue(nameIndex);
                this.nameSink.startRelation(definedName);
                this.readingText = true;
            }
        }
        return true;
    }
    
    protected boolean endWorkbook(final String uri, final String name) {
        if (name.compareTo("workbook") == 0) {
            this.state = 0;
        }
        return true;
    }
    
    protected boolean endSheets(final String uri, final String name) {
        if (name.compareTo("sheets") == 0) {
            this.state = 1;
        }
        return true;
    }
    
    protected boolean endNoop(final String uri, final String name) {
        return true;
    }
    
    protected boolean endDefinedNames(final String uri, final String name) {
        if (name.compareTo("definedNames") == 0) {
            this.state = 1;
        }
        else if (name.compareTo("definedName") == 0) {
            // getTarget is called before endRelation, and its result becomes the name in
            // setDefinedName while the gathered text serves as the definition; clearing the text
            // afterwards keeps it out of the next definedName.
            final String sheetName = this.nameSink.getTarget();
            this.nameSink.endRelation(this.text);
            this.setDefinedName(sheetName, this.text);
            this.clearText();
            this.readingText = false;
        }
        return true;
    }
}

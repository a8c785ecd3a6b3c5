package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.formula.as;

/**
 * A defined name of a workbook and the formula it stands for.
 */
public class z {

    private final an book;
    private final NameRecord definedNameRec;

    z(an book, NameRecord name) {
        this.book = book;
        this.definedNameRec = name;
    }

    /** The name. */
    public String blg() {
        return definedNameRec.getNameText();
    }

    /** Renames; the name must not be taken by another name of the same scope. */
    public void nc(String nameName) {
        int count = book.bmq();
        for (int i = 0; i < count; i++) {
            NameRecord rec = book.bmp().getNameRecord(i);
            if (rec != definedNameRec && nameName.equalsIgnoreCase(rec.getNameText())
                    && rec.getSheetNumber() == definedNameRec.getSheetNumber())
                throw new IllegalArgumentException("The workbook already contains this name: " + nameName);
        }
        definedNameRec.setNameText(nameName);
    }

    /** The tokens of the formula. */
    public as[] blh() {
        return definedNameRec.getNameDefinition();
    }

    /** Sets the tokens of the formula. */
    public void i(as[] ptgs) {
        definedNameRec.setNameDefinition(ptgs);
    }
}

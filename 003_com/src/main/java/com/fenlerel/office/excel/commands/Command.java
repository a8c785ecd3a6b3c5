/*
 * A serialisable edit step: save writes its state to a RandomAccessFile, load reads it back
 * against a workbook and viewer, and getCommandId names its kind.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

public interface Command {

    void load(ExcelViewer p_act, an p_wrkBook, RandomAccessFile raf)
            throws IOException;

    void save(RandomAccessFile raf) throws IOException;

    int getCommandId();
}

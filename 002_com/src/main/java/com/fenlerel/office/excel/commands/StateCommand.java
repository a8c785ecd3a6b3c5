/*
 * Contract for commands that report an int type id and read or write their state through a
 * RandomAccessFile.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public interface StateCommand
{
    public abstract int getTypeId();

    public abstract void readState(ExcelViewer excelViewer, at workBook, RandomAccessFile raFile);

    public abstract void writeState(RandomAccessFile raFile);
}

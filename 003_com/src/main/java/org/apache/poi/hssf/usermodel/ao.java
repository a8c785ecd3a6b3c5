/*
 * Converts between a stream of spreadsheet records and a list of cell value records. a parses the
 * stream with RecordFactory and keeps only cell values. It wraps each FormulaRecord, together with
 * a StringRecord that directly follows it, in a FormulaRecordAggregate, and registers shared
 * formulas with the sheet's manager as it goes. b writes such a list to an output stream through
 * one reusable byte buffer, letting aggregates write themselves. a always closes its input; b
 * closes its output except when the list is null.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.record.aggregates.a;
import org.apache.poi.hssf.record.RecordFactory;

public class ao
{
   /**
    * Returns null for a null stream, for a stream that yields no records, and whenever any
    * Throwable escapes parsing. Otherwise the list holds the kept records in stream order.
    */
   public  static List<CellValueRecordInterface> a(InputStream inputStream, aj sheet)
    {
       List<CellValueRecordInterface> list=null;
       if(inputStream==null)
       {
           return list;
       }
                        try
                        {
                        Record record;
                        FormulaRecord formula;
                        StringRecord cachedText;
                        a sharedFormulas;
                        List<Record> records;
                        // The whole stream is read into one record list before any filtering
                        // starts.
                        records=RecordFactory.a(inputStream, "", null, 0);
                        if(records!=null && records.size()>0)
                        {
                        	list = new ArrayList<CellValueRecordInterface>();
    	                    int i=0;
    	                    for(int j=records.size();i<j;i++)
    	                    {
    	                        record=records.get(i);
    	                        if(record instanceof FormulaRecord)
    	                        {
    	                        	sharedFormulas=sheet.getSharedFormulaManager();
    	                        	formula=(FormulaRecord)record;
    	                        	// Only formulas for which isSharedFormula is true are registered with the
    	                        	// shared object from getSharedFormulaManager; every formula still gets an
    	                        	// aggregate.
    	                        	if(formula.isSharedFormula())
    	                        	{
    	                        		sharedFormulas.a(formula);
    	                        	}
    	                        	// a formula may be followed by the string record holding its cached result
    	                        	cachedText=null;
    	                        	// A formula that is the last record has no following record,
    	                        	// so no cached string is looked for.
    	                        	if(i < j- 1)
    	                        	{
    	                        		Record nextRecord=records.get(i + 1);
    	                        		if(nextRecord instanceof StringRecord)
    	                        		{
    	                        			cachedText=(StringRecord)nextRecord;
                                            // Advancing i consumes the StringRecord here, so the
                                            // loop does not visit it again as a record of its own.
                                            i++;
    	                        		}
    	                        	}
    	                        	FormulaRecordAggregate aggregate = new FormulaRecordAggregate(formula, cachedText, sharedFormulas);
	                        		list.add(aggregate);
    	                        }
    	                        else
    	                        if(record instanceof CellValueRecordInterface)
    	                        {
    	                        	// Records that are neither formulas nor cell values are
    	                        	// dropped.
    	                        	list.add((CellValueRecordInterface)record);
    	                        }
    	                    }
                        }	else
                        {
                        	list=null;
                        }
                        
                         
                        }
                         
                        catch(Throwable throwable2)
                        {
                            list=null;
                        }
                        finally
                        {
                            // The finally block runs on both success and failure. Any failure
                            // while closing the input is ignored and does not change the returned
                            // list.
                            System.gc();
                            System.gc();
                            
                                try
                                {
                                	inputStream.close();
                                }
                                catch(Throwable throwable3) { }
                        }
                        return list;
                        }

/**
 * Writes each record in list order; null entries and entries that are not RecordBase are skipped.
 * k accumulates the byte count, and each aggregate receives the running total.
 */
public static void b(OutputStream out, ArrayList<CellValueRecordInterface> records)
  throws IOException
{
    try{

    int f, i, k, l;
    f=8192;
    if(records == null)
    {
        // A null list returns here without closing out.
        return;
    }
    i=records.size();
    if(i > 0)
    {
    byte[] buffer;
    // take the largest buffer that can still be allocated
    try
    {
        System.gc();
        System.gc();
        buffer = new byte[ 8224 * 50];
        System.gc();
    }
    catch(Throwable throwable)
    {
        try
        {
            System.gc();
            System.gc();
            buffer = new byte[8224 * 40];
        }
        catch(Throwable throwable1)
        {
            try
            {
                System.gc();
                System.gc();
                buffer = new byte[8224 * 30];
            }
            catch(Throwable throwable2)
            {
                try
                {
                    System.gc();
                    System.gc();
                    buffer = new byte[8224 * 20];
                }
                catch(Throwable throwable3)
                {
                    System.gc();
                    System.gc();
                    buffer = new byte[f + 8256];
                }
            }
        }
    }
    // k starts at 0 and grows by each record's byte count; its final value is not returned.
    k = 0;
    for(l = 0; l < i; l++)
    {
        CellValueRecordInterface cellValue = records.get(l);
        if(cellValue != null && (cellValue instanceof RecordBase))
        {
            RecordBase record = (RecordBase)cellValue;
            if(record instanceof RecordAggregate)
            {
                RecordAggregate aggregate = (RecordAggregate)record;
                // The aggregate receives out, the running offset and the shared buffer, and its
                // return value is added to k.
                k = aggregate.b(out, k, buffer) + k;
            } else
            {
                record.g(0, buffer);
                // g serialises from offset 0 of buffer and returns the byte count. That count
                // bounds the write, so buffer must hold the largest single record.
                int written = record.g(0, buffer);
                k += written;
                out.write(buffer, 0, written);
            }
        }
    }
    }
    } catch(Throwable throwable4)
    {
        // On any failure out is closed, errors from that close are ignored, and the original
        // Throwable is passed on to the caller.
        System.gc();
        System.gc();
        try{
        	
    if(out != null)
    {
        out.close();
    }

        } catch(Throwable throwable5)
        {
        }
    throw throwable4;
    }
    // Normal completion, including an empty list, also closes out, and close errors are ignored.
    System.gc();
    System.gc();
    if(out != null)
    {
        try
        {
            out.close();
        }
        catch(Throwable throwable4) { }
    }

}                                                 
}

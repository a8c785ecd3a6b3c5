/*
 * Adds a defined name to the workbook as an undoable command. initialize or readState stores the
 * viewer, workbook, name, scope and definition text, then calls redo, which parses the text into
 * formula tokens and adds a NameRecord. undo finds the name again by name and scope, removes it
 * and refreshes the table view. Only name, scope and definition are persisted, in that order, so a
 * reloaded command rebuilds its record from the text.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.comment.f;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.formula.an;
import org.apache.poi.hssf.record.formula.be;
import org.apache.poi.hssf.record.formula.t;
import org.apache.poi.hssf.usermodel.at;

public class AddNameCommand extends ExcelUndoCommand
{
    /**
     * Held weakly so the command does not keep the viewer alive; getViewer returns null once it is
     * collected, and every caller checks for that.
     */
    private WeakReference _excelViewerRef = null;
    private at            _workbook   = null;
    private String        _name       = null;
    /**
     * A negative value means unset, and undo and redo then do nothing; redo passes _scope - 1 as
     * the sheet index for parsing.
     */
    private int           _scope      = -1;
    private String        _definition = null;
    
    /**
     * Trims whitespace at both ends, drops one trailing '%' with any whitespace before it, parses
     * the rest as a double and scales it by 0.01 when '%' was present; returns null for blank
     * text, a lone '%' or anything Double.parseDouble rejects. Example " 12.5 % ": i stops at 1, j
     * stops at the '%' at 6, then moves back to the '5' at 4, giving "12.5" and an operand of
     * 0.125.
     */
    public static an parseNumericOperand(String referenceDefinition)
    {
        int i, length = referenceDefinition.length ();
        
        char c = '\0';
        for (i = 0; i < length; ++ i)
        {
            c = referenceDefinition.charAt (i);        
            if (!Character.isWhitespace (c)) break;
        }
        
        int j;
        // For an all-whitespace or empty string i ends past j, so the check below returns null.
        for (j = length - 1; i < j; -- j)
        {
            c = referenceDefinition.charAt (j);
            if (!Character.isWhitespace (c)) break;
        }
        
        if (i > j) return null;
        
        // c still holds the last non-whitespace character found by the backward scan.
        boolean percent = (c == '%');
        if (percent)
        {
            if (i == j) return null;
            for (-- j; i < j; -- j)
            {
                if (!Character.isWhitespace (
                        referenceDefinition.charAt (j))) break;            
            }
            if (i > j) return null;
        }

        // substring excludes its end index, so j is moved one past the last kept character.
        ++ j;
        String numberDefinition = referenceDefinition.substring (i, j);
        
        try
        {
            // parseDouble also accepts forms such as "1e3" or "NaN"; any exception falls through
            // to return null.
            double value = Double.parseDouble (numberDefinition);
            if (percent) value *= 0.01d;
            return new an (value);
        }
        catch (Throwable exception)
        {
            // do nothing
        }

        return null;
    }
    
    /**
     * Turns definition text into tokens in a fixed order of tries: null or empty gives a single
     * t.frX token, a leading '=' sends the rest to f.d for this workbook and sheet index, then a
     * numeric operand, then a `be` token built from the text, and t.frX when that constructor
     * throws. Example: "50%" yields one `an` token holding 0.5.
     */
    public static org.apache.poi.hssf.record.formula.at[] parseFormulaDefinition (at workbook, String formulaDefinition, int sheetIndex)
    {
        org.apache.poi.hssf.record.formula.at[] operandTokens;
        if (formulaDefinition == null)
        {
            operandTokens = new org.apache.poi.hssf.record.formula.at[] { t.frX }; 
        }
        else if (formulaDefinition.length() < 1)
        {
            operandTokens = new org.apache.poi.hssf.record.formula.at[] { t.frX }; 
        }
        else if (formulaDefinition.charAt(0) == '=')
        {
            // Exceptions from f.d are not caught here; redo catches and reports them.
            operandTokens = f.d (formulaDefinition.substring (1), workbook, sheetIndex, -1, -1);
        }
        else
        {
            // parse the formula definition            
            an ntg = parseNumericOperand (formulaDefinition);
            if (ntg != null)
            {
                operandTokens = new org.apache.poi.hssf.record.formula.at[] { ntg }; 
            }
            else            
            try
            {
                be rtg = new be (formulaDefinition);
                operandTokens = new org.apache.poi.hssf.record.formula.at[] { rtg }; 
            }
            catch (Throwable exception)
            {
                operandTokens = new org.apache.poi.hssf.record.formula.at[] { t.frX }; 
            }
        }
        
        return operandTokens;
    }
    
    private ExcelViewer getViewer()
    {
        return _excelViewerRef == null ? null : (ExcelViewer) _excelViewerRef.get();
    }
    
    /**
     * Does nothing when the viewer has been collected or has no table view; only undo calls it.
     */
    private void refreshTableView()
    {
        ExcelViewer viewer = getViewer();
        if (viewer == null) return;
        TableView tableView = viewer.getTableView();
        if (tableView == null) return;
        tableView.refresh(true);                    
    }
    
    @Override
    public void writeState (RandomAccessFile output)
    {
        try
        {
            // Field order here must match readState exactly.
            output.writeUTF (_name);
            output.writeInt (_scope);
            output.writeUTF (_definition);            
        }
        catch (Throwable exception)
        {
            // Passes the exception on unchanged; the throw keyword tells the compiler the method
            // ends here.
            throw rethrow (exception);
        }
    }
    
    @Override
    public void readState (ExcelViewer viewer, at workbook,
            RandomAccessFile input)
    {
        try
        {
            // Reads fields in the order writeState wrote them, then reapplies the name to the
            // given workbook.
            _excelViewerRef = new WeakReference (viewer);
            _workbook = workbook;
            _name = input.readUTF ();
            _scope = input.readInt ();
            _definition = input.readUTF ();
            redo ();
        }
        catch (Throwable exception)
        {
            throw rethrow (exception);
        }
    }

    @Override
    public int getTypeId()
    {
        // Written before this command's state by CompositeCommand and passed back to
        // CommandFactory.create when reading.
        return 41;
    }    
    
    public void initialize (ExcelViewer viewer, at workbook,
            String name, int scope, String definition)
    {
        _excelViewerRef = new WeakReference (viewer);
        _workbook = workbook;
        _name = name;
        _scope = scope;
        _definition = definition;
        // The command takes effect as soon as it is initialized.
        redo ();
    }
        
    @Override
    public void undo()
    {
        if (_workbook == null) return;
        if (_name == null) return;
        if (_scope < 0) return;
        
        try
        {
            int nameIndex = _workbook.W (_name, _scope);
            // A negative index is treated as no match, and nothing is removed.
            if (nameIndex < 0) return;
            _workbook.Gw (nameIndex);
            refreshTableView ();
        }
        catch (Throwable exception)
        {
            // Failures are reported through the viewer while it is alive, otherwise dropped.
            ExcelViewer viewer = getViewer ();
            if (viewer == null) return;
            ExceptionReporter.report (viewer, exception);            
        }
    }
    
    @Override
    public void redo()
    {
        if (_workbook == null) return;
        if (_name == null) return;
        if (_scope < 0) return;
        if (_definition == null) return;
        
        try
        {
            // Scope n parses relative to sheet index n - 1.
            org.apache.poi.hssf.record.formula.at[] formulaTokens = parseFormulaDefinition (_workbook, _definition, _scope - 1);        
            NameRecord nameRecord = new NameRecord ();
            nameRecord.rg (_name);
            nameRecord.ID (_scope);
            nameRecord.g (formulaTokens);
            // Both the parsed tokens and the original text go into the record.
            nameRecord.rh (_definition);
            _workbook.f (nameRecord);
            _workbook.bTg ();
        }
        catch (Throwable exception)
        {
            ExcelViewer viewer = getViewer ();
            if (viewer == null) return;
            ExceptionReporter.report (viewer, exception);            
        }        
    }

    @Override
    public void clear()
    {
        // Drops all references; afterwards undo and redo return early because _workbook is null.
        _excelViewerRef.clear ();
        _excelViewerRef = null;
        _workbook = null;
        _name = null;
        _definition = null;
    }

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

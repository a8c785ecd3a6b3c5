/*
 * Turns an integer id from a saved command log into a new, empty command object of the matching
 * class. The id is the value each command returns from getCommandId, so a reader can take an id,
 * create the object here and then call load on it to restore its state. Ids run from 0 to 36 with
 * none skipped, and one class is a nested type of TableView rather than a class in this package.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.tableView.TableView;

public class CommandFactory {
    // the ids match the values returned by each command's getCommandId()
    public static Command create(int command) {
        // Stays null for any id without a case, so an unknown or corrupt id gives the caller null
        // instead of an exception.
        Command cmd = null;

        switch (command) {
        case 0:
            // SetTextInCellCommand reports 0 from getCommandId, which is why it sits under case 0.
            cmd = new SetTextInCellCommand();
            break;
        case 1:
            cmd = new InsertRowCommand();
            break;
        case 2:
            cmd = new SaveCellsRangeCommand();
            break;
        case 3:
            cmd = new DeleteRowsCommand();
            break;
        case 4:
            cmd = new DeleteColumnsCommand();
            break;
        case 5:
            cmd = new InsertColumnCommand();
            break;
        case 6:
            cmd = new CompositeCommand();
            break;
        case 7:
            cmd = new FormatCellsCommand();
            break;
        case 8:
            cmd = new SaveViewStateCommand();
            break;
        case 9:
            // A state object nested in TableView is built here and handed back as a Command like
            // the others.
            cmd = new TableView.TableViewState();
            break;
        case 10:
            cmd = new PasteCommand();
            break;
        case 11:
            cmd = new InsertSheetCommand();
            break;
        case 12:
            cmd = new DeleteSheetCommand();
            break;
        case 13:
            cmd = new RenameSheetCommand();
            break;
        case 14:
            cmd = new InsertChartCommand();
            break;
        case 15:
            cmd = new DeleteRangeCommand();
            break;
        case 16:
            cmd = new SetRichTextInCellCommand();
            break;
        case 17:
            cmd = new DeleteChartCommand();
            break;
        case 18:
            // Sort (24), shape transform (29) and unhide (22) are the ids the commands shown here
            // return, and each matches its case.
            cmd = new ResizeRowColCommand();
            break;
        case 19:
            cmd = new FreezeCommand();
            break;
        case 20:
            cmd = new MergeSplitCellsCommand();
            break;
        case 21:
            cmd = new HideRowColumnCommand();
            break;
        case 22:
            cmd = new UnhideRowColumnCommand();
            break;
        case 23: {
            cmd = new EditChartCommand();
            break;
        }
        case 24: {
            cmd = new SortCommand();
            break;
        }
        case 25: {
            cmd = new EditComment();
            break;
        }
        case 26: {
            cmd = new DeleteComment();
            break;
        }
        case 27: {
            cmd = new SetColumnFilterCommand();
            break;
        }
        case 28: {
            cmd = new SetFilterCommand();
            break;
        }
        case 29: {
            // ShapeTransformCommand.getCommandId returns 29, so a log entry with id 29 is replayed
            // as a shape move, resize or rotation.
            cmd = new ShapeTransformCommand();
            break;
        }
        case 30: {
            cmd = new InsertChartInSheetCommand();
            break;
        }
        case 31: {
            cmd = new InsertImageCommand();
            break;
        }
        case 32: {
            cmd = new DeleteImageCommand();
            break;
        }
        case 33: {
            cmd = new DeleteChartShapeCommand();
            break;
        }
        case 34: {
            cmd = new ResetImageCommand();
            break;
        }
        case 35: {
            cmd = new AutoFillCommand();
            break;
        }
        case 36: {
            cmd = new ReorderSheetsComand();
            break;
        }

        // Negative ids and ids above 36 land here and leave cmd as null.
        default:
            break;
        }
        return cmd;
    }
}

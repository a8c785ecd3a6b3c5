/*
 * Maps an int type id to a fresh instance of the matching StateCommand class, so a command can be
 * rebuilt from its id alone. The ids run from 0 to 44, each used by exactly one constant, and
 * every constant has exactly one case in create. Each call builds a new object, and any id outside
 * that set yields null. The shown commands return these same constants from getTypeId, so a
 * command's id and the class create builds for it stay in agreement only while both sides use the
 * same constant.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.tableView.TableView;

/**
 * Creates StateCommand instances by their type id.
 */
public class CommandFactory
{    
    /**
     * Each value must stay unique, because create switches on it and two equal values would not
     * compile as separate cases; renumbering one breaks the pairing with any getTypeId that
     * returns it.
     */
    public static final int SET_TEXT_IN_CELL_COMMAND = 0;
    
    public static final int INSERT_ROW_COMMAND = 1;
    
    public static final int SAVE_CELLS_RANGE_COMMAND = 2;
    
    public static final int DELETE_ROWS_COMMAND = 3;
    
    public static final int DELETE_COLUMNS_COMMAND = 4;
    
    public static final int INSERT_COLUMN_COMMAND = 5;
    
    public static final int COMPOSITE_COMMAND = 6;
    
    public static final int FORMAT_CELLS_COMMAND = 7;
    
    public static final int SAVE_VIEW_STATE_COMMAND = 8;
    
    /**
     * The only id in this set whose class comes from outside this package; create builds it as
     * TableView.TableViewState.
     */
    public static final int TABLE_VIEW_STATE = 9;
    
    public static final int PASTE_COMMAND = 10;
    
    public static final int INSERT_SHEET_COMMAND = 11;
    
    public static final int DELETE_SHEET_COMMAND = 12;
    
    public static final int RENAME_SHEET_COMMAND = 13;
    
    public static final int INSERT_CHART_COMMAND = 14;
    
    public static final int DELETE_RANGE_COMMAND = 15;
    
    public static final int SETRICHTEXT_IN_CELL_COMMAND = 16;
        
    public static final int DELETE_CHART_COMMAND = 17;

    public static final int RESIZE_ROWCOL_COMMAND = 18;

    public static final int FREEZE_COMMAND = 19;
    
    public static final int MERGE_SPLIT_CELLS_COMMAND = 20;
    
    public static final int HIDE_ROW_COLUMN = 21;

    public static final int UNHIDE_ROW_COLUMN = 22;

    public static final int EDIT_CHART_COMMAND = 23;

    public static final int SORT_COMMAND = 24;

    public static final int EDIT_COMMENT_COMMAND = 25;

    public static final int DELETE_COMMENT_COMMAND = 26;

    public static final int SET_COLUMNS_FILTER_COMMAND = 27;

    public static final int SET_FILTER_COMMAND = 28;

    public static final int MODIFY_SHAPE_COMMAND = 29;

    public static final int INSERT_CHART_IN_SHEET_COMMAND = 30;

    public static final int INSERT_IMAGE_COMMAND = 31;

    public static final int DELETE_IMAGE_COMMAND = 32;

    public static final int DELETE_CHART_SHAPE_COMMAND = 33;

    public static final int RESET_IMAGE_COMMAND = 34;

    public static final int AUTOFILL_COMMAND = 35;
    
    public static final int REORDERSHEETSCOMMAND = 36;

    public static final int CLEAR_CONDITIONAL_FORMATTING = 37;
    
    public static final int REMOVE_CF_ZONE_COMMAND = 38;

    public static final int ADDCF_ZONEWITHRULE_COMMAND = 39;

    public static final int REMOVE_NAME_COMMAND = 40;

    public static final int ADD_NAME_COMMAND = 41;

    public static final int EDIT_NAME_COMMAND = 42;
    
    public static final int HIDE_SHEET_COMMAND = 43;
    
    /**
     * The highest id in use; a new command needs the next free number, 45, plus a matching case in
     * create.
     */
    public static final int UNHIDE_SHEET_COMMAND = 44;

/**
 * No instance state exists, so this constructor has nothing to set; create is called statically.
 */
public CommandFactory(){};
    
    /**
     * The result has only default field values; for example, an UnhideSheetCommand built here has
     * null indices until its readState or unhideSheets sets them.
     */
    public static StateCommand create(int type)
    {
        // Stays null when no case matches, so callers must check the result before using it.
        StateCommand stateCommand = null;
    
        // Each case uses the constant rather than its literal value, so renumbering a constant
        // moves its case with it.
        switch (type)
        {
            case SET_TEXT_IN_CELL_COMMAND:        
                stateCommand = new SetTextInCellCommand();
                break;
            case INSERT_ROW_COMMAND:   
                stateCommand = new InsertRowCommand();
                break;
            case SAVE_CELLS_RANGE_COMMAND:   
                stateCommand = new SaveCellsRangeCommand();
                break;
            case DELETE_ROWS_COMMAND:   
                stateCommand = new DeleteRowsCommand();
                break;
                
            case DELETE_COLUMNS_COMMAND:   
                stateCommand = new DeleteColumnsCommand();
                break;
            case INSERT_COLUMN_COMMAND:
                stateCommand = new InsertColumnCommand();
                break;
            case COMPOSITE_COMMAND:
                stateCommand = new CompositeCommand();
                break;
                
            case FORMAT_CELLS_COMMAND:
                stateCommand = new FormatCellsCommand();
                break;
                
            case SAVE_VIEW_STATE_COMMAND:
                stateCommand = new SaveViewStateCommand();
                break;
                
            case TABLE_VIEW_STATE:
                // TableViewState is nested in TableView and is still created through this switch
                // like the commands.
                stateCommand = new TableView.TableViewState();
                break;
    
            case PASTE_COMMAND:
                stateCommand = new PasteCommand();
                break;
                
            case INSERT_SHEET_COMMAND:
                stateCommand = new InsertSheetCommand();
                break;

                
            case DELETE_SHEET_COMMAND:
                stateCommand = new DeleteSheetCommand();
                break;
            case RENAME_SHEET_COMMAND:
                stateCommand = new RenameSheetCommand();
                break;
                
            case INSERT_CHART_COMMAND:
            	stateCommand = new InsertChartCommand();
            	break;
                
            case DELETE_RANGE_COMMAND:
            	stateCommand = new DeleteRangeCommand();
            	break;
            
            case SETRICHTEXT_IN_CELL_COMMAND:
                stateCommand = new SetRichTextInCellCommand();
                break;
                
            case DELETE_CHART_COMMAND:
                stateCommand = new DeleteChartCommand();
                break;
                
            case RESIZE_ROWCOL_COMMAND:
            	stateCommand = new ResizeRowColCommand();
            	break;
            	
            case FREEZE_COMMAND:
            	stateCommand = new FreezeCommand();
            	break;
            case MERGE_SPLIT_CELLS_COMMAND:
            	stateCommand = new MergeSplitCellsCommand();
            	break;
            
            case HIDE_ROW_COLUMN:
            	stateCommand = new HideRowColumnCommand();
            	break;
            	
            case UNHIDE_ROW_COLUMN:
            	stateCommand = new UnhideRowColumnCommand();
            	break;
            	
            case EDIT_CHART_COMMAND:
            	stateCommand = new EditChartCommand();
            	break;

            // SortCommand built here keeps sortMode 0 and ascending true until readState or its
            // setters change them.
            case SORT_COMMAND:
            	stateCommand = new SortCommand();
            	break;

            case EDIT_COMMENT_COMMAND:
            	// The class names do not all follow the constant names; this case builds
            	// EditComment, and the next builds DeleteComment.
            	stateCommand = new EditComment();
            	break;

            case DELETE_COMMENT_COMMAND:
            	stateCommand = new DeleteComment();
            	break;

            case SET_COLUMNS_FILTER_COMMAND:
            	stateCommand = new SetColumnFilterCommand();
            	break;

            case SET_FILTER_COMMAND:
            	stateCommand = new SetFilterCommand();
            	break;

            case MODIFY_SHAPE_COMMAND:
            	// MODIFY_SHAPE_COMMAND builds ShapeTransformCommand, another case where the class
            	// name differs from the constant name.
            	stateCommand = new ShapeTransformCommand();
            	break;

            case INSERT_CHART_IN_SHEET_COMMAND:
            	stateCommand = new InsertChartInSheetCommand();
            	break;

            case INSERT_IMAGE_COMMAND:
            	stateCommand = new InsertImageCommand();
            	break;

            case DELETE_IMAGE_COMMAND:
            	stateCommand = new DeleteImageCommand();
            	break;

            case DELETE_CHART_SHAPE_COMMAND:
            	stateCommand = new DeleteChartShapeCommand();
            	break;

            case RESET_IMAGE_COMMAND:
            	stateCommand = new ResetImageCommand();
            	break;

            case AUTOFILL_COMMAND:
            	stateCommand = new AutoFillCommand();
            	break;
            	
            case REORDERSHEETSCOMMAND:
            	// Builds ReorderSheetsComand, the name as the class declares it.
            	stateCommand = new ReorderSheetsComand();
            	break;

            case CLEAR_CONDITIONAL_FORMATTING:
            	stateCommand = new ClearConditionalFormattingCommand();
            	break;

            case REMOVE_CF_ZONE_COMMAND:
            	stateCommand = new RemoveConditionalFormattingZoneCommand();
            	break;
            	
            case ADDCF_ZONEWITHRULE_COMMAND:
            	stateCommand = new AddConditionalFormattingZoneWithRuleCommand();
            	break;

            case REMOVE_NAME_COMMAND:
            	stateCommand = new RemoveNameCommand();
            	break;

            case ADD_NAME_COMMAND:
            	stateCommand = new AddNameCommand();
            	break;

            case EDIT_NAME_COMMAND:
            	stateCommand = new EditNameCommand();
            	break;
            	
            case HIDE_SHEET_COMMAND:
            	stateCommand = new HideSheetCommand();
            	break;
            	
            case UNHIDE_SHEET_COMMAND:
            	// Pairs with UnhideSheetCommand.getTypeId, which returns this same constant.
            	stateCommand = new UnhideSheetCommand();
            	break;
        }
        
        // The instance is returned without any further setup.
        return stateCommand;        
    }
}

package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.latestDialog;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static com.fenlerel.office.excel.ExcelTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.NumberFormatDialog;
import com.fenlerel.office.ui.TextInputDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing through the viewer's menu and the dialogs it opens: a sheet inserted and renamed, sheets
 * switched; a number format chosen in the number format dialog, undone and redone, a currency's symbol
 * shown, a 1000 separator kept when the dialog opens again; rows inserted and deleted; a range sorted
 * by the column chosen in the sort dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelEditingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ExcelViewer open(String lines) throws Exception {
		return openCsv(tmp.getRoot(), "in.csv", lines);
	}

	private static String column(TableView table, int col, int rows) {
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < rows; row++)
			text.append(row == 0 ? "" : ",").append(shown(table, row, col));
		return text.toString();
	}

	private static void ok(Dialog dialog) throws Exception {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Go to sheet: the sheet picked from the list the viewer shows. */
	private static void goToSheet(ExcelViewer viewer, int index) throws Exception {
		tap(viewer, R.id.change_sheet);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void aSheetIsInsertedRenamedAndSwitchedTo() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nApple,2\n");
		TableView table = viewer.getTableView();
		tap(viewer, R.id.insert_sheet);
		Dialog name = latestDialog();
		assertTrue(name instanceof TextInputDialog);
		ok(name);
		assertEquals(2, viewer._workBook.bmh());
		// the document is not read-only (its title takes no read-only suffix); it is modified
		assertFalse(viewer.isReadOnly());
		assertTrue("Save is on", ExcelTestSupport.menu(viewer).findItem(R.id.save).isEnabled());

		goToSheet(viewer, 1);
		assertEquals(1, viewer.getActiveSheetIndex());
		assertEquals("", shown(table, 0, 0));
		ExcelTestSupport.type(viewer, 0, 0, "other");

		tap(viewer, R.id.rename_sheet);
		Dialog rename = latestDialog();
		EditText field = (EditText) rename.findViewById(R.id.text_input_field);
		assertEquals("Sheet 2", field.getText().toString());
		field.setText("Totals");
		ok(rename);
		assertEquals("Totals", viewer._workBook.fz(1));

		goToSheet(viewer, 0);
		assertEquals("Item", shown(table, 0, 0));
		goToSheet(viewer, 1);
		assertEquals("other", shown(table, 0, 0));
	}

	@Test
	public void aNumberFormatChosenInTheDialogIsShownAndUndoneAndRedone() throws Exception {
		ExcelViewer viewer = open("Item,Share\nApple,0.25\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.format_cells_number);
		Dialog dialog = latestDialog();
		assertTrue(dialog instanceof NumberFormatDialog);
		// the category Percentage; its options show the decimal places (2)
		((Spinner) dialog.findViewById(R.id.numberformat_category_spinner)).setSelection(5);
		idle();
		((EditText) dialog.findViewById(R.id.number_input)).setText("2");
		ok(dialog);
		assertEquals("25.00%", shown(table, 1, 1));
		tap(viewer, R.id.undo);
		assertEquals("0.25", shown(table, 1, 1));
		tap(viewer, R.id.redo);
		assertEquals("25.00%", shown(table, 1, 1));
		// the category Currency with the pound: its [$£-809] section shows the symbol
		tap(viewer, R.id.format_cells_number);
		dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.numberformat_category_spinner)).setSelection(2);
		idle();
		((Spinner) dialog.findViewById(R.id.currency_presets_spinner)).setSelection(4);
		((EditText) dialog.findViewById(R.id.number_input)).setText("2");
		ok(dialog);
		assertEquals("\u00a30.25", shown(table, 1, 1));
	}

	@Test
	public void aNumberFormatKeepsItsThousandsSeparatorWhenTheDialogOpensAgain() throws Exception {
		ExcelViewer viewer = open("Item,Cost\nRent,1234.5\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.format_cells_number);
		Dialog dialog = latestDialog();
		// the category Number with 2 decimal places and the 1000 separator
		((Spinner) dialog.findViewById(R.id.numberformat_category_spinner)).setSelection(1);
		idle();
		((EditText) dialog.findViewById(R.id.number_input)).setText("2");
		((ThreeStateCheckBox) dialog.findViewById(R.id.thousands_check)).performClick();
		ok(dialog);
		assertEquals("1,234.50", shown(table, 1, 1));
		// opened again, the box shows the separator, and OK keeps it
		tap(viewer, R.id.format_cells_number);
		dialog = latestDialog();
		assertEquals(1, ((ThreeStateCheckBox) dialog.findViewById(R.id.thousands_check)).getState());
		ok(dialog);
		assertEquals("1,234.50", shown(table, 1, 1));
	}

	@Test
	public void aNegativeNumberWithTheDateFormatChosenInTheDialogIsShown() throws Exception {
		ExcelViewer viewer = open("Item,Days\nLate,-5\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.format_cells_number);
		Dialog dialog = latestDialog();
		// the category Date, its preset m/d/yy
		((Spinner) dialog.findViewById(R.id.numberformat_category_spinner)).setSelection(3);
		idle();
		((Spinner) dialog.findViewById(R.id.numberformat_presets_spinner)).setSelection(3);
		ok(dialog);
		assertEquals("-5", shown(table, 1, 1));
	}

	@Test
	public void aNegativeNumberShowsTheParenthesesOfItsFormatsNegativeSection() throws Exception {
		ExcelViewer viewer = open("Item,Cost\nRefund,-1234\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.format_cells_number);
		Dialog dialog = latestDialog();
		// the category Built-in, with the format typed into its field
		((Spinner) dialog.findViewById(R.id.numberformat_category_spinner)).setSelection(9);
		idle();
		((EditText) dialog.findViewById(R.id.excelcell_custom_numberformat)).setText("#,##0;(#,##0)");
		ok(dialog);
		assertEquals("(1,234)", shown(table, 1, 1));
	}

	@Test
	public void rowsAreInsertedAndDeleted() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nApple,2\nPear,3\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 0);
		tap(viewer, R.id.insert_row);
		assertEquals("Item,,Apple,Pear", column(table, 0, 4));
		table.selectAndNotify(2, 0);
		tap(viewer, R.id.delete);
		// the first entry of the Delete list deletes the selected rows
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		assertEquals("Item,,Pear,", column(table, 0, 4));
	}

	@Test
	public void aRangeIsSortedByTheColumnChosenInTheSortDialog() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nPear,3\nApple,2\nFig,5\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 0);
		table.getSelection().setRange(1, 0, 3, 1, 1, 0);
		tap(viewer, R.id.sort);
		Dialog dialog = latestDialog();
		assertTrue(dialog instanceof ColumnPickerDialog);
		ok(dialog);
		for (int i = 0; i < 50 && !"Apple".equals(shown(table, 1, 0)); i++)
			idle();
		assertEquals("Item,Apple,Fig,Pear", column(table, 0, 4));
		assertEquals("Qty,2,5,3", column(table, 1, 4));
	}
}

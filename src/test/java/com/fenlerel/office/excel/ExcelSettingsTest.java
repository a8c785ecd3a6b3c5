package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.latestDialog;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.TableView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The spreadsheet settings screen: its text import entry opens the import options; the separator
 * saved there is the one the viewer's next text import starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theSeparatorSavedInTheSettingsIsUsedByTheNextImport() throws Exception {
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ExcelSettings.class);
		ExcelSettings settings = Robolectric.buildActivity(ExcelSettings.class, intent).setup().visible().get();
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		shadowOf(list).performItemClick(0);
		idle();
		Dialog options = latestDialog();
		assertTrue(options instanceof TextImportDialog);
		((EditText) options.findViewById(R.id.csv_separator)).setText(";");
		((AlertDialog) options).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("saved", 1, shadowOf(settings).getResultCode());

		ExcelViewer viewer = openCsv(tmp.getRoot(), "semi.csv", "Item;Qty\nApple;2\n");
		TableView table = viewer.getTableView();
		assertEquals("Item", shown(table, 0, 0));
		assertEquals("2", shown(table, 1, 1));
	}
}

package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.latestDialog;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static com.fenlerel.office.excel.ExcelTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.office.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The spreadsheet's Settings: its text import entry opens the import options; the separator saved
 * there re-imports the opened text file. OK in the import options keeps the automatic encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theSeparatorSavedInTheSettingsReimportsTheOpenedTextFile() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "semi.csv", "Item;Qty\nApple;2\n");
		assertEquals("comma separated: one cell a line", "Item;Qty", shown(viewer.getTableView(), 0, 0));

		tap(viewer, R.id.menuSettings);
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ExcelSettings.class.getName(), started.intent.getComponent().getClassName());
		ExcelSettings settings = Robolectric.buildActivity(ExcelSettings.class, started.intent).setup().visible().get();
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(0);
		idle();
		Dialog options = latestDialog();
		assertTrue(options instanceof TextImportDialog);
		((EditText) options.findViewById(R.id.csv_separator)).setText(";");
		((AlertDialog) options).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		settings.onBackPressed();
		assertTrue(settings.isFinishing());

		shadowOf(viewer).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		for (int i = 0; i < 50 && !"Item".equals(shown(viewer.getTableView(), 0, 0)); i++)
			idle();
		assertEquals("Item", shown(viewer.getTableView(), 0, 0));
		assertEquals("2", shown(viewer.getTableView(), 1, 1));
	}

	@Test
	public void okInTheImportOptionsKeepsTheAutomaticEncoding() throws Exception {
		openCsv(tmp.getRoot(), "plain.csv", "Item,Qty\nApple,2\n");
		assertEquals("default", RuntimeEnvironment.getApplication()
				.getSharedPreferences("excel_settings", Context.MODE_PRIVATE).getString("charset", null));
	}
}

package com.fenlerel.office.excel;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.fenlerel.office.excel.tableView.TableView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A hardware keyboard in the spreadsheet: Ctrl+Z undoes the cell just typed (the Android 4.1
 * layer reports the Ctrl key that the viewer's shortcuts wait for).
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelKeyboardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ctrlZUndoesATypedCell() throws Exception {
		ExcelViewer viewer = ExcelTestSupport.openCsv(tmp.getRoot(), "in.csv", "Item,Qty\nApple,2\n");
		TableView table = viewer.getTableView();
		ExcelTestSupport.type(viewer, 1, 1, "7");
		assertEquals("7", table.getCellText(1, 1, true, false, false));

		KeyEvent ctrlZ = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0,
				KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
		viewer.dispatchKeyEvent(ctrlZ);
		viewer.dispatchKeyEvent(KeyEvent.changeAction(ctrlZ, KeyEvent.ACTION_UP));
		ExcelTestSupport.idle();
		assertEquals("the typed value is undone", "2", table.getCellText(1, 1, true, false, false));
	}
}

package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.menu;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.EditText;

import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.undoredo.UndoStack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The viewer's menus as a user meets them: every item that the options menu shows, tapped, opens a
 * dialog, starts a screen or changes the document or the view, and none throws; so does each button
 * of the toolbar and each entry of the menu's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelMenuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int files;

	private ExcelViewer fresh() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "sheet" + (files++) + ".csv", "Item,Qty\nApple,2\nPear,3\n");
		// a text wider than its column (Fit column widens it)
		ExcelTestSupport.type(viewer, 3, 0, "A text much wider than the column");
		viewer.getTableView().selectAndNotify(1, 0);
		idle();
		return viewer;
	}

	/** What a user sees of the document and the view. */
	private static String state(ExcelViewer viewer) {
		TableView table = viewer.getTableView();
		StringBuilder s = new StringBuilder();
		s.append(viewer._workBook.asf()).append(' ').append(viewer._workBook.bmh()).append(' ')
				.append(table.getZoom().scaleSize(1000)).append(' ').append(table.isFrozen()).append(' ')
				.append(viewer.isFullScreen()).append(' ').append(table.printMode).append(' ')
				.append(table.getSelection().top).append(',').append(table.getSelection().left).append(',')
				.append(table.getSelection().bottom).append(',').append(table.getSelection().right).append(' ')
				.append(table.isModified()).append(' ').append(viewer.getActiveSheetIndex()).append(' ')
				.append(table.getSheet() != null).append(' ').append(table.getRowInnerHeight(0)).append(' ')
				.append(System.identityHashCode(((UndoStack) ReflectionHelpers.getField(viewer._workBook, "undoStack")).peekUndo()))
				.append(' ').append(((ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 3; col++)
				s.append('|').append(shown(table, row, col));
		shownViews(viewer.getWindow().getDecorView(), s);
		return s.toString();
	}

	/** The views that the screen shows, with the text of the text fields (the formula bar's among them). */
	private static void shownViews(View view, StringBuilder s) {
		if (!view.isShown())
			return;
		s.append(' ').append(view.getClass().getSimpleName());
		if (view instanceof EditText)
			s.append('"').append(((EditText) view).getText()).append('"');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shownViews(((ViewGroup) view).getChildAt(i), s);
	}

	/** The items the menu shows, each with the submenu it is in (0 for the top level). */
	private static List<int[]> items(Menu menu) {
		List<int[]> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu() && item.isVisible()) {
				for (int j = 0; j < item.getSubMenu().size(); j++)
					ids.add(new int[] { item.getSubMenu().getItem(j).getItemId(), item.getItemId() });
			} else if (!item.hasSubMenu()) {
				ids.add(new int[] { item.getItemId(), 0 });
			}
		}
		return ids;
	}

	@Test
	public void everyItemTheMenuShowsDoesItsJob() throws Exception {
		ExcelViewer viewer = fresh();
		List<String> faults = new ArrayList<>();
		int tapped = 0;
		int group = 0;
		for (int[] entry : items(menu(viewer))) {
			int id = entry[0];
			// each submenu starts on a new document
			if (viewer.isFinishing() || entry[1] != group)
				viewer = fresh();
			group = entry[1];
			Menu menu = menu(viewer);
			MenuItem item = OptionsPanel.reach(menu, id);
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
			if (!item.isVisible() || !item.isEnabled())
				continue;
			// a cell selected, the other of two for each item (copy in one, paste in the other)
			viewer.getTableView().selectAndNotify(1 + tapped % 2, 0);
			idle();
			ShadowDialog.reset();
			ShadowToast.reset();
			shadowOf(viewer).getNextStartedActivity();
			String before = state(viewer);
			try {
				menu.performIdentifierAction(id, 0);
				idle();
				// the job's progress shows until it ends (Print then asks which printer)
				for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& (ShadowDialog.getLatestDialog() instanceof ProgressDialog
								|| ShadowDialog.getLatestDialog() instanceof PercentProgressDialog); i++)
					idle();
			} catch (Throwable t) {
				faults.add(name + ": " + t);
				viewer = fresh();
				continue;
			}
			tapped++;
			Dialog dialog = ShadowDialog.getLatestDialog();
			Intent started = shadowOf(viewer).getNextStartedActivity();
			boolean done = (dialog != null && dialog.isShowing()) || started != null || viewer.isFinishing()
					|| ShadowToast.getLatestToast() != null || !before.equals(state(viewer));
			// Recalculate: the values of a sheet that is up to date stay as they are
			if (!done && id != com.fenlerel.office.R.id.recalculate)
				faults.add(name + ": nothing happened");
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			idle();
		}
		assertEquals("", String.join("\n", faults));
		System.out.println("tapped " + tapped);
	}

	/** Whether the tap showed the user something: a dialog, a screen, a notice or a change of the document or view. */
	private static boolean done(ExcelViewer viewer, String before) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing()) || shadowOf(viewer).getNextStartedActivity() != null
				|| viewer.isFinishing() || ShadowToast.getLatestToast() != null || !before.equals(state(viewer));
	}

	@Test
	public void everyToolbarButtonAndListEntryDoesItsJob() throws Exception {
		ExcelViewer viewer = fresh();
		List<String> faults = new ArrayList<>();
		// the toolbar's buttons, as the toolbar shows them
		ViewGroup buttons = (ViewGroup) ((ViewGroup) viewer.findViewById(com.fenlerel.office.R.id.toolbar)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			if (button.getVisibility() != View.VISIBLE || !button.isEnabled())
				continue;
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(button.getId());
			viewer.getTableView().selectAndNotify(1, 0);
			idle();
			ShadowDialog.reset();
			ShadowToast.reset();
			shadowOf(viewer).getNextStartedActivity();
			String before = state(viewer);
			try {
				button.performClick();
				idle();
				// Merge cells on one cell and Zoom 100% at 100% leave the sheet as it is
				if (!done(viewer, before) && button.getId() != com.fenlerel.office.R.id.toolbarMergeCells
						&& button.getId() != com.fenlerel.office.R.id.toolbarZoomNormal)
					faults.add(name + ": nothing happened");
			} catch (Throwable t) {
				faults.add(name + ": " + t);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			idle();
		}
		// each entry of the menu's lists opens its dialog or does its job
		int[] lists = { com.fenlerel.office.R.id.format_cells, com.fenlerel.office.R.id.format_row,
				com.fenlerel.office.R.id.format_column, com.fenlerel.office.R.id.delete, com.fenlerel.office.R.id.zoom };
		for (int list : lists) {
			for (int entry = 0;; entry++) {
				if (viewer.isFinishing())
					viewer = fresh();
				viewer.getTableView().selectAndNotify(1, 0);
				idle();
				ExcelTestSupport.tap(viewer, list);
				android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
				if (entry >= dialog.getListView().getAdapter().getCount()) {
					dialog.dismiss();
					break;
				}
				String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(list) + " " + entry;
				ShadowToast.reset();
				shadowOf(viewer).getNextStartedActivity();
				String before = state(viewer);
				try {
					shadowOf(dialog).clickOnItem(entry);
					idle();
					if (!done(viewer, before))
						faults.add(name + ": nothing happened");
				} catch (Throwable t) {
					faults.add(name + ": " + t);
				}
				Dialog shown = ShadowDialog.getLatestDialog();
				if (shown != null && shown.isShowing())
					shown.dismiss();
				idle();
			}
		}
		assertEquals("", String.join("\n", faults));
	}
}

package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.menu;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.Checkable;
import android.widget.EditText;

import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.office.excel.tableView.TableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer's menus as a user meets them: every item that the options menu shows, tapped, opens a
 * dialog, starts a screen or changes what the screen shows, and none throws or shows the error
 * report; so does each button of the toolbar and each entry of the menu's lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelMenuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int files;

	private ExcelViewer fresh() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "sheet" + (files++) + ".csv", "Item,Qty\nApple,2\nPear,3\n");
		// a text wider than its column (Fit column widens it)
		ExcelTestSupport.type(viewer, 3, 0, "A text much wider than the column");
		// the names aligned right (Clear formats takes it off)
		viewer.getTableView().selectAndNotify(1, 0);
		viewer.getTableView().getSelection().setRange(1, 0, 2, 0, 1, 0);
		viewer.findViewById(com.fenlerel.office.R.id.toolbarAlignRight).performClick();
		viewer.getTableView().selectAndNotify(1, 0);
		idle();
		return viewer;
	}

	/** What a user sees of the document and the view: the table as drawn among it. */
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
				.append(((ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
		if (table.getWidth() > 0 && table.getHeight() > 0) {
			Bitmap drawn = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
			table.draw(new Canvas(drawn));
			int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
			drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
			s.append(" drawn ").append(Arrays.hashCode(pixels));
		}
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 3; col++)
				s.append('|').append(shown(table, row, col));
		shownViews(viewer.getWindow().getDecorView(), s);
		return s.toString();
	}

	/**
	 * The views that the screen shows, whether each is enabled and checked (the toolbar's Undo, its
	 * toggles), with the text of the text fields (the formula bar's among them).
	 */
	private static void shownViews(View view, StringBuilder s) {
		if (!view.isShown())
			return;
		s.append(' ').append(view.getClass().getSimpleName()).append(view.isEnabled() ? "" : "-disabled");
		if (view instanceof Checkable)
			s.append(((Checkable) view).isChecked() ? "+checked" : "");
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
			String fault = fault(viewer, before);
			// Recalculate: the values of a sheet that is up to date stay as they are, and it shows
			// nothing else (it is only checked for no error report)
			if (fault != null && !(id == com.fenlerel.office.R.id.recalculate && fault.equals(NOTHING)))
				faults.add(name + ": " + fault);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			idle();
		}
		assertEquals("", String.join("\n", faults));
		assertEquals("the items tapped", 49, tapped);
	}

	private static final String NOTHING = "nothing happened";

	/**
	 * What is wrong with what the tap showed the user, or null: it must show a dialog, a screen, a
	 * notice or a change of the document or view, and not the error report (ErrorDialogs' dialog
	 * or screen) that a job that fails shows.
	 */
	private static String fault(ExcelViewer viewer, String before) {
		Intent started = shadowOf(viewer).getNextStartedActivity();
		if (started != null && started.getComponent() != null
				&& ErrorActivity.class.getName().equals(started.getComponent().getClassName()))
			return "the error screen: " + started.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable");
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && viewer.getString(com.fenlerel.office.R.string.error_title)
					.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
				return "the error report: " + shadowOf((AlertDialog) shown).getMessage();
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean done = (dialog != null && dialog.isShowing()) || started != null || viewer.isFinishing()
				|| ShadowToast.getLatestToast() != null || !before.equals(state(viewer));
		return done ? null : NOTHING;
	}

	@Test
	public void everyToolbarButtonAndListEntryDoesItsJob() throws Exception {
		ExcelViewer viewer = fresh();
		List<String> faults = new ArrayList<>();
		int tapped = 0;
		// the toolbar's buttons, as the toolbar shows them
		ViewGroup buttons = (ViewGroup) ((ViewGroup) viewer.findViewById(com.fenlerel.office.R.id.toolbar)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			if (button.getVisibility() != View.VISIBLE || !button.isEnabled())
				continue;
			tapped++;
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(button.getId());
			// a name and its number: the number formats show on the number, Merge cells merges them
			// (those of the next row, so the number stays shown for the buttons after it)
			int row = button.getId() == com.fenlerel.office.R.id.toolbarMergeCells ? 2 : 1;
			viewer.getTableView().selectAndNotify(row, 1);
			viewer.getTableView().getSelection().setRange(row, 0, row, 1, row, 1);
			idle();
			// Zoom 100% after Zoom 150% (the menu's zoom list)
			if (button.getId() == com.fenlerel.office.R.id.toolbarZoomNormal) {
				ExcelTestSupport.tap(viewer, com.fenlerel.office.R.id.zoom);
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
				idle();
			}
			ShadowDialog.reset();
			ShadowToast.reset();
			shadowOf(viewer).getNextStartedActivity();
			String before = state(viewer);
			try {
				button.performClick();
				idle();
				String fault = fault(viewer, before);
				if (fault != null)
					faults.add(name + ": " + fault);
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
			// each list starts on a new document (the rows and columns lists hide the cell)
			for (int entry = 0;; entry++) {
				if (viewer.isFinishing() || entry == 0)
					viewer = fresh();
				viewer.getTableView().selectAndNotify(1, 0);
				idle();
				// Delete's last entry deletes the cell's comment: the cell gets one first
				if (list == com.fenlerel.office.R.id.delete && entry == 3) {
					ExcelTestSupport.tap(viewer, com.fenlerel.office.R.id.insert_comment);
					AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
					((EditText) comment.findViewById(com.fenlerel.office.R.id.cell_text_view)).setText("A comment");
					comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					idle();
				}
				ExcelTestSupport.tap(viewer, list);
				android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
				if (entry >= dialog.getListView().getAdapter().getCount()) {
					dialog.dismiss();
					break;
				}
				String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(list) + " " + entry;
				tapped++;
				ShadowDialog.reset();
				ShadowToast.reset();
				shadowOf(viewer).getNextStartedActivity();
				String before = state(viewer);
				try {
					shadowOf(dialog).clickOnItem(entry);
					idle();
					String fault = fault(viewer, before);
					if (fault != null)
						faults.add(name + ": " + fault);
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
		assertEquals("the buttons and entries tapped", 35, tapped);
	}
}

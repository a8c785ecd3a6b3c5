package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.R;
import com.fenlerel.office.ui.InsertShapePreview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Preset shapes in the word processor: the editor's Insert shape gallery draws every cell in its
 * outline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetShapeGeometryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private static WordEditor open(File file, String type) throws InterruptedException {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		return editor;
	}

	private static void collect(View view, List<InsertShapePreview> cells) {
		if (view instanceof InsertShapePreview)
			cells.add((InsertShapePreview) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), cells);
	}

	@Test
	public void galleryCellsAreDrawnInTheirOutlines() throws Exception {
		File file = tmp.newFile("shape.rtf");
		Files.write(file.toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs24 Box.\\par}"
				.getBytes(StandardCharsets.US_ASCII));
		WordEditor editor = open(file, "text/rtf");
		MenuBuilder menu = new MenuBuilder(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		MenuItem insert = menu.findItem(R.id.menu_insert_shape);
		assertTrue(insert.isVisible() && insert.isEnabled());
		editor.onOptionsItemSelected(insert);
		idle();
		Dialog gallery = ShadowDialog.getLatestDialog();
		assertTrue("the gallery shows: " + gallery, gallery instanceof ShapeGalleryDialog && gallery.isShowing());

		List<InsertShapePreview> cells = new ArrayList<>();
		collect(gallery.getWindow().getDecorView(), cells);
		assertEquals(4 + 32 + 27 + 28 + 11 + 16, cells.size());
		for (InsertShapePreview cell : cells) {
			Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
			cell.draw(new Canvas(bitmap));
			// the outline is opaque grey over the cell's see-through background
			int outline = 0;
			for (int x = 0; x < bitmap.getWidth(); x++)
				for (int y = 0; y < bitmap.getHeight(); y++)
					if (Color.alpha(bitmap.getPixel(x, y)) > 200)
						outline++;
			assertTrue(cell.getShapeData() + " is drawn in its outline: " + outline, outline > 40);
		}
	}
}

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
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.R;
import com.fenlerel.office.ui.InsertShapePreview;
import com.fenlerel.office.word.convert.doc.escher.document.EscherShapeConverter;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDgContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDggContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFSP;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpgrContainer;
import com.fenlerel.office.word.convert.doc.model.EscherRecordHolder;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.doc.model.TextboxInfo;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.view.shape.ShapeFormulaEvaluator;

import java.io.File;
import java.util.HashMap;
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
 * outline, and a .doc's preset shape is imported with the preset's geometry.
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

	/** The share of the rectangle's pixels that the drawn shape covers. */
	private static float share(Bitmap bitmap, int left, int top, int right, int bottom) {
		int set = 0;
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 128)
					set++;
		return set / (float) ((right - left) * (bottom - top));
	}

	/**
	 * The drawing of a .doc whose one shape is a five-pointed star (binary shape number 12, no
	 * geometry of its own), as the .doc import reads it: the star comes with the preset's outline,
	 * whose points, evaluated through its formulas, draw a star.
	 */
	@Test
	public void aDocPresetShapeImportsWithItsGeometry() throws Exception {
		OfficeArtSpContainer group = new OfficeArtSpContainer();
		group.addChildRecord(new OfficeArtFSP(1024, 0, 0x0005));
		OfficeArtSpContainer star = new OfficeArtSpContainer();
		star.addChildRecord(new OfficeArtFSP(1025, 12, 0x0A00));
		star.addChildRecord(new OfficeArtFOPT());
		OfficeArtSpgrContainer tree = new OfficeArtSpgrContainer();
		tree.addChildRecord(group);
		tree.addChildRecord(star);
		OfficeArtDgContainer drawing = new OfficeArtDgContainer();
		drawing.addChildRecord(tree);
		EscherRecordHolder records = new EscherRecordHolder(new OfficeArtDggContainer(),
				new OfficeArtDgContainer[] {drawing, null});
		SPA anchor = new SPA();
		anchor.setShapeId(1025);
		anchor.setLeft(0);
		anchor.setTop(0);
		anchor.setRight(1440);
		anchor.setBottom(1440);

		Element element = new EscherShapeConverter(records, null)
				.convert(0, anchor, new HashMap<TextboxInfo, Integer>(), null);
		assertTrue("the star is imported: " + element, element instanceof Shape);
		Shape shape = (Shape) element;
		ArrayProperty<PathCommand> path = (ArrayProperty<PathCommand>) shape.getProperty(GraphicsProperties.pathList);
		assertNotNull("with the preset's outline", path);

		// the outline in its 21600 space, drawn filled into a 216 pixel square
		ShapeFormulaEvaluator formulas = new ShapeFormulaEvaluator(shape, null, null);
		Path outline = new Path();
		int points = 0;
		for (int i = 0; i < path.size(); i++) {
			PathCommand command = path.getElement(i);
			float[] xy = formulas.getCommandValues(command);
			if (command.getInstruction() == 0) {
				outline.moveTo(xy[0] / 100, xy[1] / 100);
				points++;
			} else if (command.getInstruction() == 1) {
				outline.lineTo(xy[0] / 100, xy[1] / 100);
				points++;
			} else if (command.getInstruction() == 3) {
				outline.close();
			}
		}
		assertEquals("ten corners", 10, points);
		Bitmap bitmap = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888);
		Paint fill = new Paint();
		fill.setColor(Color.BLACK);
		new Canvas(bitmap).drawPath(outline, fill);
		assertTrue("the top tip", share(bitmap, 104, 0, 112, 10) > 0.3f);
		assertTrue("no top corners", share(bitmap, 0, 0, 40, 40) + share(bitmap, 176, 0, 216, 40) == 0);
		assertTrue("a gap between the legs", share(bitmap, 100, 200, 116, 216) == 0);
		assertTrue("the middle is filled", share(bitmap, 88, 98, 128, 138) > 0.95f);
		assertTrue("well under the square", share(bitmap, 0, 0, 216, 216) < 0.5f);
	}
}

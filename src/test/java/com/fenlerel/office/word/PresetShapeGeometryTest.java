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

import android.view.Menu;
import android.view.MenuItem;
import com.fenlerel.office.R;
import com.fenlerel.office.ui.InsertShapePreview;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.OptionsPanel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
 * outline, and a .doc's preset shape is imported with the preset's geometry and drawn as that shape.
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
		Menu menu = OptionsPanel.open(editor);
		MenuItem insert = menu.findItem(R.id.menu_insert_shape);
		assertTrue(insert.isVisible() && insert.isEnabled());
		menu.performIdentifierAction(R.id.menu_insert_shape, 0);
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

	/** The blue pixels of the page as the editor view draws it. */
	private static int blue(WordEditor editor) {
		WordEditorView view = editor.getEditorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int blue = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == Color.BLUE)
					blue++;
		return blue;
	}

	/**
	 * A .doc whose one shape is a five-pointed star (binary shape number 12, no geometry of its
	 * own), opened as the file browser sends it: the star comes with the preset's outline, and the
	 * page draws it. The .doc is a blue square of a .docx saved as .doc through Save as,
	 * with its shape record's number changed from rectangle (1) to star (12).
	 */
	@Test
	public void aDocPresetShapeImportsWithItsGeometry() throws Exception {
		File docx = tmp.newFile("square.docx");
		Files.write(docx.toPath(), WordEditorOpenTest.docx("<w:p><w:r><w:pict><v:rect xmlns:v=\"urn:schemas-microsoft-com:vml\""
				+ " style=\"position:absolute;left:0;top:0;width:144pt;height:144pt\" fillcolor=\"#0000ff\" stroked=\"f\"/>"
				+ "</w:pict></w:r></w:p>"));
		File square = WordEditorScreen.saveAs(open(docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
				1, new File(tmp.getRoot(), "square.doc"));
		byte[] bytes = Files.readAllBytes(square.toPath());
		// the square's OfficeArtFSP header: version 2 and shape number 1, record type 0xF00A, 8 bytes
		byte[] header = {0x12, 0x00, 0x0a, (byte) 0xf0, 0x08, 0x00, 0x00, 0x00};
		int fsp = -1;
		for (int i = 0; fsp < 0 && i + header.length <= bytes.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + header.length), header))
				fsp = i;
		assertTrue("the square is saved as a rectangle", fsp >= 0);
		bytes[fsp] = (byte) 0xc2;
		File star = tmp.newFile("star.doc");
		Files.write(star.toPath(), bytes);

		WordEditor editor = open(star, "application/msword");
		assertEquals("the star is imported", 1, editor.document.getGraphics().size());
		Shape shape = ((VectorGraphic) editor.document.getGraphic(0)).getShape();
		ArrayProperty<PathCommand> path = (ArrayProperty<PathCommand>) shape.getProperty(GraphicsProperties.pathList);
		assertNotNull("the star has the preset's outline", path);
		int corners = 0;
		for (int i = 0; i < path.size(); i++)
			if (path.getElement(i).getInstruction() <= 1)
				corners++;
		assertEquals("ten corners", 10, corners);

		int starBlue = blue(editor);
		// a copy: the launcher hands the file that an editor holds back to that editor
		File copy = new File(tmp.getRoot(), "copy.doc");
		Files.copy(square.toPath(), copy.toPath());
		int squareBlue = blue(open(copy, "application/msword"));
		assertTrue("the square is drawn: " + squareBlue, squareBlue > 1000);
		assertTrue("the star is drawn in its outline: " + starBlue + " of the square's " + squareBlue,
				starBlue > squareBlue / 5 && starBlue < squareBlue / 2);
	}
}

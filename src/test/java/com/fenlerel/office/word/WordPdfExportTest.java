package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenlerel.TempFiles;
import com.fenlerel.gcp.ui.PrintActivity;
import com.fenlerel.office.R;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * W8 from the editor's menu: a two-page document exports to a PDF of two pages of the page size,
 * its text, in a font the device lacks, in the platform's default family, as on the screen, and a
 * run in Times New Roman in the serif family, when no font pack is installed (the program embeds
 * font files it has); with the font pack, which the layout measures with too, the lines wrap
 * within the margins; printing exports the PDF and offers it to the print targets. Native
 * graphics: the layout measures text with real font metrics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordPdfExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/**
	 * The font pack as the fonts app installs it, with one font file: Tahoma (a font no other
	 * test lays out, as the program keeps the fonts it loaded for the whole process).
	 */
	private static void installFontPack() throws Exception {
		PackageInfo pack = new PackageInfo();
		pack.packageName = "com.fenlerel.fonts";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
		File dir = FontManager.getFontDir(RuntimeEnvironment.getApplication());
		dir.mkdirs();
		try (InputStream font = WordPdfExportTest.class.getClassLoader().getResourceAsStream("fonts/Roboto-Regular.ttf")) {
			assertNotNull("a font on the class path", font);
			Files.copy(font, new File(dir, "tahoma.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * A paragraph that wraps over several lines, with "fi" in its words and an italic word in the
	 * middle of a line.
	 */
	private static final String WRAPPED = "The office files fit the final figures first; "
			+ "fifty fine fields of profit fill {\\i the} financial file, and we find it difficult to fit "
			+ "them in, so the staff files them in the filing office by the fifth of the month.";

	/**
	 * The editor that the launcher starts for a two-page A4 .rtf in this font (margins of one inch),
	 * its text loaded.
	 */
	private WordEditor open(String font) throws Exception {
		return open(font, font);
	}

	/** The same, with a run of the first line ("Another run.") in runFont. */
	private WordEditor open(String font, String runFont) throws Exception {
		File rtf = tmp.newFile("twopages.rtf");
		Files.write(rtf.toPath(), ("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 " + font + ";}{\\f1 " + runFont + ";}}\\paperw11906\\paperh16838"
				+ "\\margl1440\\margr1440\\f0\\fs24 First page text. {\\f1 Another run.}\\par " + WRAPPED
				+ "\\par\\page Second page text.\\par}").getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(rtf), "text/rtf");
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
		assertNotNull("the editor has a document", editor.document);
		idle();
		return editor;
	}

	/** Waits until the file is written and the editor has closed its progress. */
	private static void waitFor(File pdf) throws Exception {
		for (int i = 0; i < 100 && !(pdf.exists() && pdf.length() > 0); i++)
			idle();
		idle();
	}

	/**
	 * The first page's text is drawn in font files embedded: the text in a font the device lacks
	 * in the platform's default family, which the screen draws it in, the run in Times New Roman in
	 * the serif family (the system's DroidSans and DroidSerif are DejaVu Sans and Serif).
	 */
	private static void assertFonts(PDDocument doc) throws Exception {
		Map<String, String> fonts = new HashMap<>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				assertNotNull("the font file is embedded", text.getFont().getFontDescriptor().getFontFile2());
				fonts.putIfAbsent(text.getUnicode(), text.getFont().getName());
			}
		};
		stripper.setEndPage(1);
		stripper.getText(doc);
		assertEquals("First", "DejaVuSans", fonts.get("F"));
		assertEquals("Another run.", "DejaVuSerif", fonts.get("A"));
	}

	private static void assertTwoA4Pages(File pdf, boolean withText) throws Exception {
		assertTrue(pdf + " written", pdf.exists());
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
			for (PDPage page : doc.getPages()) {
				// A4 (11906 x 16838 twips) in points
				assertEquals(595.3f, page.getMediaBox().getWidth(), 1f);
				assertEquals(841.9f, page.getMediaBox().getHeight(), 1f);
			}
			if (withText) {
				PDFTextStripper text = new PDFTextStripper();
				text.setStartPage(2);
				String second = text.getText(doc);
				text.setStartPage(1);
				text.setEndPage(1);
				String first = text.getText(doc);
				assertTrue(first, first.contains("First page text. Another run."));
				assertTrue(second, second.contains("Second page text."));
				assertTrue(second, !second.contains("First page"));
				assertFonts(doc);
			}
		}
	}

	/** Export to PDF from the menu, into the file that the PDF browser hands back. */
	private File export(WordEditor editor) throws Exception {
		WordEditorScreen.menu(editor, R.id.menu_export_pdf);
		// the PDF browser picks the file to write
		ShadowActivity.IntentForResult browser = shadowOf(editor).getNextStartedActivityForResult();
		assertNotNull("export asks for the file", browser);
		File pdf = new File(tmp.getRoot(), "exported.pdf");
		shadowOf(editor).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		waitFor(pdf);
		return pdf;
	}

	@Test
	public void exportWritesEachPageWithItsText() throws Exception {
		assertTwoA4Pages(export(open("Liberation Serif", "Times New Roman")), true);
	}

	@Test
	public void exportInThePackFontWrapsWithinTheMargins() throws Exception {
		installFontPack();
		assertWrappedWithinMargins(export(open("Tahoma")));
	}

	/** Small capitals with an ß keep every letter: the last one of the run is drawn too. */
	@Test
	public void smallCapsWithASharpSKeepTheirLastLetter() throws Exception {
		File rtf = tmp.newFile("scaps.rtf");
		Files.write(rtf.toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs24 {\\scaps Stra\\'dfe xyz}\\par}"
				.getBytes(StandardCharsets.US_ASCII));
		try (PDDocument doc = Loader.loadPDF(export(WordEditorScreen.open(rtf, "text/rtf")))) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text, text.contains("STRA\u00dfE XYZ"));
		}
	}

	/**
	 * The first page's paragraph comes out on several lines, each ending within the right margin
	 * (one inch from the page's edge), its words in order, each "fi" as an f and an i, and no
	 * glyph over the one before it.
	 */
	private static void assertWrappedWithinMargins(File pdf) throws Exception {
		List<TextPosition> glyphs = new ArrayList<>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) throws IOException {
				glyphs.addAll(positions);
				super.writeString(text, positions);
			}
		};
		stripper.setStartPage(1);
		stripper.setEndPage(1);
		String text;
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			text = stripper.getText(doc);
			float right = doc.getPage(0).getMediaBox().getWidth() - 72;
			StringBuilder letters = new StringBuilder();
			Set<Float> lines = new HashSet<>();
			for (int i = 0; i < glyphs.size(); i++) {
				TextPosition glyph = glyphs.get(i);
				letters.append(glyph.getUnicode().trim());
				lines.add(glyph.getY());
				// a space that ends a line may hang past the margin
				assertTrue("'" + glyph.getUnicode() + "' ends at " + (glyph.getX() + glyph.getWidth()) + " past " + right,
						glyph.getUnicode().trim().isEmpty() || glyph.getX() + glyph.getWidth() <= right + 1);
				TextPosition before = i > 0 ? glyphs.get(i - 1) : null;
				if (before != null && before.getY() == glyph.getY())
					assertTrue("'" + glyph.getUnicode() + "' at " + glyph.getX() + " overlaps the '" + before.getUnicode()
							+ "' before it, which ends at " + (before.getX() + before.getWidth()),
							glyph.getX() >= before.getX() + before.getWidth() - 0.5f);
			}
			assertTrue(lines.size() + " lines", lines.size() >= 3);
			assertTrue(letters.toString(), letters.toString().contains("Theofficefilesfitthefinalfiguresfirst"));
		}
		assertTrue(text, text.replaceAll("\\s+", " ").contains("The office files fit the final figures first;"));
	}

	/** An export whose file cannot be written ends as failed, and the editor says so. */
	@Test
	public void anUnwritableDestinationIsReportedAsFailed() throws Exception {
		WordEditor editor = open("Arial");
		WordEditorScreen.menu(editor, R.id.menu_export_pdf);
		ShadowActivity.IntentForResult browser = shadowOf(editor).getNextStartedActivityForResult();
		File pdf = new File(tmp.newFile("not-a-folder"), "exported.pdf");
		shadowOf(editor).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		String toast = null;
		for (int i = 0; i < 100 && toast == null; i++) {
			idle();
			toast = ShadowToast.getTextOfLatestToast();
		}
		assertEquals(editor.getString(R.string.pdf_export_failed), toast);
		assertFalse(pdf.exists());
	}

	/**
	 * An export that cannot make its temporary file (the app's temporary folder cannot be
	 * written) ends as failed, and the editor says so.
	 */
	@Test
	public void anUnwritableTemporaryFolderIsReportedAsFailed() throws Exception {
		WordEditor editor = open("Arial");
		File temp = TempFiles.createTempFile(editor, "probe", ".tmp").getParentFile();
		FileUtils.deleteRecursive(temp);
		assertTrue(temp.createNewFile()); // a file where the folder should be
		try {
			WordEditorScreen.menu(editor, R.id.menu_export_pdf);
			ShadowActivity.IntentForResult browser = shadowOf(editor).getNextStartedActivityForResult();
			File pdf = new File(tmp.getRoot(), "exported.pdf");
			shadowOf(editor).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
			String toast = null;
			for (int i = 0; i < 100 && toast == null; i++) {
				idle();
				toast = ShadowToast.getTextOfLatestToast();
			}
			assertEquals("the export says it failed", editor.getString(R.string.pdf_export_failed), toast);
			assertFalse(pdf.exists());
		} finally {
			temp.delete();
		}
	}

	/** Print exports the PDF, offers the print targets and hands the PDF to the one chosen. */
	@Test
	public void printOffersTheExportedPdfToThePrintTargets() throws Exception {
		WordEditor editor = open("Arial");
		WordEditorScreen.menu(editor, R.id.menu_print);
		ListView targets = null;
		for (int i = 0; i < 100 && targets == null; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				targets = findList(dialog.getWindow().getDecorView());
		}
		assertNotNull("the print targets are offered", targets);
		// the last row leads to the print screen
		targets.performItemClick(null, targets.getCount() - 1, 0);
		Intent print = shadowOf(editor).getNextStartedActivity();
		assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
		assertTwoA4Pages(new File(print.getData().getPath()), false);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}
}

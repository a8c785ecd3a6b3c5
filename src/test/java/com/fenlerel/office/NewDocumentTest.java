package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.ActivityClasses;
import com.fenlerel.office.powerpoint.SlideViewV2;
import com.fenlerel.office.word.WordEditorView;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S6: New document on the Home screen, and a template on the Templates screen, start the editor's
 * launcher with the new-document action; the launcher claims a temp folder and starts the editor.
 * Runs for each editor in the build (word processor, spreadsheet, presentation).
 */
@RunWith(RobolectricTestRunner.class)
public class NewDocumentTest {

	private static final String NEW_DOCUMENT = "com.fenlerel.office.Intent.NEW_DOCUMENT";
	private static final int[] LABELS = { R.string.new_document, R.string.new_spreadsheet, R.string.new_presentation };
	private static final String[] EXTENSIONS = { "doc", "xls", "ppt" };
	private static final String[] EDITORS = { "com.fenlerel.office.word.WordEditor",
			"com.fenlerel.office.excel.ExcelViewer", "com.fenlerel.office.powerpoint.PowerPointViewer" };

	private static Intent opened(String uri, String name) {
		FileBrowser browser = start(new Intent(Intent.ACTION_MAIN, Uri.parse(uri)));
		click(browser, name);
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertNotNull(name + " starts an activity", started);
		return started;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newDocumentAndTemplateStartTheEditor() throws Exception {
		int editors = 0;
		int templatesOpened = 0;
		for (int type = 0; type < 3; type++) {
			Class<? extends Activity> launcherClass = (Class<? extends Activity>) ActivityClasses.getNewDocumentActivity(type);
			if (launcherClass == null)
				continue;
			editors++;
			Intent started = opened("new://", RuntimeEnvironment.getApplication().getString(LABELS[type]));
			assertEquals(NEW_DOCUMENT, started.getAction());
			assertEquals(launcherClass.getName(), started.getComponent().getClassName());
			Activity launcher = Robolectric.buildActivity(launcherClass, started).setup().get();
			Intent editor = shadowOf(launcher).getNextStartedActivity();
			assertEquals(EDITORS[type], editor.getComponent().getClassName());
			assertEquals(NEW_DOCUMENT, editor.getAction());
			assertTrue(new File(editor.getStringExtra("com.fenlerel.office.TEMP_PATH")).isDirectory());

			// a template of the same type on the Templates screen, if the build ships one
			FileBrowser templates = start(new Intent(Intent.ACTION_MAIN, Uri.parse("templates://")));
			for (FileBrowser.FileItem item : templates.itemArray) {
				if (EXTENSIONS[type].equals(item.file.getSubtitle())) {
					Intent fromTemplate = opened("templates://", item.file.getFileName());
					assertEquals(NEW_DOCUMENT, fromTemplate.getAction());
					assertEquals(launcherClass.getName(), fromTemplate.getComponent().getClassName());
					// the template is an asset of the program
					String asset = fromTemplate.getData().toString().substring("assets://".length());
					RuntimeEnvironment.getApplication().getAssets().open(asset).close();
					templatesOpened++;
					break;
				}
			}
		}
		Assume.assumeTrue("no editor in the build", editors > 0);
		assertTrue("a template of an editor in the build is listed", templatesOpened > 0);
	}

	/** The editor that the launcher of the intent starts, once it shows what it has opened (up to 10 s). */
	@SuppressWarnings("unchecked")
	private static Activity editor(Intent started, java.util.function.Predicate<Activity> opened) throws Exception {
		Activity launcher = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		Intent editorIntent = shadowOf(launcher).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(editorIntent.getComponent().getClassName()), editorIntent).setup().get();
		for (int i = 0; i < 100 && !opened.test(editor); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the editor stays open", editor.isFinishing());
		org.junit.Assert.assertNull("no error screen", shadowOf(editor).getNextStartedActivity());
		return editor;
	}

	private static int slides(Activity editor) {
		return ((SlideViewV2) editor.findViewById(R.id.slide_view)).getPageCount();
	}

	private static String text(Activity editor) {
		WordEditorView view = (WordEditorView) editor.findViewById(R.id.word_editor_view);
		return view.getTextDocument() == null ? "" : view.getTextDocument().getText(0, view.getTextDocument().getLength()).toString();
	}

	/**
	 * New presentation, on to the editor: it opens the program's empty presentation and adds a
	 * title slide (from its title master) and a slide (from its slide master); the blank
	 * presentation template on the Templates screen gets them after its own slide.
	 */
	@Test
	public void newPresentationOpensWithATitleSlideAndASlide() throws Exception {
		Assume.assumeNotNull(ActivityClasses.getNewDocumentActivity(2));
		Activity editor = editor(opened("new://", RuntimeEnvironment.getApplication().getString(R.string.new_presentation)),
				e -> slides(e) >= 2);
		assertEquals(2, slides(editor));
		assertTrue(editor.findViewById(R.id.slide_view).isShown());

		String name = null;
		for (FileBrowser.FileItem item : start(new Intent(Intent.ACTION_MAIN, Uri.parse("templates://"))).itemArray)
			if ("ppt".equals(item.file.getSubtitle()))
				name = item.file.getFileName();
		// the template's slide, then the title slide and the slide
		editor = editor(opened("templates://", name), e -> slides(e) >= 3);
		assertEquals(3, slides(editor));
		assertTrue(editor.findViewById(R.id.slide_view).isShown());
	}

	/** New document (word processor), on to the editor: it makes an empty document and lays it out. */
	@Test
	public void newWordDocumentOpensInTheEditor() throws Exception {
		Activity editor = editor(opened("new://", RuntimeEnvironment.getApplication().getString(R.string.new_document)),
				e -> !text(e).isEmpty());
		assertTrue(((com.fenlerel.office.ui.FileOpenActivity) editor).isNewDocument());
		assertTrue(editor.findViewById(R.id.word_editor_view).isShown());
		// the document holds its one paragraph mark only
		assertEquals("an empty document", "\n", text(editor));
	}

	/**
	 * The blank word template on the Templates screen, on to the editor: it opens the template
	 * (the program's own .doc) as a new, empty document.
	 */
	@Test
	public void theBlankWordTemplateOpensAnEmptyDocumentInTheEditor() throws Exception {
		FileBrowser templates = start(new Intent(Intent.ACTION_MAIN, Uri.parse("templates://")));
		String name = null;
		for (FileBrowser.FileItem item : templates.itemArray)
			if ("doc".equals(item.file.getSubtitle()))
				name = item.file.getFileName();
		assertEquals("Blank document", name);
		Activity editor = editor(opened("templates://", name), e -> !text(e).isEmpty());
		assertEquals("com.fenlerel.office.word.WordEditor", editor.getClass().getName());
		assertTrue(((com.fenlerel.office.ui.FileOpenActivity) editor).isNewDocument());
		// the document holds its one paragraph mark only
		assertEquals("an empty document", "\n", text(editor));
	}
}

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

	/**
	 * New presentation, on to the editor: it opens the program's empty presentation and adds a
	 * title slide (from its title master) and a slide (from its slide master).
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void newPresentationOpensWithATitleSlideAndASlide() throws Exception {
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) ActivityClasses.getNewDocumentActivity(2);
		Assume.assumeNotNull(launcherClass);
		Intent started = opened("new://", RuntimeEnvironment.getApplication().getString(R.string.new_presentation));
		Activity launcher = Robolectric.buildActivity(launcherClass, started).setup().get();
		Intent editorIntent = shadowOf(launcher).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(editorIntent.getComponent().getClassName()), editorIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the editor stays open", editor.isFinishing());
		assertEquals(2, ((SlideViewV2) editor.findViewById(R.id.slide_view)).getPageCount());
	}

	/** New document (word processor), on to the editor: it makes an empty document and lays it out. */
	@Test
	@SuppressWarnings("unchecked")
	public void newWordDocumentOpensInTheEditor() throws Exception {
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) ActivityClasses.getNewDocumentActivity(0);
		Intent started = opened("new://", RuntimeEnvironment.getApplication().getString(R.string.new_document));
		Activity launcher = Robolectric.buildActivity(launcherClass, started).setup().get();
		Intent editorIntent = shadowOf(launcher).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(editorIntent.getComponent().getClassName()), editorIntent).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the editor stays open", editor.isFinishing());
		assertTrue(((com.fenlerel.office.ui.FileOpenActivity) editor).isNewDocument());
		org.junit.Assert.assertNull("no error screen", shadowOf(editor).getNextStartedActivity());
	}

	/**
	 * The blank word template on the Templates screen, on to the editor: it opens the template
	 * (the program's own .doc) as a new, empty document.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void theBlankWordTemplateOpensAnEmptyDocumentInTheEditor() throws Exception {
		FileBrowser templates = start(new Intent(Intent.ACTION_MAIN, Uri.parse("templates://")));
		String name = null;
		for (FileBrowser.FileItem item : templates.itemArray)
			if ("doc".equals(item.file.getSubtitle()))
				name = item.file.getFileName();
		assertEquals("Blank document", name);
		Intent started = opened("templates://", name);
		Activity launcher = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		Intent editorIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.fenlerel.office.word.WordEditor", editorIntent.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(editorIntent.getComponent().getClassName()), editorIntent).setup().get();
		WordEditorView view = (WordEditorView) editor.findViewById(R.id.word_editor_view);
		for (int i = 0; i < 50 && (view.getTextDocument() == null || view.getTextDocument().getLength() == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the editor stays open", editor.isFinishing());
		assertTrue(((com.fenlerel.office.ui.FileOpenActivity) editor).isNewDocument());
		// the document holds its one paragraph mark only
		assertEquals("an empty document", "\n", view.getTextDocument().getText(0, view.getTextDocument().getLength()).toString());
	}
}

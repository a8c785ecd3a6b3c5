package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileClipboardTest {

	@Test
	public void cutItemsSurviveInPreferencesAndClearEmptiesThem() {
		FileClipboard clip = new FileClipboard(RuntimeEnvironment.getApplication());
		assertTrue(clip.isEmpty());
		clip.resetItems();
		clip.addItem("file:///sdcard/a.doc");
		clip.addItem("file:///sdcard/b.xls");
		clip.setBaseUri("file:///sdcard/");
		clip.setCut(true);
		clip.saveItems();

		FileClipboard again = new FileClipboard(RuntimeEnvironment.getApplication());
		assertFalse(again.isEmpty());
		assertTrue(again.isCut());
		assertEquals("file:///sdcard/", again.getBaseUri());
		assertEquals(new HashSet<>(Arrays.asList("file:///sdcard/a.doc", "file:///sdcard/b.xls")),
				new HashSet<>(again.loadItems()));

		again.clear();
		assertTrue(clip.isEmpty());
		assertFalse(clip.isCut());
	}
}

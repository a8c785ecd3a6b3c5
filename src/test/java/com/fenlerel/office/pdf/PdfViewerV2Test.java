package com.fenlerel.office.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.adobepdfview.PdfPage;
import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.pageview.DocumentState;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * S16: the viewer opens a PDF made here, shows its contents, turns to a page, renders it and
 * finds a word, on the stand-in engine (robolectric.properties instruments the viewer's package, so
 * its loading of the native engine library is the host's no-op).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerV2Test {

	private static File writePdf() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "three.pdf");
		try (PDDocument doc = new PDDocument()) {
			String[] texts = { "Page one alpha", "Page two beta", "Page three gamma beta" };
			for (String text : texts) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					content.newLineAtOffset(72, 700);
					content.showText(text);
					content.endText();
				}
			}
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			String[] chapters = { "Chapter 1", "Chapter 2" };
			int[] pages = { 0, 2 };
			for (int i = 0; i < chapters.length; i++) {
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(doc.getPage(pages[i]));
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(chapters[i]);
				item.setDestination(dest);
				outline.addLast(item);
			}
			doc.save(file);
		}
		return file;
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	@Test
	public void opensTurnsRendersAndSearchesAPdf() throws Exception {
		final PdfViewerV2 viewer = openViewer();
		assertEquals(3, viewer.pdfDocument.getNumPages());
		// the pages are shown; the contents panel stays hidden until it is asked for
		assertTrue(viewer.findViewById(com.fenlerel.office.R.id.pdf_view_small).isShown());

		waitFor("the contents", () -> viewer.pdfDocument.getTOC() != null);
		TOCItem[] toc = viewer.pdfDocument.getTOC();
		assertEquals(2, toc.length);
		assertEquals("Chapter 2", toc[1].getTitle());
		assertEquals(2, (int) toc[1].getLocation().asDouble());

		// the go-to-page dialog counts from 1
		viewer.onPageSelected(3);
		waitFor("page 3", () -> viewer.pdfDocument.getCurrentPage() == 2);
		waitFor("page 3 drawn", () -> viewer.pdfDocument.getContent(2).isRendered());

		viewer.onFind("beta");
		waitFor("a match", () -> viewer.pdfDocument.getSelectionStart() != null);
		assertEquals(2, (int) viewer.pdfDocument.getSelectionStart().asDouble());
		waitFor("the match boxes", () -> ((PdfPage) viewer.pdfDocument.getContent(2)).getBounds() != null);
		assertTrue(((PdfPage) viewer.pdfDocument.getContent(2)).getBounds().width() > 0);
	}

	private static PdfViewerV2 openViewer() throws Exception {
		File pdf = writePdf();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), RuntimeEnvironment.getApplication(), PdfViewerV2.class);
		final PdfViewerV2 viewer = Robolectric.buildActivity(PdfViewerV2.class, intent).setup().get();
		waitFor("the document", () -> viewer.pdfDocument != null && viewer.pdfDocument.getState() == DocumentState.LOADED);
		return viewer;
	}
}

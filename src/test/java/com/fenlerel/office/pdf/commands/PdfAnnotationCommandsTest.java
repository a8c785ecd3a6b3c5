package com.fenlerel.office.pdf.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import com.fenlerel.adobepdfview.EngineInitializer;
import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.pageview.DocumentState;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * S16 annotations with undo: on a PDF made here, an ink note is made, recoloured and deleted
 * through the undo commands, each undone and redone; the commands written to the undo file and
 * read back replay the same.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAnnotationCommandsTest {

	private static PdfDocument openPdf() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.save(file);
		}
		EngineInitializer.init(RuntimeEnvironment.getApplication(), "test", "",
				RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
		PdfDocument pdf = new PdfDocument("file://" + file.getPath(), file.getName());
		pdf.setPageTitle(0, null);
		long end = System.currentTimeMillis() + 20000;
		while (pdf.getState() != DocumentState.LOADED) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the document did not open");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return pdf;
	}

	@Test
	public void makeRecolourDeleteUndoRedoAndReplay() throws Exception {
		PdfDocument pdf = openPdf();
		SparseArray<Object> params = new SparseArray<Object>();
		params.put(16, 1);
		params.put(0, "note");
		params.put(5, new float[] { 1f, 0f, 0f });
		Vector<float[]> ink = new Vector<float[]>();
		ink.add(new float[] { 100, 100, 150, 120, 200, 140 });
		params.put(30, ink);

		UndoStack stack = new UndoStack();
		CreateAnnotCommand create = new CreateAnnotCommand(pdf);
		create.configure(params, 150, 120, 1);
		stack.push(create);
		assertNotNull(pdf.hitTestForAnnot(150, 120, 1));
		assertNull(pdf.hitTestForAnnot(150, 120, 0));

		SetAnnotParametersCommand colour = new SetAnnotParametersCommand(pdf);
		SparseArray<Object> blue = new SparseArray<Object>();
		blue.put(5, new float[] { 0f, 0f, 1f });
		colour.setParameters(pdf.hitTestForAnnot(150, 120, 1), 150, 120, 1, blue);
		stack.push(colour);
		stack.undo();
		assertEquals(1f, ((float[]) pdf.getAnnotParams(pdf.hitTestForAnnot(150, 120, 1)).get(5))[0], 0f);
		stack.redo();

		DeleteAnnotCommand delete = new DeleteAnnotCommand(pdf);
		delete.configure(pdf.hitTestForAnnot(150, 120, 1), 150, 120, 1);
		stack.push(delete);
		assertNull(pdf.hitTestForAnnot(150, 120, 1));
		stack.undo();
		SparseArray<Object> back = pdf.getAnnotParams(pdf.hitTestForAnnot(150, 120, 1));
		assertEquals("note", back.get(0));
		assertEquals(1f, ((float[]) back.get(5))[2], 0f);

		// the undo file: make and recolour written, the note taken away, the file replayed
		File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "annots.bin");
		try (RandomAccessFile raFile = new RandomAccessFile(log, "rw")) {
			create.save(raFile);
			colour.save(raFile);
		}
		stack.undo();
		stack.undo();
		assertNull(pdf.hitTestForAnnot(150, 120, 1));
		try (RandomAccessFile raFile = new RandomAccessFile(log, "r")) {
			new CreateAnnotCommand(pdf).restore(raFile);
			new SetAnnotParametersCommand(pdf).restore(raFile);
		}
		SparseArray<Object> replayed = pdf.getAnnotParams(pdf.hitTestForAnnot(180, 130, 1));
		assertEquals("note", replayed.get(0));
		assertEquals(1f, ((float[]) replayed.get(5))[2], 0f);
		assertEquals(6, ((Vector<float[]>) replayed.get(30)).get(0).length);
	}
}

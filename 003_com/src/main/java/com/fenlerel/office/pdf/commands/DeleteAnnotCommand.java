/*
 * Records the deletion of one annotation for undo, redo and persistence. Before each deletion the
 * annotation's parameters are copied, so undo can rebuild it with createAnnot. redo and load find
 * the annotation again by hit-testing the stored point and page.
 */
package com.fenlerel.office.pdf.commands;

import android.util.SparseArray;

import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.msrmsdk.Annot;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeleteAnnotCommand extends PdfUndoCommand
{
	private static final long serialVersionUID = 1L;

	private Annot _annotToDelete;

	private SparseArray<Object> _deletedAnnotParams = new SparseArray<Object>();

	public DeleteAnnotCommand(PdfDocument pdfDocument)
	{
		super(pdfDocument);
	}

	private void delete()
	{
		// Parameters can only be read while the annotation still exists, so the snapshot comes
		// before deleteAnnot.
		saveDeletedParams();
		_pdfDocument.deleteAnnot(_annotToDelete);
	}

	private Annot createDeletedAnnot()
	{
		return _pdfDocument.createAnnot(_deletedAnnotParams);
	}
	
	private float _annotHitX;

	private float _annotHitY;

	private int _annotPage;

	public void configure(Annot annotToDelete, float annotHitX, float annotHitY, int annotPage)
	{
		_annotToDelete = annotToDelete;
		_annotHitX = annotHitX;
		_annotHitY = annotHitY;
		_annotPage = annotPage;

		delete();
	}

	private void saveDeletedParams()
	{
		// Cleared first so that a repeated redo does not keep keys from an earlier snapshot.
		_deletedAnnotParams.clear();

		SparseArray<Object> params = _pdfDocument.getAnnotParams(_annotToDelete);
		int size = params.size();

		for (int i = 0; i < size; i++)
		{
			int key = params.keyAt(i);
			Object value = params.valueAt(i);
			_deletedAnnotParams.append(key, value);
		}

		// The page is also stored under key 16, replacing any value the document returned for that
		// key.
		_deletedAnnotParams.put(16, _annotPage);
	}

	@Override
	public void undo()
	{
		// The rebuilt annotation becomes the target for the next redo, although redo still finds
		// it again by hit test.
		_annotToDelete = createDeletedAnnot();
	}

	@Override
	public void redo()
	{
		_annotToDelete = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY,
				_annotPage);
		delete();
	}

	@Override
	public void clearState()
	{
		_annotToDelete = null;
		_deletedAnnotParams = null;
	}

	@Override
	public void save(RandomAccessFile raFile) throws IOException
	{
		// Only the position is written, not the parameters, because restore calls redo, which
		// deletes the annotation and takes a fresh snapshot.
		raFile.writeFloat(_annotHitX);
		raFile.writeFloat(_annotHitY);
		raFile.writeInt(_annotPage);
	}

	@Override
	public void load(RandomAccessFile raFile) throws IOException
	{
		_annotHitX = raFile.readFloat();
		_annotHitY = raFile.readFloat();
		_annotPage = raFile.readInt();
		_annotToDelete = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY, _annotPage);
	}

	@Override
	public int getCommandType()
	{
		return 2;
	}
}

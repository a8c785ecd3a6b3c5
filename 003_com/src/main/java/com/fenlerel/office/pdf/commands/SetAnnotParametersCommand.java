/*
 * Records a change to some parameters of one annotation so it can be undone, redone and persisted.
 * setParameters captures the current value of each key being changed, then applies the new values.
 * undo and redo find the annotation by hit-testing the stored point and page, then apply the old
 * or the new map.
 */
package com.fenlerel.office.pdf.commands;

import android.util.SparseArray;

import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.msrmsdk.Annot;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SetAnnotParametersCommand extends PdfUndoCommand
{
	private static final long serialVersionUID = 1L;

	private Annot _annot;

	private SparseArray<Object> _newParams = new SparseArray<Object>();

	private SparseArray<Object> _oldParams = new SparseArray<Object>();

	private float _annotHitX;

	private float _annotHitY;

	private int _annotPage;

	public SetAnnotParametersCommand(PdfDocument pdfDocument)
	{
		super(pdfDocument);
	}

	private void applyParams(SparseArray<Object> params)
	{
		_pdfDocument.setAnnotParams(_annot, params);
	}

	public void setParameters(Annot annot, float annotHitX, float annotHitY, int annotPage,
			SparseArray<Object> newParams)
	{
		_annot = annot;
		_annotHitX = annotHitX;
		_annotHitY = annotHitY;
		_annotPage = annotPage;

		_newParams.clear();
		_oldParams.clear();

		// SparseArray walks keys in ascending order, so append keeps both copies sorted. For
		// example, if new values are given for two keys and only the first had a value before,
		// _oldParams holds just that first key.
		int paramCount = newParams.size();

		for (int i = 0; i < paramCount; i++)
		{
			int key = newParams.keyAt(i);
			Object value = newParams.valueAt(i);
			SparseArray<Object> oldParams = _pdfDocument
					.getAnnotParam(_annot, key);
			Object oldValue = oldParams.get(key);

			_newParams.append(key, value);
			// A key with no prior value is left out of _oldParams, so undo leaves that key at its
			// new value.
			if (oldValue != null)
			{
				_oldParams.append(key, oldValue);
			}
		}

		applyParams(_newParams);
	}

	@Override
	public void undo()
	{
		_annot = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY,
				_annotPage);
		applyParams(_oldParams);
	}

	@Override
	public void redo()
	{
		_annot = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY,
				_annotPage);
		applyParams(_newParams);
	}

	@Override
	protected void clearState()
	{
		_annot = null;

		_oldParams.clear();
		_oldParams = null;

		_newParams.clear();
		_newParams = null;
	}

	@Override
	public void save(RandomAccessFile raFile) throws IOException
	{
		// The layout is page, x, y, old map, new map, unlike the x, y, page order of the other
		// commands, and load must match it.
		raFile.writeInt(_annotPage);
		raFile.writeFloat(_annotHitX);
		raFile.writeFloat(_annotHitY);

		writeParams(raFile, _oldParams);
		writeParams(raFile, _newParams);
	}

	@Override
	protected void load(RandomAccessFile raFile) throws IOException
	{
		_annotPage = raFile.readInt();
		_annotHitX = raFile.readFloat();
		_annotHitY = raFile.readFloat();
		_annot = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY, _annotPage);
		
		// Both maps are cleared because readParams adds to a map without emptying it.
		_oldParams.clear();
		_newParams.clear();

		readParams(raFile, _oldParams);
		readParams(raFile, _newParams);
	}

	@Override
	public int getCommandType()
	{
		return 3;
	}
}

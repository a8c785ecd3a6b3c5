/*
 * Records the creation of one annotation so it can be undone, redone and persisted. configure
 * creates the annotation from a parameter map right away. undo finds the annotation again by
 * hit-testing the stored point and page, then deletes it. redo creates it anew from the same map.
 * Looking the annotation up by position, rather than keeping the Annot, lets undo work after redo
 * or restore has made a new object.
 */
package com.fenlerel.office.pdf.commands;

import android.util.SparseArray;

import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.msrmsdk.Annot;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CreateAnnotCommand extends PdfUndoCommand
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the annotation most recently created, or the one undo found by hit test.
	 */
	protected Annot _createdAnnot = null;

	protected SparseArray<Object> _annotParams = new SparseArray<Object>();

	private float _annotHitX;

	private float _annotHitY;

	private int _annotPage;

	public CreateAnnotCommand(PdfDocument pdfDocument)
	{
		super(pdfDocument);
	}

	private void createAnnotation()
	{
		_createdAnnot = _pdfDocument.createAnnot(_annotParams);
	}

	private void deleteAnnotation()
	{
		_pdfDocument.deleteAnnot(_createdAnnot);
	}

	public void configure(SparseArray<Object> annotParams, float annotHitX,
			float annotHitY, int annotPage)
	{
		_annotParams = annotParams;
		_annotHitX = annotHitX;
		_annotHitY = annotHitY;
		_annotPage = annotPage;

		createAnnotation();
	}

	@Override
	public void undo()
	{
		_createdAnnot = _pdfDocument.hitTestForAnnot(_annotHitX, _annotHitY,
				_annotPage);
		deleteAnnotation();
	}

	@Override
	public void redo()
	{
		createAnnotation();
	}

	@Override
	public void clearState()
	{
		_createdAnnot = null;
		_annotParams = null;
	}

	@Override
	public void save(RandomAccessFile raFile) throws IOException
	{
		// The order is x, y, page, then the parameter map, and load reads back in exactly this
		// order.
		raFile.writeFloat(_annotHitX);
		raFile.writeFloat(_annotHitY);
		raFile.writeInt(_annotPage);

		writeParams(raFile, _annotParams);
	}

	@Override
	public void load(RandomAccessFile raFile) throws IOException
	{
		_annotHitX = raFile.readFloat();
		_annotHitY = raFile.readFloat();
		_annotPage = raFile.readInt();

		readParams(raFile, _annotParams);
	}

	@Override
	public int getCommandType()
	{
		return 1;
	}
}

/*
 * Base for PDF annotation undo commands that act on a shared PdfDocument and can be written to and
 * read back from a RandomAccessFile. Subclasses supply undo, redo, save, load, clearState and a
 * numeric type. restore replays a saved command by loading it and then redoing it. writeParams and
 * readParams share one binary layout for parameter maps: an int count, then for each entry an int
 * key followed by a value whose layout depends on the key.
 */
package com.fenlerel.office.pdf.commands;

import android.util.SparseArray;

import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.msrmsdk.Annot;
import com.fenlerel.office.undoredo.UndoCommand;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public abstract class PdfUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 1L;

	protected PdfDocument _pdfDocument;
	
	public PdfUndoCommand(PdfDocument pdfDocument)
	{
		_pdfDocument = pdfDocument;
	}
	
	
	
	/**
	 * Releases subclass state through clearState, then drops the document reference, after which
	 * undo or redo has no document to act on.
	 */
	@Override
	public void clear()
	{
		clearState();
		_pdfDocument = null;
	}

	/**
	 * Implement this to save the command's state to given stream.
	 * 
	 * @param raFile
	 *            - stream to write to; not closed by the command.
	 */
	public abstract void save(RandomAccessFile raFile) throws IOException;

	/**
	 * Loads the command's state from given stream and applies the command again.
	 * @param raFile - stream to read from; not closed by the command.
	 */
	public void restore(RandomAccessFile raFile) throws IOException
	{
		// load must run first because redo acts on the fields that load fills in.
		load(raFile);
		redo();
	}

	/**
	 * Implement this to load the command's state from given stream.
	 * 
	 * @param raFile
	 *            - stream to read from; not closed by the command.
	 */
	protected abstract void load(RandomAccessFile raFile) throws IOException;

	protected abstract void clearState();

	@Override
	public abstract void redo();

	/**
	 * The subclasses here return 1 for create, 2 for delete and 3 for set-parameters.
	 */
	public abstract int getCommandType();

	protected void writeParams(RandomAccessFile raFile, SparseArray<Object> params)
			throws IOException
	{
		// A null or empty map is written as a single int 0, which readParams reads back as no
		// entries.
		if (params == null || params.size() == 0)
		{
			raFile.writeInt(0);
		}
		else
		{
			raFile.writeInt(params.size());
		}

		int paramsSize = params == null ? 0 : params.size();
		for (int i = 0; i < paramsSize; i++)
		{
			int key = params.keyAt(i);
			Object value = params.valueAt(i);

			raFile.writeInt(key);
			// Typed keys are checked as string, then int, then float. A value of the wrong Java
			// type stops writing with a RuntimeException after its key is already in the file.
			if (Annot.isStringParam(key))
			{
				if (!(value instanceof String))
				{
					throw new RuntimeException("Wrong type of value provided");
				}

				// writeUTF uses a two-byte length prefix, so a string longer than 65535 encoded
				// bytes throws UTFDataFormatException.
				raFile.writeUTF((String) value);
			}
			else if (Annot.isIntParam(key))
			{
				if (!(value instanceof Integer))
				{
					throw new RuntimeException("Wrong type of value provided");
				}
				
				raFile.writeInt((Integer) value);
			}
			else if (Annot.isFloatParam(key))
			{
				if (!(value instanceof Float))
				{
					throw new RuntimeException("Wrong type of value provided");
				}

				raFile.writeFloat((Float) value);
			}
			else if (key == 30)
			{
				// vector of float arrays
				Vector<float[]> inkList = (Vector<float[]>) value;
				// Key 30 holds a Vector of float arrays: the vector's count, then each array's
				// length followed by its floats.
				raFile.writeInt(inkList.size());
				for (int j = 0; j < inkList.size(); j++)
				{
					float[] points = inkList.get(j);
					raFile.writeInt(points.length);
					for (int k = 0; k < points.length; k++)
					{
						raFile.writeFloat(points[k]);
					}
				}
			}
			else if (key == 5)
			{
				// Key 5 is written as its length, then its values. For example, {1f, 0f, 0f} takes
				// 4 + 12 = 16 bytes after the key.
				float[] colors = (float[]) value;
				raFile.writeInt(colors.length);
				for (int j = 0; j < colors.length; j++)
				{
					raFile.writeFloat(colors[j]);
				}
			}
			else if (key == 1)
			{
				// sparse array of floats
				SparseArray<Float> dashArray = (SparseArray<Float>) value;
				// Key 1 holds a SparseArray of floats, written as its size and then each int key
				// with its float value.
				raFile.writeInt(dashArray.size());
				for (int k = 0; k < dashArray.size(); k++)
				{
					int dashKey = dashArray.keyAt(k);
					float dashValue = dashArray.valueAt(k);
					
					raFile.writeInt(dashKey);
					raFile.writeFloat(dashValue);
				}
			}
			else if (key == 36)
			{
				float[] points = (float[]) value;
				raFile.writeInt(points.length);
				for (int j = 0; j < points.length; j++)
				{
					raFile.writeFloat(points[j]);
				}
			}
			else
			{
				// An unrecognized key throws after its int has been written, leaving a partial
				// record in the file.
				throw new RuntimeException("Unsupported parameter type");
			}
		}
	}
	
	/**
	 * Reads entries in the layout writeParams produced and adds them to the caller's map without
	 * clearing it, so existing keys are overwritten and other keys are kept.
	 */
	protected void readParams(RandomAccessFile raFile, SparseArray<Object> params)
			throws IOException
	{
		int annotParamCount = raFile.readInt();
		while (annotParamCount-- > 0)
		{
			int key = raFile.readInt();
			if (Annot.isIntParam(key))
			{
				params.put(key, raFile.readInt());
			}
			else if (Annot.isFloatParam(key))
			{
				params.put(key, raFile.readFloat());
			}
			else if (Annot.isStringParam(key))
			{
				params.put(key, raFile.readUTF());
			}
			else if (key == 30)
			{
				int inkListCount = raFile.readInt();
				Vector<float[]> inkList = new Vector<float[]>(inkListCount);
				for (int i = 0; i < inkListCount; i++)
				{
					int pointsCount = raFile.readInt();
					float[] points = new float[pointsCount];
					for (int j = 0; j < pointsCount; j++)
					{
						points[j] = raFile.readFloat();
					}

					inkList.add(points);
				}

				params.put(key, inkList);
			}
			else if (key == 5)
			{
				int colorsCount = raFile.readInt();
				float[] colors = new float[colorsCount];
				for (int i = 0; i < colorsCount; i++)
				{
					colors[i] = raFile.readFloat();
				}
				params.put(key, colors);
			}
			else if (key == 1)
			{
				int arraySize = raFile.readInt();
				SparseArray<Float> dashArray = new SparseArray<Float>(arraySize);
				for (int j = 0; j < arraySize; j++)
				{
					dashArray.put(raFile.readInt(), raFile.readFloat());
				}

				params.put(key, dashArray);
			}
			else if (key == 36)
			{
				int pointsCount = raFile.readInt();
				float[] points = new float[pointsCount];
				for (int i = 0; i < pointsCount; i++)
				{
					points[i] = raFile.readFloat();
				}
				params.put(key, points);
			}
			else
			{
				// The value's length is not recorded for an unknown key, so it cannot be skipped
				// and reading stops here.
				throw new RuntimeException("Unsupported parameter type");
			}
		}
	}
}

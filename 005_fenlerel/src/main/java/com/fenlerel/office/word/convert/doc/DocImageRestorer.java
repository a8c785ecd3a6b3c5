/*
 * Reattaches the pictures of a loaded document model to a freshly opened copy of the .doc file.
 * reopen opens the file read-only, applies the model's password, fetches the Data stream and hands
 * it to each DocImage among the model's image sources, unwrapping replaceable sources first. The
 * file stays open until close or cancel.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

class DocImageRestorer implements Converter, Serializable
{
	private static final long serialVersionUID = 48344456492345018L;

	/**
	 * Transient, so a deserialized restorer starts with no open file until reopen is called.
	 */
	private transient RandomAccessFile file;

    @Override
    public void cancel()
    {
        try
        {
            if (file != null)
            {
                file.close();
                file = null;
            }
        }
        catch (IOException e)
        {
            if (DebugFlags.DEBUG)
            {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void reopen(File file, DocumentModel model) throws IOException
	{
		this.file = new RandomAccessFile(file, "r");
		WordDocumentFile reader = new WordDocumentFile(this.file);
		reader.setPassword(model.getPassword());

		PoiDocumentStream dataStream;
		try
		{
			dataStream = reader.getDataStream();
		}
		catch (RuntimeException ex)
		{
			// A document without a Data stream has no pictures to restore.
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
			// The file opened above stays open on this path too; close or cancel still releases
			// it.
			return;
		}
		for (int i = 0; i < model.getImageSourceCount(); ++i)
		{
			IImageSource source = model.acquireImageSource(i);
			try
			{
				if (source instanceof ReplaceableImageSource)
					source = ((ReplaceableImageSource)source).getSource();
				if (source instanceof DocImage)
					((DocImage)source).applyDrawingData(dataStream);
			}
			finally
			{
				// Releasing in finally keeps each acquire paired with a release even if
				// applyDrawingData throws.
				model.releaseImageSource(i);
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		if (file != null)
		{
			file.close();
			file = null;
		}
	}
}

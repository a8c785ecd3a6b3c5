/*
 * Opens the document in the inherited temporary file as a model and returns it only when its state
 * after loading is not 2. Otherwise the model is closed and null returned.
 */
package com.fenlerel.office.word.store;

import android.content.Context;

import com.fenlerel.office.clipboard.BaseClipboard;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentEnvironment;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;

import java.io.IOException;

public class DocumentOpener extends BaseClipboard
{
	public DocumentOpener(Context context)
	{
		super(context, "word");
	}

	public DocumentModelImpl openModel()
	{
		DocumentModelImpl document = null;

		try
		{
			document = new DocumentModelImpl(tempFile, new DocumentEnvironment(context), true, false);

			if (document.getState() != 2)
			{
				document.setState(1);

				return document;
			}
		}
		catch (IOException e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
		}

		// Reached when loading fails or the state is 2. Close errors are only printed in debug
		// builds.
		if (document != null)
		{
			try
			{
				document.close(0);
			}
			catch (IOException e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace();
			}
		}

		return null;
	}
}

/*
 * Opens the word document at the inherited filePath through an AssetOpener. It returns the
 * document after setting its mode to 1 when its state is not 2. In every other case, including an
 * IOException, it resets any created document with reset(0) and returns null.
 */
package com.fenlerel.office.word.loader;

import android.content.Context;

import com.fenlerel.office.base.PropertyBase;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.AssetOpener;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;

import java.io.IOException;

public class WordDocumentLoader extends PropertyBase {

	public WordDocumentLoader(Context context) {
		super(context, "word");
	}
	
	public WordDocument loadDocument() {
		WordDocument doc = null;
		try {
			doc = new WordDocument(filePath, new AssetOpener(context), true, false);
			if (doc.getState() != 2) {
				doc.setMode(1);
				return doc;
			}
		} catch (IOException e) {
			if (DebugFlags.debugEnabled)
				e.printStackTrace();
		}
		
		if (doc != null) {
			try {
				// An IOException from reset is printed only when debugging is enabled, and null is
				// still returned.
				doc.reset(0);
			} catch (IOException e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
		}
		
		return null;
	}
	
}

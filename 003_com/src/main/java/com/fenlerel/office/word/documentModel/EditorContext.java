package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.WordEditor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Ties a document model to the editor that opened it, without keeping the editor alive.
 */
public class EditorContext implements DocumentOwner
{
    private final WeakReference<WordEditor> editor;

    public EditorContext(WordEditor editor)
    {
        this.editor = new WeakReference<WordEditor>(editor);
    }

    public WordEditor getEditor()
    {
        return editor.get();
    }

    /**
     * Opens the named part from the application's assets.
     */
    @Override
    public InputStream openPart(String name) throws IOException
    {
        WordEditor wordEditor = editor.get();
        if (wordEditor == null)
            throw new FileNotFoundException(name);
        return wordEditor.getAssets().open(name);
    }
}

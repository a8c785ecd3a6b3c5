/*
 * Creates the original text content, and an edited copy when asked, each backed by a temp file
 * named from the id plus a fixed suffix. reopen attaches freshly opened files after
 * deserialization, and flush syncs whichever contents exist.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class TextContentProvider implements Serializable
{
    private static final long serialVersionUID = 8171013105398445961L;
    ITextContent _original;
    ITextContent _edited;

    public TextContentProvider(TempFileManager2 tempFileManager, String id, boolean createEdited)
    {
        // The id must be unique per document, because both file names are derived only from it.
        RandomAccessFile file = tempFileManager.createFile(id + "txtorig.bin");
        _original = new TextContentBufferedFileImpl(file);
        if (createEdited)
        {
            RandomAccessFile file2 = tempFileManager.createFile(id + "txtedit.bin");
            _edited = new TextContentBufferedFileImpl(file2);
        }
    }

    /**
     * createEdited must match the value used at construction: the edited content exists only if it
     * was created then, and it is reattached only when this flag is true.
     */
    public void reopen(TempFileManager2 tempFileManager, String id, boolean createEdited)
    {
        RandomAccessFile file = tempFileManager.openFile(id + "txtorig.bin");
        ((TextContentBufferedFileImpl) _original).setFile(file);
        if (createEdited)
        {
            RandomAccessFile file2 = tempFileManager.openFile(id + "txtedit.bin");
            ((TextContentBufferedFileImpl) _edited).setFile(file2);
        }
    }

    public ITextContent getOriginal()
    {
        return _original;
    }

    public ITextContent getEdited()
    {
        return _edited;
    }

    public void flush() throws IOException
    {
        ((TextContentBufferedFileImpl) _original).flush();
        // The edited content is optional and stays null when it was not created.
        if (_edited != null)
        {
            ((TextContentBufferedFileImpl) _edited).flush();
        }
    }
}

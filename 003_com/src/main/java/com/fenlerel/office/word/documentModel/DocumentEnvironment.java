package com.fenlerel.office.word.documentModel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The owner of a document opened without an editor (the document held by the clipboard): the
 * bundled parts come from the context's assets.
 */
public class DocumentEnvironment implements DocumentOwner
{
    private final Context context;

    public DocumentEnvironment(Context context)
    {
        this.context = context;
    }

    @Override
    public InputStream openPart(String name) throws IOException
    {
        return context.getAssets().open(name);
    }
}

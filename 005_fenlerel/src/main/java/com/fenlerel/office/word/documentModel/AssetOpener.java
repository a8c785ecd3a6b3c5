/*
 * Opens files from the app's Android asset store through the given Context, rethrowing any
 * failure, including a checked IOException, without callers having to declare it.
 */
package com.fenlerel.office.word.documentModel;

import java.io.IOException;

import android.content.Context;

import java.io.InputStream;

public class AssetOpener
{
    Context context;

    public AssetOpener(Context context)
    {
        this.context = context;
    }

    public InputStream openAsset(String path)
    {
        try
        {
            return context.getAssets().open(path);
        }
        catch (Throwable e)
        {
            // sneakyThrow never returns because it always throws; the throw here only satisfies
            // the compiler that the method ends.
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged and
        // unwrapped.
        throw (T) thrown;
    }
}

/*
 * Turns an index into a localized string by looking it up in a fixed table of seven string
 * resource ids and asking the Context for that string.
 */
package com.fenlerel.office.word;

import android.content.Context;

import com.fenlerel.office.AppResources.AppStrings;

public class WordStringResources implements StringResolver
{
    private static final int[] stringIds;
    static
    {
        stringIds = new int[] {
                AppStrings.mainTextName,
                AppStrings.headerName,
                AppStrings.footerName,
                AppStrings.footnoteName,
                AppStrings.endnoteName,
                AppStrings.textBoxName,
                AppStrings.commentName
        };
    }
    
    private Context context;

    public WordStringResources(Context context)
    {
        this.context = context;
    }

    @Override
    public String getString(int resId)
    {
        // The argument is a position in stringIds, not a resource id; values outside 0 to 6 throw
        // ArrayIndexOutOfBoundsException.
        return context.getString(stringIds[resId]);
    }
}

/*
 * Supplies dialog builders and contexts that carry a dialog theme, with a separate path for SDK
 * levels below 11. createBuilder hands the theme id found by readThemeResId to the two-argument
 * Builder constructor on level 11 and up. getThemedContext wraps the context in the platform
 * dialog theme on older levels.
 */
package com.fenlerel.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.fenlerel.android.ui.VersionCompatibilityUtils;

import java.lang.reflect.Method;

public class ThemedAlertDialog extends AlertDialog
{
    protected ThemedAlertDialog(Context context)
    {
        super(context);
    }

    public static Context getThemedContext(Context context, Builder builder)
    {
        // On 11 and up the builder's own context already carries its theme; below that a
        // Theme_Dialog wrapper is built.
        return VersionCompatibilityUtils.getSdkInt() >= 11 ? builder.getContext() : new ContextThemeWrapper(context, android.R.style.Theme_Dialog);
    }

    // Reads the dialog theme id through the hidden getThemeResId() method; returns 0 if unavailable
    public static int readThemeResId(Context context)
    {
        int themeResId = 0;
        try
        {      
            // A throwaway dialog is created only to obtain its themed context.
            Context themedContext = new ThemedAlertDialog(context).getContext();
            Class<? extends Context> ctxClass = themedContext.getClass();
            Method getThemeResId = ctxClass.getMethod("getThemeResId");
            // The boxed Integer from invoke is unboxed here; a missing method or a failed call
            // throws and leaves themeResId at 0.
            themeResId = (Integer)getThemeResId.invoke(themedContext);
        }
        catch (Throwable t) {/*nothing to do here*/}
        return themeResId;
    }

    public static Builder createBuilder(Context context)
    {
        int sdkInt = VersionCompatibilityUtils.getSdkInt();
        return sdkInt >= 11 ? new Builder(context, readThemeResId(context)) : new Builder(context);
    }
}

/*
 * Application-wide resources for slide rendering, exposed through the AnimationContext interface.
 * init creates the singleton only once, and getInstance returns null until init has run. The
 * converter is held in a static field and created lazily on first use. After that it is shared by
 * every instance, built with the context of whichever instance asked first.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.ConverterContext;
import com.fenlerel.mfconverter.callback.DecodeCallback;
import com.fenlerel.office.AppResources.AppStrings;

import java.io.IOException;
import java.io.InputStream;

public class PptResources implements AnimationContext {
    private static PptResources instance = null;
    private static ConverterContext converter = null;
    private Context context;

    public PptResources(Context context) {
        this.context = context;
    }

    public static PptResources getInstance() {
        return instance;
    }

    /**
     * Repeated calls keep the first instance and ignore later contexts.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new PptResources(context);
    }

    /**
     * Lazy creation with no locking. The result is cached statically for all later callers.
     */
    @Override
    public DecodeCallback getConverter() {
        if (converter == null)
            converter = new ConverterContext(context);
        return converter;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public InputStream openAsset(String fileName)
            throws IOException {
        return context.getAssets().open(fileName);
    }

    /**
     * Picks the placeholder string for a text type. Types 0 and 6 give the title hint, 5 gives the
     * subtitle hint, and any other value, negatives included, gives the generic text hint.
     */
    @Override
    public CharSequence getHintText(int textType) {
        int stringId;
        switch (textType) {
            case 0:
            case 6:
                stringId = AppStrings.placeholder_title;
                break;
            case 5:
                stringId = AppStrings.placeholder_subtitle;
                break;
            default:
                stringId = AppStrings.placeholder_text;
                break;
        }
        return context.getText(stringId);
    }

    /**
     * Delegates to the converter, which means this call also creates the converter if it does not
     * exist yet.
     */
    @Override
    public Typeface getTypeface() {
        return getConverter().getTypeface();
    }
}

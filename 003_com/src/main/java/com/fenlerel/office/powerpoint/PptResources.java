package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.ConverterContext;
import com.fenlerel.mfconverter.callback.DecodeCallback;
import com.fenlerel.office.AppResources.AppStrings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies context, assets, hint text and typeface to the slide code; init creates the one shared
 * instance.
 */
public class PptResources implements AnimationContext {
    private static PptResources instance = null;
    private static ConverterContext converter = null;
    private Context context;

    public PptResources(Context paramContext) {
        this.context = paramContext;
    }

    public static PptResources getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls keep the first context.
     */
    public static void init(Context paramContext) {
        if (instance == null)
            instance = new PptResources(paramContext);
    }

    @Override
    public DecodeCallback getConverter() {
        // The converter is static, built lazily from the context of whichever instance asks first,
        // then shared by all.
        if (converter == null)
            converter = new ConverterContext(context);
        return converter;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public InputStream openAsset(String paramString)
            throws IOException {
        return context.getAssets().open(paramString);
    }

    @Override
    public CharSequence getHintText(int paramInt) {
        int i;
        // Codes 0 and 6 share the title hint, 5 gets the subtitle hint, any other value the body
        // text hint.
        switch (paramInt) {
            case 0:
            case 6:
                i = AppStrings.placeholder_title;
                break;
            case 5:
                i = AppStrings.placeholder_subtitle;
                break;
            default:
                i = AppStrings.placeholder_text;
                break;
        }
        return context.getText(i);
    }

    @Override
    public Typeface getTypeface() {
        return getConverter().getTypeface();
    }
}

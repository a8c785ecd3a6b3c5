package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.callback.DecodeCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the slide code needs from the program while it loads, draws and animates slides: the
 * Android context, the assets, the picture converter, the placeholder hint texts and the symbol
 * typeface.
 */
public interface AnimationContext {

    DecodeCallback getConverter();

    Context getContext();

    InputStream openAsset(String path) throws IOException;

    /**
     * The hint shown in an empty placeholder of this text type.
     */
    CharSequence getHintText(int textType);

    Typeface getTypeface();
}

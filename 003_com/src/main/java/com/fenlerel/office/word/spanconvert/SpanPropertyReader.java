/*
 * Converts the character styles of an Android Spanned string into document properties and fields.
 * applySpans walks the text in runs over which the set of CharacterStyle spans does not change.
 * For each run it merges the spans into one SpanProperties through the converter that
 * findConverter picks, and passes any non-empty result to the sink at stringStart plus the run
 * offset. A second pass inserts one field per URLSpan run. The reader comes from a weakly held
 * static cache, and its SpanProperties buffer is reused until a call hands it to the sink.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.spans.SpanPropertyApplier;

import java.lang.ref.WeakReference;

public final class SpanPropertyReader
{
    /**
     * One converter per supported span type; none of them has fields, so one instance serves every
     * run.
     */
    private StyleSpanConverter styleConverter = new StyleSpanConverter();
    private ForegroundColorSpanConverter foregroundConverter = new ForegroundColorSpanConverter();
    private BackgroundColorSpanConverter backgroundConverter = new BackgroundColorSpanConverter();
    private UnderlineSpanConverter underlineConverter = new UnderlineSpanConverter();
    private StrikethroughSpanConverter strikethroughConverter = new StrikethroughSpanConverter();
    private SuperscriptSpanConverter superscriptConverter = new SuperscriptSpanConverter();
    private SubscriptSpanConverter subscriptConverter = new SubscriptSpanConverter();
    private AbsoluteSizeSpanConverter absoluteSizeConverter = new AbsoluteSizeSpanConverter();
    private TypefaceSpanConverter typefaceConverter = new TypefaceSpanConverter();

    /**
     * Accumulator shared across extractProperties calls; it is null after its contents were handed
     * out and is recreated on the next use.
     */
    private SpanProperties spanProperties;
    
    /**
     * Returns null for types it does not list, including URLSpan, which the URL pass of applySpans
     * handles.
     */
    private SpanPropertyApplier findConverter(Object span)
    {
        if (span instanceof StyleSpan)
            return styleConverter;
        else if (span instanceof UnderlineSpan)
            return underlineConverter;
        else if (span instanceof AbsoluteSizeSpan)
            return absoluteSizeConverter;
        else if (span instanceof ForegroundColorSpan)
            return foregroundConverter;
        else if (span instanceof BackgroundColorSpan)
            return backgroundConverter;
        else if (span instanceof StrikethroughSpan)
            return strikethroughConverter;
        else if (span instanceof SuperscriptSpan)
            return superscriptConverter;
        else if (span instanceof SubscriptSpan)
            return subscriptConverter;
        else if (span instanceof TypefaceSpan)
            return typefaceConverter;
        
        return null;
    }
    
    /**
     * A later span in the array overwrites an earlier value for the same property id, so on a run
     * with both superscript and subscript the one listed last wins.
     */
    private ElementProperties extractProperties(CharacterStyle[] styles,
        DocumentModel docModel)
    {
        if (spanProperties == null)
            spanProperties = new SpanProperties();

        for (CharacterStyle span : styles)
        {
            SpanPropertyApplier converter = findConverter(span);
            if (converter == null)
            {
                continue;
            }
            
            converter.apply(span, spanProperties, docModel);
        }
        
        ElementProperties result;
        
        // An empty properties object is kept for reuse on the next call.
        if (spanProperties.isEmpty())
            result = null;
        else
        {
            // Ownership passes to the caller, and clearing the field stops the next run from
            // writing into properties the sink already holds.
            result = spanProperties;
            spanProperties = null;
        }
        
        return result;
    }
    
    /**
     * stringStart maps offsets in text to offsets in the sink, so a run at text offset 2 is stored
     * at stringStart + 2.
     */
    public static void applySpans(Spanned text, ElementRangeSink dst, int stringStart)
    {
        SpanPropertyReader reader = null;
        int length = text.length();
        int i = 0;
        int nextChange;
                
        reader = getInstance();
        
        for (i = 0; i < length; i = nextChange)
        {
            // The next offset where a CharacterStyle span starts or ends, so every character
            // before it shares the same spans; with bold on 2..4 of a 6-character text the runs
            // are 0-2, 2-4 and 4-6, and only 2-4 gets properties.
            nextChange = text.nextSpanTransition(i, length,
                CharacterStyle.class);

            CharacterStyle[] spans = text.getSpans(i, i + 1,
                CharacterStyle.class);

            ElementProperties props = reader.extractProperties(spans,
                dst.getTextModel());
                    
            if (props != null)
                dst.addSpanProperties(stringStart + i, nextChange - i, props);
        }
        
        // urls
        
        for (i = 0; i < length; i = nextChange)
        {
            // The URL pass reuses i and nextChange; where URL spans overlap, only the first one
            // returned becomes the field.
            nextChange = text.nextSpanTransition(i, length, URLSpan.class);

            URLSpan[]  spans = text.getSpans(i, i + 1, URLSpan.class);
            if (spans != null && spans.length > 0)
                dst.insertField(stringStart + i, nextChange - i, spans[0].getURL());
        }
    }
    
    /**
     * Held weakly so the reader and its buffer can be collected between calls; getInstance makes a
     * new one once the reference is cleared.
     */
    private static WeakReference<SpanPropertyReader> cachedInstance;
    
    private static SpanPropertyReader getInstance()
    {
        SpanPropertyReader result = null;
        
        if (cachedInstance != null)
            result = cachedInstance.get();

        if (result == null)
        {
            result = new SpanPropertyReader();
            cachedInstance = new WeakReference<SpanPropertyReader>(result);
        }
        
        return result;
    }
}

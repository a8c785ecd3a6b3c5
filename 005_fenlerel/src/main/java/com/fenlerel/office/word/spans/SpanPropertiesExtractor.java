/*
 * Copies Android character styling and links from a Spanned into a document range editor.
 * applySpans makes two passes: the first splits the text at CharacterStyle transitions and merges
 * each run's spans into one properties object through type-specific converters, the second splits
 * at URLSpan transitions and sets one URL per run. Run offsets are shifted by the given offset
 * into the document. One extractor is shared through a weak reference, and its spanProperties
 * buffer carries over between calls while it stays empty.
 */
package com.fenlerel.office.word.spans;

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
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

public final class SpanPropertiesExtractor
{
    private StyleSpanConverter styleConverter = new StyleSpanConverter();
    private ForegroundColorConverter foregroundConverter = new ForegroundColorConverter();
    private BackgroundColorConverter backgroundConverter = new BackgroundColorConverter();
    private UnderlineConverter underlineConverter = new UnderlineConverter();
    private StrikethroughConverter strikethroughConverter = new StrikethroughConverter();
    private SuperscriptConverter superscriptConverter = new SuperscriptConverter();
    private SubscriptConverter subscriptConverter = new SubscriptConverter();
    private AbsoluteSizeConverter absoluteSizeConverter = new AbsoluteSizeConverter();
    private TypefaceConverter typefaceConverter = new TypefaceConverter();
    
    /**
     * The first matching instanceof test picks the converter; any other CharacterStyle, URLSpan
     * included, gives null and is skipped, which leaves links to the second pass.
     */
    private SpanPropertyApplier findConverter(Object span)
    {
        return
            span instanceof StyleSpan ? styleConverter :
            span instanceof UnderlineSpan ? underlineConverter :
            span instanceof AbsoluteSizeSpan ? absoluteSizeConverter :
            span instanceof ForegroundColorSpan ? foregroundConverter :
            span instanceof BackgroundColorSpan ? backgroundConverter :
            span instanceof StrikethroughSpan ? strikethroughConverter :
            span instanceof SuperscriptSpan ? superscriptConverter :
            span instanceof SubscriptSpan ? subscriptConverter :
            span instanceof TypefaceSpan ? typefaceConverter :
            null;                               
    }

    private static WeakReference<SpanPropertiesExtractor> cachedInstance;    
    private SpanProperties spanProperties;

    /**
     * Returns the shared extractor, creating and caching a new one when none was made yet or the
     * garbage collector has cleared the reference.
     */
    private static SpanPropertiesExtractor getInstance()
    {
        SpanPropertiesExtractor result = cachedInstance == null
            ? null : cachedInstance.get();

        if (null == result)
        {
            result = new SpanPropertiesExtractor();
            cachedInstance = new WeakReference<SpanPropertiesExtractor>(result);
        }

        return result;
    }

    public static void applySpans(Spanned text, DocumentRangeEditor editor, int offset)
    {
        int len = text.length();
        int currentOffset = 0;
    
        SpanPropertiesExtractor converter = getInstance();
    
        // apply styles
        while (currentOffset < len)
        {
            // All characters between two transitions carry the same spans, so the spans at the
            // run's first character stand for the whole run. Example: in abcdef with bold on 2..4
            // the runs are 0..2, 2..4 and 4..6, and only 2..4 gets properties, at offset+2 with
            // length 2.
            int nextOffset = text.nextSpanTransition(currentOffset,
                len, CharacterStyle.class);
    
            ElementProperties eProp = converter.extractProperties(
                    text.getSpans(currentOffset, currentOffset+1, CharacterStyle.class),
                    editor.getDocumentModel());
            // Null means no span in the run mapped to a property, so nothing is applied.
            if (eProp != null)
            {
                editor.applyProperties(offset + currentOffset, nextOffset - currentOffset, eProp);
            }
    
            currentOffset = nextOffset;
        }
    
        currentOffset = 0;
        // apply urls
        while (currentOffset < len)
        {
            int nextOffset = text.nextSpanTransition(currentOffset,
                len, URLSpan.class);
    
            URLSpan[] urls = text.getSpans(currentOffset, currentOffset+1, URLSpan.class);
            // When URL spans overlap, only the first one returned is used for the run.
            if (null != urls && urls.length > 0)
            {
                editor.setUrl(offset + currentOffset, nextOffset - currentOffset, urls[0].getURL());
            }
    
            currentOffset = nextOffset;
        }
    }

    private ElementProperties extractProperties(CharacterStyle[] spans, DocumentModel dm)
    {
        ElementProperties result = null;
        // The buffer is kept while empty and handed to the caller once filled, so a fresh one is
        // made here and the editor keeps the returned object.
        if (spanProperties == null)
        {
            spanProperties = new SpanProperties();            
        }
        
        for (CharacterStyle span : spans)
        {
            SpanPropertyApplier converter = findConverter(span);
            if (converter != null)
            {
                converter.apply(span, spanProperties, dm);
            }
        }
        if (!spanProperties.isEmpty())
        {
            result = spanProperties;
            spanProperties = null;
        }
        
        return result;
    }
    
}

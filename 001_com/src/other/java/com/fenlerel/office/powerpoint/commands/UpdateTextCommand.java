/*
 * Undoable edit that rewrites each paragraph of a text shape from an edited Spanned string.
 * applyText walks the IndexedParagraph spans to find each paragraph's new text, empties paragraphs
 * with no span, and records old and new texts by paragraph index. undo and redo reapply those
 * arrays. save writes only the new texts after the base class data; load reads them back, takes
 * the current paragraph texts as the old ones, and then redoes the edit.
 */
package com.fenlerel.office.powerpoint.commands;

import android.text.Spanned;

import com.fenlerel.office.powerpoint.TextShapeStringBuilder;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.i;
import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.at;

public class UpdateTextCommand extends ShapeChangeCommand
{
    String[] _oldTexts;
    String[] _newTexts;

    /**
     * With do_undo true the call is a reapplication: _oldTexts is left as it was and only
     * _newTexts is replaced. Input that is not Spanned only binds the shape.
     */
    public void applyText (at shape, CharSequence inputString, boolean do_undo)
    {
        bindShape (shape);

        i[] paragraphs = shape.bpV ().bpz ();
        String[] newTexts = new String[paragraphs.length];
        String[] oldTexts = new String[paragraphs.length];
        boolean[] updating = new boolean[paragraphs.length];

        for (int i = 0; i < paragraphs.length; ++i)
        {
            newTexts[i] = "";
            oldTexts[i] = "";
            updating[i] = false;
        }

        if (inputString instanceof Spanned)
        {
            Spanned text = (Spanned) inputString;
            int pStart = 0;
            final int pEnd = inputString.length ();
            
            // Walk the paragraph spans and copy each span's text into its paragraph
            while (true) 
            {
                TextShapeStringBuilder.IndexedParagraph[] paragraph = text.getSpans(pStart, pStart + 1, TextShapeStringBuilder.IndexedParagraph.class);
                int next;
                
                // No paragraph span covers pStart, so jump to the next span boundary.
                // nextSpanTransition returns pEnd when there is none, which ends the loop.
                if (paragraph == null || paragraph.length == 0)
                    next = text.nextSpanTransition(pStart, pEnd, TextShapeStringBuilder.IndexedParagraph.class);
                else
                {
                    next = pStart;

                    for (int i = 0; i < paragraph.length; ++i)
                    {
                        TextShapeStringBuilder.IndexedParagraph ip = paragraph[i];
                        
                        int paragraphEnd     = text.getSpanEnd(ip);
                        int paragraphStart   = text.getSpanStart(ip);
                        
                        // getSpans also returns a span that merely ends at pStart. Step one
                        // character forward and skip the remaining spans, so the walk cannot stall
                        // on that position.
                        if (pStart == paragraphEnd) 
                        {
                            next++;
                            break;
                        }

                        int index = ip._index;
                        
                        // Each paragraph is written at most once; a later span with the same index
                        // still moves next forward but changes no text.
                        if (!updating[index])
                        {
                            i p = ip.paragraph;
                            String t = inputString.subSequence (paragraphStart, paragraphEnd).toString ();

                            // Only the last paragraph gets a trailing carriage return, and undo
                            // and redo reapply the stored strings exactly.
                            if (index == paragraphs.length - 1) t += "\r";
                            if (!do_undo) 
                                oldTexts[index] = p.bpy ();

                            newTexts[index] = t;
                            updating[index] = true;
                            p.setText (t);
                        }

                        // next becomes the furthest span end seen; for example, spans 0–5 and 0–8
                        // at pStart 0 give next = 8.
                        if (next < paragraphEnd) next = paragraphEnd;                       
                        if (next == pEnd) break;
                    }
                }
                
                if (next >= pEnd) break;
                pStart = next;
            }

            // Paragraphs the input had no span for keep their old text for undo and are emptied.
            // The last one is set to a lone carriage return instead of an empty string.
            for (int i = 0; i < paragraphs.length; ++i)
            {
                if (!updating[i])
                {
                    oldTexts[i] = paragraphs[i].bpy ();
                    String t = "";

                    if (i == paragraphs.length - 1) t = "\r";                    
                    newTexts[i] = t;
                    paragraphs[i].setText (t);
                }
            }

            // An IOException from this call is ignored, so the texts still count as applied.
            try { shape.bpJ (); }
            catch (IOException ex) { }

            // On reapplication the first recorded old texts are kept, so undo still restores the
            // text as it was before the edit.
            if (!do_undo)
                _oldTexts = oldTexts;                

            _newTexts = newTexts;
        }
    }

    public void clear() 
    {
    }

    public void redo() 
    {
        at shape = getTextShape ();
        i[] paragraphs = shape.bpV ().bpz ();

        // _newTexts is indexed by the shape's current paragraph list, so the shape must still have
        // as many paragraphs as when the edit was recorded.
        for (int i = 0; i < paragraphs.length; ++i)
            paragraphs[i].setText (_newTexts[i]);

        shape.fk (-1, -1);
    }   

    public void undo() 
    {
        at shape = getTextShape ();
        i[] paragraphs = shape.bpV ().bpz ();

        for (int i = 0; i < paragraphs.length; ++i)
            paragraphs[i].setText (_oldTexts[i]);

        shape.fk (-1, -1);
    }

    @Override
    public int getCommandId() 
    {
        return 0;
    }

    @Override
    public void load(j slideShow, RandomAccessFile file) 
    {
        try
        {
            // The base class data comes first, matching the order save writes it.
            super.load(slideShow, file);
            int stringCount = file.readInt ();
            _newTexts = new String[stringCount];
            _oldTexts = new String[stringCount];

            for (int i = 0; i < stringCount; ++i)
                _newTexts[i] = file.readUTF ();

            i[] paragraphs = getTextShape ().bpV ().bpz ();

            // Checked only with assertions on. A mismatch otherwise surfaces as an index error in
            // the loop below or in redo.
            assert (paragraphs.length == stringCount);

            // The document's current texts become the undo state before redo applies the saved
            // ones, so load must run on the document as it was before the edit.
            for (int i = 0; i < stringCount; ++i)
                _oldTexts[i] = paragraphs[i].bpy ();

            redo ();
        }
        catch (Throwable e)
        {
            // Any failure, IOException included, propagates as the original throwable.
            throw sneakyThrow (e);
        }
    }

    @Override
    public void save(RandomAccessFile file) 
    {
        try
        {
            super.save(file);
            // The base data is followed by an int count and then each new text via writeUTF. A
            // text whose encoding exceeds 65535 bytes makes writeUTF throw.
            file.writeInt (_newTexts.length);

            for (int i = 0; i < _newTexts.length; ++i)
                file.writeUTF (_newTexts[i]);
        }
        catch (Throwable e)
        {
            throw sneakyThrow (e);
        }
    }

    public void setText2 (at shape, CharSequence inputString)
    {
        applyText (shape, inputString, false);
        // The same call undo and redo make after setting paragraph texts.
        shape.fk (-1, -1);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable passes through unchanged. The return type
        // only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}

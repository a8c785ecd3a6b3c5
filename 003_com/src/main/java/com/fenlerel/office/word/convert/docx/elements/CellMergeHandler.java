/*
 * Collects the list level and numbering id of a numPr element and reports both together. open
 * resets them to -1. The ilvl rule feeds the level through a LevelListener, and the numId rule
 * feeds this handler itself as its IntValueListener. close then hands the pair to the listener, so
 * a value that is absent reaches it as -1.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * The numbering of a paragraph or style (numPr): its list level (ilvl) and numbering instance
 * (numId) go to the listener when the element ends; a value that is absent is -1.
 */
public class CellMergeHandler extends SequentialElementHandler implements IntValueHandler.IntValueListener
{
    public interface CellMergeListener
    {
        void mergeCells(int ilvl, int numId);
    }

    /**
     * Weak, so once the listener has been collected it simply gets no call at close.
     */
    protected WeakReference<CellMergeListener> listenerRef;
    protected int level;
    protected int numId;
    protected boolean readingLevel;

    public CellMergeHandler(CellMergeListener listener)
    {
        super("numPr");
        listenerRef = new WeakReference<CellMergeListener>(listener);
        rules = new ElementRule[]{
                new ElementRule("ilvl", new IntValueHandler("ilvl", new LevelListener(this))),
                new ElementRule("numId", new IntValueHandler("numId", this)),
        };
    }

    @Override
    public void open(String element, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(element, attributes, parser);
        // Reset on each element because the same rules and handler serve every numPr; a numPr with
        // only numId 5 reports (-1, 5), not the previous element's level.
        level = -1;
        numId = -1;
    }

    @Override
    public void onIntValue(IntegerProperty prop)
    {
        // A null value leaves numId as it was, which is -1 unless an earlier numId in the same
        // element already set it.
        if (!prop.isNull())
            numId = prop.getValue().intValue();
    }

    @Override
    protected void close(BaseOoxmlHandler parser) throws OOXMLException
    {
        super.close(parser);
        CellMergeListener listener = listenerRef.get();
        // Checked because the weak reference may already have been cleared.
        if (listener != null)
            listener.mergeCells(level, numId);
    }

    /**
     * A separate listener class is needed because the handler's own onIntValue already takes
     * numId; this one writes the owner's level field instead.
     */
    static class LevelListener implements IntValueHandler.IntValueListener
    {
        WeakReference<CellMergeHandler> owner;

        LevelListener(CellMergeHandler owner)
        {
            this.owner = new WeakReference<CellMergeHandler>(owner);
        }

        @Override
        public void onIntValue(IntegerProperty prop)
        {
            // Follows the same rule as numId: only a non-null value replaces the -1.
            if (!prop.isNull())
                owner.get().level = prop.getValue().intValue();
        }
    }
}

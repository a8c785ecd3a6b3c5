/*
 * Recomputes list numbering for the paragraph layout boxes in an offset range. update locks the
 * box tree and calls updateRange, which walks paragraph by paragraph, loads each paragraph's
 * properties into the shared resolver and passes the paragraph's LayoutBox to updateListInfo.
 * updateListInfo stores a ListInfo whose ids come from computeListIds. Numbers carry on from the
 * nearest earlier numbered box of the same list, found first in a per-walk cache and otherwise by
 * a backward walk over the layout tree. Each paragraph whose numbering changed is reported to the
 * tree through onRangeChanged.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.ListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class that performs list labeling
 */
public final class BoxListNumbering {
    /**
     * Out parameter filled by getPathToOffset; updateRange reads its value right after that call.
     */
    final private IntRef startHolder = new IntRef();

    /**
     * Latest ids per list index during one updateRange call, so later paragraphs of the same list
     * skip the backward search. Slots may be null, and the list is cleared when the walk ends.
     */
    private ArrayList<int[]> listCache = new ArrayList<int[]>();
    /**
     * Holds the current paragraph's properties. updateListInfo loads it, and getRangeEnd,
     * getListInfo and the list getters are read afterwards, so those reads only make sense after
     * loadParagraph for the same paragraph.
     */
    ParagraphPropertiesResolver resolver = new ParagraphPropertiesResolver(true);
    private final ListIdChecker idChecker = new ListIdChecker();

	/**
	 * Returns true when any paragraph's labels changed. The walk runs while holding the host's
	 * monitor, and the resolver is cleared afterwards so paragraph data does not carry over to the
	 * next call.
	 */
	public boolean update(DocumentBoxTree host, int offset, int length)
	{
        boolean changed;

        synchronized (host)
        {
            changed = updateRange(host, offset, length);
        }

        resolver.clear();

        return changed;
    }

    /**
     * Walks paragraphs from the one containing offset up to offset + length. The first paragraph
     * is renumbered only when the range covers it, in which case the start moves back to its
     * beginning; otherwise only the following paragraphs are updated. Returns false without work
     * when no layout path exists for the start.
     */
    @SuppressWarnings("unchecked")
    private boolean updateRange(DocumentBoxTree host, int offset, int length)
    {
        boolean changed = false;
		final int endOffset = offset + length;
        final DocumentModelCore bm = host._document;

        final int rangeStart = bm.getParagraphStart(offset, ElementPropertiesType.paragraphProperties);

        // when the first paragraph is covered by the range, start at its beginning
        int firstParaLength = bm.getParagraphLength(offset, ElementPropertiesType.paragraphProperties);
        int firstParaStart = offset;
        if (firstParaLength <= length)
        {
            firstParaLength += firstParaStart - rangeStart;
            firstParaStart = rangeStart;
        }

        List<LayoutIterator> iterators = (List<LayoutIterator>) host.getPathToOffset(firstParaStart, startHolder);
        if (iterators.size() < 1)
            return false;

        // This value is subtracted from the reported start and added to the reported length, so
        // the first reported range begins that much earlier but ends at the same place.
        final int positionOffset = startHolder._value;

        idChecker.setDocument(bm.getWordDocument());

		if (firstParaStart == rangeStart)
        {
            changed = updateListInfo(bm, (LayoutBox)iterators.get(iterators.size() - 1).peek(), firstParaStart, iterators);
        }

        int startOfParagraph = firstParaStart - positionOffset;
        int paragraphLength = firstParaLength + positionOffset;

        // first paragraph is done
        if (changed)
        {
            host.onRangeChanged(startOfParagraph, paragraphLength);
        }

		startOfParagraph += paragraphLength;
		while (startOfParagraph < endOffset)
		{
            // The path is adjusted by the previous paragraph's length before the innermost
            // iterator's current box is taken as this paragraph's box.
            BoxListUtils.truncateToOffset(iterators, paragraphLength);

			boolean paragraphChanged = updateListInfo(bm, (LayoutBox)iterators.get(iterators.size() - 1).peek(), startOfParagraph, iterators);
			// getRangeEnd is inclusive: a paragraph starting at 150 whose range ends at 199 has
			// length 50, so the next one starts at 200.
			paragraphLength = resolver.getRangeEnd() - startOfParagraph + 1;

			if (paragraphChanged)
            {
                changed = true;
			    host.onRangeChanged(startOfParagraph, paragraphLength);
            }

			startOfParagraph += paragraphLength;
		}

        listCache.clear();

        return changed;
	}

    /**
     * Returns whether the box's labels differ from before. A paragraph with list index -1 loses
     * its ListInfo and counts as changed only if it had one. For list paragraphs, a new ListInfo,
     * a different id count or a different list id counts as changed; otherwise the ids are
     * compared element by element.
     */
    private boolean updateListInfo(DocumentModelCore bm, LayoutBox dbox, int offset, List<LayoutIterator> iterators)
    {
        boolean changed = true;

        resolver.loadParagraph(bm.getWordDocument(), bm, offset);
        int listIndex = resolver.getListIndex();

        // set the list information
        if (listIndex == -1)
        {
            changed = dbox.getListInfo() != null;
            dbox.setListInfo(null);
        }
        else
        {
            final int listId = resolver.getListId();
            final int listLevel =  resolver.getListLevel();

            final int[] ids = computeListIds(bm.getWordDocument(), iterators, listIndex, listLevel);
            ListInfo listInfo = dbox.getListInfo();
            if (listInfo == null)
            {
                listInfo = new ListInfo();
            }

            if ( listInfo.ids != null
                  && listInfo.ids.length == ids.length
                  && listInfo._listId == listId )

            {
                changed = false;
                for (int i = 0; i < ids.length; i++)
                {
                    if (ids[i] != listInfo.ids[i])
                    {
                        changed = true;
                        break;
                    }
                }
            }

            listInfo.ids = ids;
            listInfo._listId = listId;

            dbox.setListInfo(listInfo);
        }

        return changed;
    }

    /**
     * Produces label numbers for levels 0 through listLevel. When earlier ids exist, a fresh array
     * from the list info is overlaid with them, and the current level is incremented only if the
     * earlier ids reached it. With earlier ids {2,3}: level 1 gives {2,4}, level 0 gives {3}, and
     * level 2 gives {2,3,n}, where n is the list info's number for level 2.
     */
    private int[] computeListIds(DocumentModel document, List<LayoutIterator> iterators, int listIndex, int listLevel)
    {
        int[] ids;

        if (listIndex < listCache.size())
        {
            ids = listCache.get(listIndex);
        }
        else
        {
            ids = null;
        }

        if (ids == null)
            ids = searchIds(iterators, listIndex);

        if (ids != null)
        {
            int[] oldIds = ids;
            ids = buildIds(document, listIndex, listLevel);

            System.arraycopy(oldIds, 0, ids, 0, Math.min(oldIds.length, ids.length));

            if (listLevel < oldIds.length)
            {
                ids[listLevel]++;

                final int listCount = resolver.getListInfo().getCount();
                // With a count of 5, a value that reaches 6 restarts at the list's start number.
                if (listCount > 0 && ids[listLevel] > listCount)
                {
                    ids[listLevel] = resolver.getListInfo().getStart();
                }
            }
        }

        if (ids == null)
        {
            ids = buildIds(document, listIndex, listLevel);
        }

        // set in cache
        while (listIndex >= listCache.size())
		{
            listCache.add(null);
		}

        // The list was padded with nulls above, so listIndex is a valid slot here.
        listCache.set(listIndex, ids);
        return ids;
    }

    /**
     * Reads only the resolver's list info, so the resolver must hold the current paragraph.
     */
    private int[] buildIds(DocumentModel document, int listIndex, int listLevel)
    {
        int[] ids = new int[listLevel + 1];
        for (int i = 0; i <= listLevel; i++)
        {
            ids[i] = resolver.getListInfo().getNumber(i);
        }

        return ids;
    }

    /**
     * foundIds is reset after it is read, so a later search with no match returns null rather than
     * this result.
     */
    private int[] searchIds(List<LayoutIterator> iterators, int listIndex)
    {
        idChecker._listId = listIndex;
        BoxListUtils.visitBackward(iterators, idChecker);
        int[] retValue = idChecker.foundIds;

        idChecker.foundIds = null;
        return retValue;
    }

    /**
     * Matches boxes whose ListInfo maps to _listId through ListNumberFormatter.getListId. visit
     * records that box's ids and returns 0 on a match, and returns 1 for every other box.
     */
    static class ListIdChecker implements BoxListUtils.Visitor
    {
        int _listId;
        DocumentModel document;
        int[] foundIds;

        public void setDocument(DocumentModel document)
        {
            this.document = document;
        }

        @Override
        public int visit(LayoutBox dbox)
        {
            ListInfo listInfo = dbox.getListInfo();
            if (listInfo != null)
            {
                // check the list index first
                if (_listId == ListNumberFormatter.getListId(document, listInfo))
                {
                    foundIds = listInfo.ids;
                    return 0;
                }
            }

            return 1;
        }
    }
}

package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.layout.ListLevelInfo;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives paragraph boxes their list numbers in document order. It carries the latest numbers per
 * list id within one pass, and that state lives in the instance.
 */
public final class NumberingUpdater {

    private final IntRef heightHolder = new IntRef();
    /**
     * Indexed by resolved list id. It is cleared at the end of each pass, so counts never carry
     * into the next one.
     */
    private ArrayList<int[]> cachedLists = new ArrayList<int[]>();
    ParagraphPropertiesReader listProps = new ParagraphPropertiesReader(true);
    private final NumberingVisitor collector = new NumberingVisitor();

    /**
     * Creates a ListLevelInfo that corresponds to the given paragraph and sets
     * it to the SimpleLayoutNode. If paragraph for box is not a list item, then
     * the number info is set to null.
     * @param node represents the paragraph
     * @param paragraphStart any offset (document-wide) inside the paragraph
     * @param nodeStack is the parent stack of the paragraph
     * @return whether the numbering of the node has changed
     */
    private boolean updateNumbering(ElementRangeSink doc, SimpleLayoutNode node,
                                int paragraphStart, List<NodeIterator> nodeStack) {
        boolean numberingChanged = true;

        listProps.update(doc.getTextModel(), doc, paragraphStart);
        int listId = listProps.getListIdResolved();
        // -1 means the paragraph is not a list item.
        if (listId == -1) {
            // set number to null only if it was not that way already, just to
            // maintain the info about whether the numbering has changed
            numberingChanged = (node.getLevelData() != null);
            node.setLevelData(null);
        } else {
            // The unresolved id is what is stored and compared, while numbers are keyed by the
            // resolved id.
            int savedListId = listProps.getListId();
            int listLevel = listProps.getListLevel();
            
            int[] numbers = computeNumbers(doc.getTextModel(), nodeStack, listId, listLevel);
            ListLevelInfo levelInfo = node.getLevelData();
            if (levelInfo == null) {
                levelInfo = new ListLevelInfo();
            }

            // check if the new numbering is different from the previous one
            if (levelInfo.levelIds == null || levelInfo.levelIds.length != numbers.length ||
                levelInfo._listId != savedListId) {
                numberingChanged = true;
            } else {
                numberingChanged = false;
                for (int i = 0; i < numbers.length; i++) {
                    if (numbers[i] != levelInfo.levelIds[i]) {
                        numberingChanged = true;
                        break;
                    }
                }
            }

            levelInfo.levelIds = numbers;
            levelInfo._listId = savedListId;
            node.setLevelData(levelInfo);
        }
        return numberingChanged;
    }
    
    /**
     * Takes the list's last numbers from the cache, else from an earlier box, then resizes them to
     * listLevel+1 and bumps this level if it existed before. Example: [3,2] at level 1 gives
     * [3,3]; [3,2] at level 0 gives [4]; [3] at level 1 gives [3, start of level 1].
     */
    private int[] computeNumbers(DocumentModel wd, List<NodeIterator> nodeStack,
                                 int listId, int listLevel) {
        int[] numbers = null;
        if (listId < cachedLists.size()) {
            numbers = cachedLists.get(listId);
        }
        
        if (numbers == null) {
            numbers = collectNumbers(nodeStack, listId);
        }
        
        if (numbers != null) {
            int[] origNumbers = numbers;
            numbers = createNumbers(wd, listId, listLevel);
            // copy the numbers from the previous data. (If the original level count
            // was larger than the current, we just ignore the extra numbers).
            // But if the original level count was smaller than the current we
            // keep the start values of the additional levels.
            System.arraycopy(origNumbers, 0, numbers, 0, Math.min(origNumbers.length, numbers.length));

            // Increase the number of the level we are processing, if the
            // previous data already had it.
            if (listLevel < origNumbers.length) {
                numbers[listLevel]++;
                // wrap around when the maximum is exceeded
                int maxNumber = listProps.getListLevels().getMaxNumber();
                // A maximum of 0 or less means the numbers never wrap.
                if (maxNumber > 0 && numbers[listLevel] > maxNumber) {
                    numbers[listLevel] = listProps.getListLevels().getStartAt();
                }
            }
        }
        if (numbers == null) {
            numbers = createNumbers(wd, listId, listLevel);
        }

        // The cache is padded with nulls so that set at listId is in range.
        while (listId >= cachedLists.size()) {
            cachedLists.add(null);
        }
        // cache the computed numbers
        cachedLists.set(listId, numbers);
        return numbers;
    }
    

    private int[] createNumbers(DocumentModel wd, int listId,
                                      int listLevel) {
        int[] numbers = new int[listLevel + 1];

        // start values of all levels up to the one we are processing
        for (int i = 0; i <= listLevel; i++) {
            numbers[i] = listProps.getListLevels().getStartAtFor(i);
        }
        return numbers;
    }

    private boolean applyNumberingRange(DocumentBoxMaster boxMaster,
            int from, int length)
    {
        boolean invalidationReq = false;
        
        int to = from + length;
        ElementRangeSink doc = boxMaster._document;

        // Resolve list properties for initial paragraph.
        int paraStart = doc.getParagraphStart(from, ElementPropertiesType.paragraphProperties);
        int paraEnd = doc.getElementLength(from, ElementPropertiesType.paragraphProperties);
        
        // When the first paragraph ends within the range, the range is widened back to that
        // paragraph's start. Example: from 10, paragraph start 4 and 6 left to its end give from 4
        // and paraEnd 12.
        if (paraEnd <= length) {
            paraEnd += from - paraStart;
            from = paraStart;
        }

        // heightHolder receives the offset left inside the deepest box, not a height.
        List<NodeIterator> nodeStack = boxMaster.getBoxPath(from, heightHolder);
        if (nodeStack.size() >= 1) {
            int curHeight = heightHolder._value;

            collector.setWordDocument(doc.getTextModel());

            // Compute the number for box that contains start position.
            boolean invalidate = false;
            // The first box is only renumbered when from is its paragraph's start.
            if (paraStart == from) {
                SimpleLayoutNode node = (SimpleLayoutNode)(nodeStack.get(nodeStack.size() - 1)).peek();
                invalidate = updateNumbering(doc, node, from, nodeStack);
            }

            // start backs up to the deepest box's start, and length2 runs from there to the
            // paragraph end.
            int start = from - curHeight;
            int length2 = paraEnd + curHeight;

            if (invalidate) {
                boxMaster.onRangeChanged(start, length2);
                invalidationReq = true;
            }
            // Compute numbers for next boxes until we reach end.
            for (int pos = start + length2; pos < to; pos += length2) {
                BoxListUtils.truncate(nodeStack, length2);
                SimpleLayoutNode node = (SimpleLayoutNode)nodeStack.get(nodeStack.size() - 1).peek();
                invalidate = updateNumbering(doc, node, pos, nodeStack);
                // The end index is inclusive, hence the +1. It is read from listProps as updated
                // for this paragraph.
                length2 = listProps.getEndIndex() - pos + 1;
                
                if (invalidate) {
                    boxMaster.onRangeChanged(pos, length2);
                    invalidationReq = true;
                }
            }

            cachedLists.clear();
        }
        
        return invalidationReq;
    }
    
    /**
     * Refreshes numbering for next paragraphs.
     * Numbers for boxes that intersect with the from to length range and
     * for boxes that contain paragraphs which intersect this range.
     */
    public boolean refreshNumbering(DocumentBoxMaster boxMaster, int from, int length) {
        boolean result;
        // Only the pass holds the box master's lock. listProps is cleared after it.
        synchronized(boxMaster) {
            result = applyNumberingRange(boxMaster, from, length);
        }
        listProps.clear();
        return result;
    }

    private int[] collectNumbers(List<NodeIterator> nodeStack, int listId) {
        collector._listId = listId;
        BoxListUtils.removeMatching(nodeStack, collector);
        // The visitor's numbers are taken and reset to null, so a later search cannot reuse them.
        // The result is null when no box matched.
        int[] numbers = collector.numbers;
        collector.numbers = null;
        return numbers;
    }

    static class NumberingVisitor implements BoxListUtils.BoxVisitor {

        int _listId;
        int[] numbers;
        DocumentModel wordDocument;

        @Override
        public int visit(SimpleLayoutNode node) {
            // Returns 0 for a box of the same list, taking its levels as the latest numbers, and 1
            // for any other box.
            int result;
            ListLevelInfo levelData = node.getLevelData();
            if (levelData != null &&
                _listId == ListNumberFormatter.getListId(wordDocument, levelData)) {
                numbers = levelData.levelIds;
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }

        public void setWordDocument(DocumentModel wd) {
            wordDocument = wd;
        }
    }
}

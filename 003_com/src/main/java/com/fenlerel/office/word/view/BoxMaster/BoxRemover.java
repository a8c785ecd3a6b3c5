/*
 * Deletes a span of text length from the box tree, recursing down from the root document box.
 * Children that lie wholly inside the span are removed, partly covered children are shortened
 * recursively, and at a leaf SimpleLayoutNode the length is reduced directly. The changed and
 * tableTouched flags report to the caller what happened during the last removeRange.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

public class BoxRemover {

    /**
     * Set only when a whole child node was removed; shrinking a leaf alone leaves it false.
     */
    public boolean changed;
    /**
     * Set when a TableLayout directly inside a TableCell was removed.
     */
    public boolean tableTouched;

    private DocumentBoxesModel boxes;

    /**
     * Example: children of lengths 5, 5, 5 with position 3 and length 8: the first child loses 2
     * units from its offset 3, the second (5 <= 6) is removed, and the third loses 1 unit from its
     * start.
     */
    private final void deleteRange(LayoutNode parent, int position, int length)
    {
        NodeIterator current = parent.cursorAt(position);
        if (null != current && current.hasNext()) {
            LayoutNode child = current.next();
            // Makes position relative to the start of the child that contains it.
            position -= current.getOffset();
            int childLength = child.length();
            int partialLength = childLength - position;
            if (partialLength > length) partialLength = length;
            if (position > 0) {
                deleteRange(child, position, partialLength);
                current.adjustLength(-partialLength);
                if (!current.hasNext()) return;
                child = current.next();
                childLength = child.length();
                length -= partialLength;
            }
            // Whole children are removed while they fit in what is left; a zero-length child is
            // also removed once length has reached 0.
            while (childLength <= length) {
                if (parent instanceof TableCell && child instanceof TableLayout) {
                	tableTouched |= true;
                }
                current.remove();
                changed = true;
                length -= childLength;
                if (!current.hasNext()) return;
                child = current.next();
                childLength = child.length();
            }
            if (length > 0) {
                deleteRange(child, 0, length);
                current.adjustLength(-length);
            }
        } else {
            // Leaf case: there is no child at position, so the range must lie inside this
            // SimpleLayoutNode.
            assert (parent instanceof SimpleLayoutNode);
            assert (position + length <= parent.length());
            int newLength = parent.length() - length;
            ((SimpleLayoutNode)parent).setLength(newLength);
        }
    }

    public void removeRange(DocumentBoxesModel boxes, int position, int length) {
        // Holds the lock on boxes for the whole delete; the boxes field is set only for the
        // duration of the call.
        synchronized(boxes) {
            this.boxes = boxes;
            changed = false;
            tableTouched = false;
            deleteRange(this.boxes._documentBox, position, length);
            this.boxes = null;
        }
    }

}

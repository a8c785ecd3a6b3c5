/*
 * Walks a stack of NodeIterator cursors over a layout tree, where the last list entry is the
 * deepest cursor and each earlier entry sits in an ancestor node. removeMatching walks backwards
 * over leaf nodes on a copy of the stack and hands each SimpleLayoutNode to a BoxVisitor until it
 * answers 0. truncate walks forwards on the caller's own stack, summing node lengths up to a limit
 * and descending into the node that straddles it. Both push a cursor when they enter a composite
 * node and pop one when its cursor runs out.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import java.util.ArrayList;
import java.util.List;

public class BoxListUtils {

    /**
     * Callback for removeMatching: a return of 0 ends the walk, and any other value lets it go on
     * to the preceding leaf.
     */
    public interface BoxVisitor {
        int visit(SimpleLayoutNode box);
    };

    /**
     * Builds a parallel list holding cursorHere() of each entry, so removeMatching pushes and pops
     * on this list rather than on the caller's.
     */
    static public List<NodeIterator> copyList(List<NodeIterator> list)
    {
        int n = list.size();
        ArrayList<NodeIterator> result = new ArrayList<NodeIterator>(n);
        for(int i = 0; i < n; i++) {
            result.add(list.get(i).cursorHere());
        }
        return result;
    }

    /**
     * The list must not be empty, since the walk starts from its last entry.
     */
    static public void removeMatching(List<NodeIterator> list, BoxVisitor visitor)
    {
        List<NodeIterator> c = copyList(list);
        int position = c.size() - 1;
        NodeIterator current = c.get(position);
        for (;;) {
            if (current.hasPrevious()) {
                LayoutNode prev = current.previous();
                if (prev instanceof SimpleLayoutNode) {
                    if (0 == visitor.visit((SimpleLayoutNode)prev)) {
                        return;
                    }
                } else {
                    // A cursor at the last unit is advanced once so that its previous() yields the
                    // node's final child; if cursorAt gives null, the node is skipped.
                    NodeIterator lastPrev = prev.cursorAt(prev.length() - 1);
                    if (null != lastPrev) {
                        lastPrev.next();
                        c.add(lastPrev);
                        position += 1;
                        current = lastPrev;
                    }
                }
            } else {
                // This cursor has no earlier siblings left, so it is popped and the walk resumes
                // in its parent.
                c.remove(position);
                position -= 1;
                if (position < 0) return;
                current = c.get(position);
            }
        }
    }

    /**
     * Returns the length passed over and leaves the list positioned there, with a cursor added for
     * each node descended into. Example: limit 10 and sibling lengths 4, 5, 3: 4 and 5 are
     * consumed (result 9), 3 would give 12, so the walk descends into the third node with
     * cursorAt(1).
     */
    static public int truncate(List<NodeIterator> list, int maxLength)
    {
        int position = list.size() - 1;
        int result = 0;
        NodeIterator current = list.get(position);
        for (;;) {
            if (current.hasNext()) {
                LayoutNode next = current.peek();
                int length = next.length();
                if (result + length <= maxLength) {
                    result += length;
                    current.next();
                } else {
                    // descend into the node containing the limit; stop if that is not possible
                    NodeIterator partialBox =
                        current.peek().cursorAt(maxLength - result);
                    if (null != partialBox) {
                        list.add(partialBox);
                        position += 1;
                        current = partialBox;
                        partialBox.peek();
                        result += partialBox.getOffset();
                    } else {
                        return result;
                    }
                }
            } else {
                list.remove(position);
                position -= 1;
                if (position < 0) return result;
                current = list.get(position);
                // The parent cursor only peeked at the child it descended into, so next() steps
                // past that child before the walk continues.
                current.next();
            }
        }
    }

}

/*
 * Top-level math container that customizes Java serialization of its element tree, because child
 * lists are transient in MathElement. writeObject flattens the tree into one list, walking it with
 * a stack. For each non-TextRun element it records the list indexes of its children, using key -1
 * for this object's own children. readObject reads both objects back and rebuilds each child list
 * through setElements, turning the indexes into elements. TextRun and null entries are never
 * expanded, so no child lists are stored for them.
 */
package com.fenlerel.office.word.documentModel.math;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class OMath extends HorizontalMathContainer {
    private static final long serialVersionUID = -8744070234857944730L;
    static final boolean assertionsDisabled = (!OMath.class.desiredAssertionStatus());

    // The element tree is stored as a flat list plus a map from element index to child indexes; key -1 holds the root's children
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // These reads must match the two writeObject calls that follow defaultWriteObject, in the
        // same order.
        ArrayList<MathElement> elementsTmp = (ArrayList) in.readObject();
        HashMap<Integer, ArrayList<Integer>> elementsLinksTmp = (HashMap) in.readObject();
        ArrayList<Integer> childrenOfElement = (ArrayList) elementsLinksTmp.get(-1);
        // With assertions off the null check is skipped, so a missing root entry fails at size()
        // instead.
        if (assertionsDisabled || childrenOfElement != null) {
            ArrayList<MathElement> children = new ArrayList();
            for (int i = 0; i < childrenOfElement.size(); i++) {
                children.add(elementsTmp.get(childrenOfElement.get(i).intValue()));
            }
            setElements(children);
            // Every non-null, non-TextRun entry needs a map entry. writeObject records one for
            // each element it pushes onto the stack.
            for (int i = 0; i < elementsTmp.size(); i++) {
                MathElement e = elementsTmp.get(i);
                if (!(e == null || (e instanceof TextRun))) {
                    ArrayList<Integer> childrenOfElement2 = (ArrayList) elementsLinksTmp.get(Integer.valueOf(i));
                    if (assertionsDisabled || childrenOfElement2 != null) {
                        ArrayList<MathElement> children2 = new ArrayList();
                        for (int j = 0; j < childrenOfElement2.size(); j++) {
                            children2.add(elementsTmp.get(childrenOfElement2.get(j).intValue()));
                        }
                        e.setElements(children2);
                    } else {
                        throw new AssertionError();
                    }
                }
            }
            return;
        }
        throw new AssertionError();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<MathElement> elementsTmp = new ArrayList();
        HashMap<Integer, ArrayList<Integer>> elementsLinksTmp = new HashMap();
        Stack<MathElement> stack = new Stack();
        ArrayList<Integer> roots = new ArrayList();
        for (MathElement current : getElements()) {
            // TextRun elements go into the list but are not pushed, so no child entry is written
            // for them.
            if (!(current instanceof TextRun)) {
                stack.push(current);
            }
            roots.add(Integer.valueOf(elementsTmp.size()));
            elementsTmp.add(current);
        }
        elementsLinksTmp.put(-1, roots);
        while (!stack.empty()) {
            MathElement current = stack.pop();
            // indexOf finds the slot where current was added; if the same element object is
            // reachable twice, this gives its first slot.
            int currentIndex = elementsTmp.indexOf(current);
            ArrayList<Integer> children = new ArrayList();
            for (MathElement el : current.getElements()) {
                if (!(el == null || (el instanceof TextRun))) {
                    stack.push(el);
                }
                // Each child's index is the list size before it is added, which is the slot it
                // takes.
                children.add(Integer.valueOf(elementsTmp.size()));
                elementsTmp.add(el);
            }
            // Example: root children Lim and TextRun at slots 0 and 1 give -1 → [0, 1]. The Lim's
            // body and limit take slots 2 and 3, giving 0 → [2, 3].
            elementsLinksTmp.put(currentIndex, children);
        }
        out.writeObject(elementsTmp);
        out.writeObject(elementsLinksTmp);
    }
}

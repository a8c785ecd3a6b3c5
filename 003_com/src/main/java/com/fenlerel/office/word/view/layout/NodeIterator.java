/*
 * List iterator over child layout nodes that also reports the character and pixel offsets at the
 * cursor and takes in size changes of a node.
 */
package com.fenlerel.office.word.view.layout;

import java.util.ListIterator;

public interface NodeIterator extends ListIterator<LayoutNode>
{
	public int getOffset();

	public NodeIterator cursorHere();

	public LayoutNode peek();

	public void adjustHeight(int multilineChange, int heightDiff);
    public int getYOffset();

	public void adjustLength(int diff);

}

package com.fenlerel.office.word.view.layout;

public abstract class LayoutNode
{
	abstract public int height();

	/**
	 * Frees children depth-first before clearing this node. A node whose cursorAt(0) returns null
	 * gets only clear().
	 */
	public final void free()
	{
		NodeIterator c = cursorAt(0);

		if (c != null)
		{
			while (c.hasNext())
			{
				c.next().free();
			}
		}
		clear();
	}

	/**
	 * Returns the kind of this node
	 */
	abstract public int getKind();

	/**
	 * Returns the length of this node
	 */
	abstract public int length();

	abstract public NodeIterator cursorAt(int pos);

	abstract public NodeIterator seek(int pos, int pixel);

	abstract public int width();

	protected abstract void clear();

}

/*
 * Mutable holder that pairs a list id with an array of level ids.
 */
package com.fenlerel.office.word.view.layout;

public final class ListLevelInfo
{
	public int _listId;
	public int[] levelIds;

}

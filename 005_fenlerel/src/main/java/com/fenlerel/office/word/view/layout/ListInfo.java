/*
 * Plain holder of a list id and its numbers array.
 */
package com.fenlerel.office.word.view.layout;

public final class ListInfo
{
    public int _listId;
    /**
     * Numbers array
     */
    public int[] ids;
}

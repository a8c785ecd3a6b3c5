/*
 * Pairs a list's properties with the list id that the document model returned when
 * RtfDocumentConverter registered them through addList or addListOverride.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.documentModel.properties.ListProperties;

public class ListEntry
{
    public ListProperties listProperties;
    public int _listId;
    
    public ListEntry(final int listId, final ListProperties listProperties) {
        super();
        this.listProperties = listProperties;
        this._listId = listId;
    }
}

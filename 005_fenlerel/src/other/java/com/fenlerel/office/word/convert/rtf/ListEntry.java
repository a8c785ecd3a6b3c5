/*
 * Pairs the document index a list received when the builder added it with the properties it was
 * added with.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.documentModel.properties.ListProperties;

public class ListEntry {

	public ListProperties listProperties;
	public int _listId;
	
	public ListEntry(int _listId, ListProperties listProperties) {
		super();
		this.listProperties = listProperties;
		this._listId = _listId;
	}

}

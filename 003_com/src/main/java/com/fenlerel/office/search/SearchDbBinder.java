/*
 * Exposes SearchDatabase.findTopPath through the Binder stub, so getTopPath answers local and
 * remote callers alike.
 */
package com.fenlerel.office.search;

public class SearchDbBinder extends SearchDbInterface.Stub {

	SearchDatabase database;

	public SearchDbBinder(SearchDatabase database) {
		this.database = database;
	}

	@Override
	public String getTopPath() {
		return database.findTopPath();
	}

}

/*
 * Lazily creates one shared SearchDatabase using double-checked locking on a volatile field; clear
 * closes it under the same lock and leaves the reference in place.
 */
package com.fenlerel.office.search;

import android.content.Context;

public class SearchDatabaseProvider {

	private static volatile SearchDatabase instance = null;

	private static Object lock = new Object();

	public static SearchDatabase getInstance(Context context) {
		if (instance == null) synchronized (lock) {
			if (instance == null)
				instance = new SearchDatabase(context);
		}
		return instance;
	}

	public static void clear() {
		synchronized (lock) {
			if (instance != null) {
				instance.close();
			}
		}
	}

}

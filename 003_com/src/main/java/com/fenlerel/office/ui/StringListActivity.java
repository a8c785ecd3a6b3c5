/*
 * Activity that lists strings whose resource ids come from a subclass and passes the id of a
 * tapped row to onItemSelected. The ids are read once in onCreate and kept, so each row position
 * maps back to its id.
 */
package com.fenlerel.office.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;

public abstract class StringListActivity extends Activity {
	private int[] itemIds;

	protected abstract int[] getItemIds();

	protected abstract void onItemSelected(int itemId);

	protected ListView getListView() {
		return (ListView) findViewById(AppResources.AppViewIds.list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.AppLayouts.stringList);
		VersionCompatibilityUtils.getInstance().configureWindow(getWindow());

		// Kept in a field because the click listener indexes it by row position; tapping row 2,
		// for example, passes itemIds[2].
		itemIds = getItemIds();

		String[] items = new String[itemIds.length];
		// Each id is turned into its string in order, so positions in items and itemIds line up.
		for (int i = 0; i < items.length; i++)
			items[i] = getString(itemIds[i]);

		ArrayAdapter aa = new ArrayAdapter(this, AppResources.AppLayouts.stringListItem, AppResources.AppViewIds.itemText, items);

		getListView().setAdapter(aa);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				onItemSelected(itemIds[position]);
			}
		});
	}

}

/*
 * Table-of-contents adapter: it inflates one row layout per tree node, writes the TOCItem's title
 * into it, and computes each row's indent from the node's level. Clicks arrive through
 * onItemClick, which casts the row's tag to TOCItem and passes it to the OnTocItemClickListener.
 */
package com.fenlerel.office.pdf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.office.AppResources;

import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.a;
import pl.polidea.treeview.c;

public class TocAdapter extends a<TOCItem> implements AdapterView.OnItemClickListener {
	private OnTocItemClickListener listener;
	public TocAdapter(Activity activity, TreeStateManager<TOCItem> manager, int numberOfLevels)
	{
		super(activity, manager, numberOfLevels);
	}
	
	/**
	 * Fills an existing row with the node's title; the inflating overload also uses it.
	 */
	@Override
	public View a(View view, c<TOCItem> node) {
		final TextView titleText = (TextView) view.findViewById(AppResources.AppViewIds.toc_item_title);
		final TOCItem item = node.bpj();
		titleText.setText(item.getTitle());
		return view;
	}

	@Override
	public View a(c<TOCItem> node) {
		final LayoutInflater layoutInflator = getActivity().getLayoutInflater();
		// Inflated with no parent; the caller places the row.
		final LinearLayout viewLayout = (LinearLayout) layoutInflator.inflate(AppResources.AppLayouts.toc_item, null);
		return a(viewLayout, node);
	}
	
	@Override
	protected int b(c<TOCItem> node)
	{
		// Half of bpg() per level, plus one extra unit when bpf() is true: with bpg() = 40, level
		// 2 and bpf() true, this gives 20 * 3 = 60.
		final float unit = 0.5f * bpg();
		final int level = node.getLevel();
        return (int) (unit * (level + (bpf() ? 1 : 0)));
	}
	
	@Override
	public long getItemId(int position) {
		c<TOCItem> node = GC(position);
		return node.getId();
	}

	public void setOnTocItemClickListener(OnTocItemClickListener listener) {
		this.listener = listener;
	}
	
	public interface OnTocItemClickListener {
		void onTocItemClick(TOCItem item);
	}

	@Override
	public void c(View item, Object itemTag) {
		// The tag must hold a TOCItem, and a listener must be set before any click, since neither
		// is checked.
		TOCItem tocItem = (TOCItem)itemTag;
		listener.onTocItemClick(tocItem);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		c(view, view.getTag());
	}

}

/*
 * Holds the display data of a menu or location entry: title, summary, description or full path,
 * icon, checked state, the empty-location message and the network flag. Title and summary can be
 * set as text or as resource ids, which the getters resolve on first use and then cache.
 */
package com.fenlerel.office;

import android.content.Context;

import com.fenlerel.util.FileUtils;

public class MenuItemInfo
{
	private int _iconId = AppResources.AppDrawables.menu_item_icon;
	private CharSequence title;
	private CharSequence summary;
	private CharSequence description;
	/**
	 * -1 means no resource; getTitle and getSummary then return whatever text was set, which may
	 * be null.
	 */
	private int titleResId = -1;
	private int summaryResId = -1;
	private boolean checked;
	private int hintResId = -1;
	/**
	 * No setter exists here, so getHelpId always returns -1.
	 */
	private int helpId = -1;
	private boolean requiresNetwork;
	
	public CharSequence getSummary(Context context) {
		if(summary == null && summaryResId >= 0)
			summary = context.getText(summaryResId);
		
		return summary;
	}	
	
	public CharSequence getTitle(Context context) {
		if(title == null && titleResId >= 0)
			title = context.getText(titleResId);
		
		return title;
	}
	
	public void setChecked(boolean value) { checked = value; }
	/**
	 * Empty text is stored as null, so a later getSummary can fall back to summaryResId; setTitle
	 * treats the title the same way.
	 */
	public void setSummary(CharSequence str) { summary = ((str != null && str.length() > 0) ? str : null); }
	public void setTitleResId(int id) { titleResId = id; }
	public void setTitle(CharSequence title) { this.title = ((title != null && title.length() > 0) ? title : null); }
	/**
	 * Unlike setFullPath, this passes the value through FileUtils.normalize.
	 */
	public void setDescription(CharSequence value) { description = FileUtils.normalize(value); }
	
	public CharSequence getDescription() { return description; }
	public String getDescriptionString() { return (description != null ? description.toString() : null); }
		
	public int getHelpId() { return helpId; }

	public boolean isChecked() { return checked; }	
	
	public void setIcon(int iconId) { this._iconId = iconId; }

	/**
	 * The message a location shows when it is empty; -1 for the default one.
	 */
	public int getEmptyMessage() { return hintResId; }
	public void setEmptyMessage(int resId) { hintResId = resId; }
	/**
	 * The whole path, e.g. a container path followed by the archive entries, replaces the path.
	 */
	public void setFullPath(CharSequence path) { description = path; }
	public boolean requiresNetwork() { return requiresNetwork; }
	public void setRequiresNetwork(boolean value) { requiresNetwork = value; }
	public int getIcon() { return _iconId; }
}

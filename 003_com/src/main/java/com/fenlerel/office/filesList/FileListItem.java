package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;

import java.io.File;

/**
 * Base of the file list entries: keeps the row layout and supplies the parts of FileListEntry
 * that most entries share. One layout serves the list and the large list unless an entry
 * overrides getSortKey; the grid shows the two-line row as a grid cell.
 */
public abstract class FileListItem implements FileListEntry
{
	private int layoutResource;

	public FileListItem()
	{
		this(AppLayouts.list_item_two_lines);
	}

	public FileListItem(int layoutResource)
	{
		this.layoutResource = layoutResource;
	}

	public void setLayoutResource(int layoutResource)
	{
		this.layoutResource = layoutResource;
	}

	@Override
	public int getLayoutResource()
	{
		return layoutResource;
	}

	/**
	 * The row layout used in the grid; the two-line list row becomes the grid cell that the other
	 * grid entries have, its name under the icon.
	 */
	@Override
	public int getViewType()
	{
		return layoutResource == AppLayouts.list_item_two_lines ? AppLayouts.asset_entry : layoutResource;
	}

	/**
	 * The row layout used in the large list.
	 */
	@Override
	public int getSortKey()
	{
		return layoutResource;
	}

	@Override
	public ListItemView createViewHolder(View convertView)
	{
		return new ImageItemHolder(convertView);
	}

	@Override
	public ListItemView createThumbnailHolder(View convertView)
	{
		return new ImageItemHolder(convertView);
	}

	@Override
	public ListItemView createDetailHolder(View convertView)
	{
		return new ImageItemHolder(convertView);
	}

	@Override
	public File getFile(Context context)
	{
		return null;
	}

	@Override
	public void load(Context context, LoadListener listener)
	{
		// Entries that cannot be removed refuse by cancelling.
		listener.onCancelled();
	}

	@Override
	public void delete(Context context, CompletionCallback callback)
	{
	}

	@Override
	public void openWith(Activity context, OpenListener listener)
	{
		open(context, listener);
	}

	@Override
	public boolean hasThumbnail()
	{
		return false;
	}

	@Override
	public Bitmap getThumbnail(ThumbnailScannerProvider scanner)
	{
		return null;
	}

	@Override
	public String getEntryName()
	{
		return getFileName();
	}

	/**
	 * The folder part of getPath, or null when the path has none.
	 */
	@Override
	public String getParentPath()
	{
		String path = getPath();
		if (path == null)
			return null;
		int slash = path.lastIndexOf('/');
		return slash > 0 ? path.substring(0, slash) : null;
	}

	@Override
	public boolean isReadOnly()		{ return false; }
	@Override
	public boolean isHidden()		{ return false; }
	@Override
	public boolean isSelectable()	{ return false; }
	@Override
	public boolean isPinned()		{ return false; }
	@Override
	public boolean isLocked()		{ return false; }

	@Override
	public String getSubtitle()		{ return null; }
	@Override
	public String getSecondaryText()	{ return null; }
	@Override
	public CharSequence getDescription()	{ return null; }

	@Override
	public int getIconId()			{ return 0; }
	@Override
	public int getItemCount()		{ return 0; }
	@Override
	public int getLevel()			{ return 0; }
	@Override
	public int getOrder()			{ return 0; }
	@Override
	public int getColor()			{ return 0; }
	@Override
	public int getBadgeCount()		{ return 0; }
	@Override
	public int getPriority()		{ return 0; }

	/**
	 * The lower-case name, which the name sort compares.
	 */
	@Override
	public String getKey()
	{
		String name = getFileName();
		return name != null ? name.toLowerCase() : "";
	}

	@Override
	public long lastModified()		{ return 0; }

	@Override
	public String toString()
	{
		return getFileName();
	}
}

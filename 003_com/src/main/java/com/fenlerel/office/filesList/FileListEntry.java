/*
 * Defines what every row in the file list provides. Each row gives file facts such as name, path,
 * uri, mime type, size, date and flags. Its actions report their outcome through listener
 * callbacks rather than return values. It also supplies view support: icon, layout, view holders
 * and thumbnail. getInputStream and delete may throw CanceledException, so callers must handle
 * cancellation as well as I/O errors.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An entry shown in the file list.
 */
public interface FileListEntry
{
	/**
	 * Receives the outcome of load: the loaded entry, an error or a cancellation.
	 */
	public interface LoadListener
	{
		void onLoaded(FileListEntry entry);
		void onError(Throwable e);
        void onCancelled();
	}

	/**
	 * Receives the outcome of open and openWith; cached may be null, as MyDocumentsEntry and
	 * NewDocumentEntry pass when no local copy exists.
	 */
	public interface OpenListener
	{
		public void onOpened(Intent intent, File cached);
		public void onError(Throwable e);
		public void onCancelled();
	}

	/**
	 * Signals that delete has finished.
	 */
	public interface CompletionCallback
	{
		public void onComplete();
	}

	File getFile(Context context);
	void open(Activity context, OpenListener c);
    void load(Context context, LoadListener c);
    void delete(Context context, CompletionCallback c) throws CanceledException;
    boolean hasThumbnail();
    void openWith(Activity context, OpenListener c);

	public String getFileName();
	String getEntryName();
	long getFileSize();
	boolean isReadOnly();
	boolean isHidden();
	public boolean isDirectory();
	String getPath();
	String getParentPath();
	String getMimeType();

	InputStream getInputStream() throws CanceledException,IOException;

	String getSubtitle();
    public String getSecondaryText();
    CharSequence getDescription();

	public Drawable getIconDrawable();
	public int getIconId();
	public int getLayoutResource();
	public ListItemView createViewHolder(View convertView);
	public ListItemView createThumbnailHolder(View convertView);
    public ListItemView createDetailHolder(View convertView);
	Bitmap getThumbnail(ThumbnailScannerProvider scanner);

	int getOrder();
	int getLevel();

	long lastModified();

	String getKey();

	int getViewType();
	int getSortKey();
    int getColor();
    int getBadgeCount();
    boolean isSelectable();

    Uri getUri();
    String getUriString();

    public boolean isPinned();
    public int getPriority();

    public int getItemCount();
    public boolean isLocked();
}

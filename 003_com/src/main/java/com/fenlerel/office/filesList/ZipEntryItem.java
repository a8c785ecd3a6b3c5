/*
 * Wraps one entry of a zip archive as a file-list item and takes its display name from the part of
 * the entry name after the last slash. The constructor decides whether that name can be used as it
 * is or whether NeedZipEncodingException must be thrown so the caller can choose an encoding.
 * Opening goes through open, which either calls openEntry at once or shows PasswordDialog2 and
 * resumes in onPasswordEntered. The callback and context fields are held only across that exchange
 * and are cleared afterwards. The extension, subtitle and date text are computed on first request
 * and cached in fields.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.PasswordDialog2;
import com.fenlerel.zip.ZipProvider;
import com.fenlerel.zip.ZipUris;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class ZipEntryItem extends FileListItem implements PasswordDialog2.PasswordListener 
{
	private Uri uri;

	org.apache.commons.compress.archivers.zip.p zipEntry;
	org.apache.commons.compress.archivers.zip.v zipFile;
	String entryName;
	String lowerCaseName;
	private String extension, fileType, dateText;
	private FileListEntry.OpenListener callback;
	private Context context;
	int index;
	private boolean namesOnly;

	public ZipEntryItem(org.apache.commons.compress.archivers.zip.v zipFile, org.apache.commons.compress.archivers.zip.p zipEntry, int index, Uri uri, boolean namesOnly) throws NeedZipEncodingException
	{
		this.zipFile = zipFile;
		this.zipEntry = zipEntry;
		this.index = index;
		this.uri = uri;
		this.namesOnly = namesOnly;
		
		// The name is used as decoded when zipEntry.aGh().aFU() is true, when c(l.ecV) returns
		// non-null, or when the item's URI has an inner path; only otherwise are the raw name
		// bytes checked.
		boolean needUtf8 = zipEntry.aGh().aFU() || zipEntry.c(org.apache.commons.compress.archivers.zip.l.ecV)!=null || ZipUris.getInnerPath(uri)!=null;
		if (needUtf8)
		{
			String name = zipEntry.getName();
			
			int p = name.lastIndexOf('/');
			if (p != -1)
				name = name.substring(p + 1);
			
			entryName = name;
			lowerCaseName = entryName.toLowerCase();
		}
		else 
		{
			// Only the last path segment of the raw bytes is tested, so an entry whose file name
			// is plain ASCII is accepted even if its directory names are not.
			if(hasNonAsciiByte(zipEntry.aGg()))
			{
				throw new NeedZipEncodingException();
			}
			String name = zipEntry.getName();
			
			int p = name.lastIndexOf('/');
			if (p != -1)
				name = name.substring(p + 1);
			
			entryName = name;
			lowerCaseName = entryName.toLowerCase();
		}
	}
	
	/**
	 * Scans backwards from the end and stops at the first '/', so only the final segment counts.
	 * Java bytes are signed, so any byte of 0x80 or above reads as negative. Example: a non-ASCII
	 * byte in the directory part followed by "/a.txt" gives false, because the scan reaches '/'
	 * after "a.txt"; the same byte inside "a?.txt" gives true. A buffer with no slash is scanned
	 * whole, and an empty one gives false.
	 */
	public static boolean hasNonAsciiByte(byte buf[])
	{
		int len = buf.length;
		
		for (int i = len - 1; i >= 0; i--)
		{
			if (buf[i] < 0)
				return true;
			else if (buf[i] == '/')
				return false;
		}
		
		return false;
	}

	@Override
	public File getFile(Context context)
	{
		return null;
	}

	@Override
	public void open(Activity activity, OpenListener listener)
	{
		// In the password case these must survive until onPasswordEntered, which clears them; the
		// direct path clears them as soon as openEntry returns.
		callback = listener;
		this.context = activity;
		
		// When zipFile.d(zipEntry) is true, the entry is opened only after the user answers the
		// prompt, with this item acting as the listener.
		if (zipFile.d(zipEntry))
		{
			PasswordDialog2.show(activity, this, activity.getString(AppStrings.zip_password_prompt));
		}
		else
		{
			openEntry(null);
			callback = null;
			this.context = null;
		}
	}

	/**
	 * Reports through callback: onOpened with a view intent on success, or onError with whatever
	 * was thrown. The intent targets a ZipProvider URI built from the archive URI, the inner path,
	 * the full entry name and the password, and getSubtitle is passed along with it.
	 */
	private void openEntry(String password)
	{
		try
		{
			// With a password, a stream is opened and closed at once so that a wrong password
			// throws here and reaches onError before any intent is sent; errors from close are
			// ignored.
			if (password != null)
			{
				//attempt to open
				InputStream is = zipFile.a(zipEntry, password);
				try
				{
					is.close();
				}
				catch (Throwable th)
				{
				}
			}
			
			Intent i = FileOpenIntents.createViewIntent(ZipProvider.buildUri(ZipUris.getArchiveUri(uri), ZipUris.getInnerPath(uri), zipEntry.getName(), password), getSubtitle(), context, false);
			
			callback.onOpened(i, null);
		}
		catch (Throwable th)
		{
			callback.onError(th);
		}
	}

	@Override
	public void load(Context context, LoadListener loadListener)
	{
		// Zip entries have nothing to load, so the listener is told at once that the load was
		// cancelled.
		loadListener.onCancelled();
	}

	@Override
	public void delete(Context context, CompletionCallback callbackListener)
	{
	}

    @Override
    public void onPasswordEntered(String password)
    {
        // A null password means the prompt was dismissed without input, so the open is reported as
        // cancelled.
        if (password == null)
            callback.onCancelled();
        else
            openEntry(password);
        
        // Cleared after either outcome so this item no longer references the listener or the
        // activity.
        callback = null;
        context = null;
    }

	@Override
	public String getEntryName()
	{
		return this.entryName;
	}

	@Override
	public String getFileName()
	{
		// Recomputed from the stored entry name on each call instead of returning entryName; both
		// strip everything up to the last '/'.
		String name = zipEntry.getName();
		int p = name.lastIndexOf('/');
		if (p != -1)
			name = name.substring(p + 1);

		return name;
	}

	@Override
	public long getFileSize()
	{
		return zipEntry.getSize();
	}

	@Override
	public Drawable getIconDrawable()
	{
		return null;
	}

	@Override
	public InputStream getInputStream()
	{
	    return null;
	}

	@Override
	public String getMimeType()
	{
		return LocalFileItem.getMimeTypeForExtension(getSubtitle());
	}

	@Override
	public String getPath()
	{
		String path = zipEntry.getName();
		// With namesOnly false, the archive name is prefixed; if zipFile.getName() returns
		// "docs.zip", the entry "a/b.txt" gives "docs.zip/a/b.txt".
		if (namesOnly == false)
		{
			path = zipFile.getName() + "/" + path;
		}
		return path;
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public int getItemCount()
	{
		return AppStrings.zip_entry_title;
	}

	@Override
	public CharSequence getDescription()
	{
		// Formatted once with the default locale's date-time format and then cached. A time of 0
		// leaves dateText null, so the check repeats on every call and null is returned.
		if (dateText == null)
		{
			long time = zipEntry.getTime();
			if (time != 0)
				dateText = DateFormat.getDateTimeInstance().format(new Date(time));
		}
		return dateText;
	}

	@Override
	public String getSubtitle()
	{
		// Derived from entryName by LocalFileItem.extractExtension and cached; getMimeType,
		// getOrder and openEntry all go through this method.
		if (fileType == null)
			fileType = LocalFileItem.extractExtension(entryName);
		
		return fileType;
	}

	@Override
	public int getIconId()
	{
		return index;
	}

	@Override
	public int getLevel()
	{
		return AppStrings.zip_entry_large_icon;
	}

	@Override
	public int getOrder()
	{
		return LocalFileItem.getIconForExtension(getSubtitle());
	}

	@Override
	public int getColor()
	{
		return 0;
	}

	@Override
	public int getBadgeCount()
	{
		return AppStrings.zip_entry_list_name;
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}

	@Override
	public String getParentPath()
	{
		return this.entryName;
	}

	@Override
	public String getSecondaryText()
	{
		if (extension == null)
		{
			// Because p must be above 0, a name that starts with its only dot, such as ".profile",
			// or a name with no dot yields "". "Report.DOCX" gives "docx" because lowerCaseName is
			// used.
			int p = lowerCaseName.lastIndexOf('.');
			
			if (p > 0)
				extension = lowerCaseName.substring(p + 1);
			else
				extension = "";
		}

		return extension;
	}

	@Override
	public String getKey()
	{
		return lowerCaseName;
	}

	@Override
	public Uri getUri()
	{
		// Unlike the URI that openEntry builds, this one never carries a password.
		return ZipUris.buildUri(ZipUris.getArchiveUri(uri), ZipUris.getInnerPath(uri), zipEntry.getName(), null);
	}

	@Override
	public String getUriString()
	{
		return getUri().toString();
	}


	@Override
	public boolean isPinned()
	{
		return false;
	}

	@Override
	public int getPriority()
	{
		return 1;
	}

	
	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public long lastModified()
	{
		return zipEntry.getTime();
	}
}

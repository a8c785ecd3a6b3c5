/*
 * Wraps a java.io.File as a file-list entry and offers static helpers that map between extensions,
 * MIME types and icon resources. The constructor records once whether the file is a directory and
 * its lower-case name; the extension, date text and Uri are computed on first use and cached in
 * fields. MIME lookup checks a fixed table first, then Android's MimeTypeMap, and the icon helpers
 * fall back to an audio, image or video category by MIME prefix. Opening builds a view intent,
 * with FileBrowser handling directories. Deletion walks the tree depth-first and notifies the
 * media store for each path it removes.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fenlerel.mediastore.MediaStoreUpdater;
import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class LocalFileItem extends FileListItem
{
	File _file;
	int iconType;
	Drawable icon;
	/**
	 * Read once in the constructor, so it does not follow later changes on disk.
	 */
	boolean directory;
	/**
	 * Filled on the first getDescription call and reused after that.
	 */
	String dateText;
    /**
     * Serves as the key returned by getKey and as the source of the cached extension.
     */
    String lowerName;
	private Uri uri;
    /**
     * Null until getSecondaryText first runs; "" means the name has no extension.
     */
    String cachedExtension;
    /**
     * Optional MIME type given at construction. When it is set, open derives the extension from it
     * instead of from the file name.
     */
    String _mimeType;
	
	public LocalFileItem(File file, int iconType)
	{
        this(file, iconType, null);
	}
	
	public LocalFileItem(File file, Drawable icon)
	{
        // iconType 0 means hasThumbnail is true only if small_image also equals 0.
        this(file, 0, icon);
	}

    public LocalFileItem(File file, int iconType, Drawable icon)
    {
        this(file, iconType, icon, null);
    }

    public LocalFileItem(File file, int iconType, Drawable icon, String mime)
	{
		_file = file;
        this.iconType = iconType;
		this.icon = icon;
		directory = _file.isDirectory();
        lowerName = _file.getName().toLowerCase();
        _mimeType = mime;
	}

	/**
	 * Deletes children before their parent, so a directory is already empty when its own delete
	 * runs. The callback fires once per visited entry before that entry's delete, whether or not
	 * the delete works; for a folder holding two files it fires three times. Failures below the
	 * top are ignored, and the result reports only whether dir itself was removed.
	 */
	public static boolean deleteRecursively(File dir, FileListEntry.CompletionCallback callback, Context context)
	{
		if (dir.isDirectory())
		{
			File[] children = dir.listFiles();
			// listFiles returns null for an unreadable directory; its children are then skipped,
			// and the delete below fails if the directory is not empty.
			if (children != null)
				for (File child : children)
					deleteRecursively(child, callback, context);
		}
		
		if (callback != null)
			callback.onComplete();
		boolean deleted = dir.delete();
		if (deleted)
			MediaStoreUpdater.notifyFileDeleted(dir.getAbsolutePath(), context);
		
		return deleted;
	}

	public static boolean isZip(FileListEntry entry)
	{
		// Case-insensitive, so both "zip" and "ZIP" match.
		return entry.getSubtitle().equalsIgnoreCase("zip");
	}

    /**
     * Maps many alias MIME types to one extension. Lookups are exact and case-sensitive, which is
     * why both "macroenabled" and "macroEnabled.12" spellings are listed.
     */
    private static final HashMap<String, String> EXTENSION_BY_MIME = new HashMap<String, String>();
    static {
        EXTENSION_BY_MIME.put("application/zip", "zip");
        EXTENSION_BY_MIME.put("application/x-zip", "zip");
        EXTENSION_BY_MIME.put("application/x-zip-compressed", "zip");
        EXTENSION_BY_MIME.put("application/x-compress", "zip");
        EXTENSION_BY_MIME.put("application/x-compressed", "zip");
        EXTENSION_BY_MIME.put("application/msword", "doc");
        EXTENSION_BY_MIME.put("application/doc", "doc");
        EXTENSION_BY_MIME.put("application/vnd.msword", "doc");
        EXTENSION_BY_MIME.put("application/vnd.ms-word", "doc");
        EXTENSION_BY_MIME.put("application/winword", "doc");
        EXTENSION_BY_MIME.put("application/word", "doc");
        EXTENSION_BY_MIME.put("application/x-msw6", "doc");
        EXTENSION_BY_MIME.put("application/x-msword", "doc");
        EXTENSION_BY_MIME.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        EXTENSION_BY_MIME.put("application/vnd.ms-word.document.macroenabled", "docm");
        EXTENSION_BY_MIME.put("application/vnd.ms-word.document.macroEnabled.12", "docm");
        EXTENSION_BY_MIME.put("application/rtf", "rtf");
        EXTENSION_BY_MIME.put("text/rtf", "rtf");
        EXTENSION_BY_MIME.put("appl/text", "txt");
        EXTENSION_BY_MIME.put("text/plain", "txt");
        EXTENSION_BY_MIME.put("application/vnd.ms-excel", "xls");
        EXTENSION_BY_MIME.put("application/msexcel", "xls");
        EXTENSION_BY_MIME.put("application/x-msexcel", "xls");
        EXTENSION_BY_MIME.put("application/x-ms-excel", "xls");
        EXTENSION_BY_MIME.put("application/vnd.ms-excel", "xls");
        EXTENSION_BY_MIME.put("application/x-excel", "xls");
        EXTENSION_BY_MIME.put("application/x-dos_ms_excel", "xls");
        EXTENSION_BY_MIME.put("application/xls", "xls");
        EXTENSION_BY_MIME.put("application/x-xls", "xls");
        EXTENSION_BY_MIME.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        EXTENSION_BY_MIME.put("application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm");
        EXTENSION_BY_MIME.put("application/vnd.ms-excel.sheet.macroenabled", "xlsm");
        EXTENSION_BY_MIME.put("text/csv", "csv");
        EXTENSION_BY_MIME.put("application/pdf", "pdf");
        EXTENSION_BY_MIME.put("application/vnd.ms-powerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/mspowerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/ms-powerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/mspowerpnt", "ppt");
        EXTENSION_BY_MIME.put("application/vnd-mspowerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/powerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/x-powerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/x-mspowerpoint", "ppt");
        EXTENSION_BY_MIME.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        EXTENSION_BY_MIME.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
        EXTENSION_BY_MIME.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "pptm");
        EXTENSION_BY_MIME.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm");
        EXTENSION_BY_MIME.put("application/vnd.ms-powerpoint.presentation.macroenabled", "pptm");
        EXTENSION_BY_MIME.put("application/vnd.ms-powerpoint.slideshow.macroenabled", "ppsm");
        EXTENSION_BY_MIME.put("text/x-log", "log");
        EXTENSION_BY_MIME.put("message/rfc822", "eml");
        EXTENSION_BY_MIME.put("audio/x-matroska", "mka");
        EXTENSION_BY_MIME.put("video/x-matroska", "mkv");
        EXTENSION_BY_MIME.put("video/x-matroska-3d", "mk3d");
        EXTENSION_BY_MIME.put("application/epub+zip", "epub");
        EXTENSION_BY_MIME.put("application/vnd.adobe.adept", "acsm");
        EXTENSION_BY_MIME.put("application/vnd.adobe.adept+xml", "acsm");
    }

	/**
	 * Returns an AppStrings id chosen by a lower-cased extension; ext must not be null. Unlisted
	 * extensions fall back by MIME prefix: if MimeTypeMap maps "mp3" to "audio/mpeg" the result is
	 * type_audio, while an unknown extension gives "application/octet-stream" and so type_generic.
	 */
	public static int getIconForExtension(String ext)
	{
        ext = ext.toLowerCase();
        int iconRes;
		if (ext.equals("doc"))
			iconRes = AppStrings.type_doc;
		else if (ext.equals("docx"))
			iconRes = AppStrings.type_docx;
		else if (ext.equals("txt"))
			iconRes = AppStrings.type_txt;
		else if (ext.equals("log"))
			iconRes = AppStrings.type_txt;
		else if (ext.equals("html"))
			iconRes = AppStrings.type_html;
		else if (ext.equals("rtf"))
			iconRes = AppStrings.type_rtf;
		else if (ext.equals("xls"))
			iconRes = AppStrings.type_xls;
		else if (ext.equals("xlsx"))
			iconRes = AppStrings.type_xlsx;
		else if (ext.equals("csv"))
			iconRes = AppStrings.type_csv;
		else if (ext.equals("ppt"))
			iconRes = AppStrings.type_ppt;
		else if (ext.equals("pps"))
			iconRes = AppStrings.type_pps;
		else if (ext.equals("pptx"))
			iconRes = AppStrings.type_pptx;
		else if (ext.equals("ppsx"))
			iconRes = AppStrings.type_pptx;
		else if (ext.equals("pdf"))
			iconRes = AppStrings.type_pdf;
		else if (ext.equals("zip"))
			iconRes = AppStrings.type_zip;
		else if (ext.equals("eml"))
			iconRes = AppStrings.type_eml;
        else if (ext.equals("apk"))
            iconRes = AppStrings.type_apk;
        else if (ext.equals("epub"))
            iconRes = AppStrings.type_epub;
        else {
            String mime = getMimeTypeForExtension(ext);
            iconRes = mime.startsWith("audio") ? AppStrings.type_audio
                    : mime.startsWith("image") ? AppStrings.type_image
                    : mime.startsWith("video") ? AppStrings.type_video
					: AppStrings.type_generic;
        }

		return iconRes;
	}

    /**
     * Same lookup shape as getIconForExtension but returns small drawables and covers more
     * variants such as dot, dotx, docm, xlsm, pptm and ppsm. ext must not be null.
     */
    public static int getSmallIconForExtension(String ext)
    {
        ext = ext.toLowerCase();
        int iconRes;
        if (ext.equals("doc"))
            iconRes = AppDrawables.small_doc;
        else if (ext.equals("dot"))
            iconRes = AppDrawables.small_doc;
        else if (ext.equals("docx"))
            iconRes = AppDrawables.small_docx;
        else if (ext.equals("docm"))
            iconRes = AppDrawables.small_docm;
        else if (ext.equals("dotx"))
            iconRes = AppDrawables.small_docx;
        else if (ext.equals("txt"))
            iconRes = AppDrawables.small_txt;
        else if (ext.equals("log"))
            iconRes = AppDrawables.small_log;
        else if (ext.equals("html"))
            iconRes = AppDrawables.small_html;
        else if (ext.equals("rtf"))
            iconRes = AppDrawables.small_rtf;
        else if (ext.equals("xls"))
            iconRes = AppDrawables.small_xls;
        else if (ext.equals("xlsx"))
            iconRes = AppDrawables.small_xlsx;
        else if (ext.equals("xlsm"))
            iconRes = AppDrawables.small_xlsm;
        else if (ext.equals("csv"))
            iconRes = AppDrawables.small_csv;
        else if (ext.equals("ppt"))
            iconRes = AppDrawables.small_ppt;
        else if (ext.equals("pps"))
            iconRes = AppDrawables.small_pps;
        else if (ext.equals("pptx"))
            iconRes = AppDrawables.small_pptx;
        else if (ext.equals("pptm"))
            iconRes = AppDrawables.small_pptm;
        else if (ext.equals("ppsx"))
            iconRes = AppDrawables.small_ppsx;
        else if (ext.equals("ppsm"))
            iconRes = AppDrawables.small_ppsm;
        else if (ext.equals("pdf"))
            iconRes = AppDrawables.small_pdf;
        else if (ext.equals("zip"))
            iconRes = AppDrawables.small_zip;
        else if (ext.equals("eml"))
            iconRes = AppDrawables.small_eml;
        else if (ext.equals("apk"))
            iconRes = AppDrawables.small_apk;
        else if (ext.equals("epub"))
            iconRes = AppDrawables.small_epub;
        else {
            String mime = getMimeTypeForExtension(ext);
    
            // special mimetypes
            iconRes = mime.startsWith("audio") ? AppDrawables.small_audio
                    : mime.startsWith("image") ? AppDrawables.small_image
                    : mime.startsWith("video") ? AppDrawables.small_video
                    : AppDrawables.small_generic;
        }

        return iconRes;
    }

    /**
     * The extension is not lower-cased, so "DOC" gets no match. Unknown extensions return 0, which
     * callers must treat as no drawable.
     */
    public static int getDrawableForExtension(String ext)
    {
        int res = 0;
        if (ext.equals("doc"))
            res = AppDrawables.file_doc;
        else if (ext.equals("dot"))
            res = AppDrawables.file_doc;
        else if (ext.equals("docx"))
            res = AppDrawables.file_docx;
        else if (ext.equals("docm"))
            res = AppDrawables.file_docm;
        else if (ext.equals("dotx"))
            res = AppDrawables.file_docx;
        else if (ext.equals("xls"))
            res = AppDrawables.file_xls;
        else if (ext.equals("xlsx"))
            res = AppDrawables.file_xlsx;
        else if (ext.equals("xlsm"))
            res = AppDrawables.file_xlsm;
        else if (ext.equals("ppt"))
            res = AppDrawables.file_ppt;
        else if (ext.equals("pptx"))
            res = AppDrawables.file_pptx;
        else if (ext.equals("pptm"))
            res = AppDrawables.file_pptm;
        else if (ext.equals("txt"))
            res = AppDrawables.file_txt;
        else if (ext.equals("log"))
            res = AppDrawables.file_log;
        else if (ext.equals("html"))
            res = AppDrawables.file_html;
        else if (ext.equals("rtf"))
            res = AppDrawables.file_rtf;
        else if (ext.equals("csv"))
            res = AppDrawables.file_csv;
        else if (ext.equals("pps"))
            res = AppDrawables.file_pps;
        else if (ext.equals("ppsx"))
            res = AppDrawables.file_ppsx;
        else if (ext.equals("ppsm"))
            res = AppDrawables.file_ppsm;
        else if (ext.equals("pdf"))
            res = AppDrawables.file_pdf;
        else if (ext.equals("zip"))
            res = AppDrawables.file_zip;
        else if (ext.equals("eml"))
            res = AppDrawables.file_eml;
        return res;
    }

    /**
     * Null or unlisted MIME types give "". The match is exact, so "Application/PDF" also gives "".
     */
    public static String getExtensionForMime(String mime)
    {
        if (mime == null)
            return "";
        String ext = EXTENSION_BY_MIME.get(mime);
        return ext != null ? ext : "";
    }
    
    /**
     * Gives one canonical MIME per extension. Keys are lower-case because both lookup methods
     * lower-case the extension first. "pps" and "ppt" share a MIME type, so a round trip through
     * getExtensionForMime turns "pps" into "ppt".
     */
    private static final HashMap<String, String> MIME_BY_EXTENSION = new HashMap<String, String>();
    static {
        MIME_BY_EXTENSION.put("zip", "application/zip");
        
        MIME_BY_EXTENSION.put("doc", "application/msword");
        MIME_BY_EXTENSION.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_BY_EXTENSION.put("docm", "application/vnd.ms-word.document.macroenabled");
        MIME_BY_EXTENSION.put("rtf", "text/rtf"); 
        MIME_BY_EXTENSION.put("txt", "text/plain");
        
        MIME_BY_EXTENSION.put("xls", "application/vnd.ms-excel");
        MIME_BY_EXTENSION.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_BY_EXTENSION.put("xlsm", "application/vnd.ms-excel.sheet.macroenabled");
        MIME_BY_EXTENSION.put("csv", "text/csv");

        MIME_BY_EXTENSION.put("pdf", "application/pdf");
        
        MIME_BY_EXTENSION.put("ppt", "application/vnd.ms-powerpoint");
        MIME_BY_EXTENSION.put("pps", "application/vnd.ms-powerpoint");
        MIME_BY_EXTENSION.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_BY_EXTENSION.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        MIME_BY_EXTENSION.put("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled");
        MIME_BY_EXTENSION.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled");
        MIME_BY_EXTENSION.put("log", "text/x-log");
        MIME_BY_EXTENSION.put("eml", "message/rfc822");
        MIME_BY_EXTENSION.put("mk3d", "video/x-matroska-3d");
        MIME_BY_EXTENSION.put("mkv", "video/x-matroska");
        MIME_BY_EXTENSION.put("mka", "audio/x-matroska");
        MIME_BY_EXTENSION.put("epub", "application/epub+zip");
        MIME_BY_EXTENSION.put("acsm", "application/vnd.adobe.adept+xml");
    }
    
	/**
	 * Never returns null: null or empty input gives "", and an extension known to neither table
	 * gives "application/octet-stream". The MimeTypeMap result is lower-cased so the prefix checks
	 * in the icon helpers match.
	 */
	public static String getMimeTypeForExtension(String ext)
	{
		String mime;
		if (ext == null || ext.length() <= 0)
			mime = "";
		else 
		{
            String extension = ext.toLowerCase();
            mime = MIME_BY_EXTENSION.get(extension);
            if (mime == null)
            {
    			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    			if (mime != null)
    			    mime = mime.toLowerCase();
            }
			
			if (mime == null)
				mime = "application/octet-stream";
		}
		
		return mime;
	}

    /**
     * Same lookup as getMimeTypeForExtension, but it returns null for empty or unknown extensions
     * so callers can tell "unknown" apart from a real type.
     */
    public static String findMimeTypeForExtension(String ext) {
        String mime;
		if (ext == null || ext.length() <= 0)
			mime = null;
		else 
		{
            String extension = ext.toLowerCase();
            mime = MIME_BY_EXTENSION.get(extension);
            if (mime == null)
            {
    			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    			if (mime != null)
    			    mime = mime.toLowerCase();
            }
        }
        return mime;
    }

    /**
     * The dot must come after the first character of the last path segment and before the end. For
     * "/docs/report.pdf", ls=5 and ld=12, so the result is "pdf". For "/a/.hidden", ld=3 is not
     * greater than ls+1=3, so the result is "". A trailing dot also gives "". Case is preserved.
     */
    public static String extractExtension(String path) {
        int ls = path.lastIndexOf('/');
        int ld = path.lastIndexOf('.');
        if (ld > ls + 1 && ld < path.length() - 1)
            return path.substring(ld + 1);
        return "";
    }

	public static String getMimeTypeForPath(String path)
	{
		return getMimeTypeForExtension(extractExtension(path));
	}
	
	/**
	 * Counts the entry itself plus every descendant: a file gives 1, and a folder with two files
	 * gives 3. The whole tree is walked on each call.
	 */
	private static int countFiles(File file)
	{
		int count = 1;
		
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					count += countFiles(child);
		}
		
		return count;
	}

	public static String toFileUri(File file)
	{
		return "file://" + Uri.encode(file.getAbsolutePath(), "/");
	}
	
	@Override
	public File getFile(Context context)
	{
		return isDirectory() ? null : _file;
	}

	public File getRawFile()
	{
		return _file;
	}
	
	@Override
	public Bitmap getThumbnail(ThumbnailScannerProvider provider)
	{
		Bitmap res = null;
		// Only entries built with the small_image icon type ask the scanner for a thumbnail.
		if (!hasThumbnail())
			return res;

		String mime = getMimeType();
		res = provider.getScanner().getThumbnail(_file.getPath(), mime);
		
		return res;
	}
	
	@Override
	public void open(Activity context, FileListEntry.OpenListener listener)
	{
		Uri uri = Uri.fromFile(_file);
		Intent intent = null;
		
		// Directories get an explicit intent to FileBrowser carrying the file Uri; files get a
		// view intent from FileOpenIntents.
		if (isDirectory())
			intent = new Intent(Intent.ACTION_VIEW, uri, context, FileBrowser.class);
        else {
            // If a MIME type was given but is not in the table, ext becomes "" and does not fall
            // back to the file name.
            String ext = _mimeType != null ? getExtensionForMime(_mimeType) : getSubtitle();
            intent = FileOpenIntents.createViewIntent(uri, ext, context, false);
        }
		
		// The listener always receives the intent, with null as the second argument.
		listener.onOpened(intent, null);
	}
	
	public boolean canWrite()
	{
		boolean canWrite = _file.canWrite();
		
		return canWrite;
	}
	
	@Override
	public long lastModified()
	{
		return _file.lastModified();
	}

	@Override
	public int getPriority()
	{
		return countFiles(_file);
	}
	
	/**
	 * Runs a SecurityManager delete check on the canonical path and then deletes the tree.
	 * onLoaded fires only when the top-level delete succeeds. A SecurityException goes to onError,
	 * and onCancelled then also runs because deleted stays false.
	 */
	@Override
	public void load(Context context, FileListEntry.LoadListener listener)
	{
		boolean deleted = false;
		try
		{
			SecurityManager security = new SecurityManager();
			String path = getPath();
			security.checkDelete(path);
			deleted = deleteRecursively(_file, null, context);
		} catch (SecurityException exc)
		{
			listener.onError(exc);
		}
	
		if (deleted)
			listener.onLoaded(this);
		else
			listener.onCancelled();
	}
	
	@Override
	public void delete(Context context, FileListEntry.CompletionCallback callback)
	{
		try
		{
			// deleteRecursively's result is discarded and a SecurityException is swallowed, so the
			// callback's onComplete calls are the only signal the caller gets.
			deleteRecursively(_file, callback, context);
		} catch (SecurityException exc)
		{
		}
	}
	
	// ============================== FileListItem
	
	@Override
	public boolean isSelectable()		{ return true;		}
	@Override
	public boolean isReadOnly()		{ return true; 		}
	@Override
	public boolean isDirectory() 	{ return directory; }
	/**
	 * isHidden and isLocked both report whether the file is writable.
	 */
	@Override
	public boolean isHidden() 	{ return canWrite(); }
	@Override
	public boolean isPinned()		{ return true;		}

	@Override
	public boolean isLocked()
    {
        return canWrite();
    }
    
    @Override
    public String getParentPath()
    {
        // Returns the file's own name, the same value as getEntryName.
        return _file.getName();
    }

    @Override
    public String getEntryName()
	{
		return _file.getName();
	}
	
	/**
	 * Returns the lower-case extension, computed once and cached, or null for directories. Because
	 * lastIndexOf must be greater than 0, a leading-dot name like ".nomedia" gives "", while
	 * "Report.PDF" gives "pdf".
	 */
	@Override
	public String getSecondaryText()
	{
		String ext;
		if (directory)
		    ext = null;
		else {
			if (cachedExtension == null)
			{
	            int extensionStart = lowerName.lastIndexOf('.');
	            cachedExtension = extensionStart > 0 ? lowerName.substring(extensionStart + 1) : "";
			}
		    ext = cachedExtension;
		}
		return ext;
	}

    @Override
    public String getKey()
    {
        return lowerName;
    }
    
	/**
	 * Same rule as getSecondaryText but keeps the original case and recomputes on every call, so
	 * "Report.PDF" gives "PDF". getMimeType and getIconForExtension lower-case it themselves.
	 */
	@Override
	public String getSubtitle()
	{
		String ext;
		if (directory)
			ext = null;
		else
		{
			String name = _file.getName();
			int extensionStart = name.lastIndexOf('.');
			ext = extensionStart > 0 ? name.substring(extensionStart + 1) : "";
		}
		return ext;
	}

	@Override
	public String getFileName()
	{
		return _file.getName();
	}

	@Override
	public long getFileSize()
	{
		// Directories report size 0 without asking the file system.
		return directory ? 0 : _file.length();
	}

	@Override
	public String getUriString()
	{
		return toFileUri(_file);
	}
	
	@Override
	public Uri getUri()
	{
		// Parsed once from getUriString and reused.
		if (uri == null)
			uri = Uri.parse(getUriString());
		
		return uri;
	}
	
	@Override
	public String getMimeType() 
	{
		// For a directory the subtitle is null, so this returns "".
		return getMimeTypeForExtension(getSubtitle());
	}
    
	@Override
	public String getPath()
	{
		// getCanonicalPath may throw a RuntimeException, so it is retried a few times
		// before falling back to the absolute path
		String res = null;
		int count = 5;
		// Only a RuntimeException leads to another attempt, up to five in total; an IOException
		// ends the loop at once.
		for (int i = 0; i < count; ++i) {
			try
			{
				res = _file.getCanonicalPath();
				break;
			}
			catch (RuntimeException re) {
				re.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}

		if (res == null) 
			res = _file.getAbsolutePath();
	
		return res;
	}
	
	@Override
	public boolean hasThumbnail() 
	{
		// Depends entirely on the icon type passed to the constructor, not on the file's content.
		return iconType == AppDrawables.small_image;
	}
	
	@Override
	public InputStream getInputStream() throws FileNotFoundException
	{
		// Directories give null; for files the caller owns the stream and must close it.
		return isDirectory() ? null : new FileInputStream(_file);
	}
	
	@Override
	public int getIconId()
	{
		return iconType;
	}
    
	@Override
	public Drawable getIconDrawable()
	{
		 return icon;
	}

	@Override
	public int getItemCount() {
        // Returns the same AppStrings id for every item, not a count of anything.
        return AppStrings.file_list_title;
    }

    @Override
    public CharSequence getDescription() {
        if (dateText == null) {
            long lastModified = _file.lastModified();
            // Formatted with the default locale's date-time style on first use and cached, so a
            // later change to the file's modification time is not shown.
            dateText = DateFormat.getDateTimeInstance().format(new Date(lastModified));
        }

        return dateText;
    }

	@Override
	public int getLevel()
	{
		return isDirectory() ? AppStrings.large_icon_folder : AppStrings.large_icon_file ;
	}

	@Override
	public int getOrder()
	{
		// Files reuse the extension-to-AppStrings lookup keyed on the original-case subtitle;
		// directories get a fixed folder id.
		return isDirectory() ? AppStrings.type_folder : getIconForExtension(getSubtitle());
	}

	@Override
	public int getColor()
	{
		return isDirectory() ? AppStrings.grid_icon_folder : AppStrings.grid_icon_file;
	}

	@Override
	public int getBadgeCount()
	{
		return isDirectory() ? AppStrings.list_name_folder : AppStrings.list_name_file;
	}
}

/*
 * Builds the arrays of FileListEntry objects that the file list shows. These cover the root screen
 * (shortcuts, storage volumes, remote and cloud entries), the readable contents of a local folder,
 * and the contents of a folder inside a zip archive. Folder and zip listings share one
 * classification: folders go through getFolderType and files through resolveExtensionType. Either
 * returning -1 drops the item, which hides dot-names and unrecognized extensions. Zip listings
 * read the archive through ZipFileCache, and ExtensionTypeResolver maps lowercase extensions to
 * drawable ids.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.StorageRoots;
import com.fenlerel.office.BrowserController.ExtendedTypeResolver;
import com.fenlerel.office.FileOpenTask.IconResolver;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.VolumeManager;
import com.fenlerel.zip.ZipDownloadCache;
import com.fenlerel.zip.ZipFileCache;
import com.fenlerel.zip.ZipUris;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class FileListHelper
{
    /**
     * Shared resolver used by listEntries, listZipEntries and createZipEntryForUri to turn file
     * names into icon types.
     */
    public static final ExtendedTypeResolver typeResolver = new ExtendedTypeResolver();
    public static final ExtensionTypeResolver extensionResolver = new ExtensionTypeResolver();

    /**
     * Unreadable files are reported as -1, so callers skip them the same way as unsupported types.
     */
    public static int getFileTypeChecked(File f, IconResolver resolver)
    {
        if (!f.canRead())
            return -1;
        return getFileType(f, resolver);
    }

    /**
     * Returns -1 for empty names and names starting with a dot, so hidden files never get a type;
     * otherwise the extension is lowercased before lookup, so 'DOCX' and 'docx' resolve alike.
     */
    public static int resolveExtensionType(String name, IconResolver resolver, boolean normalFile)
    {
        if (name.length() == 0 || name.charAt(0) == '.')
            return -1;

        String ext = LocalFileItem.extractExtension(name);
        ext = ext.toLowerCase();

        int type = resolver.resolveIcon(ext);

        // Zip archives are rejected unless the caller lists normal files; every caller in this
        // class passes true, so archives stay visible.
        if (type == AppDrawables.zip_file && !normalFile)
            return  -1;

        return type;
    }

	/**
	 * Appends one StorageRootItem per volume path from VolumeManager, choosing the removable or
	 * primary description from isRemovable.
	 */
	public static void addStorageEntries(Activity activity, ArrayList<FileListEntry> entries)
	{
		ArrayList<String> list = VolumeManager.listVolumePaths(activity, false);

        CharSequence primaryDescription = activity.getText(AppStrings.storage_description);
        CharSequence secondaryDescription = activity.getText(AppStrings.removable_storage_description);

		for (int i = 0; i < list.size(); i++)
		{
			String volumePath = list.get(i);
			String uuid = VolumeManager.getVolumeName(volumePath);
			boolean removable = VolumeManager.isRemovable(volumePath);
			int type = StorageRoots.getRootIcon(volumePath);

			// Volume name, removable flag and icon are looked up with the path as returned; only
			// the stored path gets a trailing slash, e.g. '/storage/emulated/0' becomes
			// '/storage/emulated/0/'.
			if (volumePath.charAt(volumePath.length() - 1) != '/')
				volumePath = volumePath + "/";

            CharSequence description = removable ? secondaryDescription : primaryDescription;
			entries.add(new StorageRootItem(volumePath, uuid, type, description, AppLayouts.list_item_two_lines));
		}
	}

    /**
     * Hands the list to the account manager; getCloudRootEntries calls this before adding its own
     * entry, so anything added here precedes the cloud entry.
     */
    private static void notifyEntries(ArrayList<FileListEntry> entries, FileBrowser activity)
    {
        activity.accountManager().listAccounts(entries);
    }

    /* Returns the entries of a directory (an empty array if it cannot be listed),
       the entries of a zip file, or null otherwise. */
    public static FileListEntry[] listEntries(Context context, String path, String originalPath, Uri uri) throws NeedZipEncodingException
    {
        File file = new File(path);

        if (file.isDirectory())
        {
            // listFiles returns null when the folder cannot be read, which becomes an empty
            // listing rather than an error.
            File[] files = file.listFiles();
            if (files == null)
                return new FileListEntry[0];

            ArrayList<FileListEntry> entries = new ArrayList<>();

            for (int i = 0; i < files.length; i++)
            {
                // Items that are unreadable, hidden or of an unknown type come back as -1 and are
                // left out.
                int type = getFileTypeChecked(files[i], typeResolver);
                if (type == -1)
                    continue;

                entries.add(new LocalFileItem(files[i], type));
            }

            FileListEntry[] entriesArray = new FileListEntry[entries.size()];
            return entries.toArray(entriesArray);
        }
        else
        {
            // Only a path ending in .zip, in any letter case, is opened as an archive; any other
            // non-folder yields null.
            if (path.toLowerCase().endsWith(".zip"))
            {
                try
                {
                    // The archive is made local at path first, then the uri is rewritten into a
                    // zip uri that includes originalPath, and that uri is listed.
                    ZipDownloadCache.getInstance(context).ensureLocal(uri, new File(path));
                    uri = ZipUris.buildZipUri(uri.toString(), originalPath);
                    return listZipEntries(context, uri);
                }
                catch (IOException x)
                {
                    // An IOException while preparing or listing the archive is logged and reported
                    // as null, the same result as a non-archive file.
                    x.printStackTrace();
                    return null;
                }
            }
            else
                return null;
        }
    }

    /**
     * Passes isZip as supportsBack and disables storages, so Home is never included and Remote
     * files can appear only when isZip is false.
     */
    public static FileListEntry[] getRootEntries(FileBrowser activity, boolean isZip, boolean allowMyDocuments)
    {
        return buildRootEntries(activity, isZip, false, false, allowMyDocuments);
    }

    /**
     * Entries are added in a fixed order. First comes Home, only if supportsStorages is set and
     * this is not a picker. Recent files and Templates follow, except in a picker. My Documents
     * comes next if allowed, then every storage volume. Remote files come last, when supportsBack
     * is false and remote files are enabled. For example, a picker with allowMyDocuments false
     * lists only the storage volumes, plus Remote files when allowed.
     */
    public static FileListEntry[] buildRootEntries(FileBrowser activity, boolean supportsBack, boolean supportsStorages, boolean storagePicker, boolean allowMyDocuments)
    {
        ArrayList<FileListEntry> entries =  new ArrayList<>();

        if (!storagePicker && supportsStorages)
            entries.add(new HomeEntry(activity.getString(AppStrings.home), AppDrawables.home, activity.getString(AppStrings.home_description), "new://", AppLayouts.list_item_two_lines));

        if (!storagePicker)
            entries.add(new RecentFilesEntry(activity.getString(AppStrings.recent_files), AppDrawables.recent_files, activity.getString(AppStrings.recent_files_description)));
        if (!storagePicker)
            entries.add(new TemplatesEntry(activity.getString(AppStrings.templates), AppDrawables.templates, activity.getString(AppStrings.templates_description)));

        if (allowMyDocuments)
            entries.add(new MyDocumentsEntry(activity.getString(AppStrings.my_documents), AppDrawables.my_documents, activity.getString(AppStrings.my_documents_description), activity));

        addStorageEntries(activity, entries);

        if (!supportsBack && activity.isRemoteFilesEnabled())
            entries.add(new RemoteFilesEntry(activity.getString(AppStrings.remote_files), AppDrawables.remote_files, activity.getString(AppStrings.remote_files_description)));

        FileListEntry[] entriesArray = new FileListEntry[entries.size()];
        return entries.toArray(entriesArray);
    }

    /**
     * Folders are classified by name alone; files go through resolveExtensionType with normalFile
     * true, so zip archives keep their type.
     */
    public static int getFileType(File file, IconResolver resolver)
    {
        if (file.isDirectory())
            return getFolderType(file.getName());

        return resolveExtensionType(file.getName(), resolver, true);
    }

    /**
     * Same as getRootEntries but with storagePicker set, which drops Recent files and Templates.
     */
    public static FileListEntry[] getRootEntriesForPicker(FileBrowser activity, boolean isZip, boolean allowMyDocuments)
    {
        return buildRootEntries(activity, isZip, false, true, allowMyDocuments);
    }

    /**
     * Gets the archive from ZipFileCache, finds the node for the entry path carried in the uri and
     * turns its children into entries. Children of type r become ZipEntry2 folders and the rest
     * become ZipEntryItem files. All of them share one read-only flag.
     */
    public static FileListEntry[] listZipEntries(Context c, Uri uri) throws NeedZipEncodingException
    {
        Vector<FileListEntry> entries = new Vector<>();

        try
        {
            org.apache.commons.compress.archivers.zip.v za = (org.apache.commons.compress.archivers.zip.v) ZipFileCache.getInstance(c).get(uri);
            String parent = ZipUris.getEntryPath(uri);
            // Read-only status is decided once for the whole archive from its name, not per entry.
            boolean readOnly = FileUtils.isReadOnlyLocation(c, za.getName(), false);

            org.apache.commons.compress.archivers.zip.p ze;
            Object item;

            // A null entry path is the only case in which za.aGt() is called, and it runs before
            // the lookup below.
            if (parent == null)
                za.aGt();

            org.apache.commons.compress.archivers.zip.r dir = (org.apache.commons.compress.archivers.zip.r) za.aGs().lE(parent);

            // The iterator is taken from the parent node before the loop, so reassigning dir
            // inside the loop does not change which children are visited.
            for (Iterator<Map.Entry<String, Object>> it = dir.aGm(); it.hasNext();)
            {
                Map.Entry<String, Object> entry = it.next();
                String entryPath = entry.getKey();
                item = entry.getValue();

                if (item instanceof org.apache.commons.compress.archivers.zip.r)
                {
                    // Folder children are classified by their map key; a key starting with a dot
                    // yields -1 and the folder is hidden.
                    int type = getFolderType(entryPath);
                    if (type == -1)
                        continue;

                    dir = (org.apache.commons.compress.archivers.zip.r) item;
                    ZipEntry2 zipDir = new ZipEntry2(za, type, uri, dir, readOnly);
                    entries.add(zipDir);
                }
                else
                {
                    ze = (org.apache.commons.compress.archivers.zip.p) item;
                    // Items flagged as directories are skipped in this branch; only children of
                    // type r are listed as folders.
                    if (ze.isDirectory())
                        continue;

                    // Resolved with normalFile true, so nested .zip files are listed too.
                    int type = resolveExtensionType(ze.getName(), typeResolver, true);
                    if (type == -1)
                        continue;

                    entries.add(new ZipEntryItem(za, ze, type, uri, readOnly));
                }
            }
        }
        catch (IOException e)
        {
            // An IOException ends the listing early; entries collected before it are still
            // returned, possibly none.
            e.printStackTrace();
        }

        // The Vector is copied into an exactly sized array.
        FileListEntry[] copy = new FileListEntry[entries.size()];
        entries.copyInto(copy);

        return copy;
    }

    /**
     * Chooses the entry kind from the lowercased scheme. File uris become a LocalFileItem with an
     * icon from the file's extension. Zip uris go to createZipEntryForUri. Account and any other
     * scheme yield null.
     */
    public static FileListEntry createEntryForUri(Context c, Uri uri) throws IOException
    {
        String scheme = uri.getScheme().toLowerCase();
        FileListEntry entry = null;

        if (scheme.equals("file"))
        {
            String path = uri.getPath();
            File file = new File(path);

            String ext = LocalFileItem.extractExtension(file.getName());
            // Unlike folder listings, the icon comes from getSmallIconForExtension and no
            // readability or hidden-name check is made.
            int icon = LocalFileItem.getSmallIconForExtension(ext);

            entry = new LocalFileItem(file, icon);
        }
        else if (scheme.equals("account"))
        {
            // account entries are not resolved here
        }
        else if (scheme.equals("zip"))
        {
            entry = createZipEntryForUri(c, uri);
        }

        return entry;
    }

    /**
     * Resolves the single node named by the uri's entry path and builds the same kind of entry
     * listZipEntries would, or null where that listing would have skipped it.
     */
    public static FileListEntry createZipEntryForUri(Context c, Uri uri) throws IOException
    {
        FileListItem entry = null;

        org.apache.commons.compress.archivers.zip.v za = (org.apache.commons.compress.archivers.zip.v) ZipFileCache.getInstance(c).get(uri);
        String parent = ZipUris.getEntryPath(uri);

        Object item = za.aGs().lE(parent);

        if (item instanceof org.apache.commons.compress.archivers.zip.r)
        {
            org.apache.commons.compress.archivers.zip.r dir = (org.apache.commons.compress.archivers.zip.r) item;

            // The folder type comes from the node's own name here rather than from a map key.
            int type = getFolderType(dir.getName());
            if (type == -1)
                return null;

            boolean readOnly = FileUtils.isReadOnlyLocation(c, za.getName(), false);

            entry = new ZipEntry2(za, type, uri, dir, readOnly);
        }
        else
        {
            org.apache.commons.compress.archivers.zip.p ze = (org.apache.commons.compress.archivers.zip.p) item;

            if (ze.isDirectory())
                return null;

            int type = resolveExtensionType(ze.getName(), typeResolver, true);
            if (type == -1)
                return null;

            // A NeedZipEncodingException is rethrown wrapped in an IOException, so callers handle
            // a single exception type.
            try
            {
                boolean readOnly = FileUtils.isReadOnlyLocation(c, za.getName(), false);
                entry = new ZipEntryItem(za, ze, type, uri, readOnly);
            }
            catch (NeedZipEncodingException e)
            {
                throw new IOException(e);
            }
        }

        return entry;
    }

    /**
     * Null names and names starting with a dot give -1; any other name, including an empty one,
     * gives the folder icon. For example '.git' gives -1 and 'Reports' gives folder.
     */
    public static int getFolderType(String name)
    {
        if (name == null)
            return -1;
        if (name.length() > 0 && name.charAt(0) == '.')
            return -1;
        return AppDrawables.folder;
    }

    /**
     * Builds the cloud root: whatever the account manager adds first, followed by a single
     * CloudEntry.
     */
    public static FileListEntry[] getCloudRootEntries(FileBrowser activity)
    {
        ArrayList<FileListEntry> entries =  new ArrayList<>();

        notifyEntries(entries, activity);
        entries.add(new CloudEntry(activity.getString(AppStrings.cloud_storage), AppDrawables.cloud));

        FileListEntry[] entriesArray = new FileListEntry[entries.size()];
        return entries.toArray(entriesArray);
    }

    /**
     * Maps a lowercase extension to a drawable id by trying documents, spreadsheets, presentations
     * and PDF in turn, then eml and zip; anything else gives -1.
     */
    public static class ExtensionTypeResolver implements IconResolver
    {
        /**
         * Matching is exact and case-sensitive, so callers must lowercase first; template and
         * macro variants share the icon of their base format, e.g. 'dotx' and 'docm' give
         * docx_file.
         */
        public static int getDocumentType(final String ext)
        {
            int type;
            if (ext.equals("doc"))
                type = AppDrawables.doc_file;
            else if (ext.equals("dot"))
                type = AppDrawables.doc_file;
            else if (ext.equals("docx"))
                type = AppDrawables.docx_file;
            else if (ext.equals("dotx"))
                type = AppDrawables.docx_file;
            else if (ext.equals("docm"))
                type = AppDrawables.docx_file;
            else if (ext.equals("rtf"))
                type = AppDrawables.rtf_file;
            else if (ext.equals("txt"))
                type = AppDrawables.txt_file;
            else if (ext.equals("log"))
                type = AppDrawables.log_file;
            else
                type = -1;
            return type;
        }

        /**
         * 'xlsm' shares xlsx_file, while 'csv' has its own icon.
         */
        public static int getSpreadsheetType(final String ext)
        {
            int type;
            if (ext.equals("xls"))
                type = AppDrawables.xls_file;
            else if (ext.equals("xlsx"))
                type = AppDrawables.xlsx_file;
            else if (ext.equals("xlsm"))
                type = AppDrawables.xlsx_file;
            else if (ext.equals("csv"))
                type = AppDrawables.csv_file;
            else
                type = -1;
            return type;
        }

        /**
         * Macro-enabled variants share icons: 'pptm' gives pptx_file and 'ppsm' gives ppsx_file.
         */
        public static int getPresentationType(final String ext)
        {
            int type;
            if (ext.equals("ppt"))
                type = AppDrawables.ppt_file;
            else if (ext.equals("pps"))
                type = AppDrawables.pps_file;
            else if (ext.equals("pptx"))
                type = AppDrawables.pptx_file;
            else if (ext.equals("pptm"))
                type = AppDrawables.pptx_file;
            else if (ext.equals("ppsx"))
                type = AppDrawables.ppsx_file;
            else if (ext.equals("ppsm"))
                type = AppDrawables.ppsx_file;
            else
                type = -1;
            return type;
        }

        public static int getPdfType(final String ext)
        {
            int type;
            if (ext.equals("pdf"))
                type = AppDrawables.pdf_file;
            else
                type = -1;
            return type;
        }

        /**
         * The first group that returns something other than -1 wins. For example 'xlsm' misses
         * getDocumentType, matches getSpreadsheetType and returns xlsx_file. 'png' fails every
         * group and both the eml and zip checks, leaving the initial -1.
         */
        @Override
        public int resolveIcon(String ext)
        {
            int type = -1;
            int type0 = getDocumentType(ext);
            if (type0 != -1)
            {
                type = type0;
            }
            else
            {
                int type1 = getSpreadsheetType(ext);
                if (type1 != -1)
                {
                    type = type1;
                }
                else
                {
                    int type2 = getPresentationType(ext);
                    if (type2 != -1)
                    {
                        type = type2;
                    }
                    else
                    {
                        int type3 = getPdfType(ext);
                        if (type3 != -1)
                        {
                            type = type3;
                        }
                        else if (ext.equals("eml"))
                        {
                            type = AppDrawables.eml_file;
                        }
                        else if (ext.equals("zip"))
                        {
                            type = AppDrawables.zip_file;
                        }
                    }
                }
            }
            return type;
        }
    }
}

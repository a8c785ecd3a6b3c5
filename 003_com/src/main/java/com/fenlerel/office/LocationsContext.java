/*
 * Turns a location URI into a LocationEntry that carries the title, icon, path and empty-folder
 * message shown for that place, and derives a short title from it. resolveLocation walks from a
 * zip entry URI out to the URI of its containing archive until it reaches a scheme that ends the
 * chain, collects the entry paths on a stack, and joins them onto the path of the location found
 * last. getLocationTitle takes the last path segment of that result or falls back to the entry's
 * own title. The only instance state is whether file paths under My Documents are reported as that
 * location.
 */
package com.fenlerel.office;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.filesList.FilesListLocationFactory;
import com.fenlerel.office.filesList.MyDocumentsEntry;
import com.fenlerel.office.filesList.FilesListStorageFactory;
import com.fenlerel.office.saf.SafLocationFactory;
import com.fenlerel.util.ContentUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.zip.ZipUris;
import com.fenlerel.zip.ZipProvider;

import java.io.File;
import java.io.Serializable;
import java.util.Stack;

class LocationsContext implements Serializable
{
    private static final long serialVersionUID = -9152937362314640800L;

    public LocationsContext(boolean includeMyDocuments)
    {
        _includeMyDocuments = includeMyDocuments;
    }

    /**
     * The initializer runs before the constructor body, so the constructor argument always decides
     * this value.
     */
    boolean _includeMyDocuments = true;

    public LocationEntry resolveLocation(
        Uri uri,
        Context context,
        AccountOperations accountOperations)
    {
        // Created only once a zip entry path is found; stays null for plain URIs.
        Stack<String> additionalPath = null;
        LocationEntry location = null;

        // Walks up through nested (zip) uris, collecting path fragments
        while (uri != null)
        {
            String uriScheme = uri.getScheme();
            String uriFragment = null;
            Uri nextParentUri = null;

            // Content URIs of the app's own zip provider are handled like zip URIs; any other
            // content URI is an attachment, titled by the file name its content resolver reports,
            // and ends the walk.
            if ("content".equals(uriScheme))
            {
                String authority =
                    ZipProvider.getAuthority(context);

                if (authority.equals(uri.getAuthority()))
                {
                    uriFragment = ZipUris.getEntryPath(uri);
                    nextParentUri = ZipUris.toUri(uri);
                }
                else
                {
                    location = new LocationEntry();
                    location.setTitleRes(
                        AppResources.StringIds.attachment);

                    location.setPath(
                        ContentUtils.getFileName(context.getContentResolver(), uri));
                }
            }
            else if ("zip".equals(uriScheme))
            {
                uriFragment = ZipUris.getEntryPath(uri);
                nextParentUri = ZipUris.toUri(uri);
            }
            else if ("account".equals(uriScheme))
            {
                // Types 2, 1, 3 and 4 each pick their own title and icon; every other type value
                // falls to the Google Drive branch.
                int accountType = accountOperations.getAccountType(uri);
                location = AccountFileHelper.parseAccountUri(uri, accountType);

                if (accountType == 2)
                {
                    location.setTitleRes(AppResources.StringIds.dropbox_title);
                    location.setIcon(AppResources.DrawableIds.dropbox);
                }
                else if (accountType == 1)
                {
                    location.setTitle("Box");
                    location.setIcon(AppResources.DrawableIds.box);
                }
                else if (accountType == 3)
                {
                    location.setTitle("SugarSync");
                    location.setIcon(AppResources.DrawableIds.sugarsync);
                }
                else if (accountType == 4)
                {
                    location.setTitle("OneDrive");
                    location.setIcon(AppResources.DrawableIds.skydrive);
                }
                else
                {
                    location.setTitle("Google Drive");
                    location.setIcon(AppResources.DrawableIds.google);
                }
            }
            else if ("file".equals(uriScheme))
            {
                String path = uri.getPath();

                // The factories are tried in order and the first non-null result wins, with a
                // plain local files entry last, so a file URI always yields a location.
                location = getMyDocumentsLocation(path, context);

                if (location == null)
                    location = FilesListLocationFactory.createLocation(
                        path,
                        context);

                if (location == null)
                    location = LocalLocationFactory.createLocation(
                        context,
                        path);

                if (location == null)
                    location = FilesListStorageFactory.createLocation(
                        context,
                        path);

                if (location == null)
                {
                    location = new LocationEntry();
                    location.setTitleRes(AppResources.StringIds.local_files);
                }
            }
            else if ("boxonecloud".equals(uriScheme))
            {
                String path = uri.getPath();

                location = new LocationEntry();
                location.setTitle("Box");
                location.setIcon(AppResources.DrawableIds.box);

                // Only one leading slash is removed, so "/a/b" becomes "a/b".
                if (path.startsWith("/"))
                    path = path.substring(1);

                location.setPath(path);
            }
            else if ("trash".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.trash_bin);
                location.setIcon(AppResources.DrawableIds.trash_bin);
                location.setEmptyMessage(AppResources.StringIds.empty_folder);
            }
            else if ("saf".equals(uriScheme))
            {
                location = SafLocationFactory.createLocation(SafLocationFactory.getDocumentId(uri), context);
            }
            else if ("root".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.app_name);
            }
            else if ("rf".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.recent_files);
            }
            else if ("remotefiles".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.remote_files);
            }
            else if ("templates".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.templates);
            }
            else if ("mytemplates".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.mytemplates);
            }
            else if ("sampletemplates".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.sampletemplates);
            }
            else if ("new".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.office_suite_7);
            }
            else if ("bookmarks".equals(uriScheme))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.bookmarks);
                location.setEmptyMessage(
                    AppResources.StringIds.bookmarks_empty_msg);
            }

            // A fragment that normalizes to null is dropped.
            if (uriFragment != null)
            {
                uriFragment = FileUtils.normalizePath(uriFragment);

                if (uriFragment != null)
                {
                    if (additionalPath == null)
                        additionalPath = new Stack<String>();

                    additionalPath.push(uriFragment);
                }
            }

            // Only zip entries set a parent URI, so the loop ends after the first other scheme; an
            // unknown scheme leaves location null, and the collected fragments are then discarded.
            uri = nextParentUri;
        }

        // The stack holds the innermost entry first, so popping joins outward to inward: an entry
        // doc inside inner.zip inside an archive pushes doc, then inner.zip, and with base path P
        // gives P/inner.zip/doc.
        if (location != null && additionalPath != null && !additionalPath.empty())
        {
            StringBuilder path = new StringBuilder();
            CharSequence basePath = location.getPath();

            if (basePath != null)
                path.append(basePath).append('/');

            path.append(additionalPath.pop());

            while (!additionalPath.empty())
                path.append('/').append(additionalPath.pop());

            // The joined result goes to setFullPath, while getPath above supplied only the base.
            location.setFullPath(path);
        }

        return location;
    }

    private LocationEntry getMyDocumentsLocation(String path, Context context)
    {
        LocationEntry location = null;

        if (_includeMyDocuments)
        {
            String myDocPath = getMyDocumentsPath(context);

            // Matches when My Documents is the root, or when the path equals it or continues with
            // a separator right after it: with /sdcard/Docs, /sdcard/Docs/a matches and becomes
            // /a, /sdcard/Docs itself becomes an empty path, and /sdcard/Docs2 fails because its
            // character at index 12 is 2.
            if (myDocPath != null &&
                (myDocPath.equals(File.separator) ||
                    (path.startsWith(myDocPath) &&
                        (path.length() == myDocPath.length() ||
                         path.charAt(myDocPath.length()) == File.separatorChar))))
            {
                location = new LocationEntry();
                location.setTitleRes(AppResources.StringIds.my_documents);

                // With the root as My Documents, the full path is kept.
                if (!myDocPath.equals(File.separator))
                    path = path.substring(myDocPath.length());

                location.setPath(path);
                location.setIcon(AppResources.DrawableIds.my_documents);
            }
        }

        return location;
    }

    /**
     * Delegates to MyDocumentsEntry; a null result turns off the My Documents match.
     */
    public static String getMyDocumentsPath(Context context)
    {
        return MyDocumentsEntry.getMyDocumentsPath(context);
    }

    public CharSequence getLocationTitle(
        Uri uri,
        Context context,
        AccountOperations accountOperations)
    {
        CharSequence title = null;
        LocationEntry location = resolveLocation(uri, context, accountOperations);

        if (location != null)
        {
            CharSequence path = location.getPath();

            if (path != null)
            {
                int end = path.length();

                // Trailing slashes are skipped, then start moves back to the character after the
                // previous slash, so "a/b/c/" gives end 5, start 4 and the title "c".
                while (end > 0 && path.charAt(end - 1) == '/')
                    --end;

                int start = end - 1;

                while (start > 0 && path.charAt(start - 1) != '/')
                    --start;

                // An empty path or one made only of slashes leaves end at 0 and title null.
                if (end > 0)
                    title = path.subSequence(start, end);
            }
            else
            {
                title = path;
            }

            // Reached with no path or no segment, and falls back to the location's own title.
            if (title == null)
                title = location.getTitle(context);
        }

        return title;
    }
}

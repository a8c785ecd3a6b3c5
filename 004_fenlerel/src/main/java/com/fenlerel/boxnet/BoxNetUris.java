/*
 * Builds Box item URIs by appending one segment to a parent URI. The segment holds the encoded
 * name, the append flag and the item id, joined by the shared ID separator.
 */
package com.fenlerel.boxnet;

import android.net.Uri;

import com.box.boxjavalibv2.dao.BoxFile;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;

public class BoxNetUris
{

    public static Uri buildUri(Uri parentUri, BoxFile fileInfo, boolean append)
    {
        return buildUri(parentUri, fileInfo.getId(), fileInfo.getName(), append);
    }

    public static Uri buildUri(Uri parentUri, String itemId, String itemName, boolean append)
    {
        // For name "My Doc.docx", append true and id "42" the segment is "My%20Doc.docx", the
        // separator, "true", the separator, "42", appended as already encoded.
        return Uri.withAppendedPath(parentUri, Uri.encode(itemName) + OnlineDocsUtils.ID_SEPARATOR + Boolean.toString(append) + OnlineDocsUtils.ID_SEPARATOR + itemId);
    }
}

/*
 * Tells whether a URI points at the shared-with-me folder by looking at its second path segment.
 */
package com.fenlerel.skydrive;

import android.net.Uri;

import java.util.List;

public class SkyDriveUtils 
{
    public static boolean isSharedWithMe(Uri uri)
    {
        // the second path segment has the form <prefix>*<id>
        boolean res = false;
        List<String> segs = uri.getPathSegments();
        if ( segs.size() >= 2 )
        {
            String id = segs.get(1);
            // Keeps the text after the first '*'; with no '*', indexOf gives -1 and the whole
            // segment is compared.
            id = id.substring(id.indexOf('*')+1);
            res = "com.fenlerel.officesuite.sharedwithme".equals(id);
        }        
        return res;
    }
    
}

/*
 * Maps storage volume paths from VolumeManager to icons, labels and the volume holding a given
 * path. findRoot and findRootItem walk the volume list in order and take the first root that
 * prefixes the path. findRoot also requires the match to end at a path boundary, while
 * findRootItem uses the plain prefix.
 */
package com.fenlerel.office;

import android.content.Context;

import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class StorageRoots {
    
    public static int getRootIcon(String root) {
        int iconId;
        int volumeType = com.fenlerel.util.VolumeManager.getVolumeType(root);
        // Volume type 0 gets the internal storage icon, 1 the external one, and any other value
        // the generic storage icon.
        switch (volumeType) {
            case 0:
                iconId = AppDrawables.internal_storage_icon;
                break;
            case 1:
                iconId = AppDrawables.external_storage_icon;
                break;
            default:
                iconId = AppDrawables.storage_icon;
                break;
        }
        return iconId;
    }
    
    public static String getRootLabel(Context context, String root) {
        return com.fenlerel.util.VolumeManager.getVolumeName(root);
    }
    
    public static Pair2<String, String> findRoot(Context context, String searchPath) {
        ArrayList<String> roots = com.fenlerel.util.VolumeManager.listVolumePaths(context, false);
        Pair2<String, String> result = null;
        for (int i = 0; i < roots.size(); ++i) {
            String root = roots.get(i);
            final int l = root.length();
            if (searchPath.startsWith(root)) {
                // The match must end at a path separator
                if (root.charAt(l-1) == '/' || searchPath.length() <= l || searchPath.charAt(l) == '/')
                    return Pair2.create(root, com.fenlerel.util.VolumeManager.getVolumeName(root));
            }
        }
        // Null when no root contains the path.
        return result;
    }
    
    public static MenuItemInfo findRootItem(Context context, String searchPath) {
        ArrayList<String> roots = com.fenlerel.util.VolumeManager.listVolumePaths(context, false);
        for (int i = 0; i < roots.size(); ++i) {
            String root = roots.get(i);
            if (searchPath.startsWith(root)) {
                MenuItemInfo item = new MenuItemInfo();
                item.setTitle(com.fenlerel.util.VolumeManager.getVolumeName(root));
                // The description is the rest of the path below the root, e.g. "/storage/sd/docs"
                // under "/storage/sd" gives "/docs".
                item.setDescription(searchPath.substring(root.length()));
                item.setIcon(getRootIcon(root));
                return item;
            }
        }
        return null;
    }

}

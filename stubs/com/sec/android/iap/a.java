// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: the IAP service connection. It answers as a store where nothing has been bought.
package com.sec.android.iap;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a {
    /**
     * The items of a group; each entry is the JSON of an item (see lib.c.d).
     */
    Bundle a(int mode, String packageName, String groupId, int startNum, int endNum, String itemType) throws RemoteException;

    /**
     * The purchases of a group between two dates; each entry is the JSON of a purchase (see
     * lib.c.c).
     */
    Bundle a(String packageName, String groupId, int startNum, int endNum, String startDate, String endDate) throws RemoteException;

    class a_2 {
        /**
         * The connection over the service's binder. This stand-in keeps no store of its own: it
         * lists no items and no purchases.
         */
        public static a B(IBinder binder) {
            return new a() {
                public Bundle a(int mode, String packageName, String groupId, int startNum, int endNum, String itemType) {
                    return emptyList();
                }

                public Bundle a(String packageName, String groupId, int startNum, int endNum, String startDate, String endDate) {
                    return emptyList();
                }
            };
        }

        private static Bundle emptyList() {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS_CODE", 0);
            bundle.putString("ERROR_STRING", "");
            bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>());
            return bundle;
        }
    }
}

// Stand-in for the Nokia in-app billing service interface (not on Maven Central), under the name the code calls: a store where nothing has been bought and no purchase can be made.
package com.c.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a {
    /**
     * Whether billing is supported: 0 yes, 3 billing unavailable.
     */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * The buy intent of a product ("RESPONSE_CODE", "BUY_INTENT").
     */
    Bundle a(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;

    /**
     * The details of products ("RESPONSE_CODE", "DETAILS_LIST").
     */
    Bundle b(int apiVersion, String packageName, String type, Bundle products) throws RemoteException;

    /**
     * The user's purchases ("RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST").
     */
    Bundle a(int apiVersion, String packageName, String type, Bundle products, String continuationToken) throws RemoteException;

    class a_2 {
        /**
         * The connection over the service's binder. This stand-in keeps no store of its own:
         * billing is unavailable, no product is listed and nothing was bought.
         */
        public static a A(IBinder binder) {
            return new a() {
                public int a(int apiVersion, String packageName, String type) {
                    return 3;
                }

                public Bundle a(int apiVersion, String packageName, String productId, String type, String developerPayload) {
                    return response(3);
                }

                public Bundle b(int apiVersion, String packageName, String type, Bundle products) {
                    Bundle bundle = response(0);
                    bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return bundle;
                }

                public Bundle a(int apiVersion, String packageName, String type, Bundle products, String continuationToken) {
                    Bundle bundle = response(0);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    return bundle;
                }
            };
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}

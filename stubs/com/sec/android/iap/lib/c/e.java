// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: a completed payment.
package com.sec.android.iap.lib.c;

public class e {
    private final String itemId;

    public e(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}

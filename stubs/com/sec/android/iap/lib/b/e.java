// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: the listener of a payment.
package com.sec.android.iap.lib.b;

import com.sec.android.iap.lib.c.b;

public interface e {
    void a(b result, com.sec.android.iap.lib.c.e purchase);
}

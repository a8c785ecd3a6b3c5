// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: the result of a payment.
package com.sec.android.iap.lib.c;

public class b {
    private final int errorCode;
    private final String errorString;

    public b(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}

// Stand-in for the PDF engine SDK's error: 9 the document can't be read, 17 a password is needed, 18 the password is wrong.
package com.fenlerel.msrmsdk;

public class MSRMSDKException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public MSRMSDKException(int errorCode, Throwable cause) {
        super("engine error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

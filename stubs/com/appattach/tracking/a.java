// Stand-in for the tracking SDK's event-name constants (the SDK is not available); each constant holds its own field name.
package com.appattach.tracking;

public class a {
    public static final String bH = "bH";
    public static final String bI = "bI";
}

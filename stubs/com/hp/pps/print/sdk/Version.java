// Stand-in for the HP mobile print SDK: its presence is how the program detects the SDK.
package com.hp.pps.print.sdk;

public class Version {
    public static final String NAME = "stand-in";
}

// Stand-in for the PDF engine SDK's global settings: the number of worker threads.
package com.fenlerel.msrmsdk;

public class SdkSettings {
    private static int threadCount = 1;

    public static void init(int threads) {
        threadCount = threads;
    }

    public static int getThreadCount() {
        return threadCount;
    }
}

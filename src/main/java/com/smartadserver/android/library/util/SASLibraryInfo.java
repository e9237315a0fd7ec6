package com.smartadserver.android.library.util;

/**
 * Information about this library
 */
public class SASLibraryInfo {

    private static final String VERSION = "1.0.0";

    private static final SASLibraryInfo sharedInstance = new SASLibraryInfo();

    public static SASLibraryInfo getSharedInstance() {
        return sharedInstance;
    }

    public String getVersion() {
        return VERSION;
    }
}

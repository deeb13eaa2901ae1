package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Play APK expansion downloader library, which no registry serves: expansion
 * file names and where they are saved.
 */
public class Helpers {

    /**
     * "main.<version>.<package>.obb" or "patch.<version>.<package>.obb".
     */
    public static String getExpansionAPKFileName(Context aContext, boolean aMainFile, int aVersionCode) {
        return (aMainFile ? "main." : "patch.") + aVersionCode + "." + aContext.getPackageName() + ".obb";
    }

    /**
     * The file's path in the app's OBB folder.
     */
    public static String generateSaveFileName(Context aContext, String aFileName) {
        return new File(aContext.getObbDir(), aFileName).getPath();
    }
}

package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;

/**
 * Stand-in for the expansion zip-file library: opens the app's expansion files from its OBB
 * folder.
 */
public class APKExpansionSupport {

    /**
     * The main file, with the patch when its version is above 0; IOException when a file can't be
     * opened as a zip.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context aContext, int aMainVersion, int aPatchVersion)
            throws IOException {
        ZipResourceFile file = new ZipResourceFile(path(aContext, true, aMainVersion));
        if (aPatchVersion > 0) {
            file.addPatchFile(path(aContext, false, aPatchVersion));
        }
        return file;
    }

    private static String path(Context aContext, boolean aMain, int aVersion) {
        return Helpers.generateSaveFileName(aContext, Helpers.getExpansionAPKFileName(aContext, aMain, aVersion));
    }
}

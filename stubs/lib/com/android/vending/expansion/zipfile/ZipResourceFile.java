package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the expansion zip-file library, which no registry serves: the main and patch
 * expansion files read as one, a patch's entries before the main file's.
 */
public class ZipResourceFile {

    private final List<ZipFile> m_files = new ArrayList<ZipFile>();

    public ZipResourceFile(String aZipFileName) throws IOException {
        addPatchFile(aZipFileName);
    }

    void addPatchFile(String aZipFileName) throws IOException {
        m_files.add(0, new ZipFile(aZipFileName));
    }

    /**
     * The entry's data, or null when no file holds it.
     */
    public InputStream getInputStream(String aAssetPath) throws IOException {
        for (ZipFile file : m_files) {
            ZipEntry entry = file.getEntry(aAssetPath);
            if (entry != null) {
                return file.getInputStream(entry);
            }
        }
        return null;
    }
}

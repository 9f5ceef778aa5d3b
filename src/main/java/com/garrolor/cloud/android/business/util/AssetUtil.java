/*
 * Copies packaged assets, or a downloaded zip, into the app's private files folder, and reads
 * assets as text. Every method except getString gets its Context through
 * Util.getApplicationInterface(), so that must be ready before any call. Files are addressed by
 * bare names through getFileStreamPath, and copyStream does the byte copying for the other
 * methods.
 */
package com.garrolor.cloud.android.business.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the app's packaged files (assets) to its files folder, where the databases are opened.
 */
public class AssetUtil {

    private static Context context() {
        return Util.getApplicationInterface().getContext();
    }

    public static boolean isAssetUnpacked(String name) {
        return context().getFileStreamPath(name).exists();
    }

    public static void deleteUnpackedAsset(String name) {
        context().getFileStreamPath(name).delete();
    }

    /** Copies the asset to the files folder; when onlyIfMissing, an unpacked copy is kept. */
    public static boolean unpackFile(String assetName, String unpackedName, boolean onlyIfMissing) {
        // With onlyIfMissing, any existing file counts as unpacked. That includes an empty or
        // partial file left by an earlier failed copy, since a failed copy does not delete what it
        // wrote.
        if (onlyIfMissing && isAssetUnpacked(unpackedName)) {
            return true;
        }
        try (InputStream in = context().getAssets().open(assetName);
             OutputStream out = new FileOutputStream(context().getFileStreamPath(unpackedName))) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            DRLog.i("GarroLor", "Unpacking " + assetName + " failed: " + e);
            return false;
        }
    }

    /**
     * Unzips the file that the zip holds to the files folder under unpackedName. The zip is read
     * from the files folder (a download) when it is there, else from the assets.
     */
    public static boolean unpackZippedFile(String zipName, String unpackedName) {
        // A file with the same name in the files folder, such as a download, takes precedence over
        // the packaged asset.
        File downloaded = context().getFileStreamPath(zipName);
        try (InputStream raw = downloaded.exists() ? new FileInputStream(downloaded) : context().getAssets().open(zipName);
             ZipInputStream zip = new ZipInputStream(raw)) {
            // Only the first entry that is not a directory is extracted, and the method returns
            // right after it, so any later entries are ignored. copyStream stops at the end of
            // that entry, because ZipInputStream returns -1 there. A zip with no file entries ends
            // with false.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(context().getFileStreamPath(unpackedName))) {
                    copyStream(zip, out);
                }
                return true;
            }
        } catch (IOException e) {
            DRLog.i("GarroLor", "Unzipping " + zipName + " failed: " + e);
        }
        return false;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // A read can return fewer bytes than the buffer holds, so only count bytes are written
        // each time; -1 marks the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static String getString(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset gives an empty string instead of an exception.
            return "";
        }
    }
}

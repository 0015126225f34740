/*
 * Installs the web app and fetches single files from the signage server into the activity's file
 * storage. upgradeAppIfNeeded compares the server's version.txt with webapp/version.txt. When they
 * differ, it downloads webapp.zip, unpacks it into webapp.new, swaps that directory in for webapp
 * and records the version. downloadFileFromUrl saves one URL under a given file name. All I/O goes
 * through copy, an 8 KB buffered loop, and errors are logged, never thrown to callers.
 */
package com.selrero.signage.digitalsignage;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/* Installs the web app from the signage server and downloads files into the app's file storage */
class DownloadManager {
    private static final String TAG = "DOWNLOAD";
    /**
     * Supplies the storage directory and, after an upgrade attempt, reloads the web app.
     */
    private final DSActivity mActivity;

    DownloadManager(DSActivity activity) {
        mActivity = activity;
    }

    static String getBaseURL() {
        return Configuration.baseUrl;
    }

    void downloadFileFromUrl(String srcUrl, String dstFilename) {
        try {
            // A failed request leaves no file behind, because download opens the URL before it
            // creates the destination. A 404 makes openStream throw before FileOutputStream runs.
            download(srcUrl, new File(mActivity.getFileStorageDir(), dstFilename));
        } catch (IOException e) {
            Log.e(TAG, "Download of " + srcUrl + " failed: " + e.toString());
        }
    }

    /**
     * Also works on a plain file or a missing path, since listFiles returns null for both; only
     * the final delete runs then. Results of delete are ignored.
     */
    static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        dir.delete();
    }

    void upgradeAppIfNeeded() {
        File webapp = new File(mActivity.getFileStorageDir(), "webapp");
        File versionFile = new File(webapp, "version.txt");
        try {
            // The server version is trimmed, so "2\n" becomes "2". The same trimmed text is
            // written back at the end, so the untrimmed read of the installed file still matches
            // on the next run.
            String version = readText(new URL(getBaseURL() + "version.txt").openStream()).trim();
            String installed = versionFile.exists() ? readText(new FileInputStream(versionFile)) : "";
            // A missing version file gives "", which differs from any non-empty server version, so
            // a first run always installs.
            if (!version.equals(installed)) {
                Log.i(TAG, "Installing web-app version " + version + " over '" + installed + "'");
                File zip = new File(mActivity.getFileStorageDir(), "webapp.zip");
                download(getBaseURL() + "webapp.zip", zip);
                File unpacked = new File(mActivity.getFileStorageDir(), "webapp.new");
                // Clears leftovers from an earlier attempt that stopped between unzip and rename.
                deleteDirectory(unpacked);
                unzip(zip, unpacked);
                zip.delete();
                // The old app is deleted only after the new one is fully unpacked, so a failed
                // download or unzip throws before this point and leaves the installed app in
                // place.
                deleteDirectory(webapp);
                if (!unpacked.renameTo(webapp)) {
                    throw new IOException("Could not move " + unpacked + " to " + webapp);
                }
                // Written after the rename, because deleting webapp above also removed the old
                // version.txt.
                try (OutputStream out = new FileOutputStream(versionFile)) {
                    out.write(version.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Web-app upgrade failed: " + e.toString());
        }
        // Runs whether or not the upgrade worked, so an unreachable server still shows the
        // installed app.
        mActivity.loadWebApp();
    }

    private static void download(String srcUrl, File dst) throws IOException {
        // Resources open in order, the URL first; if the request fails, the destination is never
        // created or truncated.
        try (InputStream in = new URL(srcUrl).openStream(); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    private static void unzip(File zip, File dstDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Each entry's name is resolved under dstDir as given, so "css/a.css" lands in
                // dstDir/css/a.css.
                File file = new File(dstDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Zips may omit directory entries, so each file's parent is created on demand.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // each entry's end; the outer stream stays open for the next getNextEntry.
                    copy(in, out);
                }
            }
        }
    }

    // Plain streams: InputStream.readAllBytes and transferTo need API 33, java.nio.file API 26; minSdk is 21
    private static String readText(InputStream in) throws IOException {
        // Closes the stream it was given, so callers pass a fresh stream and need not close it.
        try (InputStream source = in) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(source, text);
            return text.toString("UTF-8");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Writes only the count bytes read this round, because the last read usually fills only
        // part of the buffer.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}

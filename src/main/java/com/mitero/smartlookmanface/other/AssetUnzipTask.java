/*
 * Runs as an AsyncTask: execute() starts doInBackground on a worker thread, which streams the
 * asset through a ZipInputStream one entry at a time and writes each file into the target folder.
 * Its Boolean result goes to onPostExecute on the main thread, which calls the listener only for
 * true. AppUtils.assetsDir must be set before execute, because the target folder is built from it
 * when the work runs, not in the constructor.
 */
package com.mitero.smartlookmanface.other;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into the folder folderName below AppUtils.assetsDir, off
 * the main thread. The listener hears of it on the main thread once everything is written; a
 * failed unpack is logged and not reported as finished.
 */
public class AssetUnzipTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String assetName;
    private final String folderName;
    private final UnzipListener listener;

    public AssetUnzipTask(Context context, String assetName, String folderName, UnzipListener listener) {
        // Only the application context is kept, so the task holds no reference to the calling page
        // while it runs.
        this.context = context.getApplicationContext();
        this.assetName = assetName;
        this.folderName = folderName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File folder = new File(AppUtils.assetsDir, folderName);
        // One 8 KiB buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (InputStream asset = context.getAssets().open(assetName);
             ZipInputStream zip = new ZipInputStream(asset)) {
            // getNextEntry closes the previous entry, so read below returns only the bytes of the
            // current one; null ends the walk.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created first because a zip may list a file without a
                // directory entry, or before it.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends this loop.
                    for (int count = zip.read(buffer); count > 0; count = zip.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // An IOException while opening, reading or writing stops the whole unpack; files
            // already written are left in place.
            Log.e("AssetUnzipTask", "Could not unpack " + assetName, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean unpacked) {
        // On false the listener is never called.
        if (unpacked) {
            listener.onUnzipFinished();
        }
    }

    public interface UnzipListener {
        void onUnzipFinished();
    }
}

/*
 * A single process-wide instance starts a new thread for each download. The thread streams the zip
 * to the cache folder, extracts it, deletes the zip and posts callbacks through a main-looper
 * Handler. The downloading set, guarded by the instance lock, holds each id from startDownload
 * until finished runs, on success or failure. A pack counts as downloaded once its contents.json
 * exists.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads store pack zips into files/stickerpacks/&lt;id&gt;/ on a background thread; listeners
 * hear progress (0..1), completion and failure on the main thread.
 */
public class StickerPackDownloadManager {

    public interface DownloadListener {
        void onDownloadProgress(String identifier, float progress);

        void onDownloadComplete(String identifier);

        void onDownloadFailed(String identifier, String error);
    }

    private static StickerPackDownloadManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Ids whose download thread has started and not yet ended; only synchronized methods read or
     * change it.
     */
    private final Set<String> downloading = new HashSet<>();

    private StickerPackDownloadManager(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized StickerPackDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new StickerPackDownloadManager(context);
        }
        return instance;
    }

    public boolean isPackDownloaded(String identifier) {
        return new File(context.getFilesDir(), "stickerpacks/" + identifier + "/contents.json").exists();
    }

    public synchronized boolean isDownloading(String identifier) {
        return downloading.contains(identifier);
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * The id is added and the thread started under the lock, so isDownloading is already true when
     * this returns.
     */
    public synchronized void startDownload(String identifier, String url) {
        downloading.add(identifier);
        new Thread(() -> download(identifier, url)).start();
    }

    private void download(String identifier, String url) {
        File zipFile = new File(context.getCacheDir(), identifier + ".zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 becomes an IOException, which sends the download to the
            // failure path below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and progress is then not reported.
            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        // Progress is the fraction read so far: 4096 of 16384 bytes gives 0.25.
                        // Each posted callback captures its own value.
                        float progress = (float) read / total;
                        mainHandler.post(() -> notifyListeners(l -> l.onDownloadProgress(identifier, progress)));
                    }
                }
            }
            // extractZip swallows its own IOExceptions, so a zip that fails to extract still ends
            // in onDownloadComplete. The zip is deleted afterwards because only the extracted
            // folder is kept.
            FileUtils.extractZip(zipFile, new File(context.getFilesDir(), "stickerpacks/" + identifier));
            zipFile.delete();
            // The id is cleared before the callback is posted, so a listener already sees
            // isDownloading as false.
            finished(identifier);
            mainHandler.post(() -> notifyListeners(l -> l.onDownloadComplete(identifier)));
        } catch (Exception e) {
            // Any exception removes the partial zip and the id before listeners are told. A null
            // message reaches them as the text null through String.valueOf.
            zipFile.delete();
            finished(identifier);
            mainHandler.post(() -> notifyListeners(l -> l.onDownloadFailed(identifier, String.valueOf(e.getMessage()))));
        }
    }

    private synchronized void finished(String identifier) {
        downloading.remove(identifier);
    }

    private interface ListenerCall {
        void on(DownloadListener listener);
    }

    private void notifyListeners(ListenerCall call) {
        // Iterates over a copy so a listener can add or remove listeners from inside its callback.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            call.on(listener);
        }
    }
}

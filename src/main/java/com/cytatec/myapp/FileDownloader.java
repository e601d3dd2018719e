package com.cytatec.myapp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Uris whose download should stop. The main thread and the worker both use this set, so it is
     * synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel is marked here, on the main thread, because the worker is busy with the download.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
        if ("com.cytatec.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelled.add(from);
        } else {
            // A new request for a uri clears an older cancel, so the new download is not stopped
            // by it.
            this.cancelled.remove(from);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach this queue. Only plain requests, which have no action,
        // download anything.
        if (intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
        String to = intent.getStringExtra("com.cytatec.myapp.extra.TO_PATH");
        broadcast("DOWNLOADING", intent, null);
        // The file is written beside TO_PATH and moved there once complete, so a failed download
        // leaves no file and a failed overwrite keeps the old one.
        File part = new File(to + ".part");
        // Since Android 11 only the system makes the app's own folder on external storage, where
        // the cache folder lies, so AudioCacheService's mkdirs fails until the external cache
        // folder has been asked for; the cache folder is then made inside it.
        getExternalCacheDir();
        // If mkdirs fails, FileOutputStream throws an IOException, which is broadcast as ERROR.
        part.getParentFile().mkdirs();
        try {
            broadcast(download(intent, from, part, new File(to)) ? "DOWNLOADED" : "CANCELLED", intent, null);
        } catch (IOException e) {
            broadcast("ERROR", intent, e.toString());
        } finally {
            // After a successful rename the part file is gone, so this does nothing.
            part.delete();
        }
    }

    private boolean download(Intent intent, String from, File part, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.cytatec.myapp.extra.ACCEPT_HEADER"));
            // Throws IOException for an HTTP error status, and that ends as an ERROR broadcast.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cytatec.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the comparison, so "audio/mpeg; charset=x" is checked
            // as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read. remove() consumes the cancel mark, so it stops only
                    // this download.
                    if (this.cancelled.remove(from)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request, String error) {
        // Receivers get the request's FROM_URI, TO_PATH and AUTOPLAY back so they can match it.
        // ERROR_MESSAGE is null except on ERROR.
        Intent intent = new Intent("com.cytatec.myapp.FileDownloader.broadcast." + name);
        intent.putExtra("com.cytatec.myapp.extra.FROM_URI", request.getStringExtra("com.cytatec.myapp.extra.FROM_URI"));
        intent.putExtra("com.cytatec.myapp.extra.TO_PATH", request.getStringExtra("com.cytatec.myapp.extra.TO_PATH"));
        intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", request.getBooleanExtra("com.cytatec.myapp.extra.AUTOPLAY", false));
        intent.putExtra("com.cytatec.myapp.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}

package com.cytatec.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html at the root of the stream server, into a
 * LoadResult. It always delivers a result, LoadResult.empty() when there is no status, so that
 * the screen's progress dialog closes.
 */
public class Loader extends BackgroundTask<String> {

    /** The page is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The request failed. */
    static final int REQUEST_FAILED = -2;
    /** The server answered with an error status. */
    static final int HTTP_ERROR = -3;

    /**
     * Also told, before the result, the stream address and the code of a failed lookup.
     */
    public interface LoadCallback extends BackgroundTask.Callback {
        void onLoadResult(LoadResult result);

        void onLoadError(String url, int code);

        @Override
        default void onComplete(Object result) {
            // The cast holds because Loader's doInBackground only returns a LoadResult.
            onLoadResult((LoadResult) result);
        }
    }

    public Loader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The stream server sends its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // read() closes the stream. parse() returns null for any page that is not a
                    // status page.
                    LoadResult result = parse(read(connection.getInputStream()));
                    if (result != null) {
                        return result;
                    }
                    code = NOT_A_STATUS_PAGE;
                } else {
                    code = HTTP_ERROR;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = REQUEST_FAILED;
        }
        // This runs in doInBackground, so it is on the worker thread, before onPostExecute
        // delivers the result.
        if (callback instanceof LoadCallback) {
            ((LoadCallback) callback).onLoadError(url, code);
        }
        return LoadResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops at the end of the stream (-1). read returns 0 only for an empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text, without its tags, is one line:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * Null when it is not.
     */
    private static LoadResult parse(String page) {
        // The limit of 7 keeps commas in the title: "<body>3,1,5,100,4,128,Artist, Song</body>"
        // gives the title "Artist, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.streamStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed; only the numbers are trimmed.
        result.songTitle = values[6];
        return result;
    }
}

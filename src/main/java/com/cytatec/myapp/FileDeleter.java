package com.cytatec.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    /**
     * Called on the main thread with the result of the delete.
     */
    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is deleted. The result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }
}

package com.cytatec.myapp;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: works on a background thread and hands its result to the
 * Callback on the main thread, unless it was cancelled first.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Callback {
        void onComplete(Object result);
    }

    /**
     * Must not be null, since onPostExecute calls it. Subclasses may also call it from
     * doInBackground, as Loader does.
     */
    final Callback callback;

    BackgroundTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onComplete(result);
    }
}

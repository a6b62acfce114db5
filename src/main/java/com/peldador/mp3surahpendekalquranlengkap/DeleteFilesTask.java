/*
 * An AsyncTask that deletes its paths on a worker thread and reports one combined result on the
 * main thread.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute in the background, then tells the listener on the main
 * thread whether all of them were deleted
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public DeleteFilesTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than && so every path is tried even after a failure, and with no paths the
            // result stays true. A non-empty directory makes delete return false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onFinished(success);
    }
}

/*
 * doInBackground runs on the AsyncTask's worker thread, and onPostExecute runs on the main thread,
 * where the callback is told. The &= keeps going after a failure, so every path is tried; with no
 * paths, the result is true.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files at the given paths off the main thread and reports whether all went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}

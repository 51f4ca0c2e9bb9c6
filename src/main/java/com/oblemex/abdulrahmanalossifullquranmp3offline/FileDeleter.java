/*
 * Deletes one file on a background thread and passes the result to a callback on the main thread.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete() returns false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

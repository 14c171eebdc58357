package com.privinor.allmrbigsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and then reports on the UI thread whether all of
 * them were deleted.
 */
@SuppressWarnings("WeakerAccess")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}

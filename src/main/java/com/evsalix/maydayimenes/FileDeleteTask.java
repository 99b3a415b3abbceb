/*
 * Runs a single File.delete off the main thread. Its boolean outcome is handed to the callback on
 * the main thread.
 */
package com.evsalix.maydayimenes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. delete returns false for a missing file or a non-empty
        // directory, and the callback gets that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}

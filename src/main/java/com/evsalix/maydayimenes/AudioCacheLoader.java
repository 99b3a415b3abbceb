/*
 * IntentService that loads one named cache file on its worker thread and reports the outcome as a
 * local broadcast. The broadcast action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * Requests are handled one at a time, in the order they arrive. The broadcast carries the filename
 * and passes the MERGE_AND_DELETE flag through unchanged, defaulting to false, so the receiver
 * decides what to do with the registered map.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it with AudioCacheService before LOADED goes
 * out, so the receiver finds it with getCache. A load still running when the service is destroyed
 * is not registered and ends CANCELLED.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try
        {
            // The file is read into a fresh map, so a load that throws partway leaves every
            // registered map untouched and the partial map is discarded.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);

            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e)
        {
            result = "ERROR";
        }

        // The result word becomes the suffix of the action; for example, a file that does not
        // exist yields an action ending in ".broadcast.FILE_NOT_FOUND".
        Intent resultIntent = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

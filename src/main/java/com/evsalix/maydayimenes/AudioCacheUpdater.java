/*
 * IntentService that handles each request on its worker thread in order. For each one it sets the
 * key's path, stored flag and DOWNLOADED status, then saves, and the outcome becomes the broadcast
 * suffix SAVED, CANCELLED or ERROR.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that is not the current
 * one: the map registered for the file is updated in place, else the file's map is read (a missing
 * file starts empty); either way the file is then written. The result echoes the request's
 * extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. Started as a foreground service,
 * like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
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
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        // Starts as CANCELLED, so a request handled after onDestroy reports that result without
        // writing anything.
        String result = "CANCELLED";

        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null)
            {
                // A map built here is never registered; only this request sees it, and it is
                // discarded after saving.
                map = new AudioCacheMap(null);

                try
                {
                    map.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A new cache file.
                }
            }

            if (!cancelled)
            {
                // Path and flag are set before setStatus, so a statusListener told DOWNLOADED
                // finds them already in place; only a map registered elsewhere can carry such a
                // listener.
                map.setPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // If saving fails after the update, the result is ERROR, yet a registered map
                // still keeps the new entry in memory.
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException e)
        {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the result broadcast.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

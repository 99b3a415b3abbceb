/*
 * IntentService that writes the map AudioCacheService has registered under the requested filename,
 * then broadcasts SAVED, CANCELLED or ERROR along with that filename. A filename with no
 * registered map is reported as ERROR, and the file is not touched.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME. It is started as a foreground service, so it enters the
 * foreground on the main thread as each request arrives; it leaves it when it stops itself after
 * the last one. A save not yet begun when the service is destroyed ends CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 1;
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Uses the channel AudioCacheService creates, which exists whenever it starts this service or
     * AudioCacheUpdater.
     */
    static Notification notification(Context context)
    {
        // An ongoing notification with no timestamp and a platform sync icon; both services use
        // it, each under its own notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // For later requests this only replaces the notification already shown under
        // NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification(this));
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";

        // cancelled is checked once, before saving; a destroy that arrives during the save does
        // not stop the write.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                // The live map is saved, so the file gets its contents at this moment, including
                // changes made after this request was queued.
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException | JSONException e)
            {
                // Reported as ERROR.
            }
        }

        Intent resultIntent = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

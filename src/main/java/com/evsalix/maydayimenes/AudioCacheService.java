/*
 * Keeps an in-memory cache map of downloaded audio files, keyed by source URI, and drives four
 * helper services through intents: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write a named cache file, and AudioCacheUpdater records a finished
 * download in a cache file other than the current one. Their results come back as local broadcasts
 * to the inner receivers. The receivers update item status, the pending-download set and the
 * foreground progress notification, then re-broadcast outcomes under AudioCache.broadcast actions.
 * A static registry shares maps by cache filename, so a map can outlive the service that filled
 * it. The loadingFilename and savingFilename fields block duplicate loads and saves,
 * activeDownloads keeps the service in the foreground until the last job ends, and comparing
 * lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.evsalix.maydayimenes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheStatusSource
{
    /**
     * Static registry from cache filename to map, shared by every instance of the service. It
     * stays null until the first registerCache call creates it, so every reader must check for
     * null, as getCache does.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to; empty means none yet. It is sent with
     * every download job, so that result broadcasts can be matched back to this map.
     */
    String currentFilename = "";
    private String pendingFilename = "";

    private AudioCacheStatusSource.AudioCacheStatusListener externalListener;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys whose download is in flight. The field is created lazily and set back to null whenever
     * the set empties, so isPendingDownload treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download jobs that put the service in the foreground. Each result broadcast that
     * ends such a job decrements it, and it is clamped at zero. Reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the load in flight, or empty. loadCache skips a request for the same name, and
     * loader results are only acted on when they carry this name.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight, or empty. startSaving skips a repeat request for this name,
     * and saver results with any other name are ignored.
     */
    private String savingFilename;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. For example, a status change at 5000
     * after a save at 4000 means the map must be saved again; a save at 6000 clears that until the
     * next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast that
     * carries a localized message naming the path. It is attached again to every map that becomes
     * current, in setCurrentFile and in the merge branch of the loader receiver.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener = new AudioCacheMap.AudioCacheDeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the delete listener but without a status listener; onCreate
     * attaches mapStatusListener, or replaces the map if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
     * broadcasts STATUS_CHANGE with the status name and the key, and forwards the change to
     * externalListener when one is set.
     */
    private AudioCacheStatusSource.AudioCacheStatusListener mapStatusListener = new AudioCacheStatusSource.AudioCacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.app.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.app.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Builds the notification lazily and reuses the same builder for the start notification and
     * for every progress update. The channel id matches the channel that onCreate registers on
     * Android O and later. Only-alert-once means repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the filename. It
     * returns false for an empty name, or when the flag was never written. The caller must pass a
     * non-null name, because length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Ignores a null or empty filename. A non-null map is stored under that name, replacing any
     * earlier entry, and a null map removes the entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when none is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Persists the flag that isMarkedNotFound reads, in the same private preferences file. apply()
     * writes it in the background, without waiting.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change and a save in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. startSaving does nothing when that name is
     * empty or already being saved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Registers each receiver only if its field is null. Receivers go through
     * LocalBroadcastManager, so they only see broadcasts sent inside this process.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized here, before startDownload and delete call ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, which suits a progress
        // notification that updates often.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map. This replaces a missing map or the shared
        // EMPTY map with a fresh one owned by this service.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Without this listener, status changes would update lastChangeTime for no one and send no
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null)
        {
            // All five FileDownloader results are handled by FileDownloaderReceiver. The default
            // category is added because every matching broadcast carries it.
            IntentFilter downloadFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared on registration, so a result can only match a save started after this
                // point.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared for the same reason as savingFilename above.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; unknown actions are ignored. The action is read without a
     * null check, so every start intent must set one. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // Defaults to false, so a save is unconditional unless the sender asks for changes
            // only.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

            if ((!onlyIfChanged) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
        {
            // Uses the same fallback as SAVE_CACHE. loadCache ignores an empty name and a name
            // already loading.
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
        {
            // The source URI doubles as the map key. AUTOPLAY_INTENT may be absent, and
            // startDownload accepts null.
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE"))
        {
            // delete reports through broadcasts; its boolean result is not used here.
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
            delete(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new LocalBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches this instance while it is torn
     * down. The final save starts after the saver receiver is gone, so its SAVED result is not
     * handled here.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay reachable through the static registry. Clearing both listeners stops it
        // from calling back into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * This setter and the query methods below are null-safe. cacheMap is null only after
     * onDestroy, and then they do nothing or return false, an empty string, or CacheItem.empty().
     */
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(key, flag);
        }
    }

    public final boolean hasItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }

        return false;
    }

    public final String getCachePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getCachePath(key);
        }

        return "";
    }

    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Returns false for a null key or while no download is pending.
     */
    final boolean isPendingDownload(String key)
    {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a FileDownloader job was started. Returns false for an empty key, a missing map, or no
     * connectivity. The foreground notification is posted only for a started job.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already in flight is reported as started without queuing a second job, so
        // activeDownloads is not incremented twice for one key.
        if (isPendingDownload(key))
        {
            return true;
        }

        if ((cacheMap != null) && (key != null) && (key.length() > 0))
        {
            // A cached item is reused only if its file still exists on disk. If the file is gone,
            // or overwrite is set, the code falls through and downloads again.
            if ((!overwrite) && cacheMap.isCached(key))
            {
                final String path = cacheMap.getCachePath(key);

                if (new File(path).exists())
                {
                    // Clients receive ALREADY_IN_CACHE instead of DOWNLOADED here, and no
                    // foreground notification or counter change happens.
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.example.app.extra.FROM_URI", key);
                    resultIntent.putExtra("com.example.app.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(resultIntent);

                    return true;
                }
            }

            // Without connectivity the status is left as it is and the method returns false.
            if (ConnectivityChecker.isAvailable())
            {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Incremented before startForeground. The job must later end with one DOWNLOADED,
                // CANCELLED or ERROR broadcast, or one updater result, that decrements it, or the
                // service stays in the foreground.
                activeDownloads++;

                // Uses the same notification id that the progress handler notifies with, so
                // progress updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                String path;
                // The result of mkdirs is ignored; when the directory already exists it returns
                // false and nothing else happens.
                new File(cacheMap.getDirectory()).mkdirs();

                // The target path is stored on the item first, and TO_PATH below reads it back
                // through getCachePath.
                path = cacheMap.makePath(key);
                cacheMap.setPath(key, path);
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.app.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getCachePath(key));
                downloaderIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file that is current now. The receiver compares this
                // tag with currentFilename when the result arrives, which may be after the current
                // file has changed.
                downloaderIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told false here; the overwrite parameter only controls
                // the cache-hit shortcut above.
                downloaderIntent.putExtra("com.example.app.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);

                // Added after the job starts; the DOWNLOADING broadcast adds the key again, which
                // leaves the set unchanged.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Requires a non-empty key, connectivity and a cached item, and otherwise returns false. It
     * returns true once those pass, even for an empty path. When the file exists, the deletion
     * runs in a FileDeleteTask, and its callback later resets the item and broadcasts DELETED or
     * an error.
     */
    public final boolean delete(final String key)
    {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isAvailable() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getCachePath(key);

            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onResult(boolean success)
                        {
                            // On success the item is unflagged and set to READY, the same reset as
                            // when the file is already missing.
                            if (success)
                            {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }

                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    deleteTask.execute(path);

                    return true;
                }

                // The file is already gone, so only the cache entry is reset.
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Every broadcast helper below adds CATEGORY_DEFAULT and sends through the local broadcast
     * manager, so only receivers in this process see them.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FROM_URI", key);
        resultIntent.putExtra("com.example.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FROM_URI", key);
        resultIntent.putExtra("com.example.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no key
     * or message.
     */
    final void broadcastUnknownError()
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FILE", "");

        broadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastErrorFor(String key, String message)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.example.app.extra.FILE", key);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Acts on a result only when the job was tagged with the current filename, or when the current
     * map already holds the key. Results for other keys and files are dropped, apart from the
     * DOWNLOADED forwarding to the updater further down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentFile;
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such a result counts as belonging to another file.
            isCurrentFile = (filename != null) && (filename.equals(currentFilename));

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentFile || (cacheMap.hasItem(key))))
                {
                    // Both values default to 0 when missing and are cast to int for the
                    // notification progress bar.
                    long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    String notificationText = "";

                    if (path != null)
                    {
                        // Show only the file name part of the path.
                        int endIndex = path.lastIndexOf('/');

                        if (endIndex < 0)
                        {
                            endIndex = path.lastIndexOf('\\');
                        }

                        // Example: "/sdcard/cache/track.mp3" gives "track.mp3"; a path with only
                        // backslashes is split on the last backslash; a path with no separator is
                        // shown whole.
                        if (endIndex >= 0)
                        {
                            notificationText = path.substring(endIndex + 1);
                        }
                        else
                        {
                            notificationText = path;
                        }
                    }

                    final Notification notification = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Notifying with the foreground notification id replaces the notification
                    // posted by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentFile || (cacheMap.hasItem(key))))
                {
                    // Marks the item as downloading and records the key as pending, then relays
                    // the event to app clients with the job's TO_PATH.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", intent.getStringExtra("com.example.app.extra.TO_PATH"));

                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0))
                {
                    // The flag marks the file as present on disk; the status becomes DOWNLOADED.
                    if (isCurrentFile || (cacheMap.hasItem(key)))
                    {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                        // The PendingIntent is sent only when AUTOPLAY is set; if it was
                        // cancelled, the exception is swallowed and playback simply does not
                        // start.
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the key is removed, because isPendingDownload returns
                        // false once it is gone.
                        boolean updateService = (isCurrentFile || isPendingDownload(key));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            // Dropping the empty set keeps the rule that null means nothing is
                            // pending.
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (updateService)
                        {
                            activeDownloads--;

                            // Clamping guards against a result that arrives without a matching
                            // start. When the last job ends, the map is saved if it changed and
                            // the foreground notification is removed.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map holds the key. In that case the pending key
                    // was already removed above, so the updater's SAVED result only re-broadcasts
                    // DOWNLOADED and does not decrement activeDownloads a second time.
                    if (!isCurrentFile)
                    {
                        // The download belongs to another cache file, so let the updater record it there.
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        if ((filename != null) && (filename.length() > 0) &&
                            (key != null) && (key.length() > 0) &&
                            (path != null) && (path.length() > 0))
                        {
                            Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // Copies every downloader extra, including AUTOPLAY_INTENT. The
                                // explicit extras below then override the tag, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            if (cacheMap.hasItem(key))
                            {
                                // Already played through the current map above.
                                updaterIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            }

                            updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.app.extra.KEY", key);
                            updaterIntent.putExtra("com.example.app.extra.PATH", path);
                            // Started as a foreground service; AudioCacheUpdaterReceiver picks up
                            // its result.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrentFile || cacheMap.hasItem(key))
                    {
                        // Same bookkeeping as DOWNLOADED, but no broadcast reaches app clients and
                        // the flag is left unchanged.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        boolean updateService = (isCurrentFile || isPendingDownload(key));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (updateService)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrentFile || cacheMap.hasItem(key))
                    {
                        // Clients get the downloader's message when one is present, and otherwise
                        // a generic error with an empty FILE.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0))
                        {
                            broadcastErrorFor(key, message);
                        }
                        else
                        {
                            broadcastUnknownError();
                        }

                        boolean updateService = (isCurrentFile || isPendingDownload(key));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (updateService)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A result is handled only when its filename equals savingFilename, so results for other names
     * are ignored. Each handled result clears savingFilename, which lets a new save of that name
     * start, and then loads pendingFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.example.app.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(resultIntent);

                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        // loadCache already clears pendingFilename when it starts that load. This
                        // assignment also clears it when loadCache skipped the name because it was
                        // already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastUnknownError();
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Plain results apply to the current file.
     * MERGE_AND_DELETE results fold another cache file into the current map and remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
                    {
                        boolean deleted = false;

                        // Merging needs a map registered under the other filename. If none is
                        // registered, nothing changes and no LOADED broadcast is sent.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename)))
                        {
                            AudioCacheMap map = AudioCacheService.getCache(filename);

                            if (map != null)
                            {
                                map.deleteListener = deleteListener;
                                map.statusListener = mapStatusListener;

                                if ((map != cacheMap) && (cacheMap != null))
                                {
                                    // Skipped when both names point at the same map, or when there
                                    // is no current map to merge.
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;

                                // Register the merged cache under the current filename.
                                registerCache(currentFilename, cacheMap);

                                // Delete the file.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // The file is resolved in the app's private files directory; the
                                // delete runs in the background and its result is ignored.
                                if (file.exists())
                                {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            // Ignore result.
                                        }
                                    });

                                    deleteTask.execute(path);
                                }

                                // Flagging the old name lets isMarkedNotFound report it as gone.
                                // Removing it from the registry drops the last lookup path to its
                                // map.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted)
                        {
                            // The merged map differs from what was last saved, so stamping the
                            // change time makes the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // setCurrentFile runs while loadingFilename still holds this name. If no
                        // map is registered, its loadCache call is therefore skipped by the guard,
                        // so clearing loadingFilename only afterwards avoids starting a second
                        // load of the same file.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // Only a cancel for the load in flight is relayed; others are dropped.
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // In merge mode a missing file is only flagged as not found, and clients hear
                // nothing. Otherwise a generic error is broadcast if the name matches the load in
                // flight.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastUnknownError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // Errors from merge-mode loads are dropped silently.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastUnknownError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater jobs started for downloads tagged with another
     * cache file. Only keys still pending touch activeDownloads, so each job is counted down once,
     * either here or in the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                    // AUTOPLAY was forced to false when the current map held the key, because the
                    // downloader receiver already sent the intent in that case.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore
                            }
                        }
                    }

                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is no longer pending was already counted down in the
                        // downloader receiver, so only the broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    // Cancel and error results only update the bookkeeping; no broadcast reaches
                    // app clients.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load is
     * requested, and merge is not applied. Otherwise the registered map gets this service's
     * listeners and, when merge is set, merge is called on it with the previous current map.
     * currentFilename is updated last in both cases.
     */
    final void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCache(filename);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCache(filename, cacheMap);

            loadCache(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;

            if ((merge) && (cacheMap != null) && (map != cacheMap))
            {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Ignores a null or empty name, or the name already loading. loadingFilename is set before the
     * loader starts, so a repeat request made while the load runs is dropped.
     */
    final void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)))
        {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name; it is a no-op while cacheMap is null.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * The map parameter shadows the field. The map is registered under the filename before
     * AudioCacheSaver starts, so getCache can find it by that name. A request for a name already
     * being saved is dropped, even if more changes have happened since that save began.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename)))
        {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cacheMap);
            saverIntent.putExtra("com.example.app.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
}

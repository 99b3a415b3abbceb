/*
 * Table of download records, each a CacheItem holding a path, a stored flag, a status and a
 * progress value. Writers create an entry on first use through item(), while readers never add one
 * and return defaults for unknown keys. Status changes notify statusListener outside the lock.
 * load and save convert the whole table to and from one JSON object keyed by the same strings.
 */
package com.evsalix.maydayimenes;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One CacheItem per key. The helper services read and write a map on their worker threads, so
 * every access holds the map's lock. A cache file is the map as JSON text in the app's private
 * files.
 */
public class AudioCacheMap
{
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface AudioCacheDeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    AudioCacheStatusSource.AudioCacheStatusListener statusListener;
    AudioCacheDeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; every read and write of it is inside a synchronized block or
     * method.
     */
    private final Map<String,CacheItem> items = new HashMap<>();

    AudioCacheMap(AudioCacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create; the caller must already hold the lock, because this may put a new entry into
     * the HashMap.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }

        return item;
    }

    void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;

        synchronized (this)
        {
            // changed is true for a new key or a different status, so setting the same status
            // twice notifies only once; a new key notifies even when set to NONE.
            changed = !items.containsKey(key) || (items.get(key).status != status);
            item(key).status = status;
        }

        // The listener is copied to a local and called after the lock is released, so no callback
        // runs while other threads are blocked on the map.
        AudioCacheStatusSource.AudioCacheStatusListener listener = statusListener;

        if (changed && (listener != null))
        {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized CacheItem.Status getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    synchronized void setFlag(String key, boolean stored)
    {
        item(key).stored = stored;
    }

    synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.stored;
    }

    synchronized String getCachePath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Returns the stored item itself for a known key, otherwise CacheItem.empty(); no entry is
        // added either way.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Downloads go to the app's own external files, which need no storage permission. Empty while
     * that storage is unavailable.
     */
    String getDirectory()
    {
        File directory = ConnectivityChecker.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    /**
     * The key's hash keeps apart sources whose last path segments are the same.
     */
    String makePath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        // Example: a key whose last path segment is "song 1.mp3" becomes "song_1.mp3", because
        // every character other than a word character, a dot or a hyphen turns into an underscore.
        // The path is then the directory, "/", the hex of key.hashCode() (eight digits when the
        // hash is negative), "_" and that name. A key with no path segment gets no suffix.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + ((name != null) ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
    }

    /**
     * other's entries replace this map's entries of the same key.
     */
    void merge(AudioCacheMap other)
    {
        Map<String,CacheItem> copy;

        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken, so the two locks are never held together and two maps merging into each other
        // cannot deadlock.
        synchronized (other)
        {
            copy = new HashMap<>(other.items);
        }

        synchronized (this)
        {
            for (CacheItem otherItem : copy.values())
            {
                // Keyed by fileName, the same field that save writes as the JSON key. Statuses
                // copied here skip setStatus, so statusListener is not notified.
                CacheItem item = item(otherItem.fileName);
                item.path = otherItem.path;
                item.stored = otherItem.stored;
                item.status = otherItem.status;
                item.progress = otherItem.progress;
            }
        }
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String filename) throws IOException, JSONException
    {
        InputStream in = context.openFileInput(filename);
        // The whole file is gathered as bytes and decoded as UTF-8 once, so a multi-byte character
        // split across two 4096-byte reads stays intact.
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                text.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        JSONObject json = new JSONObject(text.toString("UTF-8"));
        Iterator<String> keys = json.keys();

        // Entries are laid over existing ones without clearing the map first; a missing field
        // throws JSONException partway and leaves the entries read so far in place.
        while (keys.hasNext())
        {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = item(key);
            item.path = entry.getString("path");
            item.stored = entry.getBoolean("stored");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
        }
    }

    void save(Context context, String filename) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();

        // The JSON is built under the lock, but the file is written after the lock is released, so
        // slow I/O does not block other threads using the map.
        synchronized (this)
        {
            for (CacheItem item : items.values())
            {
                json.put(item.fileName, new JSONObject()
                        .put("path", item.path)
                        .put("stored", item.stored)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }

        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }
}

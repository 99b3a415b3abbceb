/*
 * Holds one cached audio entry: its key, stored path, stored flag, current status and progress. A
 * single shared blank instance is kept for callers that need an empty entry.
 */
package com.evsalix.maydayimenes;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key (the source URI); path is where its
 * downloaded copy lives.
 */
public class CacheItem
{
    /**
     * Every empty() call returns this one instance, so a field set on it is seen by every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    final String fileName;
    String path = "";
    boolean stored;
    Status status = Status.NONE;
    int progress;

    CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    static CacheItem empty()
    {
        return EMPTY;
    }
}

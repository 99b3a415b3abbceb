/*
 * Holds the listener type through which AudioCacheMap reports that a key's status has changed.
 */
package com.evsalix.maydayimenes;

public interface AudioCacheStatusSource
{
    interface AudioCacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

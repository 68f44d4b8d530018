package com.prinelin.alan;

/**
 * Told of every change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String fileURI, CacheItem.CacheStatus status);
}

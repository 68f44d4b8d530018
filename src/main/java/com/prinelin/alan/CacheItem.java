package com.prinelin.alan;

/**
 * One sound file of the audio cache: where it is, how far its download got and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int progress;
    public boolean complete;
    public CacheStatus status = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Every operation but getCacheDirectory takes one string: selectCache and loadAndMerge take the
 * name of a whole cache file, the rest an item's URI, and download adds overwrite and autoplay
 * flags with a PendingIntent.
 */
package com.prinelin.alan;

import android.app.PendingIntent;

/**
 * What clients bound to AudioCacheService may ask of it.
 */
public interface AudioCacheInterface {
    boolean downloadFile(String fileURI);

    boolean download(String fileURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String fileURI);

    void setProgress(String fileURI, int progress);

    void updateItem(String fileURI, int progress, CacheItem.CacheStatus status);

    boolean containsItem(String fileURI);

    String getCacheDirectory();

    boolean hasCachedFile(String fileURI);

    String getFilePath(String fileURI);

    String getItemPath(String fileURI);

    boolean deleteCache(String fileURI);

    void cancelDownload(String fileURI);

    void selectCache(String newFilename);

    void loadAndMerge(String otherFilename);
}

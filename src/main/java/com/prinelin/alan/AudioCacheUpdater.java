package com.prinelin.alan;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one (its registered map, else its
 * file) and saves that cache. The result goes out as SAVED, CANCELLED or ERROR with the request's
 * extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prinelin.alan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinelin.alan.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";

        if ("com.prinelin.alan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);

                if (cache == null) {
                    cache = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null));
                }
                cache.setPath(key, intent.getStringExtra("com.prinelin.alan.extra.PATH"));
                cache.setComplete(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    cache.writeTo(file);
                }
            } catch (IOException e) {
                result = "ERROR";
            }
            reply(result, intent);
        }
    }
}

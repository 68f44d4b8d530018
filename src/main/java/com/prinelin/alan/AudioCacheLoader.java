package com.prinelin.alan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name. The result goes out
 * as LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR, with the
 * request's extras. AudioCacheSaver works on cache files the same way.
 */
public class AudioCacheLoader extends IntentService {
    volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    AudioCacheLoader(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.readFrom(file);

                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply(result, intent);
    }

    /**
     * Broadcasts "<this class>.broadcast.<result>" with the request's extras.
     */
    final void reply(String result, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getClass().getName() + ".broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}

package com.prinelin.alan;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. The result goes
 * out as SAVED, CANCELLED (the service was stopped meanwhile) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheLoader {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to show itself at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        String result = "SAVED";

        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                if (cache == null) {
                    throw new IOException("No cache registered as " + fileName);
                }
                cache.writeTo(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply(result, intent);
    }
}

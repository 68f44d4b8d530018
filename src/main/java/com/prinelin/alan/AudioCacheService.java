/*
 * Keeps the app's current cache of sound-file entries (an AudioCacheMap) and hands the work to
 * other services: FileDownloader downloads files, AudioCacheSaver saves the cache,
 * AudioCacheLoader loads it and AudioCacheUpdater updates it. Those services report back through
 * local broadcasts. Public methods such as download, deleteCache, selectCache and loadAndMerge
 * start that work with intents. Four inner receivers, registered in onCreate, turn the services'
 * results into status changes on the current map and into AudioCache.broadcast.* broadcasts for
 * the rest of the app. State shared across these paths includes currentFilename with currentCache,
 * a static registry of maps by file name, and the URIs of pending downloads. A count of active
 * downloads keeps the service in the foreground until it drops to zero. A pair of load and save
 * timestamps decides whether a save is needed at that point and in onDestroy.
 */
package com.prinelin.alan;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Service to hold a cache of sound files.
 *
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Handles FileDownloader broadcasts. A result changes this service's state only if it names
     * the currently selected cache file or the current map already holds its URI. A DOWNLOADED
     * result for a different cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.prinelin.alan.extra.AUDIO_CACHE_FILENAME");
            // A null or missing file name never counts as current. The name is compared with
            // currentFilename when the result arrives, so a result requested before a cache switch
            // counts as foreign.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFilename));

            if ("com.prinelin.alan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0) {
                    // The URI goes into pendingDownloads so that the later DOWNLOADED, CANCELLED
                    // or ERROR result knows to release the foreground count. download() has
                    // usually added it already, and adding it again to the set changes nothing.
                    if (isCurrentFile || currentCache.containsItem(fileURI)) {
                        String toPath = intent.getStringExtra("com.prinelin.alan.extra.TO_PATH");

                        currentCache.setStatus(fileURI, CacheItem.CacheStatus.DOWNLOADING);
                        trackDownload(fileURI);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.prinelin.alan.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
                        downloadingIntent.putExtra("com.prinelin.alan.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // An empty or missing URI returns at once, so such a result is neither applied nor
            // forwarded.
            if ("com.prinelin.alan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.FROM_URI");
                if (fileURI == null || fileURI.length() == 0) {
                    return;
                }
                if (isCurrentFile || currentCache.containsItem(fileURI)) {
                    String toPath = intent.getStringExtra("com.prinelin.alan.extra.TO_PATH");

                    // The entry is marked complete before its status becomes DOWNLOADED, so
                    // anything reacting to the status change sees the file as complete.
                    currentCache.setComplete(fileURI, true);
                    currentCache.setStatus(fileURI, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay here runs only when the result matched the current cache. For
                    // foreign results the pending intent travels on to AudioCacheUpdater and is
                    // sent from AudioCacheUpdaterReceiver.
                    if (intent.getBooleanExtra("com.prinelin.alan.extra.AUTOPLAY", false)) {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.prinelin.alan.extra.AUTOPLAY_INTENT");

                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // This must be computed before the URI is removed from pendingDownloads,
                    // because isPending would return false afterwards.
                    boolean releaseNotification = isCurrentFile || isPending(fileURI);

                    // An emptied set is dropped to null. isPending treats null as "nothing
                    // pending", and trackDownload creates a new set when it is next needed.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Listeners get DOWNLOADED for every handled URI, whether or not this service
                    // counted the download.
                    broadcastDownloaded(fileURI, toPath);
                    // This decrement pairs with the increment in showForegroundNotification and is
                    // clamped at zero. When the last download ends, any unsaved change is saved
                    // and the foreground notification is removed.
                    if (releaseNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If the file was downloaded for a different cache, launch an intent to update it
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.prinelin.alan.extra.TO_PATH");

                    if (fileName != null && fileName.length() > 0 &&
                            fileURI != null && fileURI.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        // A result for another cache file is handed to AudioCacheUpdater with
                        // every original extra copied, so AUTOPLAY and AUTOPLAY_INTENT travel
                        // along, unless the current cache holds the URI and autoplay already ran
                        // above. KEY and PATH are set after putExtras, so they override any copied
                        // values. If the name, URI or path is empty, the result is not forwarded.
                        Intent updateIntent = new Intent("com.prinelin.alan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.prinelin.alan.extra.AUDIO_CACHE_FILENAME", fileName);
                        updateIntent.putExtra("com.prinelin.alan.extra.KEY", fileURI);
                        updateIntent.putExtra("com.prinelin.alan.extra.PATH", toPath);
                        if (currentCache.containsItem(fileURI)) {
                            updateIntent.putExtra("com.prinelin.alan.extra.AUTOPLAY", false);
                        }
                        // Since Android O, startForegroundService requires the started service to
                        // call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Progress only refreshes the notification. The cache entry's status and progress stay
            // as they are.
            if ("com.prinelin.alan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrentFile || currentCache.containsItem(fileURI)) {
                        long transferedBytes = intent.getLongExtra("com.prinelin.alan.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.prinelin.alan.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.prinelin.alan.extra.TO_PATH");
                        String baseFileName = "";

                        // The shown text is the last path segment. "/cache/sounds/a1.mp3" gives
                        // "a1.mp3". With no '/', a backslash is tried, so "x\\y.ogg" gives
                        // "y.ogg". With neither separator the whole path is shown, and a null path
                        // shows "".
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            baseFileName = toPath;
                            if (index >= 0) {
                                baseFileName = baseFileName.substring(index + 1);
                            }
                        }
                        // The builder is shared and reused, so this content text and progress stay
                        // on it for later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseFileName)
                                .setProgress((int) totalBytes, (int) transferedBytes, false)
                                .build();

                        // The same id as the startForeground call, so this replaces the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is set for any matched URI. The foreground count is released only for the
            // current file or a URI in pendingDownloads, the same rule as for DOWNLOADED.
            if ("com.prinelin.alan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.FROM_URI");

                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrentFile || currentCache.containsItem(fileURI)) {
                        currentCache.setStatus(fileURI, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentFile || isPending(fileURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // With a message, the ERROR broadcast carries the text in its FILE extra. Without one,
            // broadcastError sends an empty FILE. The foreground count is then released under the
            // same rule as the other outcomes.
            if ("com.prinelin.alan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.FROM_URI");

                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrentFile || currentCache.containsItem(fileURI)) {
                        currentCache.setStatus(fileURI, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.prinelin.alan.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.prinelin.alan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.prinelin.alan.extra.FILE", errorMessage);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fileURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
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
     * Handles AudioCacheSaver results. Only the result for savingFilename, the save this service
     * last started, is acted on. Each outcome clears savingFilename so a later save of the same
     * name is not blocked, then starts any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prinelin.alan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                // Results for any other name, or arriving after savingFilename was cleared in
                // onDestroy, are ignored.
                if (fileName != null && fileName.equals(savingFilename)) {

                    // Record when the save started, so that changes made while it ran still
                    // count as unsaved
                    lastSaveTime = intent.getLongExtra("com.prinelin.alan.extra.TIMESTAMP", System.currentTimeMillis());

                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.prinelin.alan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.prinelin.alan.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(savedIntent);
                    // Clearing the name lets startSaver accept the next request for this same
                    // file.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile also clears queuedFilename when it starts that load, and the
                        // explicit reset covers the case where loadFile skips the request because
                        // the file is already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.prinelin.alan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A failed save reports a generic error and, like a cancel, leaves lastSaveTime alone.
            if ("com.prinelin.alan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which identify the entry by its URI in the KEY extra and
     * carry no check against the current cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prinelin.alan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.KEY");

                if (fileURI != null && fileURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.prinelin.alan.extra.PATH");

                    // The cache has been updated.  If it was autoplay, launch that now.
                    if (intent.getBooleanExtra("com.prinelin.alan.extra.AUTOPLAY", false)) {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.prinelin.alan.extra.AUTOPLAY_INTENT");

                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Only a URI counted in pendingDownloads releases the foreground count. Either
                    // way listeners get DOWNLOADED with the updater's PATH.
                    if (isPending(fileURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileURI, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileURI, toPath);
                    }
                }

                return;
            }
            // A cancelled update releases the foreground count for a pending URI but sends no
            // broadcast.
            if ("com.prinelin.alan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.KEY");

                if (fileURI != null && fileURI.length() > 0) {
                    if (isPending(fileURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update is handled like a cancel: only the foreground count is released, and
            // nothing is broadcast.
            if ("com.prinelin.alan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileURI = intent.getStringExtra("com.prinelin.alan.extra.KEY");

                if (fileURI != null && fileURI.length() > 0) {
                    if (isPending(fileURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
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
     * Handles AudioCacheLoader results for two kinds of load: an ordinary load of the selected
     * cache file, and merge-and-delete loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prinelin.alan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // The merge path needs the loaded map to be in the registry under fileName. If
                    // it is not, nothing changes and no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.prinelin.alan.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            AudioCacheMap newCache = getRegisteredCache(fileName);

                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = evictionListener;
                                    newCache.statusListener = statusListener;
                                    // The current entries are merged into the loaded map, skipped
                                    // only when both are the same object. The loaded map then
                                    // becomes current and is registered under currentFilename, so
                                    // the merged data keeps the current name.
                                    if (newCache != currentCache && currentCache != null) {
                                        newCache.mergeFrom(currentCache);
                                    }
                                    currentCache = newCache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged-from file is deleted in the
                                // background, and the callback ignores the result.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(filePath);
                                }
                                // The notfound_ flag stops loadAndMerge from asking for this file
                                // again, and the registry entry under its name is dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                // Raising lastLoadTime makes hasChangedSinceSave true, so the
                                // merged data is written on the next saveIfChanged.
                                lastLoadTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // An ordinary load is applied only if it is for the file still selected.
                        // setCurrentFilename with merge adopts the registered map and folds in the
                        // previous one.
                        if (fileName.equals(currentFilename)) {
                            setCurrentFilename(fileName, true);
                            if (fileName.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadingFilename is cleared only after setCurrentFilename. If no map
                            // were registered, its nested loadFile would see the same name still
                            // loading and would not start a second load.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel for the load in flight is reported, and it clears loadingFilename so
            // the file can be loaded again.
            if ("com.prinelin.alan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
                return;
            }
            // For a merge request the missing file is remembered and not requested again. For an
            // ordinary load it is reported as an error only if it is the load in flight.
            // markNotFound ignores a null or empty name.
            if ("com.prinelin.alan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (intent.getBooleanExtra("com.prinelin.alan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Merge-load errors are dropped without setting notfound_, so loadAndMerge may request
            // that file again later.
            if ("com.prinelin.alan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

                if (!intent.getBooleanExtra("com.prinelin.alan.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // AudioCacheMap.directory is static, so every map uses the "sounds" folder under the app's
        // cache directory. NetworkUtil gets the application context, which the Wi-Fi checks in
        // download and deleteCache rely on.
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "sounds").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. The low-importance channel shows the
        // download notification without sound, lights, vibration, badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only if it was cleared or
        // set to AudioCacheMap.EMPTY. The status listener is attached here rather than in the
        // initializer.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
        }
        currentCache.statusListener = statusListener;

        // Create a local broadcast receiver to receive the downloaded file
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinelin.alan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinelin.alan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinelin.alan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prinelin.alan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinelin.alan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinelin.alan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prinelin.alan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinelin.alan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // No save is in flight for a freshly registered receiver, so the name is reset to
                // "".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinelin.alan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinelin.alan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prinelin.alan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinelin.alan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinelin.alan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prinelin.alan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prinelin.alan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. Actions not listed fall through to START_NOT_STICKY
        // without effect.
        String action = intent.getAction();

        if (action.equals("com.prinelin.alan.AudioCache.action.START")) {
            // Nothing for now
        } else
        if (action.equals("com.prinelin.alan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

            // Without a FILENAME extra the current file is saved. If both are empty, startSaver
            // ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if something changed since the last
            // completed save.
            if (!intent.getBooleanExtra("com.prinelin.alan.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else
        if (action.equals("com.prinelin.alan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.prinelin.alan.extra.FILENAME");

            // Without a FILENAME extra the current file is reloaded. An empty name makes loadFile
            // do nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            loadFile(fileName);
        } else
        if (action.equals("com.prinelin.alan.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else
        if (action.equals("com.prinelin.alan.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.prinelin.alan.extra.FROM_URI"),
                    intent.getBooleanExtra("com.prinelin.alan.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.prinelin.alan.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.prinelin.alan.extra.AUTOPLAY_INTENT"));
        } else
        if (action.equals("com.prinelin.alan.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.prinelin.alan.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged, so this instance never sees the
        // result of the save started here.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay in the static registry after the
        // service is gone. Nulling currentCache makes the public methods return their empty
        // defaults.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Private methods

    private void showForegroundNotification(Notification notification) {
        // Each started download adds one. The receivers subtract one per finished, cancelled or
        // failed download and stop the foreground state at zero. Repeated startForeground calls
        // with the same id update the one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The registry is static, so it is shared by all instances and outlives a destroyed service in
     * the same process. An empty key is ignored, and a null map removes the key, which also keeps
     * nulls out of the ConcurrentHashMap.
     */
    public static void registerCache(String fileKey, AudioCacheMap cache) {
        if (fileKey == null || fileKey.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(fileKey, cache);
            } else {
                cacheRegistry.remove(fileKey);
            }
        }
    }

    /**
     * Returns null for an empty key or before anything has been registered.
     */
    public static AudioCacheMap getRegisteredCache(String fileKey) {
        if (fileKey == null || fileKey.length() == 0) {
            return null;
        }
        return (cacheRegistry != null ? cacheRegistry.get(fileKey) : null);
    }

    /**
     * The capacity used for every map created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Stores a per-file flag "notfound_<name>" in the private "AudioCacheService" preferences,
     * which loadAndMerge reads. apply() writes the flag in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * The intent carries only the name and a start timestamp, and the map itself is put in the
     * registry under that name. A save for the name already being saved is skipped. Saving another
     * name replaces savingFilename, so the earlier save's result is then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);
            intent.putExtra("com.prinelin.alan.extra.FILENAME", fileName);
            intent.putExtra("com.prinelin.alan.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = fileName;

            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * If no map is registered under fileName, an empty one is made current, registered and filled
     * by starting a load. Otherwise the registered map gets this service's listeners, the current
     * map is merged into it when doMerge is set, and it becomes current. currentFilename is
     * updated last in both cases.
     */
    private void setCurrentFilename(String fileName, boolean doMerge) {
        AudioCacheMap newCache = getRegisteredCache(fileName);

        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            newCache.deleteListener = evictionListener;
            newCache.statusListener = statusListener;
            if (doMerge && currentCache != null) {
                if (newCache != currentCache) {
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        currentFilename = fileName;
    }

    /**
     * Saves the current map under currentFilename only when hasChangedSinceSave is true.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * The set is created lazily and made null again whenever it empties in the receivers.
     */
    private void trackDownload(String fileURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileURI);
    }

    /**
     * Built once and reused. Callers set the content text and progress on this shared builder
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * lastLoadTime rises on loads, merges and every status change. lastSaveTime is the start time
     * of the last completed save. Both start at 0, so nothing counts as changed until one of those
     * events. After a change at 500, a save stamped 400 leaves it true and one stamped 600 clears
     * it; equal times count as saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastLoadTime > lastSaveTime);
    }

    private void broadcastAlreadyInCache(String fileURI, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
        intent.putExtra("com.prinelin.alan.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    // Package methods

    /*package*/ final void loadFile(String fileName) {
        // A request for the file already loading is skipped. loadingFilename marks the load in
        // flight so its CANCELLED, FILE_NOT_FOUND and ERROR results can be matched.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.prinelin.alan.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /*package*/ final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final void broadcastError() {
        // Carries an empty FILE extra, the same key the downloader error path uses for its message
        // text.
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final void broadcastErrorMessage(String fileURI, String errorMessage) {
        // Here the text goes in ERROR_MESSAGE and the URI in FILE, unlike the downloader ERROR
        // path, which puts the message in FILE.
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prinelin.alan.extra.FILE", fileURI);
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDownloaded(String fileURI, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
        intent.putExtra("com.prinelin.alan.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fileURI, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.prinelin.alan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
        intent.putExtra("com.prinelin.alan.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /*package*/ final boolean isPending(String fileURI) {
        // A null URI or a null set both count as not pending.
        return (pendingDownloads != null && fileURI != null && pendingDownloads.contains(fileURI));
    }

    // Public methods

    /**
     * Starts downloading a file from the provided URI/URL.
     *
     * @param  fileURI
     *      The URI or URL of the file to be downloaded.
     * @return
     *      True if the download could be queued for the cache, False otherwise.
     */
    @Override
    public final boolean downloadFile(String fileURI) {
        // Downloads without overwrite or autoplay, under the same Wi-Fi and cache rules as
        // download.
        return download(fileURI, false, false, null);
    }

    @Override
    public final boolean download(String fileURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fileURI)) {
            return true;
        }
        // If the sound file is already in the cache, just use what is there
        if (currentCache != null && fileURI != null && fileURI.length() > 0) {
            if (!overwrite && currentCache.hasCachedFile(fileURI)) {
                String toPath = currentCache.getFilePath(fileURI);

                if (new File(toPath).exists()) {
                    currentCache.setStatus(fileURI, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fileURI, toPath);
                    return true;
                }
            }

            // Start downloading the sound file to the destination path.
            if (NetworkUtil.isWifiConnected()) {
                // Downloads start only on Wi-Fi; otherwise false is returned. Only a download
                // that starts is counted in the foreground notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                currentCache.setStatus(fileURI, CacheItem.CacheStatus.QUEUED);
                // The cache folder is created if missing. mkdirs returning false because it
                // already exists is harmless here.
                new File(currentCache.getDirectory()).mkdirs();

                // Downloading is done in the FileDownloader
                String toPath = currentCache.getDownloadPath(fileURI);

                // Record that we've asked for a specific file
                currentCache.setPath(fileURI, toPath);

                // Enqueue a request to download the file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
                intent.putExtra("com.prinelin.alan.extra.TO_PATH", currentCache.getFilePath(fileURI));
                intent.putExtra("com.prinelin.alan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prinelin.alan.extra.AUTOPLAY", autoplay);
                // The file name lets FileDownloaderReceiver tell, when the result arrives, whether
                // it still belongs to the selected cache or must be passed to AudioCacheUpdater.
                intent.putExtra("com.prinelin.alan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.prinelin.alan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.prinelin.alan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.prinelin.alan.extra.OVERWRITE", overwrite);

                // No sound file should be one of these
                ArrayList<String> mimeTypes = new ArrayList<>();

                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.prinelin.alan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The URI is marked pending after the request is sent, so repeat calls for it
                // return true without starting another download.
                startService(intent);
                trackDownload(fileURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches a file from the cache, if there.
     *
     * @param  fileURI
     *      The URI or URL of the file to be fetched.
     * @return
     *      A CacheItem identifying the provided file.
     */
    @Override
    public final CacheItem getItem(String fileURI) {
        // After onDestroy there is no map, so an empty CacheItem is returned.
        if (currentCache != null) {
            return currentCache.getItem(fileURI);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setProgress(String fileURI, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fileURI, progress);
        }
    }

    @Override
    public final void updateItem(String fileURI, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.updateItem(fileURI, progress, status);
        }
    }

    /**
     * Tells whether the file at the specified URI or URL is in the cache.
     *
     * @param  fileURI
     *      The URI or URL of the file which could be in the cache.
     * @return
     *      True if the file is found in the cache, False otherwise.
     */
    @Override
    public final boolean containsItem(String fileURI) {
        if (currentCache != null) {
            return currentCache.containsItem(fileURI);
        }
        return false;
    }

    /**
     * Get the directory where the files are cached
     *
     * @return
     *      The cache directory, or an empty string if no cache is in use
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return (currentCache.getDirectory());
        }
        return "";
    }

    /**
     * Tells whether the file at the specified URI or URL is in the cache.
     *
     * @param  fileURI
     *      The URI or URL of the file which could be in the cache.
     * @return
     *      True if the file is found in the cache, False otherwise.
     */
    @Override
    public final boolean hasCachedFile(String fileURI) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(fileURI);
        }
        return false;
    }

    /**
     * Fetches the fully qualified filename of one from the cache.
     *
     * @param  fileURI
     *      The URI or URL of the file which could be in the cache.
     * @return
     *      The filename of the cached file, or an empty string if no cache is in use.
     */
    @Override
    public final String getFilePath(String fileURI) {
        if (currentCache != null) {
            return currentCache.getFilePath(fileURI);
        }
        return "";
    }

    @Override
    public final String getItemPath(String fileURI) {
        if (currentCache != null) {
            return currentCache.getItemPath(fileURI);
        }
        return "";
    }

    /**
     * Sets the status on the current map, if any. The map's status listener then reports the
     * change.
     */
    public final void setItemStatus(String fileURI, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fileURI, status);
        }
    }

    /**
     * Marks the entry complete or not on the current map. It does nothing after onDestroy.
     */
    public final void setItemComplete(String fileURI, boolean success) {
        if (currentCache != null) {
            currentCache.setComplete(fileURI, success);
        }
    }

    @Override
    public final boolean deleteCache(final String fileURI) {
        if (currentCache != null) {
            if (fileURI != null && fileURI.length() > 0) {
                if (NetworkUtil.isWifiConnected()) {
                    if (currentCache.hasCachedFile(fileURI)) {
                        final String path = currentCache.getFilePath(fileURI);

                        if (path != null && path.length() > 0) {
                            File file = new File(path);

                            if (file.exists()) {
                                // The callback resets the entry in the map it was deleted from, even
                                // after a cache switch or onDestroy.
                                final AudioCacheMap cache = currentCache;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cache.setComplete(fileURI, false);
                                            cache.setStatus(fileURI, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fileURI, path);
                                        } else {
                                            broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                // The deletion runs asynchronously, so the return value does not
                                // report its outcome.
                                task.execute(path);
                            } else {
                                currentCache.setComplete(fileURI, false);
                                currentCache.setStatus(fileURI, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fileURI) {
        if (currentCache != null) {
            if (fileURI != null && fileURI.length() > 0) {
                CacheItem.CacheStatus status = currentCache.getStatus(fileURI);

                // If the item isn't downloading, for all intents and purposes, it isn't happening!
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.prinelin.alan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.prinelin.alan.extra.FROM_URI", fileURI);
                    intent.putExtra("com.prinelin.alan.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.prinelin.alan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Selects which of the audio cache sets to use.  The current cache is saved first.
     * If the selected cache isn't registered yet, an empty one is created and loaded
     * from its file.
     *
     * @param newFilename
     *      The filename of the cache to be selected.
     */
    @Override
    public final void selectCache(String newFilename) {
        // Selecting the current name does nothing. With no name chosen yet, the current map is
        // merged into the chosen name's map and keeps its entries. Otherwise the current map is
        // registered and saved under the old name before switching without a merge. Example: from
        // "a" to an unregistered "b", "a" is saved, an empty map becomes current as "b", and "b"
        // starts loading.
        if (newFilename.length() > 0) {
            if (currentCache != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFilename(newFilename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            setCurrentFilename(newFilename, false);
        }
    }

    @Override
    public final void loadAndMerge(String otherFilename) {
        if (otherFilename.length() > 0) {
            String key = "notfound_" + otherFilename;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            boolean notFound = (otherFilename.length() > 0 && prefs != null ? prefs.getBoolean(key, false) : false);

            if (!notFound) {
                if (!otherFilename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.prinelin.alan.extra.FILENAME", otherFilename);
                    intent.putExtra("com.prinelin.alan.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // Fields

    LocalBroadcastManager localBroadcaster;

    /**
     * Attached to every map this service makes current. Each deletion is reported as DELETED, or
     * as an ERROR with a message naming the path.
     */
    private AudioCacheMap.OnFileDeletedListener evictionListener = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public void onFileDeleted(String fileURI, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileURI, path);
            } else {
                broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change raises lastLoadTime, so the cache counts as unsaved. Listeners get
     * STATUS_CHANGE with the status as its enum name, and externalListener is called too when one
     * is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileURI, CacheItem.CacheStatus status) {
            lastLoadTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.prinelin.alan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prinelin.alan.extra.STATUS", status.name());
            intent.putExtra("com.prinelin.alan.extra.FILE", fileURI);
            localBroadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileURI, status);
            }
        }
    };

    /**
     * An empty name means no cache file has been chosen. selectCache then adopts the current map
     * under the first name given.
     */
    private String currentFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A file to load once the save in flight ends. The saver results load it and then reset it to
     * "".
     */
    private String queuedFilename = "";
    /**
     * The number of started downloads still holding the foreground notification. Decrements are
     * clamped at zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private StatusListener externalListener;
    /**
     * The name of the save in flight, or "" for none. onCreate sets it to "" when it registers the
     * saver receiver.
     */
    private String savingFilename;
    /**
     * The name of the load in flight, or "" for none. The loader receiver matches its results
     * against it.
     */
    private String loadingFilename;
    /**
     * URIs counted in activeDownloads and not yet finished. The set is null whenever it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * evictionListener is declared above, so it is already set when this initializer runs.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
    /**
     * Both timestamps are in milliseconds and are compared only by hasChangedSinceSave.
     */
    private long lastLoadTime;
    private long lastSaveTime;
    /**
     * Maps by cache file name. It is static, so it is shared across service instances in the
     * process.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
}

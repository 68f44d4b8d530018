package com.prinelin.alan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * PlaylistManager executes asynchronous actions in a background thread ('worker thread').
 *
 */
public class Audioplayer_1592917830_9c1ea12a70_PlaylistManager extends IntentService {

    // Handle for broadcasting state changes (loaded, expanded, saved, error)
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status;	// keep track of current state of background action/task
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    private static Playlist sharedPlaylist;


    public Audioplayer_1592917830_9c1ea12a70_PlaylistManager() {
        super("Audioplayer_1592917830_9c1ea12a70_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Get prefix for all actions done by PlaylistManager.
     *
     * Useful in case Playlist Manager's actions need to be differentiated for some reason
     *
     * @return intent-filter action prefix
     */
    public static String getActionPrefix() {
        return "com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.";
    }


    /**
     * Get playlist currently in memory, if any.
     *
     * @return		the Playlist in memory, or null if none.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    /**
     * Set "current" playlist in memory
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }


    /**
     * Check if Playlist Expander is active
     *
     * @param context a Context for providing information about the calling app and device to the Playlist Manager
     * @return true if a Playlist is being expanded, or false if no expansion active, or expansion complete
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Check if Playlist Storage is active loading a Playlist from internal storage
     *
     * @param context a Context for providing information about the calling app and device to the Playlist Manager
     * @return true if a Playlist is being loaded or expanded, or false if no loading active, or loading complete
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }


    /**
     * Check if Playlist Storage is active saving a Playlist to internal storage
     *
     * @param context a Context for providing information about the calling app and device to the Playlist Manager
     * @return true if a Playlist is being saved or expanded, or false if no save active, or save complete
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }


    /**
     * Create intent to load a playlist from a file in internal storage
     *
     * @param context  a Context for providing information about the calling app
     * @param filename filename to open
     * @return an Intent that enables loading a (saved) playlist from a file in internal storage, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1592917830_9c1ea12a70_PlaylistManager.class);
        intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without
        // this extra gets a limit of one day instead.
        intent.putExtra("com.prinelin.alan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Stop partial storage work if not saving; if saving, let it complete to not risk losing user-modified data!
        if (status != PlaylistStatus.SAVING && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // clean up
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();
            // Only LOAD, EXPAND and SAVE do work here. CANCEL is acted on in onStartCommand,
            // because this worker thread runs queued intents one at a time and would reach a
            // CANCEL only after the current task ends.
            if ("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.LOAD".equals(action)) {

                // HANDLE "LOAD PLAYLIST" REQUEST
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = i.getLongExtra("com.prinelin.alan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);   // one day
                Playlist playlist = null;
                // An empty or missing filename fails at once with ERROR_LOADING, and no storage is
                // opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // On success loadPlaylist has already set FRESH. On failure it leaves STALE,
                    // NOT_FOUND or ERROR_LOADING, which the NOT_LOADED branch reports.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getSharedPlaylist() see the new one.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, e.g. STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.EXPAND".equals(action)) {

                // HANDLE "EXPAND PLAYLIST" REQUEST
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so later steps use the same playlist
                // even if another caller replaces it.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;
                    // All four resource IDs must be supplied. The default 0 is never a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = i.getIntExtra("com.prinelin.alan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = i.getIntExtra("com.prinelin.alan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = i.getIntExtra("com.prinelin.alan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = i.getIntExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = i.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
                    // A missing (null) filename passes this test. savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean doSave = (!"".equals(filename) &&
                            i.getBooleanExtra("com.prinelin.alan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {     // check for null is not necessary - paranoid safety check
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                playlist = expander.expand(urls, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the optional save, which then moves the status on
                        // to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setSharedPlaylist(playlist);    // update "current" playlist

                            broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // optionally save playlist to file in internal storage
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if ("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.SAVE".equals(action)) {

                // HANDLE "SAVE PLAYLIST" REQUEST
                setStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
                // A null shared playlist or an empty filename yields ERROR_SAVING through
                // savePlaylist.
                savePlaylist(sharedPlaylist, filename);
            } else if ("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.CANCEL".equals(action)) {

                // HANDLE "CANCEL ACTIVITY" REQUEST
                // already handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here, before the intent is queued for the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.action.CANCEL".equals(action)) {
                // This stays true for the rest of this service instance, so later LOAD or EXPAND
                // intents already queued also report cancelled.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This ends the service, so onDestroy runs and stops any pending expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // The time is taken before open(), so file I/O time does not count toward the
                // file's age.
                long nowMillis = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long fileAgeMillis = nowMillis - storage.lastModified;
                    // A maxAgeMillis of 0 or less skips the age check (createLoadIntent passes 0).
                    // Otherwise a file dated in the future or older than the limit is STALE and is
                    // not read. Example: a limit of 86,400,000 ms (one day) and a file modified 25
                    // h ago gives 90,000,000 > 86,400,000, so STALE.
                    if (maxAgeMillis > 0L && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // update "current" Playlist
                        AudioService.updatePlaylist(playlist);
                    }
                } else {
                    // A cancelled read is reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist p, String filename) {
        // The status is always left at ERROR_SAVING or SAVED, and one ERROR or SAVED broadcast
        // follows.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // SAVE NEW PLAYLIST TO A FILE
            storage = new Playlist.PlaylistStorage(p);
            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either to
     * be absent. STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * The status is mirrored to SharedPreferences, so the static isLoading/isSaving/isExpanding
     * checks work from any context without binding to the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }


    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is not a current
            // constant, so renaming a PlaylistStatus constant breaks reading an older stored
            // value.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.prinelin.alan.Audioplayer_1592917830_9c1ea12a70.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. setStatus is called from the worker thread, so
                // the wait does not block the UI thread.
                editor.commit();
            }
        }
    }
}

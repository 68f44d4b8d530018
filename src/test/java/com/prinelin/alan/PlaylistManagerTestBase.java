package com.prinelin.alan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of a playlist manager, run for each of the two by its subclass.
 */
public abstract class PlaylistManagerTestBase {
    final Harness harness = new Harness();

    abstract Class<? extends IntentService> manager();

    abstract String prefix();

    abstract Intent loadIntent(Context context, String filename);

    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    abstract PlaylistStatus readStatus(ContextWrapper context);

    abstract boolean isLoading(ContextWrapper context);

    abstract boolean isSaving(ContextWrapper context);

    abstract boolean isExpanding(ContextWrapper context);

    private Intent request(String action, String filename) {
        return new Intent(prefix() + "action." + action, null, harness.app, manager())
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
    }

    @Before
    public void listen() {
        for (String broadcast : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            harness.listen(prefix() + "broadcast." + broadcast);
        }
    }

    private Intent run(Intent request, String broadcast) {
        harness.app.startService(request);
        return harness.await(prefix() + "broadcast." + broadcast);
    }

    private String status(Intent request, String broadcast) {
        return run(request, broadcast).getStringExtra("com.prinelin.alan.PlaylistManager.extra.STATUS");
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("pl", "name");

        playlist.title = "Title";
        playlist.items.add(new AudioItem("file:///a.wav", "A", "first", "sound"));
        playlist.items.add(new AudioItem("file:///b.wav", "B", "second", "sound"));
        return playlist;
    }

    @Test
    public void saveThenLoadBringsThePlaylistBack() {
        setCurrent(playlist());
        assertEquals("list", run(request("SAVE", "list"), "PLAYLIST_SAVED").getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME"));
        setCurrent(null);

        Intent loaded = run(loadIntent(harness.app, "list"), "PLAYLIST_LOADED");

        assertEquals("list", loaded.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME"));
        assertEquals("pl", loaded.getStringExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("Title", current().title);
        assertEquals("B", current().items.get(1).title);
        assertEquals("file:///a.wav", current().items.get(0).url);
    }

    @Test
    public void loadAndSaveFailuresSayWhy() {
        assertEquals("NOT_FOUND", status(loadIntent(harness.app, "absent"), "PLAYLIST_NOT_LOADED"));
        setCurrent(playlist());
        run(request("SAVE", "old"), "PLAYLIST_SAVED");
        harness.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", status(request("LOAD", "old"), "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", status(request("LOAD", ""), "ERROR"));
        assertEquals("ERROR_SAVING", status(request("SAVE", null), "ERROR"));
        setCurrent(null);
        assertEquals("ERROR_SAVING", status(request("SAVE", "list"), "ERROR"));
    }

    @Test
    public void expandBuildsTheItemsFromTheArraysAndSaves() {
        setCurrent(new Playlist("sb", "board"));
        Intent expand = request("EXPAND", "expanded")
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        assertEquals("sb", run(expand, "PLAYLIST_EXPANDED").getStringExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID"));
        harness.await(prefix() + "broadcast.PLAYLIST_SAVED");
        assertEquals(2, current().items.size());
        assertEquals("High tone", current().items.get(1).title);
        assertEquals(harness.app.getResources().getStringArray(R.array.playlist_files)[0], current().items.get(0).url);
        assertTrue(harness.app.getFileStreamPath("expanded").exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(harness.app));

        assertEquals("ERROR_EXPANDING", status(new Intent(expand).putExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes), "ERROR"));
        setCurrent(null);
        assertEquals("ERROR_EXPANDING", status(expand, "ERROR"));
    }

    @Test
    public void cancelStopsTheServiceAndAQueuedLoad() {
        IntentService service = harness.service(manager());

        service.onStartCommand(request("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("CANCELLED_LOADING", status(loadIntent(harness.app, "list"), "ERROR"));
    }

    @Test
    public void statusIsReadFromAnyContext() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(harness.app));
        String prefs = prefix().substring(0, prefix().length() - 1);

        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(harness.app) && isLoading(harness.app) && isSaving(harness.app));
        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoading(harness.app));
        assertFalse(isSaving(harness.app) || isExpanding(harness.app));
        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSaving(harness.app));
        assertFalse(isLoading(harness.app));
    }
}

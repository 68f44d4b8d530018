/*
 * Runs the same cases against both playlist manager IntentServices, reaching their static members
 * by reflection. Each case queues a request through the application, lets Harness deliver it, and
 * takes one of the prefixed broadcasts registered in listen. It then checks the extras, the static
 * current playlist, the file on disk and the status kept in shared preferences. skipTo checks
 * which playlist AudioService was handed by making SoundboardService skip and reading the title it
 * plays.
 */
package com.prinelin.alan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * What each playlist manager does. Both have the same static members but for the name of the one
 * that holds the current playlist, so they are called by name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    final Harness harness = new Harness();
    private final Class<? extends IntentService> manager;
    /**
     * The suffix that turns into get/set method names for the static current playlist, for example
     * getSharedPlaylist.
     */
    private final String holder;

    /**
     * Each run is named after the holder, so reports show which manager failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1592917213_083c536178_PlaylistManager.class, "CurrentPlaylist"},
                {Audioplayer_1592917830_9c1ea12a70_PlaylistManager.class, "SharedPlaylist"}});
    }

    public PlaylistManagerTest(Class<? extends IntentService> manager, String holder) {
        this.manager = manager;
        this.holder = holder;
    }

    private Object call(String name, Object... arguments) {
        // Matches by name and argument count only and uses the first match, so overloads with the
        // same count are not told apart.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                try {
                    method.setAccessible(true);
                    // A null receiver is used because the members are static.
                    return method.invoke(null, arguments);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private String prefix() {
        return (String) call("getActionPrefix");
    }

    private Intent loadIntent(String filename) {
        return (Intent) call("createLoadIntent", harness.app, filename);
    }

    private Playlist current() {
        return (Playlist) call("get" + holder);
    }

    private void setCurrent(Playlist playlist) {
        call("set" + holder, playlist);
    }

    private boolean is(String what) {
        // The Boolean result is unboxed, so a null return would throw a NullPointerException.
        return (Boolean) call("is" + what, harness.app);
    }

    /**
     * The title SoundboardService's SKIP plays first: that of the playlist AudioService was given.
     */
    private String skipTo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService player = harness.service(SoundboardService.class);

        player.onStartCommand(new Intent("com.prinelin.alan.soundboard.action.SKIP"), 0, 1);
        return player.getCurrentTitle();
    }

    private Intent request(String action, String filename) {
        // An explicit intent to the manager class; its action is prefix + "action." + the name,
        // and a null filename is stored as a null extra.
        return new Intent(prefix() + "action." + action, null, harness.app, manager)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
    }

    @Before
    public void listen() {
        // Clears the playlist AudioService holds statically, so skipTo only sees what this test
        // loads.
        AudioService.onPlaylistLoaded(null);
        for (String broadcast : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            harness.listen(prefix() + "broadcast." + broadcast);
        }
    }

    private Intent run(Intent request, String broadcast) {
        // startService only queues the intent; the step inside await delivers it to the cached
        // manager.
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
        // Cleared so that the values checked below can only have come from the file.
        setCurrent(null);

        Intent loaded = run(loadIntent("list"), "PLAYLIST_LOADED");

        assertEquals("list", loaded.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME"));
        assertEquals("pl", loaded.getStringExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("Title", current().title);
        assertEquals("B", current().items.get(1).title);
        assertEquals("file:///a.wav", current().items.get(0).url);
        // After the load, AudioService holds this playlist, so skipping plays its first item.
        assertEquals("A", skipTo());
    }

    @Test
    public void loadAndSaveFailuresSayWhy() {
        // Loading a file that does not exist is reported as NOT_FOUND.
        assertEquals("NOT_FOUND", status(loadIntent("absent"), "PLAYLIST_NOT_LOADED"));
        setCurrent(playlist());
        run(request("SAVE", "old"), "PLAYLIST_SAVED");
        // 86400000 ms is one day, so the file is dated two days back before it is loaded again.
        harness.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", status(request("LOAD", "old"), "PLAYLIST_NOT_LOADED"));
        // An empty filename ends in an ERROR broadcast with ERROR_LOADING; a null filename or a
        // null current playlist gives ERROR_SAVING.
        assertEquals("ERROR_LOADING", status(request("LOAD", ""), "ERROR"));
        assertEquals("ERROR_SAVING", status(request("SAVE", null), "ERROR"));
        setCurrent(null);
        assertEquals("ERROR_SAVING", status(request("SAVE", "list"), "ERROR"));
    }

    @Test
    public void expandBuildsTheItemsFromTheArraysAndSaves() {
        setCurrent(new Playlist("sb", "board"));
        // The four resource ids supply the urls, titles, descriptions and track types item by
        // item, and the flag asks for a save after expanding.
        Intent expand = request("EXPAND", "expanded")
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        assertEquals("sb", run(expand, "PLAYLIST_EXPANDED").getStringExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID"));
        // The save comes as a second broadcast after the expand.
        harness.await(prefix() + "broadcast.PLAYLIST_SAVED");
        assertEquals(2, current().items.size());
        assertEquals("High tone", current().items.get(1).title);
        assertEquals(harness.app.getResources().getStringArray(R.array.playlist_files)[0], current().items.get(0).url);
        assertTrue(harness.app.getFileStreamPath("expanded").exists());
        // After the expand and save, the stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, call("readStatus", harness.app));
        assertEquals("Low tone", skipTo());

        // A copy whose track types point to a framework array instead must end in ERROR_EXPANDING,
        // as must expanding with no current playlist.
        assertEquals("ERROR_EXPANDING", status(new Intent(expand).putExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes), "ERROR"));
        setCurrent(null);
        assertEquals("ERROR_EXPANDING", status(expand, "ERROR"));
    }

    @Test
    public void cancelStopsTheServiceAndAQueuedLoad() {
        // The instance is cached by Harness, so the load queued below reaches this same object
        // after the cancel.
        IntentService service = harness.service(manager);

        service.onStartCommand(request("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A load sent after the cancel is reported as CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", status(loadIntent("list"), "ERROR"));
    }

    @Test
    public void statusIsReadFromAnyContext() {
        // With nothing stored yet, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", harness.app));
        // The preferences file name is the action prefix without its last character.
        String prefs = prefix().substring(0, prefix().length() - 1);

        // commit writes synchronously, so the checks that follow see the value.
        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as expanding, loading and saving at once.
        assertTrue(is("Expanding") && is("Loading") && is("Saving"));
        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only as loading.
        assertTrue(is("Loading"));
        assertFalse(is("Saving") || is("Expanding"));
        harness.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts as saving but not as loading.
        assertTrue(is("Saving"));
        assertFalse(is("Loading"));
    }
}

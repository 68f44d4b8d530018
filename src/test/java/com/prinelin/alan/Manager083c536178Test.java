package com.prinelin.alan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Manager083c536178Test extends PlaylistManagerTestBase {

    Class<? extends IntentService> manager() {
        return Audioplayer_1592917213_083c536178_PlaylistManager.class;
    }

    String prefix() {
        return Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix();
    }

    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1592917213_083c536178_PlaylistManager.createLoadIntent(context, filename);
    }

    Playlist current() {
        return Audioplayer_1592917213_083c536178_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_1592917213_083c536178_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistStatus readStatus(ContextWrapper context) {
        return Audioplayer_1592917213_083c536178_PlaylistManager.readStatus(context);
    }

    boolean isLoading(ContextWrapper context) {
        return Audioplayer_1592917213_083c536178_PlaylistManager.isLoading(context);
    }

    boolean isSaving(ContextWrapper context) {
        return Audioplayer_1592917213_083c536178_PlaylistManager.isSaving(context);
    }

    boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1592917213_083c536178_PlaylistManager.isExpanding(context);
    }
}

package com.prinelin.alan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Manager9c1ea12a70Test extends PlaylistManagerTestBase {

    Class<? extends IntentService> manager() {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.class;
    }

    String prefix() {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getActionPrefix();
    }

    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.createLoadIntent(context, filename);
    }

    Playlist current() {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getSharedPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_1592917830_9c1ea12a70_PlaylistManager.setSharedPlaylist(playlist);
    }

    PlaylistStatus readStatus(ContextWrapper context) {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.readStatus(context);
    }

    boolean isLoading(ContextWrapper context) {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.isLoading(context);
    }

    boolean isSaving(ContextWrapper context) {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.isSaving(context);
    }

    boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1592917830_9c1ea12a70_PlaylistManager.isExpanding(context);
    }
}

package com.prinelin.alan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays Android. It launches the app by its manifest's launcher intent, runs
 * the services its intents ask for, opens the first sound, prints the list's rows and the track
 * dialog, and saves a picture of the window as target/start.png. Not part of the test run:
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Harness harness = new Harness();
        String broadcast = Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getActionPrefix() + "broadcast.";

        harness.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
        // Robolectric decodes no audio: the host is told how long each of the app's sounds is.
        for (String sound : harness.app.getResources().getStringArray(R.array.playlist_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        Intent launcher = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        Audioplayer_1592917830_9c1ea12a70 activity = (Audioplayer_1592917830_9c1ea12a70) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        System.out.println("Playlist " + harness.await(() -> harness.heard.isEmpty() ? null : harness.heard.get(0).getAction(), "the playlist"));
        harness.step();
        RecyclerView list = PlayerScreenTest.list(activity);

        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            System.out.println("Row " + position + ": " + ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText());
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        harness.await(() -> activity.trackInfoReady, "the track's tags");
        harness.step();
        System.out.println("Playing: " + harness.service(SoundboardService.class).getCurrentTitle()
                + ", " + harness.service(SoundboardService.class).playbackState);
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + "\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}

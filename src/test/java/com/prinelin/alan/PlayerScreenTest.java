/*
 * Robolectric tests of the player activity Audioplayer_1592917830_9c1ea12a70 and the views and
 * helpers it uses: the playlist rows, the track-info and error feedback on a tap, StreamResolver's
 * callbacks against a loopback server, ColumnGridLayoutManager's span count,
 * SelectiveDividerItemDecoration's offsets and drawing, and the now-playing SlidingPanel. launch
 * builds a fresh activity and blocks until the playlist manager broadcasts the expected event,
 * while launchWith first saves a playlist file so that start loads it. setUp registers those
 * broadcasts, gives both bundled tones a media length and clears the manager's static shared
 * playlist.
 */
package com.prinelin.alan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    static final String LOW = "android.resource://com.prinelin.alan/raw/tone_low";
    static final String HIGH = "android.resource://com.prinelin.alan/raw/tone_high";
    /**
     * Broadcast actions are this prefix plus a name, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getActionPrefix() + "broadcast.";
    private final Harness harness = new Harness();

    @Before
    public void setUp() {
        harness.listen(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        for (String sound : new String[] {LOW, HIGH}) {
            // MediaInfo(5000, 0) gives each tone a 5000 ms duration and no preparation delay, so
            // ShadowMediaPlayer can prepare these URIs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Statics outlive a single test, so the shared playlist is reset before each one.
        Audioplayer_1592917830_9c1ea12a70_PlaylistManager.setSharedPlaylist(null);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    static RecyclerView list(Audioplayer_1592917830_9c1ea12a70 activity) {
        // The list is taken as the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);

        // Nothing lays the list out by itself here, so it is measured and laid out at 480 x 800
        // px; without this, findViewHolderForAdapterPosition finds no holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(RecyclerView list, int position) {
        // Reads the row's TextView; a position that was not laid out has no holder and causes a
        // NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private ActivityController<Audioplayer_1592917830_9c1ea12a70> launch(String event) {
        // setup runs the activity through create, start and resume.
        ActivityController<Audioplayer_1592917830_9c1ea12a70> controller = Robolectric.buildActivity(Audioplayer_1592917830_9c1ea12a70.class).setup();

        harness.await(MANAGER + event);
        // One more step runs whatever was posted while the broadcast was handled, so the activity
        // has caught up before the test looks at it.
        harness.step();
        return controller;
    }

    private Audioplayer_1592917830_9c1ea12a70 launchWith(String... urls) throws IOException {
        // Row 0 of the list is the header, so url i lands at adapter position i + 1; three urls
        // give positions 0 to 3.
        Playlist playlist = new Playlist("saved", "saved");

        playlist.title = "Saved";
        for (String url : urls) {
            playlist.items.add(new AudioItem(url, "Sound", "", "sound"));
        }
        // Saved before launch so that the activity's start finds this file and reports
        // PLAYLIST_LOADED.
        new Playlist.PlaylistStorage(playlist).save(harness.app, Audioplayer_1592917830_9c1ea12a70.PLAYLIST_FILE);
        return launch("PLAYLIST_LOADED").get();
    }

    private Audioplayer_1592917830_9c1ea12a70 tap(Audioplayer_1592917830_9c1ea12a70 activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The progress dialog must be up right after the click, before any stepping.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits for the flag the activity sets when the track info has arrived.
        harness.await(() -> activity.trackInfoReady, "track info");
        return activity;
    }

    @Test
    public void firstStartExpandsSavesAndShowsTheNextStartLoads() {
        // With no saved file, the first start reports PLAYLIST_EXPANDED; the save that follows is
        // awaited before the rows are checked.
        RecyclerView list = list(launch("PLAYLIST_EXPANDED").get());

        harness.await(MANAGER + "PLAYLIST_SAVED");
        // Three rows: the header and the two tones.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Soundboard", row(list, 0));
        assertEquals("Low tone\nA low beep", row(list, 1));

        // Clearing the static playlist makes the second launch read the file that the first one
        // saved.
        Audioplayer_1592917830_9c1ea12a70_PlaylistManager.setSharedPlaylist(null);
        list = list(launch("PLAYLIST_LOADED").get());
        assertEquals("High tone\nA high beep", row(list, 2));
    }

    @Test
    public void tapPlaysTheSoundAndShowsItsTags() {
        DataSource low = DataSource.toDataSource(harness.app, Uri.parse(LOW));

        // Only the low tone gets tags; it is row 1 in the expanded list.
        ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_GENRE, "Beep");
        Audioplayer_1592917830_9c1ea12a70 activity = tap(launch("PLAYLIST_EXPANDED").get(), 1);
        // The last await stopped as soon as the track info was ready, so one more step runs
        // whatever was queued after that moment.
        harness.step();
        SoundboardService player = harness.service(SoundboardService.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);
        assertEquals("Low tone", player.getCurrentTitle());
        assertEquals("Low tone", shadowOf(dialog).getTitle().toString());
        // Tags that were not given show as empty fields; Comment is always empty here.
        assertEquals("Artist: Ann\nAlbum: Tones\nGenre: Beep\nComment: \nURL: " + LOW, shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing).getVisibility());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.now_playing_artist)).getText().toString());
    }

    @Test
    public void withoutTagsTheDialogHoldsTitleAndUrl() {
        tap(launch("PLAYLIST_EXPANDED").get(), 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("High tone", shadowOf(dialog).getTitle().toString());
        // No metadata was added for the high tone, so every tag line is blank.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nURL: " + HIGH, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anUnreachableUrlEndsInAToast() throws IOException {
        // Port 1 on loopback is expected to refuse the connection.
        String url = "http://127.0.0.1:1/gone.wav";
        Audioplayer_1592917830_9c1ea12a70 activity = launchWith(url);

        // The click is made directly rather than through tap, because tap would wait for track
        // info that never arrives.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // getTextOfLatestToast is null until a toast is shown, so the probe keeps stepping until
        // then.
        harness.await(() -> ShadowToast.getTextOfLatestToast(), "toast");
        assertEquals("Unable to open " + url, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private List<Object> resolve(String url) {
        List<Object> heard = new ArrayList<>();

        // The list records every onStatus code and then the resolved entry, in call order; a null
        // result is stored as "none".
        new StreamResolver(new StreamResolver.Listener() {
            @Override
            public void onResolved(StreamInfo streamInfo) {
                heard.add(streamInfo == null ? "none" : streamInfo.url + " " + streamInfo.contentType);
            }

            @Override
            public void onStatus(String asked, int code) {
                heard.add(code);
            }
        }).resolve(url);
        // Only onResolved adds a String, so the wait ends once resolution has finished.
        harness.await(() -> heard.stream().anyMatch(item -> item instanceof String), "resolved " + url);
        return heard;
    }

    @Test
    public void streamResolverAsksTheServer() {
        String tone = harness.serve("/tone", 200, "audio/wav", new byte[10], null);
        String moved = harness.serve("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/tone");
            // Length -1 sends the redirect with no body, and the Location is a relative path on
            // the same server.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        String page = harness.serve("/page", 200, "text/html", new byte[10], null);

        // A direct audio URL reports its status and then resolves to itself with the served type.
        assertEquals(Arrays.asList(200, tone + " audio/wav"), resolve(tone));
        // The redirect reports 302 and then 200, and resolves to the target URL.
        assertEquals(Arrays.asList(302, 200, tone + " audio/wav"), resolve(moved));
        // For an HTML page and for a refused connection, the expected lists hold the codes
        // StreamResolver reports and then "none".
        assertEquals(Arrays.asList(200, -3, "none"), resolve(page));
        assertEquals(Arrays.asList(-1, "none"), resolve("http://127.0.0.1:1/x"));
        // The resource URI reports no status, and its content type prints as "null".
        assertEquals(Arrays.asList(LOW + " null"), resolve(LOW));
    }

    private int spans(int width) {
        RecyclerView list = new RecyclerView(harness.app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(harness.app, 2);

        // Laid out before attaching so that the manager can size its columns from this width.
        list.layout(0, 0, width, 100);
        manager.onAttachedToWindow(list);
        int spans = manager.getSpanCount();

        // A detach and re-attach must leave the count unchanged.
        manager.onDetachedFromWindow(list, null);
        manager.onAttachedToWindow(list);
        assertEquals("after a re-attach", spans, manager.getSpanCount());
        return spans;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void onATabletColumnsFitTheWidth() {
        assertEquals(3, spans(1800));
        assertEquals(2, spans(1200));
    }

    @Test
    public void onAPhoneTheCountStays() {
        // Under the default qualifiers, the span count given to the constructor stays 2 even at
        // 1800 px.
        assertEquals(2, spans(1800));
    }

    @Test
    public void dividerOffsetsForHeaderFirstMiddleAndLast() throws Exception {
        RecyclerView list = list(launchWith(LOW, HIGH, LOW));
        TypedArray theme = list.getContext().obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int divider = theme.getDrawable(0).getIntrinsicHeight();
        int padding = list.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Per position as {top, bottom}: the header gets none, the first item gets the divider
        // height plus twice the padding on top, the middle item gets divider plus padding, and the
        // last item also gets padding at the bottom.
        int[][] expected = {{0, 0}, {divider + 2 * padding, 0}, {divider + padding, 0}, {divider + padding, padding}};

        // The TypedArray is released once the divider height has been read.
        theme.recycle();
        for (int position = 0; position < 4; position++) {
            Rect offsets = new Rect();

            list.getItemDecorationAt(0).getItemOffsets(offsets, list.getChildAt(position), list, null);
            assertEquals("top " + position, expected[position][0], offsets.top);
            assertEquals("bottom " + position, expected[position][1], offsets.bottom);
        }

        RecyclerView.ItemDecoration decoration = list.getItemDecorationAt(0);
        // The private drawable is read by reflection because after onDraw its bounds are those of
        // the last divider drawn.
        Field drawable = SelectiveDividerItemDecoration.class.getDeclaredField("divider");

        drawable.setAccessible(true);
        decoration.onDraw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), list, null);
        // The last divider drawn sits above position 3, so its bottom edge should equal that row's
        // top.
        assertEquals("the last divider ends where its row begins", list.getChildAt(3).getTop(), ((Drawable) drawable.get(decoration)).getBounds().bottom);
    }

    @Test
    public void nowPlayingPanelFadesAndKeepsItsState() {
        ActivityController<Audioplayer_1592917830_9c1ea12a70> controller = launch("PLAYLIST_EXPANDED");

        ((SlidingPanel) controller.get().findViewById(R.id.now_playing)).show();
        // Recreating after show must keep the panel visible.
        controller.recreate();
        SlidingPanel panel = controller.get().findViewById(R.id.now_playing);

        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        // The click starts a 400 ms animation.
        assertEquals(400, panel.getAnimation().getDuration());
        controller.recreate();
        // Recreated after the click, the panel comes back as GONE.
        assertEquals(View.GONE, ((View) controller.get().findViewById(R.id.now_playing)).getVisibility());

        panel = controller.get().findViewById(R.id.now_playing);
        panel.show();
        panel.performClick();
        // 500 ms is longer than the 400 ms animation, so it ends and the panel is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
    }
}

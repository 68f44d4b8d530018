/*
 * Shows a list whose first row is the playlist's title and whose other rows are its sounds. On
 * create it asks the playlist manager to load PLAYLIST_FILE; if that reports not loaded or an
 * error, it asks once for the list to be built from four string arrays and saved. A tap shows a
 * spinner while StreamResolver resolves the URL, then SoundboardService is told to play it. A
 * background thread reads the artist, album and genre tags, and whichever comes first of the tags,
 * a failure or a five-second timeout fills the now-playing panel and the details dialog.
 */
package com.prinelin.alan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player screen: the soundboard's playlist (loaded, or expanded from the app's arrays on the
 * first start), each sound opened with a tap, its tags in a dialog and a now-playing panel.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1592917830_9c1ea12a70 extends Activity {
    /**
     * Names both the file the manager loads and the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILE = "soundboard_playlist";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Starts as the tapped item's URL; StreamListener.onStatus replaces it for NOT_AUDIO or
     * UNREACHABLE, and the unable-to-open toast shows it.
     */
    String streamErrorUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * False from each playStream until ShowTrackInfo or TrackInfoTimeout has filled the track
     * fields.
     */
    boolean trackInfoReady;

    /**
     * Bound to the main looper, so the timeout and the thread's posted result both run on the UI
     * thread, the only place the track fields are written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlaylistAdapter adapter = new PlaylistAdapter();
    private SlidingPanel nowPlaying;
    private Runnable trackInfoTimeout;
    /**
     * Marks the current tag read; stopTrackInfo clears it, and a result whose callback is no
     * longer this one is dropped.
     */
    private TrackInfoCallback pendingTrackInfo;
    /**
     * Kept per activity instance, so an error reported after the expansion does not start another
     * expansion.
     */
    private boolean expandAsked;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Matched by suffix; NOT_LOADED and ERROR fall to the else branch.
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                adapter.show(Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getSharedPlaylist());
            } else if (!expandAsked) {
                // Not loaded, or an error: build the playlist from the app's arrays, once.
                expandAsked = true;
                expandPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        // Built in code and added first to R.id.content with height 0 and weight 1, so it fills
        // the space the layout's other children leave.
        RecyclerView list = new RecyclerView(this);

        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(adapter);
        ((LinearLayout) findViewById(R.id.content)).addView(list, 0,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        nowPlaying = findViewById(R.id.now_playing);
        // A tap hides the panel; ShowTrackInfo and TrackInfoTimeout show it again.
        nowPlaying.setOnClickListener(view -> nowPlaying.hide());

        String prefix = Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + event);
        }
        // The receiver is registered before the load starts, so the reply cannot arrive before
        // anyone is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1592917830_9c1ea12a70_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfo();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is created blank; onPrepareDialog fills its title and message before each
        // showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is the spinner shown while a URL resolves; removeDialog(3) destroys it, so each
        // tap gets a new one.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.resolving));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showDialog(2), so the dialog shows the fields as they are at that
        // moment.
        if (id == 2) {
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(getString(R.string.track_details, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl));
        }
    }

    private void expandPlaylist() {
        // The shared playlist, with its title, is set before the EXPAND request, which passes the
        // four array resource IDs and asks for the result to be saved to PLAYLIST_FILE.
        Playlist playlist = new Playlist("soundboard", PLAYLIST_FILE);

        playlist.title = getString(R.string.playlist_title);
        Audioplayer_1592917830_9c1ea12a70_PlaylistManager.setSharedPlaylist(playlist);
        startService(new Intent(Audioplayer_1592917830_9c1ea12a70_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audioplayer_1592917830_9c1ea12a70_PlaylistManager.class)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                .putExtra("com.prinelin.alan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void openItem(AudioItem item) {
        // Every later path removes this spinner: an unresolved stream, the tags, the timeout and
        // the failure.
        showDialog(3);
        streamErrorUrl = item.url;
        new StreamResolver(new StreamListener(this, item)).resolve(item.url);
    }

    /**
     * Plays the resolved stream and reads its tags off the main thread, within a time limit.
     */
    private void playStream(AudioItem item, final StreamInfo stream) {
        // A null stream means the resolver found nothing to play; the toast names streamErrorUrl,
        // which onStatus may have replaced.
        if (stream == null) {
            removeDialog(3);
            Toast.makeText(this, getString(R.string.unable_to_open, streamErrorUrl), Toast.LENGTH_LONG).show();
            return;
        }
        // Playback gets the resolved stream URL, not the item's own URL.
        startService(new Intent("com.prinelin.alan.soundboard.action.PLAY", Uri.parse(stream.url), this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
        // Cancels the previous item's timeout and drops its pending result before the new read
        // starts.
        stopTrackInfo();
        trackInfoReady = false;

        // A new callback object is made for each call, and its identity, stored in
        // pendingTrackInfo, is what tells late results apart.
        final TrackInfoCallback callback = new ShowTrackInfo(this, item);
        final Context context = getApplicationContext();

        pendingTrackInfo = callback;
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            TrackInfo info = null;
            boolean failed = false;

            try {
                retriever.setDataSource(context, Uri.parse(stream.url));
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                // If all three tags are missing, info stays null and ShowTrackInfo clears the
                // fields; a tag missing alongside others becomes an empty string.
                if (artist != null || album != null || genre != null) {
                    info = new TrackInfo();
                    info.artist = (artist != null ? artist : "");
                    info.album = (album != null ? album : "");
                    info.genre = (genre != null ? genre : "");
                }
            } catch (RuntimeException e) {
                // An unreadable source surfaces here as a RuntimeException and takes the failure
                // path, not the null-result path.
                failed = true;
            } finally {
                try {
                    // release is declared to throw IOException, so it must be caught even though
                    // nothing is left to do.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing more to free
                }
            }
            final TrackInfo result = info;
            final boolean readFailed = failed;

            handler.post(() -> {
                // Dropped when the time limit ran out first, or another sound was opened since.
                if (pendingTrackInfo == callback) {
                    // stopTrackInfo cancels the timeout at once; the toast comes from a separate
                    // post that runs after this one.
                    if (readFailed) {
                        stopTrackInfo();
                        handler.post(new TrackInfoFailed(this));
                    } else {
                        callback.onTrackInfo(result);
                    }
                }
            });
        }).start();
    }

    /**
     * With the timeout removed and the token cleared, a late result or timeout from the previous
     * read does nothing.
     */
    private void stopTrackInfo() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
        }
        pendingTrackInfo = null;
    }

    private void fillNowPlaying() {
        ((TextView) findViewById(R.id.now_playing_title)).setText(trackTitle);
        ((TextView) findViewById(R.id.now_playing_artist)).setText(trackArtist);
    }

    private final class PlaylistAdapter extends RecyclerView.Adapter<Row> {
        private Playlist playlist;

        void show(Playlist shown) {
            playlist = shown;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row holds the header, and no playlist gives 0 rows, so onBindViewHolder
            // never runs without a playlist. Example: 3 items give 4 rows, and position 2 shows
            // items[1].
            return (playlist != null ? playlist.items.size() + 1 : 0);
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            row.bind(position == 0 ? null : playlist.items.get(position - 1), playlist.title);
        }
    }

    /**
     * The header (the playlist's title, at position 0) or one sound, which a tap opens.
     */
    private final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectableViewHolder {
        private AudioItem item;

        Row(TextView view) {
            super(view);
            int padding = getResources().getDimensionPixelOffset(R.dimen.material_padding);

            view.setPadding(padding, padding, padding, padding);
            // The listener is set once per holder and reads item at tap time, so a rebound row
            // opens its new item and the header ignores taps.
            view.setOnClickListener(clicked -> {
                if (item != null) {
                    openItem(item);
                }
            });
        }

        void bind(AudioItem shown, String header) {
            item = shown;
            ((TextView) itemView).setTextAppearance(shown == null ? android.R.style.TextAppearance_Material_Title : android.R.style.TextAppearance_Material_Body1);
            ((TextView) itemView).setText(shown == null ? header : shown.title + "\n" + shown.description);
        }

        @Override
        public boolean isSelectable() {
            // The header row reports false.
            return item != null;
        }
    }

    /**
     * Plays the sound once its URL is resolved, and keeps the URL that could not be opened.
     */
    private static final class StreamListener implements StreamResolver.Listener {
        final Audioplayer_1592917830_9c1ea12a70 owner;
        final AudioItem item;

        StreamListener(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(final StreamInfo streamInfo) {
            // playStream runs even for a null stream, which is how an unresolved URL reaches the
            // toast.
            this.owner.playStream(this.item, streamInfo);
        }

        @Override
        public final void onStatus(String url, final int code) {
            // Only NOT_AUDIO and UNREACHABLE record the URL on the owner. All other codes are ignored.
            if (code == StreamResolver.NOT_AUDIO || code == StreamResolver.UNREACHABLE) {
                this.owner.streamErrorUrl = url;
            }
        }
    }

    /**
     * Shows the tags that were read, in the now-playing panel and dialog 2.
     */
    private static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1592917830_9c1ea12a70 owner;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo result) {
            // Dialog 3 is dismissed before the track fields are filled.
            this.owner.removeDialog(3);
            this.owner.stopTrackInfo();
            this.owner.trackTitle = this.item.title;
            // A null result clears artist, album and genre to empty strings, so no stale values from
            // the previous track remain.
            if (result != null) {
                this.owner.trackArtist = result.artist;
                this.owner.trackAlbum = result.album;
                this.owner.trackGenre = result.genre;
            } else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackGenre = "";
            }
            // No comment tag is read, so this is always empty.
            this.owner.trackComment = "";
            // The item's own URL goes to the details dialog, not the resolved stream URL.
            this.owner.trackUrl = this.item.url;
            this.owner.fillNowPlaying();
            // All track fields are set before trackInfoReady and before dialog 2 is shown.
            this.owner.trackInfoReady = true;
            this.owner.nowPlaying.show();
            this.owner.showDialog(2);
        }
    }

    /**
     * Runs when the tags are not read within the time limit.
     */
    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1592917830_9c1ea12a70 owner;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the same fields as the track-info callback, but leaves all metadata beyond title
            // and URL empty.
            this.owner.removeDialog(3);
            // Clearing the token here makes the background read's late result be dropped.
            this.owner.stopTrackInfo();
            // Unlike ShowTrackInfo, this shows the panel before its text is filled.
            this.owner.nowPlaying.show();
            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
            this.owner.trackComment = "";
            this.owner.trackUrl = this.item.url;
            this.owner.fillNowPlaying();
            // Set last, after every field, just before dialog 2 is shown.
            this.owner.trackInfoReady = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Runs when the tags could not be read.
     */
    private static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1592917830_9c1ea12a70 owner;

        TrackInfoFailed(Audioplayer_1592917830_9c1ea12a70 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows a long toast. No track fields are changed.
            this.owner.removeDialog(3);
            // trackInfoReady stays false, as playStream left it.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

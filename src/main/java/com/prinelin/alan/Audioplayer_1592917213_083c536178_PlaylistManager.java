/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names share the getActionPrefix()
 * prefix. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through readStatus and its helpers without binding to the service. The
 * static currentPlaylist links the jobs: LOAD and EXPAND replace it on success, while EXPAND and
 * SAVE read it. CANCEL is handled on the main thread in onStartCommand, which reaches the
 * in-flight job through the volatile serializer and expander fields while onHandleIntent is still
 * busy.
 */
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

public class Audioplayer_1592917213_083c536178_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist						currentPlaylist = null;
	private LocalBroadcastManager					broadcaster;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra,
	 * and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the serializer of the current load or save, so onStartCommand and onDestroy can mark
	 * it CANCELLED from another thread.
	 */
	private volatile Playlist.Serializer			playlistFile = null;
	private volatile Playlist.Expander				playlistExpander = null;
	/**
	 * Set only by a CANCEL intent; it is checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean							cancelled = false;

	/**
	 * MAX_AGE of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1592917213_083c536178_PlaylistManager.class);
		intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prinelin.alan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audioplayer_1592917213_083c536178_PlaylistManager() {
		super("Audioplayer_1592917213_083c536178_PlaylistManager");
	}

	/**
	 * Returns null on cancellation, failure, stale file, missing file or I/O error. When the
	 * serializer reports cancelled or failed, the status is ERROR_LOADING; the caller reports a
	 * cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stored in the field before reading, so a CANCEL that arrives mid-read can reach this
		// serializer.
		this.playlistFile = new Playlist.Serializer();
		if (this.playlistFile != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				this.playlistFile.read(Audioplayer_1592917213_083c536178_PlaylistManager.this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: timestamp 1,000 ms before now with a max of 86,400,000 gives age 1,000,
				// which is accepted; a timestamp in the future gives a negative age, treated as
				// stale.
				long file_age_millisecs = now - this.playlistFile.timestamp;
				if (max_age_millisecs > 0L) {
					if (file_age_millisecs < 0L || file_age_millisecs > max_age_millisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				Playlist playlist = this.playlistFile.getPlaylist(Audioplayer_1592917213_083c536178_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Falls through to the final return null.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	public static String getActionPrefix() {
		return "com.prinelin.alan.Audioplayer_1592917213_083c536178" + ".PlaylistManager.";
	}

	/**
	 * Callers set status first, because its name is sent as the STATUS extra; filename and id are
	 * omitted when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinelin.alan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Persists synchronously under key STATUS, so readStatus in other components sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.prinelin.alan.Audioplayer_1592917213_083c536178.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1592917213_083c536178_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1592917213_083c536178_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1592917213_083c536178_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences
			("com.prinelin.alan.Audioplayer_1592917213_083c536178.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, unlike apply.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.Serializer.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish; reads, and the expander,
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast;
	 * an IOException takes the same path after printing its trace, and only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so onDestroy can see that a write is underway.
				playlistFile = new Playlist.Serializer(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.write(Audioplayer_1592917213_083c536178_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
				// The default when the extra is absent is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long max_age_millisecs = intent.getLongExtra("com.prinelin.alan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, max_age_millisecs);
					// Checked before result, so a cancelled read reports CANCELLED_LOADING instead
					// of the ERROR_LOADING that loadPlaylist set.
					if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (result != null) {
						if (result != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast_intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
							broadcast_intent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcaster.sendBroadcast(broadcast_intent);
						}
					} else {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcast_intent.putExtra("com.prinelin.alan.PlaylistManager.extra.STATUS", status.name());
						broadcast_intent.putExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast_intent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the current playlist; with none loaded it fails with ERROR_EXPANDING
				// and no id in the broadcast.
				Playlist expanding = currentPlaylist;
				if (expanding != null) {
					final String playlist_id = expanding.id;
					// Each id defaults to 0 and must name a string array resource, or
					// getStringArray throws Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra("com.prinelin.alan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.prinelin.alan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.prinelin.alan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.prinelin.alan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra("com.prinelin.alan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding.id);
						return;
					} else if (expanding != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.Expander(expanding.id, expanding.title);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// Metadata is copied from the current playlist so the built
								// playlist keeps it alongside the expanded tracks.
								this.playlistExpander.subtitle = expanding.subtitle;
								this.playlistExpander.artwork = expanding.artwork;
								this.playlistExpander.description = expanding.description;
								this.playlistExpander.category = expanding.category;
								expanded = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A cancelled expander wins over any result it built.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast_intent.putExtra("com.prinelin.alan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcast_intent);
						}
						if (save_after_expanding) {
							// Runs after the EXPANDED broadcast; status then moves through SAVING
							// to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.prinelin.alan.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((Audioplayer_1592917213_083c536178_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}

/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by intents
 * whose actions are the ACTION_ constants. onHandleIntent sends each queued intent to
 * loadPlaylist, the expander or savePlaylist, records progress through setStatus, and reports the
 * outcome as a local broadcast carrying the filename, playlist id or status. The status is written
 * to a private SharedPreferences file so the static getStatus and is… helpers can query it from
 * any Context. The last loaded or expanded playlist sits in a static field shared with callers,
 * and cancellation arrives through onStartCommand on the main thread as volatile flags the worker
 * checks.
 */
package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477264_PlaylistManager extends IntentService {
	static final String PACKAGE_NAME
			= "com.zenreVex.djsholawatremix";

	static final String ACTION_PREFIX
			= PACKAGE_NAME + ".Audio477264.PlaylistManager.";

	static final String ACTION_LOAD
			= ACTION_PREFIX + "action.LOAD";

	static final String ACTION_EXPAND
			= ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE
			= ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_STATUS
			= PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME
			= PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

	static final String EXTRA_SAVE_AFTER_EXPANDING
			= PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_MAX_AGE_MILLISECS
			= PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Read only by ACTION_EXPAND, which loads each id as a string-array resource; an absent id
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID
			= PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
			= PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
			= PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID
			= PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Outcome actions sent on the LocalBroadcastManager; every broadcast built here also carries
	 * CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PREFIX
			= ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";

	/**
	 * Key inside the preferences file named PACKAGE_NAME + ".Audio477264.PlaylistManager", which
	 * getStatus and setStatus both open by that same name.
	 */
	static final String STATE_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every service instance and by static callers; set when a load or
	 * expand broadcast is sent, and read by EXPAND and SAVE, so EXPAND does nothing useful until a
	 * load or setCurrentPlaylist has filled it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it so their status extra names the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark an in-flight load or save as
	 * stopped from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio477264_PlaylistManager() {
		super("Audio477264_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit, so a file of any age is
	 * accepted; leaving the extra out instead gives the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio477264_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the file is fresh enough; otherwise null, with the reason
	 * left in status (STALE, NOT_FOUND or ERROR_LOADING). The time is taken before load so time
	 * spent reading doesn't count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Returns null here; a failure stores ERROR_LOADING, a cancel leaves the status to
				// the caller.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { return playlist; }

				long ageMillis = now - playlistLoader.timestamp;
				// With the one-day default of 86,400,000 ms, a file stamped two hours ago has age
				// 7,200,000 and is FRESH, while one stamped 25 hours ago is STALE. A negative age,
				// meaning a timestamp after now, is also STALE unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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

	/**
	 * Reads the persisted status rather than the instance field, so it works from any Context even
	 * when the service isn't running, and gives UNKNOWN until setStatus has run once. The stored
	 * string comes from status.name(), which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".Audio477264.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(successIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus already sees the new value when any broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".Audio477264.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, which is why callers set the failure status before calling; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go through getStatus, so they reflect the last state written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut short; a load that is running or
		// pending is marked STOPPED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename goes straight to ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a load cancelled after it had returned a
					// playlist is still reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// A null playlist without cancellation means stale, missing or unreadable;
						// the status extra tells which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				Playlist current = currentPlaylist;

				String playlistId = null;

				boolean saveAfterExpanding = false;

				if (current != null) {
					playlistId = current.id;

					// The caller must send all four ids, since Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find, and nothing here
					// catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saveAfterExpanding can be true and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and name; its
							// other metadata is copied across before the four resource arrays are
							// expanded into a new playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								this.playlistExpander.description = current.description;
								this.playlistExpander.artwork = current.artwork;
								this.playlistExpander.category = current.category;
								this.playlistExpander.source = current.source;

								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				}

				// With no current playlist, playlist stays null and the ERROR_EXPANDING branch
				// runs with a null playlist id.
				if (current != null && this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// broadcastPlaylistExpanded also replaces currentPlaylist, so a later SAVE
					// writes the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					if (saveAfterExpanding) {
						savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment, from the last load or
				// expand.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued; the worker may
		// still be busy with an earlier intent, so cancel is applied here and reaches it only
		// through the volatile fields and the loader and expander objects.
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent successIntent = new Intent();
			successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the send so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			successIntent.putExtra(EXTRA_FILENAME, filename);
			successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(successIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent successIntent = new Intent();
			successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the field is replaced before receivers are notified.
			currentPlaylist = playlist;
			successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(successIntent);
		}
	}
}

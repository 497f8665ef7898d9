/*
 * Background IntentService that loads, expands and saves a Playlist in answer to LOAD, EXPAND and
 * SAVE intents, which it handles one at a time on its worker thread, and reports results as local
 * broadcasts whose actions begin with getActionPrefix(). Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through readStatus
 * and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is kept in
 * the static sharedPlaylist, which EXPAND and SAVE take as their input, so those actions need a
 * prior LOAD or setSharedPlaylist call. A CANCEL intent is caught in onStartCommand on the main
 * thread, flags the current loader and expander and stops the service.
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

public class Audio477262_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every broadcast from this service goes through it and stays inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance; written by the loaded and expanded broadcasts
	 * and by setSharedPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value that setStatus persisted; onDestroy and the broadcast helpers read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load and each save, so onDestroy and CANCEL act only on the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audio477262_PlaylistManager() {
		super("Audio477262_PlaylistManager");
	}

	public @Override void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone, so a save in progress is not flagged
	 * STOPPED; otherwise a pending or running loader is marked STOPPED and a pending or running
	 * expander is cancelled.
	 */
	public @Override void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && 
				this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}

	/**
	 * CANCEL has to act here, because onHandleIntent processes intents one after another and a
	 * CANCEL queued behind a long load would only run once that load ended.
	 */
	public @Override int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.CANCEL").equals(intent.getAction())) {

			this.cancelled = true;
			if (this.loader != null)
				this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			if (this.expander != null)
				this.expander.cancel();

			// Asks the service to stop, which leads to onDestroy and its cleanup of the loader and
			// expander.
			stopSelf();
		}

		// Passing the intent on still queues it, so a CANCEL also reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.LOAD").equals(action)) {

				// ----- Handle load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME");
				// The default age limit is one day.
				final long maxAgeMilliSec = intent.getLongExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails before any loader exists; with a null filename
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns null on every outcome except FRESH.
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSec);
				// A CANCEL can arrive on the main thread while loading is under way, so the result
				// is thrown away here even if the load succeeded.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcastPlaylistLoaded also stores the playlist as sharedPlaylist; the
				// not-loaded broadcast carries the status, for example STALE, so receivers can
				// tell why.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.EXPAND").equals(action)) {

				// ----- Handle expand.
				setStatus(PlaylistStatus.EXPANDING);
				// The input comes from the static playlist, not from an intent extra.
				final Playlist inputPlaylist = sharedPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inputPlaylist.id;

				// Each ID names a string-array resource, and the four arrays go to expand in the
				// order files, titles, descriptions, track types.
				final int filesResId = intent.getIntExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, because "".equals(null) is false, and is then
				// refused by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Create the Playlist.
				Playlist outputPlaylist = null;
				// Cancellation is checked before any expander is built, so a cancelled run never
				// reads the resources.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (inputPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);

						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The builder starts with the input playlist's tracks before
							// expand receives the resource arrays.
							this.expander.trackFiles = inputPlaylist.trackFiles;
							this.expander.trackTypes = inputPlaylist.trackTypes;
							this.expander.trackDescriptions = inputPlaylist.trackDescriptions;
							this.expander.trackTitles = inputPlaylist.trackTitles;

							// expand returns an object whose getPlaylist yields the merged
							// playlist; the result is null only if the resources or expander were
							// unavailable.
							outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				// Result Checking
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancellation takes precedence even when an output playlist was produced.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (outputPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist before the broadcast goes out and
					// before any save.
					AudioService.onPlaylistExpanded(outputPlaylist);

					// Broadcast Expanded playlist.
					if (outputPlaylist != null) {
						broadcastPlaylistExpanded(outputPlaylist);
					}

					// Save playlist.
					if (saveAfterExpanding) {
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
						// expand that also saves, the final status is the save result, not
						// EXPANDED.
						savePlaylist(outputPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.SAVE").equals(action)) {

				// ----- Handle save.
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if (("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no limit, overriding the one-day
	 * default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.action.LOAD"), null, context, Audio477262_PlaylistManager.class);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * The age is the time taken just before loading minus the loader's timestamp; with a one-day
	 * limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the result is STALE. A timestamp
	 * in the future, giving a negative age, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return null;

		try {
			long currentMilliSec = System.currentTimeMillis();

			this.loader.load(this, filename);
			// A failure records ERROR_LOADING, while a cancel returns without changing the status,
			// leaving LOADING for onHandleIntent to replace with CANCELLED_LOADING.
			if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return null;
			}

			long ageMilliSec = currentMilliSec - this.loader.timestamp;
			if (maxAgeMilliSec > 0 && (ageMilliSec < 0 || ageMilliSec > maxAgeMilliSec)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// AudioService is notified only on the fresh, successful path.
			Playlist playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException ex) {
			// This catch precedes the one for IOException, its superclass, so a missing file
			// yields NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input gets ERROR_SAVING and an error broadcast, and no loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so that CANCEL can flag it; onDestroy skips it while the status is
		// SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast Saved playlist.
			final Intent intent = new Intent();
			intent.setAction(Audio477262_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(intent);

		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Also the start of every intent action this service accepts, so senders and receivers share
	 * one namespace.
	 */
	public static String getActionPrefix() {
		return "com.zenreVex.djsholawatremix.Audio477262.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences prefs = this.getSharedPreferences("com.zenreVex.djsholawatremix.Audio477262.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and ID
	 * are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio477262_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio477262_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * sharedPlaylist is updated before sending, so a receiver can read it through
	 * getSharedPlaylist at once; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio477262_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null) {
			Audio477262_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(Audio477262_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null) {
			Audio477262_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			this.broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * These helpers read the persisted status, so they reflect the last recorded step even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can finish with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return Audio477262_PlaylistManager.sharedPlaylist;
	}

	/**
	 * Lets callers supply the input for EXPAND or SAVE without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio477262_PlaylistManager.sharedPlaylist = playlist;
	}
}

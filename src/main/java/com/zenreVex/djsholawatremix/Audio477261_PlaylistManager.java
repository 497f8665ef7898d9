/*
 * Loads a playlist from a file, rebuilds the current playlist from four string-array resources,
 * and saves it, reporting each outcome as a local broadcast. IntentService runs onHandleIntent for
 * one queued intent at a time on a worker thread. onStartCommand handles cancel requests at once
 * on the main thread through volatile fields. Progress is kept in the status field and also in
 * private SharedPreferences under "STATUS", so the static is...() helpers can query it without a
 * service instance. The resulting playlist goes into a static field read through getPlaylist, and
 * AudioService is told before the broadcast is sent.
 */
package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477261_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.";
	/**
	 * Extra keys use this shorter prefix, which lacks the Audio477261 segment, so senders and
	 * receivers must use these constants rather than build keys from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.zenreVex.djsholawatremix.PlaylistManager.";
	private static final String PREFS_NAME = "com.zenreVex.djsholawatremix.Audio477261.PlaylistManager";
	
	// actions handled by this service
	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// send broadcasts
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = PREFIX + "broadcast.ERROR";
	
	// extras of sent broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// extras of handled intents
	private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// extras of sent broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Holds the last status written; broadcastError and the not-loaded broadcast read it, so
	 * writeStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/*
	 * static data
	 */
	private static Playlist currentPlaylist;

	/*
	 * public instance methods
	 */
	public Audio477261_PlaylistManager() {
		super("Audio477261_PlaylistManager");
	}
	
	/*
	 * controller methods
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio477261_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILE_NAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
		// when the limit is above 0; a load intent without this extra gets one day instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(Audio477261_PlaylistManager.this, filename);
				if (loader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
				
				// A cancelled load returns null without writing a status; onHandleIntent then
				// records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				long age = now - loader.timestamp;
				
				// Example with a one-day limit of 86,400,000 ms: a file stamped 90,000,000 ms ago
				// is STALE, and a stamp in the future gives a negative age, which is STALE as
				// well.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// both of these probably mean playlist file is out of date
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(Audio477261_PlaylistManager.this);
				
				// FRESH is written and AudioService is told before the cancel check in
				// onHandleIntent, so a cancel that arrives now still ends as CANCELLED_LOADING.
				writeStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get its
				// own NOT_FOUND status.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			// writeStatus stores status.name(), which valueOf maps back; valueOf throws
			// IllegalArgumentException for text that is not a constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast carrying whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		writeStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(Audio477261_PlaylistManager.this, filename);
			writeStatus(PlaylistStatus.SAVED);

			// Send broadcast
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILE_NAME, filename);
			
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * private instance methods
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set before the preference write, so the in-memory status is current even
		// when preferences are unavailable; commit writes synchronously, so readStatus sees the
		// new value as soon as this returns.
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings == null) {
			return;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		
		if (editor == null) {
			return;
		}
		
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		// Status, filename and playlist id go in as extras; a null filename or id is left out
		// rather than sent.
		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILE_NAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	/*
	 * package static methods
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so LOADING, EXPANDING or SAVING stays reported
	 * until another status is written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * instance methods (from abstract superclasses)
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this in-process manager, so only receivers registered with
		// LocalBroadcastManager get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio477261_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not marked as stopped; a pending or running load is marked STOPPED,
		// and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Any cancel, whether flagged by onStartCommand or on the loader or expander,
			// overrides a loaded playlist.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Null here carries whatever status loadPlaylist last wrote, such as NOT_FOUND, STALE
			// or ERROR_LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILE_NAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is set before sending, so a receiver that calls getPlaylist
				// sees the new one.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILE_NAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);

			// expand the current playlist from the string-array resources
			Playlist src = currentPlaylist;
			Playlist dest = null;
			
			if (src != null) {
				String playlistId = src.id;
				Resources res = getResources();
				// Resource ids default to 0 when absent, so callers must pass all four, since each
				// is looked up with getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// Saving needs the flag set to true and a filename other than empty; a null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					return;
				} else if (src != null && res != null) {
			    	expander = new Playlist.PlaylistExpander(src.id, src.name);
			
			    	if (expander != null) {
				    	String[] filesArray = res.getStringArray(filesResId);
				    	String[] titlesArray = res.getStringArray(titlesResId);
				    	String[] descriptionsArray = res.getStringArray(descriptionsResId);
				    	String[] typesArray = res.getStringArray(typesResId);
						
				    	// The source's settings, flags, options and extras are handed to the
				    	// expander before expand runs.
				    	expander.settings = src.settings;
				    	expander.flags = src.flags;
				    	expander.options = src.options;
				    	expander.extras = src.extras;
				    	
						dest = expander.expand(filesArray, titlesArray,
								descriptionsArray, typesArray).getPlaylist();
			    	}
				}
				
				// A cancel during expand overrides any result and leaves the shared playlist as it
				// was.
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (dest != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					// currentPlaylist becomes dest before the broadcast, so receivers see dest as
					// current.
					AudioService.onPlaylistExpanded(dest);
				
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = dest;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, dest.id);
					
					broadcastManager.sendBroadcast(broadcast);
					
					// The save runs after the expanded broadcast on the same worker thread, so its
					// status and broadcast come after it.
					if (saveAfterExpanding) {
						savePlaylist(dest, fileName);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILE_NAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Because IntentService queues intents for its worker thread, cancel is acted on here
			// on the main thread while a load or expansion may still be running; the intent is
			// still queued afterwards, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * A background service that loads, expands, saves and cancels a playlist, handling one queued
 * intent at a time on its worker thread. The current playlist sits in a static field shared with
 * other code through getPlaylist and setPlaylist, and EXPAND and SAVE act on it. Every status
 * change is also committed to private preferences, so the static is* queries can read it from
 * other components. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras. CANCEL is acted on in onStartCommand on the main thread, which sets a flag and cancels
 * the active loader or expander before the queue reaches that intent.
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

public class Audio477255_PlaylistManager extends IntentService {
	
	// Preferences
	private static final String PREFS_NAME = "com.zenreVex.djsholawatremix.Audio477255.PlaylistManager";
	/**
	 * Stores the status enum's name; setStatus writes it and getStatus parses it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Broadcast Actions
	private static final String ACTION_PREFIX = "com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra keys use their own prefix, different from ACTION_PREFIX, so receivers must read them
	 * through these constants.
	 */
	public static final String EXTRA_PREFIX = "com.zenreVex.djsholawatremix.PlaylistManager.";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of 0 turns the staleness check off; a LOAD intent without this extra uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays that EXPAND passes to the expander together.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static private Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so that a cancel issued on the main thread reaches the object the worker thread is
     * using right now.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    volatile private boolean cancelled;
	
	public Audio477255_PlaylistManager() {
		super("Audio477255_PlaylistManager");
	}

    /**
     * Max age 0 makes the file acceptable however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio477255_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
	
	/**
	 * Returns the loaded playlist or null and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. On
	 * cancel it returns null without changing the status, and onHandleIntent then replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
	    		// The time is taken before loading, so time spent reading the file does not count
	    		// toward the file's age.
	    		long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure, null is returned; a failure stores ERROR_LOADING, and
				// onHandleIntent then checks for cancellation.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return result;
				long lastModifiedAgeMillis = now - loader.timestamp;
				// Example: with maxAgeMillis at one day and a timestamp two days old, the age is
				// twice the limit, so the result is STALE. A timestamp in the future gives a
				// negative age and is also stale.
				if (maxAgeMillis > 0 && (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	
		
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// UNKNOWN is returned when no status was ever written; only setStatus writes this key,
			// so the stored string is always an enum name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;    	
    }
    
    static public String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Lets callers supply a playlist for EXPAND or SAVE without loading one from a file.
     */
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING on IOException. The
     * loader field is replaced by the saving one, which onDestroy then leaves running while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made right
				// after sees the new value.
				editor.commit();
			}
		}    	
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed and how.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving below, because an expand may be followed
        // by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; otherwise a pending or running load is marked
		// STOPPED, and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over the load result and overwrites whatever
					// status loadPlaylist set. The expander check also covers an expander left
					// over from an earlier EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getPlaylist get the new
						// playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setPlaylist call during expansion does not change the
				// playlist being worked on.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null)  {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = originalPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false));
				
				Playlist expandedPlaylist = null;
				// cancelled is never reset, so after a CANCEL every later intent this instance
				// handles also ends up cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (originalPlaylist != null) {
    	            Resources res = getResources();
    	            if (res != null) {
    	            	expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
    	            	if (expander != null) {
        	            	String[] playlistFiles = res.getStringArray(filesResId);
        	            	String[] titles = res.getStringArray(titlesResId);
        	            	String[] descriptions = res.getStringArray(descriptionsResId);
        	            	String[] trackTypes = res.getStringArray(trackTypesResId);
        				    // Metadata is copied from the original so the expanded playlist keeps
        				    // the same title, author, description and artwork.
        				    expander.title = originalPlaylist.title;
        				    expander.author = originalPlaylist.author;
        				    expander.description = originalPlaylist.description;
        				    expander.artwork = originalPlaylist.artwork;
    	            		expandedPlaylist = expander.expand(playlistFiles, titles, descriptions, trackTypes).getPlaylist();
    	            	}
    	            }
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the PLAYLIST_EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before broadcasting, so receivers calling
						// getPlaylist see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs synchronously on the same worker thread, after the EXPANDED
					// broadcast, and moves the status on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, unless its inputs are invalid, in which case it
				// sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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

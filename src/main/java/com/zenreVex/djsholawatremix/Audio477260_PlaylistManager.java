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

/**
 * An IntentService that loads, expands and saves playlists in the background.
 */
public class Audio477260_PlaylistManager extends IntentService {
    /**
     * Passed to IntentService as the name of its worker thread.
     */
    private static final String ME = "Audio477260_PlaylistManager";
    /**
     * Actions and broadcasts derive from this prefix, so changing it changes every string that
     * senders and receivers match on.
     */
    private static final String ACTION_PREFIX = "com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a different prefix from actions. Intents must be built with these constants
     * rather than retyped strings.
     */
    private static final String EXTRA_PREFIX = "com.zenreVex.djsholawatremix.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Name of the SharedPreferences file holding the status, so getStatus() can read it without a
     * service instance.
     */
    private static final String PREFERENCE_PREFIX = "com.zenreVex.djsholawatremix.Audio477260.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The current playlist: the result of the last load or expand,
     * or a playlist set directly.
     * Test the current status to see how it should be regarded.
     */
    private static Playlist currentPlaylist;

    /** 
     * The current status. 
     * Set this whenever the status of the object changes. 
     * Use setStatus() for this.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** 
     * Set to true if this task has been cancelled.
     */
    private volatile boolean cancelled;
    /** 
     * The loader that loads or saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /** 
     * The expander that expands the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** For broadcasting results locally. */
    private LocalBroadcastManager broadcaster;
    
    /** Constructor. */
    public Audio477260_PlaylistManager() {
        super(ME);
    }
    
    /**
     * Creates an Intent that loads a playlist.
     * @param context The context where it will run
     * @param fileName The name of the playlist file to load
     * @return The intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
    	// A max age of 0 turns the age check in loadPlaylist() off, unlike the 24-hour default
    	// used when the extra is absent.
    	final Intent load = new Intent(ACTION_LOAD , null, context, Audio477260_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(load);
    }
    
    /**
     * Loads a playlist from a file.
     * This will update the status depending on how the operation ends.
     * @param fileName The file name
     * @param maxAgeMilliSecs The maximum age of the playlist in milliseconds. If it is older then return NULL
     * @return NULL on failure, Playlist on success
     * @see #getStatus(ContextWrapper) to determine the reason for the failure
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        // Stays null on every path except a successful build, so callers test for null rather than
        // the status.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
    	    try {
        	    // Taken before load() runs; the age is measured from loader.timestamp, the time the
        	    // file was saved, up to this moment.
        	    final long now = System.currentTimeMillis();
        	    loader.load(this, fileName);
        	    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        	    if (loader.isCancelled() || loader.hasFailed()) {
	    	        return(pl);
        	    }
        	    // Negative when timestamp lies after now. Both that and an age over the limit
        	    // count as stale, e.g. a limit of 86400000 with an elapsed 90000000 gives STALE.
        	    final long elapsedMillis = now - loader.timestamp;
                // A non-positive max age skips the check entirely.
                if (maxAgeMilliSecs > 0) {
               	    if (elapsedMillis < 0 || elapsedMillis > maxAgeMilliSecs) {
               		    setStatus(PlaylistStatus.STALE);
               		    return(pl);
               	    }
                }
                pl = loader.getPlaylist(this); // make the playlist
                setStatus(PlaylistStatus.FRESH);
                // Notified only after FRESH is stored, so a status read from preferences already
                // shows the new value.
                AudioService.onPlaylistLoaded(pl);
	        } catch (FileNotFoundException e) {
	        	// A missing file gets its own status so callers can tell it from a read error.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return(pl);
    }

    /**
     * Gets the current status.
     * @param context The context to use to get the status
     * @return The status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Reads the stored value, not the instance field. Returns UNKNOWN when no status was ever
        // written; valueOf throws IllegalArgumentException for a stored name that matches no
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }
    
    /**
     * Directly sets the current playlist.
     * @param playlist The playlist of interest
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	// Static, so shared by callers and every service instance; a successful LOAD or EXPAND
    	// replaces it.
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the given file.
     * @param playlist The playlist to save
     * @param fileName The name of the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	// Null or empty input fails at once, without creating a loader; the error broadcast
    	// carries ERROR_SAVING.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    	    setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
    	    setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so onDestroy() and CANCEL act on this one from now on.
            loader = new Playlist.PlaylistLoader(playlist); // loads, writes
            if (loader != null) {
	            try {
	            	loader.save(this, fileName);
	            	// SAVED is stored before the broadcast, so receivers that call getStatus() see
	            	// the finished state.
	            	setStatus(PlaylistStatus.SAVED);
        	        final Intent broadcastIntent = new Intent();
        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        	        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        	        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        	        broadcaster.sendBroadcast(broadcastIntent);
	            } catch (IOException e) {
	            	e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(fileName, null);
	            }
            }
     	}
    }
    
    /**
     * Updates the status and saves it.
     * @param status The status to set
     */
    private void setStatus(final PlaylistStatus status) {
        // Keeps the field and the preference in step. commit() writes synchronously, so the value
        // is stored before the next step runs.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREFERENCE_STATUS, status.name());  
	            editor.commit();
	        }
        }
    }
    
    /** Broadcasts an error. */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Read from the field, so setStatus() must run before broadcastError() to report the right
        // reason.
        error.putExtra(EXTRA_STATUS, status.name()); // The current status
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }
    
    /**
     * Gets the current playlist.
     * This will either be the result of a LOAD or an EXPAND.
     * @return The loaded playlist or NULL
     */
    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }
    
    /**
     * Determines if this service is in the process of expanding a playlist.
     * @param context The context to use to get the status of the service
     * @return TRUE if it is, FALSE otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if this service is in the process of  loading or expanding a playlist.
     * @param context The context to use to get the status of the service
     * @return TRUE if it is, FALSE otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if this service is in the process of expanding or saving a playlist.
     * @param context The context to use to get the status of the service
     * @return TRUE if it is, FALSE otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent(), which sends all broadcasts, only runs after
        // onCreate().
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Flags a running load and cancels a running expand; a save under way is left alone.
     */
    @Override
    public void onDestroy() {
    	// Stop any loading
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
	            if (loader.isPending() || loader.isRunning()) {
	                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
	            }
        	}
        }

    	// Stop any expanding
    	if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
            	expander.cancel();
            }
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

            	// Load a playlist file and build a Playlist
            	Playlist pl = null;
            	// Stored first so isLoadingOrExpanding() is true for the whole request, including
            	// the filename check.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An absent extra means 86,400,000 ms (24 hours); createLoadIntent() passes 0,
            	// which disables the limit.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
            		pl = loadPlaylist(filename, maxAgeMilliSecs);

            		// Cancelled while loading?
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			// Any of these conditions ends the load as cancelled, and neither the
            			// loaded nor the not-loaded broadcast is sent.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			return;
            		}
            	
            		// Broadcast the new playlist
                    if (pl != null) {
        	            final Intent broadcastIntent = new Intent();
        	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist()
                        // gets this playlist.
                        currentPlaylist = pl;
        	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        	            broadcaster.sendBroadcast(broadcastIntent);
                    } else {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		            	// Carries the status that loadPlaylist() left, such as STALE or NOT_FOUND,
		            	// so receivers can tell why.
		            	broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // The current status
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename); // The current file
	                    broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
                }
            	
            } else if (ACTION_EXPAND.equals(action)) {
          	    // Expands the static currentPlaylist, so a LOAD or setCurrentPlaylist() must come
          	    // first; with none set this ends in ERROR_EXPANDING.
          	    setStatus(PlaylistStatus.EXPANDING);
            	final Playlist pl = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
            	if (pl != null) {
            	    playlistId = pl.id;
                    // Missing ids default to 0, and getStringArray() throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off here; savePlaylist() rejects a null
                    // one with ERROR_SAVING.
                    if (!"".equals(filename)) {
            	        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Is this service cancelled now before expanding starts?
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pl.id);
                		return;
                	} else {
                	
	                    // Expand the playlist with the entries from the resource arrays
                		if (pl != null) {
		                    final Resources resources = getResources();
		                    if (resources != null) {
		                        // A new expander each time; onDestroy() and CANCEL reach it
		                        // through this field.
		                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
		                        if (expander != null) {
			                        final String[] filesRes = resources.getStringArray(filesResId);
			                        final String[] titlesRes = resources.getStringArray(titlesResId);
			                        final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
			                        final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
			                        // Source details are copied from the current playlist so the
			                        // expanded one keeps them.
			                        expander.name = pl.sourceName;
			                        expander.author = pl.sourceAuthor;
			                        expander.url = pl.sourceUrl;
		                            expander.tag = pl.sourceTag;
			                        expandedPlaylist = expander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).getPlaylist();
		                        }
                		    }
                		}
                	}
                    
                    // Cancelled before expanding completed?
                    if (expander != null && expander.isCancelled()) {
                		// A cancel that arrives during expansion is caught here even if a playlist
                		// was built, and that playlist is dropped.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else {
                		
                	    // Is the new playlist now expanded?
                	    if (expandedPlaylist != null) {
	                		setStatus(PlaylistStatus.EXPANDED);
            	            AudioService.onPlaylistExpanded(expandedPlaylist);
            	        
	                    	// Broadcast the updated playlist
                    	    final Intent expanded = new Intent();
                    	    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	    expanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	                        // Replaced before the broadcast so receivers read the expanded
	                        // playlist.
	                        currentPlaylist = expandedPlaylist;
	                        expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    	    broadcaster.sendBroadcast(expanded);
                            if (saveAfterExpanding) {
                    	        // Runs on the same worker thread right after the expand broadcast,
                    	        // and sends its own status and broadcasts.
                    	        savePlaylist(expandedPlaylist, filename);
                            }
	                	} else {
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, playlistId);
	                	}
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
          	    // Saves whatever the static current playlist is; a null playlist or filename ends
          	    // in ERROR_SAVING.
          	    setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist pl = currentPlaylist;
                savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    } 

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect while
        // onHandleIntent() is still busy with an earlier one.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later intent this instance handles also sees it.
                cancelled = true;
                if (loader != null) {
	                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy(), which repeats the cancel for any active loader
                // or expander.
                stopSelf();
            } 
        }
        // CANCEL is still passed on and queued, and it reaches onHandleIntent(), where it does
        // nothing.
        return(super.onStartCommand(intent, flags, startId));
    }
    
}

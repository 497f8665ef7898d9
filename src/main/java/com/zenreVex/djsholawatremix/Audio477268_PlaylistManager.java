package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link android.app.IntentService} subclass for handling asynchronous
 * operations to load, expand and save playlists, in a background thread, with the
 * handling of the operations progress and the retrieval of the operation results
 * being accomplished by additional methods declared in this class.</p>
 */
public class Audio477268_PlaylistManager extends IntentService {

    /**
     * Create an {@link android.content.Intent} to use on calls to this class, requesting it to load
     * a file containing the playlist info.
     *
     * @param context  The {@link android.content.Context} requesting this intent to be created
     * @param filename The name of the file with the playlist info
     * @return The required {@link android.content.Intent}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, context, Audio477268_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero switches off the age check. Without this extra, onHandleIntent would apply its
        // one-day default.
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistManagerIntent;
    }

    /**
     * Load a file containing the playlist into a {@link Playlist} object.
     *
     * @param filename      name of the file to be loaded and processed
     * @param maxAgeMillsec the maximum time, in msecs - if greater than zero - counted since the file's timestamp, required for it to be loaded
     * @return The {@link Playlist} with info of all tracks from a playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillsec) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return newPlaylist;
        }
        try {
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancel returns null without changing the status; onHandleIntent reports it.
                return newPlaylist;
            }
            // The age is measured against a time taken before the read, so a slow read does not
            // count towards the age. With a limit of 86,400,000 ms (one day), a file stamped
            // 90,000,000 ms earlier is stale. A negative age, meaning a timestamp in the future,
            // is also treated as stale.
            long fileAge = currentTime - loader.timestamp;
            // A limit of zero or less disables the age check entirely; createLoadIntent relies on
            // this.
            if ((maxAgeMillsec > 0L) &&
                    ((fileAge < 0L) || (fileAge > maxAgeMillsec))) {
                // Returning null makes the caller send PLAYLIST_NOT_LOADED carrying STALE.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Obtain, from shared preferences, the current status of operation done on a {@link Playlist}
     * when using the current class.
     *
     * @param contextWrapper The {@link android.content.ContextWrapper} that the shared preferences
     *                       are being associated with.
     * @return The current {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MY_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((null != sharedPreferences) && sharedPreferences.contains(STATE_STATUS)) {
            String playlistStatusName = sharedPreferences.getString(STATE_STATUS, currStatus.name());
            // The stored text is the enum constant's name, so renaming a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException for values written before the rename.
            currStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return currStatus;
    }

    /**
     * Return the prefix used on the fully qualified names of message intents output by this Playlist manager
     *
     * @return The required prefix
     */
    public static String getActionPrefix() {
        // Every ACTION_* constant is built from this prefix, so changing it changes the actions
        // that receivers filter on. The EXTRA_* names use a separate literal prefix.
        return "com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.";
    }

    /**
     * Set an external (and statically cached) {@link Playlist} instance into this class,
     * making it available at {@link #getLoadedPlaylist()}.
     *
     * @param playlist The {@link Playlist} instance to be associated to the resulting operation.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The cache is static, so it is shared by every instance and replaced by each successful
        // load or expand.
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist info into a file.
     *
     * @param playlist    the {@link Playlist} to be saved to a file
     * @param newFilename the name/path of the file to store (save) the {@link Playlist}
     */
    private void savePlaylist(Playlist playlist, String newFilename) {
        if ((playlist != null) && (newFilename != null) && (!"".equals(newFilename))) {
            // SAVING has to be set before the write so that onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, newFilename);
                setStatus(PlaylistStatus.SAVED);

                // Inform others (local receivers) that the playlist has been saved.
                Intent playlistSaveIntent = new Intent();
                playlistSaveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                playlistSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaveIntent.putExtra(EXTRA_FILENAME, newFilename);
                broadcastManager.sendBroadcast(playlistSaveIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when an argument is null or empty, or when the write throws; a successful save
        // returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(newFilename, null);
    }

    /**
     * Update the status of a {@link Playlist} operation.
     *
     * @param newStatus the new status to be associated with the operation on a {@link Playlist}
     */
    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError and the NOT_LOADED broadcast send this field's name, so setStatus must
        // always come before them.
        status = newStatus;

        // Also save the current status in shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor statusEditor = sharedPreferences.edit();
            if (null != statusEditor) {
                statusEditor.putString(STATE_STATUS, newStatus.name());
                // commit() writes synchronously, so isExpanding and the other static checks see
                // the new status as soon as this returns. Because the status lives in preferences,
                // it also outlives this service instance.
                statusEditor.commit();
            }
        }
    }

    /**
     * Inform other components (broadcast receivers) about an error that occurred during
     * an operation on a {@link Playlist}.
     *
     * @param filename   The filename of the file containing the playlist (if any) related to the error
     * @param playlistId The Id of the {@link Playlist} (if any) related to the error
     */
    private void broadcastError(String filename, String playlistId) {
        // Inform others (local receivers) about an error.
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ACTION_BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this call; it tells receivers which operation failed and
        // how.
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id extras are only added when present, so receivers must handle either one
        // being absent.
        if (null != filename) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * @return - the {@link Playlist} most recently loaded for any of existing instances
     * of {@link Audio477268_PlaylistManager}.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Check if a {@link Playlist} is being expanded by any already running
     * {@link Audio477268_PlaylistManager} service.
     *
     * @param contextWrapper The context for which the service/operation are being run
     * @return True If a {@link Audio477268_PlaylistManager} is already expanding a
     * {@link Playlist} instance, False otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        // The answer comes from the last status persisted by setStatus, which may have been
        // written by an earlier service instance.
        PlaylistStatus currStatus = readStatus(contextWrapper);
        if (currStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Check if a {@link Playlist} is being loaded or expanded by any already running
     * {@link Audio477268_PlaylistManager} service.
     *
     * @param contextWrapper The context for which the service/operation are being run
     * @return True If a {@link Audio477268_PlaylistManager} is already loading or expanding a
     * {@link Playlist} instance, False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus currStatus = readStatus(contextWrapper);
        if (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Check if a {@link Playlist} is being saved to a file, or expanded, by any already running
     * {@link Audio477268_PlaylistManager} service.
     *
     * @param contextWrapper The context for which the service/operation are being run
     * @return True If a {@link Audio477268_PlaylistManager} is already saving or expanding a
     * {@link Playlist} instance, False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus currStatus = readStatus(contextWrapper);
        if (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    // Actions for requesting operations to this playlist loader service
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Filters for broadcasting events to the UI thread
    public static final String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras for requesting operations to this playlist loader service
    public static final String EXTRA_FILENAME =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for broadcasting operations to the UI thread
    public static final String EXTRA_STATUS =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.PLAYLIST_ID";

    // Persistent states of the status of this service
    public static final String MY_PREFS_NAME =
            "com.zenreVex.djsholawatremix.Audio477268.PlaylistManager";
    public static final String STATE_STATUS = "STATUS";

    /**
     * Instance of the LocalBroadcastManager, used to send messages to registered receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last known status of the loading of a playlist via this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * flag indicating this service is being cancelled
     */
    private volatile boolean cancelled;

    /**
     * Reference to the most recently loaded playlist for any of existing instances
     * of {@link Audio477268_PlaylistManager}
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Creates an IntentService.
     */
    public Audio477268_PlaylistManager() {
        // The name is used for the worker thread that IntentService creates.
        super("Audio477268_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
        // get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is deliberately not stopped, so destroying the
        // service does not cut a save short.
        if ((status != PlaylistStatus.SAVING) &&
                (null != loader) && (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes a new command asynchronously (in a separate Thread).
     *
     * @param intent the Intent with the input parameters for the requested operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                // first part of loading: load the playlist from the file
                final String playlistFile =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillsec =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);  // 1 day
                if ((playlistFile == null) || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillsec);
                if (cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Inform other components (local receivers) that the playlist has been loaded.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The local variable shadows the static field, so "this." is what reaches
                        // the shared cache that SAVE and EXPAND read.
                        this.loadedPlaylist = loadedPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Inform other components (local receivers) that the playlist has NOT been loaded.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // second part of loading the playlist: expanding it with the tracks listed in the resources
                Playlist playlistToExpand = loadedPlaylist;  // playlist previously loaded into this service
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = playlistToExpand.id;
                // All four resource ids default to 0, which is not a valid resource id.
                // getStringArray then throws Resources.NotFoundException, so every one of these
                // extras must be supplied.
                final int filesIds =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesIds =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsIds =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesIds =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile =
                        intent.getStringExtra(EXTRA_FILENAME);
                boolean doSavePlaylist = false;
                // An empty filename turns saving off. A missing (null) filename still reads the
                // flag and, if it is set, ends in ERROR_SAVING inside savePlaylist.
                if (!"".equals(playlistFile)) {
                    doSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources currResources = getResources();
                    if (currResources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (null != expander) {
                            String[] files = currResources.getStringArray(filesIds);
                            String[] titles = currResources.getStringArray(titlesIds);
                            String[] descriptions = currResources.getStringArray(descriptionsIds);
                            String[] trackTypes = currResources.getStringArray(trackTypesIds);
                            expander.title = playlistToExpand.title;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                if ((null != this.expander) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Inform other components (local receivers) that the playlist has been expanded.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared cache so that a later SAVE or EXPAND works on the
                        // expanded playlist.
                        this.loadedPlaylist = expandedPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    if (doSavePlaylist) {
                        savePlaylist(expandedPlaylist, playlistFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the playlist into a new file
                setStatus(PlaylistStatus.SAVING);
                // A null cache here, meaning nothing was loaded or set yet, ends as ERROR_SAVING
                // with an error broadcast.
                Playlist playlistToSave = loadedPlaylist;  // previously loaded, and possibly expanded, playlist
                final String newFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, newFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while IntentService hands
        // intents to onHandleIntent one at a time on its worker thread. Cancellation must
        // therefore act here to reach a load or expand that is already running; the CANCEL intent
        // itself does nothing once it is dequeued.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset in this class, so every later LOAD or EXPAND handled by this
            // same instance reports a cancellation.
            cancelled = true;
            if (null != loader) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a pending or running expander
            // as well.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

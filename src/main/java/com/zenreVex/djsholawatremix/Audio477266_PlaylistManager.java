/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each stage is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so the static helpers such as isLoading can read it from anywhere. Results go out
 * as local broadcasts: loaded or not loaded, expanded, saved, or an error carrying the status
 * name. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND uses as its
 * template and SAVE writes out, so those actions need a prior LOAD or setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that
 * onHandleIntent checks.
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

public class Audio477266_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private static final String EXACT_ACTION_PREFIX = "com.zenreVex.djsholawatremix.Audio477266.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zenreVex.djsholawatremix.PlaylistManager.";
    private static final String PREFS_NAME = "com.zenreVex.djsholawatremix.Audio477266.PlaylistManager";
    private static final String ACTION_LOAD = EXACT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = EXACT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = EXACT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = EXACT_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = EXACT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = EXACT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = EXACT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = EXACT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = EXACT_ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static so it outlives a destroyed service instance and is reachable through
     * getCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist;

    public Audio477266_PlaylistManager() {
        super("Audio477266_PlaylistManager");
    }

    /**
     * A max age of 0L disables the staleness test in loadPlaylist, so any file that reads
     * successfully is accepted; the one-day default in onHandleIntent applies only when this extra
     * is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio477266_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns a playlist only when loading succeeds, is not cancelled and passes the age test;
     * every other path returns null with the status saying why, except a cancelled load, which
     * leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // After a failure the check below is skipped and null is returned.
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;

                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an
                    // age over the limit, so STALE and null; a negative age, from a timestamp in
                    // the future, is also stale. A maxAge of 0 or less skips the test.
                    if (maxAgeMilliseconds > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it answers even when the service is not running; UNKNOWN when
     * nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return EXACT_ACTION_PREFIX;
    }


    /**
     * Lets callers supply the template for EXPAND or the playlist for SAVE without running LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast;
     * otherwise the playlist is wrapped in a loader and written, with SAVED broadcast on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and readStatus in a receiver sees it.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which stage failed; filename and id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both report
     * busy.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, but a pending or running load is marked STOPPED; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() ||
                            playlistLoader.isRunning())) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; CANCEL is acted on earlier in onStartCommand, so its branch here
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                // A missing filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over the result, so a playlist read before the cancel
                    // arrived is dropped and never becomes currentPlaylist.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means NOT_FOUND, STALE or ERROR_LOADING; the status extra
                        // tells receivers which.
                        if (playlist == null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            doneIntent.putExtra(EXTRA_STATUS, status.name());
                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(doneIntent);
                        } else {
                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_FILENAME, filename);
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the template cannot change midway if
                // setCurrentPlaylist is called meanwhile.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist != null) {
                    final String playlistId = templatePlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty test; if saving was requested, savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked only here, before expansion; a cancel during
                    // expansion is seen through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else {
                        if (templatePlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander takes id and name from the template; the remaining
                                // metadata is copied onto it just below.
                                playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id,
                                        templatePlaylist.name);

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = templatePlaylist.description;
                                    playlistExpander.imageUrl = templatePlaylist.imageUrl;
                                    playlistExpander.author = templatePlaylist.author;
                                    playlistExpander.category = templatePlaylist.category;
                                    playlist = playlistExpander.expand(files, titles,
                                            descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }

                    // A cancel during expansion reports CANCELLED_EXPANDING even if a playlist was
                    // produced, and currentPlaylist keeps the template.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order is AudioService, then the expanded broadcast, then the
                            // optional save, whose SAVING and SAVED statuses overwrite EXPANDED.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again or replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Any LOAD or EXPAND still queued in this instance will now report a cancelled
                // status.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling any loader or expander
                // still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Shows the tracks of one playlist in a RecyclerView, above a bar of playback controls that drive
 * AudioService. onStart binds the service and registers local receivers for player, ringtone and
 * playlist-manager broadcasts, and onStop undoes each of these. onCreate either builds the
 * playlist directly from resource arrays or, when it is expandable, asks
 * Audio477258_PlaylistManager to load or expand it; the manager's broadcasts then replace the
 * playlist and hand it to the service. Per-row context menu actions run track-info fetches,
 * ringtone setting behind permission checks, sharing and cache commands. Shuffle and repeat modes
 * are kept in shared preferences.
 */
package com.zenreVex.djsholawatremix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of the Audio477258 playlist and controls their
 * playback through the {@link AudioService}.
 */
public class Audio477258
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // ---- Enable support for parent activities ----
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it, with the
     * key "material", whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // ---- Variables containing dynamic state to save ----
    int themeIndex = -1;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the wait
     * dialog, onSaveInstanceState stores it so onPrepareDialog can restart the fetch after
     * recreation, and it is cleared when the fetch completes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * This is the location of the stream whose fetch failed last. isNewUrl skips a refetch for
     * it.
     */
    volatile String lastBadUrl;
    /**
     * True from the moment the info dialog is shown until OK or cancel clears it. onPrepareDialog
     * leaves the dialog view untouched while it is false, and onCreate loads the saved playlist
     * with a maximum age of 0 when it was true.
     */
    boolean showingTrackInfo;
    /**
     * Keys of the saved instance state bundle; each is written in onSaveInstanceState and read
     * back in onCreate. KEY_LAST_BAD_HTML holds lastBadUrl.
     */
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured only while the
     * dialog is showing, is reapplied after the description is set, and is reset to 0 whenever
     * fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, filled by the fetch callbacks. An empty or null value hides
     * that section, heading and divider included, in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The stored key strings differ from the constant names; saved bundles depend on the strings,
     * so they must stay as they are.
     */
    private final static String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private final static String KEY_REFRESH_AVAILABLE = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * The refresh entry of the options menu, or null before the menu exists or when refresh is not
     * offered. showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress should show once the menu exists; onCreateOptionsMenu
     * checks it and calls showRefreshItem.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
     * playlists and restored from saved state.
     */
    private boolean refreshAvailable;
    /**
     * Result of Playlist.isExpandable for the track resource arrays. When true, the playlist comes
     * from the playlist manager and is saved back to it in onStop.
     */
    private boolean playlistExpandable;

    // ---- Dialog IDs ----
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog. Preparing TRACK_INFO_WAIT_DIALOG is what starts the info fetch,
     * and the fetch ends by showing TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_WAIT_DIALOG = 3;

    // ---- Variables used to control auto-play ----
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready.
     * autoPlayTrack, read from the "AutoPlayTrack" intent extra with -1 meaning none, takes
     * priority. Both are consumed by whichever of refreshAdapter and onServiceConnected first has
     * both the playlist and the service.
     */
    private boolean autoPlayPending;

    // ---- Permission request and ringtone type constants ----
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes serve three roles: context menu group ids, permission request codes and the
     * cases of requestCacheStoragePermission. REQUEST_WRITE_SETTINGS is only the activity result
     * code of the system write-settings screen.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // ---- Variables used to control pending write requests and ringtone requests ----
    private int pendingWriteRequest = -1;
    /**
     * These two fields carry a sound request across the settings screen and the permission prompt.
     * pendingWriteRequest holds the REQUEST_* type and pendingRingtoneRequest the playlist row.
     * Both are -1 when nothing is pending, and every result or cancellation resets them.
     */
    private int pendingRingtoneRequest = -1;

    // ---- Reference to track info view (to prepare for display) ----
    private View trackInfoView;

    // ---- Playlist and player mode variables ----
    protected RecyclerView recyclerView;
    /**
     * The playlist field is the activity's copy. onServiceConnected swaps it for the service's
     * instance when both describe the same playlist, so that the current index and shuffle order
     * are shared.
     */
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheApi audioCacheApi;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheServiceBound and audioCacheService are set only through cacheConnection. Each cache
     * action falls back to starting AudioCacheService with an intent while audioCacheService is
     * null.
     */
    private boolean cacheServiceBound;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting becomes true when
     * bindService is called and is not cleared on connect, so it marks a binding that exists,
     * connected or not, until onStop unbinds it.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // ---- Options offered for the tracks ----
    private boolean ringtoneEnabled = true;
    /**
     * These switches gate the context menu entries and their handlers. All of them start out true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    // ---- Variables used to cancel in-progress tasks ----
    TrackInfoTask infoTask;

    // ---- Handler and handler tasks ----
    private final Handler handler = new Handler();

    // Updates the seekbar position once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself every 1000 ms through seekBar, and only while the
            // service reports playing. Pausing, stopping, or onStop setting seekBar to null ends
            // the chain.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int elapsed = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00 instead of
                // a formatted time.
                if (elapsed != -1) {
                    seekBar.setProgress(elapsed);
                    setCurrentTime(TimeFormatter.format(elapsed));
                }
                else {
                    seekBar.setProgress(elapsed);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this local manager, so it only hears
        // broadcasts sent inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio477258_activity_title);

        // The control bar comes from a ViewStub. When inflation returns no view, the stub itself
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View rootView = controlsStub.inflate();
            if (rootView == null) {
                View musicControlsPanel = controlsStub;
                musicControlsPanel.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them. Each lookup is null-checked so that a layout without a given control still works.
        // All the buttons share onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so changes to the
        // data skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The index chooses the app name used in share texts.
        if (themeIndex == -1) {
            themeIndex = AppNames.getNameIndex(this);
        }

        // Check for our saved tasks and status
        boolean fetchPending = false;
        // Saved state restores the info dialog's content, a fetch that was still under way
        // (pendingItem), the status text and the refresh flags. fetchPending records that such a
        // fetch existed.
        if (savedInstanceState != null) {
            // These values restore the info dialog contents, the status text and the refresh
            // flags. Keys that are absent give null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                fetchPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is shown right away, so a message such as an error survives
            // rotation.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
            refreshAvailable = savedInstanceState.getBoolean(KEY_REFRESH_AVAILABLE);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check for an Intent extra
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Nothing is pending at creation; playback only starts through autoPlayTrack or a later
        // setting of this flag.
        autoPlayPending = false;

        // Three cases. When the manager is idle and the playlist is not expandable, the playlist
        // is built synchronously. When the manager is idle and the playlist is expandable, the
        // saved JSON is loaded, and the result arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which triggers expansion. When the manager is busy, the activity
        // waits for its broadcast.
        if (!Audio477258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio477258_track_types,
                    R.array.Audio477258_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
                px.playlistId = "Audio477258/playlist_907910_417767_477258";
                Playlist.PlaylistExpander tracks = px.fromResources(
                    this,
                    R.array.Audio477258_track_files,
                    R.array.Audio477258_track_titles,
                    R.array.Audio477258_track_descriptions,
                    R.array.Audio477258_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, which isSamePlaylist comparisons with
                // the service's playlist depend on.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
            else {
                refreshAvailable = true;
                // Normally the manager accepts a saved playlist up to EXPIRATION_AGE old. After a
                // recreation with the info dialog open or a fetch pending, 0 is passed instead.
                long maxAgeMillis =
                    (!showingTrackInfo && !fetchPending) ? Audio477258_PlaylistManager.EXPIRATION_AGE : 0L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
        else {
            // Check for progress on a refresh
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they already came
                // from the bundle.
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio477258_track_types,
                        R.array.Audio477258_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio477258_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so showRefreshItem may only record the request in
                // refreshInProgress.
                showRefreshItem();
            }
        }

        // Force the volume to use the audio stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The volume keys control the music stream even while nothing plays.
        AdHelper.loadAd(this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Records the display rotation at creation.
            lastRotation = d.getRotation();
        }

        // -1 makes the controls take their color from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad again into the same container as onCreate does.
        AdHelper.loadAd(this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Colors the music controls once the toolbar colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the bar color unchanged. A foreground of -1 also makes
        // applyThemeColors fall back to the toolbar theme's text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the player state on every pause, so refreshAdapter
        // can scroll back later.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change, and
        // each pause clears it again.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already busy with it
        if (playlistExpandable && !Audio477258_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager receives the playlist through setCurrentPlaylist before the activity
            // stops. The save is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Stop running tasks
        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop at its next isCancelled check, and onPostExecute
            // then skips the list refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask =  null;
        }

        // Unbind from service, also while a bind still waits for onServiceConnected
        if (serviceStarting) {
            // Unbinding is keyed on serviceStarting rather than serviceBound, so a bind whose
            // connection has not arrived yet is also released. onStart binds again because both
            // flags are false afterwards.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister our receiver
        if (audioServiceReceiver != null) {
            // Each receiver field is reset to null so that onStart, which creates receivers only
            // for null fields, registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister our receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes the progress updater stop at its null check.
        // setTrackTitle and updateControls look the views up again later.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh spinner if present
        hideRefreshItem();
    }

    /**
     * Called when the activity starts.  Binds to the {@link AudioService} and registers
     * the receivers for the {@link AudioService}, the {@link SetRingtoneService} and the
     * playlist manager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed on every start, so a changed preference takes effect when
        // the activity returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Initialize the audio service if we need to
        if (!serviceBound && !serviceStarting) {
            // The bind runs only when no binding exists. BIND_AUTO_CREATE creates the service if
            // needed, and the result arrives in playerConnection.onServiceConnected.
            serviceStarting = true;
            Intent intent = new Intent("com.zenreVex.djsholawatremix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio service receiver unless we already have one
        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver. ACTION_AUDIO_ERROR carries its
            // text in EXTRA_ERROR_MESSAGE.
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED");
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Initialize the ringtone service receiver unless we already have one
        if (setRingtoneReceiver == null) {
            // Ringtone service results handled by SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Initialize the playlist manager receiver unless we already have one
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver handles all but the saved one.
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Right after a fresh bind audioService is still null, so this shows the idle state.
        // onServiceConnected calls updateControls again once the service is known.
        this.updateControls();
    }

    /**
     * Called after onStop() just before the activity starts again.  Re-expands or
     * reloads an expandable playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go back to the manager. EXPANDED triggers a new expansion,
        // SAVED reloads the saved file with the normal age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio477258_PlaylistManager.getStatus(Audio477258.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(Audio477258_PlaylistManager.EXPIRATION_AGE);
            }
        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancelling keeps a late fetch result from posting dialog work to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clean up
        pendingItem = null;
        // Released here; onStop unbinds but keeps the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the state of the track info dialog and the refresh action.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is written only when a fetch is under way, so its absence on restore means
        // there is nothing to resume.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save any progress-related stuff
        outState.putBoolean(KEY_REFRESH_IN_PROGRESS, refreshInProgress);
        // Together with the value above, these let onCreate and onCreateOptionsMenu bring back the
        // refresh item and its progress after recreation.
        outState.putBoolean(KEY_REFRESH_AVAILABLE, refreshAvailable);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Creates the track info dialog and the dialog shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused. onPrepareDialog fills them on every
        // showing, and removeDialog forces the next showDialog to create a new one.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later prepare leaves the
                            // view alone and a recreation does not resume the dialog's state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case TRACK_INFO_WAIT_DIALOG: {
                // Indeterminate spinner shown while the fetch started in onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back cancels the running fetch and drops the dialog, so the next request
                        // creates it anew. While no task is set, the cancel changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and removes the share and refresh items when they
     * are not available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            // The share action always appears in the toolbar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Remove the playlist refresh item if the playlist can't be expanded
        if (refreshAvailable) {
            // The reference is kept so showRefreshItem and hideRefreshItem can drive the item. A
            // progress request recorded before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called whenever an options menu item is tapped by the user.  Items that are
     * not handled here are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, meaning handled. Only items passed on to the superclass take its answer
        // instead.
        boolean result = true;

        // Handle individual menu items
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are stored before expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The local and service playlists change first; the item is then also passed to
                // the superclass.
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service as a start command, so it reaches the
                    // service through onStartCommand rather than through the binding.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries are handled only by the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                String msg = "";
                // The share text has two sources. With no service track, it describes the
                // playlist's current item through describeItem. Otherwise it uses listening_to
                // with the now-playing text, unless that text is the no_track string, and appends
                // the item's address when the item is shareable. For example, now-playing "Song A"
                // with a shareable item at location L gives the listening_to text for "Song A",
                // then a space and L.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeItem(currentItem);
                    }
                }
                else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.isShareable())
                    {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                // Still empty (no playlist item and no usable now-playing text): it falls back to
                // listening_to with the app name selected by themeIndex.
                if (msg.length() == 0) {
                    msg = getString(
                            R.string.listening_to,
                            AppNames.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Fills in the track info dialog, or starts fetching the track info while the
     * wait dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                // A dialog restored by the framework after its OK or cancel is left unfilled.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                // An empty or missing title shows the track_has_no_title string instead of a blank
                // line.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider and a text. All three become visible when the value is
                // non-empty and are removed from the layout otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Text built by setShoutcastTrackInfo for live streams; track fetches set it to an
                // empty string, so this section is hidden for them.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case TRACK_INFO_WAIT_DIALOG: {
                // pendingItem is what onContextItemSelected stored, or what onCreate restored from
                // saved state, so a fetch cut off by recreation starts again here. Without it, the wait
                // dialog is removed and unable_to_get_track_info is shown, posted to the handler so it
                // runs after this callback returns.
                final AudioItem item = pendingItem;
                // The task that shows the unavailable message is posted, so removeDialog runs
                // after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio477258_ShowUnavailableTask(this));
                    }
                    return;
                }

                // Get the shoutcast info of a live stream
                if (item.trackType.isLiveStream()) {
                    // Only fetch when the page differs from the last one that failed
                    if (this.isNewUrl(item.uri)) {
                        // The item is kept while the fetch runs so onSaveInstanceState can store
                        // it.
                        pendingItem = item;

                        // Create and run the necessary fetch task
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio477258_MetadataCallback(this, item));
                        // The task is stored so the wait dialog's cancel and onDestroy can stop
                        // it.
                        infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                        return;
                    }
                    // The stream is the one whose fetch failed last, so no network request is
                    // made: the dialog opens with empty info, showing only the item's title and
                    // description.
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Files and assets are read locally; pendingItem stays set until the callback
                // clears it.
                pendingItem = item;

                // Define a callback to push the fetched info into the track info fields
                final InfoListener cb = new InfoListener() {
                    /**
                     * Callback method that will be called by the completed task.
                     *
                     * @param info the metadata read from the track, or null.
                     */
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Task state is cleared first, so a cancel or save arriving after the
                        // result no longer treats the fetch as under way.
                        infoTask = null;
                        pendingItem = null;
                        // The dialog work is posted to the handler, created with the activity on
                        // the main thread, so it runs there whichever thread delivers the result.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                                    // A null result means no metadata was read. The item's own
                                    // title and description are shown and the other sections stay
                                    // empty.
                                    if (info == null) {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                    }
                                    else {
                                        // Read values win, and the item's own values fill gaps.
                                        // For example, a read title "Live Take" replaces the item
                                        // title, while an empty read description keeps the item's
                                        // description. A null album, artist or year becomes an
                                        // empty string, which hides that section.
                                        trackInfoTitle =
                                            (info.title != null && info.title.length() > 0) ?
                                                info.title :
                                                item.title;
                                        trackInfoAlbum = (info.album != null) ? info.album : "";
                                        trackInfoArtist = (info.artist != null) ? info.artist : "";
                                        trackInfoYear = (info.year != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription =
                                            (info.description != null && info.description.length() > 0) ?
                                                info.description :
                                                item.description;
                                        trackInfoScrollY = 0;
                                    }
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Create and run the necessary fetch task
                if (item.isAsset()) {
                    // Assets are opened here on the calling thread and only the descriptor goes to
                    // the task.
                    AssetInfoTask assetTask = new AssetInfoTask(cb);
                    infoTask = assetTask;
                    try {
                        // Assets live under the playlist's folder when it has one. Folder "tracks"
                        // with location "a.mp3" opens "tracks/a.mp3", while a null or empty folder
                        // opens "a.mp3". Before the playlist is back (a progress dialog restored
                        // with the screen) its folder is the one every playlist has.
                        String filename = item.uri;
                        String path = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        if (path != null && !"".equals(path)) {
                            filename = path + "/" + filename;
                        }
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor, for example when it does not exist.
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        assetTask.execute(fd);
                        return;
                    }
                    catch (IOException ex) {
                        // The same fallback as a null result: the dialog opens with the item's
                        // title and description.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read from its location by
                // FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(cb);
                infoTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
        }
    }

    /**
     * Configures the "shuffle" and "repeat" menu items before they're made visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // Check the appropriate shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // The radio entry matching the stored shuffle mode is checked: SEQUENTIAL checks
        // shuffle_mode_off and any other mode checks shuffle_mode_on.
        if (shuffleMenu != null) {
            SubMenu shuffleMenuOptions = shuffleMenu.getSubMenu();
            if (shuffleMenuOptions != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                MenuItem modeItem =
                        shuffleMenuOptions.findItem(
                            (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuOptions = repeatMenu.getSubMenu();
            if (repeatMenuOptions != null) {
                Playlist.RepeatMode rm = this.getRepeatMode();
                int menuId;
                // ONE_TRACK and ALL_TRACKS map to their own entries; OFF, and any other value,
                // checks repeat_mode_off.
                switch (rm) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenuOptions.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        // Return the results
        return result;
    }

    /**
     * Creates a context menu for a playlist item based on the capabilities
     * of the selected item and the phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id selects the action in onContextItemSelected and the item id carries the
            // row position. Group 6 is track info, groups 1 to 3 are the sound types and group 4
            // is sharing.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, checked by isPhoneCapable.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item in the {@link RecyclerView} is clicked; plays the track
     * with {@link #playTrack}.
     *
     * @param position an integer containing the track index.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, such as -1 for no position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu item is selected.  The group identifier selects the
     * action and the item identifier is the list index of the track it applies to.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position and the group id the action. Groups 11 to 19 are cache
        // and playback actions: download and play, download, cancel download, play, pause, stop,
        // reset progress and delete the cached copy.
        AudioItem item;
        // Get the audio item position
        int pos = menuItem.getItemId();
        // Menu items without a row position go to the superclass.
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(pos);
                    if (item != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog of
                        // the wait dialog reads it to start the fetch.
                        pendingItem = item;
                        showDialog(TRACK_INFO_WAIT_DIALOG);
                    }
                }
                return true;
            // Setting a sound takes up to three steps: the system write-settings grant, then the
            // storage permission, then setRingtoneFor. Each step stores the request type and row
            // so the next one can continue after a screen or prompt returns.
            case REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, pos);
                    }
                    else {
                        requestCacheStoragePermission(REQUEST_RINGTONE, pos);
                    }
                }
                return true;
            case REQUEST_NOTIFICATION:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, pos);
                    }
                    else {
                        requestCacheStoragePermission(REQUEST_NOTIFICATION, pos);
                    }
                }
                return true;
            case REQUEST_ALARM:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_ALARM, pos);
                    }
                    else {
                        requestCacheStoragePermission(REQUEST_ALARM, pos);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // An unreadable row or a missing playlist gives a toast and no share
                        // sheet. The entry is reported as handled in every case.
                        item = this.playlist.getItem(pos);
                        if (item != null) {
                            String msg = describeItem(item);
                            if (msg.length() == 0) {
                                msg = getString(
                                    R.string.listening_to,
                                    AppNames.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(pos);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (item != null &&
                        item.isCacheable() &&
                        !item.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an intent that matched an existing one would reuse that one and
                        // keep its old extras, so distinct codes keep each download's play request
                        // separate.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        final String trackTitle = item.title;
                        Intent autoPlayIntent =
                            new Intent(
                                "com.zenreVex.djsholawatremix.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra(
                            "com.zenreVex.djsholawatremix.extra.TRACK_INDEX",
                            pos);
                        autoPlayIntent.putExtra(
                            "com.zenreVex.djsholawatremix.extra.PLAYER_TYPE",
                            0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra(
                                "com.zenreVex.djsholawatremix.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                            "com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio477258_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra(
                                "com.zenreVex.djsholawatremix.extra.TITLE",
                                trackTitle);
                        }
                        // A nested PendingIntent lets the service reload the saved playlist
                        // through the manager when it has to play from it.
                        Intent loadIntent =
                            Audio477258_PlaylistManager.createLoadIntent(
                                this,
                                "Audio477258_playlist.json");
                        autoPlayIntent.putExtra(
                            "com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent =
                            PendingIntent.getService(
                                this,
                                requestCode,
                                autoPlayIntent,
                                0);
                        // Without a play intent the download is not started at all.
                        if (playIntent == null) {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the service is
                        // started with a DOWNLOAD intent that carries the same autoplay request.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(pos);
                    if (item != null &&
                        item.isCacheable() &&
                        !item.trackType.isLiveStream())
                    {
                        // This path downloads without autoplay.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(pos);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the row the same way the list click does.
                playTrack(pos);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pausing acts only on the row that is the service's current track of this same
                // playlist. Any other row leaves the player alone.
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(pos))
                {
                    // The start position is reset and playWhenReady is cleared before the pause
                    // action is sent.
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(pos))
                {
                    // Same guard as pause, but it sends the stop action.
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                if (this.audioService != null &&
                    this.playlist != null)
                {
                    boolean resetDisplay = false;
                    // For the service's current track, playback is held and seeks to 0, and the
                    // cache record's progress is reset. For any other row only the cache record is
                    // reset, which requires the bound cache service. The list redraws only when
                    // something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(pos))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(pos), 0);
                        }
                        resetDisplay = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(pos), 0);
                            resetDisplay = true;
                        }
                    }
                    if (resetDisplay) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(pos);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Called when the system settings screen started with
     * {@link #startActivityForResult} returns.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Returning from the write-settings screen: with the grant and a pending
                    // request, the storage permission step follows with the stored type and row.
                    // Without the grant, the request is dropped.
                    if (pendingWriteRequest != -1 && pendingRingtoneRequest != -1) {
                        requestCacheStoragePermission(this.pendingWriteRequest, this.pendingRingtoneRequest);
                    }
                }
                else {
                    pendingWriteRequest = -1;
                    pendingRingtoneRequest = -1;
                }
                break;
        }
        // Every result, including REQUEST_WRITE_SETTINGS, also goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles requests for Android runtime permissions.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {

        // Check for permission request results
        switch (requestCode) {
            // The request codes are the REQUEST_* types, so the granted case selects the sound
            // type. The row comes from pendingRingtoneRequest, stored before the prompt.
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRingtoneRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRingtoneRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRingtoneRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, whether granted, denied or unknown.
        pendingWriteRequest = -1;
        pendingRingtoneRequest = -1;

    }

    /**
     * onClick handler for this activity's buttons.  Sends the matching command to the
     * player service, or moves through the playlist when the service isn't playing it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so the service plays it even when
                // it held another playlist.
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                Intent playIntent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The service is asked for the playlist's current index, or 0 when there is no
                // playlist.
                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                    "com.zenreVex.djsholawatremix.extra.TRACK_INDEX",
                    trackIndex);
                playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service. Otherwise
            // only the local cursor moves and the list redraws to mark the new current row.
            if (isPlayingCurrent()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477258_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // ---- Service-related static data ----
    private final static String ACTION_AUDIO_ERROR = "com.zenreVex.djsholawatremix.broadcast.ERROR";
    private final static String EXTRA_ERROR_MESSAGE = "com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE";

    // ---- Theme setup data ----
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xdf, used until applyThemeColors sets the real accent and muted
     * colors.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // ---- Broadcast receivers and related data ----
    private String statusText;
    /**
     * Set true by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * on every pause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily. onStop and playTrack set it to null so the next setTrackTitle finds the
     * current view.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    // ---- Buttons used to start and stop the music player ----
    private ImageButton pauseButton;
    /**
     * Cached lazily like the title view; updatePlayPauseButtons shows exactly one of the two
     * buttons.
     */
    private ImageButton playButton;

    // ---- Blinks the current time while playback is paused ----
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the label alternates. The first tick after creation
            // hides it, because blinkVisible starts as false.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * State of the blink: the value applied on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences sp = getPrefs();
        // The stored name defaults to OFF, and valueOf either returns a constant or throws. The
        // fallbacks below therefore run only when getPrefs yields null: first the playlist's mode,
        // then the service's, then OFF.
        rm = (sp != null) ?
            Playlist.RepeatMode.valueOf(
                sp.getString(
                    Audio477258.PLAYLIST_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name())) :
            null;
        if (rm == null) {
            rm = (playlist != null) ? playlist.repeatMode :
                (audioService != null) ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }
        return rm;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences sp = getPrefs();
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default and final fallback.
        sm = (sp != null) ?
            Playlist.ShuffleMode.valueOf(
                sp.getString(
                    Audio477258.PLAYLIST_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
        if (sm == null) {
            sm = (playlist != null) ? playlist.shuffleMode :
                (audioService != null) ? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }

    /**
     * Updates the seekbar, the time labels, the track title and the play/pause buttons
     * to the state of the player service, and starts the position update timer while
     * playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state, shown when there is no service or the service holds another playlist:
            // controls are disabled and zeroed, the title shows no_track, blinking stops and the
            // list redraws.
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no status is shown or the
                    // status is no_track, so an error or status message is not overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        time = TimeFormatter.format(elapsed);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown, and the total label then shows 0:00.
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls from the
                        // updater and receivers also land here and must not seek.
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlayingCurrent()) {
                                // The label follows the thumb even when the service plays another
                                // playlist, but the seek only happens for this one.
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the indicator for the shuffle mode.
     *
     * @param shuffle the {@link Playlist.ShuffleMode} to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL shows the plain icon in the muted color, and SHUFFLE tints the current
            // icon with the accent color.
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the icon and indicator for the repeat mode.
     *
     * @param repeat the {@link Playlist.RepeatMode} to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the plain icon muted, ONE_TRACK the repeat-one icon in accent, and
            // ALL_TRACKS the plain icon in accent. The final color filter of each branch is the
            // one that stays.
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the stored modes, not from the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Colors the music controls.  A color of -1 takes the color from the toolbar theme.
     *
     * @param color the color for the active controls, or -1.
     */
    private void applyThemeColors(int color) {
        // A color of -1 means the toolbar theme's text color, when the theme attribute exists;
        // otherwise accentColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        // The inactive color is a muted version of the accent under the toolbar theme, or equals
        // the accent when there is no such theme.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the active mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Sets the playlist shuffle mode to the specified value and displays the specified
     * toast when the mode is changed successfully.
     *
     * @param mode a {@link Playlist.ShuffleMode} value indicating the new mode.
     * @param toastText a String containing the text of the toast to show (or null or
     *                  an empty string if no toast).
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local playlist is reshuffled every time SHUFFLE is chosen, even when it was
                // shuffled already.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both fields refer to the same object, which onServiceConnected
                // arranges for the same playlist, this avoids shuffling it twice.
                boolean diffList = (this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (diffList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode sees the new mode at once.
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(Audio477258.PLAYLIST_SHUFFLE_MODE, mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the playlist repeat mode to the specified value and displays the specified
     * toast when the mode is changed successfully.
     *
     * @param mode a {@link Playlist.RepeatMode} value indicating the new mode.
     * @param toastText a String containing the text of the toast to show (or null or
     *                  an empty string if no toast).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service gets the mode first, then the local playlist, the indicator and the
            // stored preference.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(Audio477258.PLAYLIST_REPEAT_MODE, mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the status text shown in the track title label.
     *
     * @param title the text to show.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState can still
        // store the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the onscreen label that indicates the current position of the track
     * that is currently playing.
     *
     * @param time a String object that contains preformatted time text.
     */
    private void setCurrentTime(String time) {
        // Looked up once and then cached for later updates.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the onscreen label that shows the length of the current track.
     *
     * @param time a String object that contains preformatted time text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stops the blink timer and makes the current time label visible again.
     */
    private void hideTimeLabel() {
        // Stops the paused-state blinking and leaves the label visible; nothing happens until the
        // label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // TitleBlinker runs the toggling runnable defined with blinkTimer.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resets progress and the current time label, looking the seek bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the play/pause buttons to the correct appearance when playback state
     * changes.
     *
     * @param isPlaying if true (and this playlist is playing), the pause button is
     *                  shown and the play button hidden; otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the caller says playing and the service holds this
        // playlist. For example, playback of another playlist keeps the play button here.
        boolean playing = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioService} and updates the controls when the
     * service changes the state of the audio player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called when the player service sends a broadcast.
         *
         * @param context the application context.
         * @param intent an {@link Intent} representing the broadcast that was sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist, so its progress
            // and titles never appear in this activity.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.STATE");
                // The state extra carries the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(state);
                switch (value) {
                    // Playing refreshes the whole bar, which also restarts the updater, and stops
                    // blinking.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        break;
                    case Paused:
                        // Paused keeps the position and makes the time label blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTimeLabel();
                        // Stopped clears any status message, but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Clear any status message
                        }
                        break;
                    // Preparing already shows the pause button and a zeroed position while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The playing track shown in the list depends on the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenreVex.djsholawatremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT");
                // An empty text means nothing is playing, shown as no_track. A new text that
                // arrives after a stop is blanked when a status message is showing, matching the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED".equals(action) &&
                Audio477258.ACTION_AUDIO_ERROR.equals(action))
            {
                // A null message leaves the current title unchanged.
                String text = intent.getStringExtra(Audio477258.EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenreVex.djsholawatremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from {@link Audio477258_PlaylistManager} when a playlist has
     * been loaded, expanded or saved, or when that failed, and updates the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from {@link Audio477258_PlaylistManager}.
         *
         * @param context an application {@link Context} object.
         * @param intent the broadcast {@link Intent}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the old playlist is still the
                // one compared with the service's playlist.
                final boolean sync =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                // The manager holds the loaded playlist in a static slot. The stored modes are
                // applied to it because the loaded file may carry older ones.
                final Playlist pl = Audio477258_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Hands the new playlist to the service, keeping its current track, and then
                    // redraws the list and indicators.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is handed back to the manager to be saved again.
                    savePlaylist();
                    // When the service had no playlist or had the old version of this one, it is
                    // given the new object and restarts from position 0.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                        isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, whether missing or too old, so it is rebuilt by
                // expansion.
                expandPlaylist();
            }
            else if ("com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the extra save and control refresh; the
                // expansion itself was asked to save.
                final boolean sync =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio477258_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if (!"com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus constant; only an expansion error needs the
                // refresh progress hidden.
                String code =
                    intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Task that brings the cache state of the tracks in line with the files in device
     * storage and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio477258 activity;
        CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles each track's cache record with the files on disk, with the network rules
            // from NetworkUtils and with the player's state. It returns true when any record
            // changed, so onPostExecute redraws the list.
            Playlist current = activity.playlist;
            boolean refreshRequested = false;
            if (current != null && activity.audioCacheService != null) {
                // Both rules are read once per run, before the loop.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a player service the loop also corrects playback states; without one, only
                // file presence is checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist there is no current item, and isCurrent is
                    // only acted on together with samePlaylist.
                    AudioItem currentItem =
                        (samePlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled on every iteration, so onStop's cancel ends it
                    // at the next track.
                    for (int i = 0; i < length && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Tracks without a cache record only take part in the current-track
                            // update below.
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                // A flagged record keeps its flag only while caching is allowed
                                // and its file exists; otherwise the flag is cleared.
                                if (ci.pinned) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        refreshRequested = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED record is flagged when its file is
                                    // present and caching allowed, and otherwise falls back to
                                    // NONE. The list refreshes in both cases.
                                    if (cacheAllowed && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequested = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are started again when downloading is allowed,
                                // for cacheable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist ||
                                        !isCurrent))
                                {
                                    // A record still marked PLAYING or STREAMING that is no longer
                                    // the service's current track, or belongs to another playlist,
                                    // becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    refreshRequested = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other player state the
                            // record is left unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService acs;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    acs = activity.audioCacheService;
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    acs = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                acs.setItemStatus(key, state);
                                refreshRequested = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run. A flagged record with its file
                    // present and an unflagged record not DOWNLOADED are skipped without a
                    // refresh.
                    int l = activity.playlist.size();
                    for (int i = 0; i < l && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                if (ci.pinned) {
                                    if (cacheAllowed && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshRequested = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return refreshRequested;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object o) {
            // The cast holds because doInBackground always returns the boolean above.
            Boolean result = (Boolean) o;

            // Refresh the adapter so that it reflects the current cache state of the items
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connects to the {@link AudioService} service when the activity is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when the connection to the player service is established.  Updates
         * controls to reflect the current player status.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the bar shows its real state, and a paused track of
            // this playlist blinks.
            updateControls();
            if (audioService != null &&
                isPlayingCurrent() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service without tracks takes this playlist without starting playback.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else {
                    // For the same playlist the activity adopts the service's instance and points
                    // the adapter at it, so both share one current index and shuffle order. A
                    // service that plays another playlist is left untouched.
                    boolean samePlaylist = playlist.isSamePlaylist(pl);
                    if (samePlaylist) {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                // The intent's track wins over autoPlayPending; each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn again now that a service is available as a fallback source
            // of modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Handles the case in which the player service is stopped without our
         * assistance.
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. serviceStarting stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Like the player binding, the binder exposes the cache service through serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the file "audio_cache.dat" and calls mergeAndDelete with
            // this activity's own file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio477258_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears audioCacheApi along with the bound flag.
            audioCacheApi = null;
        }
    };

    /**
     * Determines whether the player service is playing this activity's playlist.
     *
     * @return true if the service's playlist is this activity's playlist, false if not.
     */
    private boolean isPlayingCurrent() {
        // Tests whether the service holds the same playlist, not whether anything plays: a paused
        // or stopped service with this playlist still counts.
        return this.audioService != null &&
            this.playlist != null &&
            playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Hands the playlist to the player service, keeping the service's current track
     * selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist change) {
        // Without a service or a playlist to hand over, nothing changes.
        if (audioService != null && change != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepareMerge();
                // A service playlist identical to the activity's field needs no index repair; it
                // only gets the player state copied and the new object.
                if (!audioPlaylist.isIdentical(playlist)) {
                    // A service that plays another playlist keeps it, and the new one is not
                    // handed over.
                    if (!audioPlaylist.isSamePlaylist(change)) {
                        return;
                    }
                    // The service's own index is used only while it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by its location. For example, an index of -1 with the
                    // current item at row 5 of the new list selects row 5.
                    int src = audioPlaylist.getCurrentIndex();
                    if (src == -1 || !AudioItem.same(audioPlaylist.getItem(src), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            src = change.indexOf(currentItem);
                            if (src == -1) {
                                src = change.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            src = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new list leaves its current
                    // index as it was.
                    if (change.isValidIndex(src)) {
                        change.setCurrentIndex(src);
                    }
                }
                // The new playlist takes over the player state, which savePlaybackState stores
                // later.
                change.playerState = audioService.getState();
            }
            // The service always ends with the new object and restarts from position 0.
            audioService.setPlaylist(change);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the scroll position of the list and the player state of the playlist.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example in an empty list, and row 0 is stored
        // instead.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }

        // getPreferences keeps these values in a file private to this activity, separate from the
        // mode preferences of getPrefs. refreshAdapter reads "listIndex" back.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.SAVE",
                null,
                this,
                Audio477258_PlaylistManager.class);
        intent.putExtra(
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME",
            "Audio477258_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // this static slot, set before the service starts.
        Audio477258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of a saved playlist that may be used.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent(
                "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.LOAD",
                null,
                this,
                Audio477258_PlaylistManager.class);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477258_playlist.json");
        // The manager ignores a saved file older than this age; onCreate passes 0 after a
        // recreation with a dialog open or a fetch pending.
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks whether the specified URL differs from the last one for which fetching
     * metadata failed.
     *
     * @param url a String containing the URL of the stream.
     *
     * @return true if the specified URL is different, false if not.
     */
    private boolean isNewUrl(String url) {
        // A null location counts as not new, so a live stream without a location opens the dialog
        // with empty info. For example, with lastBadUrl at location A, location A gives false and
        // location B gives true.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks the file at the path
     * the cache service builds.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Empty info, recognised by identity with ShoutcastInfo.empty(), shows only the item's
        // title and description.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A song title is placed under the stream name after a blank line, for example "Radio"
            // + newline + newline + "Song".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // The block lists, one per line, whether the stream is online (online not 0), the
            // current and unique listeners, the peak, the maximum and the bitrate.
            sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newline);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Track-only sections are cleared so values from an earlier track do not remain.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the wait dialog with the track info dialog for a live stream.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task state is cleared at once; the dialog swap is posted so it runs on the main thread
        // after the current callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, final int rowIndex) {
        // Type and row are stored before the prompt so onActivityResult can continue after the
        // settings screen returns.
        pendingWriteRequest = requestCode;
        pendingRingtoneRequest = rowIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel, an unknown button or dismissing the dialog drops the pending
                    // request. OK opens the system write-settings page for this package, and its
                    // return arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingWriteRequest = -1;
                            pendingRingtoneRequest = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            return;
                        default:
                            pendingWriteRequest = -1;
                            pendingRingtoneRequest = -1;
                            return;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingWriteRequest = -1;
                pendingRingtoneRequest = -1;
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    /**
     * Shows a dialog with the specified message and OK and Cancel buttons.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before Android M the permission is part of the manifest and counts as granted; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
                true :
                Settings.System.canWrite(this);
    }

    /**
     * Checks whether the device has telephony.
     */
    private boolean isPhoneCapable() {
        // A device with no telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules
        // the ringtone out.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestCacheStoragePermission(final int requestCode, final int rowIndex) {
        // Stored so the prompt's listener and onRequestPermissionsResult know the type and row.
        pendingWriteRequest = requestCode;
        pendingRingtoneRequest = rowIndex;

        // Ask for the storage permission if we don't have it yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the user denied before, a rationale dialog comes first and OK starts the real
            // request. Otherwise the request starts directly. Either way the answer arrives in
            // onRequestPermissionsResult under the REQUEST_* code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingWriteRequest = -1;
                                    pendingRingtoneRequest = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio477258.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingWriteRequest);
                                    return;
                                default:
                                    pendingWriteRequest = -1;
                                    pendingRingtoneRequest = -1;
                                    return;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteRequest = -1;
                        pendingRingtoneRequest = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }
        // The permission is already held, so the sound is set at once for the requested type.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtoneFor(rowIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneFor(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneFor(rowIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared because the request has completed without a prompt.
        pendingWriteRequest = -1;
        pendingRingtoneRequest = -1;
    }

    /**
     * Shows a {@link Toast} with the specified text if the text is not null or
     * empty.
     *
     * @param toastText a String containing the text to display in a {@link Toast}.
     */
    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * App-wide named file that holds the shuffle and repeat modes under PLAYLIST_SHUFFLE_MODE and
     * PLAYLIST_REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the {@link SetRingtoneService} to set the specified row item in the current
     * playlist as a ringtone, notification or alarm sound.
     *
     * @param rowIndex
     * @param ringtoneType
     */
    private void setRingtoneFor(final int rowIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, and telephony for the ringtone type. The first one that fails shows its toast
        // and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                Audio477258.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid row leaves the item null and ends in the could-not-get-item toast.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                item = playlist.getItem(rowIndex);
            }
        }
        else {
            Toast.makeText(
                Audio477258.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(
                Audio477258.this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // Display a message and exit if this is a live stream
        if (item.trackType.isLiveStream()) {
            Toast.makeText(
                Audio477258.this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on a device without telephony
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                Audio477258.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder for asset paths, and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Plays the track at the specified position in the {@link Playlist}.
     *
     * @param index an int value containing the position of the track that should
     *              be played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, a valid item or a service, nothing
        // is sent.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null ||
            audioService == null)
        {
            return;
        }

        // The service gets this playlist with playWhenReady cleared and position 0 before the PLAY
        // command names the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayWhenReady(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", index);

        startService(intent);
        // Forces setTrackTitle to look the title view up again.
        this.trackTitleView = null;
        // When the service is not bound yet, it is bound with the same intent and
        // onServiceConnected refreshes the controls; otherwise they are refreshed here.
        if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateControls();
        }
    }

    /**
     * Shows the progress indicator of the refresh item, or remembers to show it once
     * the options menu exists.
     */
    private void showRefreshItem() {
        // With a menu the progress view shows at once and the flag is cleared. Without one, the
        // flag makes onCreateOptionsMenu show it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
            return;
        }
        refreshInProgress = true;
    }

    /**
     * Hides the progress item in the options menu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            // The flag is cleared even when there is no menu, so no stale progress appears later.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio477258_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the id, load mode, stored modes
        // and class name; the expansion fills it from the resource arrays named in the intent.
        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
        px.playlistId = "Audio477258/playlist_907910_417767_477258";
        px.loadMode = Playlist.LoadMode.AUTOMATIC;
        px.shuffleMode = this.getShuffleMode();
        px.repeatMode = this.getRepeatMode();
        px.id = getClass().getName();
        Audio477258_PlaylistManager.setCurrentPlaylist(px.build());
        intent.putExtra(
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio477258_track_files);
        intent.putExtra(
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio477258_track_titles);
        intent.putExtra(
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio477258_track_descriptions);
        intent.putExtra(
            "com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio477258_track_types);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477258_playlist.json");
        // The expanded playlist is saved to the same JSON file that startPlaylistLoad reads.
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
        this.showRefreshItem();
    }

    /**
     * Makes sure that the adapter of the {@link #recyclerView} exists and shows the
     * current playlist, restores the scroll position and starts a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its context and both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio477258));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by savePlaybackState, or 0 when none was stored.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Auto-play waits until both the playlist and the service exist; onServiceConnected covers
        // the other order.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(pl);
                // Starts only when the service is stopped, or paused on another playlist, so a
                // track of this playlist that plays or is paused is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when it was not played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(pl);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gets the name of the analytics event for this activity type.
     *
     * @return String containing the name of the event.
     */
    private static String getEventName() {
        // The result is the lower-cased type name with "_event" appended: "audio_event".
        final String typeName = "Audio";
        String eventName = typeName.toLowerCase();
        eventName += "_" + "event";
        return eventName;
    }

    // ---- Preference keys ----
    private final static String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE".
     */
    private final static String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String SHARED_PREFS_NAME = "com.zenreVex.djsholawatremix.AudioActivity";

    /**
     * The result always passes through the listening_to format, even when no item text was found.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                // Optional parts follow the title in parentheses, in the order album, artist,
                // year, separated by commas. For example, title "Song" with artist "Band" and no
                // album or year gives "Song (Band)".
                if (useAlbum || useArtist || useYear) {
                    msg = trackTitle + " (";
                    if (useAlbum) {
                        msg += album;
                        if (useArtist) {
                            msg += ", " + artist;
                        }
                        if (useYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (useArtist) {
                        msg += artist;
                        if (useYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (useYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                else {
                    msg = trackTitle;
                }
                // A shareable item has its location appended after a space.
                if (item.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                // Without a title the location alone is used, and only when it is non-empty.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        // Maps the three RingtoneManager types to their labels; any other type throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelId);
    }
}

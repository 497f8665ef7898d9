package com.zenreVex.djsholawatremix;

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
import android.text.format.DateUtils;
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

import com.zenreVex.djsholawatremix.CacheItem.CacheState;
import com.zenreVex.djsholawatremix.Playlist.AdvanceReason;
import com.zenreVex.djsholawatremix.Playlist.PlaylistExpander;
import com.zenreVex.djsholawatremix.Playlist.LoadMode;
import com.zenreVex.djsholawatremix.Playlist.RepeatMode;
import com.zenreVex.djsholawatremix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the Audio477255 tracks and controls their playback.
 */
public class Audio477255 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    // App-specific
    private int toolbarColor;

    // Audio services
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder and cleared in onDestroy; nearly every playback
     * path checks it for null first, so commands issued before the bind completes are simply
     * dropped.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a stop/start cycle registers it exactly once again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending
     * start-service intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all receivers here use local broadcasts, so they only hear intents
     * sent within this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog between the fetch that fills them and
     * onPrepareDialog, which copies them into the views; onSaveInstanceState writes them to the
     * bundle so a recreated activity shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Set when the info context item is chosen, cleared when
     * a result or failure is shown or the progress dialog is cancelled, and saved in the bundle so
     * the fetch restarts when the progress dialog is restored after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Read by isNewUrl to skip a stream whose metadata query failed before; declared volatile so a
     * write from any thread is visible to the UI thread that reads it.
     */
    volatile String lastBadUrl;

    // Playlist expander
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and the service are present starts track 0;
     * onServiceConnected and refreshPlaylistView clear it after acting, and onCreate resets it.
     */
    private boolean needsReload;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // View
    protected RecyclerView playlistView;
    /**
     * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    // Options menu
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh progress should be shown once the refresh menu
     * item is available.
     */
    private boolean refreshVisible;

    /**
     * Whether or not the Refresh option menu item should be shown.
     */
    private boolean refreshNeeded;

    // ShowingTrackInfoDialog
    boolean showingTrackInfo;

    // Playback controls
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi playbackBinding;
    /**
     * Looked up again on every refreshPlaybackUi and nulled in onStop; progressUpdater and the
     * position broadcast do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached on first use by setTrackTitle. playTrack and onStop null it, and refreshPlaybackUi
     * treats a null view as a sign that the title must be rewritten from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index returned by AppNames.getNameIndex, filled in onCreate while still -1; the share paths
     * pass it to AppNames.getAppName for their fallback text.
     */
    int listeningIconId = -1;
    /**
     * Request code (one of the PERMISSION_REQUEST constants) and playlist row index of the sound
     * action waiting on permissions; both are -1 when nothing is pending. They outlive the
     * settings screen and the permission dialog so the result handlers know which sound type and
     * which track to apply.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    // Constants
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes are both the argument to requestPermissions and the switch keys in
     * requestStoragePermission and onRequestPermissionsResult, each selecting a RingtoneManager
     * sound type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult picks the permission
     * chain back up when it returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Made the cache service's current data file as soon as the cache connection is established.
     */
    private static final String CACHE_DB_FILENAME = "audio_cache.dat";

    // Configuration flags
    private int accentColor = -536870913;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls and
     * onToolbarSwatchReady calls again with the swatch text color.
     */
    private int secondaryColor = -536870913;
    /**
     * bindRequested goes true when bindService is called and serviceBound only once the connection
     * arrives; onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read when building the row context menu, handling its items and building
     * the options menu; all are on here.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * If true, the next time the blinker runs, it will turn the current time
     * TextView on.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from the info fetch
     * callbacks run on that thread where dialogs and fields are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on every (re)connection. It unwraps the service, redraws the controls, then
        // reconciles playlists: when the service holds a non-empty list that is the same playlist
        // as ours, ours is replaced by the service's object so current index and state match what
        // is playing; when the service has none, ours is handed over. A different list in the
        // service is left untouched.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track on this list is shown by blinking the current time label.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing a list over here resets the service's start position and clears
                        // its play-when-ready flag; explicit playback only starts through
                        // playTrack below.
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // The adapter is pointed at the adopted list so rows reflect the service's
                        // current index and state.
                        PlaylistAdapter adapter = ((PlaylistAdapter) Audio477255.this.playlistView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // An explicit auto-play request from the launching intent wins over needsReload;
                // both flags are cleared so refreshPlaylistView does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Modes come from preferences first, so the indicators show the stored choice even
            // when the service's list carries another.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; bindRequested stays true, so onStart will not bind
            // again until onStop has unbound, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cache data file is named first, then mergeAndDelete is given the per-activity
            // file name so its entries join the shared file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_DB_FILENAME);
            audioCacheService.mergeAndDelete("Audio477255_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Also drops playbackBinding when the cache service goes away.
            cacheBound = false;
            playbackBinding = null;
        }
    };

    // Toggles the current time view while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(() -> {
        // Each tick flips the label: starting from titleBlinkOn false, the first tick hides it and
        // sets the flag, the second shows it and clears the flag, and so on until stopTitleBlink
        // makes it visible for good.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * Refreshes seek bar and time label from the service, then reschedules itself one second later
     * only while the service reports playing, so it dies out on pause or stop and is restarted by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) return;

            int position = audioService.getPosition();
            // A position of -1 means the service has none to report; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Posting on the seek bar runs the next tick on the UI thread.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for a row item. With a title, present extras follow in parentheses:
     * title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; album "B" and year
     * "1999" without artist give "Song (B, 1999)". A shareable item gets its uri appended after a
     * space. Without a title the uri alone is used, and an empty uri leaves the text empty before
     * it is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                result = name;

                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request, then asks for external storage write permission. If it is
     * already granted the sound is applied at once and the pending state cleared; otherwise the
     * answer arrives later in onRequestPermissionsResult, which reads the pending row index. When
     * the platform wants a rationale, a confirm dialog is shown first and only its OK button makes
     * the request.
     */
    private void requestStoragePermission(final int requestType, final int menuItemId) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionType = menuItemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still equals
                                // requestType here; cancel and negative paths clear the pending
                                // state so a stale row index is never applied.
                                ActivityCompat.requestPermissions(Audio477255.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type directly.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.action.LOAD", null,
                this, Audio477255_PlaylistManager.class);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477255_playlist.json");

        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Shows stream metadata for a live item. The fetch state is cleared at once, and the dialog
     * work is posted to the UI handler. With real info the title gains the current song after two
     * line separators, for example "Radio X" then a blank line then "Live Song", and a status
     * block lists online state, current and unique listeners, peak, maximum and bitrate; artist,
     * album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    // An info that is the ShoutcastInfo.empty() instance, compared by reference,
                    // is handled like null: only the playlist title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcast = status + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog, then
                    // onPrepareDialog copies the fields set above into its views on each show.
                    showDialog(TRACK_INFO_DIALOG);
                }

            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; any other mode resets
     * the drawable and tints it with the muted secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling both when
     * turned on, then updates the indicator, stores the mode and shows the message if any.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // && binds tighter than ||, so this reads (playlist present and service order
                // differs) or no playlist. When the service holds the same object as playlist,
                // which onServiceConnected arranges, the shuffle just done leaves the orders equal
                // and the list is not shuffled twice.
                if (playlist != null && !servicePlaylist.hasSameOrder(playlist) || playlist == null) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored. getShuffleMode parses it with valueOf, so renaming a
                // ShuffleMode constant makes previously stored values throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode read already sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, told apart by accent versus secondary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode in the service through its setter and in the activity's list directly, then
     * mirrors it to the indicator and stores it under REPEAT_MODE, where getRepeatMode reads it
     * back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates and displays a dialog with an "OK" and "Cancel" button
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handlers,
                                   DialogInterface.OnCancelListener cancelHandler) {

        // One click listener serves both buttons and tells them apart by the which argument; back
        // or outside taps go to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handlers)
                .setNegativeButton(android.R.string.cancel, handlers)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Playing only counts when the service plays this
     * activity's list, so a track from another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or while the cache service is unbound; otherwise checks the
     * file at the path the cache service gives. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * A null url counts as not new, so a live item without a uri shows empty stream info instead
     * of starting a query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user, then opens the system write-settings screen for this package. The return
     * lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues to the storage
     * permission, so the full chain is context menu, write settings, storage permission,
     * setAsSound.
     */
    private void requestWriteSettingsPermission(final int requestType, final int menuItemId) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionType = menuItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Adopts the new playlist in the service, keeping the service's current track when it is in both lists
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the activity's playlist field already is newPlaylist, so the identity
        // test below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // An identical list needs no index mapping; only the player state is copied below.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Lists that are not the same playlist leave the service untouched,
                        // including its list.
                        return;
                    }

                    // The service's own index is trusted only while its item matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri, giving -1 when absent.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index missing from the new list leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state so rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is made once with empty text and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch color of -1 means none: the accent then comes from the text color of the toolbar
     * theme when that attribute is set, else stays as it was. The secondary color defaults to the
     * accent and becomes the theme's muted variant of it when a toolbar theme exists. Main
     * controls and time labels get the accent, the shuffle and repeat indicators the secondary
     * color.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                accentColor = toolbarSwatchColor;
            }
        } else {
            accentColor = toolbarSwatchColor;
        }

        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * contextItem is the playlist row index. Refuses with a toast when external storage is not
     * mounted, the row is invalid, the item is a live stream, or a ringtone is asked for on a
     * device without phone service; otherwise SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int contextItem, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(contextItem)) {
                item = playlist.getItem(contextItem);
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM", item);

                    String folder = playlist.folder;
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item there and the service is known,
     * hands the list to the service and sends a play intent with the row index. Without a bind the
     * connection callback refreshes the controls; with one they are refreshed at once. Without a
     * service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulling the cached view makes refreshPlaybackUi rewrite the title from the service
            // for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                // The play intent doubles as the bind intent.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the permission paths are accepted; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing; it is saved in the bundle and compared
        // against no_track to decide when the title may be replaced.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both hide the refresh progress shown at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio477255_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.playlistId = "Audio477255/playlist_907910_417767_477255";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The template carrying id and modes is handed over through the manager's static slot,
        // which must be filled before the EXPAND intent is started.
        Audio477255_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra(
                "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio477255_track_files);
        intent.putExtra(
                "com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio477255_track_titles);
        intent.putExtra(
                "com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477255_track_descriptions);
        intent.putExtra(
                "com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477255_track_types);

        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477255_playlist.json");
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * saved by savePlaylistState (0 when none). Finally it consumes a pending auto-play or reload
     * request once both a list and the service exist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio477255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from the named file used for
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play fires when the service is stopped, or when it is paused on a different
            // list. Without a bound service the request is kept for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads stopped, or paused on a different list. A service paused on this same list
                // is left as it is; the request is still cleared so it does not fire later.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsReload = false;
            } else if (needsReload) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat modes; any activity in the app opening this name
     * shares it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenreVex.djsholawatremix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win, defaulting to OFF when nothing is stored, so the fallbacks below only run
     * when no preferences object is returned. valueOf throws if the stored text names no
     * RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(prefsRepeatMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first with SEQUENTIAL as default, then the
     * playlist, the service, and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsShuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(prefsShuffleMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the list's player state and its current index in this
     * activity's preferences. With no fully visible row, for example an empty list, the position
     * saved is 0. Runs on pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Guards most UI updates, so playback of another list does not drive this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) write-settings access is granted at install, so only newer versions need
     * the settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the service is missing or reports any phone type other than NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        } else {
            // Shown later, once the options menu has created the refresh item
            refreshVisible = true;
        }
    }

    /**
     * Collapses the progress view and cancels any deferred request, so onCreateOptionsMenu will
     * not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }

    /**
     * Re-finds the seek bar, then shows one of two states; nothing happens when the layout has no
     * seek bar. While the service plays this list the bar is enabled, sized to the duration,
     * positioned, timed and wired for seeking, and the once-a-second updater starts if playing.
     * Otherwise the controls reset to an idle state with the no_track title and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text yet, or the
                    // no_track placeholder, so text from a recent broadcast survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second updater, which stopped rescheduling itself
                        // when playback paused.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Progress set by code, such as the updater, arrives with fromUser false
                        // and is ignored, so only user drags send seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when no seek is sent because another
                            // list is playing.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                // Returning here keeps the idle reset below for the other case.
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // The rows are redrawn so none still shows a playing state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot, which must happen before the
     * SAVE intent starts; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.action.SAVE", null,
                this, Audio477255_PlaylistManager.class);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477255_playlist.json");
        Audio477255_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // The label is made visible after stopping so a blink caught mid-cycle does not leave it
        // hidden; without a label view nothing is stopped.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as -1, start nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row index, which onContextItemSelected decodes. Nothing is added
     * for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs phone service as well as the option flag.
            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" key is passed to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with access now granted and a request still pending,
     * the chain continues to the storage permission; without access the pending state is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and plays its current row; pause and stop send the
     * matching actions. Previous and next go to the service only when it plays this list;
     * otherwise they just move the current row of our list and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // With no playlist, row 0 is requested.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Moving locally leaves the service's track untouched; the highlighted row is what
            // play will start.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item id -1 marks items not built by this screen's row menu and goes to super. Otherwise the
     * group id picks the action and the item id is the row index. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu; 11 to 19 cover cache download and playback controls. Unknown groups
     * go to super; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        switch (type) {
            case 1:
                if (ringtoneOptionEnabled) {
                    // With write access already allowed, only the storage permission remains;
                    // otherwise the write-settings screen comes first.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareOptionEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            // Fallback share text built from the app name.
                            if (shareText.length() == 0) {
                                String listeningName = AppNames.getAppName(this, listeningIconId);
                                shareText = getString(R.string.listening_to, listeningName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        break;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingAudioItem = audioItem;
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingAudioItem.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The play intent is
            // wrapped in a PendingIntent with a fresh IdGenerator request code, since
            // PendingIntents with equal intents and the same code would be treated as one. It also
            // carries a load intent for the saved playlist file. The cache service is called
            // directly when bound, otherwise reached by a DOWNLOAD intent with the autoplay
            // extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {

                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477255_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio477255_PlaylistManager.createLoadIntent(this, "Audio477255_playlist.json");
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returning true consumes the menu item even though nothing started.
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, with autoplay off in the intent fallback.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(uri);
                        } else {
                            Intent downloadIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets a track's progress. For the current playing track the service seeks to 0 and
            // the cache's stored progress resets; for any other row only the stored progress
            // resets, which needs the bound cache service. Rows are redrawn when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean callNotifyDataSetChanged = false;
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        callNotifyDataSetChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        callNotifyDataSetChanged = true;
                    }

                    if (callNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound or by a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires buttons and list, restores saved state and reads the
     * auto-play extra, then chooses the playlist source. If the manager is not already loading, an
     * expandable playlist is loaded from its saved file (the answer comes by broadcast) and a
     * fixed one is built from resources at once. If the manager is busy, this instance waits for
     * its broadcast and shows progress when it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio477255_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of the stub's.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (listeningIconId == -1) {
            listeningIconId = AppNames.getNameIndex(this);
        }

        boolean skipRefresh = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog shown or a fetch pending at save time marks skipRefresh, and loadPlaylist
            // then gets 0 instead of one day as its maximum age.
            skipRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                skipRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        needsReload = false;

        // A load started by an earlier instance, for example before rotation, is not started
        // again; its result reaches the receivers registered in onStart.
        if (!Audio477255_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio477255_track_types,
                    R.array.Audio477255_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day.
                loadPlaylist(!showingTrackInfo && !skipRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.playlistId = "Audio477255/playlist_907910_417767_477255";
                builder = builder.fromResources(this,
                        R.array.Audio477255_track_files, R.array.Audio477255_track_titles,
                        R.array.Audio477255_track_descriptions, R.array.Audio477255_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the bundle, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio477255_track_types,
                        R.array.Audio477255_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio477255_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            this.lastRotation = disp.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady repeats this with real colors.
        applyToolbarColors(-1);
    }

    /**
     * Each dialog is built once and then reused by the activity until removeDialog drops it. The
     * info dialog inflates trackInfoView for onPrepareDialog to fill, and both ways of closing it
     * clear showingTrackInfo so it is not restored after recreation. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar when enabled. The refresh item is kept only
     * when refreshNeeded, that is for an expandable playlist, and progress deferred by
     * showRefreshProgress is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not post a dialog for a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * found tracks whether this screen handled the item; items left unhandled go to super. The
     * shuffle items set found to false, so super sees them as well. Repeat items need a playlist.
     * Share prefers the service's now-playing text plus a shareable uri, then the current row's
     * text, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                found = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                found = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    found = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String listeningName = AppNames.getAppName(this, listeningIconId);
                    shareText = getString(R.string.listening_to, listeningName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            default:
                found = false;
                break;
        }

        if (!found) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and list state whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called on every showDialog, including a dialog restored after recreation. For the info
     * dialog it fills title, artist, album, year, stream status and description, hiding heading,
     * divider and text of each empty section. For the progress dialog it starts the fetch for
     * pendingAudioItem, so a restored progress dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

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
                } else {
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
                } else {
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
                } else {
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
                } else {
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text is laid out, so the
                            // saved offset is not clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live items go to the metadata task, assets to AssetInfoTask with a file descriptor,
            // anything else to FileInfoTask with the uri; each reports through a callback that
            // posts the result to the UI handler.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose url failed before gets empty info at once instead of a new
                    // query.
                    if (isNewUrl(item.uri)) {
                        pendingAudioItem = item;

                        // The failing URL is remembered in lastBadUrl, which survives
                        // recreation via the bundle, so that stream is not queried again.
                        MetadataFetchTask.Callback streamListener = new Audio477255_MetadataCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                this.pendingAudioItem = item;
                InfoListener listener = new InfoListener() {

                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        // No tags, or none could be read: the playlist data alone is shown.
                        if (info == null) {
                            onTaskFailed();
                            return;
                        }

                        currentTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                    trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = (info.description != null && info.description.length() > 0) ? info.description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                    // Shows the dialog with playlist data only.
                    private void onTaskFailed() {
                        currentTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;

                    try {
                        String assetName = item.uri;

                        // Asset names are relative to the playlist folder when one is set, for
                        // example folder "f" and uri "a.mp3" give "f/a.mp3". Before the playlist
                        // is back (a progress dialog restored with the screen) its folder is the
                        // one every playlist has.
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        if (folder != null && !("".equals(folder))) {
                            assetName = folder + "/" + assetName;
                        }

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then shows playlist data only.
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        task.execute(afd);

                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(listener);
                    currentTask = task;
                    task.execute(item.uri);
                }
            } else if (handler != null) {
                // No pending item, for example after it was cleared, posts the unavailable
                // runnable instead of fetching.
                handler.post(new Audio477255_ShowUnavailableTask(this));
            }
        }
    }

    /**
     * Checks the radio item of the current shuffle and repeat modes each time the menu opens, so
     * it follows changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingPermissionType holds the row index here. A denied or empty result applies nothing,
     * and the pending state is cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: a manager status of EXPANDED expands again
        // and SAVED reloads with the one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio477255_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the activity state in the Bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshVisible);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the audio service when no bind is outstanding, registers the
     * three local receivers and refreshes the controls. The bind completes asynchronously in
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.START", null, this, AudioService.class);
            // The player type sent is 0.
            bindIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving.
        if (playlistExpandable && !Audio477255_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is released
        // too. Unbinding clears both flags, so the next onStart binds again.
        if (bindRequested) {
            // A bind still waiting or already disconnected is released too, and clearing both
            // flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Colors the music controls with the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout toolbarRow = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarRow != null) {
                toolbarRow.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout
     */
    @Override
    protected void setContentView() {
        // audio_main must hold the ids looked up in onCreate, at least recycler and
        // music_controls, or the list setup fails.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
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
     * Handles the playlist manager's answers. LOADED and EXPANDED both replace the list, keep the
     * stored modes, sync the service and redraw; LOADED also saves the list and refreshes the
     * controls, EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced. It is false without a service,
                // true when the service has no list or the same playlist as the old one, and false
                // when it plays another list.
                boolean playerAndScrollerMatch = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio477255_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded list carries.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playerAndScrollerMatch) {
                        // True here implies the service is present, so it receives the new list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

                return;
            } else if ("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerAndScrollerMatch = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio477255_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerAndScrollerMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
                return;
            } else if (!"com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenreVex.djsholawatremix.Audio477255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Ignores everything unless the service plays this activity's list. STATE_CHANGED updates
     * buttons, blinking, seek bar and title for each state and then redraws the rows;
     * POSITION_CHANGED moves seek bar and label; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.STATE");

                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        // A full refresh sets duration and restarts the progress updater for the
                        // new play.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Blanks the title after a stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenreVex.djsholawatremix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a title is shown,
                // new text blanks it instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if (!"com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenreVex.djsholawatremix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * activity must be set before execute. The background pass reconciles each playlist item's
     * cache entry with the two NetworkUtils checks and with whether its file still exists, queues
     * downloads, and marks the current track's play state; it returns true when any entry changed,
     * and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio477255 activity;

        /**
         * Brings the cache states of the playlist items up to date on a
         * background thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isCacheAllowed();
                boolean mobileAvailable = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When the service plays another list, the placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = playlistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry loses its flag when caching is not allowed or its
                                // file is gone; a DOWNLOADED one gains the flag when both hold, or
                                // falls back to NONE. Either case counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries start downloading when the download check passes
                                // and the item is cacheable and not live.
                                if (mobileAvailable && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING
                                        || state == CacheState.STREAMING)
                                        && (!playlistPlaying || !isSameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistPlaying && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pin and download state are reconciled; continue skips
                    // the change flag when nothing was touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }

            return refreshNeeded;
        }

        /**
         * Runs in the UI thread.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the background operation is complete.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground, unboxed in the test below.
            Boolean refreshNeeded = (Boolean) result;

            if (!isCancelled()) {
                if (refreshNeeded && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}

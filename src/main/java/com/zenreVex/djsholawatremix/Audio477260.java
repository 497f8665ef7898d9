/*
 * Runs one audio playlist screen: a list of tracks plus a bar of playback controls that drive a
 * bound AudioService. onCreate builds the Playlist straight from resource arrays, or asks
 * Audio477260_PlaylistManager to load or expand it, and PlaylistManagerReceiver later installs the
 * result into the adapter and the service. onStart binds the service and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. AudioServiceReceiver then keeps the
 * seek bar, title and buttons in step with the service. Row context menus set ringtones through a
 * permission chain, fetch track info through progress dialog 3 and result dialog 2, and start
 * cache downloads, while shuffle and repeat modes persist in shared preferences.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio477260
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Binding is asynchronous,
     * so almost every use is null-checked and the controls show the no-track state until it
     * arrives.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads this activity's fields directly.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Track info dialog state. onSaveInstanceState writes it to the bundle and onCreate reads it
     * back, so dialog 2 can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch for this item is running behind progress dialog 3. It is
     * saved under GettingTrackInfo, and onCreate treats a restored value as a track info request.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the Shoutcast metadata query. Declared
     * volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources must go through the playlist manager. It decides whether
     * onStop saves the playlist, whether onRestart reloads it, and it survives recreation in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 if the
     * service is free, and then clears the flag.
     */
    private boolean autoRefreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh action while the menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item at all; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet. onCreate fills it from AppNames.getNameIndex, and both share
     * paths pass it to AppNames.getAppName for their fallback text.
     */
    int defaultColorIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position, kept across the
     * permission dialog, the system settings screen and the permission callback. -1 means nothing
     * is pending, and the flow resets both to -1 when it finishes or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType repeatPlayerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Colour for active icons and text. It starts at a fixed ARGB value and is replaced by
     * applyToolbarColors from onCreate and onToolbarSwatchReady.
     */
    private int shuffleColor = -536870913;
    /**
     * Muted colour for off-state indicators (sequential shuffle, repeat off). applyToolbarColors
     * derives it from shuffleColor.
     */
    private int repeatColor = -536870913;
    /**
     * serviceBinding turns true when bindService is called and serviceBound only once
     * onServiceConnected runs. onStart checks both to avoid a second bind, and onStop unbinds
     * whenever serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action. They are checked both
     * when the menu is built and again when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed; dialog work that must run on the main loop is
     * posted here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Adopts or hands over the playlist when the audio service connects, then applies any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; the null checks that follow cover
            // serviceRef.get() returning null.
            Audio477260.this.service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio477260.this.serviceBound = true;
            Audio477260.this.bindPlaybackControls();
            if (Audio477260.this.service != null && Audio477260.this.isPlayingCurrentPlaylist()
                    && Audio477260.this.service.getState() == AudioService.PlaybackState.Paused) {
                Audio477260.this.blinkCurrentTime();
            }
            // Only with both sides present does the connection reconcile playlists; otherwise it
            // just refreshes the controls and indicators.
            if (Audio477260.this.playlist != null && Audio477260.this.service != null)
            {
                Playlist servicePlaylist = Audio477260.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already plays this same list, so the activity adopts the
                    // service's instance and the adapter shows it, and both share one current
                    // index and order. A different non-empty list in the service is left alone.
                    if (Audio477260.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Audio477260.this.playlist = servicePlaylist;
                        // Each handover resets the service's start offset and play-when-ready
                        // flag, as playTrack and onClick do.
                        Audio477260.this.service.startPosition = 0;
                        Audio477260.this.service.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio477260.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no list or an empty one, so it receives the activity's list.
                    Audio477260.this.service.setPlaylist(Audio477260.this.playlist);
                    Audio477260.this.service.startPosition = 0;
                    Audio477260.this.service.setPlayWhenReady(false);
                }
                // An explicit auto-play track wins over autoRefreshPending. Both are cleared after
                // one attempt, so reconnecting does not replay them.
                if (Audio477260.this.autoPlayTrack >= 0)
                {
                    Audio477260.this.playTrack(Audio477260.this.autoPlayTrack);
                    Audio477260.this.autoPlayTrack = -1;
                    Audio477260.this.autoRefreshPending = false;
                }
                else if (Audio477260.this.autoRefreshPending)
                {
                    Audio477260.this.playTrack(0);
                    Audio477260.this.autoRefreshPending = false;
                }
            }
            Audio477260.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio477260.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes audio_cache.dat the current file, then
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio477260.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio477260.this.cacheBound = true;
            Audio477260.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio477260.this.cacheService.mergeAndDelete("Audio477260_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The load task reference is dropped together with the cache service.
            Audio477260.this.cacheBound = false;
            Audio477260.this.playlistLoadTask = null;
        }
    };
    // Toggles the current time label while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio477260.this.currentTimeView != null)
            {
                // titleVisible flips after every tick, so ticks alternate between VISIBLE and
                // INVISIBLE.
                if (Audio477260.this.titleVisible) {
                    Audio477260.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio477260.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio477260.this.titleVisible = !Audio477260.this.titleVisible;
            }
        }
    });
    /**
     * Moves the seek bar once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio477260.this.service != null && Audio477260.this.seekBar != null)
            {
                int position = Audio477260.this.service.getPosition();
                // -1 means the service has no position; the bar still receives -1 but the label
                // shows 0:00.
                if (position != -1)
                {
                    Audio477260.this.seekBar.setProgress(position);
                    Audio477260.this.setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    Audio477260.this.seekBar.setProgress(position);
                    Audio477260.this.setCurrentTime("0:00");
                }
                if (Audio477260.this.service.isPlaying()) {
                    Audio477260.this.seekBar.postDelayed(Audio477260.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "listening to …" for one item. A non-empty title is followed by its
     * non-empty artist, album and year in parentheses, joined by ", ". For example "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". A shareable item then gets a space and
     * its uri appended, and an item with no title uses its uri alone.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of artist, album or year present, the title stays bare, without
                // parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // No artist and no album: only the year goes inside, e.g. "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else
                    {
                        // No artist but an album: "Song (B)", or "Song (B, 1999)" with a year.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item "Song" with uri "u" gives "Song u". The title is never empty at
                // this point, so the space is always added.
                label = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the label is the uri, or stays empty when there is no uri
                // either; getString still wraps it below.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Step two of the ringtone flow, reached once WRITE_SETTINGS is available. The pending fields
     * are stored first because the dialog listeners and onRequestPermissionsResult read them
     * later. If storage access is granted the action runs at once, e.g. code 2 at position 5 calls
     * setAsRingtone(5, TYPE_NOTIFICATION). Otherwise the system asks, with an explanation dialog
     * first when Android says one is due.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog applies only when the system flags that a rationale should be
            // shown; otherwise the request goes straight out below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // One listener serves both buttons, so any other value is Cancel.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Requests with the stored code, so onRequestPermissionsResult can map
                            // it back to a ringtone type and use pendingRequestArg as the
                            // position.
                            ActivityCompat.requestPermissions(Audio477260.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio477260.this.pendingRequestCode);
                            return;
                        }
                        Audio477260.this.pendingRequestCode = -1;
                        Audio477260.this.pendingRequestArg = -1;
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio477260.this.pendingRequestCode = -1;
                        Audio477260.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        // onRequestPermissionsResult repeats this mapping and must stay in step.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, allowing it to be at most
     * maxAge milliseconds old. onCreate passes 0 when a track info dialog is showing or pending
     * and one day otherwise, and onRestart passes one day. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.action.LOAD", null, this, Audio477260_PlaylistManager.class);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477260_playlist.json");
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from the playlist item and optional Shoutcast data. With data, the
     * title gains the current song after a blank line, and the Shoutcast section lists status,
     * listener counts, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance, or null,
        // counts as no data.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the playlist title alone, without the blank-line suffix.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for Shoutcast results. It drops the pending fetch state at once, then posts the
     * dialog switch to handler so it runs on the main loop whatever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.pendingTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes progress dialog 3, then shows dialog 2, whose onPrepareDialog reads
                    // the fields filled here; the scroll position restarts at the top.
                    Audio477260.this.removeDialog(3);
                    Audio477260.this.fillTrackInfo(item, info);
                    Audio477260.this.trackInfoScrollY = 0;
                    Audio477260.this.showingTrackInfo = true;
                    Audio477260.this.showDialog(2);
                    Audio477260.this.isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the plain icon in the muted colour and SHUFFLE gets the active colour. Any
     * other mode is drawn muted and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.repeatColor;
                    break;
                case SHUFFLE:
                    color = this.shuffleColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be separate
     * objects, then updates the indicator, saves the mode and toasts the message. The service's
     * list is shuffled only when there is no activity list or hasSameOrder is false for the two.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is saved by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
        // valueOf, so renaming enum constants would break stored values.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon muted, ONE_TRACK the repeat-one icon in the active colour, and
     * ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.repeatColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.shuffleColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.shuffleColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the activity's list, redraws the indicator, saves the enum
     * name under REPEAT_MODE with a synchronous commit, and toasts a non-empty message. Menu
     * callers pass null, so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.service != null) {
            this.service.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the cancel listener
     * covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks that the file
     * at the cache service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadUrl, so a null lastBadUrl lets every live
     * stream be queried.
     */
    private boolean isTrackInfoChanged(String uri)
    {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * Step one of the ringtone flow on Android 6 and later. After the explanation, OK opens the
     * system screen that grants this package WRITE_SETTINGS, with request code 50, and
     * onActivityResult resumes from there. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // The package: data uri makes the settings screen open on this app's own
                    // entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.zenreVex.djsholawatremix"));
                    Audio477260.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio477260.this.pendingRequestCode = -1;
                Audio477260.this.pendingRequestArg = -1;
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio477260.this.pendingRequestCode = -1;
                Audio477260.this.pendingRequestArg = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (this.service != null && newPlaylist != null)
        {
            // A service with no list simply receives the new one below, with nothing carried over.
            Playlist current = this.service.getPlaylist();
            if (current != null)
            {
                // Called before any comparison between the old and new lists.
                Playlist.prepareMerge();
                // When the service holds the activity's current list object, the new list is set
                // as is and only the player state is copied.
                if (!current.isIdentical(this.playlist))
                {
                    // A service busy with a different playlist is left untouched, and the new list
                    // is not handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. For example, if the
                    // service plays uri X, which was index 3 before and is index 5 after the
                    // reload, the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // reports as current.
                    if (index == -1 || !AudioItem.same(current.getItem(index), this.service.getCurrentItem()))
                    {
                        AudioItem item = this.service.getCurrentItem();
                        if (item != null)
                        {
                            // Looks the item up first as a whole, then by uri alone, so an entry
                            // whose other fields changed on reload is still found; -1 leaves the
                            // new list's index alone.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, which savePlaylistState
                // later stores.
                newPlaylist.playerState = this.service.getState();
            }
            // Replaces the service's list and resets its start offset to 0.
            this.service.setPlaylist(newPlaylist);
            this.service.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme; with no toolbar theme, shuffleColor
     * keeps its previous value. Active controls get shuffleColor, while the two mode indicators
     * start in the muted repeatColor until their update methods recolour them.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.shuffleColor = color;
            }
        }
        else
        {
            this.shuffleColor = color;
        }
        // Without a toolbar theme the muted colour equals the active one, so the off states are
        // not told apart by colour.
        this.repeatColor = this.shuffleColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.repeatColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, themeRes), this.shuffleColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.shuffleColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.shuffleColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.shuffleColor);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. Checks run in order: external storage
     * mounted, playlist present, position valid, not a live stream, and for ringtones a phone
     * radio present. Each failure shows a long toast and stops. The work itself goes to
     * SetRingtoneService together with the playlist folder.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than these three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder used to resolve it and
                    // the RingtoneManager type; it replies with a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index. The activity's list moves its current index even when nothing can
     * play; playback begins only when the adapter has an item there and the service exists.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // A null adapter, an index without an item or an unbound service stops here after the
        // current index has moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.service != null)
        {
            this.service.setPlaylist(this.playlist);
            this.service.startPosition = 0;
            this.service.setPlayWhenReady(false);
            // The play intent names the service's own play action and class, with the index as
            // TRACK_INDEX.
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // When not bound yet, binds with the same intent.
            // onServiceConnected then calls bindPlaybackControls.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a display name; only ringtone, notification and alarm are
     * accepted.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * several checks compare it with the no_track string.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. The playlist id
     * and current modes are staged as the manager's current playlist, then an EXPAND request names
     * the four resource arrays and the file to save to. The refresh action shows progress until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477260_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio477260/playlist_907910_417767_477260";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager takes the staged playlist from this static slot, so it is set before the
        // service is started.
        Audio477260_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477260_track_files);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477260_track_titles);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477260_track_descriptions);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477260_track_types);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477260_playlist.json");
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu has not been created yet, this only sets refreshPending.
        showRefreshMenu();
    }

    /**
     * Shows this.playlist in the list and scrolls back to the saved row. With a service present,
     * it may then auto-start a track: autoPlayTrack if set, else track 0 when autoRefreshPending
     * is set. It starts only when the service is stopped, or paused on another playlist. For
     * example, a service paused on this same list plays nothing, but autoPlayTrack is still
     * cleared.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio477260));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from this activity's own preferences (getPreferences), written by
        // savePlaylistState; 0 when never saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.service != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                // With neither auto-play request pending, nothing is cleared or started.
                if (!this.autoRefreshPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoRefreshPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.zenreVex.djsholawatremix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only when the
     * preferences object is null. valueOf throws IllegalArgumentException on a stored name that
     * matches no enum constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null)
        {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.service != null) {
                return this.service.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null)
        {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.service != null) {
                return this.service.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, into
     * this activity's preferences; nothing is saved when there is no layout manager.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // -1 (no row fully visible, e.g. an empty list) is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist());
    }

    /**
     * WRITE_SETTINGS must be granted through system settings only on API 23 and later; older
     * versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE means
     * there is no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, refreshPending records the
     * request and onCreateOptionsMenu replays it.
     */
    private void showRefreshMenu()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        }
        else
        {
            this.refreshPending = true;
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and resets the time label.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action if the item exists, and always clears any pending request.
     */
    private void hideRefreshMenu()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up afresh each time because
     * onStop clears it. When the service is on this playlist it shows that track; otherwise the
     * bar falls back to a disabled no-track state.
     */
    private void bindPlaybackControls()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // Enabled branch: max is the track duration, progress and labels come from the
            // service, and the once-a-second updater is scheduled while playing.
            if (this.service != null && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack())
                {
                    this.seekBar.setMax(this.service.getDuration());
                    // The title is taken from the service only when nothing better is shown: no
                    // view yet, no text, or the no-track placeholder.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.service.getNowPlayingText());
                    }
                    int position = this.service.getPosition();
                    String text;
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = this.service.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call, so only the newest one is active.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service; progress set by code arrives with
                        // fromUser false and is ignored.
                        if (fromUser && Audio477260.this.service != null)
                        {
                            if (Audio477260.this.isPlayingCurrentPlaylist()) {
                                Audio477260.this.service.seekTo(progress);
                            }
                            Audio477260.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.service.isPlaying());
                return;
            }
            // Disabled branch: zeros, the no-track title and a steady time label, then the rows
            // redraw so no row looks active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stages this.playlist as the manager's current playlist and asks the manager to write it to
     * the playlist file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.action.SAVE", null, this, Audio477260_PlaylistManager.class);
        intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477260_playlist.json");
        Audio477260_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts the blinker that toggles the time label; used when playback is paused.
     */
    private void blinkCurrentTime()
    {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time label visible; it does nothing until the label has
     * been looked up.
     */
    private void startTitleBlink()
    {
        if (this.titleBlinker != null && this.currentTimeView != null)
        {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the saved preferences, not the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, with the group id naming the action and the item id carrying
     * the row position; onContextItemSelected decodes both. For example, the alarm entry on row 4
     * has group 3 and id 4. Track info needs a non-null item, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio477260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. If
     * the app can now write settings and a request is pending, the flow moves on to the storage
     * permission; otherwise the pending request is dropped. All results still reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the two mode indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (this.service != null)
            {
                // Play hands the activity's list to the service and starts at its current index (0
                // with no list), with PLAYER_TYPE 0.
                this.service.setPlaylist(this.playlist);
                this.service.startPosition = 0;
                Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                intent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.service != null) {
                startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.service != null) {
                startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this list, prev and next go to the service; otherwise only
            // the activity's current index moves and the rows redraw, with no playback.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(this.service.getPrevAction(), null, this, this.service.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
            switch (getRepeatMode())
            {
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

    /**
     * Handles row context menu picks. The group id chooses the action and the item id is the row
     * position, as onCreateItemContextMenu encodes them. Every group handled here returns true,
     * even when nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 marks an item without a row position, which goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: storing the item and showing progress dialog 3 makes onPrepareDialog start
        // the fetch.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null)
                {
                    this.pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Groups 1 to 3 need WRITE_SETTINGS first, then the storage permission. The group
            // number doubles as the request code.
            case 1:
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                return true;
            // Share sends a text/plain SEND intent with the track label, falling back to a
            // listening-to line with the app name when the label is empty.
            case 4:
                if (this.shareMenuEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String label = buildTrackLabel(selected);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getAppName(this, this.defaultColorIndex)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download then play: builds a PLAY intent for AudioService carrying the track index,
            // playlist id, manager action prefix, optional title and a PendingIntent that reloads
            // the playlist file. It wraps the intent in a PendingIntent that fires when the
            // download ends. Cacheable, non-stream tracks only.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
                    {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct
                        // from earlier ones, which Android would otherwise reuse for an equal
                        // intent and code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX", Audio477260_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio477260_PlaylistManager.createLoadIntent(this, "Audio477260_playlist.json");
                        playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent goes
                            // to AudioCacheService.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(selected.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            eventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only, with no playback afterwards; same eligibility as group 11.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel works only with a bound cache service.
            case 13:
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null)
                    {
                        this.cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                eventAction();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the row is the service's current track on this same
            // list; each also resets the start offset and play-when-ready flag first.
            case 16:
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.service.startPosition = 0;
                    this.service.setPlayWhenReady(false);
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                return true;
            case 17:
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.service.startPosition = 0;
                    this.service.setPlayWhenReady(false);
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                return true;
            // Rewind: the current row seeks the service to 0 and resets its stored progress. Any
            // other row only resets stored progress, which needs a bound cache service. The rows
            // redraw only when something changed.
            case 18:
                if (this.service != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.service.startPosition = 0;
                        this.service.setPlayWhenReady(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls, restores saved state and obtains the playlist, either built here from
     * resources or requested from the playlist manager. Finally it sets the volume stream, loads
     * an ad, records the display rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio477260_activity_title);
        // The control bar is inflated from a stub; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once per instance; -1 means not looked up yet.
        if (this.defaultColorIndex == -1) {
            this.defaultColorIndex = AppNames.getNameIndex(this);
        }
        boolean trackInfoRequested;
        // Restores the dialog and menu state written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null)
        {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed still counts as a track
            // info request.
            if (this.pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoRequested = false;
        }
        // AutoPlayTrack lets the launching intent pick a track to play once the service connects.
        Intent intent = getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoRefreshPending = false;
        // When the manager is idle, expandable resources are loaded from the saved file, and plain
        // resources are built straight into a playlist here. When it is busy, its broadcast will
        // deliver the playlist.
        if (!Audio477260_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477260_track_types, R.array.Audio477260_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Loading with 0 while track info is showing or requested; otherwise a saved file
                // up to one day old is accepted.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Builds the playlist directly from the four resource arrays, with the saved
                // shuffle and repeat modes, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio477260/playlist_907910_417767_477260";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio477260_track_files,
                        R.array.Audio477260_track_titles, R.array.Audio477260_track_descriptions, R.array.Audio477260_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start computes expandability here; a recreated activity keeps the value
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477260_track_types, R.array.Audio477260_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress shows the refresh action's progress.
            if (Audio477260_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 uses theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the fetch progress. Both are managed dialogs, so
     * onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Audio477260.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio477260.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
            {
                // Indeterminate progress while a fetch runs; cancelling it cancels the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio477260.this.pendingTask != null)
                        {
                            // cancel(true) interrupts the task, and clearing both pending fields
                            // stops onSaveInstanceState from restoring the fetch.
                            Audio477260.this.pendingTask.cancel(true);
                            Audio477260.this.pendingTask = null;
                            Audio477260.this.pendingTrackInfoItem = null;
                            Audio477260.this.removeDialog(3);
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
     * Keeps the share item as an always-visible action when enabled. The refresh item is kept only
     * when needRefreshAction is set, and a refresh requested before the menu existed is replayed
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshMenu();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The last argument goes to the AndromoActivity overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into its layout after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch with interruption and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.service = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow items. Unhandled items, including the shuffle entries after
     * they apply their mode, go on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a loaded playlist; without one they pass to super unchanged.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text. For example, text "X" with a shareable
            // uri "u" gives listening_to("X") followed by " u".
            case R.id.share:
            {
                String text = "";
                // A placeholder now-playing text (empty or no_track) is skipped, but a shareable
                // uri is still added.
                if (this.service != null && this.service.hasTrack())
                {
                    String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // With no active service track, the playlist's current item is labelled
                    // instead.
                    text = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the listening-to line with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getAppName(this, this.defaultColorIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries apply the mode silently, then still reach super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem, choosing a metadata, asset or file task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // An empty title shows the track_has_no_title string.
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section (artist, album, year, Shoutcast, description) shows its
                // heading, divider and text only when the value is non-empty; otherwise all three
                // are GONE.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll position, because it is
                        // the one long enough to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so it runs after the current
                            // layout work.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio477260.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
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
        }
        else if (id == 3)
        {
            // With no item, the else branch at the end reports that no info is available.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams get Shoutcast data through MetadataFetchTask; its callback is
                // expected to call showTrackInfo.
                if (item.trackType.isLiveStream())
                {
                    // Live streams query Shoutcast metadata unless the uri equals lastBadUrl; in
                    // that case the dialog shows only the playlist fields.
                    if (isTrackInfoChanged(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio477260_MetadataCallback(this, item));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Tagged files are read by AssetInfoTask for bundled assets and by FileInfoTask
                // otherwise; both report through tagListener.
                this.pendingTrackInfoItem = item;
                InfoListener tagListener = new InfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        Audio477260.this.pendingTask = null;
                        Audio477260.this.pendingTrackInfoItem = null;
                        Audio477260.this.removeDialog(3);
                        // Tag values win over playlist values. A missing or empty tag title falls
                        // back to the playlist title, and null tag fields show as hidden sections.
                        Audio477260.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Audio477260.this.trackInfoAlbum = info != null ? info.album : "";
                        Audio477260.this.trackInfoArtist = info != null ? info.artist : "";
                        Audio477260.this.trackInfoYear = info != null ? info.year : "";
                        Audio477260.this.trackInfoShoutcast = "";
                        Audio477260.this.trackInfoDescription = item.description;
                        Audio477260.this.trackInfoScrollY = 0;
                        Audio477260.this.showingTrackInfo = true;
                        Audio477260.this.showDialog(2);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        // Before the playlist is back (a progress dialog restored with the screen)
                        // its folder is the one every playlist has.
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                        // An empty folder leaves the bare uri; for example folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still gets the dialog, filled from
                        // playlist fields only.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio477260.this.removeDialog(3);
                                    Audio477260.this.fillTrackInfo(item, null);
                                    Audio477260.this.trackInfoScrollY = 0;
                                    Audio477260.this.showingTrackInfo = true;
                                    Audio477260.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items pass their uri to FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(tagListener);
                this.pendingTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed on a later main-loop turn
            // rather than during its own preparation, and the user is told there is no info.
            if (this.handler != null) {
                this.handler.post(new Audio477260_ShowUnavailableTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown; repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request from requestStoragePermission. A grant for codes 1
     * to 3 sets the matching sound on the position saved in pendingRequestArg, and a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including ones handed to super.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * On return to a stopped screen with expandable resources: an expanded but unsaved list is
     * expanded again, and a saved one is reloaded if at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio477260_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise no key is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saved under its own key so a progress request made before the menu existed survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and registers three receivers with the in-process
     * LocalBroadcastManager: service state, ringtone results and playlist manager results. It then
     * draws the controls, which show the no-track state until the bind completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.repeatPlayerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
        // if needed.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zenreVex.djsholawatremix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every start registers it once.
        if (this.serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.djsholawatremix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so onServiceConnected redraws again later.
        bindPlaybackControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, the service is unbound and receivers are removed.
     * View references are dropped so the next bind looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is busy, so two writes of the same file are not queued.
        if (this.playlistExpandable && !Audio477260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null)
        {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (this.serviceBinding)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour; the control bar then keeps its current background.
        if (backgroundColor != -1)
        {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        // textColor -1 falls back to the toolbar theme's text colour.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenreVex.djsholawatremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded lists become this screen's playlist,
     * with saved modes applied and the service reconciled. A missing saved file triggers a fresh
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Decided before this.playlist is replaced, so it compares the service's list with the
            // old activity list.
            boolean attachToService = true;
            if ("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (Audio477260.this.service == null || Audio477260.this.service.getPlaylist() != null
                        && !Audio477260.this.service.getPlaylist().isSamePlaylist(Audio477260.this.playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap, so the saved preferences override whatever the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = Audio477260.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio477260.this.getShuffleMode();
                Playlist loaded = Audio477260_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    Audio477260.this.playlist = loaded;
                    Audio477260.this.playlist.repeatMode = repeatMode;
                    Audio477260.this.playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist may already hand the list to the service; the attach
                    // step below repeats that only when attachToService allows it.
                    Audio477260.this.mergeServicePlaylist(Audio477260.this.playlist);
                    Audio477260.this.refreshPlaylistAdapter();
                    Audio477260.this.updateModeIndicators();
                    // Writes the loaded list back to the playlist file.
                    Audio477260.this.savePlaylist();
                    if (attachToService)
                    {
                        Audio477260.this.service.setPlaylist(Audio477260.this.playlist);
                        Audio477260.this.service.startPosition = 0;
                    }
                    Audio477260.this.bindPlaybackControls();
                    if (Audio477260.this.service != null && Audio477260.this.isPlayingCurrentPlaylist()
                            && Audio477260.this.service.getState() == AudioService.PlaybackState.Paused) {
                        Audio477260.this.blinkCurrentTime();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from resources and arrives later as
            // PLAYLIST_EXPANDED.
            if ("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio477260.this.expandPlaylist();
                return;
            }
            // Same as the loaded case, except there is no save here (the expand request asked the
            // manager to save) and no control redraw, and the refresh progress ends.
            if ("com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Audio477260.this.service == null || Audio477260.this.service.getPlaylist() != null
                        && !Audio477260.this.service.getPlaylist().isSamePlaylist(Audio477260.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio477260.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio477260.this.getShuffleMode();
                Playlist expanded = Audio477260_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    Audio477260.this.playlist = expanded;
                    Audio477260.this.playlist.repeatMode = repeatMode;
                    Audio477260.this.playlist.shuffleMode = shuffleMode;
                    Audio477260.this.mergeServicePlaylist(Audio477260.this.playlist);
                    Audio477260.this.refreshPlaylistAdapter();
                    Audio477260.this.updateModeIndicators();
                    if (attachToService)
                    {
                        Audio477260.this.service.setPlaylist(Audio477260.this.playlist);
                        Audio477260.this.service.startPosition = 0;
                    }
                }
                Audio477260.this.hideRefreshMenu();
                return;
            }
            // ERROR broadcasts carry a PlaylistStatus name in the STATUS extra; only
            // ERROR_EXPANDING causes a visible change.
            if (!"com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenreVex.djsholawatremix.Audio477260.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio477260.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives service broadcasts. It ignores them all unless the service holds this screen's
     * playlist, so playback of another list leaves the bar untouched.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio477260.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.STATE");
                // The STATE extra is a PlaybackState name; valueOf throws on null or an unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button with a zeroed position.
                    case Preparing:
                        if (Audio477260.this.service != null) {
                            Audio477260.this.setTrackTitle(Audio477260.this.service.getNowPlayingText());
                        }
                        Audio477260.this.updatePlayPauseButtons(true);
                        Audio477260.this.startTitleBlink();
                        if (Audio477260.this.seekBar != null) {
                            Audio477260.this.seekBar.setProgress(0);
                        }
                        Audio477260.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        Audio477260.this.resetSeekBar();
                        Audio477260.this.updatePlayPauseButtons(false);
                        Audio477260.this.startTitleBlink();
                        if (Audio477260.this.statusText != null
                                && !Audio477260.this.statusText.equals(Audio477260.this.getString(R.string.no_track))) {
                            Audio477260.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service, which also restarts the
                    // once-a-second updater.
                    case Playing:
                        Audio477260.this.bindPlaybackControls();
                        Audio477260.this.updatePlayPauseButtons(true);
                        Audio477260.this.startTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        Audio477260.this.updatePlayPauseButtons(false);
                        Audio477260.this.blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the active row's look follows playback.
                RecyclerView.Adapter adapter = Audio477260.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio477260.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.zenreVex.djsholawatremix.extra.SEEK_POSITION", 0);
                    Audio477260.this.seekBar.setProgress(position);
                    Audio477260.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes the no-track string. Non-empty text is blanked while the service
            // is stopped and the title shows something other than no_track.
            if ("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (Audio477260.this.service != null && Audio477260.this.service.getState() == AudioService.PlaybackState.Stopped
                            && Audio477260.this.statusText != null
                            && !Audio477260.this.statusText.equals(Audio477260.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else
                {
                    text = Audio477260.this.getString(R.string.no_track);
                }
                Audio477260.this.setTrackTitle(text);
                return;
            }
            // ERROR shows the service's message in the title line; TRACK_CHANGED needs no action.
            if (!"com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenreVex.djsholawatremix.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio477260.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads its playlist, services and helpers from
         * another thread.
         */
        Audio477260 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Returns true when any cache entry was changed, so onPostExecute knows to redraw the
            // rows.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null)
            {
                // storageReady gates the pin checks below; downloadsAllowed gates starting queued
                // downloads.
                boolean storageReady = NetworkUtils.isCacheAllowed();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.service != null)
                {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.service.getPlaylist());
                    // When the service plays another list, items are matched against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.service.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean isCurrentItem = trackItem.matches(currentItem);
                        // Only items the cache already knows get their entry fixed; the
                        // current-item update below runs for any item.
                        if (this.activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone, or whose storage is not ready, is
                            // unpinned.
                            if (cacheItem.pinned)
                            {
                                if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED entry is pinned when its file exists,
                                // else reset to NONE; for example a deleted file turns the entry
                                // into NONE and sets changed.
                                if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state branches use the value read into cacheItem above.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued cacheable, non-stream track starts downloading when
                            // downloads are allowed; this does not set changed.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(trackItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING mark left on an item that is not the
                                // service's current one becomes STOPPED.
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item takes STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves it as is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (this.activity.service.isPlaying())
                            {
                                this.activity.cacheService.setItemStatus(uri, this.activity.service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (this.activity.service.isPaused())
                            {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and file checks run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (this.activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // A pinned entry with its file present is left alone and does
                                    // not count as a change.
                                    continue;
                                }
                                this.activity.cacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any other known entry that reached here counts as changed.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only for a run that was not cancelled and changed something, and only while the
         * list exists.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows one screen's list of audio tracks with play, pause, previous, next, shuffle, repeat and a
 * seek bar, and drives a bound playback service through startService intents. The list is built
 * directly from resource arrays, or, when it can be expanded, a playlist manager service loads or
 * rebuilds it and replies by local broadcast while handing the list over through a static slot
 * (setManagerPlaylist and getManagerPlaylist). The activity's own playlist can differ from the
 * service's playlist; isPlayingPlaylist compares the two, and player broadcasts are ignored while
 * another list plays. onStart binds the service and registers the receivers, and onStop reverses
 * both. Shuffle and repeat modes persist in a named preferences file and override whatever a
 * loaded list carries. Context-menu actions cover track info, sharing, downloads and setting a
 * track as a system sound after the needed permissions are granted.
 */
package com.zenreVex.djsholawatremix;

import android.Manifest;
import android.app.Dialog;
import android.app.IntentService;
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.zenreVex.djsholawatremix.AudioService.PlaybackState;
import com.zenreVex.djsholawatremix.Playlist.AdvanceReason;
import com.zenreVex.djsholawatremix.Playlist.LoadMode;
import com.zenreVex.djsholawatremix.Playlist.RepeatMode;
import com.zenreVex.djsholawatremix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio477262 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Prefixes the playlist file, the legacy cache file and the playlist id, so these names differ
	 * per screen; for example the playlist file becomes "Audio477262_playlist.json".
	 */
	private static final String SYMBOLIC_NAME = "Audio477262";
	private static final String PLAYLIST_FILE_NAME = SYMBOLIC_NAME + "_playlist.json";
	/**
	 * Per-screen cache file from an older layout; when the cache service connects it is merged
	 * into CACHE_FILE_NAME and deleted.
	 */
	private static final String CACHE_LEGACY_FILE_NAME = SYMBOLIC_NAME + "_cache.dat";
	/**
	 * Cache index file that every screen shares, selected in cacheConnection before the legacy
	 * file is merged.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

 	/**
 	 * Given to builder.playlistId both when the list is built from resources in onCreate and when
 	 * an empty list is built for expansion.
 	 */
 	private static final String PLAYLIST_ID = SYMBOLIC_NAME + "/" + "playlist_907910_417767_477262";

	/**
	 * Named preferences file that holds the shuffle and repeat modes; the scroll index and player
	 * state go to getPreferences, which is private to this activity class.
	 */
	private static final String APP_PREFERENCES_NAME = "com.zenreVex.djsholawatremix.AudioActivity";

	/**
	 * Key for the first fully visible row, written in savePlaybackState and read back in
	 * refreshList to restore the scroll position.
	 */
	private static final String PLAYLIST_INDEX = "listIndex";
	/**
	 * Key for the playlist's player state name, written by savePlaybackState next to
	 * CURRENT_TRACK.
	 */
	private static final String PLAYER_STATE = "playerState";
	/**
	 * Key for the ShuffleMode name in the app preferences, written by setShuffleMode and read by
	 * getSavedShuffleMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Key for the RepeatMode name in the app preferences, written by setRepeatMode and read by
	 * getSavedRepeatMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Key for the playlist's current index, written only when a playlist exists.
	 */
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve both as the permission request code and as the soundType that
	 * requestSoundPermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the maximum age of the saved
	 * playlist file in loadPlaylist.
	 */
	private static final long MAX_OFFLINE_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Sentinel shared by applyThemeColors (no seed colour, so the toolbar theme decides) and
	 * onToolbarSwatchReady (no swatch, so the background is left alone).
	 */
	private static final int NO_COLOR = -1;

	// Saved instance state keys.
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_BEING_FETCHED = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Instance-state key for progressActive, so refresh progress requested before the menu existed
	 * survives recreation.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	/**
	 * Instance-state key for refreshNeeded, which decides whether onCreateOptionsMenu keeps the
	 * refresh item.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Instance-state key for playlistExpandable, restored so onStop and onRestart keep treating
	 * the list as managed.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids carry the action in a context-menu item, while item ids carry the row position;
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are dispatched in onContextItemSelected like the others; each one first
	 * looks the row up again by its position.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_IMMEDIATELY = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TO_BEGINNING = 18;
	private static final int MENU_GROUP_DELETE_LOCAL_FILE = 19;

	// Audio service actions, extras and broadcasts.
	private static final String ACTION_AUDIO_START = "com.zenreVex.djsholawatremix.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.zenreVex.djsholawatremix.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.zenreVex.djsholawatremix.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.zenreVex.djsholawatremix.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.zenreVex.djsholawatremix.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.zenreVex.djsholawatremix.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT";
	/**
	 * State extra of BROADCAST_STATE_CHANGED; it must hold a PlaybackState constant name, because
	 * AudioServiceReceiver parses it with valueOf.
	 */
	private static final String EXTRA_STATE = "com.zenreVex.djsholawatremix.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.zenreVex.djsholawatremix.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE";
	/**
	 * Local broadcasts from the playback service, all handled by AudioServiceReceiver once
	 * registered in onStart.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.zenreVex.djsholawatremix.broadcast.ERROR";

	// Audio cache actions and extras.
	private static final String ACTION_CACHE_DOWNLOAD = "com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.zenreVex.djsholawatremix.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.zenreVex.djsholawatremix.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.zenreVex.djsholawatremix.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT";

	// Ringtone service extras and broadcasts.
	private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Outcome broadcasts of the ringtone service, registered in onStart; SetRingtoneReceiver takes
	 * no action on either.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.zenreVex.djsholawatremix.SetRingtoneService.ERROR";

	// Playlist manager actions, extras and broadcasts. The actions and broadcasts carry the prefix
	// of this screen's own manager (playlistManagerPrefix, read while the activity is constructed).
	private final String ACTION_PLAYLIST_LOAD = playlistManagerPrefix() + "action.LOAD";
	private final String ACTION_PLAYLIST_SAVE = playlistManagerPrefix() + "action.SAVE";
	private final String ACTION_PLAYLIST_EXPAND = playlistManagerPrefix() + "action.EXPAND";
	/**
	 * Extra keys use one fixed prefix for every screen; only the actions and broadcasts above vary
	 * with the manager.
	 */
	private static final String EXTRA_FILENAME = "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS";
	private final String BROADCAST_PLAYLIST_LOADED = playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED";
	private final String BROADCAST_PLAYLIST_NOT_LOADED = playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final String BROADCAST_PLAYLIST_SAVED = playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED";
	private final String BROADCAST_PLAYLIST_EXPANDED = playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final String BROADCAST_PLAYLIST_ERROR = playlistManagerPrefix() + "broadcast.ERROR";

	// --- What ties a screen of this template to its own id --------------------------------------
	// Audio477264 and Audio477266 are this screen with their own manager, tracks, title, row
	// layout and files; they override these. playlistManagerPrefix is read while the activity is
	// constructed, so it may use no instance state.

	protected String playlistManagerPrefix()
	{
		return Audio477262_PlaylistManager.getActionPrefix();
	}

	/**
	 * Class that the save, load and expand intents target; it must be the same manager whose
	 * prefix built the action strings.
	 */
	protected Class<? extends IntentService> playlistManagerClass()
	{
		return Audio477262_PlaylistManager.class;
	}

	/**
	 * The resulting load intent is wrapped in a PendingIntent for the download-and-play action, so
	 * the playback service can reload this screen's playlist.
	 */
	protected Intent createPlaylistLoadIntent(String filename)
	{
		return Audio477262_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * Read in onRestart: EXPANDED makes the screen expand again and SAVED makes it load the saved
	 * file.
	 */
	protected PlaylistStatus readPlaylistStatus()
	{
		return Audio477262_PlaylistManager.readStatus(this);
	}

	/**
	 * Checked in onCreate so that a load already running in the manager is not started a second
	 * time.
	 */
	protected boolean isPlaylistLoading()
	{
		return Audio477262_PlaylistManager.isLoading(this);
	}

	/**
	 * When an expansion is already running at creation, onCreate shows the refresh progress right
	 * away.
	 */
	protected boolean isPlaylistExpanding()
	{
		return Audio477262_PlaylistManager.isExpanding(this);
	}

	/**
	 * onStop skips its own save while the manager is still saving.
	 */
	protected boolean isPlaylistSaving()
	{
		return Audio477262_PlaylistManager.isSaving(this);
	}

	/**
	 * Read after PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives; a null result leaves the current
	 * playlist untouched.
	 */
	protected Playlist getManagerPlaylist()
	{
		return Audio477262_PlaylistManager.getSharedPlaylist();
	}

	/**
	 * Set before the save and expand requests, because those intents carry only file names and
	 * resource ids, not the list itself.
	 */
	protected void setManagerPlaylist(Playlist list)
	{
		Audio477262_PlaylistManager.setSharedPlaylist(list);
	}

	protected String playlistFileName()
	{
		return PLAYLIST_FILE_NAME;
	}

	protected String cacheLegacyFileName()
	{
		return CACHE_LEGACY_FILE_NAME;
	}

	protected String playlistId()
	{
		return PLAYLIST_ID;
	}

	/**
	 * The four resource arrays are read together by fromResources and by Playlist.isExpandable,
	 * and are sent as extras for expansion.
	 */
	protected int trackFilesRes()
	{
		return R.array.Audio477262_track_files;
	}

	protected int trackTitlesRes()
	{
		return R.array.Audio477262_track_titles;
	}

	protected int trackDescriptionsRes()
	{
		return R.array.Audio477262_track_descriptions;
	}

	protected int trackTypesRes()
	{
		return R.array.Audio477262_track_types;
	}

	protected int titleRes()
	{
		return R.string.Audio477262_activity_title;
	}

	/**
	 * Layout of each row, passed to the PlaylistAdapter that refreshList creates.
	 */
	protected int rowLayoutRes()
	{
		return R.layout.audio_list_row_audio477262;
	}

	/** The station-status listener of a track-info lookup (it records a failed station in lastBadUrl). */
	protected MetadataFetchTask.Callback stationInfoCallback(AudioItem item)
	{
		// Only live-stream items reach this callback, through MetadataFetchTask in
		// onPrepareDialog.
		return new MetadataCallback(this, item);
	}

	/** Shown when a track-info lookup has no item. */
	protected Runnable trackInfoUnavailableTask()
	{
		// Posted on the handler when the fetching dialog is prepared without a pending item.
		return new ShowUnavailableTask(this);
	}
	// -------------------------------------------------------------------------------------------

	private static boolean DEFAULT_FLAG = true;

	/**
	 * Background colour set on the music controls when a toolbar swatch arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * with instance state and compared with the no_track string to decide whether a later update
	 * may overwrite it.
	 */
	private String statusText;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Index from AppNames.getNameIndex, set once in onCreate; share actions use it to name the app
	 * when no track text is available.
	 */
	int stationId = -1;
	
	/**
	 * Assigned when cacheConnection connects; while null, downloads and deletions are sent as
	 * intents and cancel and reset-progress actions skip the cache.
	 */
	private AudioCacheService cacheService;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Taken in onCreate; the three receivers register and unregister through it, so they only see
	 * broadcasts sent locally in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Pending sound request: soundType code and row position, -1 when none; they survive the
	 * settings screen and the permission dialog and are cleared once the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused, so a new message replaces the text of the toast already showing instead of queueing
	 * another one.
	 */
	private Toast toast = null;

	/**
	 * Both are set in onCreate; rv is dereferenced without null checks in several handlers, so
	 * they must not run before onCreate.
	 */
	protected RecyclerView rv;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting colours only; applyThemeColors in onCreate sets accentColor from primaryColor and
	 * replaces primaryColor when the toolbar theme attribute resolves.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * The activity's own list; it can be a different object from audioService.getPlaylist(), and
	 * when both are the same playlist onServiceConnected adopts the service's instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * serviceBinding is true from bindService until onStop, which unbinds only when it is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches that gate both the context-menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * True when the list is expandable; onCreateOptionsMenu keeps the refresh item only then.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when showRefreshItem runs before the menu item exists; onCreateOptionsMenu replays the
	 * progress and showRefreshItem then clears the flag.
	 */
	private boolean progressActive;
	/**
	 * From Playlist.isExpandable, or restored from instance state; gates the save in onStop and
	 * the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Views looked up lazily with findViewById and cached; onStop clears trackTitleView and
	 * seekBar so they are looked up again after the screen returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Phase of the blink; each tick applies it to currentTimeView and then flips it.
	 */
	private boolean titleVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused.
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reads the position once, updates the seek bar and the time text, and reposts itself one
	 * second later only while the service reports playing, so the loop ends by itself after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int progress;
					String progressText = null;

					progress = audioService.getPosition();
					// A position of -1 is shown as "0:00"; any other value is formatted by
					// TimeFormatter.
					if(progress != -1)
					{
						seekBar.setProgress(progress);
						progressText = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(progress);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);

					if(audioService.isPlaying())
					{
						// Posting on the seek bar ties the callback to that view's message queue;
						// refreshPlaybackUi posts the first run.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Row given by the "AutoPlayTrack" extra, -1 for none; it is consumed once, either when the
	 * service connects or in refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no row is given, track 0 is played once the service and playlist are both
	 * available.
	 */
	private boolean autoPlayPending;

	/**
	 * Runs once a bind succeeds: it stores the service, redraws the controls, resumes the paused
	 * blink and reconciles the two playlists before any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// The binder holds the service through serviceRef; get() can give null, which is why
			// the later steps test audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Redrawn before reconciling the lists, so the controls show the service's state even
			// when it plays another screen's list.
			refreshPlaybackUi();

			if(audioService != null && isPlayingPlaylist())
			{
				if(audioService.getState() == PlaybackState.Paused)
				{
					if(titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist list = audioService.getPlaylist();
				PlaylistAdapter adapter;

				// An empty service receives this list without playback starting; startPosition 0
				// and setPlayWhenReady(false) leave it idle at the beginning.
				if(list == null || list.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}
				else if(playlist.isSamePlaylist(list))
				{
					playlist = list;
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

					adapter = (PlaylistAdapter)rv.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(list);
					}
				}

				// An explicit row takes precedence over autoPlayPending; both are cleared so a
				// later reconnect does not start playback again.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the saved preferences, whether or not any list has been reconciled.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	// --- Cache Service -----------------------------------------------------------------------------------------------
	private AudioCacheApi pendingCache;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first, then the screen's legacy file is merged
			// into the cache and deleted.
			cacheService.setCurrentFile(CACHE_FILE_NAME);
			cacheService.mergeAndDelete(cacheLegacyFileName());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCache = null;
		}
	};
	// -----------------------------------------------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground dereferences it at once.
		 */
		Audio477262 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			if((list != null) && (activity.cacheService != null))
			{
				// Both network permissions are sampled once per run, so every row in this pass is
				// judged against the same values.
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				String url;
				AudioItem audioItem;
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;
				boolean samePlaylist;
				boolean sameUrl;

				// Synchronize any cached playing items.
				if(activity.audioService != null)
				{
					// When the service plays another list, the row items are compared with
					// AudioItem.empty() instead of the service's current item.
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// The loop checks isCancelled on each row, so the cancel in onStop ends the
					// pass between rows.
					for(int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							url = audioItem.uri;
							sameUrl = audioItem.matches(currentItem);

							if(activity.cacheService.hasItem(url))
							{
								cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned entry whose file is missing, or whose caching is no
								// longer allowed, loses the pin.
								if(cacheItem.pinned)
								{
									// Clear the flag if the cached file is gone.
									if(!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								cacheState = cacheItem.state;
								// Queued downloads resume only when downloads are allowed and the
								// item is cacheable and not a live stream.
								if(downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
									{
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !sameUrl))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Synchronize current item.
							if(samePlaylist && sameUrl)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Ensure that all items marked as cached actually are.
					for(int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
						{
							continue;
						}

						url = audioItem.uri;
						if(activity.cacheService.hasItem(url))
						{
							cacheItem = activity.cacheService.getCacheItem(url);
							if(cacheItem.pinned)
							{
								if(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setItemFlag(url, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(url, true);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The adapter is redrawn only when the pass finished without cancellation and changed
			// at least one entry.
			Boolean anyChanged = (Boolean)result;
			if(!isCancelled() && anyChanged && (activity.rv != null))
			{
				RecyclerView.Adapter adapter = activity.rv.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the player's broadcasts and returns early for every one of them while
	 * isPlayingPlaylist is false.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String stateName;
			PlaybackState state;
			String text;
			int position;

			action = intent.getAction();
			if(!isPlayingPlaylist())
			{
				// Only handle the broadcasts while our playlist is the one being played.
				return;
			}

			if(BROADCAST_STATE_CHANGED.equals(action))
			{
				stateName = intent.getStringExtra(EXTRA_STATE);

				// valueOf throws when stateName is null or not a PlaybackState constant name.
				state = PlaybackState.valueOf(stateName);
				switch(state)
				{
					// Preparing: the title comes from the service, the pause button shows and the
					// time resets to 0:00 before any position arrives.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					case Playing:
					{
						// refreshPlaybackUi reads duration and position again and starts the
						// one-second progress loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
					}
					break;

					case Paused:
					{
						// Paused shows the play button, and the current time blinks until playback
						// resumes or stops.
						updatePlayPauseButtons(false);
						if(titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
					break;

					case Stopped:
					{
						// seekBar can be null after onStop cleared it, so it is looked up again
						// before being reset.
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Clear out a message that is still being shown.
						if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
					}
					break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row can show the new playback
				// state; rv must already exist.
				RecyclerView.Adapter adapter = rv.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if(BROADCAST_POSITION_CHANGED.equals(action))
			{
				if(seekBar != null)
				{
					// A missing position extra is read as 0.
					position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows no_track; while stopped, any other text is
				// blanked when statusText already holds a real message. For example, stopped with
				// statusText "Error" makes an incoming "Song" become "".
				if((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
				{
					if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if(BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if(BROADCAST_ERROR.equals(action))
			{
				// An error message replaces the title and becomes statusText, so refreshPlaybackUi
				// does not overwrite it later.
				text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's outcome broadcasts; neither outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			if(BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if(BROADCAST_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Created and registered in onStart and dropped in onStop, like the other receivers.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * LOADED and EXPANDED adopt the manager's shared list, NOT_LOADED starts an expansion, and an
	 * expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String statusName;
			PlaylistStatus status;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			boolean isSameList;
			Playlist newList;

			action = intent.getAction();

			if(BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before playlist is replaced: true when the service is bound and either
				// holds no list or plays the old list. A null service gives false, so the
				// hand-over below is skipped.
				isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// The saved modes are read first and then forced onto the newly loaded list, so
				// the user's choice wins over what the file stored.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				newList = getManagerPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track into the new list before the adapter
					// redraws it.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The loaded list, now with the saved modes, is written back through the
					// manager.
					savePlaylist();
					
					if(isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if(audioService != null && isPlayingPlaylist())
					{
						if(audioService.getState() == PlaybackState.Paused)
						{
							if(titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if(BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				// Same rule as for LOADED; an expansion is not saved here because expandPlaylist
				// asks the manager to save afterwards.
				isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				newList = getManagerPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if(isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress ends whether or not the manager returned a list.
				hideRefreshItem();
			}
			else if(BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if(BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				statusName = intent.getStringExtra(EXTRA_STATUS);
				if(statusName != null)
				{
					// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen.
					status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	/**
	 * Hands list to the service; when the service already holds the same playlist, the service's
	 * current track is first located in list, and a different playlist is left alone.
	 */
	private void syncServicePlaylist(Playlist list)
	{
		if((audioService != null) && (list != null))
		{
			// With no list in the service, all the matching below is skipped and list is handed
			// over as it is.
			Playlist currentList = audioService.getPlaylist();
			int currentIndex;
			AudioItem currentItem;

			if(currentList != null)
			{
				Playlist.prepareMerge();

				// Re-indexing is skipped when isIdentical reports that the service's list is the
				// activity's current playlist.
				if(!currentList.isIdentical(playlist))
				{
					if(!currentList.isSamePlaylist(list))
					{
						// Another playlist is in the service; leave it alone.
						return;
					}

					currentIndex = currentList.getCurrentIndex();
					// When the service's list has no current index, or that index no longer points
					// at the service's current item, the item is searched in the new list, first
					// by item and then by uri. For example, if the service plays item X at index 3
					// and X sits at index 5 in the new list, the new list's current index becomes
					// 5.
					if((currentIndex == -1) || (!AudioItem.same(currentList.getItem(currentIndex), audioService.getCurrentItem())))
					{
						// Find the service's current item in the new list.
						currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							currentIndex = list.indexOf(currentItem);
							if(currentIndex == -1)
							{
								currentIndex = list.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 (item not found) leaves the new list's own current index
					// unchanged.
					if(list.isValidIndex(currentIndex))
					{
						list.setCurrentIndex(currentIndex);
					}
				}

				// Copied so that savePlaybackState stores the service's real state with this list.
				list.playerState = audioService.getState();
			}

			// Every setPlaylist call in this class is followed by startPosition = 0.
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise checks the file at the cache path
	 * that the service reports.
	 */
	private boolean cachedFileExists(String filename)
	{
		return (cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * Returns the saved shuffle mode, with SEQUENTIAL when nothing is saved; the fallbacks to the
	 * list, the service or SEQUENTIAL apply only when no preferences object is returned.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs;
		String rawMode;
		ShuffleMode mode;

		mode = null;
		prefs = getAppPreferences();
		if(prefs != null)
		{
			// valueOf throws when the stored string is not a ShuffleMode name.
			rawMode = prefs.getString(Audio477262.PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(rawMode);
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedShuffleMode, for the repeat mode with OFF as the default.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs;
		String rawMode;
		RepeatMode mode;

		mode = null;
		prefs = getAppPreferences();
		if(prefs != null)
		{
			rawMode = prefs.getString(Audio477262.REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(rawMode);
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * MODE_PRIVATE file named by APP_PREFERENCES_NAME; any activity using that name reads the same
	 * modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(Audio477262.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Publishes the list to the manager's static slot, then starts the save; only the file name
	 * travels in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, playlistManagerClass());
		intent.putExtra(EXTRA_FILENAME, playlistFileName());
		setManagerPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * player state and current index; nothing is saved before layoutManager exists.
	 */
	private void savePlaybackState()
	{
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		int index;

		if(layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
			{
				index = 0;
			}

			preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt(PLAYLIST_INDEX, index);
					if(playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise whether both hold the
	 * same playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isSame = false;

		if((audioService != null) && (playlist != null))
		{
			isSame = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isSame;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns it
		// off, which hides the ringtone entry and blocks setting a ringtone.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Android 6.x security model requires that a user enable write access in Settings.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Shows playlist in the list, restores the saved scroll position and then handles auto-play.
	 * Auto-play starts only when the service is stopped, or paused on another list; for example,
	 * autoPlayTrack 2 with the service paused on this list plays nothing, yet autoPlayTrack is
	 * still reset to -1.
	 */
	private void refreshList()
	{
		PlaylistAdapter adapter;
		int index;
		SharedPreferences preferences;

		if(rv == null)
		{
			return;
		}

		// The adapter is created once and later receives each new list, so the RecyclerView keeps
		// its adapter.
		if(rv.getAdapter() == null)
		{
			rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes()));
		}
		else
		{
			adapter = (PlaylistAdapter)rv.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			// The first visible row saved by savePlaybackState, defaulting to the top.
			index = preferences.getInt(PLAYLIST_INDEX, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			boolean isSameList = false;

			if(autoPlayTrack >= 0)
			{
				isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no auto-play pending nothing is cleared, so the return skips the reset
				// below.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void stopTitleBlink()
	{
		if((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks index as current, gives the list to the service and asks it to play that row; when the
	 * service is not bound yet, the same intent binds it and the connection callback redraws the
	 * controls.
	 */
	private void playTrackAt(int index)
	{
		Intent intent;
		AudioItem audioItem;
		PlaylistAdapter adapter;

		if(playlist != null)
		{
			// Set before the checks, so even without a service the row is marked current for a
			// later play.
			playlist.setCurrentIndex(index);
		}
		// The row is read through the adapter; an unknown row or a missing service ends the call
		// here.
		adapter = (PlaylistAdapter)rv.getAdapter();
		audioItem = (adapter != null ? adapter.getItem(index) : null);
		if((audioItem == null) || (audioService == null))
		{
			return;
		}

		// setPlayWhenReady(false) comes before the play intent, which then starts playback at
		// EXTRA_TRACK_INDEX.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setPlayWhenReady(false);

		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		startService(intent);

		// Look the title view up again on the next update.
		trackTitleView = null;

		// An unbound screen binds with the play intent; serviceBinding makes onStop unbind it.
		if(!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * The pause button shows only when isPlaying is true and this screen's list is the one
	 * playing; otherwise the play button shows. For example, a service playing another screen's
	 * list leaves this play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPlay;

		showPlay = (isPlaying && isPlayingPlaylist());

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPlay)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Redraws every playback control from the service: an idle layout when the service is missing
	 * or plays another list, otherwise duration, position, title and the progress loop. The seek
	 * bar is looked up again on each call, and nothing happens when the layout has none.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
		{
			return;
		}

		// If audioService isn't bound or plays another list, show the idle state.
		if((audioService == null) || (!isPlayingPlaylist()))
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			// Rows are redrawn so none of them still shows a playing state; rv must exist here.
			RecyclerView.Adapter adapter = rv.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if(audioService.hasTrack())
		{
			int duration;
			int progress;
			String progressText = null;

			// The seek bar range equals the track duration, so progress and seekTo use the same
			// units as getPosition.
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when it is missing or still the no_track text, so an
			// error message shown earlier stays.
			if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			progress = audioService.getPosition();
			if(progress != -1)
			{
				seekBar.setProgress(progress);
				progressText = TimeFormatter.format(progress);
			}
			else
			{
				seekBar.setProgress(0);
				progressText = "0:00";
			}
			setCurrentTimeText(progressText);

			String totalTimeText = null;

			duration = audioService.getDuration();
			// A duration of -1 is shown as "0:00".
			if(duration != -1)
			{
				totalTimeText = TimeFormatter.format(duration);
			}
			else
			{
				totalTimeText = "0:00";
			}
			setTotalTimeText(totalTimeText);

			if(audioService.isPlaying())
			{
				// Starts the progress loop, which keeps running only while the service plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		// A new listener is set on each refresh; a user drag seeks only when this screen's list is
		// playing, but the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser)
			{
				if(changedByUser)
				{
					if(audioService != null)
					{
						if(isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
	 * set the plain shuffle icon in accentColor.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton indicator;
		int color;

		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			switch(mode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;

				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in accentColor, ALL_TRACKS the repeat icon in primaryColor and
	 * ONE_TRACK the repeat-one icon in primaryColor.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView indicator;
		Drawable icon;

		int color = accentColor;

		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			switch(mode)
			{
				case OFF:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					color = accentColor;
					break;

				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					color = primaryColor;
					break;

				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					color = primaryColor;
					break;

				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					color = accentColor;
					break;
			}
			indicator.setImageDrawable(icon);
			if(mode == RepeatMode.ALL_TRACKS)
			{
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			}
			// The last colour filter set is the one that shows.
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String msg)
	{
		// Null or empty messages are ignored.
		if((msg != null) && (msg.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies mode to this list and to the service's list, updates the icon and saves the mode; a
	 * toast follows only when a message is given.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioList = (audioService != null ? audioService.getPlaylist() : null);
		if(audioList != null)
		{
			audioList.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from ours, because
				// both can be the same object (adopted in onServiceConnected) that was already
				// shuffled just above.
				if((playlist == null) || (!audioList.hasSameOrder(playlist)))
				{
					audioList.shuffle();
				}
			}

		}
		updateShuffleIcon(mode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getAppPreferences();
		if(prefs != null)
		{
			editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(Audio477262.PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies mode to the service and the list, updates the icon and saves the name to the app
	 * preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getAppPreferences();
		if(prefs != null)
		{
			editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(Audio477262.REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Item whose info the fetching dialog loads; it is saved with instance state, so a recreated
	 * screen restarts the fetch in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Task that is running for pendingItem; cleared when its result is shown, and cancelled when
	 * the dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * True for a non-null value that differs from lastBadUrl; null is never new.
	 */
	private boolean isNewUrl(String url)
	{
		return ((url != null) && (!url.equals(lastBadUrl)));
	}

	/**
	 * volatile, so a value written on any thread is seen by isNewUrl; it is saved and restored
	 * with instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * Builds the share text for item: the title plus whichever of album, artist and year are
	 * present, in brackets. For example, title "Song", no album, artist "A" and year "2000" give
	 * "Song (A, 2000)". A shareable item then gets a space and its uri; an untitled item uses its
	 * uri alone.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String nowListeningText = "";
		if(item != null)
		{
			String title = item.title;
			if((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if(hasAlbum || hasArtist || hasYear)
				{
					nowListeningText = title + " (";
					if(hasAlbum)
					{
						nowListeningText += album;
						if(hasArtist)
						{
							nowListeningText += ", " + artist;
						}
						if(hasYear)
						{
							nowListeningText += ", " + year;
						}
					}
					else
					{
						if(hasArtist)
						{
							nowListeningText += artist;
							if(hasYear)
							{
								nowListeningText += ", " + year;
							}
						}
						else if(hasYear)
						{
							nowListeningText += year;
						}
					}
					nowListeningText += ")";
				}
				else
				{
					nowListeningText = title;
				}

				if(item.isShareable())
				{
					if(nowListeningText.length() > 0)
					{
						nowListeningText += " ";
					}
					nowListeningText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if((url != null) && (url.length() > 0))
				{
					nowListeningText = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the item gave no
		// text.
		return getString(R.string.listening_to, nowListeningText);
	}

	/**
	 * Clears the pending fetch and posts the dialog work to the handler, because callers may run
	 * on a task's callback thread; the text is stored in the trackInfo fields that onPrepareDialog
	 * reads.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_FETCHING_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by identity. It yields the title alone,
					// with no status block.
					if((info != null) && (info != ShoutcastInfo.empty()))
					{
						String separator = System.getProperty("line.separator");
						if(info.getSongTitle().length() > 0)
						{
							// A known song title is appended after a blank line; for example, item
							// "Radio" with song "Tune" shows "Radio", an empty line, then "Tune".
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Status block lines joined by the line separator: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stations have no artist, album or year, so these are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// -------------------------------------------------------------------------------------------
	// -- Event handlers.
	// -------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view)
	{
		Intent intent;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

		// A null view is ignored; each button id below maps to one action.
		if(view == null)
		{
			return;
		}

		switch(view.getId())
		{
			case R.id.play:
			{
				if(audioService != null)
				{
					// Play hands this list to the service even when it held another list, and
					// plays the list's current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

			case R.id.pause:
			{
				if(audioService != null)
				{
					// Pause and stop go to whatever the service is playing, even another screen's
					// list.
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.stop:
			{
				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.prev:
			{
				// Prev and next go to the service only while this list plays; otherwise they just
				// move this list's current index and redraw the rows without playing.
				if(isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = rv.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.next:
			{
				if(isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = rv.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.indicator_shuffle:
			{
				// Toggles between the two modes, starting from the saved one rather than from the
				// list's field.
				shuffleMode = getSavedShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.indicator_repeat:
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with a
				// toast.
				repeatMode = getSavedRepeatMode();
				switch(repeatMode)
				{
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
			break;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static parentChecker.
		return parentChecker.isReachable(this, "material");
	}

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

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the manager to read the saved playlist file with the given maximum age in milliseconds;
	 * the answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or error broadcast.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent intent;
		intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, playlistManagerClass());
		intent.putExtra(EXTRA_FILENAME, playlistFileName());
		intent.putExtra(EXTRA_MAX_AGE, maxAgeMS);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the list from the resource arrays: a list holding only the id and saved
	 * modes goes into the manager's slot, the resource ids travel as extras, and the manager is
	 * asked to save once it is done. The refresh progress shows until EXPANDED or an expansion
	 * error arrives.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Playlist.PlaylistExpander builder;
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, context, playlistManagerClass());

		builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = playlistId();
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		setManagerPlaylist(builder.build());

		intent.putExtra(EXTRA_FILES_RES_ID, trackFilesRes());
		intent.putExtra(EXTRA_TITLES_RES_ID, trackTitlesRes());
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, trackDescriptionsRes());
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesRes());
		intent.putExtra(EXTRA_FILENAME, playlistFileName());
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

		startService(intent);
		showRefreshItem();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the choice argument; a back-press
	 * reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then either asks for storage permission (after a rationale dialog
	 * when Android suggests one) or, if it is already granted, sets the sound at once and clears
	 * the pending request. A refused rationale dialog or a cancel also clears it.
	 */
	private void requestSoundPermission(int soundType, int itemIndex)
	{
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int choice)
					{
						switch(choice)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio477262.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// The soundType doubles as the request code, so onRequestPermissionsResult knows
				// which sound to set.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else
		{
			switch(soundType)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Remembers the request and offers the system write-settings screen for this package; the
	 * result comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int soundType, int itemIndex)
	{
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int choice)
			{
				Intent intent;
				switch(choice)
				{
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zenreVex.djsholawatremix"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for ringtones, that the device has telephony; each failure
	 * shows a toast and stops. Then SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
		if(audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(audioItem.trackType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
		intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
		intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		int nameId;
		if(soundType != RingtoneManager.TYPE_ALARM)
		{
			switch(soundType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				// An empty grantResults array means the request was interrupted, so nothing is
				// set.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, after the sound has been set.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean canWrite;
		// After the settings screen the permission is checked again; when granted and a request is
		// pending, the storage permission step follows, otherwise the pending request is dropped.
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				canWrite = canWriteSettings();
				if(canWrite)
				{
					if((pendingRequestCode != -1) && (pendingItemIndex != -1))
					{
						requestSoundPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// -------------------------------------------------------------------------------------------
	// -- Activity lifecycle.
	// -------------------------------------------------------------------------------------------
	@Override
	protected void setContentView()
	{
		// Layout that holds the music-controls stub, the list and the ad area used below.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and the list, restores the saved state, reads the auto-play row and
		// then either builds the playlist or leaves it to the manager.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes());

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated with the music_controls layout; a null result hides it.
		if(controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();

			if(inflatedView == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		ImageButton indicator;
		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			indicator.setOnClickListener(this);
		}

		rv = (RecyclerView)findViewById(R.id.recycler);
		rv.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(layoutManager);

		// Looked up once; later creations of this instance keep the value.
		if(stationId == -1)
		{
			stationId = AppNames.getNameIndex(this);
		}

		boolean fetchPending = false;
		// Restores the track-info dialog state and fetch, the status text and the three flags;
		// fetchPending records whether a track-info fetch was interrupted.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(Audio477262.KEY_LAST_BAD_7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_TRACK_BEING_FETCHED);
			fetchPending = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Audio477262.KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Audio477262.KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Audio477262.KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Audio477262.KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Audio477262.KEY_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(Audio477262.KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(Audio477262.KEY_STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(Audio477262.PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// When the manager is not already loading, an expandable list is loaded from the saved
		// file (max age 0 while a track-info dialog is shown or its fetch is pending, one day
		// otherwise); a fixed list is built at once from the resource arrays.
		if(!isPlaylistLoading())
		{
			playlistExpandable = Playlist.isExpandable(this, trackTypesRes(), trackFilesRes());
			if(playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || fetchPending ? 0 : MAX_OFFLINE_AGE);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = playlistId();
				builder = builder.fromResources(this, trackFilesRes(), trackTitlesRes(), trackDescriptionsRes(), trackTypesRes());
				builder.loadMode = LoadMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// While a load is running, the expandable flags are worked out only on a fresh start;
			// after recreation the restored values stand.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, trackTypesRes(), trackFilesRes());
				refreshNeeded = playlistExpandable;
			}
			if(isPlaylistExpanding())
			{
				showRefreshItem();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// NO_COLOR makes the colours come from the toolbar theme until a swatch arrives.
		applyThemeColors(NO_COLOR);
	}

	/**
	 * Sets primaryColor from seedColor, or from the toolbar theme's text colour when seedColor is
	 * NO_COLOR, derives accentColor as its muted form, then tints the controls: primary for
	 * transport buttons and time texts, accent for shuffle and repeat.
	 */
	private void applyThemeColors(int seedColor)
	{
		if(seedColor == NO_COLOR)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = seedColor;
		}
		// accentColor equals primaryColor when the toolbar theme attribute does not resolve.
		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}

		ImageView indicator;

		indicator = (ImageView)findViewById(R.id.play);
		if(indicator != null)
		{
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.pause);
		if(indicator != null)
		{
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = null;
		trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView trackTime = null;
		trackTime = (TextView)findViewById(R.id.time_current);
		if(trackTime != null)
		{
			trackTime.setTextColor(primaryColor);
		}

		indicator = (ImageView)findViewById(R.id.prev);
		if(indicator != null)
		{
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.next);
		if(indicator != null)
		{
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		trackTime = (TextView)findViewById(R.id.time_total);
		if(trackTime != null)
		{
			trackTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and player state every time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable(KEY_TRACK_BEING_FETCHED, pendingItem);
		}

		outState.putString(Audio477262.KEY_LAST_BAD_7_HTML, lastBadUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing; otherwise no
		// KEY_TRACK_INFO_SCROLL_Y is written and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, progressActive);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(Audio477262.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(Audio477262.KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds the playback service and registers the three local receivers, then redraws the
		// controls. Each registration is skipped while its receiver field is set, and onStop
		// clears the fields.
		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;

		// serviceBinding blocks a second bind while the first is still pending. Both flags are
		// reset in onStop.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// travel with the bind intent.
			intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if(audioServiceReceiver == null)
		{
			filter = new IntentFilter();
			filter.addAction(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			filter = new IntentFilter();
			filter.addAction(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			filter = new IntentFilter();
			filter.addAction(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls show the idle state until onServiceConnected redraws them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is still saving one.
		if(playlistExpandable && !isPlaylistSaving())
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			// Cancels the cache pass, which stops between rows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service, also while a bind still waits for its connection.
		if(serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Deregister our receiver.
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Deregister our receiver.
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Deregister our receiver.
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookup finds the views that are current then.
		trackTitleView = null;
		seekBar = null;

		// The refresh progress is hidden; an expansion still running in the manager is shown again
		// by onCreate or when its broadcast arrives.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		// Stops a track-info fetch so its callback cannot open a dialog on a destroyed screen.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only managed lists are refreshed here: an EXPANDED status rebuilds the list and SAVED
		// reloads the file with a one-day maximum age; any other status changes nothing.
		if(playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus result = readPlaylistStatus();

			if(result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(result == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_OFFLINE_AGE);
			}
		}
	}

	/**
	 * Rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The screen's title resource also serves as its analytics title.
		return getString(titleRes());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// -------------------------------------------------------------------------------------------
	// -- Dialogs.
	// -------------------------------------------------------------------------------------------
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCHING_TRACK_INFO = 3;

	/**
	 * Dialog body inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * True while the info dialog is meant to be shown; cleared by OK or cancel, and saved so a
	 * recreated screen shows it again.
	 */
	boolean showingTrackInfo;

	/**
	 * Text for each dialog section; empty or null values hide that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
				// use the same instance.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_FETCHING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds and prepares a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		int visibility;
		TextView textView;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled in unless the dialog is meant to be shown and its view exists.
				if(!showingTrackInfo || (trackInfoView == null))
				{
					return;
				}

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty title falls back to track_has_no_title.
					textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, status, description) shows its heading, rule
				// and text only when its value is non-empty, and hides all three otherwise.
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					visibility = View.VISIBLE;
					if(artistHeading != null)
					{
						artistHeading.setVisibility(visibility);
					}
					if(artistRule != null)
					{
						artistRule.setVisibility(visibility);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if(artistHeading != null)
					{
						artistHeading.setVisibility(visibility);
					}
					if(artistRule != null)
					{
						artistRule.setVisibility(visibility);
					}
					if(artistText != null)
					{
						artistText.setVisibility(visibility);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					visibility = View.VISIBLE;
					if(albumHeading != null)
					{
						albumHeading.setVisibility(visibility);
					}
					if(albumRule != null)
					{
						albumRule.setVisibility(visibility);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if(albumHeading != null)
					{
						albumHeading.setVisibility(visibility);
					}
					if(albumRule != null)
					{
						albumRule.setVisibility(visibility);
					}
					if(albumText != null)
					{
						albumText.setVisibility(visibility);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					visibility = View.VISIBLE;
					if(yearHeading != null)
					{
						yearHeading.setVisibility(visibility);
					}
					if(yearRule != null)
					{
						yearRule.setVisibility(visibility);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if(yearHeading != null)
					{
						yearHeading.setVisibility(visibility);
					}
					if(yearRule != null)
					{
						yearRule.setVisibility(visibility);
					}
					if(yearText != null)
					{
						yearText.setVisibility(visibility);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					visibility = View.VISIBLE;
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(visibility);
					}
					if(shoutcastRule != null)
					{
						shoutcastRule.setVisibility(visibility);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(visibility);
					}
					if(shoutcastRule != null)
					{
						shoutcastRule.setVisibility(visibility);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(visibility);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					visibility = View.VISIBLE;
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(visibility);
					}
					if(descriptionRule != null)
					{
						descriptionRule.setVisibility(visibility);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(visibility);

						// Restore the saved scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the scroll runs after layout, once the description's
							// height is known.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					visibility = View.GONE;
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(visibility);
					}
					if(descriptionRule != null)
					{
						descriptionRule.setVisibility(visibility);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(visibility);
					}
				}
				break;

			case DIALOG_FETCHING_TRACK_INFO:
			{
				// The fetch starts each time this dialog is prepared. A null pendingItem dismisses
				// the dialog and tells the user the track info is unavailable.
				final AudioItem item = pendingItem;
				if(item == null)
				{
					if(handler != null)
					{
						handler.post(trackInfoUnavailableTask());
					}
					return;
				}

				if(item.trackType.isLiveStream())
				{
					// A live stream whose url is null or equals lastBadUrl skips the metadata
					// fetch and shows only the basic info.
					if(!isNewUrl(item.uri))
					{
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					// The station lookup reports through stationInfoCallback rather than the
					// InfoListener below.
					MetadataFetchTask task = new MetadataFetchTask(stationInfoCallback(item));
					pendingTask = task;
					task.execute(item.uri);
					return;
				}

				// Fills the dialog fields from the track's tags; a null container leaves artist,
				// album and year empty, and their sections hidden.
				InfoListener listener = new InfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo container)
					{
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_FETCHING_TRACK_INFO);

						trackInfoTitle = item.title;
						trackInfoArtist = (container != null ? container.artist : "");
						trackInfoAlbum = (container != null ? container.album : "");
						trackInfoYear = (container != null ? container.year : "");
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						// Asset names are relative to the playlist folder when one is set. For
						// example, folder a and url b.mp3 open a/b.mp3. Before the playlist is back
						// (a progress dialog restored with the screen) its folder is the one every
						// playlist has.
						String assetName = item.uri;
						String folderName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						if(folderName != null && !"".equals(folderName))
						{
							assetName = folderName + "/" + assetName;
						}
						AssetFileDescriptor assetFd = getAssets().openFd(assetName);
						task.execute(assetFd);
					}
					catch(IOException e)
					{
						// When the asset cannot be opened, the dialog falls back to the basic
						// info, posted so it runs after this prepare call.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
				}
				else
				{
					// Any other item is read by a FileInfoTask, which takes the uri as it stands.
					FileInfoTask task = new FileInfoTask(listener);
					pendingTask = task;
					task.execute(item.uri);
				}
				break;
			}

			default:
		}
	}

	// -------------------------------------------------------------------------------------------
	// -- Menus.
	// -------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

		MenuItem item;
		SubMenu subMenu;
		MenuItem modeItem;

		// Checks the submenu entry that matches the saved shuffle and repeat modes each time the
		// menu is shown.
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				shuffleMode = getSavedShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				repeatMode = getSavedRepeatMode();
				// Modes other than ALL_TRACKS and ONE_TRACK check the off entry.
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				modeItem = subMenu.findItem(id);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share icon enabled the share item stays as a toolbar action with its icon;
		// otherwise it is removed.
		if(shareIconEnabled)
		{
			MenuItem item;
			item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for managed lists, and progress requested before the menu
		// existed is shown now.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressActive)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean trackEvent = false;

		// Item ids carry the playlist position and group ids carry the action, as set in
		// onCreateItemContextMenu.
		int itemId = item.getItemId();
		if(itemId == -1)
		{
			// There isn't a selected item; let the default handling deal with it.
			return super.onContextItemSelected(item);
		}

		// Track info stores the row and opens the progress dialog, whose prepare step starts the
		// fetch.
		int groupId = item.getGroupId();
		if(groupId == MENU_GROUP_TRACK_INFO)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_FETCHING_TRACK_INFO);
				}
			}
			return true;
		}

		switch(groupId)
		{
			case MENU_GROUP_RINGTONE:
				// Each sound type first needs write-settings access (API 23 and up) and then
				// storage permission; both steps remember the row in pendingItemIndex.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if(shareEnabled)
				{
					// The share text comes from describeNowPlaying, with the app name as fallback
					// when it is empty.
					String nowListeningText = "";
					int errorId;
					Intent sendIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null)
						{
							nowListeningText = describeNowPlaying(audioItem);
							if(nowListeningText.length() == 0)
							{
								nowListeningText = getString(R.string.listening_to, AppNames.getAppName(this, stationId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Downloads the track and then plays it: a PendingIntent to the playback
					// service carries the row, playlist id, manager prefix, title and a pending
					// intent that reloads the playlist, and the cache service fires it when the
					// download finishes.
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						int downloadIntentId;
						Intent playActionIntent;
						PendingIntent playAction;
						String title;
						Intent loadIntent;
						PendingIntent loadAction;
						Playlist list;

						// Each PendingIntent gets its own request code from IdGenerator.next(), so
						// two pending intents for the same service are not merged into one.
						downloadIntentId = IdGenerator.next();

						list = playlist;
						title = audioItem.title;

						playActionIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
						playActionIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playActionIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if(list != null)
						{
							playActionIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
						}
						playActionIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, playlistManagerPrefix());
						if((title != null) && !title.isEmpty())
						{
							playActionIntent.putExtra(EXTRA_TITLE, title);
						}

						loadIntent = createPlaylistLoadIntent(playlistFileName());
						loadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playActionIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadAction);
						playAction = PendingIntent.getService(this, downloadIntentId, playActionIntent, 0);

						if(playAction != null)
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playAction);
							}
							else
							{
								// Without a bound cache service the download request and the play
								// action go as intent extras.
								Intent autoplayIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								autoplayIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								autoplayIntent.putExtra(EXTRA_AUTOPLAY, true);
								autoplayIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playAction);
								startService(autoplayIntent);
							}
							trackEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Plain download, with the same cacheable and not-live checks as
					// download-and-play.
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the request is ignored.
				if((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_GROUP_PLAY_IMMEDIATELY:
			case MENU_GROUP_PLAY_TRACK:
				// Both play groups play the row at once and count as an analytics event.
				playTrackAt(itemId);
				trackEvent = true;
				break;

			case MENU_GROUP_PAUSE_TRACK:
				// Pause and stop act only when the row is the current track of this list in the
				// service.
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_STOP_TRACK:
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_RESET_TO_BEGINNING:
				if((audioService != null) && (playlist != null))
				{
					boolean progressReset = false;

					// The current row seeks to 0 and its stored progress is reset; any other row
					// only has its stored progress reset, which needs the cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						progressReset = true;
					}
					else if(cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(itemId), 0);
						progressReset = true;
					}

					if(progressReset)
					{
						RecyclerView.Adapter adapter = rv.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_LOCAL_FILE:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a delete intent.
						if(cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// The event name and analytics title are read for play and download-and-play actions.
		if(trackEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;
		boolean handled = true;

		switch(item.getItemId())
		{
			case R.id.share:
				Intent sendIntent;

				String listeningText = "";
				// Shares the service's now-playing text and, for a shareable item, its uri;
				// without a loaded track it describes this list's current item, and without either
				// it names the app.
				if((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if((audioItem != null) && (audioItem.isShareable()))
					{
						if(listeningText.length() > 0)
						{
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				}
				else
				{
					if((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						listeningText = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				if(listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppNames.getAppName(this, stationId));
				}

				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// The shuffle entries are also passed to the base class, since handled is false.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				// Repeat entries need a playlist; without one they are left to the base class.
				if(playlist != null)
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.stop:
				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
		}

		// Unhandled items go to the base class, which decides the return value.
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private MenuItem refreshItem;

	/**
	 * Expands the refresh action view to show progress; before the menu item exists it only
	 * records the request in progressActive for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else
		{
			// Show the progress once the menu item exists.
			progressActive = true;
		}
	}
	
	/**
	 * Collapses the progress view if the item exists, and clears any request still recorded.
	 */
	private void hideRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int seedColor)
	{
		LinearLayout controls;

		// NO_COLOR leaves the controls' background as it is; the colours are applied again from
		// the seed either way.
		if(toolbarSwatchColor != NO_COLOR)
		{
			toolbarColor = toolbarSwatchColor;
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

		}

		applyThemeColors(seedColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reloads the ad into the same content area used in onCreate.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// -------------------------------------------------------------------------------------------
	// -- Context menu.
	// -------------------------------------------------------------------------------------------
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Each item's id is the row position, which onContextItemSelected reads back; an invalid
		// position adds no items.
		if((playlist == null) || (!playlist.isValidIndex(position)))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if(audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneEnabled)
		{
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsSound.
			if(hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if(notificationEnabled)
		{
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled)
		{
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled)
		{
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// -------------------------------------------------------------------------------------------
	// -- Audio service methods.
	// -------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other row plays at once.
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
}

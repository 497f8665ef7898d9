/*
 * Runs an audio playlist screen whose buttons, list taps and context-menu choices become intents
 * or direct calls on a bound AudioService, while AudioServiceReceiver turns the service's local
 * broadcasts back into seek bar, time, title and button updates. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Audio477261_PlaylistManager;
 * PlaylistManagerReceiver learns of each result and reads the list through the manager's static
 * getPlaylist. onStart binds the service and registers the three receivers, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes live in shared preferences, and setting a
 * track as a ringtone, notification or alarm sound goes through a write-settings step and then a
 * storage-permission step.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, for playlist row taps and for building each
 * row's context menu, so PlaylistAdapter calls straight back into onItemClick and
 * onCreateItemContextMenu. Most fields below are UI state that has to match what the bound service
 * reports; they are reset or looked up again in onStop, onStart and updatePlaybackUi.
 */
public class Audio477261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Identifier used for ringtone permission requests
	private static final int PERMISSION_SET_RINGTONE = 1;

	// Identifier used for notification sound permission requests
	private static final int PERMISSION_SET_NOTIFICATION = 2;

	// Identifier used for alarm sound permission requests
	private static final int PERMISSION_SET_ALARM = 3;

	private static boolean defaultEnabled = true;

	// Shared instance of ParentChecker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created on first use by showToast and then reused, so a new shuffle or repeat message
	 * replaces the text of the toast already on screen instead of queueing another one.
	 */
	private Toast toast                       = null;
	/**
	 * Both tint colours start equal and are recomputed by applyColors from the toolbar theme or
	 * swatch; activeColor tints controls that are on, and inactiveColor, a muted form of it, tints
	 * shuffle and repeat while they are off.
	 */
	private int activeColor                   = 0xdfffffff;
	private int inactiveColor                 = 0xdfffffff;
	/**
	 * Background colour from the toolbar swatch, copied onto the music controls bar in
	 * onToolbarSwatchReady; left unset when the swatch reports -1.
	 */
	private int toolbarColor;
	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; null until the first
	 * connection, which is why nearly every control path checks it first.
	 */
	private AudioService audioService;
	/**
	 * True from a successful connection until onServiceDisconnected or onStop; playTrack binds
	 * again while it is false.
	 */
	private boolean serviceBound              = false;
	/**
	 * Set by cacheConnection when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; while it is null, the context-menu download and delete actions start
	 * AudioCacheService with an intent that carries the same URI instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set as soon as a bind is requested and left true after the connection succeeds, so onStart
	 * does not bind twice and onStop knows an unbind is owed; only onStop clears it.
	 */
	private boolean serviceStarting           = false;
	/**
	 * Switches that decide which sound and share entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; all start enabled, and no code in this class assigns
	 * them again.
	 */
	private boolean ringtoneEnabled           = true;
	private boolean notificationEnabled       = true;
	private boolean alarmEnabled              = true;
	private boolean shareEnabled              = true;
	private boolean shareMenuEnabled          = true;
	/**
	 * Phase of the paused-time blink: the blinker's runnable shows the current time when this is
	 * true, hides it when false, and then flips it.
	 */
	private boolean blinkVisible              = false;

	/**
	 * Receivers for service, ringtone and playlist-manager broadcasts; each is created and
	 * registered in onStart only while it is null, and unregistered and nulled in onStop, so each
	 * start/stop cycle holds one registration of each.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Handler used to push messages to the UI thread
	private final Handler handler = new Handler();

	/**
	 * Index from AppNames.getNameIndex, fetched in onCreate while it is still -1 and used to pick
	 * the app name for the fallback share text.
	 */
	int themeId = -1;
	/**
	 * Background cache-state pass; cancelled and cleared in onStop.
	 */
	private MetadataTask metadataTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2) and read by
	 * onPrepareDialog to fill the fields and by onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Last title passed to setTrackTitle. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can show it again after rotation.
	 */
	private String statusText;

	/* Variables to preserve state for info dialog box. These are used to populate the dialog and
	 * preserve state across rotations. */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable, so when the progress dialog
	 * is recreated after rotation, onPrepareDialog(3) restarts the fetch for it; null there means
	 * the fetch has ended or was cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URI that isNewUrl refuses to fetch again; saved across rotation. Declared volatile so
	 * that a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;

	// True if the playlist can be expanded
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are available; cleared in
	 * onCreate and by whichever of onServiceConnected or refreshList consumes it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Display rotation recorded in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played at
	 * most once, by onServiceConnected or refreshList, whichever first finds both a playlist and
	 * the service, and is then reset to -1.
	 */
	private int autoPlayTrack   = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Playlist recycler view
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshList to scroll back to the saved listIndex and by saveListPosition to read
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// Options menu
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu consumes it, and it is saved across rotation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true when the playlist comes from the
	 * playlist manager.
	 */
	private boolean refreshNeeded;

	// Info dialog box
	boolean showingTrackInfo;

	// Tracks
	private Playlist playlist;
	private AudioCacheApi cacheLoader;

	// Playback controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by setCurrentTime, setTotalTime, setTrackTitle and
	 * updatePlayPauseVisibility; onStop nulls trackTitleView and seekBar so that a later start
	 * finds fresh views.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Pending permission request and track index
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this carries a ringtone, notification or alarm request
	 * across the settings screen and the permission prompt. -1 in both means nothing is pending,
	 * and each branch that ends the flow resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Blinks the current-time view while playback is paused: each run of this runnable flips the
	 * view between visible and invisible. It is started on entering Paused and stopped by
	 * resetBlink, which also forces the view back to visible.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable()
	{
		@Override
		public final void run() {

			if (currentTimeView != null)
			{

				if (blinkVisible)
				{

					currentTimeView.setVisibility(View.VISIBLE);

				}
				else {

					currentTimeView.setVisibility(View.INVISIBLE);

				} // end if

				blinkVisible = !blinkVisible;

			} // end if

		} // end run

	});

	/**
	 * Supplies the parent activity class names from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {

		// Return the parent classes array
		return getResources().getStringArray(R.array.activity_000_classes);

	} // getParentClasses

	/**
	 * Self-rescheduling progress tick. It copies the service position into the seek bar and the
	 * time text, then posts itself again one second later only while the service reports playing,
	 * so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run() {

			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					// getPosition gives -1 when no position is known; the time text then shows
					// 0:00 instead of a formatted -1.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					} // end if

					if (audioService.isPlaying())
					{
						// Do this again in a second
						seekBar.postDelayed(progressRunnable, 1000L);
					} // end if

				} // end if

			} // end if

		} // end run

	};

	/*
	 * Ensure updatePlaybackUi() is called whenever audioService connects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs once the bind completes. It refreshes the controls, restarts the blink if this
		// playlist is paused, reconciles the local playlist with the one the service holds, then
		// performs any pending auto-play; each step checks audioService again before using it.
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					// Flash the time view while paused
					blinker.start();

				} // end if

			} // end if

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds this same playlist, its instance replaces the
					// local one, so the current index and player state are shared; the service's
					// start position is reset to 0 and play-when-ready turned off.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use playlist from service
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						// Update list display
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);

						} // end if

					} // end if

				}
				else {

					// A missing or empty service playlist is replaced by the local one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

				} // end if

				// An explicit track from the intent takes precedence over auto-play of the first
				// track; both requests are cleared after one attempt.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;

				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;

				} // end if

			} // end if

			// The icons follow the modes stored in preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		} // end onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName component) {

			// Only the flag is cleared; audioService keeps its reference, so callers still reach
			// the old object until a reconnect or onDestroy.
			serviceBound = false;

		} // end onServiceDisconnected

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {

			// Points the cache at audio_cache.dat and folds this screen's own cache file into it
			// through mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio477261_cache.dat");

		} // end onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName component) {

			cacheBound = false;
			cacheLoader = null;

		} // end onServiceDisconnected

	};

	/**
	 * The order matters: the music controls stub is inflated before the buttons are looked up,
	 * saved state is read before deciding how to get the playlist, and any load or expansion is
	 * only started here, with its result delivered later to the receivers registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio477261_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id of its layout root instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			// A failed inflate hides the stub.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			} // end if

		} // end if

		// Set click listeners for control buttons
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		} // end if

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		} // end if

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} // end if

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		} // end if

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		} // end if

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		} // end if

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		} // end if

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		} // end if

		// Initialize the playlist view
		recyclerView  = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not alter its size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppNames.getNameIndex(this);
		} // end if

		// Check playlist state
		boolean restoring = false;

		// The keys here must match those written in onSaveInstanceState; restoring ends up true
		// when the info dialog was open or when a fetch was pending.
		if (savedInstanceState != null)
		{
			// Restore state
			restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoring = true;

			} // end if

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Shows the saved title at once; updatePlaybackUi may replace it when the service
			// reports a track.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			} // end if

			// The restored refresh flags let onCreateOptionsMenu keep the refresh item and show
			// its progress if an expansion was still running.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // end if

		// Check arguments (passed by intent)
		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

		} // end if

		// Auto-play of the first track is turned off here, so only an explicit AutoPlayTrack index
		// from the intent can start playback.
		autoPlayFirst = false;

		// When the playlist manager is idle, this screen starts its own load or builds the list
		// directly; when the manager is already loading or expanding, its result will arrive as a
		// broadcast and nothing new is started.
		if (!Audio477261_PlaylistManager.isLoadingOrExpanding(this))
		{

			// Read playlist from resources
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio477261_track_types,
					R.array.Audio477261_track_files);

			if (playlistExpandable)
			{
				// Initialize from saved playlist (or expand it) after the broadcast receiver is registered
				refreshNeeded = true;

				// The load is limited to one day. When track info state is being restored, 0 is
				// passed instead of the one-day limit.
				loadPlaylist(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0L);

			}
			else {

				// Create playlist with content from array resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same playlist id, so both routes describe one playlist.
				builder.playlistId = "Audio477261/playlist_907910_417767_477261";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio477261_track_files,
						R.array.Audio477261_track_titles, R.array.Audio477261_track_descriptions,
						R.array.Audio477261_track_types);
				// The modes come from preferences, so a rebuilt list starts with the user's last
				// choices.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				// The adapter is attached now; auto-play still waits for the service connection if
				// that has not happened yet.
				refreshList();

			} // end if

		}
		else {

			// Initialize from saved playlist (or expand it) after the broadcast receiver is registered
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio477261_track_types,
						R.array.Audio477261_track_files);
				refreshNeeded = playlistExpandable;

			} // end if

			// An expansion in progress shows the refresh progress, or marks it pending until the
			// menu exists.
			if (Audio477261_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();

			} // end if

		} // end if

		// Volume keys control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the content ads layout and load contextual ads if not already done
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		} // end if

		// -1 asks applyColors to take the tint from the toolbar theme; onToolbarSwatchReady may
		// later pass a swatch colour instead.
		applyColors(-1);

	} // end onCreate

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	} // end onBackPressed

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

	} // end onRestoreInstanceState

	@Override
	protected void onResume()
	{
		super.onResume();

	} // end onResume

	/**
	 * Writes each key that onCreate reads back, under the same names. The info dialog's scroll
	 * offset is read from the live view only while the dialog is showing; otherwise no offset is
	 * written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// pendingItem is stored only while a fetch is pending, so its absence after a restore
		// means there was none.
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		} // end if

		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);

			} // end if

		} // end if

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);

	} // end onSaveInstanceState

	/**
	 * Builds the action bar menu each time it is created. Share is pinned as an action or removed,
	 * and the refresh item is kept only when refreshNeeded, with refreshItem cached so that
	 * showRefreshItem and hideRefreshItem can reach it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);

				} // end if

			} // end if

		}
		else {

			menu.removeItem(R.id.share);

		} // end if

		if (!refreshNeeded)
		{
			// With refreshItem cleared, showRefreshItem only marks progress as pending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);

		}
		else
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				// Applies progress that was requested before the menu existed.
				showRefreshItem();

			} // end if

		} // end if

		return(super.onCreateOptionsMenu(menuInflater, menu, false));

	} // end onCreateOptionsMenu

	/*
	 * Shows the refresh progress in the action bar, or marks it pending until the menu exists.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;

		}
		else {

			// onCreateOptionsMenu picks this up once the refresh item exists.
			progressPending = true;

		} // end if

	} // end showRefreshItem

	/*
	 * Hides the refresh progress in the action bar.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);

		} // end if

		// Cleared even without a menu item, so a menu created later does not show stale progress.
		progressPending = false;

	} // end hideRefreshItem

	/**
	 * Managed dialogs: 2 is the track info box and 3 the indeterminate progress shown while info
	 * is fetched. The framework creates each once and calls onPrepareDialog on every showDialog,
	 * so the per-track work lives there; removeDialog discards the instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return(new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Clearing the flag means a later rotation neither refills this
								// dialog nor counts as restoring info state in onCreate.
								showingTrackInfo = false;

							} // end onClick

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;

							} // end onCancel

						}).create());

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di) {

						// Cancelling the progress dialog stops the fetch, forgets the pending
						// track and removes the dialog, so the next showDialog(3) builds it anew.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);

						} // end if

					} // end onCancel

				});

				return(dialog);

			default:
				return(super.onCreateDialog(id));

		} // end switch

	} // end onCreateDialog

	/**
	 * Dialog 2 fills its fields from the trackInfo strings; dialog 3 starts the fetch for
	 * pendingItem, choosing a stream metadata fetch, an asset read or a file read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section below is shown only for a non-empty value. For example, with
				// trackInfoArtist empty and trackInfoYear set, the artist heading, divider and
				// text go GONE, while the year ones become VISIBLE with the year text.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						// A null or empty title falls back to the track_has_no_title string.
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));

					} // end if

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);

						} // end if

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);

						} // end if

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);

						} // end if

					}
					else {

						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);

						} // end if

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);

						} // end if

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);

						} // end if

					} // end if

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);

						} // end if

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);

						} // end if

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);

						} // end if

					}
					else {

						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);

						} // end if

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);

						} // end if

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);

						} // end if

					} // end if

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);

						} // end if

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);

						} // end if

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);

						} // end if

					}
					else {

						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);

						} // end if

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);

						} // end if

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);

						} // end if

					} // end if

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);

						} // end if

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);

						} // end if

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);

						} // end if

					}
					else {

						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);

						} // end if

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);

						} // end if

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);

						} // end if

					} // end if

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);

						} // end if

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);

						} // end if

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posting defers the scroll until after the dialog view has been laid
							// out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run() {

										scrollView.scrollTo(0, trackInfoScrollY);

									} // end run

								});

							} // end if

							// Returning here skips the break; the scroll offset is restored only
							// when a description exists.
							return;

						} // end if

					}
					else {

						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);

						} // end if

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);

						} // end if

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);

						} // end if

					} // end if

				} // end if

				break;

			case 3:
				// pendingItem is copied into a final local so the callbacks keep the item even
				// after the field is cleared.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						// A live stream's page is fetched unless its URI equals lastBadUrl. A
						// null URI also skips the fetch and shows empty info.
						if (isNewUrl(item.uri))
						{
							pendingItem = item;

							// Shows the track info dialog, and keeps the URI of a stream whose page failed
							MetadataFetchTask.Callback fetchListener = new Audio477261_MetadataCallback(this, item);

							// Show progress dialog while downloading data
							MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
							// infoTask is set before execute, so cancelling the progress dialog
							// can stop it.
							infoTask = fetchTask;
							fetchTask.execute(item.uri);

							return;

						} // end if

						// Reading this stream's page failed last time
						showTrackInfo(item, ShoutcastInfo.empty());

						return;

					} // end if

					// Get audio file metadata
					pendingItem = item;

					// Shows the track info dialog with the file's tags
					InfoListener fetchListener = new Audio477261_TrackInfoCallback(this, item);

					// Assets are opened as file descriptors on the UI thread and handed to
					// AssetInfoTask; other items go to FileInfoTask by their URI.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
						infoTask = assetTask;

						try
						{
							String filename = item.uri;
							// Before the playlist is back (a progress dialog restored with the
							// screen) its folder is the one every playlist has.
							String storageName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							// For example, folder audio and uri a.mp3 give audio/a.mp3; a null or
							// empty folder leaves a.mp3 as the path.
							String path = (storageName != null) && (!"".equals(storageName)) ?
									storageName + "/" + filename : filename;

							assetTask.execute(getAssets().openFd(path));

							return;

						}
						catch (IOException e)
						{

							// When the asset cannot be opened, the fetch state is dropped and a
							// posted runnable removes the progress dialog and shows the info box
							// with only the item's own title and description. Posting keeps these
							// dialog changes out of the current onPrepareDialog call.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run() {

										removeDialog(3);
										showTrackInfo(item, ShoutcastInfo.empty());

									} // end run

								});

							} // end if

							return;

						}

					} // end if

					FileInfoTask fileTask = new FileInfoTask(fetchListener);
					infoTask = fileTask;
					fileTask.execute(item.uri);

					return;

				} // end if

				// No pending item means the fetch was cancelled or already finished. The progress
				// dialog is then dismissed on the next message loop turn, with a toast that the track
				// info could not be got.
				if (handler != null)
				{
					handler.post(new Audio477261_ShowUnavailableTask(this));

				} // end if

				break;

		} // end switch

	} // end onPrepareDialog

	/**
	 * Context menu items carry the track index as their item id and the action as their group id:
	 * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12
	 * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart position, 19
	 * delete the cached copy. A case that breaks still returns true; only id -1 and unknown groups
	 * reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// -1 marks an item that is not a track row.
		if (trackIndex == -1)
		{

			// Fall through to super
			return(super.onContextItemSelected(item));

		} // end if

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null)
				{
					pendingItem = trackItem;
					// onPrepareDialog(3) picks up pendingItem and starts the fetch.
					showDialog(3);

				} // end if

			} // end if

			return(true);

		} // end if

		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// With system-settings write access, the flow goes straight to the storage
					// permission step; otherwise the user is sent to the settings screen first and
					// onActivityResult continues the flow.
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_SET_RINGTONE, trackIndex);

					}
					else {

						requestSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);

					} // end if

					return(true);

				} // end if

				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_SET_NOTIFICATION, trackIndex);

					}
					else {

						requestSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);

					} // end if

					return(true);

				} // end if

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_SET_ALARM, trackIndex);

					}
					else {

						requestSettingsPermission(PERMISSION_SET_ALARM, trackIndex);

					} // end if

					return(true);

				} // end if

				break;

			case 4:
				// Share builds a plain-text SEND intent; without a playlist or an item, a toast
				// explains why and the method still returns true.
				if (shareEnabled)
				{
					Intent theIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null)
						{
							// describeItem combines the title, artist, album, year and a shareable
							// URI into the listening_to text.
							String shareText = describeItem(trackItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeId));

							} // end if

							theIntent = new Intent(Intent.ACTION_SEND);
							theIntent.setType("text/plain");
							theIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						}
						else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

						} // end if

					}
					else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					} // end if

					if (theIntent != null)
					{
						startActivity(theIntent);
						return(true);

					} // end if

				} // end if

				break;

			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);

					if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.trackType.isLiveStream()))
					{
						// A fresh request code gives this PendingIntent its own identity, since
						// PendingIntent matching ignores extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String autoPlayTitle = trackItem.title;

						// Intent that plays the track once it has been downloaded
						Intent playIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_ID", currentPlaylist.id);

						} // end if

						playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX",
								Audio477261_PlaylistManager.getActionPrefix());

						if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty())
						{
							playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TITLE", autoPlayTitle);

						} // end if

						// The playlist load intent travels inside the play intent as its own
						// PendingIntent, with another fresh request code.
						Intent loadIntent = Audio477261_PlaylistManager.createLoadIntent(this, "Audio477261_playlist.json");
						playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service takes the download directly; otherwise the
							// same URI and auto-play intent are sent in a DOWNLOAD start intent.
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri,
										false, true, pendingIntent);

							}
							else {

								Intent i = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", trackItem.uri);
								i.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", true);
								i.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);

							} // end if

						}
						else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

							return(true);

						} // end if

						getEventName();
						getActivityTitleForAnalytics();

						return(true);

					} // end if

				} // end if

				break;

			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);

					// Only cacheable, non-stream tracks can be downloaded; others fall through to
					// the final return true.
					if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.trackType.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(trackItem.uri);

						}
						else {

							Intent intent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false);
							startService(intent);

						} // end if

						return(true);

					} // end if

				} // end if

				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent to fall back on.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem trackItem = playlist.getItem(trackIndex);

					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);

						return(true);

					} // end if

				} // end if

				break;

			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				return(true);

			case 16:
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);

					return(true);

				} // end if

				break;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);

					return(true);

				} // end if

				break;

			// Restarting seeks the service to 0 when the row is the current track, and also stores
			// 0 as the cached progress; for other rows only the cached progress is reset. The rows
			// are then redrawn to show the change.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean updateNeeded = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(trackIndex), 0);

						} // end if

						updateNeeded = true;

					}
					else if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(trackIndex), 0);
						updateNeeded = true;

					} // end if

					if (updateNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return(true);

						} // end if

					} // end if

				} // end if

				break;

			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);

					if (trackItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(trackItem.uri);

						}
						else {

							Intent intent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", trackItem.uri);
							startService(intent);

						} // end if

						return(true);

					} // end if

				} // end if

				break;

			default:
				return(super.onContextItemSelected(item));

		} // end switch

		return(true);

	} // end onContextItemSelected

	/**
	 * Play hands the local playlist to the service before sending PLAY for the current index, or 0
	 * without a playlist. Previous and next go to the service when it holds this playlist;
	 * otherwise they only move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Activity is calling service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					i.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();

				} // end if

			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);

				} // end if

			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);

				} // end if

			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);

				}
				else if (playlist != null)
				{
					playlist.previous();

					// Update list display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();

					} // end if

				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				} // end if

			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);

				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Update list display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();

					} // end if

				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				} // end if

			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, with each step confirmed by a toast.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));

				}
				else {

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));

				} // end if

			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();

				switch (repeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));

						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));

						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));

						break;

					default:
						break;

				} // end switch

			} // end if

		} // end if

	} // end onClick

	/**
	 * True when the service holds the same playlist, whatever its playback state; most UI updates
	 * are limited to this case.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));

	} // end isPlayingThisPlaylist

	// Event handler for toolbar popup menu clicks.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Repeat items are handled only with a playlist; shuffle items change the mode but leave
		// handled false, so the superclass also sees them.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);

				} // end if

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

				}
				else {

					handled = false;

				} // end if

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				}
				else {

					handled = false;

				} // end if

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				}
				else {

					handled = false;

				} // end if

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Saving the scroll position first lets refreshList restore it when the expanded list
			// arrives.
			case R.id.refresh:
				// Reload playlist
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
			{
				String trackInfo = "";

				// The share text prefers the service's now-playing text plus the track URI when
				// the item allows sharing, then a description of the local current track, and
				// finally the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track))))
					{
						trackInfo = getString(R.string.listening_to, title);

					} // end if

					AudioItem trackItem = audioService.getCurrentItem();

					if ((trackItem != null) && trackItem.isShareable())
					{
						if (trackInfo.length() > 0)
						{
							trackInfo += " ";

						} // end if

						trackInfo += trackItem.uri;

					} // end if

				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					trackInfo = describeItem(playlist.getCurrentItem());

				} // end if

				if (trackInfo.length() == 0)
				{
					// Share something
					trackInfo = getString(R.string.listening_to, AppNames.getAppName(this, themeId));

				} // end if

				Intent theIntent = new Intent(Intent.ACTION_SEND);
				theIntent.setType("text/plain");
				theIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(theIntent);
				break;
			}

			default:
				handled = false;
				break;

		} // end switch

		if (!handled)
		{

			// Fall through to super
			return(super.onOptionsItemSelected(item));

		} // end if

		return(true);

	} // end onOptionsItemSelected

	// Event handler for popup menu preparation
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle mode submenu icon
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		// Checks the submenu entry that matches the stored shuffle mode; the repeat submenu below
		// does the same, defaulting to the off entry.
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();

			if (subMenu != null)
			{
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);

				} // end if

			} // end if

		} // end if

		// Update repeat mode submenu icon
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeat)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;

				} // end switch

				MenuItem item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);

				} // end if

			} // end if

		} // end if

		return(super.onPrepareOptionsMenu(menu));

	} // end onPrepareOptionsMenu

	/**
	 * The modes are kept in a named preferences file, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return(getSharedPreferences(
				"com.zenreVex.djsholawatremix.AudioActivity", Context.MODE_PRIVATE));

	} // end getPrefs

	/**
	 * The stored name is turned back into a constant with valueOf, defaulting to SEQUENTIAL when
	 * the key is absent; the playlist, service and SEQUENTIAL fallbacks apply only when no
	 * preferences object is returned. A stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		}
		else {

			shuffleMode = null;

		} // end if

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;

			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();

			}
			else {

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			} // end if

		} // end if

		return(shuffleMode);

	} // end getShuffleMode

	/**
	 * Applies the mode to the local playlist and then to the service's list, refreshes the icon,
	 * stores the mode name, and shows the message when one is given; the menu paths pass null and
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();

			} // end if

		} // end if

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled again only when hasSameOrder reports that it differs
			// from the local one, or when there is no local list.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true))
			{
				servicePlaylist.shuffle();

			} // end if

		} // end if

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();

			} // end if

		} // end if

		if (message != null && message.length() > 0)
		{
			showToast(message);

		} // end if

	} // end setShuffleMode

	/**
	 * SEQUENTIAL restores the shuffle drawable with the muted tint; SHUFFLE keeps the current
	 * drawable and tints it with the active colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;

					break;

				case SHUFFLE:
					color = activeColor;

					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;

			} // end switch

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		} // end if

	} // end updateShuffleIcon

	/**
	 * Mirrors getShuffleMode: the stored REPEAT_MODE name with OFF as the default, and the
	 * playlist, service and OFF fallbacks only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));

		}
		else {

			repeatMode = null;

		} // end if

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;

			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();

			}
			else {

				repeatMode = Playlist.RepeatMode.OFF;

			} // end if

		} // end if

		return(repeatMode);

	} // end getRepeatMode

	/**
	 * Unlike shuffle, no reordering is involved: the service gets the mode through its own setter,
	 * then the local playlist takes it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);

		} // end if

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;

		} // end if

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();

			} // end if

		} // end if

		if (message != null && message.length() > 0)
		{
			showToast(message);

		} // end if

	} // end setRepeatMode

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
	 * drawable. Each recognised mode ends with the SRC_IN tint on the last line, so only OFF looks
	 * muted.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;

					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;

					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					color = activeColor;

					break;

				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;

			} // end switch

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		} // end if

	} // end updateRepeatIcon

	// Ensures audio service is started, and shows play status
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start audio service if not already bound
		if ((!serviceBound) && (!serviceStarting))
		{
			serviceStarting = true;

			// The START action with BIND_AUTO_CREATE creates the service if needed; the rest of
			// the setup happens in audioConnection.onServiceConnected.
			Intent intent = new Intent("com.zenreVex.djsholawatremix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

		} // end if

		// The receivers are registered on the LocalBroadcastManager, so only broadcasts sent
		// inside this app reach them.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED");
			filter.addAction("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenreVex.djsholawatremix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);

			} // end if

		} // end if

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);

			} // end if

		} // end if

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);

			} // end if

		} // end if

		// Set up the playback UI
		updatePlaybackUi();

	} // end onStart

	// Saves the playlist, unbinds the audio service, and unregisters broadcast receivers
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Audio477261_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();

			} // end if

		} // end if

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;

		} // end if

		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if (serviceStarting)
		{
			// serviceStarting stays true after a successful connection, so this branch also
			// releases an established bind.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;

		} // end if

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;

		} // end if

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;

		} // end if

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;

		} // end if

		// Dropped so that the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();

	} // end onStop

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the background, an expandable playlist is refreshed from the manager's last
		// status: EXPANDED expands again, SAVED reloads with the one-day age limit, and any other
		// status leaves the list as it is.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio477261_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();

			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);

			} // end if

		} // end if

	} // end onRestart

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position, player state and current track are stored on every pause.
		saveListPosition();

		retainingInstance = false;

	} // end onPause

	@Override
	protected void onDestroy()
	{
		// Cancels the info fetch and drops the pending track and the service reference before the
		// superclass teardown.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;

		} // end if

		pendingItem = null;
		audioService = null;

		super.onDestroy();

	} // end onDestroy

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	} // end onDelayedAdLoad

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());

	} // end onRetainCustomNonConfigurationInstance

	@Override
	protected boolean isDetailActivity()
	{
		return(false);

	} // end isDetailActivity

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio477261_activity_title));

	} // end getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");

	} // end getActivityTypeForAnalytics

	// Returns the analytics event name for this activity type
	private static String getEventName()
	{
		return("Audio".toLowerCase() + "_event");

	} // end getEventName

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);

	} // end getHandleCustomWindowColor

	@Override
	protected boolean isParentReachable()
	{
		return(parentChecker.isReachable(this,
				"material"));

	} // end isParentReachable

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);

	} // end isToolbarEnabled

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);

	} // end setContentView

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means the swatch had no background. The text colour is applied either way, and a -1
		// text colour makes applyColors fall back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);

			} // end if

		} // end if

		applyColors(textColor);

	} // end onToolbarSwatchReady

	/**
	 * Builds a template playlist with the shared id and the current modes, hands it to the manager
	 * through setPlaylist, then starts the EXPAND action with the resource array ids and the file
	 * name. Completion arrives as PLAYLIST_EXPANDED, whose handler hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio477261_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio477261/playlist_907910_417767_477261";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio477261_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio477261_track_files);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio477261_track_titles);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio477261_track_descriptions);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio477261_track_types);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME",
				"Audio477261_playlist.json");
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshItem();

	} // end expandPlaylist

	/**
	 * The SAVE intent carries only the file name, so the list itself is handed over first through
	 * the static setPlaylist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.action.SAVE", null,
				this, Audio477261_PlaylistManager.class);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME",
				"Audio477261_playlist.json");
		Audio477261_PlaylistManager.setPlaylist(playlist);
		startService(intent);

	} // end savePlaylist

	/**
	 * Asks the manager to read the saved JSON file, passing the age limit; the outcome comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.action.LOAD", null,
				this, Audio477261_PlaylistManager.class);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME",
				"Audio477261_playlist.json");
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);

	} // end loadPlaylist

	/*
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set the playlist field to newPlaylist first, so isIdentical compares the
		// service's list with the new one, and a different playlist in the service is left alone.
		// For example, if the service list's index 3 holds a different item from the one playing,
		// the playing item is searched for in the new list with indexOf and then by URI; found at
		// 5, it becomes the new current index, while -1 changes nothing.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareMerge();

				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;

					} // end if

					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);

							} // end if

						}
						else {

							index = -1;

						} // end if

					} // end if

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);

					} // end if

				} // end if

				// The service's playback state is copied onto the new list before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();

			} // end if

			// Also reached when the service had no playlist, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;

		} // end if

	} // end syncServicePlaylist

	/**
	 * Attaches the adapter on the first call and swaps its playlist afterwards, scrolls to the
	 * saved listIndex, then performs at most one pending auto-play. For example, with
	 * autoPlayTrack 2 and the service paused on another playlist, track 2 starts; paused on this
	 * playlist, nothing starts, but the request is still cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;

		} // end if

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio477261));

		}
		else {

			// Update the view with new data
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

			} // end if

		} // end if

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);

			} // end if

		} // end if

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				// A specific track was requested
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);

				} // end if

				autoPlayTrack = -1;

			}
			else {

				// Without any auto-play request, the method ends here.
				if (!autoPlayFirst)
				{
					return;

				} // end if

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					// Auto-play first track, if requested
					playTrack(0);

				} // end if

			} // end if

			autoPlayFirst = false;

		} // end if

	} // end refreshList

	/**
	 * Stores the first fully visible row, or 0 when there is none, for example on an empty list,
	 * along with the playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;

		} // end if

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1)
		{
			listIndex = 0;

		} // end if

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());

				} // end if

				editor.commit();

			} // end if

		} // end if

	} // end saveListPosition

	/*
	 * Ensures user interface matches audio service.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The controls are live only when the service holds this playlist; otherwise
			// everything is reset to a stopped look.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Show the current track duration
					seekBar.setMax(audioService.getDuration());

					// Show title of current track if none is shown yet
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());

					} // end if

					int currentPosition = audioService.getPosition();
					String currentTime;

					if (currentPosition != -1)
					{
						// Show the current track position
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);

					}
					else {

						seekBar.setProgress(0);
						currentTime = "0:00";

					} // end if

					setCurrentTime(currentTime);

					int duration = audioService.getDuration();

					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Update it in a second
						seekBar.postDelayed(progressRunnable, 1000L);

					} // end if

				}
				else {

					// There's no track loaded in the service
					seekBar.setProgress(0);

				} // end if

				// The listener is set again on each refresh. A user drag seeks only when the
				// service plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStartTrackingTouch(SeekBar bar) {

							} // end onStartTrackingTouch

							@Override
							public void onStopTrackingTouch(SeekBar bar) {

							} // end onStopTrackingTouch

							@Override
							public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

								if (fromUser && (audioService != null))
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);

									} // end if

									// Update TextView to show the new position
									setCurrentTime(TimeFormatter.format(progress));

								} // end if

							} // end onProgressChanged

						});

				updatePlayPauseVisibility(audioService.isPlaying());

			}
			else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops any paused blink and leaves the time visible.
				resetBlink();

				// Reset list to normal state (in case audio was just stopped)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();

				} // end if

			} // end if

		} // end if

	} // end updatePlaybackUi

	/*
	 * Shows either the play or pause button in the status bar.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// A service that is playing another playlist still leaves the play button showing here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);

		} // end if

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);

			}
			else {

				playButton.setVisibility(View.VISIBLE);

			} // end if

		} // end if

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);

		} // end if

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);

			}
			else {

				pauseButton.setVisibility(View.GONE);

			} // end if

		} // end if

	} // end updatePlayPauseVisibility

	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);

		} // end if

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);

		} // end if

	} // end setTrackTitle

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);

		} // end if

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);

		} // end if

	} // end setCurrentTime

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);

		} // end if

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);

		} // end if

	} // end setTotalTime

	@Override
	public final void onItemClick(int index) {

		// Negative indexes are ignored; any other index goes to playTrack.
		if (index < 0)
		{
			return;

		} // end if

		playTrack(index);

		getEventName();

		getActivityTitleForAnalytics();

	} // end onItemClick

	/**
	 * Adds entries with the row index as the item id and the action as the group id, matching the
	 * switch in onContextItemSelected. Entries appear only for a valid index, and the ringtone
	 * entry also needs voice telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);

				}
				else {

					menu.setHeaderTitle(R.string.audio_context_menu_title);

				} // end if

				if (ringtoneEnabled && hasVoiceTelephony())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

				} // end if

				if (notificationEnabled)
				{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

				} // end if

				if (alarmEnabled)
				{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

				} // end if

				if (shareEnabled)
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);

				} // end if

			} // end if

		} // end if

	} // end onContextMenu

	/**
	 * Explains the need in a dialog, then on OK opens the system write-settings screen for this
	 * package with request code 50; Cancel or dismissal clears the pending values.
	 */
	private void requestSettingsPermission(final int action, final int index)
	{
		// Both pending values must survive until onActivityResult with request code 50 continues
		// the flow.
		pendingRequestCode = action;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

				} // end switch

			} // end onClick

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;

			} // end onCancel

		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, listener, cancelListener);

	} // end requestSettingsPermission

	/**
	 * For example, when lastBadUrl holds a stream URI, that same URI returns false and any other
	 * non-null URI returns true; null returns false.
	 */
	private boolean isNewUrl(String uri)
	{
		return((uri != null) && (!uri.equals(lastBadUrl)));

	} // end isNewUrl

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, builds
	 * the info strings and shows dialog 2. With stream info, the title becomes the item title, a
	 * blank line and the song title, or just the item title when no song is reported. Artist,
	 * album and year are cleared so that onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run() {

					removeDialog(3);

					// Null, or the ShoutcastInfo.empty() instance compared by reference, means
					// there is no stream data.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String lineSep = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								(item.title + lineSep + lineSep + info.getSongTitle()) : item.title;

						// Any non-zero online value counts as online.
						String onlineStatus = info.online != 0 ?
								getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline);

						trackInfoShoutcast =
								onlineStatus + lineSep +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);

					}
					else {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} // end if

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set flag to indicate the track info dialog box was opened
					showingTrackInfo = true;

					showDialog(2);

				} // end run

			});

		} // end if

	} // end showTrackInfo

	/**
	 * For example, title Song, artist A, no album and year 1999 give Song (A, 1999), and a
	 * shareable item adds a space and its URI. With no title, the URI alone is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String name = item.title;

			if ((name != null) && (name.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					name += " (";

					if (hasArtist)
					{
						name += artist;

						if (hasAlbum)
						{
							name += ", " + album;

						} // end if

						if (hasYear)
						{
							name += ", " + year;

						} // end if

					}
					else {

						if (hasAlbum)
						{
							name += album;

							if (hasYear)
							{
								name += ", " + year;

							} // end if

						}
						else if (hasYear)
						{
							name += year;

						} // end if

					} // end if

					name += ")";

				} // end if

				if (item.isShareable())
				{
					if (name.length() > 0)
					{
						name += " ";

					} // end if

					name += item.uri;

				} // end if

				description = name;

			}
			else {

				name = item.uri;

				if ((name != null) && (name.length() > 0))
				{
					description = item.uri;

				} // end if

			} // end if

		} // end if

		return(getString(R.string.listening_to, description));

	} // end describeItem

	/**
	 * With -1, the active colour becomes the toolbar theme's text colour, or stays as it was when
	 * the theme attribute is missing; inactiveColor is then a muted form from that theme, or equal
	 * to activeColor. Play, pause, previous, next and both time labels get the active colour, and
	 * shuffle and repeat get the inactive one until their icon updates run.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);

			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));

				activeColor = color;

			} // end if

		}
		else {

			activeColor = color;

		} // end if

		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);

		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, theme), activeColor);

		} // end if

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		} // end if

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		} // end if

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);

		} // end if

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);

		} // end if

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		} // end if

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		} // end if

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		} // end if

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		} // end if

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);

		} // end if

	} // end applyColors

	@Override
	protected void onUserLeaveHint()
	{

	} // end onUserLeaveHint

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			} // end if

			if (toast != null)
			{
				toast.setText(message);
				toast.show();

			} // end if

		} // end if

	} // end showToast

	/**
	 * Sets the local current index, then looks up the track through the adapter; with no adapter
	 * or no item there, nothing is sent. Otherwise the service gets this playlist and a PLAY
	 * intent for the index. When the service is not bound, the same intent is used to bind again,
	 * and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);

		} // end if

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(index);

		} // end if

		if (track != null)
		{
			if (audioService != null)
			{
				// Activity is calling service
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);

				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				i.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", index);
				startService(i);

				// reference to track label may need to be refreshed
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceStarting = true;

					// Service is bound with BIND_AUTO_CREATE
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);

				}
				else {

					// Reset title bar, blinking time, seek bar
					updatePlaybackUi();

				} // end if

			} // end if

		} // end if

	} // end playTrack

	/**
	 * The action constant doubles as the runtime permission request code, so
	 * onRequestPermissionsResult can map the result back to the sound type. The track index waits
	 * in pendingTrackIndex until the result arrives.
	 */
	private void requestPermissionThenSet(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Without storage permission, the request goes out, after a rationale dialog when the
		// system asks for one, and finishes in onRequestPermissionsResult; with the permission,
		// the sound is set at once and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when OK is pressed and serves as the
								// request code.
								ActivityCompat.requestPermissions(Audio477261.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

						} // end switch

					} // end onClick

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;

					} // end onCancel

				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, listener, cancelListener);

			}
			else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			} // end if

		}
		else {

			switch (requestCode)
			{
				case PERMISSION_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);

					break;

				case PERMISSION_SET_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case PERMISSION_SET_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);

					break;

				default:
					break;

			} // end switch

			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		} // end if

	} // end requestPermissionThenSet

	// Event handler for permission request dialog
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {

		// The track index comes from pendingTrackIndex, which was set before the request. Both
		// pending values are reset below whatever the outcome.
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				// An empty grant array, as when the prompt is interrupted, counts as a refusal.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				} // end if

				break;

			case PERMISSION_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				} // end if

				break;

			case PERMISSION_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				} // end if

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		} // end switch

		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	} // end onRequestPermissionsResult

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions report true here.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);

		} // end if

		return(canWrite);

	} // end canWriteSettings

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 comes from requestSettingsPermission. The result code is ignored and
		// access is checked again; if it is granted, the pending action continues to the storage
		// permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);

				} // end if

			}
			else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;

			} // end if

		} // end if

		super.onActivityResult(requestCode, resultCode, data);

	} // end onActivityResult

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * index, that the track is not a live stream, and that a ringtone has voice telephony, with a
	 * toast giving the reason for the first check that fails. SetRingtoneService then receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);

				} // end if

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						String soundName = getSoundTypeName(ringtoneType);

						String message = getString(R.string.unable_to_set_live_stream, soundName);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

						return;

					} // end if

					if (!hasVoiceTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;

					} // end if

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);

				}
				else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				} // end if

			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} // end if

		}
		else {

			String soundName = getSoundTypeName(ringtoneType);

			String message = getString(R.string.unable_to_set_no_external_storage, soundName);

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		} // end if

	} // end setAsSound

	private boolean hasVoiceTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager is treated as having voice telephony.
		return((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

	} // end hasVoiceTelephony

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw(new IllegalArgumentException("Invalid type: " + soundType));

		} // end switch

		return(getString(resId));

	} // end getSoundTypeName

	/**
	 * Stops the blink and forces the time visible, since the blinker may have left it hidden.
	 */
	private void resetBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);

		} // end if

	} // end resetBlink

	/**
	 * Background pass that reconciles each track's cache record with the files on disk and with
	 * the service's playback state, reading everything through its activity field. It returns
	 * whether any record changed, and onPostExecute redraws the rows only in that case. The loop
	 * checks isCancelled before each track.
	 */
	final class MetadataTask extends AsyncTask
	{
		Audio477261 activity;

		@Override
		protected final void onCancelled() {

		} // end onCancelled

		@Override
		protected final Object doInBackground(Object[] parameters) {

			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = NetworkUtils.isCacheAllowed();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is matched
					// instead of the service's item, and sameList is false, so no row is given a
					// playing state.
					AudioItem playing = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();

					for (int index = 0; (index < numTracks) && (!isCancelled()); index++)
					{
						AudioItem currentItem = activity.playlist.getItem(index);

						if (currentItem != null)
						{
							String filename = currentItem.uri;
							boolean isCurrentItem = currentItem.matches(playing);

							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

								// Pinned records are unflagged when caching is disallowed or the
								// cached file is gone; downloaded records are flagged when the
								// file exists and reset to NONE otherwise.
								if (cacheItem.pinned)
								{
									// Clear the cached flag if caching is off or the file is gone
									boolean isFileAvailable = cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (!isFileAvailable)
									{
										activity.cacheService.setItemFlag(filename, false);
										changed = true;

									} // end if

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Cached file may have been deleted
									boolean isFileAvailable = cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (isFileAvailable)
									{
										activity.cacheService.setItemFlag(filename, true);

									}
									else {

										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

									} // end if

									changed = true;

								} // end if

								CacheItem.CacheState itemStatus = cacheItem.state;

								// Queued tracks start downloading when auto-download is allowed; a
								// PLAYING or STREAMING record for a track the service is not
								// playing becomes STOPPED.
								if (autoDownload && (itemStatus == CacheItem.CacheState.QUEUED))
								{
									if (currentItem.isCacheable() &&
											(!currentItem.trackType.isLiveStream()))
									{
										activity.cacheService.downloadFile(
												currentItem.uri);

									} // end if

								}
								else if (((itemStatus == CacheItem.CacheState.PLAYING) ||
										(itemStatus == CacheItem.CacheState.STREAMING)) &&
										(!sameList || !isCurrentItem))
								{
									// Audio service is not playing track
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);

									changed = true;

								} // end if

							} // end if

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service state; a stopped service leaves its record unchanged.
							if (sameList && isCurrentItem)
							{
								AudioCacheService updateService = activity.cacheService;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										updateService.setItemStatus(filename,
												CacheItem.CacheState.STREAMING);

									}
									else {

										updateService.setItemStatus(filename,
												CacheItem.CacheState.PLAYING);

									} // end if

									changed = true;

								}
								else if (activity.audioService.isPaused())
								{
									updateService.setItemStatus(filename,
											CacheItem.CacheState.PAUSED);
									changed = true;

								} // end if

							} // end if

						} // end if

					} // end for

				}
				else {

					// Without the audio service, only the file checks run.
					int numTracks = activity.playlist.size();

					for (int index = 0; (index < numTracks) && (!isCancelled()); index++)
					{
						AudioItem currentItem = activity.playlist.getItem(index);

						if (currentItem != null)
						{
							String filename = currentItem.uri;

							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

								if (cacheItem.pinned)
								{
									// Clear the cached flag if caching is off or the file is gone
									boolean isFileAvailable = cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (!isFileAvailable)
									{
										activity.cacheService.setItemFlag(filename, false);
										changed = true;

									} // end if

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Cached file may have been deleted
									boolean isFileAvailable = cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (isFileAvailable)
									{
										activity.cacheService.setItemFlag(filename, true);

									}
									else {

										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

									} // end if

									changed = true;

								} // end if

							} // end if

						} // end if

					} // end for

				} // end if

			}
			else if (activity.playlist != null)
			{
				// No cache service loaded
				AudioCacheService cacheService = activity.cacheService;

			} // end if

			return(changed);

		} // end doInBackground

		@Override
		protected final void onPostExecute(Object result) {

			// The rows are redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean)result;

			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				// Update the cache state shown in list rows
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();

				} // end if

			} // end if

		} // end onPostExecute

	} // end MetadataTask

	/**
	 * The same listener handles OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

	} // end showConfirmDialog

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zenreVex.djsholawatremix.SetRingtoneService.ERROR".equals(action);

			} // end if

		} // end onReceive

	} // end SetRingtoneReceiver

	/**
	 * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
	 * with the stored modes, sync it into the service and redraw; LOADED also saves it again and
	 * restarts the paused blink, while EXPANDED hides the refresh progress. NOT_LOADED starts an
	 * expansion, and ERROR hides the progress only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean usePlaylist = true;

			if ("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before it is replaced: with no service, or with
				// a service that holds a different playlist, the new list is not handed over
				// below. For example, a service that holds no playlist leaves usePlaylist true.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usePlaylist = false;

				} // end if

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Reads the list from the manager's static getPlaylist; when it is null, nothing
				// on screen changes.
				Playlist loadedPlaylist = Audio477261_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Update the user interface with states loaded from storage
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The adopted list is written back through savePlaylist right away.
					savePlaylist();

					if (usePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

					} // end if

					// Reset title bar, blinking time, seek bar
					updatePlaybackUi();

					// Start time blinking if service is already paused
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							// Flash the time view while paused
							blinker.start();

						} // end if

					} // end if

				} // end if

			}
			else if ("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist, will be refreshed on receipt of PLAYLIST_EXPANDED
				expandPlaylist();

			}
			else if ("com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usePlaylist = false;

				} // end if

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio477261_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Update the user interface with states loaded from storage
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (usePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

					} // end if

				} // end if

				// The progress is hidden even when no list came back.
				hideRefreshItem();

			}
			else if (!"com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zenreVex.djsholawatremix.Audio477261.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;

					} // end switch

				} // end if

			} // end if

		} // end onReceive

	} // end PlaylistManagerReceiver

	/**
	 * Turns service broadcasts into UI updates, but only while the service holds this playlist.
	 * STATE_CHANGED updates buttons, blink, seek bar and title for each state and then redraws the
	 * rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;

			} // end if

			if ("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing already shows the pause button and a zeroed position before
					// playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());

						} // end if

						updatePlayPauseVisibility(true);
						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);

						} // end if

						setCurrentTime("0:00");

						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						} // end if

						if (seekBar != null)
						{
							seekBar.setProgress(0);

						} // end if

						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						resetBlink();

						// A stale title is blanked on stop, while the no-track text is left in
						// place.
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
						{
							// Clear the old track title
							setTrackTitle("");

						} // end if

						break;

					case Playing:
						// Reset blinking time and seek bar
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						resetBlink();

						break;

					case Paused:
						// Entering Paused starts the blink; the other states stop it through
						// resetBlink.
						updatePlayPauseVisibility(false);

						if (blinker != null)
						{
							// Flash the time view while paused
							blinker.start();

						} // end if

						break;

					default:
						break;

				} // end switch

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();

				} // end if

			}
			else if ("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.zenreVex.djsholawatremix.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));

				} // end if

			}
			else if ("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and a title other than no_track is showing, which keeps the stopped
				// screen clear.
				if ((text != null) && (text.length() != 0))
				{
					// Keep the title cleared while the service is stopped
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";

					} // end if

				}
				else {

					text = getString(R.string.no_track);

				} // end if

				setTrackTitle(text);

			}
			else if (!"com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zenreVex.djsholawatremix.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title unchanged.
				String message = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);

				} // end if

			} // end if

		} // end onReceive

	} // end AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		} // end onReceive

	} // end AudioCacheServiceReceiver

} // end Audio477261

package com.zenreVex.djsholawatremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service, bound by the screens and started with their actions. It plays the items of
 * one Playlist with a MediaPlayer: assets from the playlist folder, files by path, web files and
 * live streams by address. The list's cursor (its current index) is the track played; next and
 * previous move it by the list's repeat and shuffle modes. Every change is told to the screens by
 * local broadcasts (state, track, now-playing text, seek position, error).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.zenreVex.djsholawatremix.";

	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 477200;

	/** The running service, for the playlist managers' hooks; touched on the main thread only. */
	private static AudioService instance;

	/** Where the next prepared track starts, ms; used once, then back to 0. */
	public int startPosition;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	/** Whether the track being prepared starts once ready (a pause while preparing clears it). */
	private boolean startWhenPrepared;
	/** Whether a list handed over by setPlaylist starts playing at once. */
	private boolean playWhenReady;
	/** The repeat mode while no list is set; a list carries its own. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	private boolean foreground;

	/** A PLAY for a playlist not in the service waits here until its manager has loaded it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private BroadcastReceiver loadFailureReceiver;

	// ----- Hooks of the playlist managers (called on their worker thread).

	/**
	 * A playlist file was read. If a PLAY waits for this playlist, the service takes it and plays
	 * the requested track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if (instance != null) {
					instance.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * A playlist was expanded; this is the expanded list. If the service holds that playlist, it
	 * takes the expanded one, with the held list's modes and its cursor on the track the service
	 * has, so the added tracks are played and a later PLAY by index names the new rows.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if (instance != null) {
					instance.playlistExpanded(expanded);
				}
			}
		});
	}

	private void playlistLoaded(Playlist loaded) {
		if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		int index = pendingTrackIndex;
		clearPendingLoad();
		setPlaylist(loaded);
		play(index);
	}

	private void playlistExpanded(Playlist expanded) {
		if (playlist != null && expanded != null && playlist.isSamePlaylist(expanded)) {
			expanded.repeatMode = playlist.repeatMode;
			expanded.shuffleMode = playlist.shuffleMode;
			expanded.setCurrentIndex(currentItem != null ? expanded.indexOfUri(currentItem.uri) : -1);
			setPlaylist(expanded);
		}
	}

	// ----- Service.

	@Override public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			clearPendingLoad();
			stopPlayback();
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		}
		// ACTION_START only brings the service up.
		return START_NOT_STICKY;
	}

	@Override public void onDestroy() {
		clearPendingLoad();
		releasePlayer();
		leaveForeground();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	// ----- API of the screens.

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a list; it starts playing only while setPlayWhenReady(true) is in force. */
	public void setPlaylist(Playlist list) {
		playlist = list;
		if (list != null) {
			list.playerState = state;
		}
		if (playWhenReady && list != null && state == PlaybackState.Stopped) {
			play(list.getCurrentIndex());
		}
	}

	/**
	 * True: a list handed over (now, if the service is idle, or later by setPlaylist) starts
	 * playing from its current track. False: lists are only handed over; playback going on is left
	 * alone.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		if (playWhenReady && playlist != null && state == PlaybackState.Stopped) {
			play(playlist.getCurrentIndex());
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Idle: nothing playing, preparing or paused. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared: position, duration and seeking mean something. */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	/** The track is played from the network (a web file or a live stream). */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	/** Position in the track, ms; -1 when no track is prepared. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Length of the track, ms; -1 when unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		if (!hasTrack() || isLiveStream(currentItem)) {
			return -1;
		}
		int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track loaded in the player (kept after it stops); null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Seeks the prepared track; while one is preparing, it will start at ms. */
	public void seekTo(int ms) {
		if (hasTrack()) {
			if (!isLiveStream(currentItem)) {
				player.seekTo(ms);
			}
		} else if (state == PlaybackState.Preparing) {
			startPosition = ms;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	// ----- Actions.

	/**
	 * PLAY: the track TRACK_INDEX (the list's current one without it) of the service's list. With
	 * a PLAYLIST_ID that is not the service's list, the list is loaded first through
	 * PLAYLIST_LOAD_INTENT, and its manager's failure broadcasts (PLAYLIST_MANAGER_PREFIX) end the
	 * wait with an error.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent == null) {
				broadcastError(getString(R.string.error_no_playlist));
				return;
			}
			clearPendingLoad();
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			listenForLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setNowPlayingText(title);
			}
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				clearPendingLoad();
				broadcastError(getString(R.string.audio_service_playlist_not_loaded));
			}
			return;
		}
		play(index);
	}

	/**
	 * Plays track index of the list (its current track for -1). The track already in the player
	 * goes on: resumed if paused, left alone if playing or preparing.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (player != null && state != PlaybackState.Stopped && AudioItem.same(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (state == PlaybackState.Preparing) {
				startWhenPrepared = true;
			}
			return;
		}
		loadTrack(item);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			startWhenPrepared = false;
		}
	}

	/** NEXT: the next track by the list's modes; at the end of a list that does not repeat, nothing changes. */
	private void next() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			loadTrack(playlist.getCurrentItem());
		}
	}

	/** PREVIOUS: the previous track; on the first one (no wrap) the track starts over. */
	private void previous() {
		if (playlist == null) {
			return;
		}
		if (playlist.previous()) {
			loadTrack(playlist.getCurrentItem());
		} else if (hasTrack() && AudioItem.same(playlist.getCurrentItem(), currentItem)) {
			seekTo(0);
		} else if (playlist.getCurrentItem() != null) {
			loadTrack(playlist.getCurrentItem());
		}
	}

	// ----- Player.

	private void loadTrack(AudioItem item) {
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		currentItem = item;
		Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
		broadcast(trackChanged);
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		startWhenPrepared = true;
		try {
			streaming = setDataSource(player, item);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	/**
	 * Points the player at the item: an asset is opened from the playlist folder of the assets, an
	 * address with a network scheme is streamed, anything else is a file path (or file: uri).
	 *
	 * @return true when the track comes from the network.
	 */
	private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		String uri = item.uri;
		if (item.isAsset()) {
			String folder = (playlist != null ? playlist.folder : null);
			AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mp.setDataSource(afd);
				} else {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} finally {
				afd.close();
			}
			return false;
		}
		String scheme = Uri.parse(uri).getScheme();
		if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
			mp.setDataSource(uri);
			return true;
		}
		mp.setDataSource(scheme != null ? Uri.parse(uri).getPath() : uri);
		return false;
	}

	@Override public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		if (startWhenPrepared) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	/** The track ended: the list moves on by its modes (ONE_TRACK plays it again); at its end playback stops. */
	@Override public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			loadTrack(playlist.getCurrentItem());
		} else {
			stopPlayback();
		}
	}

	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(currentItem);
		}
		return true;
	}

	@Override public void onSeekComplete(MediaPlayer mp) {
		if (mp == player) {
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
			broadcast(intent);
		}
	}

	/** The track cannot be played: playback stops and the screens are told why. */
	private void fail(AudioItem item) {
		stopPlayback();
		String name = (item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcastError(getString(R.string.audio_service_unable_to_play, name));
	}

	private void stopPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			MediaPlayer mp = player;
			player = null;
			prepared = false;
			streaming = false;
			try {
				mp.reset();
			} catch (IllegalStateException ignored) {
				// A player in its error state has nothing left to reset.
			}
			mp.release();
		}
	}

	private static boolean isLiveStream(AudioItem item) {
		return item != null && item.trackType != null && item.trackType.isLiveStream();
	}

	// ----- State and broadcasts.

	private void setState(PlaybackState newState) {
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlaybackState.Playing) {
			enterForeground();
		} else if (newState == PlaybackState.Stopped || newState == PlaybackState.Paused) {
			leaveForeground();
		}
		if (state == newState) {
			return;
		}
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = (text != null ? text : "");
		if (foreground) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.notify(NOTIFICATION_ID, buildNotification());
			}
		}
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	// ----- Waiting for a playlist load.

	private void listenForLoadFailure(String managerPrefix) {
		if (managerPrefix == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loadFailureReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				if (pendingPlaylistId != null) {
					clearPendingLoad();
					broadcastError(getString(R.string.audio_service_playlist_not_loaded));
				}
			}
		};
		broadcastManager.registerReceiver(loadFailureReceiver, filter);
	}

	private void clearPendingLoad() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		if (loadFailureReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailureReceiver);
			loadFailureReceiver = null;
		}
	}

	// ----- Foreground while playing, so playback goes on when no screen is shown.

	private void enterForeground() {
		if (foreground) {
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}
		startForeground(NOTIFICATION_ID, buildNotification());
		foreground = true;
	}

	private Notification buildNotification() {
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.build();
	}

	private void leaveForeground() {
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
}

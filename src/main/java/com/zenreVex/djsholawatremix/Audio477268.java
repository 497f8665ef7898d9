/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next and seek
 * controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio477268_PlaylistManager, which hands
 * the result back through a static holder and announces it over local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek bar, time and
 * title updates, but only while the service is playing this activity's playlist. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the activity's playlist and the
 * service's. Row context menus start track info lookups, downloads, cache removal and ringtone,
 * notification or alarm setting behind write-settings and storage permission checks, and the
 * broadcast receivers are registered in onStart and unregistered in onStop.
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

import com.zenreVex.djsholawatremix.AudioService.PlaybackState;
import com.zenreVex.djsholawatremix.CacheItem.CacheState;
import com.zenreVex.djsholawatremix.Playlist.AdvanceReason;
import com.zenreVex.djsholawatremix.Playlist.LoadMode;
import com.zenreVex.djsholawatremix.Playlist.RepeatMode;
import com.zenreVex.djsholawatremix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so the same playTrack path handles both button-free row taps and menu
 * selections.
 */
public class Audio477268
extends
	AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches it and then resumes the pending sound request.
	 */
	private static final int PERMISSION_REQUEST_SETTINGS = 50;
	/**
	 * The three sound request codes double as runtime permission request codes and as the value
	 * kept in pendingRequestCode, so onRequestPermissionsResult and setSoundWithPermission can map
	 * each one back to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Dialog ids for showDialog. The progress dialog is shown first and its onPrepareDialog step
	 * starts the metadata fetch; showTrackInfo later removes it and shows the info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and treats the item id
	 * as the playlist index; onCreateItemContextMenu adds the track info, sound and share groups,
	 * while the remaining groups are handled in onContextItemSelected as well.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAYLIST_PLAY = 14;
	private static final int CONTEXT_MENU_PLAYLIST_SET = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_REMOVE_CACHED = 19;

	private static boolean isFirstRun = true;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppNames, and the share actions pass it
	 * to AppNames.getAppName for their fallback text.
	 */
	int appNameIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Remember which sound type and which row a permission flow is for while the settings screen
	 * or permission dialog is open; -1 means nothing pending, and every completion or cancellation
	 * path puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Builds the share text for one item as "title (album, artist, year)" with only the present
	 * parts, appends the uri for shareable items, and falls back to the uri alone when the title
	 * is empty; the result is formatted through R.string.listening_to.
	 */
	private String getListeningToText(AudioItem item)
	{
		String listeningToText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one detail exists, and ", " goes
				// only between present parts. Example: title "Song", no album, artist "A", year
				// "2001" gives "Song (A, 2001)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
								title += ", " + year;
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}

				// The uri follows the title and details after one space, so a shareable "Song (A)"
				// becomes "Song (A) " plus its uri.
				if (item.isShareable())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				listeningToText = title;
			}
			else
			{
				// With no title the uri stands alone; when both are empty the text passed to the
				// format string stays "".
				String url = item.uri;
				if (url != null && url.length() > 0)
					listeningToText = item.uri;
			}
		}

		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with the service's playback state, returning whether any record changed so
	 * onPostExecute can redraw the list. The activity field must be assigned before execute, since
	 * doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{

		Audio477268 activity;

		@Override
		protected final Boolean doInBackground(Void... unused)
		{
			boolean changed = false;

			// Both the playlist and a connected cache service are needed; otherwise nothing is
			// examined and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When saving is not allowed, every fileExists check below is false, so pinned
				// items lose their pin and downloaded items fall back to NONE.
				boolean allowSave = NetworkUtils.isCacheAllowed();
				boolean allowQueue = NetworkUtils.isDownloadAllowed();

				// With the audio service present the pass also updates play status; without it
				// only the pinned and downloaded records are checked against disk.
				if (activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, an empty item is used so no
					// row here matches as current.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							boolean isCurrentItem = item.matches(currentItem);

							// Only urls the cache service already knows are reconciled; unknown
							// items go straight to the current-item status step.
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// if item was previously saved to cache storage...
								if (cacheItem.pinned)
								{
									// check if the file still exists, and reset persistent storage flag if not...
									boolean fileExists = allowSave && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}

								// else if item was previously flagged as downloaded...
								else
								if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// check if the file has been removed from cache storage...
									boolean fileExists = allowSave && activity.cachedFileExists(cacheItem.fileName);
									// A downloaded but unpinned record is pinned when its file is
									// found and reset to NONE when it is not; changed is set in
									// both cases.
									if (fileExists)
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									changed = true;
								}

								// if item data was queued for off-line downloading...
								CacheState state = cacheItem.state;
								// Queued records are handed to the downloader only while downloads
								// are allowed and the item is cacheable and not a live stream; a
								// queued live stream stays queued.
								if (allowQueue && state == CacheState.QUEUED)
								{
									// trigger downloader if item can be downloaded...
									if (item.isCacheable() && !item.trackType.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}

								// else if item was being streamed or played...
								else
								if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									// if no longer playing, set status to STOPPED...
									if (!playingCurrentPlaylist || !isCurrentItem)
									{
										// A record left as PLAYING or STREAMING for an item the
										// service is no longer playing from this playlist is
										// marked STOPPED.
										activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// update status of current item if playing or paused...
							if (playingCurrentPlaylist && isCurrentItem)
							{
								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped service
								// leaves the record as it is.
								if (activity.audioService.isPlaying())
								{
									CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(url, state);
									changed = true;
								}
								else
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Same disk checks without playback state. The continue statements skip pinned
					// items whose file still exists and records that are not DOWNLOADED, so
					// changed is set only when a flag or status was actually written.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned item whose file is gone loses its pin; a downloaded
								// unpinned one gains a pin or drops to NONE.
								if (cacheItem.pinned)
								{
									boolean fileExists = allowSave && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										continue;
									activity.audioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
										continue;
									boolean fileExists = allowSave && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
				else
				{
				}
			}
			// False also covers the case where the playlist or cache service was missing.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task (onStop cancels it) or an unchanged pass leaves the list alone;
			// otherwise every row is redrawn so the cache states show.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Applies the results of the playlist manager's load, expand and error broadcasts to the
	 * activity's playlist, the service and the views.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one: true when the service has no playlist or holds the same
				// one.
				boolean resumeOnReload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences before the swap and are stamped on the loaded
				// list, so the user's saved shuffle and repeat choice wins over what the file
				// stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded playlist through a static holder rather than in
				// the intent; null means nothing usable arrived and the views stay as they were.
				Playlist loadedPlaylist = Audio477268_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service receives the new list with its current track carried over before
					// the adapter is rebound, so the rows and the service agree on the current
					// index.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load path saves here; the expand intent already asks the manager to
					// save after expanding.
					savePlaylist();

					if (resumeOnReload)
					{
						audioService.setPlaylist(playlist);
						// startPosition is reset to 0 every time a playlist is handed to the service,
						// here and elsewhere.
						audioService.startPosition = 0;
					}
					refreshPlaybackViews();

		        	// refreshPlaybackViews does not start blinking, so a paused track on this
		        	// playlist restarts the blinking time display here.
		        	if (audioService != null && isPlayingPlaylist())
		        	{
		        		if (audioService.getState() == PlaybackState.Paused)
		        		{
		        			if (titleBlinker != null)
		        				titleBlinker.start();
		        		}
		        	}
				}
			}
			else
			if ("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// When the manager reports that no playlist was loaded, an expansion is requested
				// instead; its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else
			if ("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean resumeOnReload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Same swap as the load path, but without saving and without refreshing the
				// playback views.
				Playlist loadedPlaylist = Audio477268_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resumeOnReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh spinner started by expandPlaylist even when no playlist came
				// back.
				stopRefreshAnimation();
			}
			else
			if ("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else
			if ("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// The status extra holds a PlaylistStatus name; valueOf throws for a name the enum
				// does not have.
				String statusString = intent.getStringExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error stops the spinner; save and load errors change
					// nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else
			if ("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}

	}

	/**
	 * Applies the audio service's broadcasts to the control bar. Every broadcast is ignored unless
	 * this activity's playlist is the one the service plays, so playback of another list never
	 * moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.zenreVex.djsholawatremix.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.STATE");

				// valueOf throws when the state extra is missing or names no PlaybackState.
				switch (PlaybackState.valueOf(state))
				{
				// Preparing shows the pause button and resets the bar and time to zero before the
				// new track's duration is known.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updateControlButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackViews();
					updateControlButtons(true);
					stopTitleBlink();
					break;
				case Stopped:
					// onStop clears seekBar, so a stop broadcast arriving afterwards looks the
					// view up again.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updateControlButtons(false);
					stopTitleBlink();
					// A stop clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Paused shows the play button and blinks the elapsed time until playing or
				// stopping calls stopTitleBlink.
				case Paused:
					updateControlButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;
				}

				// Every state change redraws all rows so the row showing the current track
				// reflects the new state; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.zenreVex.djsholawatremix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the bar's maximum, which
					// refreshPlaybackViews sets from getDuration.
					int position = intent.getIntExtra("com.zenreVex.djsholawatremix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else
			if ("com.zenreVex.djsholawatremix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.zenreVex.djsholawatremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// A non-empty text is blanked only while the service is stopped and the title
					// is not already the no-track text.
					if (audioService != null)
					{
						if (audioService.getState() == PlaybackState.Stopped)
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = ""; // playback was manually stopped, don't show status updates
					}
				}
				setTrackTitle(text);
			}
			else
			if ("com.zenreVex.djsholawatremix.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it unchanged.
				String text = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}

	}

	private int toolbarColor;
	/**
	 * Inflated view of the track info dialog, read by onPrepareDialog to fill it and by
	 * onSaveInstanceState to record its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's text and scroll position; they are saved and restored
	 * with the instance state so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; set before the progress dialog opens and cleared by
	 * showTrackInfo, a cancel, an asset error or onDestroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewUrl compares against it; a live stream's metadata is fetched only when its url differs.
	 * It is restored from the saved state key "LastBad7Html".
	 */
	volatile String lastTrackUrl;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist that must go through the manager; it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 to play once the service and playlist are both available; onCreate clears
	 * it and it is reset after each use.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null before the menu exists or when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * starts the animation once the item is there.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be showing; saved across recreation and cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private static ParentChecker parentChecker = new ParentChecker();
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi audioCacheApi;
	private Toast toast = null;

	/**
	 * Tints for the controls: activeColor for enabled icons and text, inactiveColor for shuffle
	 * and repeat when off; applyTheme rewrites both.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, serviceBound only when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds whenever bindRequested is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so the Runnables posted through it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView can act on it first consumes it.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's serviceRef gives the service instance; the checks below allow for it
			// being null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackViews();
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}
			// If the service already holds the same playlist with items, the activity adopts the
			// service's instance so the rows show the service's current index; otherwise the
			// activity's list is handed to the service. Either way the service is told not to
			// start on its own.
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// Adopting the service's instance also swaps it into the adapter, so the list
					// and the service share one playlist object.
					if (playlist.isSamePlaylist(audioServicePlaylist)) // stuff in service is same kind of stuff we're using for the UI?
					{
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					// An empty or missing service playlist is replaced by the activity's.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}

				// A track from the launching intent takes priority over autoPlayFirst, and both
				// are cleared afterwards.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1; // consume intent
					autoPlayFirst = false;
				}
				else
				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connection the cache service is pointed at "audio_cache.dat" and
			// "Audio477268_cache.dat" is merged into it and deleted; on disconnect the API
			// reference is dropped.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio477268_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheApi = null;
		}

	};

	/**
	 * Each run toggles the visibility of the elapsed-time view; stopTitleBlink stops the blinker
	 * and forces the view visible again.
	 */
	private TitleBlinker titleBlinker =
		new TitleBlinker(
			new Runnable()
			{

				@Override
				public final void run()
				{
					// Does nothing until setCurrentTime has looked the view up.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
						titleBlinkOn = !titleBlinkOn;
					}
				}

			}
		);

	/**
	 * Receives a finished metadata lookup and builds the dialog text on the UI thread through the
	 * handler; for an empty lookup only the item's title and description are shown.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		// Clearing these first means a restored progress dialog does not start another fetch.
		trackInfoTask = null;
		gettingTrackInfo = null;
 		final AudioItem _item = item;
 		final ShoutcastInfo _shoutcastInfo = shoutcastInfo;
		if (handler != null)
		{
	 		handler.post
	 			(
	 				new Runnable()
	 				{

						@Override
						public final void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							String titleText;
							String shoutcastText;

							// Without stream info the title stands alone; with it the song title
							// follows after a blank line and the stream text lists status, current
							// and unique listeners, peak, maximum and bitrate, one per line.
							if (_shoutcastInfo == null || _shoutcastInfo == ShoutcastInfo.empty())
							{
								titleText = _item.title;
								shoutcastText = "";
							}
							else
							{
								String lineSeparator = System.getProperty("line.separator");
								titleText = _item.title;
								if (_shoutcastInfo.getSongTitle().length() > 0)
									titleText += lineSeparator + lineSeparator + _shoutcastInfo.getSongTitle();
								shoutcastText =
									getString
										(
											_shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
										)
									+ lineSeparator
									+ getString
										(
											R.string.metadata_current_listeners,
											_shoutcastInfo.currentListeners, _shoutcastInfo.uniqueListeners
										)
									+ lineSeparator
									+ getString
										(
											R.string.metadata_peak_listeners,
											_shoutcastInfo.peakListeners
										)
									+ lineSeparator
									+ getString
										(
											R.string.metadata_max_listeners,
											_shoutcastInfo.maxListeners
										)
									+ lineSeparator
									+ getString
										(
											R.string.metadata_bitrate,
											_shoutcastInfo.bitrate
										);
							}
							trackInfoTitle = titleText;
							trackInfoShoutcast = shoutcastText;
							// Artist, album and year are always blanked here, so onPrepareDialog
							// hides those sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = _item.description;
							trackInfoScrollY = 0;

							// Removing the progress dialog before showing this one means only one
							// of the two is on screen.
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

					}
				);
		}
	}

	/**
	 * The same listener handles OK and Cancel; the which argument tells them apart, and the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list scroll position uses
	 * getPreferences, a separate file for this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.zenreVex.djsholawatremix.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// A stored name that is not a ShuffleMode makes valueOf throw; the fallback chain below
		// runs only when getPrefs returns null.
		ShuffleMode result = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else
			if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Applies the mode to the activity's list and the service's list, updates the icon, stores the
	 * choice and shows the optional hint.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String okHint)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the just-shuffled
			// activity list; when both are the same object hasSameOrder holds, so the list is
			// shuffled once, not twice.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)
					audioServicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before
				// getShuffleMode is next read.
				editor.commit();
			}
		}
		if (okHint != null && okHint.length() > 0)
			showToast(okHint);
	}

	/**
	 * Sequential draws the muted tint and shuffle the active tint on the current drawable; any
	 * other value gets the muted tint and returns early.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int tintColor = this.activeColor;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = this.inactiveColor;
				break;
			case SHUFFLE:
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as getShuffleMode: an unknown stored name throws, and the fallbacks run only
	 * when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		RepeatMode result = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else
			if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * The service is told through setRepeatMode, while the activity's playlist field is set
	 * directly.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String okHint)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (okHint != null && okHint.length() > 0)
			showToast(okHint);
	}

	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int tintColor = this.activeColor;
			// Only OFF uses the muted tint; the other modes fall through to the active tint
			// applied after the switch.
			switch (repeatMode)
			{
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = this.inactiveColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the pending request, then asks whether to open the system write-settings screen for
	 * this package; the answer comes back in onActivityResult under PERMISSION_REQUEST_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
    	showConfirmDialog
    		(
    			getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener()
    			{

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The package uri opens the settings page for this app only.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    intent.setData(Uri.parse("package:" + Audio477268.this.getPackageName()));
						    startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}

    			},
    			new DialogInterface.OnCancelListener()
    			{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

    			}
    		);
	}

	/**
	 * Before Android M writing system settings needs no grant, so the method always returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			granted = Settings.System.canWrite(this);
		return granted;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the previous text instead of queueing
	 * new toasts.
	 */
	private void showToast(String okHint)
	{
		if (okHint != null && okHint.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(okHint);
				toast.show();
			}
		}
	}

	/**
	 * Chooses the control tints: -1 means derive the active color from the toolbar theme's text
	 * color, any other value is used as is. The inactive color is the theme's muted version of the
	 * active one, or equal to it when no toolbar theme is set.
	 */
	private void applyTheme(int toolbarSwatch)
	{
		// With -1 and no toolbar theme attribute, activeColor keeps its previous value.
		if (toolbarSwatch == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = toolbarSwatch;
			}
		}
		else
			activeColor = toolbarSwatch;

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);

		ImageView playButtonLocal = (ImageView)findViewById(R.id.play);
		if (playButtonLocal != null)
			playButtonLocal.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonLocal = (ImageView)findViewById(R.id.pause);
		if (pauseButtonLocal != null)
			pauseButtonLocal.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleViewLocal = (TextView)findViewById(R.id.track_title);
		if (trackTitleViewLocal != null)
			trackTitleViewLocal.setTextColor(activeColor);
		TextView currentTimeViewLocal = (TextView)findViewById(R.id.time_current);
		if (currentTimeViewLocal != null)
			currentTimeViewLocal.setTextColor(activeColor);
		ImageView prevButtonLocal = (ImageView)findViewById(R.id.prev);
		if (prevButtonLocal != null)
			prevButtonLocal.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButtonLocal = (ImageView)findViewById(R.id.next);
		if (nextButtonLocal != null)
			nextButtonLocal.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start muted here; updateShuffleIcon and updateRepeatIcon set the tint
		// that matches the mode.
		ImageView shuffleButtonLocal = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButtonLocal != null)
			shuffleButtonLocal.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButtonLocal = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButtonLocal != null)
			repeatButtonLocal.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeViewLocal = (TextView)findViewById(R.id.time_total);
		if (totalTimeViewLocal != null)
			totalTimeViewLocal.setTextColor(activeColor);
	}

	/**
	 * After the settings screen the grant is checked again; when granted and a request is pending,
	 * the flow continues to the storage permission step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each sound code runs setSound for the remembered row when the storage permission was
	 * granted; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_RINGTONE:
			// An empty result array means the request was interrupted and counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every request code, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The time views are looked up lazily and cached; setTotalTime and setCurrentTime are no-ops
	 * when the layout lacks them.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * True only when the service is connected and its playlist is the same playlist as the
	 * activity's; most UI reactions to the service are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null ? (playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false) : false;
	}

	private void stopTitleBlink()
	{
		if (titleBlinker != null)
		{
	        if (currentTimeView != null)
	        {
	        	titleBlinker.stop();
	            currentTimeView.setVisibility(View.VISIBLE);
	        }
		}
	}

	/**
	 * Shows exactly one of play or pause: pause only when running was asked for and the service is
	 * playing this playlist.
	 */
	private void updateControlButtons(boolean canRun)
	{
		canRun = canRun && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (canRun)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));

		if (pauseButton != null)
		{
			if (canRun)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Null urls never count as new.
	 */
	private boolean isNewUrl(String testUrl)
	{
		return testUrl != null && !testUrl.equals(lastTrackUrl);
	}

	/**
	 * Resolves the cache file name through the cache service and checks it on disk; a null or
	 * empty name, or no cache service, counts as missing.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}

	// Hands the given playlist to the audio service, keeping the track that is currently playing selected.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until both the service and the new list exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// When the service's list is identical to the activity's, the new list is handed
				// over as is; otherwise it must be the same playlist, or the method returns
				// without touching the service.
				Playlist.prepareMerge();
				if (!audioServicePlaylist.isIdentical(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is kept when it points at the item the service is
					// playing; otherwise the new list is searched by item, then by uri.
					int index = audioServicePlaylist.getCurrentIndex();
					// Example: the service plays track X at index 3 of its list and X sits at
					// index 5 of the new list; indexOf finds 5 and the new list's current index
					// becomes 5.
					if (index == -1 || !AudioItem.same(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list inherits the service's playback state whenever the service already
				// had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stores an empty playlist shell for this playlist id in the manager's static holder, then
	 * asks the manager to expand it from the four resource arrays and save it to the JSON file;
	 * the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477268_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio477268/playlist_907910_417767_477268";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The shell carries the current shuffle and repeat modes and this class's name as its id.
		Audio477268_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477268_track_files);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477268_track_titles);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477268_track_descriptions);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477268_track_types);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477268_playlist.json");
		// Tells the manager to write the expanded list to the file so later loads can use it.
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxFileAgeMillis is the oldest file age it
	 * may accept, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxFileAgeMillis)
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.action.LOAD", null, this, Audio477268_PlaylistManager.class);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477268_playlist.json");
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The parent check uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Marks the radio items that match the stored modes before the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				// Sequential checks the off item; any other shuffle mode checks the on item.
				item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// OFF is the default; ALL_TRACKS and ONE_TRACK pick their own items.
				int itemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions; the shuffle items leave processed false, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		boolean processed = false;
		switch (itemId)
		{
		// Shares what is playing: the service's now-playing text and shareable uri when it has a
		// track, whichever playlist that track is from; otherwise the activity's current item;
		// otherwise the app name.
		case R.id.share:
			{
				String listeningToText = "";
				// The no-track text is not shared as a title.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						listeningToText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (listeningToText.length() > 0)
							listeningToText += " ";
						listeningToText += currentItem.uri;
					}
				}
				else
				{
					// Without a track in the service, the activity's selected row is shared when
					// one is selected.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listeningToText = getListeningToText(playlist.getCurrentItem());
					}
				}

				// An empty text falls back to the app name so the share never goes out blank.
				if (listeningToText.length() == 0)
					listeningToText = getString(R.string.listening_to, AppNames.getAppName(this, appNameIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);
			}
			processed = true;
			break;
		// Saves the scroll position first so the rebuilt list can scroll back to it, then
		// re-expands the playlist and starts the spinner.
		case R.id.refresh:
			{
				savePlaylistIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			processed = true;
			break;
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		// Shuffle changes apply even with no playlist; repeat changes below are only handled when
		// a playlist exists, and otherwise go to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		// The stop action goes to the service as an intent rather than a direct call.
		case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			processed = true;
			break;
		}

		// Items not handled here are offered to the superclass.
		if (processed)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the control bar and list, restores the saved UI state, reads the auto-play extra, and
	 * either asks the manager for the playlist or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Broadcast manager used by onStart and onStop to register and unregister the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio477268_activity_title);

		// The control bar is a ViewStub filled with the music_controls layout; it must be inflated
		// before the buttons below can be found.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControls != null)
	    {
	    	musicControls.setLayoutResource(R.layout.music_controls);
	    	// View.NO_ID leaves the inflated root with the id from its own layout.
	    	musicControls.setInflatedId(View.NO_ID);
	        View musicControlsView = musicControls.inflate();
	        // If inflation yields no view, the stub is hidden.
	        if (musicControlsView == null)
	        	musicControls.setVisibility(View.GONE);
	    }

		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is dereferenced without a check, so the layout must contain the recycler
		// view.
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name index is looked up once per instance.
		if (appNameIndex == -1)
			appNameIndex = AppNames.getNameIndex(this);

		boolean restoringTrackInfo;
		// Restores the dialog and refresh state; a non-null status text is put back on the title
		// view at once.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Restoring the last url keeps isNewUrl from fetching the same stream again.
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// An in-flight fetch that survived recreation counts as restoring track info too.
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// -1 when the extra is absent.
		Intent intent = getIntent();
		if (intent != null)
		{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// autoPlayFirst is always off after onCreate, so only an explicit track from the intent
		// auto-plays.
		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is made and its
		// broadcast will deliver the playlist.
		if (!Audio477268_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is requested from the saved file and keeps the refresh
			// action.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio477268_track_types, R.array.Audio477268_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// A saved file is accepted for up to one day. While the track info dialog is being
				// restored, a max age of 0 is passed instead.
				long expiryTimeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				requestPlaylistLoad(expiryTimeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio477268/playlist_907910_417767_477268";
				Playlist.PlaylistExpander resourceExpander =
					expander.fromResources
						(
							this,
							R.array.Audio477268_track_files,
							R.array.Audio477268_track_titles,
							R.array.Audio477268_track_descriptions,
							R.array.Audio477268_track_types
						);
				resourceExpander.loadMode = LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation the restored flags are kept; only a fresh start recomputes them, and
			// the spinner resumes if an expansion is still running.
			if (savedInstanceState == null)
				playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio477268_track_types, R.array.Audio477268_track_files);
			if (Audio477268_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

	 	// Hardware volume keys control the music stream while this activity is in front.
	 	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is recorded when a display is available.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

	 	// Initial tint from the theme; onToolbarSwatchReady applies it again with the real colors.
	 	applyTheme(-1);
	}

	/**
	 * Creates the adapter once or swaps the playlist into the existing one, scrolls back to the
	 * saved row, and then handles a pending auto-play.
	 */
	private void refreshPlaylistView()
	{
    	if (recyclerView == null)
    		return;

   		// The adapter gets this activity as its context and as both row listeners.
   		if (recyclerView.getAdapter() == null)
    	{
   			PlaylistAdapter adapter =
				new PlaylistAdapter
				(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio477268
				);

   			recyclerView.setAdapter(adapter);
    	}
		else
		{
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    			adapter.setPlaylist(playlist);
		}

		// The saved first visible row from savePlaylistIndex, defaulting to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleIndex);
		}

		// Auto-play needs both a playlist and a connected service; before the connection arrives
		// onServiceConnected handles the pending track.
		if (playlist == null || audioService == null)
			return;

		// Example: an intent with AutoPlayTrack 2 while the service is paused on another playlist
		// plays track 2; while it plays anything, the track is dropped without playing.
		if (pendingAutoPlayTrack >= 0)
		{
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play happens only when the service is stopped, or paused on another playlist.
			// The pending track is consumed either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(pendingAutoPlayTrack);
			pendingAutoPlayTrack = -1; // consume intent
		}
		else
		if (!autoPlayFirst)
			return;
		else
		{
			// Without a pending track, track 0 plays under the same stopped or paused-elsewhere
			// condition.
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(0);
		}
		// Reached only when a pending track or autoPlayFirst was handled, so each request is acted
		// on once.
		autoPlayFirst = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
	 * metadata lookup for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		default:
			break;
		case DIALOG_TRACK_INFO:
			// Nothing is filled until the dialog should be showing and its view was inflated by
			// onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
				break;
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown only when its text is non-empty
			// and hidden otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied only when a description exists.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posting waits for layout, so the scroll view knows its content height
						// before scrolling.
						scrollView.post
						(
							new Runnable()
							{

								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							}
						);
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		// Prepared each time the progress dialog is shown, so each show starts a new lookup.
		case DIALOG_TRACK_INFO_PROGRESS:
			// Without an item to look up, a runnable reports that no info is available.
			if (gettingTrackInfo == null)
			{
				if (handler != null)
					handler.post(new NoTrackInfoRunnable(this));
				break;
			}

			AudioItem item = gettingTrackInfo;
			// Live streams are queried for stream metadata only when their url is new; a repeated
			// url shows the item at once with empty stream info.
			if (item.trackType.isLiveStream())
			{
				if (isNewUrl(item.uri))
				{
					gettingTrackInfo = item;
					UrlMetadataCallback callback = new UrlMetadataCallback(this, item);
					MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
					trackInfoTask = fetchTask;
					fetchTask.execute(item.uri);
				}
				else
					showTrackInfo(item, ShoutcastInfo.empty());
			}
			else
			{
				gettingTrackInfo = item;
				FileMetadataCallback callback = new FileMetadataCallback(this, item);
				// Assets open from the APK through an asset file descriptor; other tracks are read
				// by path or url through FileInfoTask.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder "audio" and url "a.mp3" open "audio/a.mp3". Before the
						// playlist is back (a progress dialog restored with the screen) its folder
						// is the one every playlist has.
						String assetFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						if (assetFolder != null && !"".equals(assetFolder))
							uri = assetFolder + "/" + uri;
						AssetFileDescriptor afd = getAssets().openFd(uri);
						assetTask.execute(afd);
					}
					catch (IOException e)
					{
						// A missing asset clears the lookup state and posts an error for the item
						// instead of leaving the progress dialog open.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null)
					 		handler.post(new ShowFileErrorRunnable(this, item));
					}
				}
				else
				{
					FileInfoTask fileTask = new FileInfoTask(callback);
					trackInfoTask = fileTask;
					fileTask.execute(item.uri);
				}
			}
			break;
		}
	}

	/**
	 * Builds the two dialogs; the info dialog's view is kept in trackInfoView because
	 * onPrepareDialog and onSaveInstanceState read from it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		default:
			return super.onCreateDialog(id);
		case DIALOG_TRACK_INFO:
			// A new view is inflated each time the dialog is created, replacing the previous
			// reference.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return
				new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
					    {

					        @Override
							public final void onClick(DialogInterface dialog, int whichButton)
					        {
					        	// Both OK and cancel clear the flag so the dialog is not reopened
					        	// after recreation.
					        	showingTrackInfo = false;
					        }

					    }
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{

							@Override
							public final void onCancel(DialogInterface dialog)
							{
					        	showingTrackInfo = false;
							}

						}
					)
					.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener
			(
				new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling with a task running stops it and clears the lookup state;
						// without a task the fields stay as they are.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}

				}
			);
			return progressDlg;
		}
	}

	/**
	 * Keeps or removes the share and refresh items and captures the refresh item for the spinner.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When kept, the share item is always shown on the toolbar with the share icon.
		if (showShareAction)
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
			menu.removeItem(R.id.share);

		// If an animation was asked for before the menu existed, it starts now that the item is
		// available.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Saves the lookup and dialog state so onCreate can restore the dialogs and title after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Absent when null, so getParcelable returns null on restore.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastTrackUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is absent and restores as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		// Lets onCreate put the same title back on screen.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio477268_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * statusText is updated even when the title view is missing, so later checks and saves still
	 * see the latest text.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	/**
	 * Dispatches row menu choices by group id, with the item id as the playlist index; handled
	 * groups always return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An id of -1 carries no row, so the superclass handles it.
		if (id != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			default:
				return super.onContextItemSelected(item);
			// Both playlist groups play the chosen row.
			case CONTEXT_MENU_PLAYLIST_PLAY:
			case CONTEXT_MENU_PLAYLIST_SET:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// lookup.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Downloads a cacheable non-live track and plays it once the download finishes, by
			// handing the cache service a PendingIntent that starts the PLAY action for this row.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						// Fresh request codes keep each PendingIntent distinct, since the system
						// reuses an existing PendingIntent whose request code and intent match.
						int playRequestCode = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String trackTitle = audioItem.title;
						Intent audioIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", id);
						audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
							audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_ID", playlistCopy.id);
						audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYLIST_MANAGER_PREFIX", Audio477268_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.TITLE", trackTitle);
						// The play intent carries a PendingIntent that reloads the playlist file,
						// so the service can obtain the list when it starts from the download.
						Intent playlistLoadIntent = Audio477268_PlaylistManager.createLoadIntent(this, "Audio477268_playlist.json");
						audioIntent.putExtra
						(
							"com.zenreVex.djsholawatremix.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0)
						);
						// Flags 0 create or reuse a PendingIntent without changing an existing
						// one.
						PendingIntent playIntent =
							PendingIntent.getService
							(
								this,
								playRequestCode,
								audioIntent,
								0
							);

						if (playIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download goes to the service as a DOWNLOAD intent with the autoplay
							// extras.
							if (audioCacheService != null)
							{
								audioCacheService.download
								(
									audioItem.uri,
									false,
									true, // immediate play
									playIntent
								);
							}
							else
							{
								Intent sndIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								sndIntent.putExtra
								(
									"com.zenreVex.djsholawatremix.extra.FROM_URI",
									audioItem.uri
								);
								sndIntent.putExtra
								(
									"com.zenreVex.djsholawatremix.extra.AUTOPLAY",
									true
								);
								sndIntent.putExtra
								(
									"com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT",
									playIntent
								);
								startService(sndIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download without playing, for cacheable non-live tracks only.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							Intent sndIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							sndIntent.putExtra
							(
								"com.zenreVex.djsholawatremix.extra.FROM_URI",
								audioItem.uri
							);
							sndIntent.putExtra
							(
								"com.zenreVex.djsholawatremix.extra.AUTOPLAY",
								false
							);
							startService(sndIntent);
						}
					}
				}
				break;
			// Removes the cached copy directly or through a DELETE intent when the cache service
			// is not bound.
			case CONTEXT_MENU_REMOVE_CACHED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							Intent sndIntent = new Intent("com.zenreVex.djsholawatremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							sndIntent.putExtra
							(
								"com.zenreVex.djsholawatremix.extra.FROM_URI",
								audioItem.uri
							);
							startService(sndIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Each sound type first needs the write-settings grant; setSoundWithPermission then
			// checks the storage permission.
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (canSetRingtone)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
				if (canSetNotification)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (canSetAlarm)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_ALARM, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
				}
				break;
			// Builds share text for the row; a missing item or playlist shows an error toast
			// instead.
			case CONTEXT_MENU_SHARE:
				if (canShare)
				{
					String listeningToText = "";
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							listeningToText = getListeningToText(audioItem);
							if (listeningToText.length() == 0)
								listeningToText = getString(R.string.listening_to, AppNames.getAppName(this, appNameIndex));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
					{
						startActivity(sendIntent);
						break;
					}
				}
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop apply only when the service holds this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the current track of this playlist the service seeks to 0 and the stored
			// progress is reset; for other rows only the stored progress is reset, which needs the
			// cache service.
			case CONTEXT_MENU_RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					// Rows are redrawn only when something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(id), 0);
						reset = true;
					}
					else
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(id), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True when the device reports a phone type; a missing telephony service also counts as a
	 * phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second permission step: asks for external storage write access when missing, optionally
	 * after an explanation, and otherwise calls setSound right away.
	 */
	private void setSoundWithPermission(final int requestCode, int trackIndex)
	{
		// Stored first so the rationale dialog and onRequestPermissionsResult know which sound and
		// row to use.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the grant the storage permission is asked for first, and setSound runs later
		// from onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says an explanation should be shown, the request waits for the user's
			// OK in a confirm dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
		    	showConfirmDialog
		    		(
		    			getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener()
		    			{

							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code becomes the request code, so
									// onRequestPermissionsResult maps it back to the sound type.
									ActivityCompat.requestPermissions(Audio477268.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}

		    			},
		    			new DialogInterface.OnCancelListener()
		    			{

							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

		    			}
		    		);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Already granted: the code is mapped straight to a RingtoneManager type.
			switch (requestCode)
			{
			case PERMISSION_REQUEST_RINGTONE:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The direct path clears the pending request itself, since no permission callback will
			// follow.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Names the sound type for error messages; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Checks storage, playlist, row and stream type in turn, then passes the item, the playlist
	 * folder and the sound type to SetRingtoneService, whose results are broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setSound(int trackIndex, int soundType)
	{
		// External storage must be mounted before anything else is checked.
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageMounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (!audioItem.trackType.isLiveStream())
					{
						// Only ringtones are refused on devices without telephony; notification
						// and alarm sounds are allowed everywhere.
						if (isPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setIntent =
								new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_ITEM", audioItem);
							setIntent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setIntent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Selects the row, hands the playlist to the service and starts PLAY for that index; with no
	 * service or no item only the selection changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The item is looked up through the adapter, so a missing adapter means nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If not yet bound, binds with the play intent and lets onServiceConnected refresh the
			// views; otherwise refreshes now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackViews();
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds the track info item only when the row has an item, and the sound and share items behind
	 * their flags; the ringtone item also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu
				.add
				(
					CONTEXT_MENU_TRACK_INFO,
					index,
					Menu.NONE,
					R.string.audio_context_menu_track_info
				);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtones are offered only on devices that report telephony.
		if (canSetRingtone && isPhone())
			menu
				.add
				(
					CONTEXT_MENU_SET_AS_RINGTONE,
					index,
					Menu.NONE,
					R.string.audio_context_menu_ringtone
				);

		if (canSetNotification)
			menu
				.add
				(
					CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND,
					index,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound
				);

		if (canSetAlarm)
			menu
				.add
				(
					CONTEXT_MENU_SET_AS_ALARM_SOUND,
					index,
					Menu.NONE,
					R.string.audio_context_menu_alarm_sound
				);

		if (canShare)
			menu
				.add
				(
					CONTEXT_MENU_SHARE,
					index,
					Menu.NONE,
					R.string.audio_context_menu_share
				);
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service when it plays this playlist,
	 * and resets them to the idle state otherwise.
	 */
	private void refreshPlaybackViews()
	{
		// Looked up on each refresh because onStop clears the reference.
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (this.seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title is
					// shown yet or it shows the no-track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

				    int position = audioService.getPosition();
					String strPosition = "0:00";
					// A position of -1 means unknown and shows 0:00 with an empty bar.
					if (position != -1)
					{
						seekBar.setProgress(position);
						strPosition = TimeFormatter.format(position);
					}
					else
						seekBar.setProgress(0);
					setCurrentTime(strPosition);

					int duration = audioService.getDuration();
					String strDuration = "0:00";
					if (duration != -1)
						strDuration = TimeFormatter.format(duration);
					setTotalTime(strDuration);

					// While playing, progressRunnable takes over updates one second later.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);

				// Only user drags seek, and only while this playlist is still the one playing; the
				// time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{

						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}

					}
				);

				// Play or pause follows the service's current playing state.
				updateControlButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: bar disabled and empty, times 0:00, no-track title, blinking stopped
				// and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControlButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service's position once a second while it plays and stops rescheduling itself as
	 * soon as playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public final void run()
		{
			if (audioService == null)
				return;

		    if (seekBar != null)
		    {
		    	int position = audioService.getPosition();
				if (position != -1)
				{
		    		seekBar.setProgress(position);
		    		setCurrentTime(TimeFormatter.format(position));
				}
		    	else
		    	{
		    		// An unknown position (-1) shows 0:00.
		    		seekBar.setProgress(position);
	    			setCurrentTime("0:00");
		    	}

		    	// Rescheduling only while playing ends the loop by itself after a pause or stop.
		    	if (audioService.isPlaying())
		    		seekBar.postDelayed(this, 1000);
		    }
		}

	};

	/**
	 * A swatch other than -1 colors the control bar; the status bar color is what applyTheme
	 * receives as its swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int statusBarColor)
	{
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(statusBarColor);
	}

	/**
	 * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenActionReady = refreshItem == null;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Always clears the remembered request, even when no item exists.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenActionReady = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current track in
	 * this activity's preferences.
	 */
	private void savePlaylistIndex()
	{
		if (layoutManager == null)
			return;

		// With no fully visible row the call returns -1, which is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
				}

				editor.commit();
			}
		}
	}

	/**
	 * Binds to the audio service if no bind is outstanding, registers the three local receivers,
	 * and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action creates the service if needed; playback starts only on a
		// later PLAY intent.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioIntent = new Intent("com.zenreVex.djsholawatremix.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters and clears it so the next
		// start registers a fresh one.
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
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenreVex.djsholawatremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date with whatever happened while the activity was stopped.
		refreshPlaybackViews();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the expandable playlist, cancels the cache pass, unbinds, unregisters the receivers
	 * and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Not saved while the manager is already saving or expanding.
		if (playlistIsExpandable)
		{
			if (!Audio477268_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Cancelling keeps onPostExecute from touching the list after the stop.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if (bindRequested)
		{
		    unbindService(audioConnection);
		    serviceBound = false;
		    bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Hands the current playlist to the manager's static holder and asks it to write the JSON
	 * file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zenreVex.djsholawatremix.Audio477268.PlaylistManager.action.SAVE", null, this, Audio477268_PlaylistManager.class);
		intent.putExtra("com.zenreVex.djsholawatremix.PlaylistManager.extra.FILENAME", "Audio477268_playlist.json");
		Audio477268_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the scroll position and selected track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistIndex();
		retaining = false;
	}

	/**
	 * Routes the control bar buttons; play, pause and stop need a connected service, while
	 * previous and next also work locally without one.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				// Play hands the activity's playlist to the service and plays its current index,
				// or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.zenreVex.djsholawatremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zenreVex.djsholawatremix.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
				break;
			// With this playlist playing the service steps back; otherwise only the selected row
			// moves, without playback.
			case R.id.prev:
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			// Next mirrors previous, advancing locally as a manual step when this playlist is not
			// playing.
			case R.id.next:
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			// Toggles between sequential and shuffle and shows a hint for the new state.
			case R.id.indicator_shuffle:
				{
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL)
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			case R.id.indicator_repeat:
				{
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return to the activity an expandable playlist is refreshed from the manager's last
	 * status: expanded again, or reloaded from a file up to one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			AdHelper.refresh();
			// Other statuses leave the playlist as it is.
			PlaylistStatus status = Audio477268_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata lookup and drops the service reference so late callbacks find no
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}
}

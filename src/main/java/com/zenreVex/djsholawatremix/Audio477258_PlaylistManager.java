/*
 * Runs playlist loading, expanding and saving as queued background jobs started by intents, and
 * reports each outcome through local broadcasts. Each job records its progress in a status that is
 * both kept in a field and written to private shared preferences, so the static helpers can read
 * it from any component without a reference to the running service. The loaded or expanded
 * playlist is held in a static field: a load fills it, and an expand or save then reads it, so
 * expand and save need a successful load or setCurrentPlaylist first. A cancel intent sets a flag
 * and stops the loader and expander at once from onStartCommand, while the queued jobs check that
 * flag.
 */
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

public class Audio477258_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.";
	public static final String ACTION_LOAD = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PREFIX = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String EXTRA_PREFIX = "com.zenreVex.djsholawatremix.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Default maximum playlist age when a load intent carries no age extra: 1000 * 60 * 60 * 24 =
	 * 86,400,000 ms, which is one day.
	 */
	public static final long EXPIRATION_AGE = 1000 * 60 * 60 * 24;

	public static final String PREF_KEY_STATUS = "STATUS";
	public static final String SHARED_PREFS_NAME = "com.zenreVex.djsholawatremix.Audio477258.PlaylistManager";
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
	 * broadcast read this field, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared by the static getter and setter
	 * and by all worker jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio477258_PlaylistManager()
	{
		super("Audio477258_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio477258_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// An age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
		// intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the playlist's age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long age = currentTime - playlistLoader.timestamp;
					// Example: with the default limit of 86,400,000 ms, a timestamp of 1,000 and a
					// current time of 90,000,000 give an age of 89,999,000, which is STALE. A
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						// Returning null makes onHandleIntent send PLAYLIST_NOT_LOADED with the
						// status set here.
						result = null;
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string is turned back into a
	 * constant with valueOf, which throws on any name that is not a PlaylistStatus constant;
	 * setStatus writes only name() values.
	 */
	static PlaylistStatus getStatus(final ContextWrapper caller)
	{
		final SharedPreferences sharedPrefs = caller.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(PREF_KEY_STATUS))
			{
				final String statusValue = sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusValue);
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename skips saving and falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// This return keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes at once rather than in the background, so the new status can
				// already be read by the time the broadcasts that follow it are received.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, plus the filename or playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
    {
	    return currentPlaylist;
    }

	static boolean isExpanding(final ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is not marked as stopped. Otherwise any running
		// or pending loader is marked STOPPED and any active expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra falls back to EXPIRATION_AGE; only createLoadIntent passes
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRATION_AGE);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any one of the three signals counts as a cancel, whether it came from the
					// cancel flag or from the loader or expander objects.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load, so a
							// failed or stale load keeps the earlier one.
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
					}
					else
					{
						final Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local, so later changes to the static
				// field do not affect this run.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null)
				{
					final String id = sourcePlaylist.id;
					// Resource ids default to 0 when missing and are passed straight to
					// getStringArray below.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; the save after expanding then fails
                    // its own filename check and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;

					// A cancel that arrived before expanding starts ends the job here with no
					// expander created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
                        final Resources res = this.getResources();

                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (playlistExpander != null)
                            {
									final String[] files = res.getStringArray(filesId);
									final String[] titles = res.getStringArray(titlesId);
									final String[] descriptions = res.getStringArray(descriptionsId);
									final String[] types = res.getStringArray(trackTypesId);
									// Copies shuffle, repeat, current index and position, so the
									// expanded playlist keeps the source's playback state.
									playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
									playlistExpander.repeatMode = sourcePlaylist.repeatMode;
									playlistExpander.currentIndex = sourcePlaylist.currentIndex;
									playlistExpander.position = sourcePlaylist.position;
									result = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }

					// Checked after expand returns, so a cancel that arrives during expansion wins
					// over any result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one and becomes the source
							// for later saves.
							currentPlaylist = result;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(bcIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs only after the expanded broadcast has been sent; its
							// status replaces EXPANDED.
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; setting it here also covers the case
				// where it then fails at once on a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here, 'cancelled' is already set to true by onStartCommand
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                }
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the loader and expander
				// cancellation for whatever is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

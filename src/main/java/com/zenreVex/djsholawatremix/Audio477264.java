/*
 * Sets up the shared Audio477262 playlist screen for one playlist. Each override returns this
 * screen's own pieces: the Audio477264_PlaylistManager class with its action prefix, load intent,
 * status and current playlist, plus the track and title resources, the row layout, and the file
 * names and id built from one symbolic name. Each call makes a new metadata callback for the item
 * and a new unavailable-lookup runnable. Three package-private helpers let the track-info
 * runnables reset lookup state held in inherited fields.
 */
package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Intent;

/**
 * The "Sholawat Remix 6" playlist screen: the Audio477262 screen with its own manager, tracks,
 * title, row layout, playlist file and legacy cache file.
 */
public class Audio477264 extends Audio477262
{
	private static final String SYMBOLIC_NAME = "Audio477264";
	private static final String PLAYLIST_FILE_NAME = SYMBOLIC_NAME + "_playlist.json";
	private static final String CACHE_LEGACY_FILE_NAME = SYMBOLIC_NAME + "_cache.dat";
	/**
	 * Joining the symbolic name and the playlist key gives
	 * Audio477264/playlist_907910_417767_477264.
	 */
	private static final String PLAYLIST_ID = SYMBOLIC_NAME + "/" + "playlist_907910_417767_477264";

	@Override
	protected String playlistManagerPrefix()
	{
		return Audio477264_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<? extends IntentService> playlistManagerClass()
	{
		return Audio477264_PlaylistManager.class;
	}

	@Override
	protected Intent createPlaylistLoadIntent(String filename)
	{
		return Audio477264_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistStatus readPlaylistStatus()
	{
		return Audio477264_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isPlaylistLoading()
	{
		// Returns the manager's loading-or-expanding check, so an expansion also counts as loading
		// here.
		return Audio477264_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistExpanding()
	{
		return Audio477264_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistSaving()
	{
		return Audio477264_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// The current playlist is read and set through static calls on the manager class, not kept
		// on this screen.
		return Audio477264_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist list)
	{
		Audio477264_PlaylistManager.setCurrentPlaylist(list);
	}

	@Override
	protected String playlistFileName()
	{
		return PLAYLIST_FILE_NAME;
	}

	@Override
	protected String cacheLegacyFileName()
	{
		return CACHE_LEGACY_FILE_NAME;
	}

	@Override
	protected String playlistId()
	{
		return PLAYLIST_ID;
	}

	@Override
	protected int trackFilesRes()
	{
		return R.array.Audio477264_track_files;
	}

	@Override
	protected int trackTitlesRes()
	{
		return R.array.Audio477264_track_titles;
	}

	@Override
	protected int trackDescriptionsRes()
	{
		return R.array.Audio477264_track_descriptions;
	}

	@Override
	protected int trackTypesRes()
	{
		return R.array.Audio477264_track_types;
	}

	@Override
	protected int titleRes()
	{
		return R.string.Audio477264_activity_title;
	}

	@Override
	protected int rowLayoutRes()
	{
		return R.layout.audio_list_row_audio477264;
	}

	@Override
	protected MetadataFetchTask.Callback stationInfoCallback(AudioItem item)
	{
		// Making a new callback on each call ties the metadata result to the item it was requested
		// for.
		return new Audio477264_MetadataCallback(this, item);
	}

	@Override
	protected Runnable trackInfoUnavailableTask()
	{
		return new Audio477264_ShowUnavailableTask(this);
	}

	// Audio477264_TrackInfoCallback and Audio477264_ShowTrackInfoTask call these where the screen ends the
	// running lookup, resets the dialog's scroll and drops the item being looked up.

	void clearPendingTask()
	{
		pendingTask = null;
	}

	void resetTrackInfoScroll()
	{
		// Zero opens the next track-info dialog at its top.
		trackInfoScrollY = 0;
	}

	void clearPendingItem()
	{
		pendingItem = null;
	}
}

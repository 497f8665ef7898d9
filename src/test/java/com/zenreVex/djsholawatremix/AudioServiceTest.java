/*
 * Exercises AudioService under Robolectric by giving it a Playlist, driving it with start-command
 * intents, and advancing the main looper's clock so the shadow media players reach their end or a
 * scheduled error. setUp registers a MediaInfo for every data source the tests open, so each
 * shadow player can prepare it. setUp also records every local broadcast from AudioService and
 * SetRingtoneService in one shared list, which lastState and the tests read from its end. The
 * remaining tests cover a playlist delivered through a load PendingIntent, an expand handed over
 * through the playlist manager, and SetRingtoneService copying an asset into the media store.
 */
package com.zenreVex.djsholawatremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.zenreVex.djsholawatremix.AudioService.PlaybackState;
import com.zenreVex.djsholawatremix.Playlist.RepeatMode;
import com.zenreVex.djsholawatremix.stubs.StationStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String WEB_1 = "http://127.0.0.1:8711/audio/one.mp3";
	private static final String WEB_2 = "http://127.0.0.1:8711/audio/two.mp3";
	/**
	 * Registered with a duration of 3600000 ms (an hour), so the stream never completes within any
	 * test.
	 */
	private static final String STREAM = "http://127.0.0.1:8711/stream";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Every matching local broadcast since setUp, in arrival order; tests look at the last entry
	 * to check the most recent one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(10000, 0) is a ten-second track with no preparation delay, so playFor(10500)
		// carries a track past its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_1), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_2), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3600000, 0));
		// The asset is registered by file descriptor, which is what lets the first test see
		// getDuration() of 500 for the ASSET track; try-with-resources closes the descriptor once
		// its DataSource key exists.
		try (AssetFileDescriptor asset = app.getAssets().openFd("audio/sample.wav"))
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new MediaInfo(500, 0));
		}

		IntentFilter filter = new IntentFilter();
		// Actions from both services go into the same list, so the ringtone test reads
		// SetRingtoneService's result the same way the player tests read AudioService's.
		for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
				AudioService.BROADCAST_POSITION_CHANGED, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR})
		{
			filter.addAction(action);
		}
		// A filter must hold every category an intent names, so broadcasts carrying the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// Only create() runs here; each send() later delivers one onStartCommand.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	/**
	 * The fixed id matches the EXTRA_PLAYLIST_ID sent by
	 * playOfAPlaylistNotInTheServiceLoadsItThenPlaysTheTrack.
	 */
	private static Playlist playlist(AudioItem... items)
	{
		return new Playlist("Audio477262/test", "test", Arrays.asList(items));
	}

	private static AudioItem web(String uri)
	{
		// The title is the text after the last slash, e.g. a uri ending in one.mp3 gives
		// "one.mp3", which the error test expects inside its message.
		return new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), null, TrackType.WEB);
	}

	private void send(String action, int index)
	{
		// Every command uses flags 0 and start id 1; idling the main looper afterwards runs the
		// prepare callbacks and broadcasts the command posted.
		controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playFor(long ms)
	{
		// Advancing the Robolectric clock is what moves the shadow player's position and fires its
		// completion and scheduled errors.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String lastState()
	{
		// Stays null if no state change was broadcast; otherwise the last one wins.
		String state = null;
		for (Intent intent : broadcasts)
		{
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
			{
				state = intent.getStringExtra(AudioService.EXTRA_STATE);
			}
		}
		return state;
	}

	@Test
	public void assetIsOpenedFromThePlaylistFolderAndAStreamByItsAddress()
	{
		Playlist list = playlist(new AudioItem("sample.wav", "Sample", null, TrackType.ASSET),
				new AudioItem(STREAM, "Radio", null, TrackType.STREAM));
		service.setPlaylist(list);

		send(AudioService.ACTION_PLAY, 0);
		assertEquals(PlaybackState.Playing.name(), lastState());
		// The asset track is not a stream, and its duration is the 500 ms registered in setUp.
		assertFalse(service.isStreaming());
		assertEquals(500, service.getDuration());
		assertEquals("Sample", service.getNowPlayingText());

		send(AudioService.ACTION_PLAY, 1);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// A stream reports -1 even though its MediaInfo carries a duration.
		assertEquals(-1, service.getDuration());
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void trackEndFollowsRepeatOneThenStopsAtTheEndOfAListThatDoesNotRepeat()
	{
		Playlist list = playlist(web(WEB_1), web(WEB_2));
		service.setPlaylist(list);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 1);

		// 10500 ms passes the 10000 ms end of track 1; with ONE_TRACK the same item keeps playing.
		playFor(10500);
		assertTrue(service.isPlaying());
		assertSame(list.getItem(1), service.getCurrentItem());

		service.setRepeatMode(RepeatMode.OFF);
		// With OFF, the next completion is on the last track, so playback stops, the last state is
		// Stopped and the position reads -1.
		playFor(10500);
		assertTrue(service.isStopped());
		assertEquals(PlaybackState.Stopped.name(), lastState());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextWrapsOnlyWithRepeatAllAndPreviousOnTheFirstTrackStartsItOver()
	{
		Playlist list = playlist(web(WEB_1), web(WEB_2));
		service.setPlaylist(list);
		send(AudioService.ACTION_PLAY, 1);

		// Next on the last track with repeat OFF leaves track 1 current and still playing.
		send(AudioService.ACTION_NEXT, -1);
		assertSame(list.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the same next wraps round to track 0.
		send(AudioService.ACTION_NEXT, -1);
		assertSame(list.getItem(0), service.getCurrentItem());

		service.setRepeatMode(RepeatMode.OFF);
		// After 3000 ms into the first track, previous cannot go back, so it seeks to 0; the
		// broadcast check uses -1 as the default so a missing seek extra fails.
		playFor(3000);
		send(AudioService.ACTION_PREVIOUS, -1);
		assertSame(list.getItem(0), service.getCurrentItem());
		assertEquals(0, service.getPosition());
		Intent seek = broadcasts.get(broadcasts.size() - 1);
		assertEquals(AudioService.BROADCAST_POSITION_CHANGED, seek.getAction());
		assertEquals(0, seek.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
	}

	@Test
	public void playerErrorStopsPlaybackAndBroadcastsTheError()
	{
		MediaInfo info = new MediaInfo(10000, 0);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Replaces the WEB_1 info registered in setUp with one that fails 1000 ms in, before the
		// 1500 ms played below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_1), info);
		service.setPlaylist(playlist(web(WEB_1), web(WEB_2)));
		send(AudioService.ACTION_PLAY, 0);

		playFor(1500);
		assertTrue(service.isStopped());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
		// The message is built from the failing track's title, "one.mp3".
		assertEquals(app.getString(R.string.audio_service_unable_to_play, "one.mp3"), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void playOfAPlaylistNotInTheServiceLoadsItThenPlaysTheTrack()
	{
		Intent load = new Intent("load", null, app, SetRingtoneService.class);
		Intent play = new Intent(AudioService.ACTION_PLAY)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio477262/test")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Without idling, the service has only started the load PendingIntent and stays stopped
		// until a playlist arrives.
		controller.withIntent(play).startCommand(0, 1);
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist loaded = playlist(web(WEB_1), web(WEB_2));
		// onPlaylistLoaded is static; idling lets the service adopt the list and play the index 1
		// it was asked for.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void expandOfTheHeldPlaylistHandsTheExpandedListToThePlayer() throws Exception
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.playlistId = "Audio477262/expand";
		Playlist held = builder.fromResources(app, R.array.Audio477262_track_files, R.array.Audio477262_track_titles,
				R.array.Audio477262_track_descriptions, R.array.Audio477262_track_types).build();
		service.setPlaylist(held);
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 0);
		// The manager's shared playlist is the one the service holds, so EXPAND starts from it.
		Audio477262_PlaylistManager.setSharedPlaylist(held);
		String extra = "com.zenreVex.djsholawatremix.PlaylistManager.extra.";
		Intent expand = new Intent(Audio477262_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio477262_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio477262_track_files).putExtra(extra + "TITLES_RES_ID", R.array.Audio477262_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio477262_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio477262_track_types);
		// StationStub runs only while handOver runs; finally stops it even if handOver throws.
		ScreenJobsTest.startStation();
		try
		{
			StartApp.handOver(expand, service, 2);
		}
		finally
		{
			StationStub.stop();
		}
		shadowOf(Looper.getMainLooper()).idle();

		Playlist expanded = Audio477262_PlaylistManager.getSharedPlaylist();
		// Expansion adds two entries, and the service is handed the expanded list itself.
		assertEquals(held.size() + 2, expanded.size());
		assertSame(expanded, service.getPlaylist());
		assertTrue(service.isPlaying());
		// The current index in the expanded list points at the uri that was playing, so playback
		// stays on the same track even where indices move; the repeat mode is kept too.
		assertEquals(held.getUri(0), expanded.getUri(expanded.getCurrentIndex()));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void setRingtoneServiceCopiesTheTrackAndTheSettingPointsAtIt() throws IOException
	{
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("sample.wav", "Sample", null, TrackType.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		// handleIntent runs the intent service's work synchronously on the test thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		Intent done = broadcasts.get(broadcasts.size() - 1);
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.getAction());
		String uri = done.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
		assertNotNull(uri);
		// TYPE_NOTIFICATION makes the notification sound setting, not the ringtone, name the
		// broadcast uri.
		assertEquals(uri, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		Cursor entry = app.getContentResolver().query(Uri.parse(uri), new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
		assertTrue(entry.moveToFirst());
		// The copy's media entry is filed under "Notifications/" and flagged IS_NOTIFICATION = 1.
		assertEquals("Notifications/", entry.getString(0));
		assertEquals(1, entry.getInt(1));
		entry.close();
		// Reads the copy back through the resolver byte by byte to check its full length.
		InputStream copy = app.getContentResolver().openInputStream(Uri.parse(uri));
		int length = 0;
		while (copy.read() != -1)
		{
			length++;
		}
		copy.close();
		assertEquals(8044, length);
	}
}

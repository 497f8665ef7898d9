/*
 * Tests Playlist and its helpers: PlaylistExpander turning a podcast feed entry into episode
 * tracks, PlaylistLoader saving a list to app file storage and reading it back, the index moves of
 * advance and previous under each repeat and shuffle mode, and isSamePlaylist. Lists built by
 * tracks() all share KEY and OWNER. The expansion test starts StationStub to serve the feed, and
 * stopStation stops it after every test.
 */
package com.zenreVex.djsholawatremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenreVex.djsholawatremix.Playlist.AdvanceReason;
import com.zenreVex.djsholawatremix.Playlist.RepeatMode;
import com.zenreVex.djsholawatremix.Playlist.ShuffleMode;
import com.zenreVex.djsholawatremix.stubs.StationStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The id shared by every tracks() list and expansion; isSamePlaylist compares by it.
	 */
	private static final String KEY = "Audio477262/playlist_907910_417767_477262";
	private static final String OWNER = "com.zenreVex.djsholawatremix.Audio477262";

	@After
	public void stopStation()
	{
		StationStub.stop();
	}

	@Test
	public void podcastEntryExpandsIntoTheFeedEpisodesAndAFailedFeedGivesNoPlaylist() throws IOException
	{
		// The base address is built from the port that start returns.
		String base = "http://127.0.0.1:" + StationStub.start(0);
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Audio477262_track_types, R.array.Audio477262_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, OWNER);
		// Four parallel arrays of files, titles, descriptions and types; two entries give three
		// tracks, since the asset stays and the podcast entry becomes its two episodes.
		Playlist expanded = expander.expand(new String[] {"sample.wav", base + "/feed/62.xml"}, new String[] {"Sample", "Podcast"},
				new String[] {"bundled", "feed"}, new String[] {"asset", "podcast"}).getPlaylist();

		assertEquals(KEY, expanded.id);
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Episode 1", expanded.getItem(1).title);
		// Episode uris come from the feed, and the episodes are typed WEB.
		assertEquals(base + "/audio/62_ep1.mp3", expanded.getUri(1));
		assertEquals(base + "/audio/62_ep2.mp3", expanded.getUri(2));
		assertEquals(TrackType.WEB, expanded.getItem(2).trackType);

		Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(KEY, OWNER);
		// A feed that fails gives a null playlist rather than an empty one, and does not count as
		// cancelled.
		assertNull(failing.expand(new String[] {base + "/feed/missing.xml"}, new String[] {"Podcast"}, new String[] {""},
				new String[] {"podcast"}).getPlaylist());
		assertFalse(failing.isCancelled());
	}

	@Test
	public void savedPlaylistLoadsBackWithTheFileTime() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = tracks(3);
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

		File file = context.getFileStreamPath("test_playlist.json");
		// The file time is set after saving, so the loaded timestamp must come from the file's
		// time rather than from the save itself.
		long fileTime = 1500000000000L;
		assertTrue(file.setLastModified(fileTime));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.getPlaylist(context);

		assertEquals(fileTime, loader.timestamp);
		// The loaded list matches by key and keeps its repeat mode and current index.
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals(3, loaded.size());
		assertEquals("http://127.0.0.1:8711/audio/t1.mp3", loaded.getUri(1));
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());

		try
		{
			new Playlist.PlaylistLoader().load(context, "absent.json");
			fail("a missing file loads");
		}
		catch(FileNotFoundException expected)
		{
		}

		// Overwrites the saved file with text that cannot be parsed.
		FileOutputStream out = new FileOutputStream(file);
		out.write("{not json".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		try
		{
			broken.load(context, "test_playlist.json");
			fail("a broken file loads");
		}
		catch(FileNotFoundException wrong)
		{
			fail("a broken file is reported as missing");
		}
		catch(IOException expected)
		{
			// A parse failure throws IOException and leaves hasFailed() true.
			assertTrue(broken.hasFailed());
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = tracks(3);

		// OFF: next stops at the end; a track played to the end of the list ends it and rewinds.
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		// The second manual next reaches index 2; the third finds no track after it, returns false
		// and stays.
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertFalse(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		// A completed last track with OFF returns false and rewinds to 0; previous at 0 then
		// returns false.
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats a completed track; next still moves on.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// Completion with ONE_TRACK returns true and keeps index 1, while a manual next still
		// moves to 2.
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways, but a failing track does not wrap.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// From index 2 a completion wraps to 0, previous from 0 wraps to 2, and an ERROR advance
		// at 2 returns false without wrapping.
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.advance(AdvanceReason.ERROR));
		assertEquals(2, playlist.getCurrentIndex());

		// SHUFFLE plays every track once per round, starting from the current one.
		playlist.repeatMode = RepeatMode.OFF;
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		// shuffle() sets a new order; the loop records the index after each manual advance, and
		// Set.add returns false on a repeat, so each index must come up exactly once.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		while(playlist.advance(AdvanceReason.MANUAL))
		{
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}

	@Test
	public void samePlaylistGoesByKeyAndAcceptsNull()
	{
		Playlist playlist = tracks(2);
		assertFalse(playlist.isSamePlaylist(null));
		// A one-track list with the same key counts as the same playlist, whatever its size.
		assertTrue(playlist.isSamePlaylist(tracks(1)));
		// A different key gives false, and a null owner and item list are accepted by the
		// constructor.
		assertFalse(playlist.isSamePlaylist(new Playlist("Audio477255/playlist_907910_417767_477255", null, null)));
	}

	private static Playlist tracks(int count)
	{
		List<AudioItem> items = new ArrayList<>();
		for(int i = 0; i < count; i++)
		{
			// Item i gets t<i>.mp3, which is why the loaded list's index 1 ends in t1.mp3.
			items.add(new AudioItem("http://127.0.0.1:8711/audio/t" + i + ".mp3", "Track " + i, null, TrackType.WEB));
		}
		return new Playlist(KEY, OWNER, items);
	}
}

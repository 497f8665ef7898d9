package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A screen's list of tracks, built from its four parallel track arrays (files, titles,
 * descriptions, types), with a cursor (the current index) that moves by the repeat and shuffle
 * modes. A "podcast" entry is a feed address: the playlist manager expands it into the feed's
 * episodes (PlaylistExpander) and keeps the result in a file (PlaylistLoader).
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/**
	 * Why the cursor moves on: MANUAL (next pressed), COMPLETED (the track played to its end;
	 * ONE_TRACK repeats it), ERROR (the track could not be played; it is skipped, never
	 * repeated, and the end of the list is not wrapped).
	 */
	public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

	/** The assets folder of bundled tracks. */
	static final String ASSET_FOLDER = "audio";

	/** The playlist's key ("Audio4772NN/playlist_…"): two lists are the same playlist when it is. */
	public String id;
	/** The owner (class name of the screen that built it). */
	public String name;
	/** Assets folder the asset tracks are opened from. */
	public String folder = ASSET_FOLDER;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	/** The state of the service playing this list, as last seen by a screen. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** Index of the current track in display order; -1 when the list is empty. */
	public int currentIndex = -1;
	/** Playback position in the current track, ms. */
	public int position;

	// Metadata carried through expansion and the saved file (the managers copy them).
	public String title;
	public String author;
	public String description;
	public String artwork;
	public String category;
	public String source;
	public String imageUrl;
	public String sourceName;
	public String sourceAuthor;
	public String sourceUrl;
	public String sourceTag;
	public boolean shuffle;
	public boolean repeat;
	public int flags;
	public Object settings;
	public Object options;
	public Bundle extras;
	/** The entries the list was built from, before expansion. */
	public String[] trackFiles;
	public String[] trackTypes;
	public String[] trackDescriptions;
	public String[] trackTitles;

	private final List<AudioItem> items;
	/** Play order in SHUFFLE mode: a permutation of the item indexes. */
	private int[] order;
	private final Random random = new Random();

	public Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<>(items != null ? items : Collections.<AudioItem>emptyList());
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	// ----- Static rules.

	/**
	 * True when the screen's track arrays hold an entry that must be expanded (a podcast feed),
	 * so the list goes through the playlist manager and its file.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromToken(types[i], files[i]).isExpandable()) return true;
		}
		return false;
	}

	/**
	 * Called before a screen merges its new list into the service's. The lists keep no shared
	 * state to settle, so there is nothing to do.
	 */
	public static void prepareMerge() {
	}

	// ----- Identity.

	/** The same playlist (same key), whatever its items; false for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very list. */
	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	/** The same playlist with the same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) return true;
		if (!isSamePlaylist(other) || other.size() != size() || other.shuffleMode != shuffleMode) return false;
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.same(items.get(i), other.items.get(i))) return false;
			if (orderAt(i) != other.orderAt(i)) return false;
		}
		return true;
	}

	// ----- Items.

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri (cache key) of row index, null for an invalid index. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri == null) return -1;
		for (int i = 0; i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	// ----- Cursor.

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current track; an index out of range leaves it as it is. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == getCurrentIndex();
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. At the end of the list ALL_TRACKS wraps to the
	 * first; otherwise a MANUAL or ERROR move stays on the last track and a COMPLETED one goes
	 * back to the first. COMPLETED with ONE_TRACK stays on the same track.
	 *
	 * @return true when there is a track to play next, false when the list has ended (or is
	 *         empty).
	 */
	public boolean advance(AdvanceReason reason) {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = orderAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int pos = positionOf(currentIndex);
		if (pos + 1 < n) {
			currentIndex = orderAt(pos + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && reason != AdvanceReason.ERROR) {
			currentIndex = orderAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED) {
			currentIndex = orderAt(0);
		}
		return false;
	}

	/**
	 * Moves to the previous track in play order. On the first track ALL_TRACKS wraps to the
	 * last; otherwise the cursor stays.
	 *
	 * @return true when the cursor moved.
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = orderAt(0);
			return true;
		}
		int pos = positionOf(currentIndex);
		if (pos > 0) {
			currentIndex = orderAt(pos - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && n > 1) {
			currentIndex = orderAt(n - 1);
			return true;
		}
		return false;
	}

	/**
	 * Draws a new play order for SHUFFLE mode, starting with the current track so playback goes
	 * on from it. The rows keep their order; only advance and previous follow the new one.
	 */
	public void shuffle() {
		int n = items.size();
		List<Integer> rest = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			if (i != currentIndex) rest.add(i);
		}
		Collections.shuffle(rest, random);
		int[] newOrder = new int[n];
		int k = 0;
		if (isValidIndex(currentIndex)) newOrder[k++] = currentIndex;
		for (Integer i : rest) newOrder[k++] = i;
		order = newOrder;
	}

	/** Item index at position pos of the play order. */
	private int orderAt(int pos) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size()) shuffle();
			return order[pos];
		}
		return pos;
	}

	/** Position of item index in the play order. */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size()) shuffle();
			for (int p = 0; p < order.length; p++) {
				if (order[p] == index) return p;
			}
			return 0;
		}
		return index;
	}

	// ----- Entries of the track arrays.

	/**
	 * The items of the entries, in order. A podcast entry gives no item here: it has to be
	 * expanded first. Returns null when an entry array is missing.
	 */
	static List<AudioItem> parseEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
		if (files == null) return null;
		List<AudioItem> result = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			TrackType type = TrackType.fromToken(entry(types, i), files[i]);
			if (type.isExpandable()) continue;
			result.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
		}
		return result;
	}

	private static String entry(String[] array, int i) {
		return (array != null && i < array.length) ? array[i] : null;
	}

	// ----- Saved form (JSON).

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("loadMode", loadMode.name());
		json.put("currentIndex", currentIndex);
		json.put("position", position);
		json.put("title", title);
		json.put("author", author);
		json.put("description", description);
		json.put("artwork", artwork);
		json.put("category", category);
		json.put("source", source);
		json.put("imageUrl", imageUrl);
		json.put("sourceName", sourceName);
		json.put("sourceAuthor", sourceAuthor);
		json.put("sourceUrl", sourceUrl);
		json.put("sourceTag", sourceTag);
		json.put("shuffle", shuffle);
		json.put("repeat", repeat);
		json.put("flags", flags);
		putArray(json, "trackFiles", trackFiles);
		putArray(json, "trackTypes", trackTypes);
		putArray(json, "trackDescriptions", trackDescriptions);
		putArray(json, "trackTitles", trackTitles);
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			JSONObject o = new JSONObject();
			o.put("uri", item.uri);
			o.put("title", item.title);
			o.put("description", item.description);
			o.put("artist", item.artist);
			o.put("album", item.album);
			o.put("year", item.year);
			o.put("trackType", item.trackType.name());
			array.put(o);
		}
		json.put("items", array);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("items");
		List<AudioItem> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
					TrackType.valueOf(o.getString("trackType")));
			item.artist = text(o, "artist");
			item.album = text(o, "album");
			item.year = text(o, "year");
			list.add(item);
		}
		Playlist p = new Playlist(text(json, "id"), text(json, "name"), list);
		p.folder = text(json, "folder");
		p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		p.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
		p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
		p.position = json.optInt("position", 0);
		p.title = text(json, "title");
		p.author = text(json, "author");
		p.description = text(json, "description");
		p.artwork = text(json, "artwork");
		p.category = text(json, "category");
		p.source = text(json, "source");
		p.imageUrl = text(json, "imageUrl");
		p.sourceName = text(json, "sourceName");
		p.sourceAuthor = text(json, "sourceAuthor");
		p.sourceUrl = text(json, "sourceUrl");
		p.sourceTag = text(json, "sourceTag");
		p.shuffle = json.optBoolean("shuffle", false);
		p.repeat = json.optBoolean("repeat", false);
		p.flags = json.optInt("flags", 0);
		p.trackFiles = getArray(json, "trackFiles");
		p.trackTypes = getArray(json, "trackTypes");
		p.trackDescriptions = getArray(json, "trackDescriptions");
		p.trackTitles = getArray(json, "trackTitles");
		return p;
	}

	private static String text(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	private static void putArray(JSONObject json, String key, String[] values) throws JSONException {
		if (values == null) return;
		JSONArray array = new JSONArray();
		for (String v : values) array.put(v != null ? v : JSONObject.NULL);
		json.put(key, array);
	}

	private static String[] getArray(JSONObject json, String key) throws JSONException {
		JSONArray array = json.optJSONArray(key);
		if (array == null) return null;
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.isNull(i) ? null : array.getString(i);
		}
		return values;
	}

	// ----- Builder and expander.

	/**
	 * Builds a Playlist. A screen uses it as a builder: new PlaylistExpander(context), playlistId
	 * (the key, becomes Playlist.id), id (the owner class name, becomes Playlist.name), the modes,
	 * fromResources(...) and build(). A playlist manager uses it as an expander on its worker
	 * thread: new PlaylistExpander(playlist.id, playlist.name), the metadata fields,
	 * expand(files, titles, descriptions, types) and getPlaylist(), which is null when a feed
	 * could not be read.
	 */
	public static class PlaylistExpander {

		private static final int CONNECT_TIMEOUT_MS = 10000;
		private static final int READ_TIMEOUT_MS = 15000;
		/** Largest feed read, bytes. */
		private static final int MAX_FEED_BYTES = 4 * 1024 * 1024;

		public String playlistId;
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		// Metadata copied from the playlist being expanded (the union of what the managers copy).
		public String title;
		public String author;
		public String description;
		public String artwork;
		public String category;
		public String source;
		public String imageUrl;
		/** The feed source's name (kept in Playlist.sourceName). */
		public String name;
		/** The feed source's address (kept in Playlist.sourceUrl). */
		public String url;
		/** The feed source's tag (kept in Playlist.sourceTag). */
		public String tag;
		public boolean shuffle;
		public boolean repeat;
		public int currentIndex = -1;
		public int position;
		public int flags;
		public Object settings;
		public Object options;
		public Bundle extras;
		public String[] trackFiles;
		public String[] trackTypes;
		public String[] trackDescriptions;
		public String[] trackTitles;

		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		private volatile int phase = PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private Playlist result;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.id = name;
		}

		/** Takes the entries from the four parallel array resources. Returns this builder. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			trackFiles = resources.getStringArray(files);
			trackTitles = resources.getStringArray(titles);
			trackDescriptions = resources.getStringArray(descriptions);
			trackTypes = resources.getStringArray(types);
			return this;
		}

		/** The playlist of the entries as they are (podcast entries left out: they need expand). */
		public Playlist build() {
			List<AudioItem> items = parseEntries(trackFiles, trackTitles, trackDescriptions, trackTypes);
			return newPlaylist(items);
		}

		/**
		 * Builds the playlist of the entries, each podcast entry replaced by the episodes of its
		 * feed (fetched over HTTP: blocking, so only on a worker thread). Returns this expander;
		 * getPlaylist() then gives the result, or null when a feed failed or this was cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			phase = RUNNING;
			result = null;
			try {
				if (files == null || cancelled) return this;
				trackFiles = files;
				trackTitles = titles;
				trackDescriptions = descriptions;
				trackTypes = types;
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < files.length; i++) {
					if (cancelled) return this;
					TrackType type = TrackType.fromToken(entry(types, i), files[i]);
					if (type.isExpandable()) {
						List<AudioItem> episodes = fetchFeed(files[i]);
						if (episodes == null) return this;
						items.addAll(episodes);
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
				if (!cancelled) result = newPlaylist(items);
				return this;
			} finally {
				phase = DONE;
			}
		}

		public Playlist getPlaylist() {
			return result;
		}

		/** Created and not started yet. */
		public boolean isPending() {
			return phase == PENDING;
		}

		public boolean isRunning() {
			return phase == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops an expansion under way (a feed being read is disconnected). */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		private Playlist newPlaylist(List<AudioItem> items) {
			Playlist p = new Playlist(playlistId, id, items);
			p.loadMode = loadMode;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.title = title;
			p.author = author;
			p.description = description;
			p.artwork = artwork;
			p.category = category;
			p.source = source;
			p.imageUrl = imageUrl;
			p.sourceName = name;
			p.sourceAuthor = author;
			p.sourceUrl = url;
			p.sourceTag = tag;
			p.shuffle = shuffle;
			p.repeat = repeat;
			p.setCurrentIndex(currentIndex);
			p.position = position;
			p.flags = flags;
			p.settings = settings;
			p.options = options;
			p.extras = extras;
			p.trackFiles = trackFiles;
			p.trackTitles = trackTitles;
			p.trackDescriptions = trackDescriptions;
			p.trackTypes = trackTypes;
			return p;
		}

		/**
		 * The episodes of the RSS feed at feedUrl: one web item per item with an enclosure, with
		 * the item's title and description. Null when the feed cannot be read or parsed.
		 */
		private List<AudioItem> fetchFeed(String feedUrl) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection = c;
				if (cancelled) return null;
				c.setConnectTimeout(CONNECT_TIMEOUT_MS);
				c.setReadTimeout(READ_TIMEOUT_MS);
				c.setInstanceFollowRedirects(true);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
				byte[] body;
				InputStream in = c.getInputStream();
				try {
					body = readAll(in);
				} finally {
					in.close();
				}
				if (body == null || cancelled) return null;
				return parseFeed(body);
			} catch (Exception e) {
				return null;
			} finally {
				connection = null;
				if (c != null) c.disconnect();
			}
		}

		private byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while (!cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				if (out.size() > MAX_FEED_BYTES) return null;
			}
			return out.toByteArray();
		}

		static List<AudioItem> parseFeed(byte[] body) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
				// Not every parser knows the feature; the feed is still read.
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new java.io.ByteArrayInputStream(body));
			NodeList nodes = document.getElementsByTagName("item");
			List<AudioItem> episodes = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element item = (Element) nodes.item(i);
				String enclosure = null;
				NodeList enclosures = item.getElementsByTagName("enclosure");
				if (enclosures.getLength() > 0) {
					enclosure = ((Element) enclosures.item(0)).getAttribute("url");
				}
				if (enclosure == null || enclosure.trim().isEmpty()) continue;
				episodes.add(new AudioItem(enclosure.trim(), childText(item, "title"),
						childText(item, "description"), TrackType.WEB));
			}
			return episodes;
		}

		private static String childText(Element parent, String tag) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
					return n.getTextContent().trim();
				}
			}
			return null;
		}
	}

	// ----- Saved file.

	/**
	 * Keeps a playlist in a JSON file in the app's files folder. new PlaylistLoader() then
	 * load(context, file) and getPlaylist(context); new PlaylistLoader(playlist) then
	 * save(context, file). timestamp is the file's time, for the age check.
	 */
	public static class PlaylistLoader {

		public enum CancelReason { STOPPED }

		/** Set to cancel a load under way; a save runs to its end. */
		public volatile CancelReason cancelReason;
		/** Time of the file last loaded or saved, ms since the epoch. */
		public long timestamp;

		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		private volatile int phase = PENDING;
		private volatile boolean failed;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file. Throws FileNotFoundException when there is none, IOException
		 * when it cannot be read or is not a playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			phase = RUNNING;
			try {
				File file = context.getFileStreamPath(filename);
				if (!file.isFile()) throw new FileNotFoundException(file.getPath());
				timestamp = file.lastModified();
				InputStream in = context.openFileInput(filename);
				byte[] body;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while (!isCancelled() && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
					body = out.toByteArray();
				} finally {
					in.close();
				}
				if (isCancelled()) return;
				playlist = fromJson(new JSONObject(new String(body, "UTF-8")));
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException("not a playlist file: " + filename, e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				phase = DONE;
			}
		}

		/** The playlist loaded, or the one to save. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist to the file (through a temporary file, so a reader never sees half of it). */
		public void save(Context context, String filename) throws IOException {
			phase = RUNNING;
			try {
				if (playlist == null) throw new IOException("no playlist to save");
				byte[] body;
				try {
					body = playlist.toJson().toString().getBytes("UTF-8");
				} catch (JSONException e) {
					throw new IOException("playlist cannot be written", e);
				}
				File file = context.getFileStreamPath(filename);
				File temp = new File(file.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(body);
				} finally {
					out.close();
				}
				if (!temp.renameTo(file)) {
					temp.delete();
					throw new IOException("cannot replace " + file.getPath());
				}
				timestamp = file.lastModified();
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				phase = DONE;
			}
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		public boolean hasFailed() {
			return failed;
		}

		/** Created and not started yet. */
		public boolean isPending() {
			return phase == PENDING;
		}

		public boolean isRunning() {
			return phase == RUNNING;
		}
	}
}

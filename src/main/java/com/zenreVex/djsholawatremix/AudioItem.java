package com.zenreVex.djsholawatremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset name (inside the playlist folder), the address of a
 * web file or of a live stream; it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = (trackType != null ? trackType : TrackType.fromToken(null, uri));
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		trackType = TrackType.valueOf(in.readString());
	}

	/** An item that matches no other item (it has no uri). */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Both null, or the same track. */
	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	/** The same track: same uri and type. An item without uri matches nothing. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
	}

	/** A bundled asset, opened from the playlist folder of the app's assets. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote track (web file or stream): its address is worth sharing. */
	public boolean isShareable() {
		return trackType == TrackType.WEB || trackType == TrackType.STREAM;
	}

	/**
	 * A remote track that can be downloaded into the cache. Callers also rule out live streams,
	 * which have no end.
	 */
	public boolean isCacheable() {
		return trackType == TrackType.WEB || trackType == TrackType.STREAM;
	}

	@Override public String toString() {
		return (title != null ? title : "") + " <" + uri + ">";
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

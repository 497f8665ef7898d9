package com.zenreVex.djsholawatremix;

/**
 * The kind of a track entry, as named in the screens' track_types arrays: an asset bundled in
 * the app, an audio file on the web, a live radio stream, or a podcast feed that expands into
 * its episodes (web files).
 */
public enum TrackType {
	ASSET("asset"),
	WEB("web"),
	STREAM("stream"),
	PODCAST("podcast");

	private final String token;

	TrackType(String token) {
		this.token = token;
	}

	/** The name used in the track_types arrays. */
	public String token() {
		return token;
	}

	/** A live stream has no end and no file: no download, no ringtone, station info instead of tags. */
	public boolean isLiveStream() {
		return this == STREAM;
	}

	/** A podcast feed is replaced by its episodes when the playlist is expanded. */
	public boolean isExpandable() {
		return this == PODCAST;
	}

	/**
	 * The type named by a track_types entry (case and surrounding blanks ignored). An unknown or
	 * missing name counts as an asset when the file has no scheme, as a web file otherwise.
	 */
	public static TrackType fromToken(String token, String file) {
		if (token != null) {
			String t = token.trim();
			for (TrackType type : values()) {
				if (type.token.equalsIgnoreCase(t)) return type;
			}
		}
		return (file != null && file.contains("://")) ? WEB : ASSET;
	}
}

package com.zenreVex.djsholawatremix;

import android.media.MediaMetadataRetriever;

/** Tags of an audio file. A task hands null instead when there are none. */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;

	/** The tags the retriever found, or null when it found none. */
	static TrackInfo from(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null))
		{
			return null;
		}
		return info;
	}
}

package com.zenreVex.djsholawatremix;

/** Gets the tags of an asset or file on the main thread; null means none could be read. */
public interface InfoListener
{
	void onTrackInfo(TrackInfo info);
}

/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread. The result, or null on
 * failure, goes to the InfoListener on the main thread; only the first argument is used.
 */
package com.zenreVex.djsholawatremix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags (title, artist, album, year) of a file path or a web address. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final InfoListener listener;

	public FileInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Web addresses use the overload with a headers map; everything else is treated as a
			// local path.
			if(url.startsWith("http://") || url.startsWith("https://"))
			{
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
			}
			return TrackInfo.from(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch(Exception e)
		{
			// Already released or never opened.
		}
	}
}

/*
 * Runs a tag lookup on one bundled asset and passes the outcome to the InfoListener given at
 * construction. doInBackground reads only the first descriptor passed and turns any
 * RuntimeException into a null result. onPostExecute forwards that result to the listener, null
 * included.
 */
package com.zenreVex.djsholawatremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags (title, artist, album, year) of a bundled asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final InfoListener listener;

	public AssetInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets)
	{
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length keep the read to the asset's own byte range within the descriptor.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return TrackInfo.from(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			FileInfoTask.release(retriever);
			try
			{
				asset.close();
			}
			catch(Exception e)
			{
				// Nothing more to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}

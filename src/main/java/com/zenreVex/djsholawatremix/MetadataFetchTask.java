package com.zenreVex.djsholawatremix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the station's "7.html" page (at the root of the
 * stream's server) and hands it to the Callback on the main thread. On failure the Callback gets
 * onError(stream url, code) and then onMetadata(ShoutcastInfo.empty()), so a waiting screen
 * always gets its answer.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface Callback
	{
		void onMetadata(ShoutcastInfo info);

		/** The station at url gave no status: code is ERROR_NO_PAGE or ERROR_NOT_STATUS. */
		default void onError(String url, int code)
		{
		}
	}

	/** The status page could not be read (no connection, or an HTTP error). */
	public static final int ERROR_NO_PAGE = -1;
	/** The page read is not a 7.html status line. */
	public static final int ERROR_NOT_STATUS = -3;

	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private final Callback callback;
	private String url;
	private int errorCode;

	public MetadataFetchTask(Callback callback)
	{
		this.callback = callback;
	}

	/** The status page of the server a stream comes from, e.g. http://host:8000/7.html. */
	static URL statusPageUrl(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		url = urls[0];
		String page;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)statusPageUrl(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers answer a browser with the page and a player with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			page = read(connection.getInputStream());
		}
		catch(IOException | RuntimeException e)
		{
			errorCode = ERROR_NO_PAGE;
			return null;
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}

		ShoutcastInfo info = ShoutcastInfo.parse(page);
		if(info == null)
		{
			errorCode = ERROR_NOT_STATUS;
		}
		return info;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try
		{
			while((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1))
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if(info == null)
		{
			callback.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		callback.onMetadata(info);
	}
}

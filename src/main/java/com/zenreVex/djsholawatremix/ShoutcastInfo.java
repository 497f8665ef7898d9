package com.zenreVex.djsholawatremix;

/**
 * A station's status as its Shoutcast status page "7.html" reports it. The page's body is one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * empty() stands for "no status" and is compared by identity.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Not 0 when the station is on the air. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The song now on the air, "" when none. */
	public String getSongTitle()
	{
		return songTitle;
	}

	/** The status read from a 7.html page, or null when the page is not one. */
	static ShoutcastInfo parse(String page)
	{
		String body = page;
		int start = page.toLowerCase().indexOf("<body>");
		if(start >= 0)
		{
			body = page.substring(start + 6);
		}
		body = body.replaceAll("<[^>]*>", "").trim();

		String[] parts = body.split(",", 7);
		if(parts.length < 6)
		{
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.online = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		if(parts.length > 6)
		{
			info.songTitle = parts[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		}
		return info;
	}
}

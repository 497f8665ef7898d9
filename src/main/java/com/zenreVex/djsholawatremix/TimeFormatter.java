package com.zenreVex.djsholawatremix;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(long millis)
	{
		long seconds = Math.max(0, millis) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds %= 60;
		if(hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}

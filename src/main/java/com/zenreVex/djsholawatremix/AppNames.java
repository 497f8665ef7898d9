package com.zenreVex.djsholawatremix;

import android.content.Context;

/** The name shown in share texts ("Listening to ..."): the app's own. */
public final class AppNames
{
	private AppNames()
	{
	}

	/** The index of the default name; the app has one name. */
	public static int getNameIndex(Context context)
	{
		return 0;
	}

	public static String getAppName(Context context, int index)
	{
		return context.getString(R.string.app_name);
	}
}

package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour a theme attribute gives, 0 when the theme does not set it. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, 0);
		}
		finally
		{
			values.recycle();
		}
	}

	/** The resource (for example a style) a theme attribute points to, 0 when absent. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getResourceId(0, 0);
		}
		finally
		{
			values.recycle();
		}
	}

	/** The context under the given theme (such as the toolbar's). */
	public static Context resolveTheme(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The colour toned down by the theme's disabled alpha, for inactive indicators. */
	public static int getMutedColor(Context themed, int color)
	{
		float alpha = 0.5f;
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		try
		{
			alpha = values.getFloat(0, alpha);
		}
		finally
		{
			values.recycle();
		}
		return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}
}

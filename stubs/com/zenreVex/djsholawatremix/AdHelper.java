package com.zenreVex.djsholawatremix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and keeps the ad space hidden.
 */
public class AdHelper
{
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
		if(adLayout != null)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh()
	{
	}
}

package com.zenreVex.djsholawatremix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's content view, the toolbar with its title and Up to the
 * parent screen named by getParentClassNamesArray(), and calls the colour and ad hooks once the screen
 * has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen's parent (the first of getParentClassNamesArray()) is an activity of this app. */
	public static class ParentChecker
	{
		public boolean isReachable(Context context, String theme)
		{
			return parentIntent(context) != null;
		}

		static Intent parentIntent(Context context)
		{
			if(!(context instanceof AndromoActivity))
			{
				return null;
			}
			String[] names = ((AndromoActivity)context).getParentClassNamesArray();
			for(String name : names == null ? new String[0] : names)
			{
				Intent intent = new Intent().setComponent(new ComponentName(context, name));
				if(intent.resolveActivityInfo(context.getPackageManager(), 0) != null)
				{
					return intent;
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Called once the screen's views exist; -1 means no colour, so the theme's colours apply. */
	protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int seedColor);

	/** Called when ads may load. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			if(isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			Intent parent = ParentChecker.parentIntent(this);
			if(parent != null && isParentReachable())
			{
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}

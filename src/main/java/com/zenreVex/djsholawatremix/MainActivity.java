/*
 * Launcher list: each row is a screen title read from string resources, and tapping a row starts
 * the activity at the same position.
 */
package com.zenreVex.djsholawatremix;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the playlist screens by their titles and opens the one tapped. */
public class MainActivity extends ListActivity
{
	/**
	 * SCREENS and TITLES are parallel arrays: index i of both names the same screen, so they must
	 * keep the same length and order.
	 */
	static final String[] SCREENS = { "Audio477255", "Audio477258", "Audio477260", "Audio477261", "Audio477262", "Audio477264", "Audio477266", "Audio477268" };
	static final int[] TITLES = { R.string.Audio477255_activity_title, R.string.Audio477258_activity_title, R.string.Audio477260_activity_title, R.string.Audio477261_activity_title,
		R.string.Audio477262_activity_title, R.string.Audio477264_activity_title, R.string.Audio477266_activity_title, R.string.Audio477268_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for(int i = 0; i < TITLES.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// The class name is the app's package name plus the simple name, for example
		// getPackageName() + ".Audio477255" for the first row.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}

/*
 * Checks MainActivity's screen list and AspectRatioImageView's measuring under Robolectric. The
 * first test taps position 4 and expects that screen's activity to be started by class name. The
 * second gives the view a 100×50 drawable and an exact 200-pixel width.
 */
package com.zenreVex.djsholawatremix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherListsTheEightScreensAndOpensTheOneTapped()
	{
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = launcher.getListView();
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(launcher.getString(R.string.Audio477262_activity_title), list.getAdapter().getItem(4));

		// Clicks with a null view, position 4 and id 4, as the list would for a tap.
		list.performItemClick(null, 4, 4);
		Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.zenreVex.djsholawatremix.Audio477262", started.getComponent().getClassName());
	}

	@Test
	public void aspectRatioImageViewTakesItsHeightFromItsWidth()
	{
		MainActivity context = Robolectric.setupActivity(MainActivity.class);
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixMode, "widthFromHeight").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);

		// With fixMode widthFromHeight the height still follows the width here: 200 × 50 / 100 =
		// 100, within the 1000 AT_MOST bound.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}

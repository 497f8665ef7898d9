package com.zenreVex.djsholawatremix;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenreVex.djsholawatremix.stubs.StationStub;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, on the launcher; with -Dscreen=Audio4772NN it opens that screen from the
 * launcher as a tap would. Prints the texts the screen shows and saves a screenshot as target/screen-NAME.png (in the -DbuildDir folder if one is given).
 * The station stand-in (StationStub) serves the track arrays' addresses meanwhile.
 * Run: mvn test -Dtest=StartApp [-Dscreen=Audio477262]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Before
	public void startStation() throws Exception
	{
		try
		{
			StationStub.start();
		}
		catch(java.net.BindException alreadyServed)
		{
			// A stand-in run by hand (StationStub.main) already serves the station's port.
		}
	}

	@After
	public void stopStation()
	{
		StationStub.stop();
	}

	@Test
	public void start() throws Exception
	{
		Activity shown = Robolectric.setupActivity(MainActivity.class);
		String screen = System.getProperty("screen", "");
		if(!screen.isEmpty())
		{
			int index = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screen);
			((MainActivity)shown).getListView().performItemClick(null, index, index);
			Intent intent = Shadows.shadowOf(shown).getNextStartedActivity();
			// As the system would: the player service answers the screen's bind, and started services run their intents.
			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			Shadows.shadowOf(shown.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(shown, AudioService.class), player.onBind(new Intent()));
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			for(Intent started; (started = idle(shown)) != null; )
			{
				handOver(started, player, 1);
			}
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getTitle());
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("buildDir", "target"), "screen-" + (screen.isEmpty() ? "launcher" : screen) + ".png");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	/** Runs an intent the app started as the system would: the player service takes it, any other service is created for it. */
	static void handOver(Intent intent, AudioService player, int startId) throws Exception
	{
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if(type == AudioService.class)
		{
			player.onStartCommand(intent, 0, startId);
			return;
		}
		ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
		if(started.get() instanceof IntentService)
		{
			Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(started.get(), intent);
		}
		else
		{
			started.startCommand(0, startId);
		}
		started.destroy();
	}

	private static Intent idle(Activity activity)
	{
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(activity.getApplication()).getNextStartedService();
	}

	private static void print(View view)
	{
		if(view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if(view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			System.out.println(((TextView)view).getText());
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}

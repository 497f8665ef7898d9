package com.zenreVex.djsholawatremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenreVex.djsholawatremix.stubs.StationStub;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs a user does on each playlist screen, opened from the launcher as a user would. The app's own services run
 * as the system would run them: the player service is bound and handed each intent the screen starts, the playlist
 * manager and the ringtone service handle theirs; the radio station and podcast host are the stand-in StationStub.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { "Audio477255" }, { "Audio477258" }, { "Audio477260" }, { "Audio477261" }, { "Audio477262" }, { "Audio477264" }, { "Audio477266" }, { "Audio477268" } });
	}

	private static final int DURATION = 180000;

	private final String screen;
	private Application app;
	private ServiceController<AudioService> player;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private final List<String> handled = new ArrayList<>();
	private int startId;

	public ScreenJobsTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The support library's broadcast manager outlives a test; each test starts with a new one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		startStation();
		// Every track the player opens is a three minute piece; track info lookups run as soon as they are started.
		// Media opened by file descriptor (the bundled assets) are known to the shadows as "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		player = Robolectric.buildService(AudioService.class).create();
		service = player.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	@After
	public void tearDown()
	{
		if(controller != null)
		{
			controller.pause().stop().destroy();
		}
		player.destroy();
		StationStub.stop();
	}

	// ---- 1. The screen opens with its tracks listed and the music controls shown.
	@Test
	public void opensWithTracksAndControls() throws Exception
	{
		open();

		assertEquals(expectedTitles(), rowTitles());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
		assertNotNull(activity.findViewById(R.id.seekbar));
	}

	// ---- 2. A row or Play plays; title, time and seek bar follow; pause, stop, next, previous and seek act.
	@Test
	public void playsAndControlsPlayback() throws Exception
	{
		open();
		List<String> titles = rowTitles();

		row(0).performClick();
		settle();
		assertTrue(service.isPlaying());
		assertEquals(titles.get(0), text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(TimeFormatter.format(DURATION), text(activity, R.id.time_total));
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		settle();
		assertTrue(service.getPosition() >= 60000 && service.getPosition() < 61000);
		assertEquals("1:00", text(activity, R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals(titles.get(1), service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles.get(0), service.getCurrentItem().title);

		click(R.id.play);
		assertTrue(service.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.stop);
		settle();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(0, seekBar.getProgress());
	}

	// ---- 3. Shuffle and repeat from the indicators and the menu are kept when the screen is rebuilt.
	@Test
	public void shuffleAndRepeatKeptAfterRecreate() throws Exception
	{
		open();

		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		settle();

		controller.recreate();
		activity = controller.get();
		settle();

		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	// ---- 4. Track info of a live stream: the station's status page, with the listener the station counts.
	@Test
	public void trackInfoShowsStationStatus() throws Exception
	{
		open();
		HttpURLConnection listener = (HttpURLConnection)new URL(StationStub.baseUrl() + "/stream").openConnection();
		try(InputStream in = listener.getInputStream())
		{
			assertTrue(in.read() >= 0);
			chooseFromRowMenu(rowOfType("stream"), R.string.audio_context_menu_track_info);
		}

		View info = trackInfoView();
		assertTrue(text(info, R.id.title_text).endsWith(StationStub.SONG_TITLE));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, StationStub.BITRATE)));
	}

	// ---- 4. Track info of an asset and of a web file: their tags.
	@Test
	public void trackInfoShowsTags() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		String webFile = trackArray("files")[rowOfType("web")];
		ShadowMediaMetadataRetriever.addMetadata(webFile, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");
		open();

		chooseFromRowMenu(rowOfType("asset"), R.string.audio_context_menu_track_info);
		View info = trackInfoView();
		// With no title tag the playlist's title and description stay.
		assertEquals(trackArray("titles")[rowOfType("asset")], text(info, R.id.title_text));
		assertEquals(trackArray("descriptions")[rowOfType("asset")], text(info, R.id.description_text));
		assertEquals("Asset Artist", text(info, R.id.artist_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		closeTrackInfo();

		chooseFromRowMenu(rowOfType("web"), R.string.audio_context_menu_track_info);
		info = trackInfoView();
		assertEquals("Web Album", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	// ---- 4. Track info of an asset still being read when the screen turns is read again by the new screen.
	@Test
	public void trackInfoReadAcrossRotation() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		open();
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		chooseFromRowMenu(rowOfType("asset"), R.string.audio_context_menu_track_info);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int progress = shadowOf(activity).getLastShownDialogId();

		controller.recreate();
		activity = controller.get();
		// Android restores the progress dialog with the new screen, before its playlist is back; Robolectric
		// restores no managed dialog, so it is shown here.
		activity.showDialog(progress);
		settle();
		assertEquals("Asset Artist", text(trackInfoView(), R.id.artist_text));
	}

	// ---- 4. A station that gives no status still shows the track's basic info, and is not asked again.
	@Test
	public void failingStationStillShowsBasicInfo() throws Exception
	{
		open();
		int stream = rowOfType("stream");
		StationStub.stop();

		chooseFromRowMenu(stream, R.string.audio_context_menu_track_info);
		View info = trackInfoView();
		assertEquals(trackArray("titles")[stream], text(info, R.id.title_text));
		assertEquals(trackArray("descriptions")[stream], text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		closeTrackInfo();

		startStation();
		chooseFromRowMenu(stream, R.string.audio_context_menu_track_info);
		assertEquals(View.GONE, trackInfoView().findViewById(R.id.shoutcast_text).getVisibility());
	}

	// ---- 5. Set as ringtone through the write-settings and storage permission dialogs.
	@Test
	public void setsRingtoneThroughPermissionDialogs() throws Exception
	{
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		int asset = rowOfType("asset");

		chooseFromRowMenu(asset, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		settle();

		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		settle();

		// The ringtone setting names the media entry of a copy of the track.
		String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
		assertNotNull(ringtone);
		try(InputStream copy = app.getContentResolver().openInputStream(Uri.parse(ringtone));
				InputStream track = app.getAssets().open(Playlist.ASSET_FOLDER + "/" + trackArray("files")[asset]))
		{
			assertTrue(Arrays.equals(track.readAllBytes(), copy.readAllBytes()));
		}
	}

	// ---- 6. Share now playing from the options menu and share a row from its context menu.
	@Test
	public void sharesNowPlayingAndRows() throws Exception
	{
		open();
		int asset = rowOfType("asset");
		row(asset).performClick();
		settle();

		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(app.getString(R.string.listening_to, trackArray("titles")[asset]), sharedText());

		int stream = rowOfType("stream");
		chooseFromRowMenu(stream, R.string.audio_context_menu_share);
		assertEquals(app.getString(R.string.listening_to, trackArray("titles")[stream] + " " + trackArray("files")[stream]), sharedText());
	}

	// ---- 7. Refresh expands the playlist through the manager and saves it; the next open loads the saved list.
	@Test
	public void refreshExpandsAndNextOpenLoads() throws Exception
	{
		open();
		final List<String> broadcasts = new ArrayList<>();
		String prefix = (String)Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").getMethod("getActionPrefix").invoke(null);
		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		handled.clear();

		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertTrue(handled.toString(), handled.get(0).endsWith("action.EXPAND"));
		assertEquals(expectedTitles(), rowTitles());

		controller.pause().stop().destroy();
		settle();
		StationStub.stop();
		handled.clear();
		open();
		assertTrue(handled.toString(), handled.get(0).endsWith("action.LOAD"));
		for(String action : handled)
		{
			assertFalse(handled.toString(), action.endsWith("action.EXPAND"));
		}
		assertEquals(expectedTitles(), rowTitles());
	}

	// ---- 8. Up returns to the launcher.
	@Test
	public void upReturnsToLauncher() throws Exception
	{
		open();

		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	// -------------------------------------------------------------------------------------------------------------
	/** Opens the screen from the launcher as a tap on its title does, and lets it load its playlist. */
	private void open() throws Exception
	{
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int index = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		((MainActivity)launcher).getListView().performItemClick(null, index, index);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		settle();
	}

	/** Starts the stand-in station; another build on this machine may hold its port for a while. */
	static void startStation() throws Exception
	{
		for(int attempt = 1; ; attempt++)
		{
			try
			{
				StationStub.start();
				return;
			}
			catch(BindException busy)
			{
				if(attempt == 120)
				{
					throw busy;
				}
				Thread.sleep(1000);
			}
		}
	}

	/** Runs the main looper and hands each service the intents started for it, until the app is idle. */
	private void settle() throws Exception
	{
		for(int round = 0; round < 50; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if(intent == null)
			{
				return;
			}
			handled.add(String.valueOf(intent.getAction()));
			StartApp.handOver(intent, service, ++startId);
		}
		fail("the screen keeps starting services: " + handled);
	}

	private void click(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		settle();
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private View row(int index)
	{
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private List<String> rowTitles()
	{
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.title_text));
		}
		return titles;
	}

	/** The screen's track array (files, titles, descriptions, types). */
	private String[] trackArray(String name)
	{
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
	}

	/** The row of the first entry of a type; entries before a podcast keep their place when it expands. */
	private int rowOfType(String type)
	{
		return Arrays.asList(trackArray("types")).indexOf(type);
	}

	/** The titles from the screen's arrays, each podcast entry replaced by the stand-in feed's two episodes. */
	private List<String> expectedTitles()
	{
		List<String> titles = new ArrayList<>();
		String[] types = trackArray("types");
		for(int i = 0; i < types.length; i++)
		{
			if("podcast".equals(types[i]))
			{
				titles.add("Episode 1");
				titles.add("Episode 2");
			}
			else
			{
				titles.add(trackArray("titles")[i]);
			}
		}
		return titles;
	}

	/** Long-presses a row (its context menu is built as the framework builds it) and chooses the entry titled so. */
	private void chooseFromRowMenu(int index, int title) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			if(menu.getItem(i).getTitle().toString().equals(app.getString(title)))
			{
				activity.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		fail("no '" + app.getString(title) + "' in the menu of row " + index);
	}

	private Menu optionsMenu()
	{
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private View trackInfoView()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.title_text).getRootView();
	}

	/**
	 * Closes the track info dialog with OK. Robolectric prepares a managed dialog only when it creates it, where
	 * Android prepares it at every show; the dialog is dropped so the next show prepares it, as on a device.
	 */
	private void closeTrackInfo()
	{
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.removeDialog(shadowOf(activity).getLastShownDialogId());
	}

	private String sharedText()
	{
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}
}

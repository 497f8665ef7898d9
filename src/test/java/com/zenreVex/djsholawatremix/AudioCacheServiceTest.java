/*
 * Drives AudioCacheService through Robolectric, either started with an intent (startService) or
 * bound (bind), against a loopback HttpServer with three paths: a full song, a 404 and a slow
 * song. Each service registers its own receivers when created, and listen() then registers the
 * recorder, which stores every matching LocalBroadcastManager broadcast in order. await()
 * repeatedly hands out the intents the app has started (runStartedServices), idles the main looper
 * and checks a condition, so worker services run as the system would run them. Services and
 * workers live in the services list and workers map until tearDown destroys them.
 */
package com.zenreVex.djsholawatremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService with its worker services (FileDownloader, AudioCacheLoader, AudioCacheSaver), run as the
 * system would run the services the app starts, against an HTTP server of the test's own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action and extra name the tests build, for example P +
	 * "AudioCache.action.DOWNLOAD".
	 */
	private static final String P = "com.zenreVex.djsholawatremix.";
	/**
	 * Byte count served by /song.mp3 and /slow.mp3; downloads are checked against it as file
	 * length and as progress maximum.
	 */
	private static final int SONG_SIZE = 100000;

	private Application app;
	private HttpServer server;
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private String base;
	/**
	 * Counts hits on /song.mp3, so the test can show a second DOWNLOAD of a cached file makes no
	 * new request.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Once counted down, sendSlowly stops writing; tearDown counts it down so a slow transfer
	 * cannot outlive the test.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Kept in receipt order, which last() relies on to find the newest broadcast of a kind.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<String> progressTexts = new ArrayList<>();
	/**
	 * One controller per service class, so later intents for the same class reach the same
	 * instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
	/**
	 * The AudioCacheService controllers from startService and bind; a test may remove one early to
	 * destroy it itself.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(P + "FileDownloader.broadcast.PROGRESS"))
			{
				// the service has handled this PROGRESS already (it registered first): record what it shows
				Notification shown = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
				progressTexts.add(shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_TEXT)
						+ " " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
			// PROGRESS broadcasts are kept too, so count() can tell when a download has started.
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which base reads back once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			songRequests.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declaring the full length up front gives the downloader its progress maximum.
			exchange.sendResponseHeaders(200, SONG_SIZE);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[SONG_SIZE]);
			}
		});
		server.createContext("/missing.mp3", exchange -> {
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/slow.mp3", this::sendSlowly);
		// A cached pool lets the slow handler run without holding up other requests.
		server.setExecutor(serverThreads);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		// Released before stopping so a running sendSlowly leaves its loop instead of waiting out
		// all its parts.
		slowRelease.countDown();
		server.stop(0);
		serverThreads.shutdownNow();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// LocalBroadcastManager outlives the test: services left running would hear the next test's broadcasts
		for (ServiceController<? extends Service> service : services)
		{
			service.destroy();
		}
		for (ServiceController<? extends Service> worker : workers.values())
		{
			worker.destroy();
		}
		// Passes null for both cache file names the tests use, so no registration carries into the
		// next test.
		for (String name : new String[] { "audio_cache.dat", "Audio477262_cache.dat" })
		{
			AudioCacheService.registerCache(name, null);
		}
	}

	@Test
	public void downloadFetchesOnceShowsProgressAndReportsErrors()
	{
		String uri = base + "/song.mp3";
		AudioCacheService service = startService(action("DOWNLOAD", uri));
		// A started download runs in the foreground, so a notification must be posted at once.
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		await(() -> received("DOWNLOADED", uri));
		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		File file = new File(service.getCachePath(item.fileName));
		assertEquals(SONG_SIZE, file.length());
		assertEquals(app.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), file.getParentFile());
		assertTrue(progressTexts.contains(app.getString(R.string.status_downloading) + " " + file.getName() + " " + SONG_SIZE + "/" + SONG_SIZE));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));

		// startId 2 because this is the second command to the same instance.
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		await(() -> received("ALREADY_IN_CACHE", uri));
		// Still one request: the second DOWNLOAD is answered from the cache with ALREADY_IN_CACHE.
		assertEquals(1, songRequests.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		String missing = base + "/missing.mp3";
		service.onStartCommand(action("DOWNLOAD", missing), 0, 3);
		await(() -> received("ERROR", missing));
		// The error message carries the HTTP status of the failed request.
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOffline()
	{
		String uri = base + "/song.mp3";
		AudioCacheService service = startService(action("DOWNLOAD", uri));
		await(() -> received("DOWNLOADED", uri));
		File file = new File(service.getCachePath(service.getCacheItem(uri).fileName));
		assertTrue(file.exists());

		// With no active network NetworkUtils.isConnected() is false, showing DELETE needs no
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkUtils.isConnected());
		service.onStartCommand(action("DELETE", uri), 0, 2);
		await(() -> received("DELETED", uri));
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(uri).pinned);
		// Deleting unpins the item and sets it back to READY instead of removing it.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
	}

	@Test
	public void boundServiceSavesItsMapsAndANewInstanceLoadsAndMergesThem()
	{
		String first = base + "/first.mp3";
		String second = base + "/second.mp3";
		AudioCacheService a = bind();
		// Items go into two cache files in turn, so each file has something to save.
		a.setCurrentFile("Audio477262_cache.dat");
		a.setItemFlag(first, true);
		a.setItemStatus(first, CacheItem.CacheState.QUEUED);
		a.setCurrentFile("audio_cache.dat");
		a.setItemStatus(second, CacheItem.CacheState.PAUSED);
		// Unbinding and destroying the service makes it save; the wait needs two SAVED and two
		// broadcasts of any AudioCacheLoader result.
		services.remove(0).unbind().destroy();
		await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 2 && count(P + "AudioCacheLoader.broadcast.") == 2);

		// a new process: nothing registered, only the files
		AudioCacheService.registerCache("audio_cache.dat", null);
		// With both names unregistered, the next service can only get its items from the files on
		// disk.
		AudioCacheService.registerCache("Audio477262_cache.dat", null);
		File legacy = app.getFileStreamPath("Audio477262_cache.dat");
		assertTrue(legacy.exists());

		AudioCacheService b = bind();
		b.setCurrentFile("audio_cache.dat");
		// Merging loads the legacy file into the current one; the wait needs two LOADED broadcasts
		// and the legacy file gone.
		b.mergeAndDelete("Audio477262_cache.dat");
		await(() -> count(P + "AudioCache.broadcast.LOADED") == 2 && !legacy.exists());
		assertTrue(b.getCacheItem(first).pinned);
		assertEquals(CacheItem.CacheState.QUEUED, b.getCacheItem(first).state);
		assertEquals(CacheItem.CacheState.PAUSED, b.getCacheItem(second).state);
	}

	@Test
	public void itemsRecordedBeforeTheFirstFileOrDuringASaveAreSaved() throws Exception
	{
		String first = base + "/first.mp3";
		String second = base + "/second.mp3";
		AudioCacheService service = bind();
		// Recorded before any cache file is chosen, so it must survive setCurrentFile and the load
		// that follows.
		service.setItemStatus(first, CacheItem.CacheState.QUEUED);
		service.setCurrentFile("audio_cache.dat");
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(first).state);
		// No file exists yet, so the loader answers FILE_NOT_FOUND, and the earlier item must
		// still be kept.
		await(() -> count(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);

		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		runStartedServices();
		File saved = app.getFileStreamPath("audio_cache.dat");
		// Polls every 5 ms up to 2000 times, about 10 seconds, until the saver has written the
		// file.
		int waits = 0;
		do
		{
			Thread.sleep(5);
		}
		while (!saved.exists() && ++waits < 2000);
		// written at least 5 ms after the save started, but its SAVED result not yet handled
		service.setItemStatus(second, CacheItem.CacheState.PAUSED);
		await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 1);

		// ONLY_IF_CHANGED: this second save must still write, because the second item changed
		// after the first save had begun.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
		await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 2);
		// Reads the file straight from disk, so both items are checked as saved and not only as
		// held in memory.
		AudioCacheMap map = AudioCacheLoader.readFile(app, "audio_cache.dat");
		assertEquals(CacheItem.CacheState.QUEUED, map.getItem(first).state);
		assertEquals(CacheItem.CacheState.PAUSED, map.getItem(second).state);
	}

	@Test
	public void cancelDownloadStopsARunningDownload()
	{
		String uri = base + "/slow.mp3";
		AudioCacheService service = bind();
		assertTrue(service.downloadFile(uri));
		// The first PROGRESS shows the transfer is under way before it is cancelled.
		await(() -> count(P + "FileDownloader.broadcast.PROGRESS") > 0);
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);

		service.cancelDownload(uri);
		await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(received("DOWNLOADED", uri));
		// A cancelled download must leave no partial file behind.
		assertFalse(new File(service.getCachePath(service.getCacheItem(uri).fileName)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Sends the song in small parts, one every 50 ms, unless the test ends first. */
	private void sendSlowly(HttpExchange exchange) throws java.io.IOException
	{
		exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, SONG_SIZE);
		try (OutputStream out = exchange.getResponseBody())
		{
			// Each pass waits up to 50 ms for the release; await returns true once released, which
			// ends the loop, so with 100 parts of 1000 bytes a full transfer takes about 5
			// seconds.
			for (int sent = 0; sent < SONG_SIZE && !slowRelease.await(50, TimeUnit.MILLISECONDS); sent += 1000)
			{
				out.write(new byte[1000]);
				out.flush();
			}
		}
		catch (InterruptedException | java.io.IOException ended)
		{
			// the client hung up
		}
	}

	private Intent action(String action, String uri)
	{
		// The component is set so runStartedServices and Robolectric know which service class to
		// build.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri);
	}

	private AudioCacheService startService(Intent intent)
	{
		// create() runs before listen(), so the service registers its receivers first and sees
		// each broadcast before the recorder does.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		services.add(controller);
		listen();
		controller.startCommand(0, 1);
		return controller.get();
	}

	private AudioCacheService bind()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		listen();
		// The binder holds the service through serviceRef, which gives the test the instance to
		// call directly.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		return (AudioCacheService) binder.serviceRef.get();
	}

	/** Registers the recorder after the service, so it sees each broadcast after the service has handled it. */
	private void listen()
	{
		IntentFilter filter = new IntentFilter();
		// Only AudioCache results, loader results, SAVED and PROGRESS are recorded; other
		// broadcasts are not matched.
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED" })
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		for (String action : new String[] { "LOADED", "FILE_NOT_FOUND", "ERROR" })
		{
			filter.addAction(P + "AudioCacheLoader.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
		// Unregistering first keeps the recorder registered once, and after the newest service,
		// when listen() runs again.
		manager.unregisterReceiver(recorder);
		manager.registerReceiver(recorder, filter);
	}

	/** Hands the intents of the services the app started to one instance per service class, as the system does. */
	private void runStartedServices()
	{
		Intent intent;
		// Each call takes the next started intent off the queue, so the loop ends when all have
		// been handed out.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> worker = workers.get(type);
				if (worker == null)
				{
					worker = Robolectric.buildService(type, intent).create();
					workers.put(type, worker);
				}
				// The startId passed is the number of worker classes built so far, not a count of
				// commands.
				worker.get().onStartCommand(intent, 0, workers.size());
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Runs started services and the main looper until the condition holds, for 10 seconds at most. */
	private void await(BooleanSupplier condition)
	{
		// A 10 second limit, after which the test fails and lists the broadcasts received.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (true)
		{
			runStartedServices();
			// Idling the main looper delivers the broadcasts and posted work queued since the last
			// pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.nanoTime() > deadline)
			{
				fail("timed out; broadcasts: " + broadcasts);
			}
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	private boolean received(String result, String uri)
	{
		for (Intent intent : broadcasts)
		{
			// ERROR broadcasts carry the uri in extra.FILE, all other results in extra.FROM_URI.
			String file = intent.getStringExtra(P + (result.equals("ERROR") ? "extra.FILE" : "extra.FROM_URI"));
			if (intent.getAction().equals(P + "AudioCache.broadcast." + result) && uri.equals(file))
			{
				return true;
			}
		}
		return false;
	}

	private Intent last(String result)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().equals(P + "AudioCache.broadcast." + result))
			{
				found = intent;
			}
		}
		return found;
	}

	private int count(String actionPrefix)
	{
		int count = 0;
		for (Intent intent : broadcasts)
		{
			// Matches by prefix, so a bare class prefix such as "AudioCacheLoader.broadcast."
			// counts every result of that class.
			if (intent.getAction().startsWith(actionPrefix))
			{
				count++;
			}
		}
		return count;
	}

	private NotificationManager notificationManager()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: the track (an asset of the playlist
 * folder, a file or a web file) is copied to the public Ringtones, Notifications or Alarms folder
 * (through the MediaStore from API 29 on, as a file before), registered with the MediaStore as
 * that kind of sound, and made the default one. The screens are told RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.zenreVex.djsholawatremix.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";
	/** Extra of RINGTONE_SET: the content uri the sound setting now holds. */
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	/** Extra of both broadcasts: what happened, for the user. */
	public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String trackName = (item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri);
		String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

		Intent result;
		try {
			if (item == null || item.uri == null) {
				throw new IOException("no track");
			}
			Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? storeInMediaStore(item, folder, type) : copyAndRegister(item, folder, type));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			result.putExtra(EXTRA_MESSAGE, getString(R.string.set_ringtone_done, trackName, soundName));
		} catch (IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_MESSAGE, getString(R.string.set_ringtone_failed, trackName, soundName));
		}
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String directoryOf(int type) {
		return (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
	}

	private static String fileNameOf(AudioItem item) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			throw new IOException("no file name in " + item.uri);
		}
		return name;
	}

	/**
	 * API 29 and later: the public folders are written through the MediaStore. The track's entry
	 * (the one already there for the same file name, or a new one) gets the track's bytes.
	 */
	private Uri storeInMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = fileNameOf(item);
		String relativePath = directoryOf(type) + "/";
		InputStream in = openTrack(item, folder);
		ContentValues values = describe(item, name, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		OutputStream out = null;
		Uri uri;
		try {
			uri = find(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
					new String[] { relativePath, name });
			if (uri != null) {
				resolver.update(uri, values, null, null);
			} else {
				uri = resolver.insert(table, values);
				if (uri == null) {
					throw new IOException("not registered: " + relativePath + name);
				}
			}
			out = resolver.openOutputStream(uri, "wt");
			if (out == null) {
				throw new IOException("cannot write " + uri);
			}
		} finally {
			if (out == null) {
				in.close();
			}
		}
		copy(in, out);
		return uri;
	}

	/**
	 * Before API 29: the track is copied into the public folder of its kind of sound and the file
	 * is registered with the MediaStore (its entry updated when there is one).
	 */
	private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		File file = new File(dir, fileNameOf(item));
		InputStream in = openTrack(item, folder);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
		} finally {
			if (out == null) {
				in.close();
			}
		}
		copy(in, out);

		String path = file.getAbsolutePath();
		ContentValues values = describe(item, file.getName(), type);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.SIZE, file.length());

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		Uri uri = find(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		if (uri != null) {
			resolver.update(uri, values, null, null);
		} else {
			uri = resolver.insert(table, values);
			if (uri == null) {
				throw new IOException("not registered: " + path);
			}
		}
		return uri;
	}

	/** The MediaStore columns of the track as a sound of the given kind. */
	private static ContentValues describe(AudioItem item, String fileName, int type) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = (extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/** The entry of table matching the selection, or null. */
	private Uri find(Uri table, String selection, String[] args) {
		Cursor cursor = getContentResolver().query(table, new String[] { BaseColumns._ID }, selection, args, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
		} finally {
			cursor.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		Uri uri = Uri.parse(item.uri);
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return connection.getInputStream();
		}
		return new FileInputStream(scheme != null ? uri.getPath() : item.uri);
	}

	/**
	 * Registers the copied file with the MediaStore as a sound of the given kind (an older entry
	 * for the same file is replaced) and returns its content uri.
	 */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = describe(item, file.getName(), type);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.SIZE, file.length());

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("not registered: " + path);
		}
		return uri;
	}
}

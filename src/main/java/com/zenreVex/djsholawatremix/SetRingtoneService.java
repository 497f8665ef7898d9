package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
 * folder, a file or a web file) is copied to the public Ringtones, Notifications or Alarms folder,
 * registered with the MediaStore as that kind of sound, and made the default one. The screens are
 * told RINGTONE_SET or ERROR.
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
			File file = copyTrack(item, folder, type);
			Uri uri = register(file, item, type);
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

	/** Copies the track into the public folder of its kind of sound, under its own file name. */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			throw new IOException("no file name in " + item.uri);
		}
		File file = new File(dir, name);
		InputStream in = openTrack(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16 * 1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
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
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mimeType = (extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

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

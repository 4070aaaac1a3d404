/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type from the intent, register copies the asset and makes a
 * MediaStore row, and the returned Uri becomes the default for that type. Any IOException or
 * RuntimeException on the way ends in the ERROR broadcast, and both outcomes post a toast to the
 * main thread through tell.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled track as the default ringtone, notification or alarm sound: copies it to the
 * shared folder of that sound type, registers it with the MediaStore and hands it to the
 * RingtoneManager. Answers with RINGTONE_SET or ERROR and tells the user either way.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "id.pritafen.dangdutkoplooffline.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE; any value other than notification or alarm
		// gets the ringtone folder and label.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// A missing item is raised as an IOException so it takes the same error path as a
			// failed copy.
			if (item == null)
				throw new IOException("no item");
			String path = item.getAssetPath(folder);
			Uri uri = register(path, item, type);
			// On recent Android this write needs the WRITE_SETTINGS grant; without it a
			// SecurityException is thrown, and the RuntimeException catch turns it into ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// Only local receivers whose filter lists CATEGORY_DEFAULT get this, since every
			// category on the intent must appear in the filter.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
			tell(getString(R.string.sound_set, item.title, getString(soundName(type))));
		} catch (IOException | RuntimeException e) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
			// The message still names the sound type, which is known even when item is null.
			tell(getString(R.string.unable_to_set_sound, getString(soundName(type))));
		}
	}

	/** Writes the asset to out and closes both. */
	private void copy(String assetPath, OutputStream out) throws IOException {
		// openFd needs the asset stored uncompressed; a compressed asset throws
		// FileNotFoundException, an IOException.
		AssetFileDescriptor afd = getAssets().openFd(assetPath);
		InputStream in = afd.createInputStream();
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end, and only the n bytes read are written, so a final
			// partial buffer is not padded.
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} finally {
			// Both streams are closed whether the copy finishes or throws.
			out.close();
			in.close();
		}
	}

	/**
	 * Puts the asset in the shared folder of the sound type and registers it with the MediaStore.
	 * Before Android 10 the file is copied there and registered by its path; since then the
	 * MediaStore makes the file, from its folder and name, and the asset is written through it.
	 */
	private Uri register(String assetPath, AudioItem item, int type) throws IOException {
		// For example, TYPE_ALARM gives DIRECTORY_ALARMS, while TYPE_RINGTONE and any unknown
		// value give DIRECTORY_RINGTONES.
		String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For the three known types exactly one of these flags is true, and IS_MUSIC is false so
		// the sound is not listed as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Opening the asset first makes a missing or compressed asset fail before any
			// MediaStore row is inserted.
			getAssets().openFd(assetPath).close();
			// The display name is the last segment of the asset path, so a path ending in song.mp3
			// gives song.mp3.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(assetPath).getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			// insert may return null; then nothing is copied and the check after the branch
			// throws.
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
				copy(assetPath, getContentResolver().openOutputStream(uri));
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(folder);
			// mkdirs is tried only when the folder is missing, and a failure to create it ends the
			// request with an IOException.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			// FileOutputStream overwrites an existing file of the same name in that folder.
			File file = new File(dir, new File(assetPath).getName());
			copy(assetPath, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// getContentUriForPath chooses the external or internal audio table from where the
			// file lies.
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// Both branches meet here, so a null Uri from either insert is an error.
		if (uri == null)
			throw new IOException("not registered: " + assetPath);
		return uri;
	}

	/**
	 * Maps the type to the label used in both toasts, with the same fallback to ringtone as the
	 * folder choice in register.
	 */
	private static int soundName(int type) {
		return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
	}

	private void tell(final String message) {
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper;
		// message is final so the inner Runnable can use it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}

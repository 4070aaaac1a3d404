/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService under its own file name. The reply carries every extra of the request back, so
 * a receiver can tell which file the result belongs to.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
		String result = "LOADED";
		try {
			// On any failure putCacheMap is not called.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			// A missing file is its own result, kept apart from a read or JSON error, which is
			// also logged.
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast." + result, intent);
	}
}

/*
 * Records a finished download on the worker thread. It takes the map registered under the file
 * name if there is one, otherwise the saved file, otherwise a new empty map. It then sets the
 * key's path, downloaded flag and state, and writes the whole map back.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache map file AUDIO_CACHE_FILENAME (the
 * registered map of that name, else the file) and saves it, then broadcasts SAVED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// A map built here is not registered with AudioCacheService, so only the file
				// receives the change.
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
			}
			map.setLocalPath(key, intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.PATH"));
			map.setDownloaded(key, true);
			// setState notifies only a registered map's listener; a map read or created here has
			// none.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.reply(this, "id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast." + result, intent);
	}
}

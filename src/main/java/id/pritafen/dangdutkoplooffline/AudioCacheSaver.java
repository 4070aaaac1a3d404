/*
 * Saves a registered cache map on the IntentService worker thread, after first making itself a
 * foreground service with the shared audio cache notification. The reply action is the saver's
 * prefix with SAVED or ERROR appended, and reply() copies all of the request's extras onto it.
 * AudioCacheLoader and AudioCacheUpdater use the same two helpers.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds under FILENAME to the app's private file of that name and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, notification(this));
		String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		try {
			// When no map is registered under that name, nothing is written and the result stays
			// ERROR.
			if (map != null) {
				map.write(this, fileName);
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		reply(this, "id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast." + result, intent);
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	static void reply(Context context, String action, Intent request) {
		Intent reply = new Intent(action);
		// CATEGORY_DEFAULT is added so that receivers whose filters name that category match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
	}
}

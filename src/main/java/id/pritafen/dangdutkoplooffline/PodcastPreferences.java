/*
 * Answers STREAM for every context, since the enum has no other constant.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {
	/** The app has one player, AudioService, which streams. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

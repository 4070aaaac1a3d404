package id.pritafen.dangdutkoplooffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists of the screens. The playlist managers tell it, through the static hooks, of
 * each playlist they load or expand.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/** The running service, or null; the hooks run on the managers' worker threads. */
	private static AudioService instance;

	/** The playlist being played, or null. */
	Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (AudioService.class) {
			instance = this;
		}
	}

	@Override
	public void onDestroy() {
		synchronized (AudioService.class) {
			if (instance == this) instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void onPlaylistLoaded(Playlist loaded) {
		adopt(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		adopt(expanded);
	}

	/** A playlist with the id of the one being played replaces it, on the same track. */
	private static synchronized void adopt(Playlist newPlaylist) {
		if (instance == null || newPlaylist == null || !newPlaylist.matches(instance.playlist)) return;
		final Playlist old = instance.playlist;
		if (old != newPlaylist) {
			newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(old.getUri(old.getCurrentIndex())));
			newPlaylist.playerState = old.playerState;
		}
		instance.playlist = newPlaylist;
	}
}

/*
 * Plays one playlist at a time on a single MediaPlayer. It is driven by start commands and by
 * calls from bound screens, and it reports state, now-playing text, track changes, seeks and
 * errors as local broadcasts. A PLAY for a playlist it does not hold fires the screen's load
 * intent and waits; the manager's hook then reaches the running instance through a static field,
 * and playback is posted to the main thread. Remote items play from a cached copy when one exists
 * and stream otherwise. The notification stays while paused and is removed on stop or failure.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one item at a time, and tells the screens what it does
 * through local broadcasts. It is bound by the screens and started by their commands; while
 * playing it is a foreground service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "id.pritafen.dangdutkoplooffline.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String EXTRA_PREFIX = "id.pritafen.dangdutkoplooffline.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String BROADCAST_PREFIX = "id.pritafen.dangdutkoplooffline.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String NOTIFICATION_CHANNEL = "audio_player";
	/** The shared cache file, where a downloaded item's local copy is looked up. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running service, which the playlist managers' hooks hand loaded playlists to. */
	private static AudioService instance;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	/** The item the player holds, which a PLAY of the same item resumes while paused. */
	private AudioItem playerItem;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText;
	/**
	 * Set per item in play: true only when neither an asset nor an existing cached file was used.
	 */
	private boolean streaming;
	private boolean autoResume;
	/** A playlist asked for by a PLAY that named another one, played once its manager loads it. */
	private String pendingPlaylistId;
	/**
	 * The track index for the pending playlist; -1 until a PLAY sets it.
	 */
	private int pendingTrackIndex = -1;

	/** 0 for the audio screens, 3 for the radio screens; -1 until a screen sets it. */
	public int playerType = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		synchronized (AudioService.class) {
			// Set under the class lock that the static synchronized adopt also holds.
			instance = this;
		}
	}

	@Override
	public void onDestroy() {
		synchronized (AudioService.class) {
			// Cleared only if it still points here, so a newer instance created before this one is
			// destroyed is kept.
			if (instance == this)
				instance = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// playerType changes only when the extra is present, so a command without it keeps the
			// earlier setting.
			if (intent.hasExtra(EXTRA_PLAYER_TYPE))
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0); // -1, no track yet: the first
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The playlist is loaded first only when both the id and the load intent are given and
			// the id differs from the held playlist. A PLAY for the held playlist's id, or a PLAY
			// with no id, goes straight to play(index).
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// The title extra is shown as now-playing text while the playlist loads, before
				// any track is known.
				setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The pending request is dropped, so a later load of that playlist does not
					// start playing.
					pendingPlaylistId = null;
					sendError(getString(R.string.error_unable_to_start_audio_service));
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null)
				playOrStop(playlist.next(Playlist.AdvanceMode.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null)
				playOrStop(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	public static void onPlaylistLoaded(Playlist loaded) {
		adopt(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		adopt(expanded);
	}

	/**
	 * A playlist with the id of the one being played replaces it, on the same track; one that a
	 * PLAY asked to be loaded is played from the track asked for. Runs on the managers' worker
	 * threads, so playing is handed to the main thread.
	 */
	private static synchronized void adopt(final Playlist newPlaylist) {
		// instance is read under the class lock; null means no service is running, and the
		// playlist is ignored.
		final AudioService service = instance;
		if (service == null || newPlaylist == null)
			return;
		if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
			// Cleared before posting so that a second delivery of the same playlist is not taken
			// as pending again.
			service.pendingPlaylistId = null;
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.setPlaylist(newPlaylist);
					// pendingTrackIndex is read when the post runs, not when it is queued.
					service.play(service.pendingTrackIndex);
				}
			});
			return;
		}
		// A playlist that matches neither the pending id nor the held playlist is left alone.
		if (!newPlaylist.matches(service.playlist))
			return;
		final Playlist old = service.playlist;
		if (old != newPlaylist) {
			// Keeps the same track across the swap by looking up the old current item's uri in the
			// new list: a track at index 4 that moved to 2 stays current. The player state is
			// carried over with it.
			newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(old.getUri(old.getCurrentIndex())));
			newPlaylist.playerState = old.playerState;
		}
		service.playlist = newPlaylist;
		// Only with autoResume and a found track does the new copy restart; otherwise the player
		// goes on with the old item while the new playlist is held.
		if (service.autoResume && newPlaylist.getCurrentIndex() >= 0) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.restart(newPlaylist.getCurrentIndex());
				}
			});
		}
	}

	/**
	 * Plays the item at index of the playlist, resuming it where the same item is paused. Without
	 * a playable item it reports the error and stops.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// Resumes only when paused on the very item asked for, with the same uri and type;
		// anything else rebuilds the player from scratch.
		if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), playerItem)) {
			player.start();
			setState(PlayerState.Playing);
			// Called again because pause left the foreground while keeping the notification.
			startForeground(R.id.audio_player_notification, buildNotification());
			return;
		}
		// Only one MediaPlayer exists at a time; the old one is released before the new one is
		// built.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playerItem = playlist.getItem(index);
		setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
		setState(PlayerState.Preparing);
		// TRACK_CHANGED follows the Preparing state and the new text, so listeners that query the
		// service see the new item.
		broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.audioFolder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
				// With no registered cache map the EMPTY map answers, and the item streams.
				String cached = (map != null ? map : AudioCacheMap.EMPTY).getLocalPath(item.uri);
				// The cached copy is used only if its file still exists; a missing file falls back
				// to streaming the uri.
				if (cached != null && new File(cached).exists()) {
					player.setDataSource(cached);
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			// The state stays Preparing until onPrepared starts playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed(item);
		}
	}

	/** Plays the item at index from its start, even where it is the paused current one. */
	private void restart(int index) {
		releasePlayer();
		// State is set directly, without a broadcast, so play() cannot take the resume branch for
		// a paused current item and always starts the item afresh.
		state = PlayerState.Stopped;
		play(index);
	}

	private void failed(AudioItem item) {
		releasePlayer();
		// The error comes after Stopped, which the screens answer by clearing the title.
		setState(PlayerState.Stopped);
		sendError(getString(R.string.error_unable_to_load_audio_item, (item.title != null) ? item.title : item.uri));
		// true removes the notification as well as leaving the foreground.
		stopForeground(true);
	}

	/** Plays the item a step has made current, or stops where there is none. */
	private void playOrStop(AudioItem item) {
		// The step has already moved the playlist's current index, so play reads it back from
		// there; null means the step gave no item.
		if (item != null)
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
		startForeground(R.id.audio_player_notification, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the current index from its start; every other mode asks the playlist
		// for the next item and stops when there is none.
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			restart(playlist.getCurrentIndex());
		} else {
			playOrStop(playlist.next(Playlist.AdvanceMode.MANUAL));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		failed(playlist.getCurrentItem());
		return true;
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			// false keeps the notification up while paused, though the service is no longer in the
			// foreground.
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The state is also kept on the playlist, and adopt copies it to a replacing playlist.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Every state broadcast carries playerType: 0 for audio, 3 for radio, -1 while unset.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void sendError(String message) {
		broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/** The playing notification, which opens the screen that owns the playlist. */
	private Notification buildNotification() {
		// Channels exist only from Android O on; creating a channel that already exists changes
		// nothing, so this can run on every build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		// The audio screens name themselves by the playlist's id, the radio screens by its owner.
		String owner = (playlist.ownerClassName != null) ? playlist.ownerClassName : playlist.id;
		// With neither an owner class nor an id, tapping the notification opens nothing.
		if (owner != null) {
			Intent open = new Intent().setClassName(this, owner)
					.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Another playlist stops the track of the one before, which a PLAY of the same item would resume. */
	public void setPlaylist(Playlist playlist) {
		// A player that is already stopped is not stopped again, so no extra Stopped broadcast
		// goes out.
		if (this.playlist != null && !this.playlist.matches(playlist) && !isStopped())
			stop();
		this.playlist = playlist;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Playing from the network rather than from a bundled or cached file. */
	public boolean isStreaming() {
		// A stream that has stopped reports false even though streaming is still true.
		return streaming && state != PlayerState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in milliseconds, -1 when nothing is loaded. */
	public int getPosition() {
		// Preparing also gives -1, since the player has no position before onPrepared.
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	/** The duration in milliseconds, -1 when unknown. */
	public int getDuration() {
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Ignored unless playing or paused. The broadcast carries the position that was asked for,
		// not one read back from the player.
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(position);
			broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Whether a loaded copy of the playing playlist restarts its current track when adopted. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}
}

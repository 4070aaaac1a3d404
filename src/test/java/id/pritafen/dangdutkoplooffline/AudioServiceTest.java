/*
 * Drives AudioService through its start commands under Robolectric and checks the local broadcasts
 * it sends, the playlist state it leaves and its foreground notification; it also checks
 * SetRingtoneService copying an asset into a system sound. setUp gives every media source a 1000
 * ms duration, records each broadcast as a short string in received, and creates a fresh service.
 * Each command goes through send, which clears received, calls onStartCommand and idles the main
 * looper so queued player callbacks and broadcasts run before the list is copied. complete instead
 * moves the clock past the track's end.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AudioService's commands and broadcasts on the media player shadow, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Shared prefix of the service's extra keys; a suffix such as STATE, TRACK_INDEX or
	 * ERROR_MESSAGE is appended to it.
	 */
	private static final String EXTRA = "id.pritafen.dangdutkoplooffline.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source reports a 1000 ms duration and no preparation delay, so getDuration
		// returns 1000 and a track completes once the clock has passed 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("id.pritafen.dangdutkoplooffline.broadcast." + b);
		filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Chooses the extra by action suffix: STATE_CHANGED reads STATE,
				// NOW_PLAYING_TEXT_CHANGED reads NOW_PLAYING_TEXT, and every other action reads
				// ERROR_MESSAGE, which is simply absent for TRACK_CHANGED and RINGTONE_SET.
				String extra = intent.getStringExtra(EXTRA + (action.endsWith("STATE_CHANGED") ? "STATE"
						: action.endsWith("TEXT_CHANGED") ? "NOW_PLAYING_TEXT" : "ERROR_MESSAGE"));
				// Keeps only the last dotted segment plus the extra, so a STATE_CHANGED broadcast
				// carrying Playing is recorded as "STATE_CHANGED Playing".
				received.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		// Only create() runs; commands reach the service because send calls onStartCommand
		// directly.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Looks up the screen's four string arrays by name at runtime. The folder becomes the playlist
	 * key, and ownerClassName is the activity the notification's content intent opens.
	 */
	private Playlist playlist(String screen, String folder, Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = screen;
		builder.key = folder;
		builder.repeatMode = repeat;
		builder.ownerClassName = "id.pritafen.dangdutkoplooffline.MainActivity";
		String p = "id.pritafen.dangdutkoplooffline:array/" + screen;
		return builder.addTracks(app, id(p + "_track_files"), id(p + "_track_titles"),
				id(p + "_track_descriptions"), id(p + "_track_types")).build();
	}

	/**
	 * Uses the full "package:array/name" form, so type and package are passed as null; an unknown
	 * name yields 0.
	 */
	private int id(String name) {
		return app.getResources().getIdentifier(name, null, null);
	}

	private Playlist audio(Playlist.RepeatMode repeat) {
		return playlist("Audio461010", "Audio461010/playlist_888270_677140_461010", repeat);
	}

	/**
	 * The copy is returned because received is cleared again by the next send or complete.
	 */
	private List<String> send(String action, Intent extras) {
		received.clear();
		Intent intent = new Intent(action).putExtras(extras);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(received);
	}

	private List<String> play(int index) {
		// In the first test, index -1 starts the first track and leaves the current index at 0.
		return send(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
	}

	/**
	 * Broadcast order when a track starts from scratch: the text changes, then Preparing, then
	 * TRACK_CHANGED, then Playing.
	 */
	private List<String> playing(String title) {
		return Arrays.asList("NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing");
	}

	private List<String> complete() {
		received.clear();
		// 1100 ms passes the 1000 ms duration, so the current track completes and the service's
		// repeat handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return new ArrayList<String>(received);
	}

	@Test
	public void playsAnAssetAStreamAndACachedFileInTheForeground() throws Exception {
		File file = File.createTempFile("cached", ".mp3");
		Playlist playlist = audio(Playlist.RepeatMode.OFF);
		service.setPlaylist(playlist);
		// Plays the asset list from the start; it is not a stream, and the notification is
		// recorded as foreground.
		assertEquals(playing("Track 1"), play(-1));
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The notification reopens the playlist's owner activity with fromNotification set to
		// true.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals(playlist.ownerClassName, open.getComponent().getClassName());

		send(service.getStopAction(), new Intent());
		service.setPlaylist(playlist("Radio249436", null, Playlist.RepeatMode.OFF));
		assertEquals(playing("Station 2"), play(1));
		// Station 2 is a live stream, so isStreaming is true.
		assertTrue(service.isStreaming());
		// Maps station 1's URI to the temp file and stores the map as audio_cache.dat. Playing
		// index 0 then uses the local path, so isStreaming turns false.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setLocalPath(service.getPlaylist().getUri(0), file.getPath());
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		assertEquals(playing("Station 1"), play(0));
		assertFalse(service.isStreaming());
	}

	@Test
	public void pausesResumesAndStepsThroughThePlaylist() {
		Playlist playlist = audio(Playlist.RepeatMode.OFF);
		service.setPlaylist(playlist);
		play(0);
		// Pausing a playing track sends only Paused.
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), new Intent()));
		assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
		// The looper is idled so the seek finishes; 500 lies inside the 1000 ms track.
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getPosition());
		// Playing the paused index again resumes it: only Playing is sent, with no Preparing, and
		// the service stays in the foreground.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), play(0));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(playing("Track 2"), send(service.getNextAction(), new Intent()));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(playing("Track 1"), send(service.getPrevAction(), new Intent()));
		assertEquals(0, playlist.getCurrentIndex());
		// Stop sends only Stopped and resets the position to -1.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), new Intent()));
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
		play(0);
		send(service.getPauseAction(), new Intent());
		// Replacing the playlist while paused stops the old one. Playing the new list then sends
		// Stopped ahead of the usual start sequence.
		Playlist radio = playlist("Radio249436", null, Playlist.RepeatMode.OFF);
		radio.setCurrentIndex(0);
		service.setPlaylist(radio);
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED Station 1", "STATE_CHANGED Preparing",
				"TRACK_CHANGED", "STATE_CHANGED Playing"), play(0));
	}

	@Test
	public void goesOnAtTheEndOfATrackByTheRepeatMode() {
		// ONE_TRACK replays track 2 after it completes. ALL_TRACKS wraps from the last index, 1,
		// back to 0. OFF moves from 0 to 1, then stops at the end and sends only Stopped.
		service.setPlaylist(audio(Playlist.RepeatMode.ONE_TRACK));
		play(1);
		assertEquals(playing("Track 2"), complete());
		service.setPlaylist(audio(Playlist.RepeatMode.ALL_TRACKS));
		play(1);
		assertEquals(playing("Track 1"), complete());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		service.setPlaylist(audio(Playlist.RepeatMode.OFF));
		play(0);
		assertEquals(playing("Track 2"), complete());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), complete());
		assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
	}

	@Test
	public void anItemThatCannotBeOpenedGivesAnError() {
		// Pointing the folder at "missing" makes the asset fail to open after Preparing. The
		// service sends Stopped, then ERROR with the message formatted with the track's title.
		service.setPlaylist(playlist("Audio461010", "missing", Playlist.RepeatMode.OFF));
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Preparing", "TRACK_CHANGED",
				"STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_unable_to_load_audio_item, "Track 1")), play(0));
	}

	@Test
	public void loadsAnotherPlaylistThroughItsManagerThenPlaysIt() throws Exception {
		String file = "Audio461010_playlist.json";
		// Saves the asset playlist so the manager's load intent can read it back from the app's
		// files.
		new Playlist.PlaylistLoader(audio(Playlist.RepeatMode.OFF)).save(app, file);
		service.setPlaylist(playlist("Radio249436", null, Playlist.RepeatMode.OFF));
		PendingIntent load = PendingIntent.getService(app, 1, Audio461010_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE);
		// The service is asked for playlist id Audio461010 while it holds Radio249436. It only
		// broadcasts the TITLE text and starts the PendingIntent passed as PLAYLIST_LOAD_INTENT.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Later"), send(service.getPlayAction(), new Intent()
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "Audio461010")
				.putExtra(EXTRA + "TITLE", "Later").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load)));
		Intent started = shadowOf(app).getNextStartedService();
		received.clear();
		// Runs the started load intent through the manager's onHandleIntent by reflection. After
		// the looper is idled, the loaded playlist plays the requested index 1, which is Track 2.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildService(Audio461010_PlaylistManager.class).create().get(),
				"onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playing("Track 2"), received);
		assertEquals("Audio461010", service.getPlaylist().id);
	}

	@Test
	public void setRingtoneServiceSetsTheSoundAskedForOrAnswersError() throws Exception {
		Playlist playlist = audio(Playlist.RepeatMode.OFF);
		SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
		// Asks for track 1 of the asset folder as the alarm sound.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.audioFolder)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		ReflectionHelpers.callInstanceMethod(ringtones, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("RINGTONE_SET"), received);
		InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The default alarm URI now opens as many bytes as the asset track1.mp3 holds, and the
		// ringtone default is left unset.
		assertEquals(app.getAssets().openFd(playlist.audioFolder + "/track1.mp3").getLength(), in.available());
		in.close();
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		received.clear();
		// The same request with an unknown folder sends only ERROR.
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "missing");
		ReflectionHelpers.callInstanceMethod(ringtones, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR"), received);
	}
}

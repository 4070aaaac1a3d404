/*
 * Runs the same jobs against each screen's <screen>_PlaylistManager IntentService, with one test
 * parameter per screen. Action names, broadcast names and the shared preferences file all use a
 * per-screen prefix, while extra keys use one shared prefix. setUp clears the manager's static
 * Playlist fields, records each broadcast's suffix in received and keeps the last intent. Jobs run
 * by calling onHandleIntent through reflection and then idling the main looper, so broadcasts
 * arrive before the assertions. received is not cleared between runs within a test, so expected
 * lists grow.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Each manager's jobs, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are the same for every manager; only actions and broadcasts carry the screen
	 * name.
	 */
	private static final String EXTRA = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (String screen : new String[] {"Audio461010", "Audio461012", "Radio249436", "Radio249437",
				"Radio249438", "Radio249439", "Radio249440", "Radio249441"})
			list.add(new Object[] {screen});
		return list;
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	private Intent last;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
	}

	private String prefix() {
		// For Audio461010 this gives
		// "id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.".
		return "id.pritafen.dangdutkoplooffline." + screen + ".PlaylistManager.";
	}

	@SuppressWarnings("unchecked")
	private Class<? extends IntentService> manager() throws Exception {
		// Resolves the class by name from the package, the screen and "_PlaylistManager"; the cast
		// is unchecked.
		return (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		// Static fields outlive a single test, so every static Playlist is reset to null and each
		// test starts with no held playlist.
		for (Field f : manager().getDeclaredFields()) {
			if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix() + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix and "broadcast.", leaving names such as PLAYLIST_LOADED.
				received.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
				last = intent;
			}
		}, filter);
	}

	private Intent intent(String action, String filename) {
		return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private void run(IntentService service, Intent intent) {
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		ShadowLooper.idleMainLooper();
	}

	private void run(Intent intent) throws Exception {
		run(Robolectric.buildService(manager()).create().get(), intent);
	}

	private String status() {
		// The preferences file is named by the prefix without its trailing dot, and the key STATUS
		// holds the last job's outcome.
		return app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", null);
	}

	private Playlist base() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The key is what a later load reports as audioFolder.
		builder.key = screen + "/playlist";
		builder.id = screen;
		builder.ownerClassName = "owner";
		return builder.build();
	}

	private void save(Playlist playlist, String filename) throws Exception {
		new Playlist.PlaylistLoader(playlist).save(app, filename);
	}

	@Test
	public void loadsAFreshFileAndHandsItToTheServicePlayingIt() throws Exception {
		save(base(), "p.json");
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist playing = base();
		service.setPlaylist(playing);
		// A file saved moments ago is within 60000 ms, so it is FRESH. The running service is
		// handed a new Playlist object, and the broadcast carries the screen's id.
		run(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals("FRESH", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
		assertEquals(screen, last.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNotSame(playing, service.getPlaylist());
		service.onDestroy();
	}

	@Test
	public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
		run(intent("LOAD", "none.json"));
		assertEquals("NOT_FOUND", status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received);

		save(base(), "old.json");
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
		FileOutputStream out = app.openFileOutput("old.json", 0);
		// Moves the saved "time" back 25 hours. The load below passes no MAX_AGE_MILLISECS yet
		// reports STALE, so its default limit is under 25 hours.
		out.write(json.put("time", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes("UTF-8"));
		out.close();
		run(intent("LOAD", "old.json"));
		assertEquals("STALE", status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), received);

		out = app.openFileOutput("bad.json", 0);
		out.write("no playlist".getBytes("UTF-8"));
		out.close();
		// Text that isn't JSON gives ERROR_LOADING, both in the preferences and in the broadcast's
		// STATUS extra.
		run(intent("LOAD", "bad.json"));
		assertEquals("ERROR_LOADING", status());
		assertEquals("ERROR_LOADING", last.getStringExtra(EXTRA + "STATUS"));
	}

	/** The service playing the playlist is handed the expanded one, as is the next load. */
	@Test
	public void expandsTheArraysAndSavesWhatTheNextLoadReadsBack() throws Exception {
		save(base(), "base.json");
		// Loads first so the manager holds a playlist to expand.
		run(intent("LOAD", "base.json"));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(base());
		// Expands with the Radio249436 arrays for every screen and saves to
		// <screen>_playlist.json. The broadcasts are EXPANDED then SAVED, and the service's
		// playlist grows to 2 items.
		run(intent("EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio249436_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio249436_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio249436_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio249436_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("SAVED", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals(2, service.getPlaylist().size());

		// Resets the service to the unexpanded base, so the 2 items seen next can only come from
		// the saved file.
		service.setPlaylist(base());
		run(intent("LOAD", screen + "_playlist.json"));
		Playlist loaded = service.getPlaylist();
		assertEquals(screen, loaded.id);
		assertEquals(screen + "/playlist", loaded.audioFolder);
		assertEquals(2, loaded.size());
		assertEquals("http://127.0.0.1:8001/stream", loaded.getItem(1).uri);
		assertEquals("Station 2", loaded.getItem(1).title);
		assertEquals(true, loaded.getItem(1).type.isLiveStream());
		service.onDestroy();
	}

	@Test
	public void savingWithoutAPlaylistFails() throws Exception {
		// setUp cleared the held playlist, so SAVE has nothing to write and fails with
		// ERROR_SAVING.
		run(intent("SAVE", "s.json"));
		assertEquals("ERROR_SAVING", status());
		assertEquals(Arrays.asList("ERROR"), received);
		assertEquals("ERROR_SAVING", last.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelledManagerLoadsNothing() throws Exception {
		save(base(), "c.json");
		IntentService manager = Robolectric.buildService(manager()).create().get();
		// CANCEL goes through onStartCommand on the same instance that then runs the LOAD. That
		// load ends with CANCELLED_LOADING and an ERROR broadcast.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		run(manager, intent("LOAD", "c.json"));
		assertEquals("CANCELLED_LOADING", status());
		assertEquals(Arrays.asList("ERROR"), received);
	}
}

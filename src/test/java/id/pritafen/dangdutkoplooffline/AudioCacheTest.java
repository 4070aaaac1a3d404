/*
 * Exercises the audio cache end to end under Robolectric: AudioCacheService takes action intents,
 * hands downloads to FileDownloader and the saving and loading of its map to AudioCacheSaver and
 * AudioCacheLoader, and reports through local broadcasts that a receiver registered in setUp
 * records. A JDK HTTP server on a free local port serves audio bytes, an HTML page, and a slow
 * body held open by a latch so that cancellation can be timed. Started services do not run on
 * their own; runNext runs each one and idles the main looper so its broadcasts arrive before the
 * assertions.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService's jobs, with FileDownloader and the cache services, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action string the tests send and listen for.
	 */
	private static final String P = "id.pritafen.dangdutkoplooffline.";
	/**
	 * Prefix of the extra keys, so X + "FROM_URI" is the source URI extra.
	 */
	private static final String X = P + "extra.";
	/**
	 * Body served for audio paths; the tests only check its 30000-byte length.
	 */
	private static final byte[] AUDIO = new byte[30000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast delivered so far, in order; received returns the last one of an action and
	 * count tallies them.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Opened by the server once the first 100 bytes of slow.mp3 are sent, so a test knows that
	 * download is under way.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds back the rest of slow.mp3 until the test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Accept header of the latest request, written on the server's thread.
	 */
	private String accept;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				accept = exchange.getRequestHeaders().getFirst("Accept");
				// page.mp3 is served as HTML under an audio-looking name, to test the content-type
				// refusal.
				boolean html = exchange.getRequestURI().getPath().equals("/page.mp3");
				exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
				byte[] body = html ? "<html><body>Not found</body></html>".getBytes("UTF-8") : AUDIO;
				// The fixed length sends a Content-Length header, which the downloader passes on
				// as the total.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				try {
					if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
						out.write(body, 0, 100);
						out.flush();
						requested.countDown();
						// The handler blocks here on the server's thread; the five-second timeout
						// ends the wait if nothing releases it.
						release.await(5, TimeUnit.SECONDS);
						out.write(body, 100, body.length - 100);
					} else {
						out.write(body);
					}
					out.close();
				} catch (Exception e) {
					// The client stopped reading.
				}
			}
		});
		server.start();
		// A fresh LocalBroadcastManager, so that services of earlier tests receive nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// The services send these actions; the receiver records whichever of them arrive.
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		// The filter also lists the default category, so broadcasts carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Drops the static map held for this cache file name, so entries from an earlier test do
		// not carry over.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@After
	public void tearDown() {
		// Lets a slow response still waiting finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The last matching broadcast, or null when none arrived.
	 */
	private Intent received(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				found = intent;
			}
		}
		return found;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : broadcasts) {
			count += intent.getAction().equals(P + action) ? 1 : 0;
		}
		return count;
	}

	private static Intent request(String action, String uri) {
		// Every cache action names the file setUp clears; a null uri still adds the extra.
		return new Intent(P + "AudioCache.action." + action).putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", "audio_cache.dat");
	}

	/** Runs the next service that was started, as the system would, and delivers its broadcasts. */
	private void runNext(Class<? extends IntentService> type) {
		// Fails unless the next started service is of the expected type, so the order in which
		// services are started is asserted too.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so it is idled before the
		// broadcasts are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts a file for the key in the cache folder and marks it downloaded. */
	private static File cache(AudioCacheService service, String uri) throws IOException {
		// The path the map itself would choose for this key inside the cache folder.
		File file = new File(service.cacheMap.makeLocalPath(uri));
		file.getParentFile().mkdirs();
		// An empty file is enough, as the tests only check existence and path.
		new FileOutputStream(file).close();
		service.cacheMap.setLocalPath(uri, file.getPath());
		service.cacheMap.setDownloaded(uri, true);
		return file;
	}

	@Test
	public void downloadCachesTheFileSavesTheMapAndSendsTheAutoplayIntent() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// LOAD_CACHE goes first, and its AudioCacheLoader must be the next started service, ahead
		// of any download.
		service.onStartCommand(request("LOAD_CACHE", null), 0, 1);
		runNext(AudioCacheLoader.class);
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		String uri = url("/music/song.mp3");
		// Asks for autoplay with a PendingIntent that starts AudioService's play action once the
		// file is in the cache.
		service.onStartCommand(request("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true)
				.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
		// While the download is pending the service runs in the foreground with the download
		// notification.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

		runNext(FileDownloader.class);
		// The request asked for any audio type.
		assertEquals("audio/*", accept);
		Intent progress = received("FileDownloader.broadcast.PROGRESS");
		// Total and progress both equal the body's length, so the last progress broadcast reports
		// a complete download.
		assertEquals(AUDIO.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(AUDIO.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
		String path = received("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
		assertEquals(AUDIO.length, Files.readAllBytes(new File(path).toPath()).length);
		// Cached files land in the audio folder under the app's files folder.
		assertEquals(new File(app.getFilesDir(), "audio"), new File(path).getParentFile());
		assertTrue(service.isCached(uri));
		// The autoplay intent was started after the download, and the service left the foreground.
		assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// The download also queued a save of the map; the map file read back from disk holds the
		// entry.
		runNext(AudioCacheSaver.class);
		assertNotNull(received("AudioCache.broadcast.SAVED"));
		assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(uri));
	}

	@Test
	public void downloadOfACachedFileAnswersAlreadyInCache() throws IOException {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		File file = cache(service, url("/song.mp3"));
		// A download of an entry already marked downloaded answers at once with its path and
		// starts no downloader.
		service.onStartCommand(request("DOWNLOAD", url("/song.mp3")), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndItsEntry() throws IOException {
		// Runs AsyncTasks on the calling thread, so any task the service starts for the delete has
		// finished once the main looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = url("/song.mp3");
		File file = cache(service, uri);
		service.onStartCommand(request("DELETE", uri), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(uri, received("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void anHtmlPageInPlaceOfAudioIsRefused() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = url("/page.mp3");
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		// The downloader is served text/html and refuses it, so the cache records an error for the
		// key.
		runNext(FileDownloader.class);
		assertNotNull(received("AudioCache.broadcast.ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(uri));
		// Neither a partial nor a final file remains in the cache folder.
		assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
	}

	@Test
	public void cancelStopsTheRunningDownloadAndLeavesTheQueuedOnes() throws Exception {
		String uri = url("/slow.mp3");
		File to = new File(app.getFilesDir(), "slow.mp3");
		File next = new File(app.getFilesDir(), "song.mp3");
		// The IntentService is driven by hand; its intents queue on its worker looper, which
		// starts the slow download while the second waits.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to.getPath()), 0, 1);
		downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/song.mp3")).putExtra(X + "TO_PATH", next.getPath()), 0, 2);
		// Waits until the server has sent the first 100 bytes, so the cancels land mid-download.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// A cancel for a URL that is not downloading must leave both downloads alone.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url("/other.mp3")), 0, 3);
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri), 0, 4);
		// The service still has work, so it has not stopped itself.
		assertFalse(shadowOf(downloader).isStoppedBySelf());
		// Lets the server send the rest of slow.mp3 after the cancel.
		release.countDown();
		// Runs what is queued on the service's worker looper, including the second download.
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// One CANCELLED answers the request, the other comes when the download has stopped.
		assertEquals(2, count("FileDownloader.broadcast.CANCELLED"));
		// The cancelled download leaves no file at its target.
		assertFalse(to.exists());
		// Only the queued song.mp3 completes.
		assertEquals(1, count("FileDownloader.broadcast.DOWNLOADED"));
		assertEquals(next.getPath(), received("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertNull(received("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void saveAndLoadCacheKeepTheMapAcrossARestart() throws IOException {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = url("/song.mp3");
		File file = cache(service, uri);
		// SAVE_CACHE writes the map to disk through AudioCacheSaver.
		service.onStartCommand(request("SAVE_CACHE", null), 0, 1);
		runNext(AudioCacheSaver.class);
		// Dropping the held map makes the next service read it from disk, as after a process
		// restart.
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.onStartCommand(request("LOAD_CACHE", null), 0, 1);
		runNext(AudioCacheLoader.class);
		assertNotNull(received("AudioCache.broadcast.LOADED"));
		assertTrue(restarted.isCached(uri));
		assertEquals(file.getPath(), restarted.getCachedPath(uri));
	}

	@Test
	public void switchingToACacheFileNotThereYetKeepsTheEntriesInUse() throws IOException {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = url("/song.mp3");
		cache(service, uri);
		// No map file has been saved yet, and the entry added in memory must survive the load.
		service.onStartCommand(request("LOAD_CACHE", null), 0, 1);
		runNext(AudioCacheLoader.class);
		assertTrue(service.isCached(uri));
	}

	@Test
	public void mapReportsStateChangesMergesAndKeepsLocalPathsInItsFolder() {
		AudioCacheMap map = new AudioCacheMap(null);
		final List<String> changes = new ArrayList<String>();
		map.statusListener = new ItemStatusCallback() {
			@Override
			public void onStatusChanged(String downloadKey, CacheItem.CacheState state) {
				changes.add(downloadKey + " " + state);
			}
		};
		map.setState("a", CacheItem.CacheState.QUEUED);
		// Setting the same state twice reports it only once.
		map.setState("a", CacheItem.CacheState.QUEUED);
		map.setState("a", CacheItem.CacheState.DOWNLOADED);
		assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED"), changes);

		// After the merge, a keeps its DOWNLOADED over the other's ERROR, b is added as QUEUED,
		// and c takes the other's DOWNLOADED over its own ERROR.
		map.setDownloaded("a", true);
		map.setState("c", CacheItem.CacheState.ERROR);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setState("a", CacheItem.CacheState.ERROR);
		other.setState("b", CacheItem.CacheState.QUEUED);
		other.setState("c", CacheItem.CacheState.DOWNLOADED);
		map.mergeFrom(other);
		assertTrue(map.isCached("a"));
		assertEquals(Arrays.asList(CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADED),
				Arrays.asList(map.getState("a"), map.getState("b"), map.getState("c")));

		// The folder is static and so holds for every map; each key below, with encoded or plain
		// parent references or an empty path, must give a file directly inside it.
		AudioCacheMap.directory = "/cache/audio";
		for (String key : new String[] {"http://h/x/song.mp3", "http://h/..%2F..%2Fetc", "http://h/", "http://h/.."}) {
			assertEquals(new File("/cache/audio"), new File(map.makeLocalPath(key)).getParentFile());
		}
		// Keys with the same file name under different paths get distinct local paths.
		assertNotEquals(map.makeLocalPath("http://h/a/song.mp3"), map.makeLocalPath("http://h/b/song.mp3"));
	}
}

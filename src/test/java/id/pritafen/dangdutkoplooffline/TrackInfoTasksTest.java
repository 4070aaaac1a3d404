/*
 * Checks the background track info tasks directly. A local HTTP server on a free port acts as the
 * station, serving page at /7.html and 404 elsewhere, and the callbacks write what they get into
 * heard. LiveMetadataTask is given the stream uri and reports parsed status, an error with its
 * code, or a cancel; AssetMetadataTask reads tags from a file descriptor through the shadow
 * retriever. await polls heard while idling the main looper, because the callbacks arrive through
 * it.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	private String stream;
	/** The body of the station's /7.html; null answers 404. */
	private volatile String page;
	/**
	 * Filled on the main thread by the callbacks, in the order they came.
	 */
	private final List<Object> heard = new ArrayList<Object>();
	private final LiveMetadataTask.Callback live = new LiveMetadataTask.Callback() {
		@Override public void onShoutcastInfo(ShoutcastInfo info) { heard.add(info); }
		// An error is recorded as the url and the code joined by a space, such as the stream uri
		// followed by " -1".
		@Override public void onError(String url, int code) { heard.add(url + " " + code); }
		@Override public void onCancel() { heard.add("canceled"); }
	};

	@Before
	public void startStation() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				// With no page every path gets 404; a page is served only at /7.html.
				byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
				boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				exchange.getResponseBody().write(found ? body : new byte[0]);
				exchange.close();
			}
		});
		server.start();
		// The task is given this stream uri, and the page it fetches is on the same host and port.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopStation() {
		server.stop(0);
	}

	private List<Object> await(int count) throws InterruptedException {
		// Polls up to 1000 times every 10 ms, about ten seconds, idling the main looper each time
		// since the results are posted there; it returns the list even if fewer came, so the
		// assertion shows what did arrive.
		for (int i = 0; i < 1000 && heard.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return heard;
	}

	@Test
	public void statusPageGivesItsSevenValuesWithTheWholeTitle() throws Exception {
		page = "<html><body>3,1,5,32,4,128,Rhoma Irama - Begadang, live, 1978</body></html>";
		new LiveMetadataTask(live).execute(new String[] {stream});
		ShoutcastInfo info = (ShoutcastInfo) await(1).get(0);
		// The six numbers map in order to current listeners, status, peak, max, unique and
		// bitrate, and the title keeps its own commas, so only the first six commas split the
		// values.
		assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128), Arrays.asList(info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Rhoma Irama - Begadang, live, 1978", info.getSongTitle());
	}

	@Test
	public void failuresGiveTheStreamUrlAndCodeThenEmptyInfo() throws Exception {
		BackgroundLoadTask task = new LiveMetadataTask(live);
		// With page still null the server answers 404; the task reports the stream uri with -1,
		// then empty info.
		task.execute(stream);
		assertEquals(Arrays.asList(stream + " -1", ShoutcastInfo.empty()), await(2));
		heard.clear();
		// A page without the comma values gives -3, again followed by empty info.
		page = "<html><body>Icecast status</body></html>";
		new LiveMetadataTask(live).execute(stream);
		assertEquals(Arrays.asList(stream + " -3", ShoutcastInfo.empty()), await(2));
	}

	@Test
	public void cancelReportsCanceled() throws Exception {
		page = "0,1,0,32,0,128,x";
		LiveMetadataTask task = new LiveMetadataTask(live);
		task.execute(stream);
		// Cancelled right after execute, so only onCancel is heard, not the status.
		task.cancel(true);
		assertEquals(Arrays.asList("canceled"), await(1));
	}

	@Test
	public void assetTaskGivesTheRegisteredTags() throws Exception {
		// A 64-byte temp file gives the descriptor; the tags are registered under a DataSource
		// from it with offset 0 and length 64, which must match the source the task hands the
		// retriever.
		File file = File.createTempFile("track", ".mp3");
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Begadang");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1978");
		new AssetMetadataTask(new InfoCallback() {
			@Override public void onTrackInfo(TrackInfo info) { heard.add(info); }
		}).execute(afd);
		TrackInfo info = (TrackInfo) await(1).get(0);
		assertEquals(Arrays.asList("Begadang", "Rhoma Irama", "Begadang", "1978"),
				Arrays.asList(info.title, info.artist, info.album, info.year));
	}
}

/*
 * Adds the radio checks to ScreenTest for screens with two stations on local stream uris. A test
 * can serve a status page from a throwaway HTTP server on a free local port, point a row at it and
 * count its requests. The track info tests long-press a row, let ScreenTestSupport's pump run the
 * fetch and show the dialog, then read the dialog's texts; subclasses hook pageFailed to add what
 * a screen shows besides. Other tests cover stop, a playlist refresh, a stored shuffle order and
 * rotation.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs every radio screen has: its two stations, their status pages, the playlist refreshed. */
public abstract class RadioScreenTest<T extends Activity> extends ScreenTest<T> {
	/**
	 * Counts hits on the served page, so a test can tell that a failed station was not asked
	 * again; it belongs to the test, so it survives a recreation of the screen.
	 */
	final AtomicInteger pageRequests = new AtomicInteger();
	/**
	 * Set only once station is called, which is why stopStation checks for null.
	 */
	private HttpServer server;

	RadioScreenTest(Class<T> type, String title) {
		super(type, title, new String[] { "Station 1", "Station 2" },
				new String[] { "http://127.0.0.1:8000/stream", "http://127.0.0.1:8001/stream" });
	}

	@Override
	String listening(int row) {
		// Radio screens add the row's stream uri after the name, so row 1 gives "Listening to
		// Station 2" followed by a space and the second uri.
		return super.listening(row) + " " + uris[row];
	}

	@Override
	void breakSecondRow() {
		// ShadowMediaPlayer throws this IOException when the second stream uri is set as a data
		// source, so playing row 1 fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uris[1]), new IOException("refused"));
	}

	/** Serves page as the /7.html of a station on this machine and points the row's station at it. */
	void station(int row, final String page) throws IOException {
		// Port 0 lets the system pick a free port; the row's uri is rewritten with it below, so
		// the page sits on the same host and port as the row's stream.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Counted before answering, so the count is final once the screen has read the
				// response.
				pageRequests.incrementAndGet();
				byte[] body = page.getBytes("UTF-8");
				// Sends the exact body length, then the body; closing ends the exchange.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		item(row).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopStation() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void buttonsPauseResumeAndStopWhileTheTimeBlinksWhenPaused() {
		pauseAndResumeWhileTheTimeBlinks();
		tap(R.id.stop);
		// Stop resets the time to 0:00 and brings back the play button.
		assertTrue(s.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void trackInfoShowsTheStationStatusFromItsPage() throws IOException {
		station(0, "<html><body>5,1,9,100,4,128,Song A</body></html>");
		contextMenu(0, "Track info");
		// The progress dialog shows at once because the fetch's result is only delivered on the
		// next idle; the pump delivers it and the info dialog follows.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The title text joins the station name and song title with a blank line, using the
		// platform line separator.
		String n = System.getProperty("line.separator");
		assertEquals("Station 1" + n + n + "Song A", text(info, R.id.title_text));
		// From the page values 5,1,9,100,4,128: 5 listeners with 4 unique, peak 9, max 100,
		// bitrate 128, and status 1 shown as online.
		assertEquals("Station is online" + n + "Listeners: 5 (4 unique)" + n + "Peak listeners: 9" + n
				+ "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Dangdut koplo radio", text(info, R.id.description_text));
	}

	/** What a screen shows besides when the page of the second station failed. */
	void pageFailed() {
	}

	/** A station whose page failed gets the plain dialog, kept on a rotation, and is not asked again the next time. */
	@Test
	public void trackInfoOfAStationWhosePageFailedIsItsTitleAndDescriptionWithoutAskingAgain() throws IOException {
		station(1, "<html><body>Not a station</body></html>");
		contextMenu(1, "Track info");
		s.pump();
		pageFailed();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		// Without a status the status text is hidden, not left blank.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Dangdut koplo radio", text(info, R.id.description_text));
		// One request so far: the failed page was fetched once.
		assertEquals(1, pageRequests.get());

		// Recreation must restore the dialog that was showing.
		screen = s.recreate(type);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		info.dismiss();
		contextMenu(1, "Track info");
		s.pump();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		// Still one request after asking again: the failure is remembered and no new fetch is
		// made.
		assertEquals(1, pageRequests.get());
	}

	/** The expanded playlist keeps the station that plays: Play after Pause resumes it, Share names it. */
	@Test
	public void refreshExpandsThePlaylistAgainWhileItsItemSpins() {
		play(1);
		// Recording starts before the refresh so the one expansion broadcast is caught; its action
		// is built from the screen's class name.
		s.record(type.getName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		Menu menu = menu();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While refreshing, the refresh item's action view is a ProgressBar; after the pump it is
		// removed.
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		s.pump();
		assertEquals(1, s.broadcasts.size());
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(2, list().getAdapter().getItemCount());
		assertTrue(s.audioService.isPlaying());
		// The station playing before the refresh keeps playing through the expansion.
		assertEquals(uris[1], playing());
		tap(R.id.pause);
		tap(R.id.play);
		assertTrue(s.audioService.isPlaying());
		assertEquals(uris[1], playing());
		choose(menu(), R.id.share);
		assertEquals(listening(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The shuffle stored in the shared audio settings holds for the stations the next time the screen opens. */
	@Test
	public void theStoredShuffleHoldsForTheStations() {
		// Writes the shuffle order, then opens the screen again, because the @Before open already
		// ran before the value was stored.
		s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").commit();
		open();
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audioService.getPlaylistOrder());
	}

	@Test
	public void rotationKeepsWhatItShowsWithoutRestartingPlayback() {
		play(1);
		// Two seconds in, which rotateWhileTheSecondRowPlays expects to read as 0:02.
		s.advance(2000);
		rotateWhileTheSecondRowPlays();
	}
}

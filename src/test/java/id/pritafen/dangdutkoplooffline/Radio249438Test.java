package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio249438's jobs, opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio249438Test {
	private static final String STATION_1 = "http://127.0.0.1:8000/stream";
	private static final String STATION_2 = "http://127.0.0.1:8001/stream";
	private final ScreenTestSupport s = new ScreenTestSupport();
	private Radio249438 screen;
	private HttpServer server;
	private int pageRequests;

	@Before
	public void open() {
		screen = s.open(java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Radio249438.class), Radio249438.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		s.pump();
	}

	/** Long-presses a row and picks an entry of the context menu that opens. */
	private void contextMenu(int row, String entry) {
		assertTrue(list().getChildAt(row).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItemAtPosition(i).toString().equals(entry))
				shadowOf(entries).performItemClick(i);
	}

	/** The toolbar's menu as the screen fills it. */
	private Menu menu() {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void choose(Menu menu, int id) {
		screen.onOptionsItemSelected(menu.findItem(id));
		s.pump();
	}

	@Test
	public void opensWithTitleAndStationsAndPlaysTheFirst() {
		assertEquals("Radio Dangdut 3", screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals("Station 1", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Station 2", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(s.audioService.isPlaying());
		assertEquals(STATION_1, s.audioService.getCurrentItem().uri);
		assertEquals("Station 1", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void tappedRowPlaysWithTitleAndElapsedTime() {
		list().getChildAt(1).performClick();
		s.pump();
		assertEquals(STATION_2, s.audioService.getCurrentItem().uri);
		assertEquals("Station 2", text(R.id.track_title));
		s.advance(3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void buttonsPauseResumeAndStopWhileTheTimeBlinksWhenPaused() {
		s.advance(2000);
		tap(R.id.pause);
		assertTrue(s.audioService.isPaused());
		assertTrue(shown(R.id.play));
		s.advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		s.advance(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(s.audioService.isPlaying());
		assertTrue(shown(R.id.time_current));
		s.advance(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.stop);
		assertTrue(s.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	/** Serves page as the /7.html of a station on this machine and points the row's station at it. */
	private void station(int row, final String page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				pageRequests++;
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		((PlaylistAdapter) list().getAdapter()).getItem(row).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopStation() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void trackInfoShowsTheStationStatusFromItsPage() throws IOException {
		station(0, "<html><body>5,1,9,100,4,128,Song A</body></html>");
		contextMenu(0, "Track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String n = System.getProperty("line.separator");
		assertEquals("Station 1" + n + n + "Song A", text(info, R.id.title_text));
		assertEquals("Station is online" + n + "Listeners: 5 (4 unique)" + n + "Peak listeners: 9" + n
				+ "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Dangdut koplo radio", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAStationWhosePageFailedIsItsTitleAndDescriptionWithoutAskingAgain() throws IOException {
		station(1, "<html><body>Not a station</body></html>");
		contextMenu(1, "Track info");
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Dangdut koplo radio", text(info, R.id.description_text));

		screen = s.recreate(Radio249438.class);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		info.dismiss();
		contextMenu(1, "Track info");
		s.pump();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 2", text(info, R.id.title_text));
		assertEquals(1, pageRequests);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void sharesWhatPlaysFromTheToolbarAndARowFromItsMenu() {
		choose(menu(), R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 1 " + STATION_1, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(1, "Share");
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 2 " + STATION_2, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWhileItsItemSpins() {
		s.record("id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		Menu menu = menu();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		s.pump();
		assertEquals(1, s.broadcasts.size());
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(2, list().getAdapter().getItemCount());
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void menuStopsAndGoToCurrentTrackToasts() {
		Menu menu = menu();
		choose(menu, R.id.stop);
		assertTrue(s.audioService.isStopped());
		assertTrue(shown(R.id.play));
		choose(menu, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsWhatItShowsWithoutRestartingPlayback() {
		list().getChildAt(1).performClick();
		s.pump();
		screen = s.recreate(Radio249438.class);
		assertEquals("Radio Dangdut 3", screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals("Station 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertEquals(STATION_2, s.audioService.getCurrentItem().uri);
		tap(R.id.pause);
		assertTrue(shown(R.id.play));
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStationThatCannotBeOpenedShowsTheError() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(STATION_2), new IOException("refused"));
		list().getChildAt(1).performClick();
		s.pump();
		assertTrue(s.audioService.isStopped());
		assertEquals("Unable to load Station 2", text(R.id.track_title));
	}
}

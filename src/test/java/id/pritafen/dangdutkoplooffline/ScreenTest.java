/*
 * Base of the screen tests: before each test the screen is opened from the home screen's list
 * through ScreenTestSupport, with the real AudioService behind it. Tests then drive it as a user
 * would, by tapping views and rows, long-pressing rows, filling and choosing toolbar menu items,
 * and letting time pass with pump or advance. Subclasses give the screen class, its title and the
 * two row names and uris, and say how to break the second row; the shared tests check opening,
 * playing, pausing, sharing, stopping, going up and a failing row.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every radio and audio screen has, and the ways a user works a screen: it is opened from
 * its entry on the home screen with the real services behind it, its two rows named names and
 * playing uris.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends Activity> {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own support, services and
	 * recorded broadcasts.
	 */
	final ScreenTestSupport s = new ScreenTestSupport();
	final Class<T> type;
	final String title;
	final String[] names;
	final String[] uris;
	T screen;

	ScreenTest(Class<T> type, String title, String[] names, String[] uris) {
		this.type = type;
		this.title = title;
		this.names = names;
		this.uris = uris;
	}

	@Before
	public void open() {
		// The home screen's entry is found by the index of the screen class in
		// MainActivity.SCREENS.
		screen = s.open(Arrays.asList(MainActivity.SCREENS).indexOf(type), type);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	AudioItem item(int row) {
		// Returns the adapter's own AudioItem, so tests can change its fields, such as uri or
		// type, in place.
		return ((PlaylistAdapter) list().getAdapter()).getItem(row);
	}

	void tap(int id) {
		screen.findViewById(id).performClick();
		// Pumps after each tap so the services handle what it started before the test checks.
		s.pump();
	}

	/** Taps a row. */
	void play(int row) {
		// Clicks the row's child view and pumps so the service starts the item.
		list().getChildAt(row).performClick();
		s.pump();
	}

	String playing() {
		return s.audioService.getCurrentItem().uri;
	}

	/** Long-presses a row and gives the entries of the context menu that opens. */
	List<String> contextMenu(int row) {
		// The long press must be handled; the menu is the latest dialog, read as an AlertDialog
		// whose list holds the entries.
		assertTrue(list().getChildAt(row).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++)
			names.add(entries.getItemAtPosition(i).toString());
		return names;
	}

	/** Long-presses a row and picks an entry of its context menu. */
	void contextMenu(int row, String entry) {
		int i = contextMenu(row).indexOf(entry);
		// Fails with the entry's name as the message when the menu lacks it.
		assertTrue(entry, i >= 0);
		// Clicks the entry's position in the dialog's list without pumping; callers pump when the
		// action goes through the services.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
	}

	/** The toolbar's menu as the screen fills it. */
	Menu menu() {
		// A fresh menu on each call, created and prepared as the toolbar would, so items the
		// screen changes in prepare show as it sets them.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	void choose(Menu menu, int id) {
		screen.onOptionsItemSelected(menu.findItem(id));
		s.pump();
	}

	/** What sharing a row says. */
	String listening(int row) {
		// Radio screens append the stream uri to this.
		return "Listening to " + names[row];
	}

	/** Makes the second row's source fail to open. */
	abstract void breakSecondRow() throws IOException;

	@Test
	public void opensWithTitleAndRowsAndPlaysTheFirst() {
		assertEquals(title, screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		for (int i = 0; i < 2; i++)
			assertEquals(names[i], ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		// Opening alone starts the first row playing.
		assertTrue(s.audioService.isPlaying());
		assertEquals(uris[0], playing());
		assertEquals(names[0], text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void tappedRowPlaysWithTitleAndElapsedTime() {
		play(1);
		assertEquals(uris[1], playing());
		assertEquals(names[1], text(R.id.track_title));
		// 3000 ms of looper time shows as 0:03.
		s.advance(3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void anotherRowTappedWhilePausedPlaysFromItsStart() {
		s.advance(2000);
		tap(R.id.pause);
		play(1);
		assertTrue(s.audioService.isPlaying());
		assertEquals(uris[1], playing());
		assertEquals(names[1], text(R.id.track_title));
		// Under one second in, so the new row started from its start, not from the 2 s where the
		// paused row stood.
		assertTrue(s.audioService.getPosition() < 1000);
	}

	/** Pauses with the button, the time blinking, and resumes. */
	void pauseAndResumeWhileTheTimeBlinks() {
		s.advance(2000);
		tap(R.id.pause);
		assertTrue(s.audioService.isPaused());
		assertTrue(shown(R.id.play));
		// While paused, the time toggles every 500 ms: hidden after the first half second, shown
		// again after the next.
		s.advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		s.advance(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(s.audioService.isPlaying());
		// Resuming shows the time at once, and it stays shown while playing.
		assertTrue(shown(R.id.time_current));
		s.advance(500);
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void sharesWhatPlaysFromTheToolbarAndARowFromItsMenu() {
		choose(menu(), R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(listening(0), sent.getStringExtra(Intent.EXTRA_TEXT));
		// The row's menu shares that row, not the one playing.
		contextMenu(1, "Share");
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(listening(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStopsAndGoToCurrentTrackToasts() {
		Menu menu = menu();
		choose(menu, R.id.stop);
		assertTrue(s.audioService.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		// After stop there is no current item, so going to it only toasts.
		choose(menu, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** Rotates the screen while the second row plays 0:02 in, and checks it shows and plays it still, and pauses. */
	void rotateWhileTheSecondRowPlays() {
		// Recreation keeps the same AudioService, so the new screen must show what is still
		// playing, with the elapsed 0:02.
		screen = s.recreate(type);
		assertEquals(title, screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals(names[1], text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertEquals(uris[1], playing());
		assertEquals("0:02", text(R.id.time_current));
		// The new screen's buttons must still drive the service.
		tap(R.id.pause);
		assertTrue(shown(R.id.play));
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		// Up starts the home screen and finishes this one.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aRowThatCannotBeOpenedShowsTheError() throws IOException {
		breakSecondRow();
		play(1);
		// The failed source leaves the service stopped and the title shows the error with the
		// row's name.
		assertTrue(s.audioService.isStopped());
		assertEquals("Unable to load " + names[1], text(R.id.track_title));
	}
}

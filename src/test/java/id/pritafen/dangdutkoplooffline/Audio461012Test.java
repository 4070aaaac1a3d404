package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The second audio screen's jobs, opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio461012Test {
	private static final int ENTRY = Arrays.asList(MainActivity.SCREENS).indexOf(Audio461012.class);
	private final ScreenTestSupport s = new ScreenTestSupport();
	private Audio461012 screen;

	@Before
	public void open() {
		// The media shadows know a bundled track by where it lies in the app's package, whatever
		// descriptor opens it.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset at " + offset;
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = s.open(ENTRY, Audio461012.class);
	}

	@After
	public void forgetDescriptors() {
		DataSource.reset();
	}

	/** The media shadows' name of a bundled track. */
	private DataSource track(String name) throws IOException {
		AssetFileDescriptor afd = s.app.getAssets().openFd("Audio461012/playlist_888270_677140_461012/" + name);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		return source;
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

	/** Long-presses a row and gives the entries of the context menu that opens. */
	private List<String> contextMenu(int row) {
		assertTrue(list().getChildAt(row).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++)
			names.add(entries.getItemAtPosition(i).toString());
		return names;
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextMenu(int row, String entry) {
		int i = contextMenu(row).indexOf(entry);
		assertTrue(entry, i >= 0);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
	}

	private Menu menu() {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(Menu menu, int id) {
		screen.onOptionsItemSelected(menu.findItem(id));
		s.pump();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTitleAndTracksAndPlaysTheFirst() {
		assertEquals("Dangdut Koplo 2", screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals("Track 1", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Track 2", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(s.audioService.isPlaying());
		assertEquals("track1.mp3", s.audioService.getCurrentItem().uri);
		assertEquals("Track 1", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void tappedRowPlaysWithTitleTimesAndSeekBar() {
		list().getChildAt(1).performClick();
		s.pump();
		assertEquals("track2.mp3", s.audioService.getCurrentItem().uri);
		assertEquals("Track 2", text(R.id.track_title));
		s.advance(3000);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("10:00", text(R.id.time_total));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(600000, bar.getMax());
		assertEquals(3, bar.getProgress() / 1000);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
		s.pump();
		assertEquals(120000, s.audioService.getPosition());
		assertEquals("2:00", text(R.id.time_current));
	}

	@Test
	public void buttonsPauseResumeSkipAndGoBackWhileTheTimeBlinksWhenPaused() {
		tap(R.id.pause);
		assertTrue(s.audioService.isPaused());
		assertTrue(shown(R.id.play));
		s.advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		s.advance(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(s.audioService.isPlaying());
		s.advance(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.next);
		assertEquals("track2.mp3", s.audioService.getCurrentItem().uri);
		assertEquals("Track 2", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("track1.mp3", s.audioService.getCurrentItem().uri);
		assertTrue(s.audioService.isPlaying());
	}

	private SharedPreferences modes() {
		return s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", Activity.MODE_PRIVATE);
	}

	@Test
	public void shuffleAndRepeatIndicatorsToastAndAreKept() {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audioService.getPlaylistOrder());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatMenusShowAndKeepTheModes() {
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		choose(menu, R.id.shuffle_mode_on);
		choose(menu, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
	}

	@Test
	public void contextMenuOffersTheRingtoneOnAPhoneOnly() {
		List<String> all = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share");
		assertEquals(all, contextMenu(0));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(s.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> noPhone = new ArrayList<String>(all);
		noPhone.remove("Set as ringtone");
		assertEquals(noPhone, contextMenu(1));
	}

	@Test
	public void trackInfoShowsTheTagsOfTheBundledTrack() throws IOException {
		DataSource track = track("track2.mp3");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Koplo Dua");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pritafen");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut Koplo 2");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
		contextMenu(1, "Track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Koplo Dua", text(info, R.id.title_text));
		assertEquals("Pritafen", text(info, R.id.artist_text));
		assertEquals("Dangdut Koplo 2", text(info, R.id.album_text));
		assertEquals("2022", text(info, R.id.year_text));
		assertEquals("Dangdut koplo", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfATrackWhoseTagsCannotBeReadIsItsTitleAndDescription() throws IOException {
		ShadowMediaMetadataRetriever.addException(track("track1.mp3"), new IllegalArgumentException("damaged"));
		contextMenu(0, "Track info");
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Dangdut koplo", text(info, R.id.description_text));
	}

	/** Grants or refuses the right to write the system settings, as the settings screen does. */
	private void canWriteSettings(boolean allowed) {
		shadowOf(s.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), s.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(s.app));
	}

	/** Answers the dialog that asks for a permission. */
	private void answer(String message, int button) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, text(dialog, android.R.id.message));
		dialog.getButton(button).performClick();
		s.pump();
	}

	@Test
	public void setAsNotificationAsksForBothPermissionsThenSetsTheSound() {
		canWriteSettings(false);
		contextMenu(0, "Set as notification sound");
		answer("Allow this app to change system settings so it can set the sound.", DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:id.pritafen.dangdutkoplooffline", settings.getDataString());
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		s.pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Track 1 is now your notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPermissionsSetNoSound() {
		canWriteSettings(false);
		contextMenu(0, "Set as ringtone");
		answer("Allow this app to change system settings so it can set the sound.", DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());
		canWriteSettings(true);
		shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(s.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(1, "Set as alarm sound");
		answer("Allow this app to save the sound to your storage.", DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		s.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withoutExternalStorageTheSoundIsRefusedWithAToast() {
		canWriteSettings(true);
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, "Set as alarm sound");
		s.pump();
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesWhatPlaysFromTheToolbarAndARowFromItsMenu() {
		choose(menu(), R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, "Share");
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStopsAndGoToCurrentTrackToasts() {
		Menu menu = menu();
		assertNull(menu.findItem(R.id.refresh));
		choose(menu, R.id.stop);
		assertTrue(s.audioService.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		choose(menu, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsWhatItShowsWithoutRestartingPlayback() {
		list().getChildAt(1).performClick();
		s.pump();
		s.advance(2000);
		contextMenu(1, "Track info");
		s.pump();
		screen = s.recreate(Audio461012.class);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Dangdut koplo", text(info, R.id.description_text));
		assertEquals("Dangdut Koplo 2", screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertEquals("track2.mp3", s.audioService.getCurrentItem().uri);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() throws IOException {
		ShadowMediaPlayer.addException(track("track2.mp3"), new IOException("damaged"));
		list().getChildAt(1).performClick();
		s.pump();
		assertTrue(s.audioService.isStopped());
		assertEquals("Unable to load Track 2", text(R.id.track_title));
	}

	@Test
	public void withoutAPlaylistTheButtonsSayNoPlaylist() {
		s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		screen = s.open(ENTRY, Audio461012.class);
		assertEquals(0, list().getChildCount());
		tap(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		tap(R.id.prev);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}

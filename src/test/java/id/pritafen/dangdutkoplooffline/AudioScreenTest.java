/*
 * Shared tests for the screens that play two bundled tracks from the app's assets, built on
 * ScreenTest with the rows "Track 1" and "Track 2". Each subclass names its activity, its title
 * and the title its track info gives the second track. Before each test the media shadows are told
 * to name an asset descriptor by its offset, so a test can register tags or failures for a track
 * through track and have the screen's player and retriever find them. Helpers drive the permission
 * dialogs and system settings that setting a sound needs, and setAs runs that whole flow for a
 * subclass's own sound and request code.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs every audio screen has: its two bundled tracks, their modes, tags and system sounds. */
public abstract class AudioScreenTest<T extends Activity> extends ScreenTest<T> {
	/**
	 * Asset folder of the playlist; setAs expects SetRingtoneService to receive exactly this
	 * string.
	 */
	final String folder;
	/** The title the track info of the second track shows, its title tag being "Koplo Dua". */
	private final String infoTitle;

	AudioScreenTest(Class<T> type, String title, String infoTitle) {
		super(type, title, new String[] { "Track 1", "Track 2" }, new String[] { "track1.mp3", "track2.mp3" });
		// For Audio461010 the simple name from index 5 on is "461010", giving
		// "Audio461010/playlist_888270_677140_461010".
		folder = type.getSimpleName() + "/playlist_888270_677140_" + type.getSimpleName().substring(5);
		this.infoTitle = infoTitle;
	}

	@Override
	@Before
	public void open() {
		// The media shadows know a bundled track by where it lies in the app's package, whatever
		// descriptor opens it.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				// Only the offset goes into the name, so any two descriptors opened on the same
				// asset agree and tracks at different offsets differ.
				return "asset at " + offset;
			}
		});
		// Storage starts mounted, so only tests that remove it see it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.open();
	}

	@After
	public void forgetDescriptors() {
		// Clears the transform and registered sources so the next test starts fresh.
		DataSource.reset();
	}

	/** The media shadows' name of a bundled track. */
	DataSource track(String name) throws IOException {
		AssetFileDescriptor afd = s.app.getAssets().openFd(folder + "/" + name);
		// The source is named by the descriptor's start offset, which the transform in open turns
		// into the same name the screen's own descriptor gets.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Only the name is needed, so the descriptor is closed at once.
		afd.close();
		return source;
	}

	@Override
	void breakSecondRow() throws IOException {
		// The player fails to open the second track as if it were damaged.
		ShadowMediaPlayer.addException(track("track2.mp3"), new IOException("damaged"));
	}

	private SharedPreferences modes() {
		// Every audio screen keeps its modes under AudioActivity's preferences.
		return s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", Activity.MODE_PRIVATE);
	}

	/** Grants or refuses the right to write the system settings, as the settings screen does. */
	void canWriteSettings(boolean allowed) {
		// Settings.System.canWrite follows this app-op, and the assert confirms the shadow honours
		// the mode just set.
		shadowOf(s.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), s.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(s.app));
	}

	/** Answers the dialog that asks for a permission. */
	void answer(String message, int button) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog shows exactly this message, then presses the button and
		// lets the screen react.
		assertEquals(message, text(dialog, android.R.id.message));
		dialog.getButton(button).performClick();
		s.pump();
	}

	@Override
	@Test
	public void tappedRowPlaysWithTitleAndElapsedTime() {
		super.tappedRowPlaysWithTitleAndElapsedTime();
		// 10:00 and a maximum of 600000 agree because the bar counts milliseconds.
		assertEquals("10:00", text(R.id.time_total));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(600000, bar.getMax());
		// Progress is in milliseconds too, so anything from 3000 to 3999 passes.
		assertEquals(3, bar.getProgress() / 1000);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true, seeking to 90000 ms, which
		// shows as 1:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
		s.pump();
		assertEquals(90000, s.audioService.getPosition());
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void buttonsPauseResumeAndStepWhileTheTimeBlinksWhenPaused() {
		pauseAndResumeWhileTheTimeBlinks();
		tap(R.id.next);
		assertEquals("track2.mp3", playing());
		assertEquals("Track 2", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("track1.mp3", playing());
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void indicatorsToggleShuffleAndCycleRepeatWithToastsKeptInPreferences() {
		// Each shuffle tap flips between SHUFFLE and SEQUENTIAL; each repeat tap moves OFF to
		// ONE_TRACK to ALL_TRACKS and back to OFF, stored by enum name.
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audioService.getPlaylistOrder());
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		String[] repeats = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(repeats[i], modes().getString("REPEAT_MODE", null));
			assertEquals(repeats[i], s.audioService.getRepeatMode().name());
		}
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
	}

	@Test
	public void menuSubmenusSetTheModesAndShowThemChecked() {
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		choose(menu, R.id.shuffle_mode_on);
		choose(menu, R.id.repeat_mode_single);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		// The recreated screen reads the modes back from preferences and checks them again.
		screen = s.recreate(type);
		menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Override
	@Test
	public void menuStopsAndGoToCurrentTrackToasts() {
		// Audio screens have no refresh item.
		assertNull(menu().findItem(R.id.refresh));
		super.menuStopsAndGoToCurrentTrackToasts();
	}

	@Test
	public void contextMenuOffersTheRingtoneOnAPhoneOnly() {
		List<String> all = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share");
		assertEquals(all, contextMenu(0));
		// Closes the first context menu before another is opened.
		ShadowDialog.getLatestDialog().dismiss();
		// Without a telephone the ringtone item is dropped and the rest keep their order.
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
		// A progress dialog shows first while the tags are read; pump runs the pending work that
		// replaces it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertFalse(info instanceof ProgressDialog);
		// The year comes from the year tag; the description is not among the tags set here.
		assertEquals(Arrays.asList(infoTitle, "Pritafen", "Dangdut Koplo 2", "2022", "Dangdut koplo"),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
						text(info, R.id.year_text), text(info, R.id.description_text)));
		// The Shoutcast line stays hidden for a bundled track.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * Sets a row as the sound of a type through its context menu: the screen asks for the right to write
	 * the system settings and then, with the request code, for the storage, and hands the track to
	 * SetRingtoneService.
	 */
	void setAs(int row, String sound, int type, int request) {
		// The flow starts without the settings right, so the screen shows its rationale dialog
		// first.
		canWriteSettings(false);
		contextMenu(row, "Set as " + sound);
		s.pump();
		answer("Allow this app to change system settings so it can set the sound.", DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this app's package.
		assertEquals("package:id.pritafen.dangdutkoplooffline", settings.intent.getDataString());
		canWriteSettings(true);
		// The result arrives after the right is granted, as when the user switches it on.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(request, storage.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The track is handed over as soon as storage is granted, before anything is pumped.
		Intent handed = shadowOf(s.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), handed.getComponent().getClassName());
		assertEquals(folder, handed.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		s.pump();
		// The toast names the row's title and the sound.
		assertEquals(names[row] + " is now your " + sound, ShadowToast.getTextOfLatestToast());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, type));
	}

	@Test
	public void withoutAPlaylistTheButtonsSayNoPlaylist() {
		// A LOADING status stored for this screen's PlaylistManager makes the reopened screen find
		// no playlist.
		s.app.getSharedPreferences(type.getName() + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		open();
		assertEquals(0, list().getChildCount());
		tap(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		tap(R.id.prev);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	/** Left while a track plays and opened again from the home screen, it lets that track go on. */
	@Test
	public void reopenedFromTheHomeScreenItLetsThePlayingTrackGoOn() {
		play(1);
		s.advance(2000);
		// Pauses, stops and destroys the screen as leaving it does, while the service goes on
		// playing.
		s.controller.pause().stop().destroy();
		open();
		assertEquals(uris[1], playing());
		assertEquals(names[1], text(R.id.track_title));
		// At least 2000 because playback kept running while the screen was gone.
		assertTrue(s.audioService.getPosition() >= 2000);
	}

	/**
	 * A rotation while the tags are read, the playlist still loading: Android shows the progress
	 * dialog again (Robolectric's activity does not, so showDialog does), and it reads them.
	 */
	@Test
	public void rotationWhileTrackInfoIsReadAndThePlaylistLoadsShowsIt() throws IOException {
		ShadowMediaMetadataRetriever.addMetadata(track("track2.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pritafen");
		contextMenu(1, "Track info");
		// The loading status is stored before recreation, so the new screen finds the playlist
		// still loading.
		s.app.getSharedPreferences(type.getName() + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		screen = s.recreate(type);
		screen.showDialog(3);
		s.pump();
		assertEquals("Pritafen", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
	}

	/** A rotation keeps the track info dialog too. */
	@Test
	public void rotationKeepsWhatItShowsWithoutRestartingPlayback() {
		play(1);
		s.advance(2000);
		contextMenu(1, "Track info");
		s.pump();
		rotateWhileTheSecondRowPlays();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Dangdut koplo", text(info, R.id.description_text));
	}
}

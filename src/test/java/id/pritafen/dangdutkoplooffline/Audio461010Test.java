package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first audio screen's jobs, opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio461010Test {
	private static final String FOLDER = "Audio461010/playlist_888270_677140_461010";
	private static final int ENTRY = Arrays.asList(MainActivity.SCREENS).indexOf(Audio461010.class);
	private final ScreenTestSupport s = new ScreenTestSupport();
	private Audio461010 screen;

	@Before
	public void open() {
		screen = s.open(ENTRY, Audio461010.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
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

	private String playing() {
		return s.audioService.getCurrentItem().uri;
	}

	/** The entries of the context menu a long press on row opens. */
	private ListView contextMenu(int row) {
		assertTrue(list().getChildAt(row).performLongClick());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private List<String> entries(int row) {
		ListView entries = contextMenu(row);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++)
			names.add(entries.getItemAtPosition(i).toString());
		return names;
	}

	private void contextMenu(int row, String entry) {
		ListView entries = contextMenu(row);
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItemAtPosition(i).toString().equals(entry))
				shadowOf(entries).performItemClick(i);
		s.pump();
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

	private String pref(String key) {
		return s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	@Test
	public void opensWithTitleAndTracksAndPlaysTheFirst() {
		assertEquals("Dangdut Koplo 1", screen.getTitle().toString());
		assertEquals(2, list().getChildCount());
		assertEquals("Track 2", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(s.audioService.isPlaying());
		assertEquals("track1.mp3", playing());
		assertEquals("Track 1", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void tappedRowPlaysWithTitleTimesAndSeekBar() {
		list().getChildAt(1).performClick();
		s.pump();
		assertEquals("track2.mp3", playing());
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
		s.pump();
		assertEquals(90000, s.audioService.getPosition());
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void buttonsPauseResumeAndStepWhileTheTimeBlinksWhenPaused() {
		s.advance(2000);
		tap(R.id.pause);
		assertTrue(s.audioService.isPaused());
		assertTrue(shown(R.id.play));
		s.advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertTrue(s.audioService.isPlaying());
		assertTrue(shown(R.id.time_current));
		tap(R.id.next);
		assertEquals("track2.mp3", playing());
		assertEquals("Track 2", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("track1.mp3", playing());
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void indicatorsToggleShuffleAndCycleRepeatWithToastsKeptInPreferences() {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audioService.getPlaylistOrder());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], pref("REPEAT_MODE"));
			assertEquals(modes[i], s.audioService.getRepeatMode().name());
		}
	}

	@Test
	public void menuSubmenusSetTheModesAndShowThemChecked() {
		choose(menu(), R.id.shuffle_mode_on);
		choose(menu(), R.id.repeat_mode_all);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		screen = s.recreate(Audio461010.class);
		menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void contextMenuOffersRingtoneOnlyOnAPhone() {
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share"), entries(0));
		ShadowDialog.getLatestDialog().dismiss();
		TelephonyManager phone = (TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), entries(1));
	}

	@Test
	public void trackInfoShowsTheTrackTagsAndDescription() throws Exception {
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		DataSource track = DataSource.toDataSource("asset@" + s.app.getAssets().openFd(FOLDER + "/track1.mp3").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track 1");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pritafen");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut Koplo");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		contextMenu(0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertFalse(info instanceof ProgressDialog);
		assertEquals(Arrays.asList("Track 1", "Pritafen", "Dangdut Koplo", "2024", "Dangdut koplo"),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
						text(info, R.id.year_text), text(info, R.id.description_text)));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Lets the screen write system settings or not, as the user's choice on the settings screen. */
	private void canWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), s.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void answer(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		s.pump();
	}

	@Test
	public void setAsAlarmAsksForWriteSettingsThenStorageThenSetsTheTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(false);
		contextMenu(1, "Set as alarm sound");
		assertEquals("Allow this app to change system settings so it can set the sound.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:id.pritafen.dangdutkoplooffline", settings.intent.getDataString());
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent handed = shadowOf(s.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), handed.getComponent().getClassName());
		assertEquals(FOLDER, handed.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		s.pump();
		assertEquals("Track 2 is now your alarm sound", ShadowToast.getTextOfLatestToast());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void refusedPermissionsSetNothing() {
		canWriteSettings(false);
		contextMenu(0, "Set as notification sound");
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		canWriteSettings(true);
		contextMenu(0, "Set as notification sound");
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(s.app).peekNextStartedService());
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s.app).peekNextStartedService());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheErrorAndToastsForItsInfo() {
		((PlaylistAdapter) list().getAdapter()).getItem(1).uri = "missing.mp3";
		list().getChildAt(1).performClick();
		s.pump();
		assertTrue(s.audioService.isStopped());
		assertEquals("Unable to load Track 2", text(R.id.track_title));
		contextMenu(1, "Track info");
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
	}

	@Test
	public void withoutAPlaylistPrevAndNextToast() {
		s.app.getSharedPreferences("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		screen = s.open(ENTRY, Audio461010.class);
		tap(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysFromTheToolbarAndARowFromItsMenu() {
		choose(menu(), R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, "Share");
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStopsAndGoToCurrentTrackToasts() {
		Menu menu = menu();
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
		s.advance(5000);
		screen = s.recreate(Audio461010.class);
		assertEquals(2, list().getChildCount());
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_current));
		assertTrue(shown(R.id.pause));
		assertEquals("track2.mp3", playing());
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

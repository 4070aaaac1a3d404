/*
 * Runs the shared audio-screen tests against Audio461010, whose track info takes its title from
 * the playlist's name for a track, and adds tests for setting a track as a system sound, for
 * refusing the permissions that needs, and for a playlist entry absent from the assets.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio461010's jobs: those of every audio screen, the track info titled as its playlist names the track, a refusal, a missing track. */
public class Audio461010Test extends AudioScreenTest<Audio461010> {
	public Audio461010Test() {
		// "Track 2" is the playlist's name for the second track, which this screen's track info
		// shows instead of the "Koplo Dua" title tag.
		super(Audio461010.class, "Dangdut Koplo 1", "Track 2");
	}

	@Test
	public void setAsAlarmAsksForWriteSettingsThenStorageThenSetsTheTrack() {
		// Row 1 is Track 2, and 3 is the request code the screen must use when it asks for
		// storage.
		setAs(1, "alarm sound", RingtoneManager.TYPE_ALARM, 3);
	}

	@Test
	public void refusedPermissionsSetNothing() {
		canWriteSettings(false);
		contextMenu(0, "Set as notification sound");
		s.pump();
		answer("Allow this app to change system settings so it can set the sound.", DialogInterface.BUTTON_NEGATIVE);
		// The refusal is checked through the next activity started for a result, whose action must
		// be null rather than the settings action.
		assertEquals(null, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		canWriteSettings(true);
		contextMenu(0, "Set as notification sound");
		s.pump();
		// With the settings right in place the screen goes straight to the storage request, which
		// is then answered with a denial.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// A denied storage permission starts no service, so no track is handed over to be set.
		assertNull(shadowOf(s.app).peekNextStartedService());
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With both rights granted, removed external storage is the only thing left to stop the
		// sound, and it is reported in a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, "Set as notification sound");
		s.pump();
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s.app).peekNextStartedService());
	}

	@Override
	void breakSecondRow() {
		// Here the broken row is a playlist item whose URI names an asset that does not exist,
		// rather than a track the player fails on.
		item(1).uri = "missing.mp3";
	}

	/** A track missing from the assets: its track info toasts too. */
	@Override
	@Test
	public void aRowThatCannotBeOpenedShowsTheError() throws IOException {
		super.aRowThatCannotBeOpenedShowsTheError();
		contextMenu(1, "Track info");
		s.pump();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// Id 3 is the dialog the screen shows while it reads tags, as the rotation test in
		// AudioScreenTest shows it again; it still opened before the failure toast.
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
	}
}

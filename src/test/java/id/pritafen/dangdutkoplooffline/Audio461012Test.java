/*
 * Runs the shared audio-screen tests against Audio461012, whose track info is titled by the title
 * tag, and adds tests for tags that cannot be read, for the two permissions asked before a
 * notification sound is set, for refusals at each permission step and for missing external
 * storage.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio461012's jobs: those of every audio screen, the track info titled by the tag, unreadable tags, a storage rationale. */
public class Audio461012Test extends AudioScreenTest<Audio461012> {
	public Audio461012Test() {
		// "Koplo Dua" is the title tag the shared track-info test gives track2, so this screen's
		// info shows the tag itself.
		super(Audio461012.class, "Dangdut Koplo 2", "Koplo Dua");
	}

	@Test
	public void trackInfoOfATrackWhoseTagsCannotBeReadIsItsTitleAndDescription() throws IOException {
		// The metadata shadow throws for this descriptor, so reading the tags of track 1 fails as
		// it would on a damaged file.
		ShadowMediaMetadataRetriever.addException(track("track1.mp3"), new IllegalArgumentException("damaged"));
		contextMenu(0, "Track info");
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		// With no tags the dialog falls back to the row's name and hides the artist line instead
		// of failing.
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Dangdut koplo", text(info, R.id.description_text));
	}

	@Test
	public void setAsNotificationAsksForBothPermissionsThenSetsTheSound() {
		// Row 0 as the notification sound, with 2 as the expected storage request code.
		setAs(0, "notification sound", RingtoneManager.TYPE_NOTIFICATION, 2);
	}

	@Test
	public void refusedPermissionsSetNoSound() {
		canWriteSettings(false);
		contextMenu(0, "Set as ringtone");
		answer("Allow this app to change system settings so it can set the sound.", DialogInterface.BUTTON_NEGATIVE);
		// Refusing here leaves no started activity at all, so the settings screen never opens.
		assertNull(shadowOf(screen).getNextStartedActivity());
		canWriteSettings(true);
		shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With a rationale due, the screen explains the storage need in its own dialog before it
		// requests the permission.
		shadowOf(s.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(1, "Set as alarm sound");
		answer("Allow this app to save the sound to your storage.", DialogInterface.BUTTON_POSITIVE);
		// Code 3 goes with the alarm sound, as in Audio461010Test's alarm case.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		s.pump();
		// Checking both defaults covers the ringtone refused at the settings step and the alarm
		// refused at the storage step.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withoutExternalStorageTheSoundIsRefusedWithAToast() {
		canWriteSettings(true);
		shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both rights are granted, so the removed storage is the only reason the sound is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, "Set as alarm sound");
		s.pump();
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
	}
}

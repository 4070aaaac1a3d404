/*
 * Runs the shared radio screen checks against Radio249439, and checks that its foreground
 * notification reopens it after a row was played.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/** Radio249439's jobs: those of every radio screen, and its notification after its playlist was expanded. */
public class Radio249439Test extends RadioScreenTest<Radio249439> {
	public Radio249439Test() {
		super(Radio249439.class, "Radio Dangdut 4");
	}

	@Test
	public void thePlayerNotificationOpensTheScreenAfterAFreshOpen() {
		play(1);
		// Reads the intent saved in the pending intent of the last foreground notification that
		// AudioService posted.
		Intent open = shadowOf(shadowOf(s.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio249439.class.getName(), open.getComponent().getClassName());
		// The extra defaults to false here, so only an intent that sets it passes.
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}
}

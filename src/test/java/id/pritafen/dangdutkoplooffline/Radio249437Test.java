/*
 * Runs the shared radio screen checks against Radio249437, which also toasts when a station's
 * status page fails and stops a status fetch when its progress dialog is cancelled.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Radio249437's jobs: those of every radio screen, a toast when a status page failed, and a status fetch it stops. */
public class Radio249437Test extends RadioScreenTest<Radio249437> {
	public Radio249437Test() {
		super(Radio249437.class, "Radio Dangdut 2");
	}

	/**
	 * Called by the shared page-failure test after the pump, so the toast naming the second
	 * station is already posted.
	 */
	@Override
	void pageFailed() {
		assertEquals("Could not load status for \"Station 2\"", ShadowToast.getTextOfLatestToast());
	}

	/** A fetch still under way when the progress dialog is cancelled is stopped, and no dialog follows. */
	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws IOException {
		// Replaces the run-at-once executor that ScreenTestSupport installs, holding each task
		// back so the fetch is still pending when the dialog is cancelled.
		final List<Runnable> fetches = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				fetches.add(task);
			}
		});
		station(0, "<html><body>5,1,9,100,4,128,Song A</body></html>");
		contextMenu(0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// Cancelling must drop the task the screen keeps, so the pump finds it null.
		s.pump();
		assertNull(screen.trackInfoTask);
		// Running the held fetch after cancellation must not bring up a new dialog: the latest one
		// stays the cancelled progress dialog, now hidden.
		fetches.get(0).run();
		s.pump();
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		assertFalse(progress.isShowing());
	}
}

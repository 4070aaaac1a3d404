/*
 * Sets up Robolectric so a screen runs with its real services, in a fixed order: the constructor
 * installs the fake media length, the run-at-once AsyncTasks and the binding to one AudioService.
 * open then builds the screen from the home screen's intent and keeps its controller, and recreate
 * works on that controller. pump alternates idling the main looper with handing queued service
 * intents to their services, so work started by a click finishes before a test checks.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens a screen as the home screen does, with the real AudioService bound to it, every service
 * intent it starts handed to the real service, ShadowMediaPlayer playing any source (ten minutes
 * long), and AsyncTasks run at once on the calling thread (their results come on the next idle).
 * <pre>
 * ScreenTestSupport s = new ScreenTestSupport();
 * Radio249436 screen = s.open(0, Radio249436.class); // the home screen's first entry
 * s.record(AudioService.BROADCAST_STATE_CHANGED);      // optional: s.broadcasts collects these
 * screen.findViewById(R.id.pause).performClick(); s.pump();
 * assertTrue(s.audioService.isPaused());
 * </pre>
 */
final class ScreenTestSupport {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once and handed to every bind, so each screen and each recreation in a test talk to
	 * the same service.
	 */
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Set by open; recreate uses it, so open must come first.
	 */
	ActivityController<? extends Activity> controller;

	ScreenTestSupport() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 600000 ms, ten minutes, for every source, with no prepare delay, so any uri
				// plays.
				return new ShadowMediaPlayer.MediaInfo(600000, 0);
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				// Runs the background work here at once; the result is posted to the main looper,
				// so pump delivers it.
				task.run();
			}
		});
		// Every bindService to AudioService gets this one service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
	}

	/** Taps the home screen's entry at position and builds, starts and shows the screen it opens. */
	<T extends Activity> T open(int position, Class<T> type) {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the entry with position as both position and id, and no view.
		MainActivityTest.findList(home).performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Fails at once if the entry opens a different screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		// Delivers what creating the screen started, such as the first row's playback.
		pump();
		return type.cast(controller.get());
	}

	/** Rotates the screen (a recreation with its saved state) and returns the new one. */
	<T extends Activity> T recreate(Class<T> type) {
		controller.recreate();
		pump();
		return type.cast(controller.get());
	}

	/** Idles the main looper and hands the started services their intents until none is left. */
	void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until no started service is queued, idling after each one, so intents started
		// while handling another are handled too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				// A started service whose class cannot be loaded fails the test.
				throw new AssertionError(e);
			}
			// AudioService intents go to the bound instance so the tests check one state; other
			// intent services and services are built fresh for each intent.
			if (type == AudioService.class)
				audioService.onStartCommand(intent, 0, 1);
			else if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			else
				Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/** Lets time pass on the main looper (playback position, blinking, delayed updates). */
	void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Collects the local broadcasts with these actions into broadcasts. */
	void record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Adds the default category so broadcasts carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}
}

/*
 * Repeats a Runnable on the main looper every 500 ms: loop runs the tick and re-posts itself, and
 * stop() removes the pending post.
 */
package id.pritafen.dangdutkoplooffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens use it to blink
 * the elapsed time while paused. Starting it again while it runs changes nothing.
 */
public class Blinker {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// The flag keeps a second start() from posting a second loop, which would double the tick
		// rate.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}

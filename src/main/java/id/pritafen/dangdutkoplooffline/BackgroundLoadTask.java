package id.pritafen.dangdutkoplooffline;

import android.os.AsyncTask;

/**
 * Base of the track-information tasks. Its parameters are plain Objects, so a task held as a
 * BackgroundLoadTask can be started with its source (a URL or an AssetFileDescriptor) alone; every
 * screen stops its task through cancel(true).
 */
public abstract class BackgroundLoadTask extends AsyncTask<Object, Void, Object> {

	/** The page or file could not be fetched or read. */
	public static final int ERROR_UNREACHABLE = -1;
	/** What was fetched is not what the task reads. */
	public static final int ERROR_UNREADABLE = -3;
}

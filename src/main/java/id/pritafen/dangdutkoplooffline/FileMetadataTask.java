/*
 * Opens a MediaMetadataRetriever on the source in doInBackground, wraps it in a TrackInfo and
 * always releases it; onPostExecute then reports through InfoCallback on the UI thread.
 */
package id.pritafen.dangdutkoplooffline;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given its local path or its http(s) URL.
 */
public class FileMetadataTask extends BackgroundLoadTask {

	private final InfoCallback callback;
	private String uri;

	public FileMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			return new TrackInfo(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	/** Points the retriever at the track the task was started with. */
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		uri = (String) source;
		// Network URLs use the header-map overload; anything else is read as a local path.
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// There is no else: a failure calls onError with ERROR_UNREACHABLE and then still calls
		// onTrackInfo(null).
		if (result == null) {
			callback.onError(uri, ERROR_UNREACHABLE);
		}
		callback.onTrackInfo((TrackInfo) result);
	}

	@Override
	protected void onCancelled(Object result) {
		callback.onCancel();
	}
}

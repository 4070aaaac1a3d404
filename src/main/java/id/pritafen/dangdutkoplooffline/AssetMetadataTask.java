package id.pritafen.dangdutkoplooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, given its AssetFileDescriptor, which the
 * task closes.
 */
public class AssetMetadataTask extends BackgroundLoadTask {

	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
			try {
				afd.close();
			} catch (IOException e) {
				// Closing a read-only descriptor loses nothing.
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) {
			callback.onError(null, ERROR_UNREACHABLE);
		}
		callback.onTrackInfo((TrackInfo) result);
	}

	@Override
	protected void onCancelled(Object result) {
		callback.onCancel();
	}
}

package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file asynchronously using an <code>IntentService</code> and broadcasts progress,
 * completion, error or cancellation to local broadcast receivers.
 */
public class FileDownloader extends IntentService {

	LocalBroadcastManager localBroadcastManager;

	BroadcastProgressListener progressListener;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
	 * them on the main thread to match cancel requests.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns null when from or to is null, or after an IOException has been broadcast as an
	 * error. When overwrite is false, an existing file is returned without downloading. If to is a
	 * directory, the file name is taken from the URL.
	 */
	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (from == null || to == null) {
			return null;
		}

		File file = new File(to);
		if (file.isDirectory()) {
			// No headers are known yet, so the name comes from the URL alone.
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		if (!overwrite && file.exists()) {
			// If the file exists and we're not overwriting we're done
			return file;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it. A failed
				// acquire is only logged, and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String absPath = file.getAbsolutePath();

			// Inform caller that download has started
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null) {
				// Caller extras go in first, so the FROM_URI and TO_PATH put afterwards replace
				// any same-named keys. Every broadcast method keeps this order.
				downloadingIntent.putExtras(sourceIntent.getExtras());
			}
			downloadingIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", from);
			downloadingIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", absPath);
			localBroadcastManager.sendBroadcast(downloadingIntent);

			// Download file and broadcast progress
			progressListener = new BroadcastProgressListener(from, new Intent(sourceIntent));
			UrlDownloader.download(from, file, acceptHeader, unacceptableMimeTypes, progressListener);

		} catch (final IOException ex) {
			ex.printStackTrace();
			broadcastError(from, ex.getMessage(), sourceIntent);
			file = null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return file;
	}

	/**
	 * Notify callers that the download has been cancelled.
	 *
	 * @param from         URL file has been downloaded from, this is used to identify.
	 * @param sourceIntent Optional intent which can be passed back to caller for additional metadata.
	 */
	private void broadcastCancelled(String from, Intent sourceIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			cancelledIntent.putExtras(sourceIntent.getExtras());
		}
		cancelledIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", from);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Notify callers that an error has happened while downloading file.
	 *
	 * @param from         URL file is trying to be downloaded from, this is used to identify.
	 * @param error        An error message.
	 * @param sourceIntent Optional intent which can be passed back to caller for additional metadata.
	 */
	private void broadcastError(String from, String error, Intent sourceIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			errorIntent.putExtras(sourceIntent.getExtras());
		}
		errorIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", from);
		errorIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE", error);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast method uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so that a running download sees cancellation at its next progress
		// callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@SuppressWarnings("null")
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was answered in onStartCommand; it is queued only so that the service
		// stops once the downloads before it are done.
		if ("id.pritafen.dangdutkoplooffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		cancelled = false;
		fromUri = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("id.pritafen.dangdutkoplooffline.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("id.pritafen.dangdutkoplooffline.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the file, so a cancelled download reports CANCELLED and never DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (file != null) {
			broadcastFileDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * Notify callers that file has been downloaded and can be found at defined absolute path.
	 *
	 * @param from         URL file has been downloaded from, this is used to identify.
	 * @param toPath       Absolute path to file.
	 * @param sourceIntent Optional intent which can be passed back to caller for additional metadata.
	 */
	private void broadcastFileDownloaded(String from, String toPath, Intent sourceIntent) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			downloadedIntent.putExtras(sourceIntent.getExtras());
		}
		downloadedIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", from);
		downloadedIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("id.pritafen.dangdutkoplooffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				String fromUri = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");
				long timestamp = intent.getLongExtra("id.pritafen.dangdutkoplooffline.extra.TIMESTAMP", 0L);
				// A timestamp of 0 on either side counts as missing and always matches. Otherwise
				// an older cancel is ignored. With a download stamped 1000, a cancel stamped 900
				// is ignored and one stamped 1000 cancels.
				boolean fresh = timestamp == 0L || this.timestamp == 0L;
				if (!fresh) {
					fresh = timestamp >= this.timestamp;
				}
				// A null URI cancels whatever is running. An empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && fresh)) {
					// We have been asked to cancel a download from uri
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Reports the current download's URI, not the one in the cancel request.
					broadcastCancelled(this.fromUri, intent);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A new instance is made for each download, so its cancelled flag starts false.
	 */
	private final class BroadcastProgressListener implements UrlDownloader.ProgressCallback {

		private Intent sourceIntent;
		private String fromUri;
		private long totalBytes;
		boolean cancelled;

		BroadcastProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		/**
		 * Size of buffer to use while reading incoming segment of received file.
		 */
		@Override
		public final int getBufferSize() {
			// Read 5% bytes per buffer read, but no less than 2MB
			return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
		}

		/**
		 * Called when reporting on download progress.
		 *
		 * @param progressBytes Accumulated number of bytes downloaded so far.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			// The cancelled flag is returned to UrlDownloader, and once it is set no further
			// progress is broadcast.
			return cancelled;
		}

		/**
		 * Called to indicate what the total size, in bytes, of the file being downloaded is.
		 */
		@Override
		public final void setTotalBytes(long totalBytes) {
			// getBufferSize reads this value. Before it is set the buffer is the 2 MB floor. A 100
			// MB total gives 5 MB reads, and a 10 MB total gives 0.5 MB, so the 2 MB floor
			// applies.
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Broadcast local progress intent.
	 *
	 * @param from           URL file is being downloaded from, this is used to identify.
	 * @param progressBytes  Accumulated number of bytes downloaded so far.
	 * @param totalFileBytes Total number of bytes in file.
	 * @param sourceIntent   Optional intent which can be passed back to caller for additional metadata.
	 */
	private void broadcastProgress(String from, long progressBytes, long totalFileBytes, Intent sourceIntent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			progressIntent.putExtras(sourceIntent.getExtras());
		}
		progressIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", from);
		progressIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TOTAL_BYTES", totalFileBytes);
		localBroadcastManager.sendBroadcast(progressIntent);
	}

}

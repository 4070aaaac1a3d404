/*
 * Streams an HTTP response body into a file in one blocking call: it opens the connection, checks
 * the content type, copies through a buffer into a side file while reporting to an optional
 * callback, and renames the side file onto the target only when the copy ran to its end.
 */
package id.pritafen.dangdutkoplooffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection.
 */
public final class UrlDownloader {

	/**
	 * Called on the downloading thread in a fixed order: setTotalBytes once, then getBufferSize
	 * once, then onProgress after every chunk written.
	 */
	public interface ProgressCallback {
		int getBufferSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long bytesSoFar);

		void setTotalBytes(long totalBytes);
	}

	private UrlDownloader() {
	}

	/**
	 * Sends acceptHeader as Accept and refuses a response whose Content-Type is on
	 * unacceptableMimeTypes; both may be null, and so may the callback. The body is written beside
	 * the file and takes its name once complete, so a refused, failed or stopped download leaves
	 * no file behind.
	 */
	public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		// The side file sits next to the target with .part appended, so the final rename stays
		// within one folder.
		File part = new File(to.getPath() + ".part");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getContentType connects and reads the response headers, so the Accept header has to
			// be set before this call.
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType + " from " + from);
			}
			InputStream in = connection.getInputStream();
			if (callback != null) {
				// getContentLength gives -1 when the server sends no length, and the callback
				// receives that value as it is.
				callback.setTotalBytes(connection.getContentLength());
			}
			// The callback chooses the buffer size; without a callback 64 KiB is used.
			byte[] buffer = new byte[callback != null ? callback.getBufferSize() : 64 * 1024];
			boolean stopped = false;
			OutputStream out = new FileOutputStream(part);
			try {
				long done = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// The stop check runs after each write, so a stop still leaves the chunk just
					// read in the side file, which the outer finally deletes.
					stopped = callback != null && callback.onProgress(done);
				}
			} finally {
				out.close();
				in.close();
			}
			// A stopped download skips the rename and returns without an exception; the target
			// keeps whatever it held before.
			if (!stopped && !part.renameTo(to)) {
				throw new IOException("Unable to write " + to);
			}
		} finally {
			connection.disconnect();
			// After a successful rename the side file no longer exists and this delete does
			// nothing; on every other path it removes the partial body.
			part.delete();
		}
	}
}

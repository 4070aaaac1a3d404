/*
 * Derives the 7.html address from the stream URL, downloads up to about 8 KB of it, strips the
 * HTML tags and parses seven comma-separated fields into a ShoutcastInfo. doInBackground returns
 * either that object or an Integer error code, and onPostExecute tells the two apart by type to
 * choose the Callback methods.
 */
package id.pritafen.dangdutkoplooffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (http://host:port/7.html) of the station that serves a stream URL:
 * "current listeners, status, peak, max, unique listeners, bitrate, song title".
 */
public class LiveMetadataTask extends BackgroundLoadTask {

	/**
	 * Hears from the task on the UI thread. A page that can't be fetched (-1) or read (-3) gives
	 * onError with the stream URL and then onShoutcastInfo(ShoutcastInfo.empty()), so the caller's
	 * dialog always ends; a cancelled task calls onCancel alone.
	 */
	public interface Callback {
		void onShoutcastInfo(ShoutcastInfo info);

		void onError(String url, int code);

		default void onCancel() {
		}
	}

	private static final int TIMEOUT_MS = 10000;
	/** A 7.html is a few hundred bytes; a server that sends its stream instead is cut off here. */
	private static final int MAX_BYTES = 8192;

	private final Callback callback;
	private String url;

	public LiveMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Kept in a field so onPostExecute can pass the stream URL to onError.
		url = (String) params[0];
		String page;
		try {
			page = fetch(url);
		} catch (IOException e) {
			return ERROR_UNREACHABLE;
		}
		// Tags are removed, and the split limit of 7 keeps commas in the song title:
		// "3,1,10,100,2,128,Artist, Song" gives values[6] = "Artist, Song".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, as on a plain error page, counts as unreadable.
		if (values.length < 7) {
			return ERROR_UNREADABLE;
		}
		try {
			return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return ERROR_UNREADABLE;
		}
	}

	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Same protocol, host and port as the stream, with the path replaced; getPort() is -1 when
		// the URL has no port, and the protocol's default port is then used.
		HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast v1 servers answer 7.html to a browser only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A non-200 answer becomes an IOException, which doInBackground turns into
			// ERROR_UNREACHABLE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The size check runs before each read, so the page can pass MAX_BYTES by up to 1023
			// bytes: 8000 stored plus a full 1024-byte read gives 9024.
			for (int n; out.size() < MAX_BYTES && (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			callback.onShoutcastInfo((ShoutcastInfo) result);
		} else {
			// The cast holds because any result that is not a ShoutcastInfo is one of the Integer
			// codes.
			callback.onError(url, (Integer) result);
			callback.onShoutcastInfo(ShoutcastInfo.empty());
		}
	}

	@Override
	protected void onCancelled(Object result) {
		callback.onCancel();
	}
}

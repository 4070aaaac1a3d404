/*
 * Keeps, for each remote URI, a CacheItem holding its state, downloaded flag, progress and local
 * file name. Reads go through getItem, which never returns null, while the setters go through
 * item(), which creates the entry on first use. read and write move the whole map into and out of
 * a JSON object keyed by URI in the app's private files, and mergeFrom combines a loaded map with
 * a live one.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per download key (the remote URI). AudioCacheService changes it on
 * the main thread while AudioCacheSaver writes it on a worker thread, hence the concurrent map.
 */
public class AudioCacheMap {

	public interface CacheDeleteListener {
		void onDeleted(String downloadKey, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The folder cached audio files go in; AudioCacheService sets it when it is created.
	 */
	static String directory = "";

	/**
	 * Only setState notifies it; the other setters tell nobody.
	 */
	public ItemStatusCallback statusListener;
	public CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean hasItem(String downloadKey) {
		// Unlike getItem, this does not fall back to an empty item, so it tells a real entry apart
		// from a default one.
		return downloadKey != null && items.containsKey(downloadKey);
	}

	public boolean isCached(String downloadKey) {
		return getItem(downloadKey).downloaded;
	}

	public CacheItem getItem(String downloadKey) {
		CacheItem item = downloadKey != null ? items.get(downloadKey) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String downloadKey) {
		return getItem(downloadKey).state;
	}

	/**
	 * Only a real change reaches statusListener.
	 */
	public void setState(String downloadKey, CacheItem.CacheState state) {
		// Creates the entry when needed, so setting a state on an unknown key adds that key.
		CacheItem item = item(downloadKey);
		// Setting DOWNLOADED twice sends one notification, because the second call finds the state
		// unchanged.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(downloadKey, state);
			}
		}
	}

	public void setDownloaded(String downloadKey, boolean downloaded) {
		item(downloadKey).downloaded = downloaded;
	}

	public void setProgress(String downloadKey, int progress) {
		item(downloadKey).progress = progress;
	}

	/**
	 * "" when no path is known.
	 */
	public String getLocalPath(String downloadKey) {
		String path = getItem(downloadKey).fileName;
		return path != null ? path : "";
	}

	public void setLocalPath(String downloadKey, String path) {
		item(downloadKey).fileName = path;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A file in getDirectory() named after the key's hash and its last path segment, so that
	 * keys with the same file name differ and no key leads out of the folder.
	 */
	public String makeLocalPath(String downloadKey) {
		String name = Uri.parse(downloadKey).getLastPathSegment();
		// Any character other than a letter, digit, underscore, dot or hyphen becomes an
		// underscore: for a key ending in /my song.mp3 the name is the hex of the key's hashCode()
		// followed by _my_song.mp3. A key with no path segment gets the hex alone.
		name = Integer.toHexString(downloadKey.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
		return new File(directory, name).getPath();
	}

	/**
	 * Takes in the other map's entries, which replace this map's, except that an entry whose file
	 * is cached here is not replaced by one whose file is not.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			// The only pair not replaced is a downloaded entry here against a not-downloaded one
			// from the other map. In every other case the other map's CacheItem object is stored,
			// so both maps then hold the same object.
			if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem item(String downloadKey) {
		CacheItem item = items.get(downloadKey);
		if (item == null) {
			item = new CacheItem();
			items.put(downloadKey, item);
		}
		return item;
	}

	/**
	 * Reads a map written by write from the app's private files.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		// The buffer is sized from the file's length, so readFully fills it exactly or throws
		// EOFException if the file is shorter.
		byte[] bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
		DataInputStream in = new DataInputStream(context.openFileInput(fileName));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = map.item(key);
			// Every field except fileName is required: a missing key throws JSONException, and an
			// unknown state name throws IllegalArgumentException from valueOf.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
			// JSONObject.put with a null value leaves the key out, so a null fileName comes back
			// through this default.
			item.fileName = entry.optString("fileName", null);
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	/**
	 * Writes the map as JSON, an object per key, to the app's private files.
	 */
	void write(Context context, String fileName) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
					.put("fileName", item.fileName).put("progress", item.progress));
		}
		// MODE_PRIVATE truncates the file, so the previous map is replaced rather than appended
		// to.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}

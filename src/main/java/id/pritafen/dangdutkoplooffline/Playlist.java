/*
 * Keeps the tracks in items, plus a second list, shuffled, that holds row indexes in play order;
 * currentIndex is always a row index or -1, and step() moves it through either order according to
 * order and repeatMode. PlaylistBuilder fills a Playlist from parallel string arrays, and
 * PlaylistLoader writes one to and reads one from a private JSON file. Both fill it through add(),
 * so shuffled stays a permutation of the rows.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, the track being played, and how it is played. Rows keep the order of
 * the resource arrays; with PlaylistOrder.SHUFFLE, next and previous follow a shuffled order.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }
	public enum PlaylistSource { AUTOMATIC }
	public enum AdvanceMode { MANUAL }

	public String id;
	public String title;
	public String description;
	/** The assets folder that asset tracks are in; an asset is opened at audioFolder + "/" + uri. */
	public String audioFolder;
	/** The class name of the screen that plays this playlist. */
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The row indexes in play order when shuffled. */
	private final List<Integer> shuffled = new ArrayList<Integer>();
	/**
	 * -1 means no current track; step() then starts just before the first track (next) or just
	 * after the last (previous).
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	private void add(AudioItem item) {
		// The new row takes the next index and goes to the end of the play order.
		shuffled.add(items.size());
		items.add(item);
	}

	/** A playlist is expanded by its manager when a track is a URL; else the screen builds it itself. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		for (String file : context.getResources().getStringArray(filesResId)) {
			// Any entry holding "://", such as an http URL, makes the playlist expandable; an
			// array with no entries gives false.
			if (file.contains("://")) return true;
		}
		return false;
	}

	/** Nothing to check: a playlist is consistent once built or loaded. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the current track instead of being kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The index >= 0 check keeps -1 from matching when no track is current.
		return index >= 0 && index == currentIndex;
	}

	/** The row of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		// A null uri never matches and gives -1; with duplicate uris the first row wins.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** The same playlist, perhaps another copy of it: the same id. */
	public boolean matches(Playlist other) {
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/** This very object. */
	public boolean isSameAs(Object other) {
		return other == this;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares both the rows and the shuffled order element by element, so the same tracks in
		// a different shuffle do not count as the same order.
		return other != null && items.equals(other.items) && shuffled.equals(other.shuffled);
	}

	/** Makes a new play order for PlaylistOrder.SHUFFLE; the rows stay where they are. */
	public void shuffle() {
		// Only the index list is permuted; currentIndex still names the same row, so the current
		// track is kept.
		Collections.shuffle(shuffled);
	}

	public AudioItem previous() {
		return step(-1);
	}

	public AudioItem next(AdvanceMode mode) {
		return step(1);
	}

	/**
	 * Moves by one in play order and returns the new current item. Past either end it wraps unless
	 * repeat is OFF; then it stays and returns null.
	 */
	private AudioItem step(int by) {
		// An empty playlist returns null without touching currentIndex.
		if (items.isEmpty()) return null;
		final boolean shuffle = order == PlaylistOrder.SHUFFLE;
		// The position is in play order: with no current track it starts just outside the end
		// being moved toward, and in shuffle mode the row is looked up in shuffled. For example,
		// with shuffled [2,0,1] and currentIndex 0 the position is 1, so next gives position 2 and
		// row 1.
		int position = currentIndex < 0 ? (by > 0 ? -1 : items.size())
				: shuffle ? shuffled.indexOf(currentIndex) : currentIndex;
		position += by;
		// With three rows and repeat not OFF, position 3 becomes (3+3)%3 = 0 and -1 becomes
		// (-1+3)%3 = 2; ONE_TRACK wraps the same way as ALL_TRACKS. With OFF, currentIndex is left
		// as it was.
		if (position < 0 || position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) return null;
			position = (position + items.size()) % items.size();
		}
		currentIndex = shuffle ? shuffled.get(position) : position;
		return items.get(currentIndex);
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays, in a playlist manager from the
	 * playlist being expanded and the arrays. cancel() may come from another thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String description;
		/** The audio folder; also the id when none is set. */
		public String key;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel() and the state queries may run on a thread other than the one
		 * building.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/** Adds one track per file; the other arrays are parallel to it. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			// titles, descriptions and trackTypes must be at least as long as files, or the loop
			// throws ArrayIndexOutOfBoundsException; a cancel stops adding before the next row.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = AudioItem.TrackType.parse(trackTypes[i]);
				items.add(item);
			}
			return this;
		}

		/** The playlist, or null when cancelled. */
		public Playlist build() {
			started = true;
			Playlist playlist = null;
			if (!cancelled) {
				playlist = new Playlist();
				// key stands in for the id when none was set, and it is always the audio folder.
				playlist.id = id != null ? id : key;
				playlist.title = title;
				playlist.description = description;
				playlist.audioFolder = key;
				playlist.ownerClassName = ownerClassName;
				playlist.source = source;
				playlist.order = order;
				playlist.repeatMode = repeatMode;
				// The builder's AudioItem objects are shared with the playlist, not copied; add()
				// also fills the sequential play order.
				for (AudioItem item : items) playlist.add(item);
			}
			// Set even when cancelled, so isRunning() ends false either way.
			finished = true;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's private files. The file holds
	 * the time it was written. state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by load() and end().
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was written, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. Content that is no playlist
		 * leaves hasFailed() true.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before load() reads nothing and leaves playlist as it was.
			if (state == LoadState.CANCELLED) return;
			state = LoadState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				end(LoadState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("time");
				playlist = fromJson(json);
				end(LoadState.LOADED);
			} catch (JSONException | IllegalArgumentException e) {
				end(LoadState.FAILED);
			}
		}

		/** Overwrites the file with the playlist and the time now. */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				final byte[] bytes = toJson(playlist).put("time", System.currentTimeMillis())
						.toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				end(LoadState.SAVED);
			} catch (JSONException e) {
				end(LoadState.FAILED);
				// JSON errors are wrapped so callers handle a single IOException type.
				throw new IOException(e);
			} catch (IOException e) {
				end(LoadState.FAILED);
				throw e;
			}
		}

		private void end(LoadState result) {
			// A finishing load or save never overwrites a cancellation.
			if (state != LoadState.CANCELLED) state = result;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				// Null fields are left out, since org.json's put removes a key given null, and
				// fromJson's optString(..., null) turns them back into null; type is written with
				// toString() and read back through AudioItem.TrackType.parse, so the two must
				// agree.
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.toString()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("audioFolder", playlist.audioFolder)
					.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
					.put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
					.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.audioFolder = json.optString("audioFolder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			// source, order and repeatMode are required: a missing key throws JSONException and an
			// unknown name throws IllegalArgumentException, and load() catches both.
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.order = PlaylistOrder.valueOf(json.getString("order"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = o.optString("uri", null);
				item.title = o.optString("title", null);
				item.description = o.optString("description", null);
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				item.type = AudioItem.TrackType.parse(o.getString("type"));
				// add() rebuilds a sequential play order; the shuffle order, currentIndex and
				// playerState are not stored, so a loaded playlist starts with no current track.
				playlist.add(item);
			}
			return playlist;
		}
	}
}

/*
 * Plain mutable record of one cache entry; its fields are public and set directly by whoever holds
 * the item.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * One entry of an AudioCacheMap: the state of a download key, whether its file is in the cache,
 * where that file is and the position reached in it.
 */
public class CacheItem {

	/**
	 * The names are broadcast as AudioCache STATUS_CHANGE's STATUS extra, so they are fixed.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	/**
	 * One instance serves every missing key, so writing its public fields would change what all
	 * such keys report.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * Absolute path of the cached file, or null before one is chosen.
	 */
	public String fileName;
	public int progress;

	/**
	 * The shared placeholder returned for keys with no entry; callers only read it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}

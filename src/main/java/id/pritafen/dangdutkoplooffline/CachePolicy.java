/*
 * Both switches are fixed at true, so caching and the restart of queued downloads cannot be turned
 * off here.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * The app's cache settings.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	/**
	 * Whether audio files are downloaded into the cache at all.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Whether a download queued before the app last stopped starts again by itself.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}

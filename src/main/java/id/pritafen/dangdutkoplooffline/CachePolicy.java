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
	public static boolean isEnabled() {
		return true;
	}
}

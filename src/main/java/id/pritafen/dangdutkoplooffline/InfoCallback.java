/*
 * Only onTrackInfo must be implemented; onError and onCancel default to doing nothing.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * Hears from a tag task (AssetMetadataTask, FileMetadataTask), on the UI thread. A task that fails
 * calls onError and then onTrackInfo(null), so the caller's dialog always ends; a cancelled task
 * calls onCancel alone.
 */
public interface InfoCallback {

	/** The tags read, or null when they could not be read. */
	void onTrackInfo(TrackInfo info);

	/** The source could not be read: the URL or path (null for an asset) and the error code. */
	default void onError(String url, int code) {
	}

	/**
	 * Empty by default, so a caller that ignores cancellation need not override it.
	 */
	default void onCancel() {
	}
}

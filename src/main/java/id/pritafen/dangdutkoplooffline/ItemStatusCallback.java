/*
 * A single abstract method, so a lambda can implement it.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * Told each time a download key of an AudioCacheMap changes state.
 */
public interface ItemStatusCallback {
	void onStatusChanged(String downloadKey, CacheItem.CacheState state);
}

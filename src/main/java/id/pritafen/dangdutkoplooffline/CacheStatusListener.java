package id.pritafen.dangdutkoplooffline;

/**
 * Marks AudioCacheService, the party the screens hold for cache status; it declares no members.
 */
public interface CacheStatusListener {
}

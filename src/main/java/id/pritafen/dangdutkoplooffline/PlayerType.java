/*
 * Holds one constant, the value PodcastPreferences.getPlayerType always returns.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * How the app plays audio: streamed (or from the cache) by AudioService.
 */
public enum PlayerType {
	STREAM
}

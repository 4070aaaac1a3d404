/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the values are held by
 * this object and need no retriever afterwards.
 */
package id.pritafen.dangdutkoplooffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: title, artist, album and year; a tag the track lacks is null.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String y = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// When the year tag is absent the date tag fills in as it stands, so year may hold a full
		// date string or null if both are missing.
		year = y != null ? y : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
	}
}

/*
 * Delivers a TrackInfo lookup result for one item to a Radio249440 and opens dialog 2 with it. It
 * clears the pending task and item, takes the title and description from the item and fills
 * artist, album and year from the result.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249440TrackInfoCallback implements InfoCallback {
	final Radio249440 radio;

	final AudioItem item;

	Radio249440TrackInfoCallback(Radio249440 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
		// year blank, and trackInfoShoutcast is always cleared.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			// Result fields are copied as they are, so a null artist, album or year stays null.
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for each item shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

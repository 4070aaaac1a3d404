/*
 * Opens dialog 2 of a Radio249440 for an item without fetched metadata, after closing dialog 3 and
 * dropping the pending lookup task and item.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249440ShowTrackInfoRunnable implements Runnable {
	final Radio249440 radio;

	final AudioItem item;

	Radio249440ShowTrackInfoRunnable(Radio249440 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// This path has no lookup result: only the title and the description are shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// These are blanked rather than left alone, so values from an earlier item never show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

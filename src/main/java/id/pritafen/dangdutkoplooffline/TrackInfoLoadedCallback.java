/*
 * Fills the Radio249439 track-info fields when a track lookup finishes and then shows dialog 2. It
 * clears the pending task and item first, and it uses empty strings for artist, album and year
 * when the lookup returned null.
 */
package id.pritafen.dangdutkoplooffline;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Radio249439 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio249439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingAudioItem = null;

        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared and the scroll reset so that no earlier stream's values
        // show.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Receives the result of a track-info lookup for one AudioItem and publishes it to the Radio249437
 * screen. It removes dialog 3, fills the screen's fields from the item and the tags, and then
 * opens dialog 2.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249437TrackInfoCallback implements InfoCallback {
    final Radio249437 outer;
    final AudioItem item;

    Radio249437TrackInfoCallback(final Radio249437 radio, final AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are reset and refilled before the dialog is shown, so no value from a previous
        // track remains.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank tag fields and only the item's title
        // and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoView();
        this.outer.showDialog(2);
    }
}

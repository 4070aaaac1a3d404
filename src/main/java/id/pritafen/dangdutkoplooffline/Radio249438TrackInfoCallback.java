/*
 * Takes the result of an InfoCallback lookup for one item and shows it in dialog 2 of a
 * Radio249438. The title and description always come from the item, while artist, album and year
 * come from the TrackInfo when there is one.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249438TrackInfoCallback implements InfoCallback
{
    final Radio249438 outer;
    final AudioItem item;
    
    Radio249438TrackInfoCallback(final Radio249438 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Both pending fields are cleared before the dialog opens, so the finished lookup is no
        // longer held.
        this.outer.pendingTask = null; this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // With no info, the fields become empty strings rather than null, and every trackInfo
        // field is rewritten so nothing from an earlier item remains.
        if (info != null) {
            // Values are copied as given, so a TrackInfo whose artist, album or year is null
            // passes that null on.
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position restarts at 0 for every item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

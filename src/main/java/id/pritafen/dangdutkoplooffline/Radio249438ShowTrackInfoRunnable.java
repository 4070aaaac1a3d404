/*
 * Opens dialog 2 of a Radio249438 for an item using only what the item itself carries. It closes
 * dialog 3, clears the pending task and item, refills every trackInfo field and then shows the
 * dialog.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249438ShowTrackInfoRunnable implements Runnable
{
    final Radio249438 outer;
    final AudioItem item;
    
    Radio249438ShowTrackInfoRunnable(final Radio249438 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        this.outer.pendingTask = null; this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // There is no lookup result here, so artist, album, year and shoutcast are blanked and no
        // values from an earlier item remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position restarts at 0 for each item shown.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

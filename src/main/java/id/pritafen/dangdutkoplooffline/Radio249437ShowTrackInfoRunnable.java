/*
 * Fills the screen's track info fields from the AudioItem alone and shows dialog 2 after removing
 * dialog 3; no tag or Shoutcast lookup is made.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * Opens the track info dialog with only the title and description filled in. Artist, album, year
 * and Shoutcast stay empty.
 */
final class Radio249437ShowTrackInfoRunnable implements Runnable {
    final Radio249437 outer;
    final AudioItem item;

    Radio249437ShowTrackInfoRunnable(final Radio249437 radio, final AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoView();
        this.outer.trackInfoTitle = item.title;
        // Empty strings, not null, stand in for the values this item lacks.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.refreshTrackInfoFields();
        // Already true by the time showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

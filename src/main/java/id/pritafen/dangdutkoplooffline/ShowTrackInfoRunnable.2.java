package id.pritafen.dangdutkoplooffline;

/**
 * Shows dialog 2 using only the item's own title and description. Artist, album, year and
 * shoutcast text are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio249439 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio249439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249439.access$5200(radio);
        Radio249439.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249439.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

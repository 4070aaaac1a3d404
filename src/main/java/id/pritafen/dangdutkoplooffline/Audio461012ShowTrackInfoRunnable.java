/*
 * Opens the track info dialog for an item using only the item's own title and description, with
 * the artist, album, year and stream fields blanked, as a Runnable for the owner to run.
 */
package id.pritafen.dangdutkoplooffline;

    final class Audio461012ShowTrackInfoRunnable implements Runnable {

        final /* synthetic */ Audio461012           owner;
        final /* synthetic */ AudioItem              item;

        Audio461012ShowTrackInfoRunnable( Audio461012 audio, AudioItem item ) {
            owner = audio;
            this.item = item;
        }
        @Override
        public final void run() {
            owner.removeDialog(Audio461012.DIALOG_GETTING_INFO);
            owner.trackInfoTask = null; owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // The scroll offset is reset so that the dialog opens at the top for the new item.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(Audio461012.DIALOG_TRACK_INFO);
        }
    }

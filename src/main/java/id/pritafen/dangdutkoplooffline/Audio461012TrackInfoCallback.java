/*
 * Takes the tags that a metadata task read for one item, fills the owner's track info fields from
 * them and opens the info dialog. It does what Audio461012ShowTrackInfoRunnable does, except that
 * artist, album and year come from the TrackInfo when one arrives.
 */
package id.pritafen.dangdutkoplooffline;

    final class Audio461012TrackInfoCallback implements InfoCallback {

        final /* synthetic */ Audio461012           owner;
        final /* synthetic */ AudioItem              item;

        Audio461012TrackInfoCallback( Audio461012 audio, AudioItem item ) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackInfo trackInfo ) {
            // The progress dialog is removed before any field is touched, so the track info
            // dialog is what ends up showing.
            owner.removeDialog(Audio461012.DIALOG_GETTING_INFO);
            // The finished task is dropped, and gettingTrackInfo is cleared with it, before any
            // field changes.
            owner.trackInfoTask = null; owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;

            // A null trackInfo leaves artist, album and year as empty strings, never null. Title
            // and description always come from the item.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // The stream field is blanked even when tags arrived, so nothing left from an earlier
            // item remains in it.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(Audio461012.DIALOG_TRACK_INFO);
        }
    }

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
            owner.removeDialog(3);
            owner.trackInfoTask = null; owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

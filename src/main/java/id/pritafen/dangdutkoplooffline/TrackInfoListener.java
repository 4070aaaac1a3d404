package id.pritafen.dangdutkoplooffline;

/**
 * Shows the track information dialog once track info has been retrieved.
 */
final class TrackInfoListener implements InfoCallback {
	final Audio461010 owner;
    final AudioItem item;
	    
	TrackInfoListener(Audio461010 owner,
		AudioItem item) {
		this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
    	// Dialog 3 is removed before dialog 2 is shown with the track info.
    	owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
    	owner.trackInfoTitle = item.title;

    	// A null info still shows the dialog, with artist, album and year blanked so values from
    	// an earlier track don't remain.
    	if (info != null) {
    		owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
    	}
    	else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	// The scroll starts at the top for this track; showDialog(2) looks the dialog views up.
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	
    	owner.removeDialog(2);

		owner.showDialog(2);
	}	
}

/*
 * Two Runnables that show the track information dialog for an AudioItem, one on an Audio461010
 * owner and one on a Radio249439. Each closes dialog 3, clears the pending request, fills the info
 * fields from the item with artist, album, year and shoutcast left blank, resets the scroll and
 * shows dialog 2.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * This Runnable object shows the track information dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio461010 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio461010 owner,
    	AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
    public final void run() {
    	owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
    	// Dialog 2 is removed before its fields change, so showDialog builds it afresh from the
    	// new values.
    	owner.removeDialog(2);
    	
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

/**
 * Unlike the runnable above, this one does not remove dialog 2 before showing it.
 */
final class ShowStationInfoRunnable implements Runnable {
    final Radio249439 radio;
    final AudioItem item;

    ShowStationInfoRunnable(Radio249439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingAudioItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

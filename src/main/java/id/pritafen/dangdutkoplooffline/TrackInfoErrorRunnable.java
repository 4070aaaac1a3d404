/*
 * Two Runnables that close dialog 3 and show a long toast saying that track information could not
 * be fetched, one for an Audio461010 and one for a Radio249439.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

/**
 * This Runnable object alerts the user to an error accessing track information.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio461010 owner;
    
	TrackInfoErrorRunnable(Audio461010 owner) {
    	this.owner = owner;
    }
    
    public final void run() {
    	owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

final class StationInfoErrorRunnable implements Runnable {
    final Radio249439 radio;

    StationInfoErrorRunnable(Radio249439 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

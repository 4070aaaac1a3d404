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
    	// Dialog 3 is removed before the toast so it doesn't stay open over the error.
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

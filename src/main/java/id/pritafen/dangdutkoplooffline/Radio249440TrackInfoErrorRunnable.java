/*
 * Ends a failed track info lookup on a Radio249440 by closing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

final class Radio249440TrackInfoErrorRunnable implements Runnable {
	final Radio249440 radio;

	Radio249440TrackInfoErrorRunnable(Radio249440 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

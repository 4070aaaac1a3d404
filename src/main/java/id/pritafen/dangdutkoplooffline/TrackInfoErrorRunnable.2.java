package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio249439 radio;

    TrackInfoErrorRunnable(Radio249439 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure path of a Radio249437 track-info lookup, packaged as a Runnable that is bound to that
 * screen so it can be posted and run later.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

final class Radio249437TrackInfoErrorRunnable implements Runnable {
    final Radio249437 outer;

    Radio249437TrackInfoErrorRunnable(final Radio249437 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        // Removes the same dialog the success paths remove, then shows a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

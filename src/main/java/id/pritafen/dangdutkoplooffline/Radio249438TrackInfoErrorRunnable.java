/*
 * Ends a failed track info lookup on a Radio249438 by closing dialog 3 and showing a long toast
 * saying the track info could not be fetched.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

final class Radio249438TrackInfoErrorRunnable implements Runnable
{
    final Radio249438 outer;
    
    Radio249438TrackInfoErrorRunnable(final Radio249438 radio) {
        this.outer = radio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

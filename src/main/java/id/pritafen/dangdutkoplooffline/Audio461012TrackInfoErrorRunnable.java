/*
 * Ends a failed track info lookup: it removes the getting-info dialog and tells the user with a
 * long toast, leaving the owner's track info fields as they were.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

    final class Audio461012TrackInfoErrorRunnable implements Runnable {

        final /* synthetic */ Audio461012           owner;

        Audio461012TrackInfoErrorRunnable(Audio461012 audio) {
            owner = audio;
        }
        @Override
        public final void run() {
            owner.removeDialog(Audio461012.DIALOG_GETTING_INFO);
            Toast.makeText( owner, 
                            R.string.unable_to_get_track_info, 
                            Toast.LENGTH_LONG).show();
        }
    }

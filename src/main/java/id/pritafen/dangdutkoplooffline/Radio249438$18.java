package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

final class Radio249438$18 implements Runnable
{
    final Radio249438 outer;
    
    Radio249438$18(final Radio249438 radio) {
        this.outer = radio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Ends a failed track info lookup on a Radio249441: dialog 3 is closed and a long toast reports
 * that the track info could not be fetched.
 */
package id.pritafen.dangdutkoplooffline;

import android.widget.Toast;

final class Radio249441TrackInfoErrorRunnable implements Runnable
{
  final Radio249441 radio;

  Radio249441TrackInfoErrorRunnable(Radio249441 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The activity itself serves as the Context for the toast.
    Toast.makeText
    (
      this.radio,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    )
    .show();
  }
}

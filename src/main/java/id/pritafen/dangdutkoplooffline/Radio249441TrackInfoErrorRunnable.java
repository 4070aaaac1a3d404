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
    // Closes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
    Toast.makeText
    (
      this.radio,
      R.string.unable_to_get_track_info,
      1
    )
    .show();
  }
}

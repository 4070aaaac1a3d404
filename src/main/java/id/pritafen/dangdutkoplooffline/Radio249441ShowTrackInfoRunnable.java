/*
 * Shows dialog 2 of a Radio249441 for an item whose metadata was not fetched. It closes dialog 3
 * and the progress dialog, fills the activity's trackInfo fields from the item and refreshes the
 * view before the dialog opens.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249441ShowTrackInfoRunnable implements Runnable
{
  final Radio249441 radio;
  final AudioItem item;

  Radio249441ShowTrackInfoRunnable(Radio249441 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
    // are cleared to empty strings.
    this.radio.removeDialog(3);
    this.radio.hideProgressDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The view is refreshed only after every field is set, so it shows this item's values and none
    // from before.
    this.radio.updateTrackInfoView();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

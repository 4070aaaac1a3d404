/*
 * Receives a TrackInfo lookup result for one item and shows it in dialog 2 of a Radio249441. The
 * title and description come from the item, artist, album and year come from the result when
 * present, and updateTrackInfoView runs before the dialog is shown.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249441TrackInfoCallback implements InfoCallback
{
  final Radio249441 radio;
  final AudioItem item;

  Radio249441TrackInfoCallback(Radio249441 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and the progress dialog before showing dialog 2. A null trackInfo clears
    // artist, album and year so no values remain from an earlier item.
    this.radio.removeDialog(3);
    this.radio.hideProgressDialog();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Result fields are copied as they are, so a null artist, album or year stays null.
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoView();
    this.radio.showingTrackInfo = true;
    // All fields are filled and the view is updated before the dialog is shown.
    this.radio.showDialog(2);
  }
}

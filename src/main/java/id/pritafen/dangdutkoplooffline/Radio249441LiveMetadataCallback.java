/*
 * Relays a LiveMetadataTask outcome for one AudioItem to a Radio249441. Shoutcast info is passed
 * with the item to showTrackInfo, while some failures keep the returned HTML on the activity.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249441LiveMetadataCallback implements LiveMetadataTask.Callback
{
  final Radio249441 radio;
  final AudioItem item;

  Radio249441LiveMetadataCallback(Radio249441 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    // The stored item is passed along so showTrackInfo receives both the item and its stream info.
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 keep the raw HTML in radio.lastBadHtml; responses with any other code are
    // dropped.
    switch (code)
    {
    case -1:
    case -3:
      this.radio.lastBadHtml = html;
      return;
    default:
      return;
    }
  }
}

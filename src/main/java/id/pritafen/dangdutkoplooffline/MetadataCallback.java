package id.pritafen.dangdutkoplooffline;

/**
 * Passes live-stream metadata for one item on to Radio249439.
 */
final class MetadataCallback implements LiveMetadataTask.Callback {
    final Radio249439 radio;
    final AudioItem item;

    MetadataCallback(Radio249439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String pageHtml, int status) {
        // Page HTML is kept only when the status is -3 or -1. Any other status leaves lastPageHtml
        // unchanged.
        if (status == -3 || status == -1) {
            radio.lastPageHtml = pageHtml;
        }
    }
}

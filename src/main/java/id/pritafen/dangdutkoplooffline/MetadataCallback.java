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
    public final void onError(String url, int status) {
        // The stream URL is kept only when the status page could not be read or fetched. Any other
        // status leaves lastBadHtml unchanged.
        if (status == BackgroundLoadTask.ERROR_UNREADABLE || status == BackgroundLoadTask.ERROR_UNREACHABLE) {
            radio.lastBadHtml = url;
        }
    }
}

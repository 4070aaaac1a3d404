/*
 * Ties one LiveMetadataTask run to a Radio249437 and the AudioItem it was started for.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * Receives live metadata for one item and shows it against that item.
 */
final class Radio249437LiveMetadataCallback implements LiveMetadataTask.Callback {
    final Radio249437 outer;
    final AudioItem item;

    Radio249437LiveMetadataCallback(final Radio249437 radio, final AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // Also called after onError, with ShoutcastInfo.empty(), so the item is shown on failure
        // too.
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            // LiveMetadataTask passes its stream URL as the first argument, so that URL is what is
            // kept here.
            this.outer.lastBadHtml = response;
        }
    }
}

/*
 * Receives the outcome of a LiveMetadataTask for one AudioItem on behalf of a Radio249438.
 * Shoutcast info is handed on with that same item to showTrackInfo, and a failure may store the
 * returned html on the activity.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249438LiveMetadataCallback implements LiveMetadataTask.Callback
{
    final Radio249438 outer;
    /**
     * The item given at construction, passed back unchanged with every successful result.
     */
    final AudioItem item;
    
    Radio249438LiveMetadataCallback(final Radio249438 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }
    
    /**
     * Only error codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
     * ignored.
     */
    @Override
    public final void onError(final String html, final int error) {
        switch (error) {
            case -3: {
                outer.lastBadHtml = html;
                break;
            }
            case -1: {
                outer.lastBadHtml = html;
                break;
            }
        }
    }
}

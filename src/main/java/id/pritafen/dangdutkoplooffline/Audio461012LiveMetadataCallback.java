/*
 * Carries LiveMetadataTask's results for one live-stream item back to its owning Audio461012.
 * Stream info is passed on together with the item it was asked for, and an error never does more
 * than record a response body on the owner, and only for codes -3 and -1.
 */
package id.pritafen.dangdutkoplooffline;

    /**
     * Callback for one item. onShoutcastInfo hands the received info to showStreamInfo. onError
     * keeps the body only for codes -3 and -1 and drops all other codes.
     */
    final class Audio461012LiveMetadataCallback implements LiveMetadataTask.Callback {

        final /* synthetic */ Audio461012           owner;
        final /* synthetic */ AudioItem              item;

        Audio461012LiveMetadataCallback(Audio461012 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo( ShoutcastInfo info ) {
            owner.showStreamInfo(item, info);
        }

        @Override
        public final void onError( String result, int httpCode ) {
            // Keep the raw response for the -3 and -1 codes so it can be
            // examined later.
            if (httpCode == -3 || httpCode == -1) {
                // Each body kept this way replaces the one before.
                owner.lastBadHtml = result;
            }
        }
    }

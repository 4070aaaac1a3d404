package id.pritafen.dangdutkoplooffline;

/**
 * Passes resolved track metadata for an AudioItem on to Audio461010.
 */
final class TrackResolveListener implements LiveMetadataTask.Callback {
    final Audio461010 owner;
    final AudioItem item;
    
    TrackResolveListener(Audio461010 owner,
    		AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
	
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
    	owner.showTrackInfo(item, info);
    }

    @Override
	public void onError(String url, int errorCode) {
		// Only a status page that could not be read or fetched records the URL in lastBadHtml. Any
		// other code is ignored.
		switch(errorCode) {
		case BackgroundLoadTask.ERROR_UNREADABLE:
		case BackgroundLoadTask.ERROR_UNREACHABLE:
			owner.lastBadHtml = url;
			break;
		}
	}
}

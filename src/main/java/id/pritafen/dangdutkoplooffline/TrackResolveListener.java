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
	public void onError(String file, int errorCode) {
		// Only codes -3 and -1 record the file in lastBadHtml. Any other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = file;
			break;
		}
	}
}

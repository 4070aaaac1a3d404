/*
 * Passes a LiveMetadataTask result for one AudioItem back to its Radio249440: shoutcast info goes
 * to showTrackInfo together with the item, and some errors leave the returned text in lastBadHtml.
 */
package id.pritafen.dangdutkoplooffline;

final class Radio249440LiveMetadataCallback implements LiveMetadataTask.Callback {
	final Radio249440 radio;

	final AudioItem item;

	Radio249440LiveMetadataCallback(Radio249440 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}

package id.pritafen.dangdutkoplooffline;

final class Radio249440$17 implements Runnable {
	final Radio249440 radio;

	final AudioItem item;

	Radio249440$17(Radio249440 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// This path has no lookup result. Unlike the InfoCallback path, prepareTrackInfoDialog
		// runs before the fields are set.
		radio.removeDialog(3);
		Radio249440.resetTrackInfoViews(radio);
		Radio249440.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249440.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

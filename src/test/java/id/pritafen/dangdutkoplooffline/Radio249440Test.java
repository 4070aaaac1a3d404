/*
 * Runs the shared radio screen checks against Radio249440, plus track info for a row turned into a
 * file, read from registered tags, and for a row turned into an asset that cannot be opened.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio249440's jobs: those of every radio screen, and the track info of a file or an asset. */
public class Radio249440Test extends RadioScreenTest<Radio249440> {
	public Radio249440Test() {
		super(Radio249440.class, "Radio Dangdut 5");
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndOfAnAssetThatCannotBeOpenedToasts() {
		AudioItem file = item(1);
		file.type = AudioItem.TrackType.FILE;
		// Registers an artist tag under the row's uri with empty headers; the dialog shows it only
		// if the screen reads that same source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist B");
		contextMenu(1, "Track info");
		s.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Artist B", text(info, R.id.artist_text));
		info.dismiss();

		// The row's AudioItem is changed in place in the adapter, so the next context menu acts on
		// an asset.
		item(0).type = AudioItem.TrackType.ASSET;
		contextMenu(0, "Track info");
		s.pump();
		// No dialog with id 3 was created; only the toast reports the failure.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Hands a bundled asset to the MediaMetadataRetriever that FileMetadataTask sets up, passing the
 * descriptor's offset and length so that only the track's own bytes are read.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, given its AssetFileDescriptor, which the
 * task closes. A failure is reported with no URL.
 */
public class AssetMetadataTask extends FileMetadataTask {

	public AssetMetadataTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		AssetFileDescriptor afd = (AssetFileDescriptor) source;
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// Closed even when setDataSource throws.
			afd.close();
		}
	}
}

/*
 * Describes one playlist track, and travels between the screens and the player service as a
 * Parcelable. Its type decides where playback reads from: an asset path resolved against the
 * playlist's folder, a cached or streamed remote file, or a live stream. uri and type together
 * identify the track.
 */
package id.pritafen.dangdutkoplooffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	/** Track types, as written in the screens' track_types arrays: "asset" (bundled file), "stream" (live stream URL), "file" (remote file URL). */
	public enum TrackType {
		ASSET, STREAM, FILE;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			// Trims and upper-cases in the US locale, so " stream " parses as STREAM; an unknown
			// name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}

		@Override
		public String toString() {
			// Lower-cases the name, the inverse of parse.
			return name().toLowerCase(java.util.Locale.US);
		}
	}

	/** For an asset the path within the playlist's audio folder, otherwise the URL; also the cache key. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type = TrackType.ASSET;

	AudioItem() {
	}

	/** A placeholder for "no current item": not null, and the same track as no real item. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/** The path of a bundled item in the app's assets: its uri within the playlist's folder, if any. */
	public String getAssetPath(String folder) {
		// For folder "audio" and uri "a.mp3" this gives "audio/a.mp3"; a null or empty folder
		// leaves the uri as it is.
		return (folder == null || folder.length() == 0) ? uri : folder + "/" + uri;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file may be downloaded to the cache; a live stream has no end to download. */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/** The uri is a web URL. */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// A null uri matches nothing, so two empty() items differ, while areSame still treats one
		// object as the same as itself through ==.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Fields are written and read in the same order, and the type travels by name() and comes
		// back through valueOf, so both sides must change together.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

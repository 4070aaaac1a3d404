/*
 * Holds one reading of a Shoutcast station's status in immutable fields, filled once by the
 * constructor; a shared all-zero instance with an empty title stands for no information, and the
 * title is normalised so readers never meet null.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * What a Shoutcast station's status page (7.html) tells: its listeners, whether a source is on the
 * air (status != 0), its bitrate and the song now playing.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Normalising here rather than in the getter keeps the field itself non-null for any code
		// in the class.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The one "no information" value; callers compare against it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now playing; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}

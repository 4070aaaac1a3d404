/*
 * Exercises Playlist and AudioItem without a service: track types, navigation with and without
 * repeat, shuffled order, JSON save and load through PlaylistLoader, and parceling. three builds
 * one asset, one live stream and one remote file in SHUFFLE order with ALL_TRACKS repeat. Tests
 * that need plain navigation overwrite order and repeatMode on the built object.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Playlist three() {
		// The fourth array's "asset", "stream" and "file" set each track's type, in step with the
		// files, titles and descriptions.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Three").addTracks(
				new String[] {"a.mp3", "http://127.0.0.1:8000/stream", "http://127.0.0.1:8000/b.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "stream", "file"});
		builder.key = "Audio461010/playlist";
		builder.ownerClassName = "Owner";
		builder.order = Playlist.PlaylistOrder.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	@Test
	public void aPlaylistIsExpandedWhenATrackIsAUrl() {
		// true for the Radio249436 arrays, false for Audio461010's asset-only arrays.
		assertTrue(Playlist.isExpandable(app, R.array.Radio249436_track_types, R.array.Radio249436_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio461010_track_types, R.array.Audio461010_track_files));
		Playlist assets = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio461010_track_files,
				R.array.Audio461010_track_titles, R.array.Audio461010_track_descriptions, R.array.Audio461010_track_types).build();
		assertTrue(assets.getItem(1).isAsset());
	}

	@Test
	public void trackTypesTellAssetsStreamsAndFilesApart() {
		Playlist playlist = three();
		AudioItem asset = playlist.getItem(0), stream = playlist.getItem(1), file = playlist.getItem(2);
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable() && !asset.type.isLiveStream());
		assertTrue(stream.isRemote() && !stream.isCacheable() && stream.type.isLiveStream());
		assertTrue(file.isRemote() && file.isCacheable() && !file.type.isLiveStream());
		// Neither an empty item nor null counts as the same as a real item.
		assertFalse(AudioItem.areSame(AudioItem.empty(), asset));
		assertFalse(AudioItem.areSame(null, asset));
	}

	@Test
	public void navigationStopsAtTheEndsOrWrapsWithRepeat() {
		Playlist playlist = three();
		playlist.order = Playlist.PlaylistOrder.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// A new playlist starts at -1, so the first next returns the first row, A.
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals("A", playlist.next(Playlist.AdvanceMode.MANUAL).title);
		playlist.setCurrentIndex(2);
		// With OFF at the last index, next returns null and the index stays at 2.
		assertNull(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertTrue(playlist.isCurrentIndex(2));
		assertEquals("B", playlist.previous().title);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(0);
		// With ALL_TRACKS, previous from 0 wraps to C at index 2, and next from there wraps to A.
		assertEquals("C", playlist.previous().title);
		assertEquals("A", playlist.next(Playlist.AdvanceMode.MANUAL).title);
		// An index past the end resets to -1 rather than clamping.
		playlist.setCurrentIndex(7);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledPlayVisitsEveryTrackOnceAndKeepsTheRows() {
		Playlist playlist = three();
		// Shuffle changes only the play order. Three nexts visit each track once, and the fourth
		// wraps to the first under ALL_TRACKS. getCurrentIndex, getItem and indexOfUri still use
		// the unshuffled rows.
		playlist.shuffle();
		Set<String> played = new HashSet<String>();
		AudioItem first = playlist.next(Playlist.AdvanceMode.MANUAL);
		played.add(first.title);
		played.add(playlist.next(Playlist.AdvanceMode.MANUAL).title);
		played.add(playlist.next(Playlist.AdvanceMode.MANUAL).title);
		assertEquals(3, played.size());
		assertEquals(first, playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(playlist.indexOf(first), playlist.getCurrentIndex());
		assertEquals("B", playlist.getItem(1).title);
		assertEquals(1, playlist.indexOfUri("http://127.0.0.1:8000/stream"));
	}

	@Test
	public void aSavedPlaylistLoadsBackTheSame() throws Exception {
		Playlist playlist = three();
		new Playlist.PlaylistLoader(playlist).save(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist loaded = loader.getPlaylist(app);
		// The loader's timestamp is taken at save time, so it falls within the last minute.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		assertTrue(loaded.matches(playlist) && !loaded.isSameAs((Object) playlist));
		// Title, folder, owner, order, repeat mode and track count all come back from the file.
		assertEquals("Three Audio461010/playlist Owner SHUFFLE ALL_TRACKS 3",
				loaded.title + " " + loaded.audioFolder + " " + loaded.ownerClassName + " " + loaded.order + " " + loaded.repeatMode + " " + loaded.size());
		for (int i = 0; i < 3; i++)
			assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)) && loaded.getItem(i).title.equals(playlist.getItem(i).title));

		FileOutputStream out = app.openFileOutput("bad.json", 0);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		loader = new Playlist.PlaylistLoader();
		loader.load(app, "bad.json");
		// Text that isn't JSON marks the loader as failed.
		assertTrue(loader.hasFailed());
	}

	@Test
	public void anItemSurvivesAParcel() {
		AudioItem item = three().getItem(2);
		// artist is set after building and album is left unset; the copy keeps both, with the
		// album printed as null.
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The position is rewound so reading starts where the write began.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameAs(item) && copy.isCacheable());
		assertEquals("C c Artist null", copy.title + " " + copy.description + " " + copy.artist + " " + copy.album);
	}
}

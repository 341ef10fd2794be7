/*
 * Tests Playlist and its nested builder, expander and loader against the Robolectric application.
 * The cases cover the save and load round trip, building from the screen's resource arrays,
 * replacing playlist entries with their tracks, advance and previous under each repeat mode,
 * shuffled orders, and identity and content comparisons. The expand helper builds a list from
 * plain file and type arrays with numbered titles and descriptions, tracks makes n asset tracks,
 * and playOrder walks a list by manual advances until -1.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Playlist's rules, each as the screen, the service or the managers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndLoadKeepEveryFieldAndTheSaveTime() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-id", "List title");
        expander.description = "About the list";
        expander.imageName = "cover.png";
        expander.author = "Someone";
        expander.category = "Music";
        // Two entries: an asset file, and an http address typed "remote" that loads back as
        // REMOTE.
        Playlist saved = expand(expander, new String[]{"a.mp3", "http://127.0.0.1/b.mp3"}, new String[]{"file", "remote"});
        saved.key = "Screen/list";
        saved.folder = "tracks";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Key, folder, modes, current index and tags are all set after expansion, so the round
        // trip must carry fields the expander never set.
        saved.setCurrentIndex(1);
        AudioItem tagged = saved.getItem(0);
        tagged.album = "Album";
        tagged.artist = "Artist";
        tagged.year = "2019";

        // Read just before the save; the loader's timestamp must fall between this and the time
        // after loading.
        long before = System.currentTimeMillis();
        // A loader built from a list writes it, and a fresh loader reads the file and rebuilds a
        // Playlist through toPlaylist.
        new Playlist.PlaylistLoader(saved).save(app, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "rules.json");
        Playlist loaded = loader.toPlaylist(app);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals("list-id", loaded.id);
        assertEquals("Screen/list", loaded.key);
        assertEquals("List title", loaded.title);
        assertEquals("tracks", loaded.folder);
        assertEquals("About the list", loaded.description);
        assertEquals("cover.png", loaded.imageName);
        assertEquals("Someone", loaded.author);
        assertEquals("Music", loaded.category);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.isSameAs(saved));
        AudioItem item = loaded.getItem(0);
        assertEquals("Album", item.album);
        assertEquals("Artist", item.artist);
        assertEquals("2019", item.year);
        assertEquals("description 0", item.description);
        assertEquals(AudioItem.Type.REMOTE, loaded.getItem(1).type);
    }

    @Test
    public void theScreenArraysAreExpandableAndBuildOneEntryPerIndex() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio481743_track_types, R.array.Audio481743_track_files));
        // An array with no "playlist" entry.
        assertFalse(Playlist.isExpandable(app, R.array.Audio481743_track_titles, R.array.Audio481743_track_files));

        // withResources builds without expanding: four entries, where entry 2 is a playable stream
        // and entry 3 stays a PLAYLIST entry that isPlayable rejects.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio481743_track_files, R.array.Audio481743_track_titles,
                R.array.Audio481743_track_descriptions, R.array.Audio481743_track_types);
        builder.key = "Audio481743/list";
        builder.id = "screen";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        assertEquals(4, playlist.size());
        assertEquals("Audio481743/list", playlist.key);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("Evening Rain", playlist.getItem(1).title);
        assertEquals("Rain on a window.", playlist.getItem(1).description);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(2).type);
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(3).type);
        assertTrue(playlist.isPlayable(2));
        assertFalse(playlist.isPlayable(3));
    }

    @Test
    public void expandingReplacesEachPlaylistEntryWithItsTracks() {
        // The expander reads asset playlists through the context a builder remembers.
        new Playlist.PlaylistBuilder(app);
        // Four entries in, four items out. more_tracks.m3u becomes Harbour Bells, a file, and City
        // Night, a remote track, while missing.m3u adds nothing. The first expanded track keeps
        // the description of the entry it replaced, "description 1", but takes its title from the
        // playlist.
        Playlist playlist = expand(new Playlist.PlaylistExpander("id", "title"),
                new String[]{"morning_walk.mp3", "more_tracks.m3u", "missing.m3u", "http://127.0.0.1/live"},
                new String[]{"file", "playlist", "playlist", "stream"});

        assertEquals(4, playlist.size());
        assertEquals("morning_walk.mp3", playlist.getUri(0));
        assertEquals("Harbour Bells", playlist.getItem(1).title);
        assertEquals("harbour_bells.mp3", playlist.getUri(1));
        assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
        assertEquals("description 1", playlist.getItem(1).description);
        assertEquals("City Night", playlist.getItem(2).title);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(3).type);

        // Cancelling before the call makes the helper return null instead of a list.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        cancelled.cancel();
        assertNull(expand(cancelled, new String[]{"a.mp3"}, new String[]{"file"}));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // Three tracks and no current track yet: previous returns -1 and an end-of-track advance
        // starts at 0. From index 1 it goes to 2, and a manual advance past the end returns -1
        // without moving.
        Playlist playlist = tracks(3);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));

        playlist.setCurrentIndex(1);
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // Repeat one changes only END_OF_TRACK, which replays 2; previous and a manual advance
        // still move between 1 and 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.previous());
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));

        // Repeat all wraps both ways: from 2 an end-of-track advance gives 0, and from 0 previous
        // gives 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        // Forty tracks with current 7: the shuffled order starts at 7, covers all 40 once, and is
        // not list order. Past the last track a manual advance returns -1, and previous then
        // returns order.get(38), the second-to-last.
        Playlist playlist = tracks(40);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playOrder(playlist);
        assertEquals(7, (int) order.get(0));
        assertEquals(40, new HashSet<>(order).size());
        assertShuffled(order);
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(order.get(38), Integer.valueOf(playlist.previous()));

        // Back to sequential, with current 7, play runs 7 through 39 in list order, 33 tracks.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.shuffle();
        playlist.setCurrentIndex(7);
        assertEquals(inListOrder(7, 40), playOrder(playlist));
    }

    /**
     * The screen and the loader set the mode field of a list that was never shuffled.
     */
    @Test
    public void aListSetToShuffleWithoutAShuffleCallStillPlaysShuffled() {
        Playlist playlist = tracks(40);
        playlist.setCurrentIndex(0);
        // Setting the field alone, with no shuffle() call, must still give a full shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = playOrder(playlist);
        assertEquals(0, (int) order.get(0));
        assertEquals(40, new HashSet<>(order).size());
        assertShuffled(order);
    }

    @Test
    public void listsAndTracksAreComparedByIdKeyAndContent() {
        // isSameAs compares key and content but ignores id; hasSameId compares only id, so
        // tracks(1), also with id "id", matches; both reject null.
        Playlist playlist = tracks(3);
        Playlist same = tracks(3);
        playlist.key = "key";
        same.key = "key";
        same.id = "other id";
        assertTrue(playlist.isSameAs(same));
        assertFalse(playlist.hasSameId(same));
        assertTrue(playlist.hasSameId(tracks(1)));
        assertFalse(playlist.isSameAs(null));
        assertFalse(playlist.hasSameId(null));

        same.key = "other key";
        // A different key keeps content equal but breaks isSameAs; changing one title or the
        // length breaks content equality.
        assertTrue(playlist.isContentEqual(same));
        assertFalse(playlist.isSameAs(same));
        same.key = "key";
        same.getItem(2).title = "Changed";
        assertFalse(playlist.isContentEqual(same));
        assertFalse(playlist.isContentEqual(tracks(2)));

        // indexOf needs both uri and title to match; indexOfUri matches on uri alone.
        assertEquals(1, playlist.indexOf(new AudioItem("track1.mp3", "title 1", "", AudioItem.Type.FILE)));
        assertEquals(-1, playlist.indexOf(new AudioItem("track1.mp3", "Other title", "", AudioItem.Type.FILE)));
        assertEquals(-1, playlist.indexOf(AudioItem.none()));
        assertEquals(2, playlist.indexOfUri("track2.mp3"));
        assertEquals(-1, playlist.indexOfUri("missing.mp3"));
    }

    /**
     * Expands the given files, with "title i" and "description i" for each index.
     */
    private static Playlist expand(Playlist.PlaylistExpander expander, String[] files, String[] types) {
        // Titles and descriptions follow the index: index 0 gets "title 0" and "description 0",
        // the values the tests check.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "title " + i;
            descriptions[i] = "description " + i;
        }
        return expander.expand(files, titles, descriptions, types).build();
    }

    /**
     * A list of asset tracks "track0.mp3", "track1.mp3", ... with id "id".
     */
    private Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "file";
        }
        return expand(new Playlist.PlaylistExpander("id", "title"), files, types);
    }

    /**
     * The current track, then each track that a manual advance moves to.
     */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        // Stops at the first -1, so it only works for lists whose manual advance does reach -1.
        for (int index; (index = playlist.advance(Playlist.AdvanceReason.MANUAL)) != -1; ) {
            order.add(index);
        }
        return order;
    }

    /**
     * After the first track, the order is not the list order.
     */
    private static void assertShuffled(List<Integer> order) {
        // The first entry is left out because it is fixed to the current index. Sorting the
        // distinct rest gives list order, so an unshuffled walk would fail the assertion.
        List<Integer> rest = order.subList(1, order.size());
        List<Integer> sorted = new ArrayList<>(rest);
        Collections.sort(sorted);
        assertNotEquals(sorted, rest);
    }

    /**
     * From inclusive, count exclusive: (7, 40) gives 7 through 39.
     */
    private static List<Integer> inListOrder(int from, int count) {
        List<Integer> order = new ArrayList<>();
        for (int i = from; i < count; i++) {
            order.add(i);
        }
        return order;
    }
}

/*
 * Exercises the Track info entry of Audio481743 and of six screens derived from it. Picking the
 * entry shows a progress dialog while a background lookup runs. The lookup reads ID3 tags from an
 * asset or over HTTP, or fetches a stream's status page. Afterwards the progress dialog gives way
 * to a managed info dialog or to a toast. LoopbackServer instances serve the remote data, and
 * host.await polls until the progress dialog is hidden. The ManagedDialogs shadow passes dialog
 * calls to the real Activity, so preparing, removing and restoring dialogs across recreation
 * behave as on a device; helpers write saved playlists, read assets and build ID3v2 tags byte by
 * byte for TrackInfo.read.
 */
package com.mivorio.dev651113.app913268;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * Track info from a row's context menu: the asset, remote file and stream lookups, their error
 * paths, and the six screens that make their own track-info fragments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps managed dialogs its own way: showDialog prepares a dialog
     * only when it creates it, removeDialog does not dismiss it, and nothing is saved across
     * recreation. This hands the calls back to Activity, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to; each override calls the real
         * method on it.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's @Direct methods run Activity's own code and skip this shadow, so the
            // call does not come back here.
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }

        /**
         * Declares the four dialog methods whose original Activity code the overrides call.
         */
        @ForType(Activity.class)
        interface ActivityDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void showDialog(int id);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** Audio481743's context-menu group of the Track info entry. */
    private static final int GROUP_TRACK_INFO = 6;

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() {
        AppHost host = new AppHost();
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        // Right after the pick the latest dialog is the progress dialog, so the cast holds.
        ProgressDialog progress = (ProgressDialog) trackInfo(screen, 0);
        assertTrue(progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        // Waits for the background lookup to end and the progress dialog to close.
        host.await(() -> !progress.isShowing());

        assertFalse(progress.isShowing());
        // The latest dialog is now the info dialog that the row helper reads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Walk", row(R.id.title_text));
        assertEquals("The Placeholders", row(R.id.artist_text));
        assertEquals("Quiet Hours", row(R.id.album_text));
        assertEquals("2019", row(R.id.year_text));
        // The stream-status row is hidden for a file.
        assertNull(row(R.id.shoutcast_text));
        assertEquals("A short piano piece.", row(R.id.description_text));
    }

    @Test
    public void eachOtherScreenRunsTrackInfoThroughItsOwnFragments() throws IOException {
        AppHost host = new AppHost();
        try (LoopbackServer server = new LoopbackServer()) {
            // A status page without the comma-separated figures, so each stream lookup marks it
            // bad.
            server.serve("/7.html", 200, "text/html", "<html>Not a status page</html>".getBytes(UTF_8));
            String stream = server.url("/live");
            // One item per path: a tagged asset, a missing asset, a remote file the server does
            // not serve, and a stream.
            AudioItem[] items = {
                    new AudioItem("morning_walk.mp3", "Morning Walk", "A short piano piece.", AudioItem.Type.FILE),
                    new AudioItem("missing.mp3", "Missing", "Not among the assets.", AudioItem.Type.FILE),
                    new AudioItem(server.url("/gone.mp3"), "Gone", "Not on the server.", AudioItem.Type.REMOTE),
                    new AudioItem(stream, "Radio", "On air.", AudioItem.Type.STREAM)};
            List<Class<? extends Audio481743>> screens = Arrays.asList(Audio481741.class,
                    Audio481744.class, Audio481745.class, Audio481748.class, Audio481762.class,
                    Audio481770.class);
            for (Class<? extends Audio481743> type : screens) {
                // Each screen reads a playlist file named after its class.
                savePlaylist(host.app, type.getSimpleName() + "_playlist.json", null, items);
                Intent intent = new Intent(host.app, type);
                // Fails with the class name if the screen is not declared as an activity.
                assertNotNull(type.getSimpleName(), host.app.getPackageManager().resolveActivity(intent, 0));
                ActivityController<? extends Audio481743> controller = Robolectric.buildActivity(type, intent).setup();
                Audio481743 screen = controller.get();
                host.settle();
                // Four rows show that the saved playlist was loaded, not the bundled list.
                assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

                lookUp(host, screen, 0);
                assertEquals("The Placeholders", row(R.id.artist_text));

                lookUp(host, screen, 1);
                // A missing asset falls back to the item's own title and description, with the tag
                // rows hidden.
                assertEquals("Missing", row(R.id.title_text));
                assertNull(row(R.id.artist_text));
                assertEquals("Not among the assets.", row(R.id.description_text));

                // Clears toasts left by earlier screens, so only this lookup's toast counts.
                ShadowToast.reset();
                lookUp(host, screen, 2);
                // A failed remote lookup shows a toast instead of a dialog.
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

                lookUp(host, screen, 3);
                assertEquals("Radio", row(R.id.title_text));
                // The stream's url is recorded as having a bad status page.
                assertEquals(stream, screen.lastBadHtml);

                // Each screen is torn down and settled before the next one starts.
                controller.pause().stop().destroy();
                host.settle();
            }
        }
    }

    @Test
    public void aRemoteFileIsReadOverHttpAndAFailedLookupSaysSo() throws IOException {
        AppHost host = new AppHost();
        try (LoopbackServer server = new LoopbackServer()) {
            savePlaylist(host.app, null,
                    new AudioItem(server.serve("/bells.mp3", 200, "audio/mpeg", asset(host.app, "harbour_bells.mp3")),
                            "Bells", "Tagged.", AudioItem.Type.REMOTE),
                    new AudioItem(server.serve("/plain.mp3", 200, "audio/mpeg", new byte[64]),
                            "Plain", "No tag.", AudioItem.Type.REMOTE),
                    new AudioItem(server.url("/gone.mp3"), "Gone", "Not on the server.", AudioItem.Type.REMOTE));
            Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
            host.settle();

            lookUp(host, screen, 0);
            assertEquals("Bells", row(R.id.title_text));
            assertEquals("Coastline", row(R.id.artist_text));
            assertEquals("Tides", row(R.id.album_text));
            assertEquals("2018", row(R.id.year_text));

            lookUp(host, screen, 1);
            assertEquals("Plain", row(R.id.title_text));
            assertNull(row(R.id.artist_text));
            assertNull(row(R.id.album_text));
            assertNull(row(R.id.year_text));
            assertEquals("No tag.", row(R.id.description_text));

            // Dismissed first, so the final assert shows that a failed lookup does not reopen an
            // old info dialog.
            Dialog info = ShadowDialog.getLatestDialog();
            info.dismiss();
            lookUp(host, screen, 2);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertFalse(info.isShowing());
        }
    }

    @Test
    public void aStreamShowsItsStatusPageAndABadPageIsNotProbedAgain() throws IOException {
        AppHost host = new AppHost();
        try (LoopbackServer server = new LoopbackServer(); LoopbackServer other = new LoopbackServer();
             LoopbackServer closed = new LoopbackServer()) {
            // Worked example from the asserts: 12 listeners of 250, peak 40, maximum 100, bitrate
            // 128, and the remaining text, comma included, is the song title; the 1 shows as
            // "Online".
            server.serve("/7.html", 200, "text/html",
                    "<HTML><BODY>12,1,40,100,250,128,Night Radio, live</BODY></HTML>".getBytes(UTF_8));
            other.serve("/7.html", 200, "text/html", "<html><body>Welcome</body></html>".getBytes(UTF_8));
            String down = closed.url("/live");
            // Closing this server leaves nothing listening at that url, so the lookup's connection
            // fails.
            closed.close();
            savePlaylist(host.app, null,
                    new AudioItem(server.url("/live"), "Radio", "On air.", AudioItem.Type.STREAM),
                    new AudioItem(other.url("/live"), "Other", "Another station.", AudioItem.Type.STREAM),
                    new AudioItem(down, "Down", "Off the air.", AudioItem.Type.STREAM));
            Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
            host.settle();

            lookUp(host, screen, 0);
            // The dialog joins its lines with the platform line separator.
            String nl = System.getProperty("line.separator");
            assertEquals("Radio" + nl + nl + "Night Radio, live", row(R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 12 of 250" + nl + "Peak listeners: 40" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
            assertNull(row(R.id.artist_text));
            assertEquals("On air.", row(R.id.description_text));
            // The status page is requested with this user agent; the server stores header names in
            // lower case.
            assertEquals("Mozilla/5.0", server.lastRequestHeaders.get("user-agent"));

            lookUp(host, screen, 1);
            assertEquals("Other", row(R.id.title_text));
            assertNull(row(R.id.shoutcast_text));
            assertEquals(other.url("/live"), screen.lastBadHtml);

            // The page now holds valid figures, but the url is already marked bad, so it is not
            // fetched again and the status row stays hidden.
            other.serve("/7.html", 200, "text/html", "<html><body>3,1,3,10,3,64,Other</body></html>".getBytes(UTF_8));
            lookUp(host, screen, 1);
            assertEquals("Other", row(R.id.title_text));
            assertNull(row(R.id.shoutcast_text));

            // A refused connection still opens the info dialog with the item's title and leaves
            // the recorded bad url unchanged.
            lookUp(host, screen, 2);
            assertEquals("Down", row(R.id.title_text));
            assertEquals(other.url("/live"), screen.lastBadHtml);
        }
    }

    @Test
    public void anAssetIsOpenedInThePlaylistsFolderAndFallsBackToTheItem() throws IOException {
        AppHost host = new AppHost();
        // With the folder set, the asset is looked for inside "sounds"; it is not there, so the
        // item's own fields are shown.
        savePlaylist(host.app, "sounds",
                new AudioItem("morning_walk.mp3", "Morning Walk", "A short piano piece.", AudioItem.Type.FILE));
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        lookUp(host, screen, 0);
        assertEquals("Morning Walk", row(R.id.title_text));
        assertNull(row(R.id.artist_text));
        assertEquals("A short piano piece.", row(R.id.description_text));
        // The finished lookup clears the screen's pending item.
        assertNull(screen.pendingItem);
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws IOException {
        AppHost host = new AppHost();
        // Backlog 1 and no accept: the connection waits and no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            savePlaylist(host.app, null, new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/slow.mp3",
                    "Slow", "Never answers.", AudioItem.Type.REMOTE));
            Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
            host.settle();

            Dialog progress = trackInfo(screen, 0);
            // Cancels while the request hangs.
            progress.cancel();
            // Closing the socket ends the hanging request, so the background task can finish.
            silent.close();
            host.settle();

            // No dialog or toast follows a cancelled lookup, and the pending task and item are
            // cleared.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(screen.pendingTask);
            assertNull(screen.pendingItem);
        }
    }

    @Test
    public void anOpenDialogAndARunningLookupSurviveRecreation() {
        AppHost host = new AppHost();
        ActivityController<Audio481743> controller = Robolectric.buildActivity(Audio481743.class).setup();
        host.settle();

        // The first lookup finishes before recreation, so the info dialog must be restored on the
        // new activity.
        lookUp(host, controller.get(), 0);
        controller.recreate();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(controller.get(), info.getOwnerActivity());
        assertEquals("The Placeholders", row(R.id.artist_text));

        info.dismiss();
        // The second lookup is still running when the activity is recreated and must finish on the
        // new activity.
        trackInfo(controller.get(), 1);
        controller.recreate();
        // Waits until the latest dialog is no longer a progress dialog, which means the result has
        // arrived.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(controller.get(), info.getOwnerActivity());
        // Row 1 of the bundled list has tags with this title and year.
        assertEquals("Evening Rain", row(R.id.title_text));
        assertEquals("2020", row(R.id.year_text));
    }

    @Test
    public void id3TagsOfEachVersionAndTextEncodingAreRead() throws IOException {
        // Version 2.2 uses three-letter frame ids; encoding 0 is ISO-8859-1 and 3 is UTF-8.
        byte[] v22 = tag(2, frame(2, "TT2", 0, "Old Song".getBytes(ISO_8859_1)),
                frame(2, "TP1", 3, "Bänd".getBytes(UTF_8)));
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(v22));
        assertEquals("Old Song", info.title);
        assertEquals("Bänd", info.artist);

        // A 200-byte text makes the frame size 201, sync-safe bytes 0, 0, 1, 73 where a plain size
        // would read 0, 0, 0, 201, so the v2.4 reader must decode sync-safe sizes.
        byte[] longText = new byte[200];
        Arrays.fill(longText, (byte) 'a');
        // Encoding 1 is UTF-16 with a byte-order mark; the trailing NUL is dropped, so the year
        // reads "2021".
        byte[] v24 = tag(4, frame(4, "TALB", 0, longText), frame(4, "TDRC", 1, "2021\0".getBytes(UTF_16)));
        info = TrackInfo.read(new ByteArrayInputStream(v24));
        assertEquals(new String(longText, ISO_8859_1), info.album);
        assertEquals("2021", info.year);
        // A frame that is absent yields an empty string, not null.
        assertEquals("", info.title);

        byte[] overlong = tag(3, frame(3, "TIT2", 0, "Cut".getBytes(ISO_8859_1)));
        // This byte ends the frame's size field (10-byte header, 4-byte id, 4 size bytes); 100
        // claims more than the tag holds, so the title is not read.
        overlong[17] = 100;
        assertEquals("", TrackInfo.read(new ByteArrayInputStream(overlong)).title);

        // Data without an ID3 header gives null.
        assertNull(TrackInfo.read(new ByteArrayInputStream("RIFF....WAVE".getBytes(ISO_8859_1))));
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[3])));
    }

    /**
     * Saves the playlist file that the screen's LOAD finds fresh, so the screen shows these items
     * (with their tags) instead of the bundled list.
     */
    static void savePlaylist(Context context, String folder, AudioItem... items) throws IOException {
        // Writes the file that Audio481743 itself loads.
        savePlaylist(context, "Audio481743_playlist.json", folder, items);
    }

    /**
     * Splits the items into the parallel arrays the expander takes, then copies album, artist and
     * year, which expand does not carry.
     */
    static void savePlaylist(Context context, String file, String folder, AudioItem... items) throws IOException {
        String[] uris = new String[items.length];
        String[] titles = new String[items.length];
        String[] descriptions = new String[items.length];
        String[] types = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            uris[i] = items[i].uri;
            titles[i] = items[i].title;
            descriptions[i] = items[i].description;
            types[i] = items[i].type.name();
        }

        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved")
                .expand(uris, titles, descriptions, types).build();
        for (int i = 0; i < items.length; i++) {
            playlist.getItem(i).album = items[i].album;
            playlist.getItem(i).artist = items[i].artist;
            playlist.getItem(i).year = items[i].year;
        }

        // The folder decides where assets are looked up, as the "sounds" test shows.
        playlist.folder = folder;
        new Playlist.PlaylistLoader(playlist).save(context, file);
    }

    /**
     * Reads the whole asset in 8 KB chunks, for byte comparisons and served files.
     */
    static byte[] asset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        }
    }

    /**
     * Picks the row's Track info entry as the context menu does; returns the progress dialog.
     */
    private static Dialog trackInfo(Audio481743 screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(GROUP_TRACK_INFO);
        screen.onContextItemSelected(item);
        // Right after the pick the latest dialog is the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the row's Track info until its progress goes away.
     */
    private static void lookUp(AppHost host, Audio481743 screen, int position) {
        Dialog progress = trackInfo(screen, position);
        // Returns once the progress dialog is hidden, whether an info dialog or a toast followed.
        host.await(() -> !progress.isShowing());
    }

    /**
     * The text of a row of the latest dialog, or null when the row is hidden.
     */
    private static String row(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden rows give null, so asserts can tell a hidden row from an empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * An ID3v2 tag of the version holding the frames; the tag size is sync-safe.
     */
    private static byte[] tag(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame, 0, frame.length);
        }

        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is "ID3", the version, revision 0, flags 0 and four 7-bit size bytes; a
        // 211-byte body becomes 0, 0, 1, 83.
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0, (byte) (size >> 21 & 0x7f),
                (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        out.write(body.toByteArray(), 0, size);
        // Sixteen bytes of zero padding follow the frames and are left out of the size.
        out.write(new byte[16], 0, 16);
        return out.toByteArray();
    }

    /**
     * A text frame: v2.2 has a 3-byte size, v2.3 a plain and v2.4 a sync-safe 4-byte size.
     */
    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte plus the text, so "Cut" gives 4.
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(ISO_8859_1), 0, id.length());
        if (version == 2) {
            // Version 2.2: a 3-byte big-endian size and no flags.
            out.write(new byte[]{(byte) (size >> 16), (byte) (size >> 8), (byte) size}, 0, 3);
        } else if (version == 3) {
            // Version 2.3: a plain 4-byte big-endian size and two flag bytes.
            out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                    0, 0}, 0, 6);
        } else {
            // Version 2.4: a sync-safe 4-byte size, 7 bits per byte, and two flag bytes.
            out.write(new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                    (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0}, 0, 6);
        }

        // The encoding byte comes before the text.
        out.write(encoding);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}

/*
 * Drives the main screen Audio481743 under Robolectric through its context-menu and options-menu
 * entries. It checks that setting a track as a sound goes through SetRingtoneService, which writes
 * a MediaStore row, makes that row the default sound and reports back with local broadcasts. It
 * also checks that sharing starts an ACTION_SEND text intent. Each test builds an AppHost, sets up
 * storage state, permissions and the write-settings app op, and registers listen before the screen
 * exists. It then calls pick or a menu helper and host.settle, so the service and background work
 * finish before the asserts. The permission test needs a fixed order: the write-settings dialog,
 * the settings result, the storage rationale dialog, then the permission result.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a row's track as ringtone, notification or alarm sound, and sharing a row or what is
 * playing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /** Audio481743's context-menu groups of the entries under test. */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    /**
     * Share entries use the same group mechanism as the sound entries; pick puts the group in the
     * item's group id and the row position in its item id.
     */
    private static final int GROUP_SHARE = 4;

    /**
     * Prefix shared by the service's broadcast actions and extra keys; appending RINGTONE_SET,
     * ERROR, RINGTONE_URI, ERROR_MESSAGE, AUDIO_ITEM or RINGTONE_TYPE gives the full name, so any
     * rename in the service must be made here too.
     */
    private static final String SERVICE = "com.mivorio.dev651113.app913268.SetRingtoneService.";
    /**
     * Never fetched by these tests: it serves as the cache key given to makeFileName and as the
     * uri of items handed to the service.
     */
    private static final String CITY_NIGHT = "http://media.example.org/audio/city_night.mp3";

    @Test
    public void aRowIsSetAsRingtone() throws IOException {
        AppHost host = new AppHost();
        // Mounted storage and a granted storage permission take the pick straight to the service,
        // so no confirm dialog has to be answered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before the screen is built so that no broadcast from the service can be
        // missed.
        List<Intent> results = listen(host.app);
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        // Lets the screen's playlist load finish so that row 0 exists when it is picked.
        host.settle();

        pick(screen, GROUP_RINGTONE, 0);
        host.settle();

        // Exactly one broadcast: the service sent RINGTONE_SET and no ERROR.
        assertEquals(1, results.size());
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
        // The uri travels as a string extra, so it is parsed back before it is compared with the
        // default that RingtoneManager now reports.
        Uri sound = Uri.parse(results.get(0).getStringExtra(SERVICE + "RINGTONE_URI"));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        ContentValues row = mediaRow(host.app, sound);
        assertEquals("morning_walk.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, row.getAsString(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        assertEquals("Morning Walk", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("1", row.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("0", row.getAsString(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Byte-for-byte comparison with the asset shows the service copied the whole asset into
        // the new media row.
        assertArrayEquals(TrackInfoTest.asset(host.app, "morning_walk.mp3"), content(host.app, sound));
    }

    @Test
    public void eachSoundTypeHasItsFolderAndARemoteTrackUsesItsCachedFile() throws IOException {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Places a file where AudioCacheMap.EMPTY's directory and file-name rule put the remote
        // track's download, so the alarm case reads it from the cache and needs no network.
        File cached = new File(AudioCacheMap.EMPTY.getCacheDirectory(), AudioCacheMap.EMPTY.makeFileName(CITY_NIGHT));
        // A fresh test file system may not have the cache folder yet.
        cached.getParentFile().mkdirs();
        // Four distinct bytes, so the alarm copy cannot be mistaken for any asset.
        byte[] download = {1, 2, 3, 4};
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(download);
        }

        List<Intent> results = listen(host.app);
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        // Row 1 is evening_rain.mp3 and row 4 is the remote track, as the asserts below show; both
        // picks run before one settle, and the broadcasts arrive in pick order.
        pick(screen, GROUP_NOTIFICATION, 1);
        pick(screen, GROUP_ALARM, 4);
        host.settle();

        // The first result belongs to the notification because that was picked first.
        Uri notification = Uri.parse(results.get(0).getStringExtra(SERVICE + "RINGTONE_URI"));
        assertEquals(notification,
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        ContentValues row = mediaRow(host.app, notification);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, row.getAsString(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        assertEquals("1", row.getAsString(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // IS_RINGTONE stays 0, so each sound type flags only its own column.
        assertEquals("0", row.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(TrackInfoTest.asset(host.app, "evening_rain.mp3"), content(host.app, notification));

        Uri alarm = Uri.parse(results.get(1).getStringExtra(SERVICE + "RINGTONE_URI"));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        row = mediaRow(host.app, alarm);
        assertEquals("city_night.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_ALARMS, row.getAsString(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        assertEquals("1", row.getAsString(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The alarm holds the cached download, not a fresh fetch.
        assertArrayEquals(download, content(host.app, alarm));
    }

    @Test
    public void theWriteSettingsAndStoragePermissionStepsResumeTheRequest() throws IOException {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the write-settings check fail, so the screen asks for that permission
        // first.
        allowWriteSettings(host.app, false);
        // With the rationale flag set, the screen explains the storage permission in a dialog
        // before it requests it.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        List<Intent> results = listen(host.app);
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        pick(screen, GROUP_RINGTONE, 0);
        // Confirming the first dialog sends the user to the system's write-settings page for this
        // package, as the started intent shows.
        confirm(screen, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());

        // The op is allowed before the result comes back, so any check the screen makes on return
        // finds write settings granted.
        allowWriteSettings(host.app, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The next step is the storage rationale dialog; its OK leads to the system permission
        // request.
        confirm(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The shadow grant matches the result array, so later permission checks agree with what
        // was reported.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The original pick resumes without a second pick, and the service sets row 0 as ringtone.
        host.settle();
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
        assertEquals(Uri.parse(results.get(0).getStringExtra(SERVICE + "RINGTONE_URI")),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aDeclinedStepEndsTheRequest() {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage permission is never granted here and write settings is refused, so every
        // step of the request can be reached.
        allowWriteSettings(host.app, false);
        List<Intent> results = listen(host.app);
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        pick(screen, GROUP_ALARM, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the write-settings explanation must not open the settings page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Second round: the user confirms but cancels in settings, and no storage permission
        // request follows.
        pick(screen, GROUP_ALARM, 0);
        confirm(screen, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Third round: with write settings allowed, the pick goes on to the storage permission
        // request, which is then denied.
        allowWriteSettings(host.app, true);
        pick(screen, GROUP_ALARM, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // None of the three rounds reached the service.
        assertTrue(results.isEmpty());
    }

    @Test
    public void aSoundThatCannotBeSetSaysWhy() {
        AppHost host = new AppHost();
        // Storage is not mounted yet, so the first pick fails with the no-storage toast, which
        // names the sound type.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        pick(screen, GROUP_NOTIFICATION, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This pick comes before any settle, while the playlist is still loading, so the screen
        // reports that there is no playlist.
        pick(screen, GROUP_NOTIFICATION, 0);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.settle();

        // Row 2 is a live stream, which cannot be set as a sound.
        pick(screen, GROUP_ALARM, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"),
                ShadowToast.getTextOfLatestToast());
        // Position 99 lies past the end of the list.
        pick(screen, GROUP_NOTIFICATION, 99);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        assertTrue(contextGroups(screen, 0).contains(GROUP_RINGTONE));
        // PHONE_TYPE_NONE removes the ringtone group from the row's menu but leaves the
        // notification group.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextGroups(screen, 0).contains(GROUP_RINGTONE));
        assertTrue(contextGroups(screen, 0).contains(GROUP_NOTIFICATION));
        // Picking the ringtone entry anyway still gets a toast, so the handler checks the phone
        // type on its own as well as through the menu.
        pick(screen, GROUP_RINGTONE, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServiceReportsATrackItCannotSet() {
        AppHost host = new AppHost();
        // The service is started directly, without the screen's storage and permission checks.
        List<Intent> results = listen(host.app);
        // A remote track with no cached file fails with a message asking for a download, carrying
        // the title.
        setSound(host, new AudioItem(CITY_NIGHT, "City Night", "", AudioItem.Type.REMOTE));
        // A missing asset fails with the item's uri as the message.
        setSound(host, new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.FILE));
        // Installed only after the first two items, so those fail for their own causes; from here
        // on, MediaStore inserts return null.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        setSound(host, new AudioItem("morning_walk.mp3", "Morning Walk", "", AudioItem.Type.FILE));

        assertEquals(3, results.size());
        for (Intent result : results) {
            assertEquals(SERVICE + "ERROR", result.getAction());
        }

        assertEquals(host.app.getString(R.string.download_before_setting_sound, "City Night"),
                results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertEquals("missing.mp3", results.get(1).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertEquals(host.app.getString(R.string.unable_to_add_to_media_store, "Morning Walk"),
                results.get(2).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // None of the three failures changed the default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRowIsSharedAsText() throws IOException {
        AppHost host = new AppHost();
        // Three rows: the tagged track, a track with an empty title, and an item with every field
        // empty.
        TrackInfoTest.savePlaylist(host.app, null, tagged(),
                new AudioItem("evening_rain.mp3", "", "", AudioItem.Type.FILE),
                new AudioItem("", "", "", AudioItem.Type.FILE));
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        assertEquals("Listening to Harbour Bells (Tides, Coastline, 2018) harbour_bells.mp3", shared(screen, 0));
        // With an empty title only the uri follows "Listening to".
        assertEquals("Listening to evening_rain.mp3", shared(screen, 1));
        // With the uri empty as well, the text falls back to "Audio Player".
        assertEquals("Listening to Audio Player", shared(screen, 2));
    }

    @Test
    public void theOptionMenuSharesWhatIsPlaying() throws IOException {
        AppHost host = new AppHost();
        // A player that has played before starts nothing by itself, so nothing plays at first.
        host.service(AudioService.class).setAutoPlay(false);
        TrackInfoTest.savePlaylist(host.app, null, tagged());
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        // Nothing plays yet, so the menu shares the same fallback text.
        assertEquals("Listening to Audio Player", sharedFromMenu(screen));

        screen.onItemClick(0);
        host.settle();
        // While row 0 plays, the text has title and uri but leaves out the album, artist and year
        // part.
        assertEquals("Listening to Harbour Bells harbour_bells.mp3", sharedFromMenu(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        // Once stopped, the text includes album, artist and year again, as in the context-menu
        // share of the same row.
        assertEquals("Listening to Harbour Bells (Tides, Coastline, 2018) harbour_bells.mp3", sharedFromMenu(screen));
    }

    /**
     * Stands in for the media store when it refuses a row.
     */
    public static class RefusingMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null uri is the refusal; the service reports it as unable_to_add_to_media_store.
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The media store's row for the uri.
     */
    private static ContentValues mediaRow(Context context, Uri uri) {
        // A null projection returns every column; asserting moveToFirst makes a missing row fail
        // the test instead of failing later on a bad read.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues row = new ContentValues();
            // Copies the row so the asserts can read columns by name after the cursor closes;
            // non-blob columns are read as strings, so flags compare as "1" or "0".
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    /**
     * Reads the whole stream through the content resolver in 8 KB chunks until read returns -1.
     */
    private static byte[] content(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        }
    }

    /**
     * A track with album, artist and year, so share text shows the full "(album, artist, year)"
     * form.
     */
    private static AudioItem tagged() {
        AudioItem item = new AudioItem("harbour_bells.mp3", "Harbour Bells", "", AudioItem.Type.FILE);
        item.album = "Tides";
        item.artist = "Coastline";
        item.year = "2018";
        return item;
    }

    /**
     * Always asks for TYPE_RINGTONE; settle lets the service finish before the next call, which
     * keeps the results in call order.
     */
    private static void setSound(AppHost host, AudioItem item) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.settle();
    }

    /**
     * Collects the service's RINGTONE_SET and ERROR broadcasts.
     */
    private static List<Intent> listen(Context context) {
        // The receiver is never unregistered, so the list keeps filling for the rest of the test.
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        return results;
    }

    private static void allowWriteSettings(Context context, boolean allowed) {
        // Sets the write-settings app op for this uid and package; MODE_ERRORED stands for a
        // refused permission.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Checks the message of the screen's latest confirm dialog and presses its OK button.
     */
    private static void confirm(Audio481743 screen, int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the next dialog, started
        // activity or permission request is in place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void pick(Audio481743 screen, int group, int position) {
        // The screen reads the group to choose the action and the item id as the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * The groups of the context menu that the row builds.
     */
    private static List<Integer> contextGroups(Audio481743 screen, int position) {
        // The row's view holder must be laid out, hence the settle before; otherwise
        // findViewHolderForAdapterPosition gives null.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's group is recorded, so a group with several entries appears several
            // times.
            groups.add(menu.getItem(i).getGroupId());
        }

        return groups;
    }

    private static String shared(Audio481743 screen, int position) {
        // Picks the row's share entry and returns the text it sends.
        pick(screen, GROUP_SHARE, position);
        return sharedText(screen);
    }

    private static String sharedFromMenu(Audio481743 screen) {
        // The options menu's share entry shares what is playing, not a chosen row.
        MenuItem item = new RoboMenuItem(R.id.share);
        screen.onOptionsItemSelected(item);
        return sharedText(screen);
    }

    private static String sharedText(Audio481743 screen) {
        // getNextStartedActivity consumes the intent, so each call sees the next share only.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}

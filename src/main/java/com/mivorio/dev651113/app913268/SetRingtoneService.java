/*
 * IntentService runs each request on its worker thread; the extras name the track, its asset
 * folder and the sound type. onHandleIntent opens the track with openTrack, passes the stream to
 * addToMediaStore, which writes the copy and returns its content uri, and then sets that uri as
 * the default for the type. Any IOException on that path, such as a remote track not yet
 * downloaded or a refused insert, ends in an ERROR broadcast with its message instead of
 * RINGTONE_SET. LocalBroadcastManager limits the result to receivers in this process.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or the
 * downloaded copy of a remote track) into the shared folder for that sound type through the media
 * store and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev651113.app913268.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // try-with-resources closes the track on both outcomes, after the copy has finished.
        try (InputStream track = openTrack(item, folder)) {
            Uri uri = addToMediaStore(track, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset in the playlist's folder, or the cached file of a remote track.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            // A null or empty folder means the uri is the asset path itself; folder "tracks" with
            // uri "bell.mp3" opens "tracks/bell.mp3".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }

        // The track is found only if it was stored under this directory and file name; it is never
        // streamed here.
        File cached = new File(AudioCacheMap.EMPTY.getCacheDirectory(), AudioCacheMap.EMPTY.makeFileName(item.uri));
        if (!cached.exists()) {
            throw new IOException(getString(R.string.download_before_setting_sound, item.title));
        }

        return new FileInputStream(cached);
    }

    /**
     * Copies the track into the shared folder of the sound type under its own file name and adds
     * it to the media store. From Android 10 the media store writes the file; before, the app does.
     */
    private Uri addToMediaStore(InputStream track, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification, combined types included, goes to the
        // ringtones folder.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // An asset's name has no scheme, from which guessFileName would make "downloadfile.bin".
        String name = item.isLocal() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For a type outside the three known ones, all three flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri skips the copy and becomes an IOException below.
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(track, out);
                } catch (IOException e) {
                    // Removes the entry just inserted, so a failed copy leaves no empty or partial
                    // item, then rethrows to the ERROR path.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
        } else {
            // Before Android 10 the file is written straight into the public folder and then
            // registered by its path in DATA.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it does not exist yet.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                copy(track, out);
            }

            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }

        // Both branches reach this point, and a null uri means the media store refused the insert.
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_add_to_media_store, item.title));
        }

        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 and closes neither stream; closing is left
        // to the callers.
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}

/*
 * Fetches a remote track's tag on a worker thread. doInBackground opens the connection and sets
 * failed on a bad status or an exception. TagLookup.onPostExecute then calls either the callback
 * or the failure on the main thread.
 */
package com.mivorio.dev651113.app913268;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a remote file. The callback gets the tag, or null when
 * there is none; an HTTP status other than 200 or a read error runs the failure instead.
 */
final class HttpInfoTask extends InfoTask.TagLookup<String> {

    HttpInfoTask(InfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first url is used; any further ones are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Each timeout is 15 s; when one expires it surfaces as an IOException and so runs the
            // failure.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failed = true;
                return null;
            }

            // Only the tag is read; disconnecting drops the rest of the file.
            return TrackInfo.read(connection.getInputStream());
        } catch (IOException e) {
            failed = true;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

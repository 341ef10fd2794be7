/*
 * doInBackground builds the page URL, fetches the page and parses it. It stores the stream URL and
 * an error code in fields, and onPostExecute reads them to call the callback. error stays 0 on
 * success and is set to one of -1, -2 or -3 on failure. Each instance handles one URL, and nothing
 * resets these fields.
 */
package com.mivorio.dev651113.app913268;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page "7.html" at the root of a live stream's server. The callback gets any
 * error code first, then the result, which is StreamStatus.empty() after an error.
 */
final class StatusPageTask extends InfoTask<String, StreamStatus> {

    /** More than any status page needs; a server may answer with the stream itself. */
    private static final int PAGE_LIMIT = 8192;

    private final StatusPage.Callback callback;
    private String streamUrl;
    private int error;

    StatusPageTask(StatusPage.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... streamUrls) {
        streamUrl = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers and the audio to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200 counts as -3, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return StreamStatus.empty();
            }

            StreamStatus result = StatusPage.parse(readPage(connection.getInputStream()));
            if (result == null) {
                error = -1;
                return StreamStatus.empty();
            }

            return result;
        } catch (IOException e) {
            error = -2;
            return StreamStatus.empty();
        } finally {
            if (connection != null) {
                // Runs on every return path, error or not, releasing the connection.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStatus result) {
        if (error != 0) {
            callback.onError(streamUrl, error);
        }

        callback.onResult(result);
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The size is checked before each read, so reading stops at most one buffer past
        // PAGE_LIMIT and never drains an endless audio stream.
        while ((page.size() < PAGE_LIMIT) && ((count = in.read(buffer)) != -1)) {
            page.write(buffer, 0, count);
        }

        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }
}

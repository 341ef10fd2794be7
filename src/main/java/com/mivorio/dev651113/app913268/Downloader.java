/*
 * Copies an HTTP GET body to disk in one blocking call. The response is checked for status and
 * content type, then copied in 16 KB reads into dest plus ".part", and the callback gets the size
 * up front and the running byte count at each threshold step. Only a finished, uncancelled copy
 * replaces dest, which is deleted before the part file is renamed onto it. The connection is
 * disconnected on every path, including a throw.
 */
package com.mivorio.dev651113.app913268;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download into a ".part" file that is renamed to the destination when complete.
 */
public class Downloader {

    /**
     * Receives the size and progress of a download; onProgress returning true cancels it.
     */
    public interface ProgressCallback {
        /** Bytes that must arrive between two onProgress calls. */
        int getThreshold();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri to dest. A cancelled download deletes its part file and returns normally,
     * leaving dest as it was.
     *
     * @throws IOException on a network or file error, a status other than 200, or a content type
     *                     listed in unacceptableMimeTypes
     */
    static void download(String fromUri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestMethod("GET");
            // A null or empty accept header sends no Accept header at all. It must be set before
            // getResponseCode, because that call sends the request.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped and the rest is lower-cased, so
                // "Audio/MPEG; charset=x" is looked up as "audio/mpeg"; the collection must hold
                // lower-case types.
                int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) {
                    contentType = contentType.substring(0, semicolon);
                }
                contentType = contentType.trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
            }
            // getContentLengthLong reports an unknown length as -1, which is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            File partFile = new File(dest.getPath() + ".part");
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        // Example: with a threshold of 65536 and full 16384-byte reads, onProgress
                        // runs after every fourth read; a threshold of 0 or less reports after
                        // each read.
                        if (total - reported >= callback.getThreshold()) {
                            reported = total;
                            if (callback.onProgress(total)) {
                                cancelled = true;
                                break;
                            }
                        }
                    }
                    // One last report always carries the final total, even right after a threshold
                    // report, and its result can still cancel the download.
                    if (!cancelled && callback.onProgress(total)) {
                        cancelled = true;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                return;
            }
            // If an existing dest cannot be deleted, the download aborts and the part file stays
            // in place.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("Unable to replace " + dest.getPath());
            }
            if (!partFile.renameTo(dest)) {
                throw new IOException("Unable to rename " + partFile.getPath() + " to " + dest.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}

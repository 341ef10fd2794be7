/*
 * Handles queued download requests one at a time on a background worker thread, writing each URI
 * to a file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as local
 * broadcasts that carry the request's own extras. onStartCommand runs on the main thread and can
 * flag a cancel while onHandleIntent is still inside a download. The volatile fields cancelled,
 * fromUri, timestamp and progressListener carry that state between the two threads. downloadFile
 * holds a Wi-Fi lock while Downloader.download streams the bytes, and the nested listener turns
 * progress callbacks into broadcasts and hands the cancel flag back to Downloader.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel request or by onDestroy and cleared at the start of each request;
     * it is read after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request now being handled, which onStartCommand compares against
     * incoming cancel requests; a timestamp of 0 means the request gave none.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set in onCreate; every broadcast goes through it, so it must exist before any intent is
     * handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Listener of the download in flight, kept here so that a cancel can flag that particular
     * download.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or when the file exists and overwrite is false;
     * returns null on null arguments or an IOException. If toPath is a directory, the file name is
     * guessed from the URI, so toPath /sdcard/Download with a URI ending in /a.pdf gives
     * /sdcard/Download/a.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }
        File destFile = new File(toPath);

        if (destFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                destFile = new File(destFile, guessedFilename);
            }
        }

        // An existing file is returned without any download or DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ExampleApp-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A refused acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The request's extras let receivers match a broadcast to the request behind it;
                // FROM_URI and TO_PATH are put afterwards, so they override extras of the same
                // name.
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", destFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingIntent);

            // A new listener for each download; the copied intent is what its PROGRESS broadcasts
            // carry.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Sends CANCELLED with the request's extras plus FROM_URI; it is called both from
     * onStartCommand and from onHandleIntent once the interrupted download returns.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.CANCELLED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            doneIntent.putExtras(originalIntent.getExtras());
        }
        doneIntent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Sends ERROR with the request's extras, FROM_URI and the message, which may be null when the
     * exception had none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so the running download sees
        // cancellation through its next onProgress result.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download; each download starts
        // uncancelled.
        if ("com.mivorio.dev651113.app913268.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
        // With no TIMESTAMP the value is 0, and then any later cancel for this URI passes the age
        // check.
        timestamp = intent.getLongExtra("com.mivorio.dev651113.app913268.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev651113.app913268.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without the extra downloads again over an
        // existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence over the result, so a cancelled download reports
            // CANCELLED even if a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                Intent doneIntent = new Intent();
                doneIntent.setAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADED");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    doneIntent.putExtras(intent.getExtras());
                }
                doneIntent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", fromUri);
                // The resolved path replaces the requested one, and the two differ when toPath was
                // a directory.
                doneIntent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(doneIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev651113.app913268.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev651113.app913268.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean isRecent = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current one and pass the age check. Example: with a current timestamp
                // of 1000, a cancel stamped 900 is ignored, while 1000 or 0 applies.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && isRecent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which flags the listener again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adapts Downloader callbacks into PROGRESS broadcasts for one download and answers each
     * callback with that download's cancel flag.
     */
    private final class DownloadProgressListener implements Downloader.ProgressCallback {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getThreshold() {
            // Progress step in bytes is the larger of 5% of the total and 2 MiB: a 100 MiB total
            // gives 5 MiB, while a 10 MiB or unknown (0) total gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts go out, and true is returned to
            // Downloader.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev651113.app913268.extra.PROGRESS_BYTES", progressBytes);
                // Stays 0 until setTotalBytes is called.
                progressIntent.putExtra("com.mivorio.dev651113.app913268.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}

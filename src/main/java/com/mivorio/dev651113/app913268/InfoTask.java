/*
 * AsyncTask base for the tag lookups. Subclasses do the fetch in doInBackground and set failed.
 * TagLookup turns the outcome into one main-thread call: either the failure runnable or the
 * callback.
 */
package com.mivorio.dev651113.app913268;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so that the screen can keep and cancel whichever one runs. A
 * cancelled lookup calls nothing back.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Connect and read timeout of the network lookups. */
    static final int TIMEOUT_MILLIS = 15000;

    /**
     * A lookup of a track's tags. The callback gets the tag, or null when there is none; a
     * lookup that sets failed runs the failure instead.
     */
    abstract static class TagLookup<P> extends InfoTask<P, TrackInfo> {
        private final InfoCallback callback;
        private final Runnable failure;
        /**
         * Package-private so that subclasses can set it in doInBackground; onPostExecute reads it
         * afterwards.
         */
        boolean failed;

        TagLookup(InfoCallback callback, Runnable failure) {
            this.callback = callback;
            this.failure = failure;
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // A failure takes precedence over the result, so the callback never sees a lookup that
            // failed.
            if (failed) {
                failure.run();
            } else {
                callback.onTrackInfo(info);
            }
        }
    }
}
